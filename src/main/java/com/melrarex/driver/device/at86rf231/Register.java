package com.melrarex.driver.device.at86rf231;

/**
 * Interface contains constants for register addresses
 */
interface Register {

    // Register Address Map

    /** Value= {@value} <br>*/
    public static final int RG_BATMON = 0x11;

    /** Value= {@value} <br>*/ 
    public static final int RG_CCA_THRES = 0x09;

    /** Value= {@value} <br>*/ 
    public static final int RG_CSMA_SEED_0 = 0x2D;

    /** Value= {@value} <br>*/ 
    public static final int RG_CSMA_SEED_1 = 0x2E;

    /** Value= {@value} <br>*/ 
    public static final int RG_FTN_CTRL = 0x18;

    /** Value= {@value} <br>*/ 
    public static final int RG_IEEE_ADDR_0 = 0x24;

    /** Value= {@value} <br>*/ 
    public static final int RG_IEEE_ADDR_1 = 0x25;

    /** Value= {@value} <br>*/ 
    public static final int RG_IEEE_ADDR_2 = 0x26;

    /** Value= {@value} <br>*/ 
    public static final int RG_IEEE_ADDR_3 = 0x27;

    /** Value= {@value} <br>*/ 
    public static final int RG_IEEE_ADDR_4 = 0x28;

    /** Value= {@value} <br>*/ 
    public static final int RG_IEEE_ADDR_5 = 0x29;

    /** Value= {@value} <br>*/ 
    public static final int RG_IEEE_ADDR_6 = 0x2A;

    /** Value= {@value} <br>*/ 
    public static final int RG_IEEE_ADDR_7 = 0x2B;

    /** Value= {@value} <br>*/ 
    public static final int RG_IRQ_MASK = 0x0E;

    /** Value= {@value} <br>*/ 
    public static final int RG_IRQ_STATUS = 0x0F;

    /** Value= {@value} <br>*/ 
    public static final int RG_MAN_ID_0 = 0x1E;

    /** Value= {@value} <br>*/ 
    public static final int RG_MAN_ID_1 = 0x1F;

    /** Value= {@value} <br>*/ 
    public static final int RG_PAN_ID_0 = 0x22;

    /** Value= {@value} <br>*/ 
    public static final int RG_PAN_ID_1 = 0x23;

    /** Value= {@value} <br>*/ 
    public static final int RG_PART_NUM = 0x1C;

    /** Value= {@value} <br>*/ 
    public static final int RG_PHY_CC_CCA = 0x08;

    /** Value= {@value} <br>*/ 
    public static final int RG_PHY_ED_LEVEL = 0x07;

    /** Value= {@value} <br>*/ 
    public static final int RG_PHY_RSSI = 0x06;

    /** Value= {@value} <br>*/ 
    public static final int RG_PHY_TX_PWR = 0x05;

    /** Value= {@value} <br>*/ 
    public static final int RG_PLL_CF = 0x1A;

    /** Value= {@value} <br>*/ 
    public static final int RG_PLL_DCU = 0x1B;

    /** Value= {@value} <br>*/ 
    public static final int RG_SHORT_ADDR_0 = 0x20;

    /** Value= {@value} <br>*/ 
    public static final int RG_SHORT_ADDR_1 = 0x21;

    /** Value= {@value} <br>*/ 
    public static final int RG_TRX_CTRL_0 = 0x03;

    /** Value= {@value} <br>*/ 
    public static final int RG_TRX_CTRL_1 = 0x04;

    /** Value= {@value} <br>*/ 
    public static final int RG_TRX_CTRL_2 = 0x0C;

    /** Value= {@value} <br>*/ 
    public static final int RG_TRX_STATE = 0x02;

    /** Value= {@value} <br>*/ 
    public static final int RG_TRX_STATUS = 0x01;

    /** Value= {@value} <br>*/ 
    public static final int RG_VERSION_NUM = 0x1D;

    /** Value= {@value} <br>*/ 
    public static final int RG_VREG_CTRL = 0x10;

    /** Value= {@value} <br>*/ 
    public static final int RG_XAH_CTRL = 0x2C;

    /** Value= {@value} <br>*/ 
    public static final int RG_XOSC_CTRL = 0x12;

    /** Value= {@value} <br>*/ 
    public static final int RG_CSMA_BE = 0x2F;

    /** Value= {@value} <br>*/ 
    public static final int RG_XAH_CTRL_1 = 0x17;

    /** Value= {@value} <br>*/ 
    public static final int RG_RX_CTRL = 0x0A;

    /** Value= {@value} <br>*/ 
    public static final int RG_TST_CTRL_DIGI = 0x36;

    /** Value= {@value} <br>*/ 
    public static final int RG_RX_SYN = 0x15;

}
