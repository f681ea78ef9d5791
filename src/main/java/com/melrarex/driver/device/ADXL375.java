/*
 * Drives an ADXL375 accelerometer over SPI, using a GPIO pin wrapped in an SPIChipSelector as chip
 * select. Every register access goes through writeAddr or readAddr, which build a command byte
 * from the register address plus read and multi-byte flags, and keep each transfer between one
 * select and one deselect. Most getters and setters scale between caller values and register
 * counts. setPowerMode and setDataRate both read-modify-write REG_BW_RATE without disturbing each
 * other's bits. getValuesRaw fills the instance's six-byte buffer and decodes three axes,
 * convertRaw scales them, and reset writes a default configuration.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.spi.SPI;
import com.melrarex.driver.spi.SPIChipSelector;
import com.melrarex.driver.spi.SPIException;

/**
 * Treiber für den ADXL375.
 * 
 */
@SuppressWarnings("unused")
public final class ADXL375 implements DeviceDriver {

	// /////////////////////////////////////////////
	// Constants
	/**
	 * The maximum SPI speed this driver supports.
	 */
	public static final int SPI_MAX_SPEED = 5000000;

	/**
	 * The SPI mode this driver supports
	 */
	public static final int SPI_MODE = 3;

	/**
	 * The SPI bit order this driver supports
	 */
	public static final int SPI_BIT_ORDER = 0;

	/**
	 * The device ID
	 */
	public static final int DEVICE_ID = 0xe5;

	/**
	 * Device ID, Register 0x00
	 */
	public static final int REG_DEVID = 0x00;

	/**
	 * Shock threshold, Register 0x1D
	 */
	public static final int REG_THRESH_SHOCK = 0x1d;

	/**
	 * X-axis offset, Register 0x1E
	 */
	public static final int REG_OFSX = 0x1e;

	/**
	 * Y-axis offset, Register 0x1F
	 */
	public static final int REG_OFSY = 0x1f;

	/**
	 * Z-axis offset, Register 0x20
	 */
	public static final int REG_OFSZ = 0x20;

	/**
	 * Shock duration, Register 0x21
	 */
	public static final int REG_DUR = 0x21;

	/**
	 * Shock latency, Register 0x22
	 */
	public static final int REG_LATENT = 0x22;

	/**
	 * Shock window, Register 0x23
	 */
	public static final int REG_WINDOW = 0x23;

	/**
	 * Activity threshold, Register 0x24
	 */
	public static final int REG_THRESH_ACT = 0x24;

	/**
	 * Inactivity threshold, Register 0x25
	 */
	public static final int REG_THRESH_INACT = 0x25;

	/**
	 * Inactivity time, Register 0x26
	 */
	public static final int REG_TIME_INACT = 0x26;

	/**
	 * Axis enable control for Activity and Inactivity detection, Register 0x27
	 */
	public static final int REG_ACT_INACT_CTL = 0x27;

	/**
	 * Axis control for shock detection, Register 0x2A
	 */
	public static final int REG_SHOCK_AXES = 0x2a;

	/**
	 * Shock and activity status register, Register 0x2B
	 */
	public static final int REG_ACT_SHOCK_STATUS = 0x2b;

	/**
	 * Data rate and power mode control, Register 0x2C
	 */
	public static final int REG_BW_RATE = 0x2c;

	/**
	 * Power-saving features control, Register 0x2D
	 */
	public static final int REG_POWER_CTL = 0x2d;

	/**
	 * Interrupt enable control, Register 0x2E
	 */
	public static final int REG_INT_ENABLE = 0x2e;

	/**
	 * Interrupt mapping control, Register 0x2F
	 */
	public static final int REG_INT_MAP = 0x2f;

	/**
	 * Source of interrupts, Register 0x30
	 */
	public static final int REG_INT_SOURCE = 0x30;

	/**
	 * Data format control, Register 0x31
	 */
	public static final int REG_DATA_FORMAT = 0x31;

	/**
	 * X-axis data 0, Register 0x32
	 */
	public static final int REG_DATAX0 = 0x32;

	/**
	 * X-axis data 1, Register 0x33
	 */
	public static final int REG_DATAX1 = 0x33;

	/**
	 * Y-axis data 0, Register 0x34
	 */
	public static final int REG_DATAY0 = 0x34;

	/**
	 * Y-axis data 1, Register 0x35
	 */
	public static final int REG_DATAY1 = 0x35;

	/**
	 * Z-axis data 0, Register 0x36
	 */
	public static final int REG_DATAZ0 = 0x36;

	/**
	 * Z-axis data 1, Register 0x37
	 */
	public static final int REG_DATAZ1 = 0x37;

	/**
	 * FIFO control, Register 0x38
	 */
	public static final int REG_FIFO_CTL = 0x38;

	/**
	 * FIFO status, Register 0x39
	 */
	public static final int REG_FIFO_STATUS = 0x39;

	/**
	 * Flags ORed above the six address bits of the command byte: SPI_READ sets bit 7 for reads,
	 * SPI_WRITE leaves it clear, and MULTI_BYTE sets bit 6 so that one read covers consecutive
	 * registers.
	 */
	private static final int SPI_READ = 0x80;
	private static final int SPI_WRITE = 0x00;
	private static final int MULTI_BYTE = 0x40;

	// Fields
	private SPI spi;
	/**
	 * Built on the same SPI bus and the GPIO pin passed to the constructor; each transfer selects
	 * it first and deselects it in a finally block.
	 */
	private SPIChipSelector chipSelect;
	/**
	 * Holds one burst read of the six axis data bytes and is reused by every getValuesRaw call.
	 */
	private byte[] buffer = new byte[6];

	public ADXL375(SPI spi, GPIO chipSelect) {
		this.spi = spi;
		this.chipSelect = new SPIChipSelector(spi, chipSelect);
	}

	/**
	 * Opens only the chip-select pin, not the SPI bus, yet isOpened reports true only when both
	 * are open.
	 */
	public void open() throws GPIOException {
		chipSelect.open();
	}

	@Override
	public boolean isOpened() throws SPIException, GPIOException {
		return spi.isOpened() && chipSelect.isOpened();
	}

	@Override
	public void close() throws GPIOException {
		chipSelect.close();
	}

	/**
	 * Sends the command byte and the data byte within one chip-select assertion. The finally block
	 * deselects even when a write throws, so a failed transfer does not leave the device selected
	 * for the next one. Masking with 0x3F keeps an out-of-range address from setting the read or
	 * multi-byte flag.
	 */
	public void writeAddr(int addr, int data) throws SPIException, GPIOException {
		chipSelect.select();
		try {
			spi.write(SPI_WRITE | (addr & 0x3F));
			spi.write(data);
		} finally {
			chipSelect.deselect();
		}
	}

	/**
	 * Uses the same framing as writeAddr, but the command byte carries SPI_READ and the single
	 * byte clocked back is returned.
	 */
	public int readAddr(int addr) throws SPIException, GPIOException {
		chipSelect.select();
		try {
			spi.write(SPI_READ | (addr & 0x3F));
			return spi.read();
		} finally {
			chipSelect.deselect();
		}
	}

	/**
	 * In this burst read, MULTI_BYTE lets one command fetch length bytes from consecutive
	 * registers starting at addr, stored into data from offset on.
	 */
	public void readAddr(int addr, byte[] data, int offset, int length)
			throws SPIException, GPIOException {
		chipSelect.select();
		try {
			spi.write(SPI_READ | MULTI_BYTE | (addr & 0x3F));
			spi.read(data, offset, length);
		} finally {
			chipSelect.deselect();
		}
	}

	public int getDevId() throws SPIException, GPIOException {
		return readAddr(REG_DEVID);
	}

	/**
	 * Integer division by 196 truncates toward zero, and the result is then clamped to ±127. For
	 * example 1000 gives 5 and reads back as 980, -500 gives -2, and 30000 gives 153, which is
	 * clamped to 127.
	 */
	private void setAxisOffset(int reg, int offset) throws SPIException,
			GPIOException {
		int v = offset / 196;
		if (v < -127) {
			v = -127;
		}
		if (v > +127) {
			v = +127;
		}
		writeAddr(reg, v);
	}

	private int getAxisOffset(int reg) throws SPIException, GPIOException {
		// sign extend
		byte v = (byte) readAddr(reg);

		// Because of the byte cast, a register value of 0xFE becomes -2, so this returns -392
		// rather than 254 * 196.
		return v * 196;
	}

	public void setOffsetX(int offset) throws SPIException, GPIOException {
		setAxisOffset(REG_OFSX, offset);
	}

	public int getOffsetX() throws SPIException, GPIOException {
		return getAxisOffset(REG_OFSX);
	}

	public void setOffsetY(int offset) throws SPIException, GPIOException {
		setAxisOffset(REG_OFSY, offset);
	}

	public int getOffsetY() throws SPIException, GPIOException {
		return getAxisOffset(REG_OFSY);
	}

	public void setOffsetZ(int offset) throws SPIException, GPIOException {
		setAxisOffset(REG_OFSZ, offset);
	}

	public int getOffsetZ() throws SPIException, GPIOException {
		return getAxisOffset(REG_OFSZ);
	}

	public int getShockThreshold() throws SPIException, GPIOException {
		return readAddr(REG_THRESH_SHOCK) * 780;
	}

	/**
	 * Integer division truncates: 1000 is stored as 1 and reads back as 780, and any threshold
	 * under 780 writes 0. The activity and inactivity thresholds use the same factor.
	 */
	public void setShockThreshold(int threshold) throws SPIException,
			GPIOException {
		writeAddr(REG_THRESH_SHOCK, threshold / 780);
	}

	public int getShockDuration() throws SPIException, GPIOException {
		return readAddr(REG_DUR) * 625;
	}

	/**
	 * Stored in steps of 625 with truncation, so 2000 becomes 3 and reads back as 1875.
	 */
	public void setShockDuration(int duration) throws SPIException,
			GPIOException {
		writeAddr(REG_DUR, duration / 625);
	}

	public float getShockLatency() throws SPIException, GPIOException {
		return readAddr(REG_LATENT) * 1.25f;
	}

	/**
	 * The cast truncates the float quotient: 10 gives 8 and reads back as 10.0, while 3 gives 2
	 * and reads back as 2.5. setShockWindowTime uses the same 1.25 step.
	 */
	public void setShockLatency(int latency) throws SPIException, GPIOException {
		writeAddr(REG_LATENT, (int) (latency / 1.25f));
	}

	public float getShockWindowTime() throws SPIException, GPIOException {
		return readAddr(REG_WINDOW) * 1.25f;
	}

	public void setShockWindowTime(int windowTime) throws SPIException,
			GPIOException {
		writeAddr(REG_WINDOW, (int) (windowTime / 1.25f));
	}

	public int getActivityThreshold() throws SPIException, GPIOException {
		return readAddr(REG_THRESH_ACT) * 780;
	}

	public void setActivityThreshold(int threshold) throws SPIException,
			GPIOException {
		writeAddr(REG_THRESH_ACT, threshold / 780);
	}

	public int getInactivityThreshold() throws SPIException, GPIOException {
		return readAddr(REG_THRESH_INACT) * 780;
	}

	public void setInactivityThreshold(int threshold) throws SPIException,
			GPIOException {
		writeAddr(REG_THRESH_INACT, threshold / 780);
	}

	/**
	 * Unlike the other timing values, inactivity time passes through unscaled in both directions.
	 */
	public int getInactivityTime() throws SPIException, GPIOException {
		return readAddr(REG_TIME_INACT);
	}

	public void setInactivityTime(int inactivityTime) throws SPIException,
			GPIOException {
		writeAddr(REG_TIME_INACT, inactivityTime);
	}

	public int getActivityInactivityControl() throws SPIException,
			GPIOException {
		return readAddr(REG_ACT_INACT_CTL);
	}

	public void setActivityInactivityControl(int control) throws SPIException,
			GPIOException {
		writeAddr(REG_ACT_INACT_CTL, control);
	}

	/**
	 * These flags are ORed together for setActivityInactivityControl: the high nibble configures
	 * activity detection and the low nibble inactivity detection.
	 */
	public static final int ACT_INACT_CTL_ACT_USE_AC_COUPLED = 0x80;
	public static final int ACT_INACT_CTL_ACT_X_ENABLE = 0x40;
	public static final int ACT_INACT_CTL_ACT_Y_ENABLE = 0x20;
	public static final int ACT_INACT_CTL_ACT_Z_ENABLE = 0x10;
	public static final int ACT_INACT_CTL_INACT_USE_AC_COUPLED = 0x08;
	public static final int ACT_INACT_CTL_INACT_X_ENABLE = 0x04;
	public static final int ACT_INACT_CTL_INACT_Y_ENABLE = 0x02;
	public static final int ACT_INACT_CTL_INACT_Z_ENABLE = 0x01;

	public int getShockAxesControl() throws SPIException, GPIOException {
		return readAddr(REG_SHOCK_AXES);
	}

	public void setShockAxesControl(int control) throws SPIException,
			GPIOException {
		writeAddr(REG_SHOCK_AXES, control);
	}

	public static final int SHOCK_AXES_Z_ENABLE = 0x01;
	public static final int SHOCK_AXES_Y_ENABLE = 0x02;
	public static final int SHOCK_AXES_X_ENABLE = 0x04;
	public static final int SHOCK_AXES_SUPPRESS = 0x08;

	public int getActShockStatus() throws SPIException, GPIOException {
		return readAddr(REG_ACT_SHOCK_STATUS);
	}

	public static final int ACT_SHOCK_STATUS_ACT_X = 0x40;
	public static final int ACT_SHOCK_STATUS_ACT_Y = 0x20;
	public static final int ACT_SHOCK_STATUS_ACT_Z = 0x10;
	public static final int ACT_SHOCK_STATUS_ASLEEP = 0x08;
	public static final int ACT_SHOCK_STATUS_SHOCK_X = 0x04;
	public static final int ACT_SHOCK_STATUS_SHOCK_Y = 0x02;
	public static final int ACT_SHOCK_STATUS_SHOCK_Z = 0x01;

	public static final int POWER_MODE_NORMAL = 0;
	public static final int POWER_MODE_LOW_POWER = 1;

	/**
	 * Clears bit 0x10 of REG_BW_RATE, sets it from mode and leaves the rate bits as they are. mode
	 * must be POWER_MODE_NORMAL or POWER_MODE_LOW_POWER, because the shift by 4 puts larger values
	 * above bit 0x10.
	 */
	public void setPowerMode(int mode) throws SPIException, GPIOException {
		int v = readAddr(REG_BW_RATE);
		v = (v & ~0x10) | (mode << 4);
		writeAddr(REG_BW_RATE, v);
	}

	public static final int DATA_RATE_3200HZ = 0x0F;
	public static final int DATA_RATE_1600HZ = 0x0E;
	public static final int DATA_RATE_800HZ = 0x0D;
	public static final int DATA_RATE_400HZ = 0x0C;
	public static final int DATA_RATE_200HZ = 0x0B;
	public static final int DATA_RATE_100HZ = 0x0A;
	public static final int DATA_RATE_50HZ = 0x09;
	public static final int DATA_RATE_25HZ = 0x08;
	public static final int DATA_RATE_12_5HZ = 0x07;
	public static final int DATA_RATE_6_25HZ = 0x06;
	public static final int DATA_RATE_3_13HZ = 0x05;
	public static final int DATA_RATE_1_56HZ = 0x04;
	public static final int DATA_RATE_0_78HZ = 0x03;
	public static final int DATA_RATE_0_39HZ = 0x02;
	public static final int DATA_RATE_0_20HZ = 0x01;
	public static final int DATA_RATE_0_10HZ = 0x00;

	/**
	 * Keeps only bit 0x10, the bit that setPowerMode owns, and replaces everything else with rate,
	 * so rate should be one of the DATA_RATE_* values. For example, a register holding 0x1A set to
	 * DATA_RATE_800HZ becomes 0x10 | 0x0D = 0x1D.
	 */
	public void setDataRate(int rate) throws SPIException, GPIOException {
		int v = readAddr(REG_BW_RATE);
		v = (v & 0x10) | rate;
		writeAddr(REG_BW_RATE, v);
	}

	public int getPowerControl() throws SPIException, GPIOException {
		return readAddr(REG_POWER_CTL);
	}

	public void setPowerControl(int control) throws SPIException, GPIOException {
		writeAddr(REG_POWER_CTL, control);
	}

	/**
	 * The WAKE_UP values are alternatives within POWER_CONTROL_WAKE_UP_MASK, so only one of them
	 * is ORed with the other flags.
	 */
	public static final int POWER_CONTROL_LINK = 0x20;
	public static final int POWER_CONTROL_AUTO_SLEEP = 0x10;
	public static final int POWER_CONTROL_MEASURE = 0x08;
	public static final int POWER_CONTROL_SLEEP = 0x04;
	public static final int POWER_CONTROL_WAKE_UP_MASK = 0x03;
	public static final int POWER_CONTROL_WAKE_UP_8HZ = 0x00;
	public static final int POWER_CONTROL_WAKE_UP_4HZ = 0x01;
	public static final int POWER_CONTROL_WAKE_UP_2HZ = 0x02;
	public static final int POWER_CONTROL_WAKE_UP_1HZ = 0x03;

	public int getInterruptEnable() throws SPIException, GPIOException {
		return readAddr(REG_INT_ENABLE);
	}

	public void setInterruptEnable(int enable) throws SPIException,
			GPIOException {
		writeAddr(REG_INT_ENABLE, enable);
	}

	public int getInterruptMapping() throws SPIException, GPIOException {
		return readAddr(REG_INT_MAP);
	}

	public void setInterruptMapping(int map) throws SPIException, GPIOException {
		writeAddr(REG_INT_MAP, map);
	}

	/**
	 * Bit flags shared by setInterruptEnable, setInterruptMapping and getInterruptSource.
	 */
	public static final int INT_DATA_READY = 0x80;
	public static final int INT_SINGLE_SHOCK = 0x40;
	public static final int INT_DOUBLE_SHOCK = 0x20;
	public static final int INT_ACTIVITY = 0x10;
	public static final int INT_INACTIVITY = 0x08;
	public static final int INT_WATERMARK = 0x02;
	public static final int INT_OVERRUN = 0x01;

	public int getInterruptSource() throws SPIException, GPIOException {
		return readAddr(REG_INT_SOURCE);
	}

	public int getDataFormat() throws SPIException, GPIOException {
		return readAddr(REG_DATA_FORMAT);
	}

	/**
	 * The DATA_FORMAT_* flags of format reach the register; bits 0x01, 0x02 and 0x08 are always
	 * set, as the device needs.
	 */
	public void setDataFormat(int format) throws SPIException, GPIOException {
		// Bits of format outside the four DATA_FORMAT_* flags are dropped, so format 0xFF writes
		// 0xEF and format 0 writes 0x0B.
		writeAddr(REG_DATA_FORMAT, (format & (DATA_FORMAT_SELF_TEST | DATA_FORMAT_SPI
				| DATA_FORMAT_INT_INVERT | DATA_FORMAT_JUSTIFY)) | 0x0B);
	}

	public static final int DATA_FORMAT_SELF_TEST = 0x80;
	public static final int DATA_FORMAT_SPI = 0x40;
	public static final int DATA_FORMAT_INT_INVERT = 0x20;
	public static final int DATA_FORMAT_JUSTIFY = 0x04;

	public int getFifoControl() throws SPIException, GPIOException {
		return readAddr(REG_FIFO_CTL);
	}

	public void setFifoControl(int control) throws SPIException, GPIOException {
		writeAddr(REG_FIFO_CTL, control);
	}

	/**
	 * Saves the FIFO control value, writes 0 (FIFO_CTRL_MODE_BYPASS with no sample count), then
	 * restores the saved value. Passing through bypass mode is how this method clears the FIFO, so
	 * the two writes must stay in this order.
	 */
	public void clearFifo() throws SPIException, GPIOException {
		int c = getFifoControl();
		setFifoControl(0);
		setFifoControl(c);
	}

	/**
	 * A mode from FIFO_CTRL_MODE_* fills FIFO_CTRL_MODE_MASK and is ORed with
	 * FIFO_CTRL_TRIGGER_INT and a sample count within FIFO_CTRL_SAMPLES_MASK.
	 */
	public static final int FIFO_CTRL_MODE_MASK = 0xC0;
	public static final int FIFO_CTRL_MODE_BYPASS = 0x00;
	public static final int FIFO_CTRL_MODE_FIFO = 0x40;
	public static final int FIFO_CTRL_MODE_STREAM = 0x80;
	public static final int FIFO_CTRL_MODE_TRIGGER = 0xC0;
	public static final int FIFO_CTRL_TRIGGER_INT = 0x20;
	public static final int FIFO_CTRL_SAMPLES_MASK = 0x1F;

	/**
	 * In a status of 0x85, FIFO_STATUS_FIFO_TRIG is set and the masked entry count is 5.
	 */
	public static final int FIFO_STATUS_FIFO_TRIG = 0x80;
	public static final int FIFO_STATUS_ENTRIES_MASK = 0x3F;

	public int getFifoStatus() throws SPIException, GPIOException {
		return readAddr(REG_FIFO_STATUS);
	}

	/**
	 * Returns the factor that converts a raw axis value into the scaled
	 * value.
	 * 
	 * @return the conversion scale factor
	 */
	public float getConversionScale() {
		// The factor is fixed and does not depend on any register, so convertRaw maps a raw value
		// of 100 to 4.9.
		return 0.049f;
	}

	/**
	 * Stores the values of the three axes in the provided array. The values are
	 * the raw data from the sensor.
	 */
	public void getValuesRaw(short[] out, int offset) throws SPIException,
			GPIOException {
		// One burst read starting at REG_DATAX0 covers the six data registers, X0 through Z1, in
		// order.
		readAddr(REG_DATAX0, buffer, 0, 6);

		// Each axis is two bytes with the low byte first, so bytes 0x34 and 0x12 become 0x1234.
		// Masking with 0xFF before the shift stops sign extension, and the short cast restores the
		// sign, so bytes 0x00 and 0xFF become -256. out needs room through offset + 2.
		out[offset + 0] = (short) ((0xFF & buffer[0 + 1]) << 8
				| (0xFF & buffer[0 + 0])) ;
		out[offset + 1] = (short) ((0xFF & buffer[2 + 1]) << 8
				| (0xFF & buffer[2 + 0]));
		out[offset + 2] = (short) ((0xFF & buffer[4 + 1]) << 8
				| (0xFF & buffer[4 + 0]));
	}

	/**
	 * Pure arithmetic with the fixed factor; no register is read, so a raw value of -20 becomes
	 * -0.98.
	 */
	public void convertRaw(short[] raw, int rawOffset, float[] out,
			int outOffset) throws SPIException, GPIOException {
		final float sf = getConversionScale();
		out[outOffset + 0] = raw[rawOffset + 0] * sf;
		out[outOffset + 1] = raw[rawOffset + 1] * sf;
		out[outOffset + 2] = raw[rawOffset + 2] * sf;
	}

	/**
	 * Reads and discards one data sample and the interrupt source before writing the defaults.
	 */
	public void reset() throws SPIException, GPIOException {
		getValuesRaw(new short[3], 0);
		getInterruptSource();

		setOffsetX(0);
		setOffsetY(0);
		setOffsetZ(0);
		setActivityInactivityControl(0);
		setActivityThreshold(0);
		setDataFormat(0);
		// setDataFormat(0) above still writes 0x0B. setDataRate keeps bit 0x10, so the later
		// setPowerMode call is what clears it, leaving REG_BW_RATE at 0x0A.
		setDataRate(DATA_RATE_100HZ);
		setFifoControl(0);
		setInactivityThreshold(0);
		setInactivityTime(0);
		setInterruptEnable(0);
		setInterruptMapping(0);
		// Writing 0 clears every POWER_CONTROL_* flag, including POWER_CONTROL_MEASURE.
		setPowerControl(0);
		setPowerMode(ADXL375.POWER_MODE_NORMAL);
		setShockAxesControl(0);
		setShockDuration(0);
		setShockLatency(0);
		setShockThreshold(0);
		setShockWindowTime(0);
	}

	/**
	 * Reads REG_INT_SOURCE once and tests only INT_DATA_READY; other bits from that read are
	 * discarded.
	 */
	public boolean isDataReady() throws SPIException, GPIOException {
		boolean isReady =  (getInterruptSource() & ADXL375.INT_DATA_READY) != 0;
		return isReady;
	}
}
