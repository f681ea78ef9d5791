/*
 * Drives a battery fuel-gauge chip at I2C slave address 0x36, reading cell voltage, state of
 * charge and version, and reading or writing the CONFIG register. Every register access goes
 * through readRegister or writeRegister. Both reuse one three-byte buffer and are synchronized on
 * this instance, so concurrent calls cannot overwrite it mid-transfer. Config decodes and
 * re-encodes the 16-bit CONFIG word. resetAlert and setSleep read it, change one field and write
 * it back, so the other fields keep the chip's values.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.DriverException;
import com.melrarex.driver.i2c.NativeI2C;
import com.melrarex.misc.DataHelper;

@SuppressWarnings("unused")
public class MAX17043 implements DeviceDriver {
    public static final int VERSION_MAX17043 = 3;
    public static final int VERSION_MAX17044 = 4;
    private static final int SLAVE_ADDRESS = 0x36;
    private static final int REG_VCEL = 0x02;
    private static final int REG_SOC = 0x04;
    private static final int REG_MODE = 0x06;
    private static final int REG_VERSION = 0x08;
    private static final int REG_HIBRT = 0x0A; // r/w
    private static final int REG_CONFIG = 0x0C; // r/w
    private static final int REG_VALRT = 0x14;
    private static final int REG_CRATE = 0x16;
    private static final int REG_VRESET_ID = 0x18;
    private static final int REG_STATUS = 0x1A;
    private static final int REG_TABLE_BEGIN = 0x40;
    private static final int REG_TABLE_END = 0x7F;
    private static final int REG_CMD = 0xFE;

    private final NativeI2C i2c;

    public MAX17043(NativeI2C i2c) {
        this.i2c = i2c;
    }

    public static class Config {
        private int compensation;
        private boolean isSleep;
        private boolean isAlert;
        private int alertThreshold;
        private boolean isSOCChangeAlert;

        /**
         * @return compensation
         */
        public int getCompensation() {
            return compensation;
        }

        /**
         * @param compensation
         *            the compensation to set
         */
        public void setCompensation(int compensation) {
            this.compensation = compensation;
        }

        /**
         * @return isSOCChangeAlert
         */
        public boolean isSOCChangeAlert() {
            return isSOCChangeAlert;
        }

        /**
         * @param isSOCChangeAlert
         *            the isSOCChangeAlert to set
         */
        public void setSOCChangeAlert(boolean isSOCChangeAlert) {
            this.isSOCChangeAlert = isSOCChangeAlert;
        }

        /**
         * @return isSleep
         */
        public boolean isSleep() {
            return isSleep;
        }

        /**
         * @param isSleep
         *            the isSleep to set
         */
        public void setSleep(boolean isSleep) {
            this.isSleep = isSleep;
        }

        /**
         * @return the isAlert
         */
        public boolean isAlert() {
            return isAlert;
        }

        /**
         * @param isAlert
         *            the isAlert to set
         */
        public void setAlert(boolean isAlert) {
            this.isAlert = isAlert;
        }

        /**
         * @return alertThreshold
         */
        public int getAlertThreshold() {
            return alertThreshold;
        }

        /**
         * @param alertThreshold
         *            the alertThreshold to set
         */
        public void setAlertThreshold(int alertThreshold) {
            this.alertThreshold = alertThreshold;
        }

        /**
         * High byte is compensation, bits 7, 6 and 5 are the flags, and the low five bits are the
         * threshold. For example, 0x971C gives compensation 151, all flags false and threshold 28.
         */
        Config(int content) {
            compensation = content >> 8;
            isSleep = (content & (1 << 7)) != 0;
            isSOCChangeAlert = (content & (1 << 6)) != 0;
            isAlert = (content & (1 << 5)) != 0;
            alertThreshold = (content & 31);
        }

        /**
         * Compensation is masked to 8 bits and the threshold to 5 bits, so oversized setter values
         * cannot spill into the flag bits; a threshold of 33 is written as 1.
         */
        int getValue() {
            int result = (compensation & 0xFF) << 8;
            if (isSleep) {
                result |= 1 << 7;
            }
            if (isSOCChangeAlert) {
                result |= 1 << 6;
            }
            if (isAlert) {
                result |= 1 << 5;
            }
            result |= (alertThreshold & 31);
            return result;
        }
    }

    public synchronized void resetAlert() throws DriverException {
        // Read-modify-write keeps compensation, threshold and the other flags as the chip reported
        // them.
        Config config = readConfig();
        config.setAlert(false);
        writeConfig(config);
    }

    public synchronized void performQuickStart() throws DriverException {
        writeRegister(REG_MODE, 0x4000);
    };

    public synchronized void setSleep(boolean sleep) throws DriverException {
        Config config = readConfig();
        // Only a sleep request touches MODE, and it writes the whole word 0x2000 before the CONFIG
        // sleep bit is set. Waking leaves MODE unchanged.
        if (sleep) {
            writeRegister(REG_MODE, 0x2000);
        }
        config.setSleep(sleep);
        writeConfig(config);
    }

    public synchronized void performPowerOnReset() throws DriverException {
        writeRegister(REG_CMD, 0x5400);
    }

    /**
     * Writes use all three bytes, the register address followed by the big-endian value. Reads
     * fill only the first two.
     */
    final private byte[] sharedBuffer = new byte[3];

    synchronized public double getCellVoltage() throws DriverException {
        double result = 0.0;
        // The version read decides the scale, so each voltage reading costs two bus transactions.
        int version = getVersion();
        // read 2 bytes to u16
        int content = readRegister(REG_VCEL);
        if (version == VERSION_MAX17043) {
            // The reading sits in the top 12 bits, hence the shift by 4. At 1.25 mV per step,
            // 0xC350 gives 3125 steps, which is 3.90625 V.
            result = (content >> 4) * 0.00125;
        }else{
            result = (content >> 4) * 0.0025;
        }
        return result;
    }

    public float getStateOfCharge() throws DriverException {
        int content = readRegister(REG_SOC);
        // The high byte is whole percent and the low byte is 1/256 percent; 0x3280 gives 50.5.
        return content / 256.0f;
    }

    synchronized public int getVersion() throws DriverException {
        int value = readRegister(REG_VERSION);
        return value;
    }

    synchronized public Config readConfig() throws DriverException {
        return new Config(readRegister(REG_CONFIG));
    }

    synchronized public void writeConfig(Config config) throws DriverException {
        writeRegister(REG_CONFIG, config.getValue());
    }

    synchronized private int readRegister(int addr) throws DriverException {
        i2c.acquireLock();
        // The pointer write and the two-byte read both happen between acquireLock and releaseLock.
        // The release sits in finally, so a failing transfer does not leave the lock held.
        try {
            i2c.setRepeatedStart(true);
            i2c.write(SLAVE_ADDRESS, addr);
            i2c.read(SLAVE_ADDRESS, sharedBuffer, 0, 2);
        } finally {
            i2c.releaseLock();
        }

        // The buffer is decoded after the lock is released but still inside this instance's
        // monitor. The first byte is taken as the high byte.
        return DataHelper.getU16BE(sharedBuffer, 0);
    }

    /**
     * The frame is the address byte followed by the value in big endian order, so the whole 3 byte
     * buffer is sent under the bus lock.
     */
    synchronized private void writeRegister(int addr, int data) throws DriverException {
        // The frame is built before the lock is taken; only the transfer itself runs under it.
        sharedBuffer[0] = (byte) addr;
        DataHelper.set16BE(sharedBuffer, 1, data);
        i2c.acquireLock();
        try {
            i2c.write(SLAVE_ADDRESS, sharedBuffer);
        } finally {
            i2c.releaseLock();
        }
    }

    @Override
    public boolean isOpened() throws Exception {
        // The I2C instance passed to the constructor is never opened or closed here, so this
        // always reports open and close does nothing.
        return true;
    }

    @Override
    public void close() throws Exception {
    }
}
