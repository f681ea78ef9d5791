package com.melrarex.driver.device.at86rf231;

/**
 * Individual subregister addresses. Each value uses the coding scheme
 * `0xRRMMPP`, with `RR` the register address, `MM` the bitmask where the
 * corresponding subregister bits locate and `PP` the bit position of the
 * lowest subregister bit.
 */
interface Subregister extends Register {

    // Register address 0x10

    /**
     * Sub-register for the status of the analog voltage regulator
     */
    int SR_AVDD_OK = 0x10_40_06;

    /**
     * Sub-register for external analog voltage regulator
     */
    int SR_AVREG_EXT = 0x10_80_07;

    /**
     * Sub-register for analog voltage regulator trimming value
     */
    int SR_AVREG_TRIM = 0x10_30_04;

    /**
     * Sub-register for the status of the digital voltage regulator
     */
    int SR_DVDD_OK = 0x10_04_02;

    /**
     * Sub-register for external digital voltage regulator
     */
    int SR_DVREG_EXT = 0x10_08_03;

    /**
     * Sub-register for digital voltage regulator trimming value
     */
    int SR_DVREG_TRIM = 0x10_03_00;

    // Register address 0x11

    /**
     * Sub-register for battery monitor high range
     */
    int SR_BATMON_HR = 0x11_10_04;

    /**
     * Sub-register for battery monitor status
     */
    int SR_BATMON_OK = 0x11_20_05;

    /**
     * Sub-register for battery monitor voltage threshold level
     */
    int SR_BATMON_VTH = 0x11_0F_00;

    // Register address 0x09

    /**
     * Sub-register for RSSI carrier sense threshold for the CCA measurement
     */
    int SR_CCA_CS_THRES = 0x09_F0_04;

    /**
     * Sub-register for energy detection threshold for the CCA measurement
     */
    int SR_CCA_ED_THRES = 0x09_0F_00;

    // Register address 0x01

    /**
     * Sub-register for the CCA measurement is finished
     */
    int SR_CCA_DONE = 0x01_80_07;

    /**
     * Sub-register for the CCA measurement status
     */
    int SR_CCA_STATUS = 0x01_40_06;

    // Register address 0x08

    /**
     * Sub-register for the CCA measurement mode
     */
    int SR_CCA_MODE = 0x08_60_05;

    /**
     * Sub-register to request a CCA measurement
     */
    int SR_CCA_REQUEST = 0x08_80_07;

    /**
     * Sub-register for RF channel definition
     */
    int SR_CHANNEL = 0x08_1F_00;

    // Register address 0x03

    /**
     * Sub-register for clock speed control bits
     */
    int SR_CLKM_CTRL = 0x03_07_00;

    /**
     * Sub-register for selecting to apply clock speed change immediately
     */
    int SR_CLKM_SHA_SEL = 0x03_08_03;

    /**
     * Sub-register for the pad driver strength
     */
    int SR_PAD_IO = 0x03_C0_06;

    /**
     * Sub-register for the pad driver strength of the CLKM pin
     */
    int SR_PAD_IO_CLKM = 0x03_30_04;

    // Register address 0x2D

    /**
     * Sub-register for a user defined seed value
     */
    int SR_CSMA_SEED_0 = 0x2D_FF_00;

    // Register address 0x07

    /**
     * Sub-register for the result of the ED measurement
     */
    int SR_ED_LEVEL = 0x07_FF_00;

    // Register address 0x18

    /**
     * Sub-register to start filter tuning
     */
    int SR_FTN_START = 0x18_80_07;

    /**
     * Sub-register for the filter tuning value
     */
    int SR_FTNV = 0x18_3F_00;

    // Register address 0x2E

    /**
     * Sub-register for the upper bits of a user defined seed value
     */
    int SR_CSMA_SEED_1 = 0x2E_07_00;

    /**
     * Sub-register for setting the pending data bit in automatically sent ACK
     * frames
     */
    int SR_AACK_SET_PD = 0x2E_20_05;

    /**
     * Sub-register for disabling auto ack
     */
    int SR_AACK_DIS_ACK = 0x2E_10_04;

    /**
     * Sub-register for setting if the node is PAN coordinator
     */
    int SR_AACK_I_AM_COORD = 0x2E_08_03;

    // Register address 0x24

    /**
     * Byte 0 of the IEEE address
     */
    int SR_IEEE_ADDR_0 = 0x24_FF_00;

    // Register address 0x25

    /**
     * Byte 1 of the IEEE address
     */
    int SR_IEEE_ADDR_1 = 0x25_FF_00;

    // Register address 0x26

    /**
     * Byte 2 of the IEEE address
     */
    int SR_IEEE_ADDR_2 = 0x26_FF_00;

    // Register address 0x27

    /**
     * Byte 3 of the IEEE address
     */
    int SR_IEEE_ADDR_3 = 0x27_FF_00;

    // Register address 0x28

    /**
     * Byte 4 of the IEEE address
     */
    int SR_IEEE_ADDR_4 = 0x28_FF_00;

    // Register address 0x29

    /**
     * Byte 5 of the IEEE address
     */
    int SR_IEEE_ADDR_5 = 0x29_FF_00;

    // Register address 0x2A

    /**
     * Byte 6 of the IEEE address
     */
    int SR_IEEE_ADDR_6 = 0x2A_FF_00;

    // Register address 0x2B

    /**
     * Byte 7 of the IEEE address
     */
    int SR_IEEE_ADDR_7 = 0x2B_FF_00;

    // Register address 0x20

    /**
     * Byte 0 of the short address
     */
    int SR_SHORT_ADDR_0 = 0x20_FF_00;

    // Register address 0x21

    /**
     * Byte 1 of the short address
     */
    int SR_SHORT_ADDR_1 = 0x21_FF_00;

    // Register address 0x0F

    /**
     * Interrupt status bit for PLL lock
     */
    int SR_IRQ_0_PLL_LOCK = 0x0F_01_00;

    /**
     * Interrupt status bit for PLL unlock
     */
    int SR_IRQ_1_PLL_UNLOCK = 0x0F_02_01;

    /**
     * Interrupt status bit for start of RX frame. Generated when the received
     * frame's preamble field has been detected.
     */
    int SR_IRQ_2_RX_START = 0x0F_04_02;

    /**
     * Interrupt status bit for TRX finished. Generated at the end of TX or RX
     * transaction. The IRQ_3 bit indicates that a frame was sent to the antenna
     * and is relevant in basic operating mode. In extended operating mode, this
     * bit indicates only the completion of the protocol handler transaction.
     */
    int SR_IRQ_3_TRX_END = 0x0F_08_03;

    /**
     * Interrupt status bit 4
     */
    int SR_IRQ_4 = 0x0F_10_04;

    /**
     * Interrupt status bit 5
     */
    int SR_IRQ_5 = 0x0F_20_05;

    /**
     * Interrupt status bit for TRX_UR
     */
    int SR_IRQ_6_TRX_UR = 0x0F_40_06;

    /**
     * Interrupt status bit for BAT_LOW
     */
    int SR_IRQ_7_BAT_LOW = 0x0F_80_07;

    // Register address 0x0E

    /**
     * The Interrupt Mask register is used to select which of the interrupts will
     * generate an interrupt at the IRQ pin. Only an enabled bit in IRQ_STATUS
     * will generate an interrupt at the IRQ pin.
     */
    int SR_IRQ_MASK = 0x0E_FF_00;

    // Register address 0x1E

    /**
     * Subregister for manufacturer ID
     */
    int SR_MAN_ID_0 = 0x1E_FF_00;

    // Register address 0x1F

    /**
     * Subregister for manufacturer ID
     */
    int SR_MAN_ID_1 = 0x1F_FF_00;

    // Register address 0x2C

    /**
     * Subregister for the maximum number of channel access trials per frame
     */
    int SR_MAX_CSMA_RETRIES = 0x2C_0E_01;

    /**
     * Subregister for the maximum number of retries
     */
    int SR_MAX_FRAME_RETRIES = 0x2C_F0_04;

    // Register address 0x2F

    /**
     * Subregister for minimum backoff exponent
     */
    int SR_MIN_BE = 0x2F_0F_00;

    /**
     * Subregister for maximum backoff exponent
     */
    int SR_MAX_BE = 0x2F_F0_04;

    // Register address 0x22

    /**
     * Byte 0 of the PAN ID
     */
    int SR_PAN_ID_0 = 0x22_FF_00;

    // Register address 0x23

    /**
     * Byte 1 of the PAN ID
     */
    int SR_PAN_ID_1 = 0x23_FF_00;

    // Register address 0x1C

    /**
     * Subregister for device ID
     */
    int SR_PART_NUM = 0x1C_FF_00;

    // Register address 0x1D

    /**
     * Subregister for version number
     */
    int SR_VERSION_NUM = 0x1D_FF_00;

    // Register address 0x1A

    /**
     * Sub-register for PLL center frequency
     */
    int SR_PLL_CF = 0x1A_0F_00;

    /**
     * Subregister for start PLL centre frequency tuning
     */
    int SR_PLL_CF_START = 0x1A_80_07;

    // Register address 0x1B

    /**
     * Subregister start the PLL delay cell tuning
     */
    int SR_PLL_DCU_START = 0x1B_80_07;

    /**
     * Subregister for the PLL delay cell tuning value
     */
    int SR_PLL_DCUW = 0x1B_3F_00;

    // Register address 0x06

    /**
     * Subregister for the receive signal strength indicator
     */
    int SR_RSSI = 0x06_1F_00;

    /**
     * Subregister to indicate the result of the CRC calculation
     */
    int SR_RX_CRC_VALID = 0x06_80_07;

    // Register address 0x02

    /**
     * Sub-register for the status of the transaction
     */
    int SR_TRAC_STATUS = 0x02_E0_05;

    /**
     * Subregister for the state change command
     */
    int SR_TRX_CMD = 0x02_1F_00;

    // Register address 0x01

    /**
     * Status of the state machine
     */
    int SR_TRX_STATUS = 0x01_1F_00;

    // Register address 0x04

    /**
     * Subregister to enable the automatic CRC generation on transmission
     */
    int SR_TX_AUTO_CRC_ON = 0x04_20_05;

    /**
     * Subregister for the polarity of the IRQ pin
     */
    int SR_IRQ_POLARITY = 0x04_01_00;

    // Register address 0x05

    /**
     * Subregister for TX power setting
     */
    int SR_TX_PWR = 0x05_0F_00;

    // Register address 0x12

    /**
     * Subregister for XTAL mode control
     */
    int SR_XTAL_MODE = 0x12_F0_04;

    /**
     * Subregister for additional xtal capacitance value
     */
    int SR_XTAL_TRIM = 0x12_0F_00;

    // Register address 0x0C

    /**
     * Subregister for the RX safe mode
     */
    int SR_RX_SAFE_MODE = 0x0C_80_07;

    /**
     * Subregister for the O-QPSK data rate
     */
    int SR_OQPSK_DATA_RATE = 0x0C_03_00;

    // Register address 0x17

    /**
     * Subregister for the auto ACK timing
     */
    int SR_AACK_ACK_TIME = 0x17_04_02;

    /**
     * Subregister to accept or not frames regardless of the destination address
     */
    int SR_AACK_PROM_MODE = 0x17_02_01;

    // Register address 0x15

    /**
     * Subregister for receiver sensitivity adjustment
     */
    int SR_RX_PDT_LEVEL = 0x15_0F_00;

    /**
     * Subregister to disable the receiver
     */
    int SR_RX_PDT_DIS = 0x15_80_07;

    // Register address 0x36

    int SR_TST_CTRL_DIG = 0x36_0F_00;

    // Register address 0x04

    /**
     * Subregister for external PA enable
     */
    int SR_PA_EXT_EN = 0x04_80_07;
}
