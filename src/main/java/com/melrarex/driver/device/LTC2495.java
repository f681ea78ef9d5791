/*
 * Drives an I2C analog-to-digital converter by keeping two locally composed bytes, a channel
 * selection and a configuration, and sending them together in startConversion. readValue then
 * fetches three bytes and folds them into a signed 16-bit result, reporting two special byte
 * patterns as values just outside that range. computeVoltage scales a result by the gain held in
 * the current configuration and by vref. Channel and configuration default to zero until set.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

public class LTC2495 implements DeviceDriver
{

	public static final int CONVERSION_TIME_1X = 165;
	public static final int CONVERSION_TIME_2X = 85;

	private I2C i2c;
	private int addr;
	private int selectedChannel;
	private int config;
	private byte[] buffer;

	private float vref;
	private float vcom;

	public static final int GAIN_1 = 0;
	public static final int GAIN_4 = 1;
	public static final int GAIN_8 = 2;
	public static final int GAIN_16 = 3;
	public static final int GAIN_32 = 4;
	public static final int GAIN_64 = 5;
	public static final int GAIN_128 = 6;
	public static final int GAIN_264 = 7;
	public static final int SPEED_NORMAL = 0;
	public static final int SPEED_X2 = 1;
	public static final int REJECTION_50_60 = 0;
	public static final int REJECTION_50 = 1;
	public static final int REJECTION_60 = 2;

	public LTC2495(I2C i2c, int addr)
	{
		this.buffer = new byte[3];
		this.vref = 4.096f;
		this.vcom = 2.048f;
		this.i2c = i2c;
		this.addr = addr;
	}

	@Override
	public boolean isOpened() throws Exception
	{
		return i2c.isOpened();
	}

	@Override
	public void close() throws Exception
	{
		// nothing to be done in this method
		// the i2c connection to the device is not closed
	}

	public synchronized void selectChannel(int mode, int sign, int which)
	{
		if (mode < 0 || mode > 1)
			throw new IllegalArgumentException("Parameter sgl outside [0,1] : " + mode);
		if (sign < 0 || sign > 1)
			throw new IllegalArgumentException("Parameter oddSign outside [0,1] : " + sign);
		if (which < 0 || which > 7)
			throw new IllegalArgumentException("Parameter a outside [0 .. 7] : " + which);

		// Mode goes to bit 4, sign to bit 3 and which to bits 2..0: mode 1, sign 1, which 5 gives
		// 0x1D, sent as 0xBD once startConversion ORs in 0xA0.
		selectedChannel = (0 | ((mode & 0x01) << 4));
		selectedChannel |= ((sign & 0x01) << 3);
		selectedChannel |= (which & 0x07);
	}

	public void selectDifferentialChannel(int sign, int which)
	{
		if (sign < 0 || sign > 1)
			throw new IllegalArgumentException("Parameter sign outside [0,1] : " + sign);
		if (which < 0 || which > 7)
			throw new IllegalArgumentException("Parameter which outside [0 .. 7] : " + which);

		int mode = 0;

		selectChannel(mode, sign, which);
	}

	public void selectSingleChannel(int sign, int which)
	{
		if (sign < 0 || sign > 1)
			throw new IllegalArgumentException("Parameter sign outside [0,1] : " + sign);
		if (which < 0 || which > 7)
			throw new IllegalArgumentException("Parameter which outside [0 .. 7] : " + which);

		int mode = 1;

		selectChannel(mode, sign, which);
	}

	public void selectSingleChannel(int which)
	{
		if (which < 0 || which > 15)
			throw new IllegalArgumentException("Parameter which outside [0 .. 7] : " + which);

		// The low bit picks the sign and the rest the input index, so which 13 selects sign 1,
		// input 6.
		int d = which & 0x1;
		int i = which >> 1;

		selectSingleChannel(d, i);
	}

	public synchronized void setConfig(int rejection, int speed, int gain)
	{
		if (rejection < 0 || rejection > 2)
			throw new IllegalArgumentException("Parameter rejection outside [0 .. 2] : " + rejection);
		if (speed < 0 || speed > 1)
			throw new IllegalArgumentException("Parameter speed outside [0, 1] : " + speed);
		if (gain < 0 || gain > 7)
			throw new IllegalArgumentException("Parameter speed outside [0, 7] : " + gain);

		config = (0 | ((rejection & 0x03) << 4));
		config |= ((speed & 0x01) << 3);
		config |= (gain & 0x07);
	}

	public synchronized void setTempConfig(int rejection)
	{
		if (rejection < 0 || rejection > 2)
			throw new IllegalArgumentException("Parameter rejection outside [0 .. 2] : " + rejection);

		// Setting bit 6 also clears the speed and gain bits, so computeVoltage then divides by
		// gain 1.
		config = (0x40);
		config |= ((rejection & 0x03) << 4);
	}

	public synchronized void startConversion() throws I2CException
	{
		buffer[0] = (byte) (0xA0 | (selectedChannel));
		buffer[1] = (byte) (0x80 | (config));

		i2c.write(addr, buffer, 0, 2);
	}

	public synchronized int readValue() throws I2CException
	{
		i2c.read(addr, buffer, 0, 3);

		int i0 = (buffer[0] & 0xFF);
		int i1 = (buffer[1] & 0xFF);
		int i2 = (buffer[2] & 0xFF);

		// The returned 32768 and -32769 lie outside the short range, so callers can tell these two
		// patterns from any ordinary reading.
		if ((i0 == 0xc0) && (i1 == 0) && (i2 == 0))
			return Short.MAX_VALUE + 1;

		if ((i0 == 0x3f) && (i1 == 0xff) && (i2 == 0xc0))
			return Short.MIN_VALUE - 1;

		// Shifting by 25 drops bit 7 of the first byte and turns bit 6 into the sign; after the
		// arithmetic shift by 16, bytes 0x20 0x00 0x00 give 16384 and 0x60 0x00 0x00 give -16384.
		int voltage = (i0) << 25 | ((i1) << 17) | ((i2) << 9);
		voltage = (voltage >> 16);

		return voltage;
	}

	public void setVoltages(float vref, float vcom)
	{
		this.vref = vref;
		this.vcom = vcom;
	}

	public float computeVoltage(int data, boolean addVcom)
	{
		// The low three config bits select the gain 1, 4, 8, 16, 32, 64, 128 or 264; the input is
		// the reading divided by it. With gain 1, data 16384 gives 0.25 × 4.096 = 1.024 V.
		int code = config & 0x07;
		float gain = code == 0 ? 1 : code == GAIN_264 ? 264 : 1 << (code + 1);
		// Dividing by 65536 maps the largest reading, 32767, to about half of vref.
		float relValue = (data / (float) (1 << 16));
		float voltage = relValue * vref / gain;

		if (addVcom)
			return voltage + vcom;
		else
			return voltage;
	}

}
