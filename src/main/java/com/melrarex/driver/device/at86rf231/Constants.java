package com.melrarex.driver.device.at86rf231;

/**
 * Interface contains constants for the AT86RF231 driver.
 */
public interface Constants {

    /** minimum radio channel: {@value} */
    public static final int CHANNEL_MIN = 11;

    /** maximum radio channel: {@value} */
    public static final int CHANNEL_MAX = 26;

    /** minimum transmit power value: {@value} */
    public static final int TRANSMIT_POWER_MIN = 15;

    /** maximum transmit power value: {@value} */
    public static final int TRANSMIT_POWER_MAX = 0;

    /** CCA Mode: Energy above threshold. Value={@value} */
    public static final int CCA_MODE_ENERGY_ABOVE_THRESHOLD = 1;

    /** CCA Mode: Carrier sense only. Value={@value} */
    public static final int CCA_MODE_CARRIER_SENSE_ONLY = 2;

    /** CCA Mode: Energy above threshold with carrier sense. Value={@value} */
    public static final int CCA_MODE_CARRIER_SENSE_WITH_ENERGY_ABOVE_THRESHOLD = 3;

    /** minimum clear channel assessment threshold value. Value={@value} */
    public static final int CCA_THRESHOLD_MIN = 0;

    /** maximum clear channel assessment threshold value. Value={@value} */
    public static final int CCA_THRESHOLD_MAX = 15;

    /** minimum frame retries. Value={@value} */
    public static final int FRAME_RETRIES_MIN = 0;

    /** maximum frame retries. Value={@value} */
    public static final int FRAME_RETRIES_MAX = 15;

    /** minimum csma retries value. Value={@value} */
    public static final int CSMA_RETRIES_MIN = 0;

    /** maximum csma retries value. Value={@value} */
    public static final int CSMA_RETRIES_MAX = 5;

    /**
     * special value that indicates that no csma retransmissions shall be
     * performed. Value={@value}
     */
    public static final int CSMA_RETRIES_NONE = 7;

    /** minimum csma seed value. Value={@value} */
    public static final int CSMA_SEED_MIN = 0;

    /** maximum csma seed value. Value={@value} */
    public static final int CSMA_SEED_MAX = 1023;

    /** minimum minimum backoff exponent. Value={@value} */
    public static final int MIN_BACKOFF_EXP_MIN = 0;

    /** maximum minimum backoff exponent. Value={@value} */
    public static final int MIN_BACKOFF_EXP_MAX = 3;

    /** default minimum backoff exponent. Value={@value} */
    public static final int MIN_BACKOFF_EXP_DEFAULT = 3;

    /** minimum maximum backoff exponent. Value={@value} */
    public static final int MAX_BACKOFF_EXP_MIN = 3;

    /** maximum maximum backoff exponent. Value={@value} */
    public static final int MAX_BACKOFF_EXP_MAX = 8;

    /** default maximum backoff exponent. Value={@value} */
    public static final int MAX_BACKOFF_DEFAULT = 5;

    /** minimum PAN ID value. Value={@value} */
    public static final int PANID_MIN = 0;

    /** maximum PAN ID value. Value={@value} */
    public static final int PANID_MAX = 0xFFFF;

    /** minimum short address filter value. Value={@value} */
    public static final int ADDR_FILTER_SHORT_MIN = 0;

    /** maximum short address filter value. Value={@value} */
    public static final int ADDR_FILTER_SHORT_MAX = 0xFFFF;

    /** State Code: State after power-on or wake from P_OFF. Value={@value} */
    public static final int STATE_P_ON = 0x00;

    /** State Code: Sleep mode. Value={@value} */
    public static final int STATE_SLEEP = 0x0F;

    /** State Code: State after reset states. Value={@value} */
    public static final int STATE_TRX_OFF = 0x08;

    /**
     * Pseudo State Code: PLL init state and between Rx and Tx when leaving Tx
     * to TX_ON Value= {@value} <br>
     * Tx:<br>
     * Start: TRX_OFF<br>
     * Active: Tx Power Ramping<br>
     * End: Access initiated or time expired
     */
    public static final int STATE_PLL_ON = 0x09;

    /**
     * Pseudo State Code : Used for Ramp up Ramp down == same as STATE_PLL_ON.
     * Tx transceiver on Value={@value} <br>
     * Tx:<br>
     * Start: PLL_ON<br>
     * Active: Tx<br>
     * End PLL_ON,access initiated or time expired
     */
    public static final int STATE_TX_ON = 0x09;

    /**
     * Tx transceiver in Tx with ARET enabled. Value={@value} <br>
     * Tx:<br>
     * Start: TRAX_ON, PLL_ON, RX_ON<br>
     * Active: Tx<br>
     * End: Tx power fall time, RX_Ack, report State ERR, TRX_OFF, PLL_ON,
     * RX_ON, RX_AACK_ON <br>
     * Rx:<br>
     * Start: PLL_ON<br>
     * Active: RX_Ack<br>
     * End: No Ack received <br>
     * Unexpected Ack received <br>
     * Expected Ack received <br>
     */
    public static final int STATE_TX_ARET_ON = 0x19;

    /** tx trasceiver in Rx. Value={@value} <br> */
    public static final int STATE_RX_ON = 0x06;

    /**
     * Tx transceiver in Rx with AACK enabled. Value={@value} <br>
     * 
     */
    public static final int STATE_RX_AACK_ON = 0x16;

    /**
     * Tx transceiver is demodulating received frame. Value={@value} <br>
     */
    public static final int STATE_BUSY_RX = 0x01;

    /**
     * Tx transceiver is demodulating received frame. Value={@value} <br>
     */
    public static final int STATE_BUSY_RX_AACK = 0x11;

    /**
     * Tx transceiver is demodulationg received frame.<br/>
     * AACK filter matches and preparing ack. Value={@value} <br>
     */
    public static final int STATE_BUSY_RX_AACK_NOCLK = 0x1e;

    /**
     * Tx transceiver is busy performing the CCA. Value={@value} <br>
     */
    public static final int STATE_BUSY_TX = 0x02;

    /**
     * Tx transceiver is waiting for ACK frame. Value={@value} <br>
     */
    public static final int STATE_BUSY_TX_ARET = 0x12;

    /**
     * Tx transceiver in SLEEP due to Dynamic Frame Buffer protection. Value=
     * {@value} <br>
     */
    public static final int STATE_RX_ON_NOCLK = 0x1c;

    /** effective data rate of 250 kbit/s. Value={@value} <br> */
    public static final int DATA_RATE_250 = 0x00;

    /** effective data rate of 500 kbit/s. Value={@value} <br> */
    public static final int DATA_RATE_500 = 0x01;

    /** effective data rate of 1000 kbit/s. Value={@value} <br> */
    public static final int DATA_RATE_1000 = 0x02;

    /** effective data rate of 2000 kbit/s. Value={@value} <br> */
    public static final int DATA_RATE_2000 = 0x03;

    /** ACKNOWLEDGE and IMM_ACK (WinAks) - timer: 192us Value={@value} <br> */
    public static final int ACK_TIME_192 = 0x00;

    /** *IMM_ACK(WinAck) - timer 32us Value={@value} <br> */
    public static final int ACK_TIME_32 = 0x01;

    /** bit mask for clkm_hid register 0 = CLKM = disabled Value={@value} <br> */
    public static final int CLKM_NONE = 0x00;

    /**
     * bit mask for clkm_hid register. Should be set to 1 = CLKM = 1 MHz
     * Value={@value} <br>
     */
    public static final int CLKM_1MHz = 0x01;

    /** bit mask for clkm_hid register 2 = CLKM = 2 MHz Value={@value} <br> */
    public static final int CLKM_2MHz = 0x02;

    /** bit mask for clkm_hid register 3 = CLKM = 4 MHz Value={@value} <br> */
    public static final int CLKM_4MHz = 0x03;

    /** bit mask for clkm_hid register 4 = CLKM = 8 MHz Value={@value} <br> */
    public static final int CLKM_8MHz = 0x04;

    /** bit mask for clkm_hid register 5 = CLKM = 16 MHz Value={@value} <br> */
    public static final int CLKM_16MHz = 0x05;

    /** bit mask for clkm_hid register 6 = CLKM = 250 kHz Value={@value} <br> */
    public static final int CLKM_250KHz = 0x06;

    /**
     * bit mask for clkm_hid register 7 = CLKM = 62.5 kHz Value={@value} <br>
     */
    public static final int CLKM_62_5KHz = 0x07;

    /**
     * TX_FILTER configuration to ensure 2 mA output current for 2.4 GHz TX
     * Value={@value} <br>
     */
    public static final int CLKM_2mA = 0x00;

    /**
     * TX_FILTER configuration to ensure 4 mA output current for 2.4 GHz TX
     * Value={@value} <br>
     */
    public static final int CLKM_4mA = 0x01;

    /**
     * TX_FILTER configuration to ensure 6 mA output current for 2.4 GHz TX
     * Value={@value} <br>
     */
    public static final int CLKM_6mA = 0x02;

    /**
     * TX_FILTER configuration to ensure 8 mA output current for 2.4 GHz TX
     * Value={@value} <br>
     */
    public static final int CLKM_8mA = 0x03;

    /**
     * The AES block size - 16 byte Value={@value} <br>
     */
    public static final int AES_BLOCK_SIZE = 16; //Bytes

    /**
     * spi mode: mode 0 -> CPOL=0, CPHA=0 Value={@value} <br>
     */
    public static final int SPI_MODE = 0;

    /**
     * spi bit order: 0 = MSB first (ignored) Value={@value} <br>
     */
    public static final int SPI_BIT_ORDER = 0;

    /**
     * spi max speed: 3.8 MHz Value={@value} <br>
     */
    public static final int SPI_MAX_SPEED = 3800000; //Hz, 3.8MHz

    /**
     * spi max speed for aes interface: 2.1 MHz Value={@value} <br>
     */
    public static final int SPI_MAX_SPEED_AES = 2100000; //Hz, 2.1 MHz

    /** Everything is ok. Value={@value} <br> */
    public static final int ERROR_NONE = 0;

    /** An invalid ID or channel number is set. Value={@value} <br> */
    public static final int ERROR_INVALID_ID = 2;

    /** A non recoverable error occurred. Value={@value} <br> */
    public static final int ERROR_FAILURE = 3;

    /** The required operation cannot be performed in the current state. Value={@value} <br> */
    public static final int ERROR_WRONG_STATE = 4;

    /** TRACSTATIS equals invalid for the current transceiver configuration. Value={@value} <br> */
    public static final int ERROR_TRAC_INVALID = 8;

    /** The operation was interrupted by calling Abort. Value={@value} <br> */
    public static final int ERROR_INTERRUPTED = 9;

    /** The operation was stopped because the channel was busy. Value={@value} <br> */
    public static final int ERROR_CHANNEL_BUSY = 10;

    /** No ACK was received for frame transmission. Value={@value} <br> */
    public static final int ERROR_NO_ACK = 11;

    /**
     * The received ACK indicated that more data is available on the coordinator or the
     * transmitted ACK indicated that more data is pending on the node. Value={@value} <br>
     */
    public static final int ERROR_PENDING_DATA = 12;

    /**
     * The required state transmission cannot be performed, because the PLL is currently locked or
     * trying to lock. Value={@value} <br>
     */
    public static final int ERROR_SETTING_STATE = 13;

    /** The previous transmission was successful. Value={@value} <br> */
    public static final int TRAC_SUCCESS = 0;

    /**
     * The previous transmission was successful and the coordinator indicates that more data is
     * pending for the node. Value={@value} <br>
     */
    public static final int TRAC_SUCCESS_DATA_PENDING = 1;

    /** CSMA-CA was used and the ACK was requested. Value={@value} <br> */
    public static final int TRAC_SUCCESS_WAIT_FOR_ACK = 2;

    /**
     * Transmission was unsuccessful since the channel was busy using CCA. Value={@value} <br>
     */
    public static final int TRAC_CHANNEL_ACCESS_FAILURE = 3;

    /** The ACK wasn’t received succesfully from the requested coordinator. Value={@value} <br> */
    public static final int TRAC_NO_ACK = 5;

    /**
     * The value is invalid because no transmission has been performed since chip reset. Value={@value}
     * <br>
     */
    public static final int TRAC_INVALID = 7;

    /** Indicates that a state transition is ongoing. Value={@value} <br> */
    public static final int STATE_TRANSITION_IN_PROGRESS = 31;

    /** RSSI Base value. Value={@value} <br> */
    public static final int RSSI_BASE_VAL = -91;

    /** Supply voltage detected below threshold. Value={@value} <br> */
    public static final int FLAG_BAT_LOW = 2;

    /**
     * Force any sequential state into TRX_OFF state, even sleep. Value={@value} <br>
     */
    public static final int CMD_FORCE_TRX_OFF = 3;

    /** No state change. Value={@value} <br> */
    public static final int CMD_NOP = 0;

    /**
     * Transceiver enters PLL ON mode. Value={@value} <br>
     */
    public static final int CMD_PLL_ON = 9;

    /**
     * Start frame reception with automatic ACK handling. Value={@value} <br>
     */
    public static final int CMD_RX_AACK_ON = 22;

    /**
     * Start frame reception. Value={@value} <br>
     */
    public static final int CMD_RX_ON = 6;

    /**
     * Transeiver enters TRX_OFF mode. Value={@value} <br>
     */
    public static final int CMD_TRX_OFF = 8;

    /**
     * Transmit frame with automatic retries and CSMA mechanism, if supported.
     * Value={@value} <br>
     */
    public static final int CMD_TX_ARET_ON = 25;

    /**
     * Transmit frame. After the transmission the transceiver enters PLL ON.
     * Value={@value} <br>
     */
    public static final int CMD_TX_START = 2;

    /**
     * IRQ output polarity active high. Value={@value} <br>
     */
    public static final int IRQ_POLARITY_ACIVE_HIGH = 0;

    /**
     * IRQ output has active low polarity. Value={@value} <br>
     */
    public static final int IRQ_POLARITY_ACIVE_LOW = 1;

    /**
     * Bit mask used for RegisterAccess. Value={@value} <br>
     */
    public static final int TRX_CMD_RW = 0xC0;

    /**
     * Bit mask used for RegisterAccess. Value={@value} <br>
     */
    public static final int TRX_CMD_RR = 0x80;

    /**
     * Bit mask used for RegisterAccess. Value={@value} <br>
     */
    public static final int TRX_CMD_FW = 0x60;

    /**
     * Bit mask used for RegisterAccess. Value={@value} <br>
     */
    public static final int TRX_CMD_FR = 0x20;

    /**
     * Bit mask used for RegisterAccess. Value={@value} <br>
     */
    public static final int TRX_CMD_SW = 0x40;

    /**
     * Bit mask used for RegisterAccess. Value={@value} <br>
     */
    public static final int TRX_CMD_SR = 0x00;

    /**
     * Bit mask used for RegisterAccess. Value={@value} <br>
     */
    public static final int REG_ADDR_MASK = 0x3F;

    /**
     * Shows an CRC error. Bit value = {@value} <br>
     * 
     */
    public static final int CRC16_INVALID = 0x00;

    /**
     * Frame is correct. Bit value = {@value} <br>
     */
    public static final int CRC16_VALID = 0x01;

    /**
     * Set AVDD to 1.75 V. Bit value = {@value} <br>
     */
    public static final int AVREG_1_75V = 0x01;

    /**
     * Set AVDD to 1.8 V. Bit value = {@value} <br>
     */
    public static final int AVREG_1_80V = 0x00;

    /**
     * Set AVDD to 1.84 V. Bit value = {@value} <br>
     */
    public static final int AVREG_1_84V = 0x02;

    /**
     * Set AVDD to 1.88 V. Bit value = {@value} <br>
     */
    public static final int AVREG_1_88V = 0x03;

    /**
     * Set DVDD to 1.75 V. Bit value = {@value} <br>
     */
    public static final int DVREG_1_75V = 0x01;

    /**
     * Set DVDD to 1.8 V. Bit value = {@value} <br>
     */
    public static final int DVREG_1_80V = 0x00;

    /**
     * Set DVDD to 1.84 V. Bit value = {@value} <br>
     */
    public static final int DVREG_1_84V = 0x02;

    /**
     * Set DVDD to 1.88 V. Bit value = {@value} <br>
     */
    public static final int DVREG_1_88V = 0x03;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_4 = 1 << 4;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_5 = 1 << 5;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_BAT_LOW = 1 << 7;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_PLL_LOCK = 1 << 0;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_PLL_UNLOCK = 1 << 1;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_RX_START = 1 << 2;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_TRX_END = 1 << 3;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_TRX_UR = 1 << 6;

    /** Possible interrupt mask values. Value= {@value} <br> */
    public static final int IRQ_RX_START_END = 0x0c;

    /**
     * The minimum allowed frame length. Value={@value} <br>
     */
    public final static int MIN_FRAME_LENGTH = 5;

    /**
     * The maximum allowed frame length. Value={@value} <br>
     */
    public final static int MAX_FRAME_LENGTH = 127;

    /**
     * Value to identify the for revision. Value={@value} <br>
     */
    public static final int PART_NUM = 0x03;

    /**
     * Value to identify the for revision. Value={@value} <br>
     */
    public static final int VERSION_NUM = 0x02;

    /**
     * Value to identify the for revision. Value={@value} <br>
     */
    public static final int MAN_ID_0 = 0x1F;

    /**
     * Value to identify the for revision. Value={@value} <br>
     */
    public static final int MAN_ID_1 = 0x00;

    /**
     * AES mode and control status register. Value={@value} <br>
     */
    public static final int AES_CTRL = 0x83;

    /**
     * Mirror of AES_CTRL register. Value={@value} <br>
     */
    public static final int AES_CTRL_MIRROR = 0x94;

    /**
     * AES direction is decryption. Value={@value} <br>
     */
    public static final int AES_DIR_DECRYPT = 0x08;

    /**
     * AES direction is encryption. Value={@value} <br>
     */
    public static final int AES_DIR_ENCRYPT = 0x00;

    /**
     * One bit - optimized for use in polling. Value={@value} <br>
     */
    public static final int AES_DONE = 0x01;

    /**
     * CBC mode active (only one of AES_MODE_x). Value={@value} <br>
     */
    public static final int AES_MODE_CBC = 0x20;

    /**
     * ECB mode active (only one of AES_MODE_x). Value={@value} <br>
     */
    public static final int AES_MODE_ECB = 0x00;

    /**
     * Key values are addressed. Value={@value} <br>
     */
    public static final int AES_MODE_KEY = 0x10;

    /**
     * Bit value that indicates that operation is done;. Value={@value} <br>
     */
    public static final int AES_OP_DONE = 0x01;

    /**
     * Operation still in progress, block not encrypted;. Value={@value} <br>
     */
    public static final int AES_OP_NOT_DONE = 0x00;

    /**
     * Request bit for the AES state machine. After setting this bit, the AES
     * block will en-/de-crypt from the SRAM address provided by AES_ST_ADDR.
     * The start address is calculated by 128*AES_ST_ADDR. Value={@value} <br>
     */
    public static final int AES_REQUEST = 0x80;

    /**
     * The AES block de-/encrypts from this address requesting the AES block.
     * Address = 128*AES_ST_ADDR (7 bits) Value={@value} <br>
     */
    public static final int AES_STATE = 0x82;

    /**
     * AES: Data block is to be en-/decrypted using the key, which was stored in
     * the AES block using the key storage command. The address to store a key
     * in the AES block is calculated as follows: Address=AES_KEY_ST_ADDR*16
     */
    public static final int AES_STATE_KEY = 0x84;

    /** RX ON and BUSY RX Value= {@value} <br> */
    public static final int TIME_TR1 = 380;

    /** RX ON and BUSY RX Value= {@value} <br> */
    public static final int TIME_TR2 = 380;

    /** RX ON and BUSY TX Value= {@value} <br> */
    public static final int TIME_TR3 = 35;

    /** BUSY TX and PLL ON Value= {@value} <br> */
    public static final int TIME_TR4 = 110; //Tr4: Sec 5.1

    /**
     * Max difference BUSY_TX and PLL ON (data rate dependent)<br/>
     * 200us at 250kbps, 150us at 500kbps, 135us at 1000kbps, 130us at 2000kbps
     */
    public static final int TIME_TR4_MAX = 200; //Tr4: Sec 5.1

    /** PLL ON and BUSY TX Value= {@value} <br> */
    public static final int TIME_TR5 = 1;

    /** BUSY TX and RX ON Value= {@value} <br> */
    public static final int TIME_TR6 = 130;

    /** RX ON/RX AACK ON and BUSY ACK Value= {@value} <br> */
    public static final int TIME_TR7 = 1;

    /** BUSY RX and BUSY ACK Value= {@value} <br> */
    public static final int TIME_TR8 = 1;

    /** PLL ON and BUSY TX Value= {@value} <br> */
    public static final int TIME_TR9 = 1;

    /** BUSY ACK and RX AACK ON Value= {@value} <br> */
    public static final int TIME_TR10 = (2 + 14);

    /** BUSY ACK and PLL ON Value= {@value} <br> */
    public static final int TIME_TR11 = (3 + 28 + 1);

    /** BUSY TX and PLL ON Value= {@value} <br> */
    public static final int TIME_TR12 = 1;

    /** BUSY TX and BUSY TX Value= {@value} <br> */
    public static final int TIME_TR13 = 37; //Sec 5.1

    /** BUSY RX and BUSY TX Value= {@value} <br> */
    public static final int TIME_TR14 = 1;

    /** TRX OFF and BUSY TX Value= {@value} <br> */
    public static final int TIME_TR15 = 1000;

    /**
     * RESET and t_state_prog_1_if Value= {@value} <br>
     */
    public static final int TIME_TR16 = 25;

    /** The maximum time-out duration (TimeStamp) Value= {@value} <br> */
    public static final int TIME_TR17 = 1000;

    /** Duration of the ACK computation Value= {@value} <br> */
    public static final int TIME_TR18 = 1000;

    /** ACK time out (frame retries) Value= {@value} <br> */
    public static final int TIME_TR19 = 155;

    /** ACK transmit time Value= {@value} <br> */
    public static final int TIME_TR20 = 24;

    /** PLL ON and ACK Value= {@value} <br> */
    public static final int TIME_TR21 = 35;

    /**
     * BUSY ACK to ACK Value= {@value} <br>
     */
    public static final int TIME_TR22 = 6;

    /** RX AACK ON and BUSY RX Value= {@value} <br> */
    public static final int TIME_TR23 = 16;

    /** Value for BUSY. Value= {@value} <br> */
    public static final int TIME_TR24 = 32; //Ts8..10 sec 7.1

    /** Value for BUSY. Value= {@value} <br> */
    public static final int TIME_TR25 = 2; //Sec 7.1

    /** Value for BUSY. Value= {@value} <br> */
    public static final int TIME_TR26 = 140; //Ts11 sec 7.1

    /** Value for BUSY. Value= {@value} <br> */
    public static final int TIME_TR27 = 32 + 64; //Ts12..13 sec 7.1

    /** Value for BUSY. Value= {@value} <br> */
    public static final int TIME_TR28 = 140; //Ts14 sec 7.1

    /** Value for BUSY. Value= {@value} <br> */
    public static final int TIME_TR29 = 1; //Ts15 sec 7.1

    /** Value for BUSY. Value= {@value} <br> */
    public static final int TIME_10 = 10;

    /** Value for BUSY. Value= {@value} <br> */
    public static final int TIME_12 = 24;

}
