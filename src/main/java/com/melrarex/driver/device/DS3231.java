/*
 * Drives a real-time clock chip over I2C through an inner I2CDeviceDriver that holds an 8-byte
 * buffer and reads with repeated start. Time values travel in a short array ordered year, month,
 * date, day, hours, minutes, seconds. storeValues packs them as BCD behind the start register
 * address and sends all eight bytes in one write, and loadValues reads the seven time registers
 * back and unpacks them. The buffer is shared by these two calls and by readTemperature, so each
 * one holds its lock while it fills and uses the buffer. Status and control flags are changed one
 * bit group at a time by read-modify-write through writeBits.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;
import com.melrarex.driver.realtimeclock.RealtimeClock;
import com.melrarex.driver.realtimeclock.RealtimeClockException;
import com.melrarex.driver.realtimeclock.RealtimeClockHelper;

/**
 * I2C Driver for DS3231
 */
@SuppressWarnings("unused")
public final class DS3231 implements RealtimeClock {

    //--- Constants ------------------------------------------------------------------------------

    public static final int YEAR_NULL = 2000;

    /** the 7-bit I2C address */
    public static final int I2C_ADDR = 0x68;

    /**
     * The time registers sit at consecutive addresses from 0x00 to 0x06, so one burst transfer
     * covers all seven.
     */
    public static final int REG_SECONDS = 0x00;

    public static final int REG_MINUTES = 0x01;

    public static final int REG_HOURS = 0x02;

    /**
     * AM/PM shares the hours register, and loadValues tests bit 0x40 for 12-hour mode and bit 0x20
     * for PM.
     */
    public static final int REG_AMPM = 0x02;

    public static final int REG_DAY = 0x03;

    public static final int REG_DATE = 0x04;

    public static final int REG_MONTH = 0x05;

    /**
     * Century shares the month register as its top bit 0x80, so the month must be masked with 0x7f
     * when it is read.
     */
    public static final int REG_CENTURY = 0x05;

    public static final int REG_YEAR = 0x06;

    public static final int REG_ALARM1 = 0x07;

    public static final int REG_ALARM2 = 0x0B;

    public static final int REG_CR = 0x0E;

    public static final int REG_CR_EOSC = 0x80;

    public static final int REG_CR_BBSQW = 0x40;

    public static final int REG_CR_CONV = 0x20;

    public static final int REG_CR_RS2 = 0x10;

    public static final int REG_CR_RS1 = 0x08;

    public static final int REG_CR_INTCN = 0x04;

    public static final int REG_CR_A2IE = 0x02;

    public static final int REG_CR_A1IE = 0x01;

    public static final int REG_SR = 0x0F;

    /**
     * A set OSF bit makes isDataValid report false, and storeValues clears it after writing the
     * time.
     */
    public static final int REG_SR_OSF = 0x80;

    public static final int REG_SR_EN32KHz = 0x08;

    public static final int REG_SR_BSY = 0x04;

    public static final int REG_SR_A2F = 0x02;

    public static final int REG_SR_A1F = 0x01;

    public static final int REG_AGING_OFFSET = 0x10;

    public static final int REG_TEMPERATURE = 0x11;

    public static final int REG_TEST = 0x13;

    public static final int REG_SRAM = 0x14;

    public static final int TIME_TEMPERATURE_CONVERSION = 250; // ms

    //--- Members --------------------------------------------------------------------------------

    /** i2c driver */
    public I2CDeviceDriver driver;

    //--- Constructor ----------------------------------------------------------------------------

    public DS3231(I2C i2c) {
        // Eight bytes hold the register address plus the seven time registers that storeValues
        // writes.
        driver = new I2CDeviceDriver(i2c, I2C_ADDR, 8) {

            {
                this.repeatedStartOnRead = true;
            }

            @Override
            public void close() throws Exception {}
        };
    }

    //--- RealtimeClock --------------------------------------------------------------------------

    @Override
    public void open() throws RealtimeClockException {
        try {
            driver.open();
        } catch (Exception e) {
            // Any driver failure is wrapped, so callers of the RealtimeClock methods see only
            // RealtimeClockException.
            throw new RealtimeClockException(e);
        }
    }

    @Override
    public boolean isOpened() throws RealtimeClockException {
        try {
            return driver.isOpened();
        } catch (Exception e) {
            throw new RealtimeClockException(e);
        }
    }

    @Override
    public void close() throws RealtimeClockException {
        try {
            driver.close();
        } catch (Exception e) {
            throw new RealtimeClockException(e);
        }
    }

    @Override
    public void storeValues(short[] values) throws RealtimeClockException {
        try {
            byte buffer[] = driver.getBuffer();
            synchronized (buffer) {
                // Byte 0 carries the start register address, so each register lands at its address
                // plus one.
                buffer[0] = REG_SECONDS;
                buffer[REG_SECONDS + 1] = (byte) RealtimeClockHelper.bin2bcd(values[6]);
                buffer[REG_MINUTES + 1] = (byte) RealtimeClockHelper.bin2bcd(values[5]);
                buffer[REG_HOURS + 1] = (byte) RealtimeClockHelper.bin2bcd(values[4]);
                buffer[REG_DAY + 1] = (byte) RealtimeClockHelper.bin2bcd(values[3]);
                buffer[REG_DATE + 1] = (byte) RealtimeClockHelper.bin2bcd(values[2]);
                buffer[REG_MONTH + 1] = (byte) RealtimeClockHelper.bin2bcd(values[1]);
                // Years from 2100 set the century bit and keep only the last two digits, so 2105
                // gives the bit set and year byte 0x05, while 2024 gives 0x24 with the bit clear.
                // The OR must come after the month assignment on the same byte, or that assignment
                // would erase the flag.
                if (values[0] - 2000 >= 100) {
                    buffer[REG_CENTURY + 1] |= 0x80;
                    buffer[REG_YEAR + 1] = (byte) RealtimeClockHelper.bin2bcd(values[0] - 2000 - 100);
                } else {
                    buffer[REG_YEAR + 1] = (byte) RealtimeClockHelper.bin2bcd(values[0] - 2000);
                }
                // write register address and all bytes in one write request
                driver.write(8);
            }

            // the time is set: clear the oscillator-stop flag
            driver.writeBits(REG_SR, 0, REG_SR_OSF, 0);

        } catch (Exception e) {
            throw new RealtimeClockException(e);
        }
    }

    @Override
    public void loadValues(short[] values) throws RealtimeClockException {
        try {
            byte buffer[] = driver.getBuffer();
            synchronized (buffer) {
                // Reading starts at address 0, so here each buffer index equals its register
                // address, unlike in storeValues.
                driver.read(REG_SECONDS, 7);
                boolean hours12 = (buffer[REG_HOURS] & 0x40) != 0;
                boolean pm = (buffer[REG_HOURS] & 0x20) != 0;
                boolean century = (buffer[REG_CENTURY] & 0x80) != 0;

                values[6] = (short) RealtimeClockHelper.bcd2bin(buffer[REG_SECONDS]);
                values[5] = (short) RealtimeClockHelper.bcd2bin(buffer[REG_MINUTES]);
                // In 12-hour mode the low five bits hold the BCD hour 1 to 12. The modulo maps 12
                // to 0, and PM then adds 12, so 1 PM gives 13.
                if (hours12) {
                    // 12 AM is hour 0 and 12 PM hour 12
                    if (pm) {
                        values[4] = (short) (RealtimeClockHelper.bcd2bin(buffer[REG_HOURS] & 0x1f) % 12 + 12);
                    } else {
                        values[4] = (short) (RealtimeClockHelper.bcd2bin(buffer[REG_HOURS] & 0x1f) % 12);
                    }
                } else {
                    values[4] = (short) (RealtimeClockHelper.bcd2bin(buffer[REG_HOURS]));
                }
                values[3] = (short) RealtimeClockHelper.bcd2bin(buffer[REG_DAY]);
                values[2] = (short) RealtimeClockHelper.bcd2bin(buffer[REG_DATE]);
                values[1] = (short) RealtimeClockHelper.bcd2bin(buffer[REG_MONTH] & 0x7f);
                // The century bit adds 100, so a year byte of 0x05 with the bit set reads back as
                // 2105.
                int add = century ? 100 : 0;
                values[0] = (short) (RealtimeClockHelper.bcd2bin(buffer[REG_YEAR]) + add + 2000);
            }
        } catch (Exception e) {
            throw new RealtimeClockException(e);
        }
    }

    @Override
    public boolean isDataValid() throws RealtimeClockException {
        try {
            // Reads the status byte directly, without going through the shared buffer.
            int sr = driver.read(REG_SR);
            return (sr & REG_SR_OSF) == 0;
        } catch (Exception e) {
            throw new RealtimeClockException(e);
        }
    }

    /**
     * Read-modify-write leaves the other status bits as they were read.
     */
    public void enable32kOutput(boolean enable) throws I2CException {
        driver.writeBits(REG_SR, 0, REG_SR_EN32KHz, enable ? REG_SR_EN32KHz : 0);
    }

    public boolean isBusy() throws I2CException {
        return driver.readBits(REG_SR, 0, REG_SR_BSY) != 0;
    }

    /**
     * readTemperature neither waits nor checks for completion, so callers poll
     * isTemperatureConversionFinished before reading.
     */
    public void startTemperatureConversion() throws I2CException {
        driver.writeBits(REG_CR, 0, REG_CR_CONV, REG_CR_CONV);
    }

    public boolean isTemperatureConversionFinished() throws I2CException {
        // CONV stays set while a conversion runs
        return driver.readBits(REG_CR, 0, REG_CR_CONV) == 0;
    }

    public float readTemperature() throws I2CException {
        byte buffer[] = driver.getBuffer();
        synchronized (buffer) {
            driver.read(REG_TEMPERATURE, 2);
            // The MSB comes first, and the value sits left-aligned in 16 bits, so the arithmetic
            // shift by 6 keeps the sign. For example, 0x19 0x40 gives 0x1940, which shifts to 101,
            // or 25.25 degrees, and 0xFF 0xC0 gives -1, or -0.25 degrees.
            short tmp = (short) ((buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF));
            // 10-bit value in quarter degrees
            return (tmp >> 6) / 4.0F;
        }
    }

}
