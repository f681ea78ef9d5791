/*
 * Drives a BH1710FVC ambient light sensor over I2C, with an optional GPIO pin that open, enable
 * and close touch only when it is not null. Commands go out as single bytes through writeCmd. A
 * reading is two bytes, high byte first, which convertRawToLx divides by 1.2.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

public final class BH1710FVC implements DeviceDriver {
	public static final int ADDR_H = 0x5C;
	public static final int ADDR_L = 0x23;

	// Commands
	public static final int CMD_POWER_DOWN = 0x00;
	public static final int CMD_POWER_ON = 0x01;
	public static final int CMD_RESET = 0x07;

	public static final int CMD_CONT_HRES = 0x10;
	public static final int CMD_CONT_MRES = 0x13;
	public static final int CMD_CONT_LRES = 0x16;
	public static final int CMD_ONE_TIME_HRES = 0x20;
	public static final int CMD_ONE_TIME_MRES = 0x23;
	public static final int CMD_ONE_TIME_LRES = 0x26;

	// Measurement times
	public static final int TIME_HRES_MEASURE = 180;
	public static final int TIME_MRES_MEASURE = 24;
	public static final int TIME_LRES_MEASURE = 5;

	private final I2C i2c;
	private final int addr;

	private GPIO dviPin;

	public BH1710FVC(I2C i2c, int addr, GPIO dviPin) {
		this.i2c = i2c;
		this.addr = addr;
		this.dviPin = dviPin;
	}

	/**
	 * With a pin, this drives it to 1 on open and sets it to 1 again through enable; without one,
	 * nothing happens.
	 */
	public void open() throws GPIOException {
		if (dviPin != null) {
			dviPin.open(1);
			enable(true);
		}
	}

	@Override
	public boolean isOpened() throws GPIOException, I2CException {
		return i2c.isOpened() && (dviPin == null || dviPin.isOpened());
	}

	@Override
	public void close() throws GPIOException {
		if (dviPin != null) {
			dviPin.close();
		}
	}

	public void enable(boolean enable) throws GPIOException {
		if (dviPin != null) {
			dviPin.set(enable ? 1 : 0);
		}
	}

	public void writeCmd(int cmd) throws I2CException {
		i2c.write(addr, cmd);
	}

	private byte[] buffer = new byte[2];

	public int getValueRaw() throws I2CException {
		synchronized (buffer) {
			i2c.read(addr, buffer);
			// High byte first: bytes 0x01 and 0x2C give 300, which getValueLx turns into 250.
			int raw = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
			return raw;
		}
	}

	public int getValueLx() throws I2CException {
		return convertRawToLx(getValueRaw());
	}

	public static int convertRawToLx(int raw) {
		// The cast truncates, so raw 1 gives 0 and raw 5 gives 4.
		return (int) (raw / 1.2);
	}
}
