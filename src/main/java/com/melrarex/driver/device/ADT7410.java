/*
 * Drives an ADT7410 temperature sensor on an I2C bus, optionally setting its two address pins
 * through GPIO outputs when opened. Every register access goes through writeValue or readValue,
 * which share one byte buffer and synchronize on it, so calls from several threads do not mix
 * bytes. readValue also holds the bus lock across the register-select write and the read. Raw
 * 16-bit values are sign-extended and scaled by RAW_TO_CELSIUS for the Celsius variants. The I2C
 * bus must already be open; open and close only handle the pins.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;
import com.melrarex.vm.Time;

@SuppressWarnings("unused")
public class ADT7410 implements DeviceDriver {

	// Registers
	private static final int REG_TEMPERATURE_VALUE_MSB = 0x00;
	private static final int REG_TEMPERATURE_VALUE_LSB = 0x01;
	private static final int REG_STATUS = 0x02;
	private static final int REG_CONFIGURATION = 0x03;
	private static final int REG_T_HIGH_MSB = 0x04;
	private static final int REG_T_HIGH_LSB = 0x05;
	private static final int REG_T_LOW_MSB = 0x06;
	private static final int REG_T_LOW_LSB = 0x07;
	private static final int REG_T_CRIT_MSB = 0x08;
	private static final int REG_T_CRIT_LSB = 0x09;
	private static final int REG_T_HYST = 0x0A;
	private static final int REG_ID = 0x0B;
	private static final int REG_SW_RESET = 0x2F;

	// Conversion time
	public static final int ONE_SHOT_CONVERSION_TIME = 240; // ms

	// Symbolically named I2C addresses
	public static final int ADDR_0 = 0x48;
	public static final int ADDR_1 = 0x49;
	public static final int ADDR_2 = 0x4A;
	public static final int ADDR_3 = 0x4B;

	// Configuration register flags
	public static final int CONFIG_FAULT_QUEUE_1 = 0x00;
	public static final int CONFIG_FAULT_QUEUE_2 = 0x01;
	public static final int CONFIG_FAULT_QUEUE_3 = 0x02;
	public static final int CONFIG_FAULT_QUEUE_4 = 0x03;
	public static final int CONFIG_CT_PIN_POLARITY_ACTIVE_LOW = 0;
	public static final int CONFIG_CT_PIN_POLARITY_ACTIVE_HIGH = 4;
	public static final int CONFIG_INT_PIN_POLARITY_ACTIVE_LOW = 0;
	public static final int CONFIG_INT_PIN_POLARITY_ACTIVE_HIGH = 8;
	public static final int CONFIG_INT_CT_MODE_INTERRUPT = 0;
	public static final int CONFIG_INT_CT_MODE_EVENT = 16;
	public static final int CONFIG_RESOLUTION_13 = 0;
	public static final int CONFIG_RESOLUTION_16 = 128;
	public static final int CONFIG_MODE_CONTINUOUS = 0x00;
	public static final int CONFIG_MODE_ONE_SHOT = 0x20;
	public static final int CONFIG_MODE_1SPS = 0x40;
	public static final int CONFIG_MODE_SHUT_DOWN = 0x60;

	// Status register flags
	public static final int STATUS_T_LOW = 0x10;
	public static final int STATUS_T_HIGH = 0x20;
	public static final int STATUS_T_CRITICAL = 0x40;
	public static final int STATUS_RDY = 0x80;

	// Conversion values
	public static final float RAW_TO_CELSIUS = 0.0078f;

	private GPIO a0Pin;
	private GPIO a1Pin;
	private I2C i2c;
	private int addr;
	/**
	 * writeValue uses at most three bytes and readValue at most two.
	 */
	private byte[] buffer = new byte[5]; // careful - synchronize on this

	/**
	 * Either pin may be null, and open, close and isOpened then skip it; the I2C bus is only
	 * borrowed, never opened or closed here.
	 */
	public ADT7410(I2C i2c, int addr, GPIO a0Pin, GPIO a1Pin) {

		this.i2c = i2c;
		this.addr = addr;
		this.a0Pin = a0Pin;
		this.a1Pin = a1Pin;
	}

	public void open() throws GPIOException {

		if (a0Pin != null) {
			a0Pin.open(1);
			// Address pin 0 is driven high for ADDR_1 and ADDR_3, pin 1 for ADDR_2 and ADDR_3, so
			// ADDR_0 leaves both low.
			a0Pin.set((addr == ADDR_1 || addr == ADDR_3) ? 1
					: 0);
		}

		if (a1Pin != null) {
			a1Pin.open(1);
			a1Pin.set((addr == ADDR_2 || addr == ADDR_3) ? 1 : 0);
		}
	}

	public boolean isOpened() throws I2CException, GPIOException {
		return i2c.isOpened() && (a0Pin == null || a0Pin.isOpened())
				&& (a1Pin == null || a1Pin.isOpened());

	}

	public void close() throws GPIOException {

		if (a0Pin != null) {
			a0Pin.close();
		}

		if (a1Pin != null) {
			a1Pin.close();
		}
	}

	/**
	 * Sends the register byte followed by the value, high byte first; for example, length 2 with
	 * value 0x0C80 sends register, 0x0C, 0x80. Every call here passes length 1 or 2.
	 */
	private void writeValue(int register, int value, int valueLength)
			throws I2CException {
		synchronized (buffer) {
			int i = 0;
			buffer[i++] = (byte) register;
			if (valueLength > 1) {
				buffer[i++] = (byte) (value >> 8);
			}
			buffer[i] = (byte) (value);
			i2c.write(addr, buffer, 0, valueLength + 1);
		}
	}

	private int readValue(int register, int valueLength) throws I2CException {
		synchronized (buffer) {
			buffer[1] = 0;
			i2c.acquireLock();
			try {
				// The repeated start keeps the register-select write and the following read in one
				// bus transaction, and the lock keeps other users of the bus out between them.
				i2c.setRepeatedStart(true);
				i2c.write(addr, register);
				i2c.read(addr, buffer, 0, valueLength);
			} finally {
				i2c.releaseLock();
			}
			// Bytes are masked to avoid sign extension and combined high byte first, so 0x0C then
			// 0x80 gives 0x0C80.
			int value = 0xFF & buffer[0];
			if (valueLength > 1) {
				value = (value << 8) | (0xFF & buffer[1]);
			}
			return value;
		}
	}

	public int getTemperatureRaw() throws I2CException {
		// The short cast sign-extends the 16-bit reading, so 0xFF80 becomes -128.
		return (short) readValue(REG_TEMPERATURE_VALUE_MSB, 2);
	}

	public float getTemperatureCelsius() throws I2CException {
		int tempRaw = getTemperatureRaw();
		return convertRawTemperatureToCelsius(tempRaw);
	}

	public static float convertRawTemperatureToCelsius(int rawValue) {
		// The low three bits are cleared before scaling; for example, raw 0x0C87 becomes 0x0C80 =
		// 3200, which gives 24.96, and -128 gives -0.9984.
		return (short) (rawValue & 0xFFFFFFF8) * RAW_TO_CELSIUS;
	}

	public void setConfiguration(int config) throws I2CException {
		writeValue(REG_CONFIGURATION, config, 1);
	}

	public int getConfiguration() throws I2CException {
		return readValue(REG_CONFIGURATION, 1);
	}

	public void setMode(int mode) throws I2CException {
		int tmp = readValue(REG_CONFIGURATION, 1);
		// Read-modify-write: CONFIG_MODE_SHUT_DOWN covers both mode bits, so clearing it drops the
		// old mode while keeping the other settings; mode should be one of the CONFIG_MODE_*
		// values, since it is ORed in unmasked.
		tmp &= ~CONFIG_MODE_SHUT_DOWN;
		tmp |= mode;
		writeValue(REG_CONFIGURATION, tmp, 1);
	}

	/**
	 * sets the device to default state
	 */
	public void reset() throws I2CException {
		writeValue(REG_SW_RESET, 0xff, 1);
	}

	public int getStatus() throws I2CException {
		return readValue(REG_STATUS, 1);
	}

	/**
	 * The bound selectors equal the MSB register addresses, so the two-byte access starts right at
	 * the chosen bound.
	 */
	public static final int BOUND_T_HIGH = REG_T_HIGH_MSB;
	public static final int BOUND_T_LOW = REG_T_LOW_MSB;
	public static final int BOUND_T_CRIT = REG_T_CRIT_MSB;

	public void setTemperatureBoundRaw(int bound, int rawBound)
			throws I2CException {
		if (bound == BOUND_T_HIGH || bound == BOUND_T_LOW
				|| bound == BOUND_T_CRIT) {
			writeValue(bound, rawBound, 2);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void setTemperatureBoundCelsius(int bound, float celsiusBound)
			throws I2CException {
		// Division truncates toward zero; for example, 30.0 gives 3846.
		int rawBound = (int) (celsiusBound / RAW_TO_CELSIUS);
		setTemperatureBoundRaw(bound, rawBound);
	}

	public int getTemperatureBoundRaw(int bound) throws I2CException {
		if (bound == BOUND_T_HIGH || bound == BOUND_T_LOW
				|| bound == BOUND_T_CRIT) {
			return (short) readValue(bound, 2);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public float getTemperatureBoundCelsius(int bound) throws I2CException {
		// Unlike convertRawTemperatureToCelsius, the low three bits are scaled too.
		return getTemperatureBoundRaw(bound) * RAW_TO_CELSIUS;
	}

	public void setHysteresis(int hyst) throws I2CException {
		writeValue(REG_T_HYST, hyst, 1);
	}

	public int getHysteresis() throws I2CException {
		return readValue(REG_T_HYST, 1);
	}

	public int getID() throws I2CException {
		return readValue(REG_ID, 1);
	}

	/// utility methods

	public boolean isDataReady() throws I2CException {
		// Reports ready when the RDY bit is clear.
		return (getStatus() & STATUS_RDY) == 0;
	}

	public boolean isTempLow() throws I2CException {
		return (getStatus() & STATUS_T_LOW) != 0;
	}

	public boolean isTempHigh() throws I2CException {
		return (getStatus() & STATUS_T_HIGH) != 0;
	}

	public boolean isTempCritical() throws I2CException {
		return (getStatus() & STATUS_T_CRITICAL) != 0;
	}

	public boolean pollDataReady(int timeout) throws I2CException,
			InterruptedException {
		long startTime = Time.millis();
		// Status is checked before each sleep, so an already ready device returns true at once,
		// while the timeout is tested only after a 30 ms sleep, so even a timeout of 0 waits once
		// before returning false.
		while (!isDataReady()) {
			Thread.sleep(30);

			if (Time.millis() - startTime > timeout) {
				return false;
			}
		}

		return true;
	}
}
