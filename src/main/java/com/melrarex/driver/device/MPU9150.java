package com.melrarex.driver.device;

import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

/**
 * Treiber für den MPU9150 9-Achsen Bewegungssensor von Invensense Inc., ein
 * MEMS-Sensor mit einem 3-Achsen Gyroskop, einem 3-Achsen Beschleunigungssensor
 * und einem 3-Achsen Kompass. Der Sensor kann über den I²C-Bus angesteuert
 * werden.
 */
public final class MPU9150 {

    // -------------------------------------------------------------------------
    // Konstanten
    // -------------------------------------------------------------------------

    /** Geräte-ID des MPU9150 (aus dem WHO_AM_I Register) */
    public static final int DEVICE_ID = 0x34;
    /** I²C Adresse des MPU9150 (AD0 high) */
    public static final int ADDR_H = 0x69;
    /** I²C Adresse des MPU9150 (AD0 low) */
    public static final int ADDR_L = 0x68;

    /** Register: Self Test for X Accelerometer */
    public static final int REG_SELF_TEST_X = 0x0D;
    /** Register: Self Test for Y Accelerometer */
    public static final int REG_SELF_TEST_Y = 0x0E;
    /** Register: Self Test for Z Accelerometer */
    public static final int REG_SELF_TEST_Z = 0x0F;
    /** Register: Self Test for Accelerometers */
    public static final int REG_SELF_TEST_A = 0x10;
    /** Register: Self Sample Rate Divider */
    public static final int REG_SMPLRT_DIV = 0x19;
    /** Register: Configuration */
    public static final int REG_CONFIG = 0x1A;
    /** Register: Gyroscope Configuration */
    public static final int REG_GYRO_CONFIG = 0x1B;
    /** Register: Accelerometer Configuration */
    public static final int REG_ACCEL_CONFIG = 0x1C;
    /** Register: Free Fall Detection Threshold Configuration */
    public static final int REG_FF_THR = 0x1D;
    /** Register: Free Fall Detection Duration Configuration */
    public static final int REG_FF_DUR = 0x1E;
    /** Register: Motion Detection Threshold Configuration */
    public static final int REG_MOT_THR = 0x1F;
    /** Register: Motion Detection Duration Configuration */
    public static final int REG_MOT_DUR = 0x20;
    /**
     * Register: Zero Motion Detection Threshold Configuration
     */
    public static final int REG_ZRMOT_THR = 0x21;
    /** Register: Zero Motion Detection Duration Configuration */
    public static final int REG_ZRMOT_DUR = 0x22;
    /** Register: FIFO Enable */
    public static final int REG_FIFO_EN = 0x23;
    /** Register: I²C Master Control */
    public static final int REG_I2C_MST_CTRL = 0x24;
    /** Register: I²C Master Slave 0 Address */
    public static final int REG_I2C_SLV0_ADDR = 0x25;
    /** Register: I²C Master Slave 0 Register Address */
    public static final int REG_I2C_SLV0_REG = 0x26;
    /** Register: I²C Master Slave 0 Control */
    public static final int REG_I2C_SLV0_CTRL = 0x27;
    /** Register: I²C Master Slave 1 Address */
    public static final int REG_I2C_SLV1_ADDR = 0x28;
    /** Register: I²C Master Slave 1 Register Address */
    public static final int REG_I2C_SLV1_REG = 0x29;
    /** Register: I²C Master Slave 1 Control */
    public static final int REG_I2C_SLV1_CTRL = 0x2A;
    /** Register: I²C Master Slave 2 Address */
    public static final int REG_I2C_SLV2_ADDR = 0x2B;
    /** Register: I²C Master Slave 2 Register Address */
    public static final int REG_I2C_SLV2_REG = 0x2C;
    /** Register: I²C Master Slave 2 Control */
    public static final int REG_I2C_SLV2_CTRL = 0x2D;
    /** Register: I²C Master Slave 3 Address */
    public static final int REG_I2C_SLV3_ADDR = 0x2E;
    /** Register: I²C Master Slave 3 Register Address */
    public static final int REG_I2C_SLV3_REG = 0x2F;
    /** Register: I²C Master Slave 3 Control */
    public static final int REG_I2C_SLV3_CTRL = 0x30;
    /** Register: I²C Master Slave 4 Address */
    public static final int REG_I2C_SLV4_ADDR = 0x31;
    /** Register: I²C Master Slave 4 Register Address */
    public static final int REG_I2C_SLV4_REG = 0x32;
    /** Register: I²C Master Slave 4 Data Out */
    public static final int REG_I2C_SLV4_DO = 0x33;
    /** Register: I²C Master Slave 4 Control */
    public static final int REG_I2C_SLV4_CTRL = 0x34;
    /** Register: I²C Master Slave 4 Data In */
    public static final int REG_I2C_SLV4_DI = 0x35;
    /** Register: I2C Master Status */
    public static final int REG_I2C_MST_STATUS = 0x36;
    /** Register: INT Pin / Bypass Enable Configuration */
    public static final int REG_INT_PIN_CFG = 0x37;
    /** Register: Interrupt Enable */
    public static final int REG_INT_ENABLE = 0x38;
    /** Register: Interrupt Status */
    public static final int REG_INT_STATUS = 0x3A;
    /** Register: Accelerometer X-Axis Most Significant Byte */
    public static final int REG_ACCEL_XOUT_H = 0x3B;
    /** Register: Accelerometer X-Axis Least Significant Byte */
    public static final int REG_ACCEL_XOUT_L = 0x3C;
    /** Register: Accelerometer Y-Axis Most Significant Byte */
    public static final int REG_ACCEL_YOUT_H = 0x3D;
    /** Register: Accelerometer Y-Axis Least Significant Byte */
    public static final int REG_ACCEL_YOUT_L = 0x3E;
    /** Register: Accelerometer Z-Axis Most Significant Byte */
    public static final int REG_ACCEL_ZOUT_H = 0x3F;
    /** Register: Accelerometer Z-Axis Least Significant Byte */
    public static final int REG_ACCEL_ZOUT_L = 0x40;
    /** Register: Temperature High Value */
    public static final int REG_TEMP_OUT_H = 0x41;
    /** Register: Temperature Low Value */
    public static final int REG_TEMP_OUT_L = 0x42;
    /** Register: Gyro X-Axis Most Significant Byte */
    public static final int REG_GYRO_XOUT_H = 0x43;
    /** Register: Gyro X-Axis Least Significant Byte */
    public static final int REG_GYRO_XOUT_L = 0x44;
    /** Register: Gyro Y-Axis Most Significant Byte */
    public static final int REG_GYRO_YOUT_H = 0x45;
    /** Register: Gyro Y-Axis Least Significant Byte */
    public static final int REG_GYRO_YOUT_L = 0x46;
    /** Register: Gyro Z-Axis Most Significant Byte */
    public static final int REG_GYRO_ZOUT_H = 0x47;
    /** Register: Gyro Z-Axis Least Significant Byte */
    public static final int REG_GYRO_ZOUT_L = 0x48;
    /** Register: External Sensor Data 00 */
    public static final int REG_EXT_SENS_DATA_00 = 0x49;
    /** Register: External Sensor Data 01 */
    public static final int REG_EXT_SENS_DATA_01 = 0x4A;
    /** Register: External Sensor Data 02 */
    public static final int REG_EXT_SENS_DATA_02 = 0x4B;
    /** Register: External Sensor Data 03 */
    public static final int REG_EXT_SENS_DATA_03 = 0x4C;
    /** Register: External Sensor Data 04 */
    public static final int REG_EXT_SENS_DATA_04 = 0x4D;
    /** Register: External Sensor Data 05 */
    public static final int REG_EXT_SENS_DATA_05 = 0x4E;
    /** Register: External Sensor Data 06 */
    public static final int REG_EXT_SENS_DATA_06 = 0x4F;
    /** Register: External Sensor Data 07 */
    public static final int REG_EXT_SENS_DATA_07 = 0x50;
    /** Register: External Sensor Data 08 */
    public static final int REG_EXT_SENS_DATA_08 = 0x51;
    /** Register: External Sensor Data 09 */
    public static final int REG_EXT_SENS_DATA_09 = 0x52;
    /** Register: External Sensor Data 10 */
    public static final int REG_EXT_SENS_DATA_10 = 0x53;
    /** Register: External Sensor Data 11 */
    public static final int REG_EXT_SENS_DATA_11 = 0x54;
    /** Register: External Sensor Data 12 */
    public static final int REG_EXT_SENS_DATA_12 = 0x55;
    /** Register: External Sensor Data 13 */
    public static final int REG_EXT_SENS_DATA_13 = 0x56;
    /** Register: External Sensor Data 14 */
    public static final int REG_EXT_SENS_DATA_14 = 0x57;
    /** Register: External Sensor Data 15 */
    public static final int REG_EXT_SENS_DATA_15 = 0x58;
    /** Register: External Sensor Data 16 */
    public static final int REG_EXT_SENS_DATA_16 = 0x59;
    /** Register: External Sensor Data 17 */
    public static final int REG_EXT_SENS_DATA_17 = 0x5A;
    /** Register: External Sensor Data 18 */
    public static final int REG_EXT_SENS_DATA_18 = 0x5B;
    /** Register: External Sensor Data 19 */
    public static final int REG_EXT_SENS_DATA_19 = 0x5C;
    /** Register: External Sensor Data 20 */
    public static final int REG_EXT_SENS_DATA_20 = 0x5D;
    /** Register: External Sensor Data 21 */
    public static final int REG_EXT_SENS_DATA_21 = 0x5E;
    /** Register: External Sensor Data 22 */
    public static final int REG_EXT_SENS_DATA_22 = 0x5F;
    /** Register: External Sensor Data 23 */
    public static final int REG_EXT_SENS_DATA_23 = 0x60;
    /** Register: Motion Detection Status */
    public static final int REG_MOT_DETECT_STATUS = 0x61;
    /** Register: I²C Slave 0 Data Out */
    public static final int REG_I2C_SLV0_DO = 0x63;
    /** Register: I²C Slave 1 Data Out */
    public static final int REG_I2C_SLV1_DO = 0x64;
    /** Register: I²C Slave 2 Data Out */
    public static final int REG_I2C_SLV2_DO = 0x65;
    /** Register: I²C Slave 3 Data Out */
    public static final int REG_I2C_SLV3_DO = 0x66;
    /** Register: I²C Slave Delays */
    public static final int REG_I2C_MST_DELAY_CTRL = 0x67;
    /** Register: Signal Paths Reset */
    public static final int REG_SIGNAL_PATH_RESET = 0x68;
    /** Register: Motion Detection Control */
    public static final int REG_MOT_DETECT_CTRL = 0x69;
    /** Register: User Control */
    public static final int REG_USER_CTRL = 0x6A;
    /** Register: Power Management 1 */
    public static final int REG_PWR_MGMT_1 = 0x6B;
    /** Register: Power Management 2 */
    public static final int REG_PWR_MGMT_2 = 0x6C;
    /** Register: FIFO Count Registers Most Significant Byte */
    public static final int REG_FIFO_COUNTH = 0x72;
    /** Register: FIFO Count Registers Least Significant Byte */
    public static final int REG_FIFO_COUNTL = 0x73;
    /** Register: FIFO Read Write */
    public static final int REG_FIFO_R_W = 0x74;
    /** Register: WHO AM I */
    public static final int REG_WHO_AM_I = 0x75;

    /** Ausgabe-Register X Wert des Kompass bei Datenauslesung */
    public static final int CMPS_XOUT_L = 0x4A;
    /** Ausgabe-Register X Wert des Kompass bei Datenauslesung */
    public static final int CMPS_XOUT_H = 0x4B;
    /** Ausgabe-Register Y Wert des Kompass bei Datenauslesung */
    public static final int CMPS_YOUT_L = 0x4C;
    /** Ausgabe-Register Y Wert des Kompass bei Datenauslesung */
    public static final int CMPS_YOUT_H = 0x4D;
    /** Ausgabe-Register Z Wert des Kompass bei Datenauslesung */
    public static final int CMPS_ZOUT_L = 0x4E;
    /** Ausgabe-Register Z Wert des Kompass bei Datenauslesung */
    public static final int CMPS_ZOUT_H = 0x4F;

    /** Referenz auf I2C Interface zur Kommunikation mit MPU9150 */
    private I2C i2c;

    /** I2C-Bus Addresse des MPU9150 */
    private int addr;

    /** 6-Byte Puffer für die I2C Kommunikation */
    private byte[] buffer = new byte[6];

    /** Zugrundeliegendes HW-Gerät des Kompass MPU9150 */
    private AK8975 compass;

    // Flags for FIFO registers
    public static final int FIFO_ALL = (1 << 8) - 1; // Enable all FIFOs
    /**
     * The flags below are single bits of REG_FIFO_EN, from bit 0 to bit 7. FIFO_ALL above is (1 <<
     * 8) - 1 = 0xFF, the OR of all eight, so in enableFifos the mask alone decides which bits
     * change.
     */
    public static final int FIFO_SLV0 = 1 << 0; // Enable/Status FIFO for slave
                                                // 0
    public static final int FIFO_SLV1 = 1 << 1; // Enable/Status FIFO for slave
                                                // 1
    public static final int FIFO_SLV2 = 1 << 2; // Enable/Status FIFO for slave
                                                // 2
    public static final int FIFO_ACCEL = 1 << 3; // Enable/Status FIFO for
                                                 // acceleration sensor
    public static final int FIFO_ZG = 1 << 4; // Enable/Status FIFO for Z gyro
                                              // sensor
    public static final int FIFO_YG = 1 << 5; // Enable/Status FIFO for Y gyro
                                              // sensor
    public static final int FIFO_XG = 1 << 6; // Enable/Status FIFO for X gyro
                                              // sensor
    public static final int FIFO_TEMP = 1 << 7; // Enable/Status FIFO for
                                                // temperatur sensor

    // Flags for interrupt registers
    public static final int INT_ALL = 0x19; // Enable all ints
    /**
     * INT_ALL above is 0x19, the OR of INT_DATA_RDY (0x01), INT_I2C_MST (0x08) and INT_FIFO_OFLOW
     * (0x10). enableInts masks its argument with it, so any other bit passed in is ignored.
     */
    public static final int INT_DATA_RDY = 0x01; // Enable/status data ready int
    public static final int INT_I2C_MST = 0x8; // Enable/status I2C
                                               // master int
    public static final int INT_FIFO_OFLOW = 0x10; // Enable/status int on
                                                   // filling up fifo

    public static final int CLK_SRC_INTERNAL_8M = 0x0; // Internal 8MHz
                                                       // oscillator
    public static final int CLK_SRC_GYRO_X = 0x1; // Gyro X axis
    public static final int CLK_SRC_GYRO_Y = 0x2; // Gyro Y axis
    public static final int CLK_SRC_GYRO_Z = 0x3; // Gyro Z axis
    public static final int CLK_SRC_EXTERNAL_32K = 0x4; // External 32.768kHz
                                                        // reference
    public static final int CLK_SRC_EXTERNAL_19M = 0x5; // External 19.2MHz
                                                        // reference
    public static final int CLK_SRC_STOP = 0x7; // Stops clock keeping timing
                                                // generator in reset

    // Digital Low Pass Filter: Bandbreite Accel / Gyro in Hz
    public static final int DLPF_260_256 = 0;
    /**
     * These values only fill bits 2:0 of REG_CONFIG, so they never disturb the EXT_SYNC field that
     * setExtSync writes.
     */
    public static final int DLPF_184_188 = 1;
    public static final int DLPF_94_98 = 2;
    public static final int DLPF_44_42 = 3;
    public static final int DLPF_21_20 = 4;
    public static final int DLPF_10_10 = 5;
    public static final int DLPF_5_5 = 6;

    /**
     * EXT_SYNC codes 0 to 7 fill a three-bit field. setExtSync shifts them into bits 5:3 of the
     * same REG_CONFIG register that holds the DLPF setting.
     */
    public static final int EXT_SYNC_DISABLED = 0; // Disabled
    public static final int EXT_SYNC_TEMP_OUT_L = 1; // Temperature data 7:0
    public static final int EXT_SYNC_GYRO_XOUT_L = 2; // Gyroscope X-axis data
                                                      // 7:0
    public static final int EXT_SYNC_GYRO_YOUT_L = 3; // Gyroscope Y-axis data
                                                      // 7:0
    public static final int EXT_SYNC_GYRO_ZOUT_L = 4; // Gyroscope Z-axis data
                                                      // 7:0
    public static final int EXT_SYNC_ACCEL_XOUT_L = 5; // Accelerometer X-axis
                                                       // data 7:0
    public static final int EXT_SYNC_ACCEL_YOUT_L = 6; // Accelerometer Y-axis
                                                       // data 7:0
    public static final int EXT_SYNC_ACCEL_ZOUT_L = 7; // Accelerometer Z-axis
                                                       // data 7:0

    // Gyroscope and Acceleration Sensitivity
    public static final int ACCEL_RANGE_2G = 0;
    /**
     * The range constants are two-bit field codes for bits 4:3 of REG_ACCEL_CONFIG and
     * REG_GYRO_CONFIG, not values in g or degrees per second. The getters return the same codes,
     * and the conversion-scale switches map them to factors.
     */
    public static final int ACCEL_RANGE_4G = 1;
    public static final int ACCEL_RANGE_8G = 2;
    public static final int ACCEL_RANGE_16G = 3;
    public static final int GYRO_RANGE_250 = 0;
    public static final int GYRO_RANGE_500 = 1;
    public static final int GYRO_RANGE_1000 = 2;
    public static final int GYRO_RANGE_2000 = 3;

    /**
     * Konstruktor.
     * 
     * @param i2c
     *            I2C-Schnittstelle
     * @param addr
     *            I²C-Adresse des MPU9150
     */
    public MPU9150(I2C i2c, int addr) {
        // The constructor causes no bus traffic; the device is first addressed by the first read
        // or write. addr is normally ADDR_L or ADDR_H, depending on the AD0 pin.
        this.i2c = i2c;
        this.addr = addr;
    }

    /**
     * Lesezugriff auf ein Register des MPU9150
     * 
     * @param reg
     *            Registernummer
     * @return Wert in dem gelesenen Register
     * @throws I2CException
     */
    public int readReg(int reg) throws I2CException {
        // A single-register read takes two transfers: the register address is written first, then
        // one byte is read back. The shared buffer is not used, but its lock keeps both transfers
        // together.
        synchronized (buffer) {
            i2c.write(addr, reg);
            return i2c.read(addr);
        }
    }

    /**
     * Liest 'length' Bytes ab dem angegebenen Register des MPU9150 in den
     * internen Puffer.
     * 
     * @param reg
     *            Registernummer
     * @param length
     *            Anzahl der zu lesenden Bytes
     * @throws I2CException
     */
    private void readReg(int reg, int length) throws I2CException {
        // Callers must hold the lock on buffer and keep length at most 6, the buffer size. Every
        // caller in this class does both, using 2 or 6 bytes.
        i2c.write(addr, reg);
        i2c.read(addr, buffer, 0, length);
    }

    /**
     * Lesezugriff auf ein Register (nehmen 2 Bytes ein) des MPU9150
     * 
     * @param reg
     *            Registernummer
     * @return Wert in dem gelesenen Register
     * @throws I2CException
     */
    public int read2Reg(int reg) throws I2CException {
        synchronized (buffer) {
            readReg(reg, 2);
            // The result is unsigned, 0 to 65535, with the first byte as the high byte. For
            // example, bytes 0xFF 0x38 give 65336. Callers that need a signed value cast to short,
            // as readTemperatureRaw does.
            return ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        }
    }

    /**
     * Schreibzugriff auf ein Register des MPU9150.
     * 
     * @param reg
     *            Registernummer
     * @param value
     *            zu schreibender Wert
     * @param mask
     *            Maske, die angibt, welche Bits verändert werden sollen
     * @throws I2CException
     */
    public void writeReg(int reg, int value, int mask) throws I2CException {
        // Only the low eight bits of mask count. With a full mask the register is written without
        // being read first. Otherwise the bits outside the mask come from the current register
        // value, which costs one extra read.
        mask = mask & 0xFF;
        if (mask != 0xFF) {
            // Example for setClockSource(1) with a current value of 0x40 and mask 0x07: (0x40 &
            // ~0x07) | (1 & 0x07) = 0x41, so the sleep bit is kept.
            value = (readReg(reg) & ~mask) | (value & mask);
        }
        synchronized (buffer) {
            // Register address and data go out in one transfer, address byte first. The byte cast
            // truncates value to eight bits.
            buffer[0] = (byte) reg;
            buffer[1] = (byte) value;
            i2c.write(addr, buffer, 0, 2);
        }
    }

    /**
     * Schreibzugriff auf ein Register des MPU9150
     * 
     * @param reg
     *            Registernummer
     * @param value
     *            zu schreibender Wert
     * @throws I2CException
     */
    public void writeReg(int reg, int value) throws I2CException {
        // This writes the whole register; bits of value above bit 7 are dropped.
        writeReg(reg, value, 0xFF);
    }

    /**
     * Lese ID aus WHO_AM_I Register und gebe diesen zurueck.
     * 
     * @return ID des MPU9150
     */
    public int readID() throws I2CException {
        // The raw WHO_AM_I value is shifted right by one and masked to six bits. A raw 0x68 gives
        // (0x68 >> 1) & 0x3F = 0x34, which equals DEVICE_ID.
        return ((readReg(REG_WHO_AM_I) >> 1) & 0x3f);
    }

    /**
     * Teile den Gyro output durch den angegebenen Wert zum erhalten des
     * Sample-Rate-Dividers. Der Wert muss im Bereich 0 bis 0xff liegen.
     * 
     * @param divider
     *            Wert (0 ... 0xff)
     * @throws I2CException
     *             I2C exception
     */
    public void setSampleRateDivider(int divider) throws I2CException {
        // divider is not range-checked. writeReg keeps only its low eight bits, so 0x100 writes 0.
        writeReg(REG_SMPLRT_DIV, divider);
    }

    /**
     * Führt einen Reset auf dem MPU9150 aus. Setzt dazu Bit 7 im
     * 'Power Management 1' Register.
     *
     * @throws I2CException
     *             I2C exception
     */
    public void reset() throws I2CException {
        // Only bit 7 is set. Bits 6 to 0 of REG_PWR_MGMT_1 are read and written back unchanged.
        writeReg(REG_PWR_MGMT_1, (1 << 7), (1 << 7));
    }

    /**
     * Wenn 'sleep = true' gesetzt ist, wird der MPU9150 heruntergefahren.
     * 
     * @param sleep
     *            sleep?
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void setSleep(boolean sleep) throws I2CException {
        // Only bit 6 of REG_PWR_MGMT_1 changes. The clock source, cycle and temperature bits in
        // the same register are kept.
        writeReg(REG_PWR_MGMT_1, (sleep ? 1 : 0) << 6, 1 << 6);
    }

    /**
     * Wenn 'cycle = true' gesetzt ist, wird der MPU9150 im Cycle-Modus
     * betrieben (Bit 5 im 'Power Management 1' Register).
     * 
     * @param cycle
     *            cycle?
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void setCycleMode(boolean cycle) throws I2CException {
        // Only bit 5 changes. Sleep and cycle share REG_PWR_MGMT_1 but are set independently by
        // their own methods.
        writeReg(REG_PWR_MGMT_1, (cycle ? 1 : 0) << 5, 1 << 5);
    }

    /**
     * Wenn 'disable = true' gesetzt ist, wird kein Temperatursensor verwendet.
     * 
     * @param disable
     *            disable?
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void disableTemperature(boolean disable) throws I2CException {
        // Bit 3 set to 1 turns the sensor off, so disable=true writes 1 and disable=false writes
        // 0.
        writeReg(REG_PWR_MGMT_1, (disable ? 1 : 0) << 3, 1 << 3);
    }

    /**
     * Diese Methode waehlt die Referenz-Clock-Source, entweder eine
     * benutzerspezifkzierte Clock-Source oder den internen Haupt-Oszillator
     * abhaengig von der Verfuegbarkeit.
     * 
     * @param clock_src
     *            Referenz Clock-Source (CLK_SRC_INTERNAL_8M,
     *            CLK_SRC_GYRO_X/Y/Z, CLK_SRC_EXTERNAL_32K oder
     *            CLK_SRC_EXTERNAL_19M)
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void setClockSource(int clock_src) throws I2CException {
        // The mask 0x7 limits the write to bits 2:0. A clock_src above 7 loses its higher bits,
        // and the sleep, cycle and reset bits are kept.
        writeReg(REG_PWR_MGMT_1, clock_src, 0x7);
    }

    /**
     * Waehlt welche Daten im FIFO gespeichert werden sollen
     * 
     * @param fifos
     *            Mask die flags fuer die FIFO's enthaelt, welche gesetzt
     *            enable=true oder geloescht (enable=false) werden sollen
     * @param enable
     *            Fifo enable?
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void enableFifos(final int fifos, boolean enable)
            throws I2CException {
        // When enabling, FIFO_ALL as the value and fifos as the mask set exactly the flagged bits.
        // When disabling, 0x00 clears exactly those bits. FIFOs not flagged keep their state.
        writeReg(REG_FIFO_EN, enable ? FIFO_ALL : 0x00, fifos);
        // Bit 6 of REG_USER_CTRL follows enable on every call, whatever fifos holds. A call with
        // enable=false clears it even if other REG_FIFO_EN bits stay set.
        writeReg(REG_USER_CTRL, enable ? (1 << 6) : 0x00, (1 << 6));
    }

    /**
     * Setzt FIFO wieder zurueck
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void fifoReset() throws I2CException {
        // This sets bit 2 of REG_USER_CTRL. The read-modify-write keeps the FIFO enable bit 6 and
        // I2C_MST_EN bit 5.
        writeReg(REG_USER_CTRL, (1 << 2), (1 << 2));
    }

    /**
     * Auf 1 setzen, setzt verbundenen I2C Master Circuit auf 0
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void i2cMstReset() throws I2CException {
        // This sets bit 1 of REG_USER_CTRL; the other bits in the register are kept.
        writeReg(REG_USER_CTRL, (1 << 1), (1 << 1));
    }

    /**
     * Hard reset der Digital Signal Pfade der Sensoren
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void sigCondReset() throws I2CException {
        // This sets bit 0 of REG_USER_CTRL; the other bits are kept.
        writeReg(REG_USER_CTRL, (1 << 0), (1 << 0));
    }

    /**
     * Waehlt welche Status Ints generiert werden sollen.
     * 
     * @param ints
     *            Flags fuer die ints, sie werden gesetzt oder geloescht werden
     * @param enable
     *            int enable?
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void enableInts(int ints, boolean enable) throws I2CException {
        // ints & INT_ALL limits the mask to the three known flags. For example, ints 0xFF with
        // enable=true sets bits 0x19 and leaves the other bits of REG_INT_ENABLE as they were
        // read.
        writeReg(REG_INT_ENABLE, enable ? INT_ALL : 0x00, ints & INT_ALL);
    }

    /**
     * When all the following conditions are met all of the I2C master inerface
     * pins are connected to the main I2C interface pins. This effectively
     * bypasses the MPU9150 and puts the auxiliary I2C bus under the control of
     * the main I2C master.
     * 
     * 1. I2C_MST_EN is cleared to 0, 2. ACTL is cleared to 0, 3. FSYNC_INT_EN
     * is cleared to 0, 4. I2C_BYPASS_EN is set to 1
     * 
     * @param enable
     *            enable?
     * @throws I2CException
     *             I2C exception
     */
    public void setAuxiliaryI2cByPass(boolean enable) throws I2CException {
        // Order matters here. I2C_MST_EN (bit 5 of REG_USER_CTRL) is cleared before the bypass bit
        // is set, following the condition list above. ACTL and FSYNC_INT_EN are not written here,
        // so they must already be 0.
        if (enable) {
            // Make sure I2C_MST_EN is 0
            writeReg(REG_USER_CTRL, 0, (1 << 5));
            // Turn on passthrough
            writeReg(REG_INT_PIN_CFG, (1 << 1), (1 << 1));
        } else {
            // Disabling clears only the bypass bit. REG_USER_CTRL is not written.
            writeReg(REG_INT_PIN_CFG, 0x00, (1 << 1));
        }
    }
    
    /**
     * Konfiguriere digitalen Low Pass Filter.
     * 
     * @param dlpf
     *            Einstellungen fuer digitalen Low Pass Filter
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void setDLPF(int dlpf) throws I2CException {
        // This writes bits 2:0 of REG_CONFIG and keeps the EXT_SYNC field in bits 5:3, so setDLPF
        // and setExtSync can be called in either order.
        writeReg(REG_CONFIG, dlpf, 0x07);
    }

    /**
     * Konfiguriere External Frame Synchronization Sampling.
     * 
     * @param ext_sync
     *            FSYNC frame synchronisation mode
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void setExtSync(int ext_sync) throws I2CException {
        // The shift by three places the code in bits 5:3, and the mask drops higher bits. So
        // ext_sync 8 gives 0x40 & 0x38 = 0, which is EXT_SYNC_DISABLED.
        writeReg(REG_CONFIG, ext_sync << 3, (0x7) << 3);

    }

    /**
     * Setzt den Messbereich des Beschleunigungssensors. Bereiche sind +/- 2, 4,
     * 8 oder 16g.
     * 
     * @param range
     *            der Messbereich
     * @throws I2CException
     *             I2C exception
     */
    public void setAccelScaleRange(int range) throws I2CException {
        // range & 0x3 maps any int to one of the four codes. For example, ACCEL_RANGE_8G (2)
        // writes 0x10 into bits 4:3.
        writeReg(REG_ACCEL_CONFIG, (range & 0x3) << 3, (0x3) << 3);

    }

    /**
     * Fuer diesen Beschleunigungssensor (IMU) ist der Messbereich einstellbar.
     * Die Einstellung ist im Register 0x1C (ACCEL_CONFIG) definiert. Es
     * koennen 4 Bereiche eingestellt werden: +/- 2, 4, 8 oder 16g. Der
     * Skalierungsfaktor ist: 16g: D =2048 D/g => Aufloesung: 0,488 mg/D 8g:
     * D=4096 D/g => Aufloesung: 0,244 mg/D 4g: D=8192 D/g => Aufloesung: 0,122
     * mg/D 2g: D=16384 D/g => Aufloesung: 0,061 mg/D
     * 
     * @return der Messbereich passend zur voellstaendigen Skala
     * @throws I2CException
     *             I2C exception
     */
    public int getAccelScaleRange() throws I2CException {
        // This returns the same code that setAccelScaleRange wrote, always 0 to 3. It is read from
        // the device, not cached.
        return ((readReg(REG_ACCEL_CONFIG) >> 3) & 0x3);
    }
    
    /**
     * Berechnet den Skalensfaktor fuer den Beschleunigungssensor
     * 
     * @return Skalierungsfaktor, um den Messwert in physikalische Groesse umzurechnen
     * @throws I2CException
     *             I2C exception
     */
    public float getAccelConversionScale() throws I2CException {
   

        // Every call reads REG_ACCEL_CONFIG over I2C, so the factor matches the current hardware
        // setting.
        int range = getAccelScaleRange();
        float scale = 1;
        switch (range) {
        case ACCEL_RANGE_2G:
            // The factor is g per count. ±2 g spread over a signed 16-bit value gives 32768 / 2 =
            // 16384 counts per g, so raw 16384 becomes 1.0 g. Each doubling of the range halves
            // the counts per g.
            scale = 1f / 16384f;
            break;

        case ACCEL_RANGE_4G:
            scale = 1f / 8192f;
            break;
        case ACCEL_RANGE_8G:
            scale = 1f / 4096f;
            break;

        case ACCEL_RANGE_16G:
            scale = 1f / 2048f;
            break;

        default:
            throw new RuntimeException("Unsupported range: " + range);
        }

        return scale;
        
    }

    /**
     * Rohwerte von Beschleunigungssensor auslesen
     * 
     * @param buffer
     *            Array mit Platz fuer 3 16bit Werte.
     * @param offset
     *            Position des ersten eintrages in 'buffer'
     * @throws I2CException
     *             I2C exception
     */
    public void readAccelValuesRaw(short[] buffer, int offset)
            throws I2CException {
        // The parameter buffer shadows the field. this.buffer is both the lock and the 6-byte
        // scratch area, while buffer is the caller's array.
        synchronized (this.buffer) {
            // Lese alle 6 relevanten Register in einem Rutsch
            readReg(REG_ACCEL_XOUT_H, 6);
            // Each axis is sent high byte first, and the short cast keeps the sign. For example,
            // 0xC0 0x00 gives -16384, which is -1.0 g at ±2 g. The caller's array needs room for
            // offset + 3 entries.
            buffer[offset + 0] = (short) (((0xff) & this.buffer[0]) << 8 | (0xff) & this.buffer[1]);
            buffer[offset + 1] = (short) (((0xff) & this.buffer[2]) << 8 | (0xff) & this.buffer[3]);
            buffer[offset + 2] = (short) (((0xff) & this.buffer[4]) << 8 | (0xff) & this.buffer[5]);
            
            
        }
    }

    /**
     * 
     * Berechnet den Messwert des Beschleunigungssensors
     * 
     * @param rawInputBuffer
     *            enthaelt 3 x/y/z Werte des Beschleunigungssensors
     * @param rawInputBufferOffset
     *            Index vom x Wert im 'rawInputBuffer'
     * @param valueBuffer
     *            Ausgabe Array mit Platz fuer 3 float Werte
     * @param valueBufferOffset
     *            Index vom x Wert im 'valueBuffer'
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void convertAccelRaw(short[] rawInputBuffer,
            int rawInputBufferOffset, float[] valueBuffer,
            int valueBufferOffset) throws I2CException {
        // The scale comes from the register as it is now, not as it was when the raw values were
        // read. Raw values converted after a range change are scaled with the new range.
        float scale = getAccelConversionScale();

        // The output uses the same layout as the input: x, y, z at consecutive indices from each
        // offset. Both arrays need three entries from there on.
        valueBuffer[valueBufferOffset + 0] = rawInputBuffer[rawInputBufferOffset + 0]
                * scale;
        valueBuffer[valueBufferOffset + 1] = rawInputBuffer[rawInputBufferOffset + 1]
                * scale;
        valueBuffer[valueBufferOffset + 2] = rawInputBuffer[rawInputBufferOffset + 2]
                * scale;
    }

    /**
     * Setzt den Messbereich des Gyroskops. Bereiche sind +/- 250, 500, 1000
     * oder 2000 Grad/Sekunde.
     * 
     * @param range
     *            selected scale range
     * @throws I2CException
     *             I2C exception
     */
    public void setGyroScaleRange(int range) throws I2CException {
        // The field layout matches the accelerometer: bits 4:3 of REG_GYRO_CONFIG. For example,
        // GYRO_RANGE_2000 (3) writes 0x18.
        writeReg(REG_GYRO_CONFIG, (range & 0x3) << 3, (0x3) << 3);

    }
    
    /**
     * Fuer den Kreisel ist der Messbereich einstellbar. Die Einstellung ist im
     * Register 0x1B (GYRO_CONFIG) definiert. Es koennen 4 Bereiche eingestellt
     * werden: 250,500, 1000 oder 2000 Grad/Sekunde. Der Skalierungsfaktor ist
     * 2000 Grad/S. D =16,384 D/deg/s => Aufloesung: 0,061 Grad/S 1000 Grad/S:
     * D= 32,768 D/deg/s => Aufloesung: 0,031 Grad/S 500 Grad/s: D = 65.536
     * D/deg/s => Aufloesung: 0,015 Grad/S 250 Grad/s: D =131.072 D/deg/s =>
     * Aufloesung: 0,008 Grad/S
     * 
     * @return der Messbereich passend zur voellstaendigen Skala
     * @throws I2CException
     *             I2C exception
     */
    public int getGyroScaleRange() throws I2CException {
        // This returns the code 0 to 3, read fresh from the device.
        return ((readReg(REG_GYRO_CONFIG) >> 3) & 0x3);
    }
    
    /**
     * Berechne den Skalierungsfaktor fuer die Winkelgeschwindigkeit.
     * 
     * @return Skalierungsfaktor, um den Messwert in physikalische Gröesse umzurechnen
     * @throws I2CException
     *             I2C exception
     */
    public float getGyroConversionScale() throws I2CException {
        

        // Each call costs one I2C read, as for the accelerometer.
        int range = getGyroScaleRange();
        float scale = 1;
        switch (range) {
        case GYRO_RANGE_250:
            // The factor is degrees per second per count. For example, at ±500 deg/s a raw 655
            // gives 655 / 65.5 = 10.0 deg/s. The divisors here are not powers of two.
            scale = 1f / 131f;
            break;

        case GYRO_RANGE_500:
            scale = 1f / 65.5f;
            break;
        case GYRO_RANGE_1000:
            scale = 1f / 32.8f;
            break;

        case GYRO_RANGE_2000:
            scale = 1f / 16.4f;
            break;

        default:
            throw new RuntimeException("Unsupported range: " + range);
        }

        return scale;
    }

    /**
     * Rohwerte von Kreisel auslesen
     * 
     * @param buffer
     *            Array mit Platz fuer 3 16bit Werte.
     * @param offset
     *            Position des ersten eintrages in 'buffer'
     * @throws I2CException
     *             I2C exception
     */
    public void readGyroValuesRaw(short[] buffer, int offset)
            throws I2CException {
        // Locking and shadowing work as in readAccelValuesRaw.
        synchronized (this.buffer) {
            // Lese alle 6 relevanten Register in einem Rutsch
            readReg(REG_GYRO_XOUT_H, 6);
            // Each axis is a big-endian pair, and the short cast keeps the sign. The caller's
            // array needs offset + 3 entries.
            buffer[offset + 0] = (short) (((0xff) & this.buffer[0]) << 8 | ((0xff) & this.buffer[1]));
            buffer[offset + 1] = (short) (((0xff) & this.buffer[2]) << 8 | ((0xff) & this.buffer[3])); 
            buffer[offset + 2] = (short) (((0xff) & this.buffer[4]) << 8 | ((0xff) & this.buffer[5]));
           
        }
    }

    /**
     * 
     * Berechnet den Kreisel Messwert
     * 
     * @param rawInputBuffer
     *            enthaelt 3 x/y/z Werte des Gyroskop Sensors
     * @param rawInputBufferOffset
     *            Index vom x Wert im 'rawInputBuffer'
     * @param valueBuffer
     *            Ausgabe Array mit Platz fuer 3 float Werte
     * @param valueBufferOffset
     *            Index vom x Wert im 'valueBuffer'
     * 
     * @throws I2CException
     *             I2C exception
     */
    public void convertGyroRaw(short[] rawInputBuffer,
            int rawInputBufferOffset, float[] valueBuffer,
            int valueBufferOffset) throws I2CException {
        // The scale is read from the device at this call, not at the time the raw values were
        // taken.
        float scale = getGyroConversionScale();

        valueBuffer[valueBufferOffset + 0] = rawInputBuffer[rawInputBufferOffset + 0]
                * scale;
        valueBuffer[valueBufferOffset + 1] = rawInputBuffer[rawInputBufferOffset + 1]
                * scale;
        valueBuffer[valueBufferOffset + 2] = rawInputBuffer[rawInputBufferOffset + 2]
                * scale;
    }
    /**
     * Rohwert von Temperatursensor auslesen
     * 
     * @return Temperatur Sensor wert
     * @throws I2CException
     *             I2C exception
     */
    public int readTemperatureRaw() throws I2CException {
        // The buffer lock is held for the 2-byte burst read.
        synchronized (buffer) {
       
            // Lese alle zwei Register in einem Schritt
            readReg(REG_TEMP_OUT_H, 2);
            // The short cast makes this value signed, unlike read2Reg. Bytes 0xFF 0x38 give -200
            // instead of 65336.
            return (short) (((0xff) & this.buffer[0]) << 8 | ((0xff) & this.buffer[1]));
           
        }
    }
    
    /**
     * Berechnet den Temperaturwert.
     * 
     * @param temp
     *            Rohwert des Temperatur Sensors
     * @return Temperaturwert in Grad Celsius
     */
    public float convertTemperatureRaw(int temp) {
        // Worked values: raw 0 gives 35.0 °C, raw -340 gives 34.0 °C, and raw 3400 gives 45.0 °C.
        // Any int is accepted without a range check.
        return 35f + ((temp) / 340f);
    }

    /**
     * Gibt das Magnetometer AK8975 zurueck, das in den MPU9150 integriert
     * ist. Beim ersten Aufruf wird das Magnetometer mit der I2C-Adresse 0x0C
     * erstellt, danach wird immer dieselbe Instanz geliefert.
     * 
     * @return Interface zum Magnetometer
     */
    public AK8975 getCompass() {
        // The compass is created on the first call, using the same I2C object and the fixed
        // address 0x0C. Later calls return this same instance.
        if (compass == null) {
            // Nur einmal initialisieren

            // Obligatorischen externer Kompass Sensor
            compass = new AK8975(i2c, 0x0C);
        }
        return compass;
    }
}
