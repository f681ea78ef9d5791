/*
 * Reads an AK8975 magnetometer over I2C at the device address given to the constructor. A read
 * first writes the register number and then reads back. A write sends register and value as one
 * two-byte transfer, and writeReg can merge masked bits into the current register value.
 * Multi-byte reads and writes share one six-byte buffer, and holding its monitor keeps each
 * address write paired with the read that follows. Sensitivity adjustment values are read from
 * fuse ROM on first use by adjustRawMagValues, which leaves the device in MODE_PWR_DOWN.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

public final class AK8975 {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    public static final int DEVICE_ID = 0x48;
    public static final int ADDR_LL = 0x0C;
    public static final int ADDR_LH = 0x0D;
    public static final int ADDR_HL = 0x0E;
    public static final int ADDR_HH = 0x0F;

    public static final int REG_DEVICE_ID = 0x00;
    public static final int REG_DEVICE_INFO = 0x01;
    public static final int REG_ST1 = 0x02;
    public static final int REG_HXL = 0x03;
    public static final int REG_HXH = 0x04;
    public static final int REG_HYL = 0x05;
    public static final int REG_HYH = 0x06;
    public static final int REG_HZL = 0x07;
    public static final int REG_HZH = 0x08;
    public static final int REG_ST2 = 0x09;
    public static final int REG_CNTL = 0x0A;
    public static final int REG_RSV = 0x0B;
    public static final int REG_ASTC = 0x0C;
    public static final int REG_TS1 = 0x0D;
    public static final int REG_TS2 = 0x0E;
    public static final int REG_I2CDIS = 0x0F;
    public static final int REG_ASAX = 0x10;
    public static final int REG_ASAY = 0x11;
    public static final int REG_ASAZ = 0x12;

    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------

    private I2C i2c;
    private int addr;
    private byte[] buffer = new byte[6];

    /**
     * -1 marks the adjustment values as not yet read. readAdjustValues sets all three together to
     * values from 0 to 255, so only adjustX is checked.
     */
    private int adjustX = -1;
    private int adjustY = -1;
    private int adjustZ = -1;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public AK8975(I2C i2c, int addr) {
        this.i2c = i2c;
        this.addr = addr;
    }

    // -------------------------------------------------------------------------
    // I2C access methods
    // -------------------------------------------------------------------------

    public int readReg(int reg) throws I2CException {
        // The buffer lock keeps the address write and the read together.
        synchronized (buffer) {
            i2c.write(addr, reg);
            return i2c.read(addr);
        }
    }

    /**
     * Callers must hold the buffer lock, because this fills the shared buffer with size bytes
     * starting at reg.
     */
    private void readReg(int reg, int size) throws I2CException {
        i2c.write(addr, reg);
        i2c.read(addr, buffer, 0, size);
    }

    public int read2Reg(int reg) throws I2CException {
        synchronized (buffer) {
            readReg(reg, 2);
            // Low byte first: bytes 0x10 and 0x02 give 0x0210, which is 528.
            int value = ((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF);
            return value;
        }
    }

    public void writeReg(int reg, int value, int mask) throws I2CException {
        // mask is cut to eight bits, so 0x1FF acts as 0xFF and skips the read. With mask 0x0F,
        // register 0xA3 and value 0x01, the byte written is 0xA1.
        mask &= 0xFF;
        if (mask != 0xFF) {
            // bits not covered by the mask are not changed
            value = (readReg(reg) & ~mask) | (value & mask);
        }

        synchronized (buffer) {
            buffer[0] = (byte) reg;
            buffer[1] = (byte) value;
            i2c.write(addr, buffer, 0, 2);
        }
    }

    public void writeReg(int reg, int value) throws I2CException {
        writeReg(reg, value, 0xFF);
    }

    // -------------------------------------------------------------------------
    // controller specific methods
    // -------------------------------------------------------------------------

    public int readID() throws I2CException {
        return readReg(REG_DEVICE_ID);
    }

    public boolean isDataReady() throws I2CException {
        return (readReg(REG_ST1) & 0x01) != 0;
    }

    public boolean isDataError() throws I2CException {
        return (readReg(REG_ST2) & 0x04) != 0;
    }

    public boolean isOverflow() throws I2CException {
        return (readReg(REG_ST2) & 0x08) != 0;
    }

    public void readMagValuesRaw(short[] out, int offset, boolean adjust)
            throws I2CException {
        synchronized (buffer) {
            readReg(REG_HXL, 6);
            out[offset + 0] = (short) ((0xFF & buffer[1 + 0]) << 8 | (0xFF & buffer[0 + 0]));
            out[offset + 1] = (short) ((0xFF & buffer[1 + 2]) << 8 | (0xFF & buffer[0 + 2]));
            out[offset + 2] = (short) ((0xFF & buffer[1 + 4]) << 8 | (0xFF & buffer[0 + 4]));
        }

        if (adjust) {
            adjustRawMagValues(out, offset);
        }
    }

    private int doAdjust(int val, int adj) {
        // Scales val by 1 + (adj - 128) / 256. adj 128 leaves it unchanged, adj 192 turns 400 into
        // 500, and adj 0 gives 0.75 times; the cast truncates toward zero.
        return (int) (val * (((adj & 0xFF) - 128) * 0.5f / 128f + 1));
    }

    private void readAdjustValues() throws I2CException {
        try {
            // Fuse ROM access mode is entered before reading ASAX through ASAZ, and the finally
            // block returns to power-down even when the read fails.
            setMode(MODE_FUSE_ROM_ACCESS);
            synchronized (buffer) {
                readReg(REG_ASAX, 3);
                adjustX = buffer[0] & 0xFF;
                adjustY = buffer[1] & 0xFF;
                adjustZ = buffer[2] & 0xFF;
            }
        } finally {
            setMode(MODE_PWR_DOWN);
        }
    }

    public void adjustRawMagValues(short[] out, int offset)
            throws I2CException {
        if (adjustX == -1) {
            readAdjustValues();
        }

        out[offset + 0] = (short) doAdjust(out[offset + 0], adjustX);
        out[offset + 1] = (short) doAdjust(out[offset + 1], adjustY);
        out[offset + 2] = (short) doAdjust(out[offset + 2], adjustZ);
    }

    public float getRawScale() {
        return 0.3f;
    }

    public void convertMagRaw(short[] raw, int rawOffs, float[] out, int outOffs) {
        // The factor is fixed, so raw 100 becomes 30.0.
        float sf = getRawScale();
        out[outOffs + 0] = raw[rawOffs + 0] * sf;
        out[outOffs + 1] = raw[rawOffs + 1] * sf;
        out[outOffs + 2] = raw[rawOffs + 2] * sf;
    }

    public static final int MODE_PWR_DOWN = 0x00;
    public static final int MODE_SINGLE_MEASURE = 0x01;
    public static final int MODE_SELF_TEST = 0x08;
    public static final int MODE_FUSE_ROM_ACCESS = 0x0F;

    /**
     * Only the low four bits of REG_CNTL change.
     */
    public void setMode(int mode) throws I2CException {
        writeReg(REG_CNTL, mode, 0x0f);
    }

    public void enableSelfTestMagField(boolean enable) throws I2CException {
        // The 0x40 mask makes writeReg read the register and change only that bit of REG_ASTC.
        writeReg(REG_ASTC, (enable ? 0x40 : 0x00), 0x40);
    }
}
