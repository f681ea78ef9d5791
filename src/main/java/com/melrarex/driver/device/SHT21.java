package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

/**
 * Driver for the Sensirion SHT21 digital humidity and temperature sensor.
 */
public final class SHT21 implements DeviceDriver {

	private static final int ADDR = 0x40;

	private static final int TRIGGER_T_MEASUREMENT = 0xf3;
	private static final int TRIGGER_RH_MEASUREMENT = 0xf5;
	private static final int WRITE_USER_REGISTER = 0xe6;
	private static final int READ_USER_REGISTER = 0xe7;
	private static final int SOFT_RESET = 0xfe;

	public static final int RESOLUTION_RH12_T14 = 0x00;
	public static final int RESOLUTION_RH8_T12 = 0x01;
	public static final int RESOLUTION_RH10_T13 = 0x02;
	public static final int RESOLUTION_RH11_T1 = 0x03;

	/** Maximum conversion time in ms for temperature with 14 bit resolution */
	public static final int MAX_TEMPERATURE_CONVERSION_TIME_R14 = 85;

	/** Maximum conversion time in ms for temperature with 13 bit resolution */
	public static final int MAX_TEMPERATURE_CONVERSION_TIME_R13 = 43;

	/** Maximum conversion time in ms for temperature with 12 bit resolution */
	public static final int MAX_TEMPERATURE_CONVERSION_TIME_R12 = 22;

	/** Maximum conversion time in ms for temperature with 11 bit resolution */
	public static final int MAX_TEMPERATURE_CONVERSION_TIME_R11 = 11;

	/** Maximum conversion time in ms for humidity with 12 bit resolution */
	public static final int MAX_HUMIDITY_CONVERSION_TIME_R12 = 85;

	/** Maximum conversion time in ms for humidity with 11 bit resolution */
	public static final int MAX_HUMIDITY_CONVERSION_TIME_R11 = 43;

	/** Maximum conversion time in ms for humidity with 10 bit resolution */
	public static final int MAX_HUMIDITY_CONVERSION_TIME_R10 = 22;

	/** Maximum conversion time in ms for humidity with 8 bit resolution */
	public static final int MAX_HUMIDITY_CONVERSION_TIME_R8 = 11;

	public I2C i2c;

	public SHT21(I2C i2c) {
		this.i2c = i2c;
	}

	/**
	 * Opens the driver for access.
	 * 
	 * Uses the I2C bus with a clock of 100 kbit/s.
	 * 
	 * @throws I2CException
	 *             on I/O errors
	 */
	public void open() throws I2CException {
		if (!i2c.isOpened()) {
			// An already open bus is left at its current clock.
			i2c.open(100 * 1000);
		}
	}

	@Override
	public boolean isOpened() throws I2CException {
		return i2c.isOpened();
	}

	@Override
	public void close() throws Exception {
		// Nothing to do
	}

	// ============================================================

	/**
	 * @throws I2CException
	 *             on I/O errors
	 */
	public void reset() throws I2CException {
		i2c.write(ADDR, SOFT_RESET);
	}

	// ============================================================

	private byte[] buffer = new byte[3];

	/**
	 * The third byte read is not used. buffer is shared with setRegister, hence the common lock.
	 */
	private int getValueRaw() throws I2CException {
		synchronized (buffer) {
			i2c.read(ADDR, buffer, 0, 3);
			int v = ((buffer[0] & 0xff) << 8) | ((buffer[1] & 0xff) << 0);
			return v;
		}
	}

	// ============================================================

	public void startRelativeHumidityConversion() throws I2CException {
		// Read the result later with getRelativeHumidityRaw, after at least the
		// MAX_HUMIDITY_CONVERSION_TIME for the chosen resolution.
		i2c.write(ADDR, TRIGGER_RH_MEASUREMENT);
	}

	public int getRelativeHumidityRaw() throws I2CException {
		int value = getValueRaw();
		// Bit 1 of the low byte marks the kind of result: 1 for humidity, 0 for temperature. A
		// result of the other kind throws. The two low status bits are cleared in the returned
		// value.
		if ((value & 0x02) != 0x02) {
			throw new IllegalStateException();
		}
		return value & ~0x03;
	}

	public float getRelativeHumidityAboveWater() throws I2CException {
		return convertRawRHToRHw(getRelativeHumidityRaw());
	}

	public static float convertRawRHToRHw(int value) {
		// Masking again lets a raw value with status bits be passed in directly.
		float v = value & ~0x03;
		// Raw 32768 gives 125 * 0.5 - 6 = 56.5 %RH.
		float rh = (125.0f * v / 65536) - 6.0f;
		return rh;
	}

	// ============================================================

	public void startTemperatureConversion() throws I2CException {
		i2c.write(ADDR, TRIGGER_T_MEASUREMENT);
	}

	public int getTemperatureRaw() throws I2CException {
		int value = getValueRaw();
		if ((value & 0x02) != 0x00) {
			throw new IllegalStateException();
		}
		return value & ~0x03;
	}

	public float getTemperatureCelsius() throws I2CException {
		return convertRawTemperatureToCelsius(getTemperatureRaw());
	}

	public static float convertRawTemperatureToCelsius(int value) {
		float v = value & ~0x03;
		// Raw 32768 gives 87.86 - 46.85 = 41.01 °C.
		float t = (175.72f * v / 65536) - 46.85f;
		return t;
	}

	// ============================================================

	private int getRegister() throws I2CException {
		// The command and the read are two separate bus transfers.
		i2c.write(ADDR, READ_USER_REGISTER);
		return i2c.read(ADDR);
	}

	private void setRegister(int value) throws I2CException {
		synchronized (buffer) {
			buffer[0] = (byte) WRITE_USER_REGISTER;
			buffer[1] = (byte) value;
			i2c.write(ADDR, buffer, 0, 2);
		}
	}

	/**
	 * Read-modify-write of bit 2; the other user register bits are kept.
	 */
	public void enableHeater(boolean enable) throws I2CException {
		int register = getRegister();
		if (enable) {
			register = register | 0x04;
		} else {
			register = register & ~0x04;
		}
		setRegister(register);
	}

	/**
	 * @return bit 6 of the user register (battery status)
	 */
	public int getBattStatus() throws I2CException {
		int register = getRegister();
		return (register >>> 6) & 0x01;
	}

	/**
	 * resolution bit 0 goes to register bit 0 and bit 1 to register bit 7, so RESOLUTION_RH10_T13
	 * (0x02) yields 0x80. The other register bits are kept.
	 */
	public void setResolution(int resolution) throws I2CException {
		int register = getRegister() & ~0x81;
		register |= (resolution & 0x01) | ((resolution & 0x02) << 6);
		setRegister(register);
	}

	// ============================================================
}
