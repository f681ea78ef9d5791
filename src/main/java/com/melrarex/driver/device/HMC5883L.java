package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

/**
 * I2C driver for HMC5883L
 */
public final class HMC5883L implements DeviceDriver {

    // --- Constants ----------------------------------------------------------

    /** axis value reported by the magnetometer on overflow */
    public static final int OVERFLOW = -0x1000;

    /** expected value of ID registers */
    public static final int DEVICE_ID = 0x333448;

    /** the 7-bit I2C address */
    public static final int ADDR = 0x1E;

    public static final int REG_CONFIG_A = 0x00;

    public static final int REG_CONFIG_B = 0x01;

    public static final int REG_MODE = 0x02;

    public static final int REG_DATA_X_H = 0x03;

    public static final int REG_DATA_X_L = 0x04;

    public static final int REG_DATA_Z_H = 0x05;

    public static final int REG_DATA_Z_L = 0x06;

    public static final int REG_DATA_Y_H = 0x07;

    public static final int REG_DATA_Y_L = 0x08;

    public static final int REG_STATUS = 0x09;

    public static final int REG_ID_A = 0x0A;

    public static final int REG_ID_B = 0x0B;

    public static final int REG_ID_C = 0x0C;

    public static final int SAMPLES_AVERAGED_1 = 0;

    public static final int SAMPLES_AVERAGED_2 = 1;

    public static final int SAMPLES_AVERAGED_4 = 2;

    public static final int SAMPLES_AVERAGED_8 = 3;

    public static final int DATA_RATE_0_75 = 0;

    public static final int DATA_RATE_1_5 = 1;

    public static final int DATA_RATE_3 = 2;

    public static final int DATA_RATE_7_5 = 3;

    public static final int DATA_RATE_15 = 4;

    public static final int DATA_RATE_30 = 5;

    public static final int DATA_RATE_75 = 6;

    public static final int MEASUREMENT_MODE_NORMAL = 0;

    public static final int MEASUREMENT_MODE_POSITIVE_BIAS = 1;

    public static final int MEASUREMENT_MODE_NEGATIVE_BIAS = 2;

    public static final int GAIN_0_88_RANGE = 0;

    public static final int GAIN_1_3_RANGE = 1;

    public static final int GAIN_1_9_RANGE = 2;

    public static final int GAIN_2_5_RANGE = 3;

    public static final int GAIN_4_0_RANGE = 4;

    public static final int GAIN_4_7_RANGE = 5;

    public static final int GAIN_5_6_RANGE = 6;

    public static final int GAIN_8_1_RANGE = 7;

    public static final int GAIN_DEFAULT = GAIN_1_3_RANGE;

    public static final int MODE_CONTINUOUS = 0;

    public static final int MODE_ONE_SHOT = 0x01;

    public static final int MODE_IDLE = 0x02;

    // --- Members ------------------------------------------------------------

    private I2C i2c;
    /**
     * Six bytes is exactly the three axis registers. Any read larger than this buffer fails.
     */
    private byte buffer[] = new byte[6];

    // --- Constructor --------------------------------------------------------

    public HMC5883L(I2C i2c) {
        this.i2c = i2c;
    }

    // --- DeviceDriver -------------------------------------------------------

    public void open() {
        // nothing to do
    }

    public boolean isOpened() throws I2CException {
        return i2c.isOpened();
    }

    public void close() {
        // nothing to do
    }

    // --- Registers ----------------------------------------------------------

    public void writeReg(int regAddr, int regV) throws I2CException {
        writeReg(regAddr, regV, 0xFF);
    }

    public void writeReg(int regAddr, int regV, int mask) throws I2CException {
        // Only the low 8 bits of mask count. A full mask of 0xFF skips the extra register read and
        // overwrites the whole register.
        mask = mask & 0xFF;
        if (mask != 0xFF) {
            int value = readReg(regAddr);
            // Keeps the unmasked bits of the current value. For example, current 0x70, mask 0x1C
            // and regV 0x10 give 0x70.
            regV = (value & ~mask) | (regV & mask);
        }
        synchronized (buffer) {
            buffer[0] = (byte) regAddr;
            buffer[1] = (byte) regV;
            i2c.write(ADDR, buffer, 0, 2);
        }
    }

    public int readReg(int regAddr) throws I2CException {
        synchronized (buffer) {
            read(regAddr, 1);
            return buffer[0] & 0xff;
        }
    }

    private void read(int regAddr, int size) throws I2CException {
        i2c.write(ADDR, regAddr);
        i2c.read(ADDR, buffer, 0, size);
    }

    public int readDeviceID() throws I2CException {
        synchronized (buffer) {
            read(REG_ID_A, 3);
            // Register A lands in the low byte and register C in bits 16 to 23, the order
            // DEVICE_ID is compared in.
            return (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16);
        }
    }

    public void setSamplesAveraged(int n) throws I2CException {
        // Samples averaged sits in bits 5 and 6 of config A. For example, SAMPLES_AVERAGED_8 (3)
        // becomes 0x60.
        writeReg(REG_CONFIG_A, n << 5, 0x60);
    }

    public int getSamplesAveraged() throws I2CException {
        return (readReg(REG_CONFIG_A) >> 5) & 0x3;
    }

    public void setDataRate(int dataRate) throws I2CException {
        // Data rate sits in bits 2 to 4. For example, DATA_RATE_15 (4) becomes 0x10.
        writeReg(REG_CONFIG_A, dataRate << 2, 7 << 2);
    }

    public int getDataRate() throws I2CException {
        return (readReg(REG_CONFIG_A) >> 2) & 0x7;
    }

    public void setMeasurementMode(int mode) throws I2CException {
        // Measurement mode sits in bits 0 and 1, so the other config A fields are preserved.
        writeReg(REG_CONFIG_A, mode << 0, 0x3);
    }

    public int getMeasurementMode() throws I2CException {
        return (readReg(REG_CONFIG_A) >> 0) & 3;
    }

    public void setGain(int gain) throws I2CException {
        // Gain sits in bits 5 to 7 of config B. For example, GAIN_DEFAULT (1) becomes 0x20.
        writeReg(REG_CONFIG_B, gain << 5, 7 << 5);
    }

    public int getGain() throws I2CException {
        return (readReg(REG_CONFIG_B) >> 5) & 0x7;
    }

    public void setMode(int mode) throws I2CException {
        writeReg(REG_MODE, mode & 0x3);
    }

    public int getMode() throws I2CException {
        return readReg(REG_MODE) & 3;
    }

    /**
     * Reads the raw axis data from the data registers of the magnetometer.
     * <p>
     * The device stores the axes in the order X (0x03, 0x04), Z (0x05, 0x06) and Y (0x07, 0x08);
     * the values are returned in the order X, Y, Z.
     * 
     * @param out
     *            the output array, must be of length at least offset + 3
     * @param offset
     *            the offset where to put the values in the array
     * @throws I2CException
     */
    public void readValues(short out[], int offset) throws I2CException {
        synchronized (buffer) {
            // One read covers all six data registers, so the three axes come from the same sample.
            read(REG_DATA_X_H, 6);
            out[offset + 0] = (short) (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
            // The buffer holds X, Z, Y, so Y is taken from bytes 4 and 5 and placed second.
            out[offset + 1] = (short) (((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF));
            out[offset + 2] = (short) (((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));
        }
    }

    /**
     * Returns the scale for the current gain setting.
     * 
     * @return value needed in conversion to milli gauss
     * @throws I2CException
     */
    public float getRawScale() throws I2CException {
        // The gain is read from the device on every call. If the gain changes between readValues
        // and conversion, the new scale is applied to old data.
        int g = getGain();
        return getRawGainScale(g);
    }

    /**
     * The result is milli gauss per raw count. For example, at the default gain of 0.92, a raw
     * 1000 becomes 920 mG. Ids outside 0 to 7 throw IllegalArgumentException.
     */
    public static float getRawGainScale(int g) {
        switch (g) {
        case GAIN_0_88_RANGE:
            return 0.73f;
        case GAIN_1_3_RANGE:
            return 0.92f;
        case GAIN_1_9_RANGE:
            return 1.22f;
        case GAIN_2_5_RANGE:
            return 1.52f;
        case GAIN_4_0_RANGE:
            return 2.27f;
        case GAIN_4_7_RANGE:
            return 2.56f;
        case GAIN_5_6_RANGE:
            return 3.03f;
        case GAIN_8_1_RANGE:
            return 4.35f;
        default:
            throw new IllegalArgumentException("Invalid gain id: " + g);
        }
    }

    /**
     * Converts 12-bit signed axis values from the magnetometer to milli gauss. If the magnetometer
     * returns an overflow value ({@link #OVERFLOW}), the output value for the axis will be
     * {@link Float#NaN}
     * 
     * @param in
     *            the input values, at least offset+3 elements long.
     * @param offset
     *            the index in the array where the first axis value is stored
     * @param out
     *            the output values;
     * @param outOffset
     *            the index in the array where the first converted axis value will be stored
     * @throws I2CException
     * 
     * @see #readValues(short[], int)
     */
    public void convertToMilliGauss(short in[], int offset, float out[], int outOffset)
            throws I2CException {

        float scale = getRawScale();

        for (int i = 0; i < 3; i++) {
            // The short is compared with -4096, so only the raw pattern 0xF000 maps to NaN.
            if (in[offset + i] == OVERFLOW) {
                out[outOffset + i] = Float.NaN;
            } else {
                out[outOffset + i] = in[offset + i] * scale;
            }
        }
    }

    /**
     * Checks the lock bit of the status register.
     * 
     * @return <code>true</code> if data registers of magnetometer is locked.
     * @throws I2CException
     */
    public boolean isLocked() throws I2CException {
        // Bit 1 of the status register is the lock flag. Bit 0 is ready.
        return ((readReg(REG_STATUS) & 2) != 0);
    }

    /**
     * The ready bit (RDY) is set when new data is written to all three data registers. When the
     * device is in single-measurement mode, the ready bit is set and it will remain that way until
     * data is read from any data register. This is automatically done by {@link #readValues(short[], int)}
     * 
     * @return <code>true</code> if the ready bit is set
     * @throws I2CException
     */
    public boolean isReady() throws I2CException {
        return ((readReg(REG_STATUS) & 1) != 0);
    }

}
