/*
 * Drives a pressure and temperature sensor over I2C through two primitives: readReg, which builds
 * a little-endian value from consecutive registers, and writeReg, which writes one register byte
 * and merges masked bits with the current contents. The remaining methods are thin wrappers that
 * place bit fields into CTRL_REG1, CTRL_REG2, RES_CONF and FIFO_CTRL, or decode raw readings,
 * while static helpers turn raw counts into millibars, Celsius and altitude. All transfers pass
 * through one shared buffer guarded by its own monitor. A one-shot measurement needs startOneShot,
 * then polling isOneShotFinished, before reading pressure or temperature.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

public final class LPS25H
{

	// Address

	public final static int PRESSURE_MIN = 260;
	public final static int PRESSURE_MAX = 1260;

	public final static int DEVICE_ID = 0xBD;
	public final static int ADDR_H = 0x5D;
	public final static int ADDR_L = 0x5C;

	// REGISTERS
	public final static int REF_P_XL = 0x08;
	public final static int REF_P_L = 0x09;
	public final static int REF_P_H = 0x0A;
	public final static int WHO_AM_I = 0x0F;
	public final static int RES_CONF = 0x10;
	public final static int CTRL_REG1 = 0x20;
	public final static int CTRL_REG2 = 0x21;
	public final static int CTRL_REG3 = 0x22;
	public final static int CTRL_REG4 = 0x23;
	public final static int INT_CFG = 0x24;
	public final static int INT_SOURCE = 0x25;
	public final static int STATUS_REG = 0x27;
	public final static int PRESS_POUT_XL = 0x28;
	public final static int PRESS_OUT_L = 0x29;
	public final static int PRESS_OUT_H = 0x2A;
	public final static int TEMP_OUT_L = 0x2B;
	public final static int TEMP_OUT_H = 0x2C;
	public final static int FIFO_CTRL = 0x2E;
	public final static int FIFO_STATUS = 0x2F;
	public final static int THS_P_L = 0x30;
	public final static int THS_P_H = 0x31;
	public final static int RPDS_L = 0x39;
	public final static int RPDS_H = 0x3A;

	// Datarates

	public final static int DATA_RATE_ONE_SHOT = 0x00;
	public final static int DATA_RATE_1Hz = 0x01;
	public final static int DATA_RATE_7Hz = 0x02;
	public final static int DATA_RATE_12_5Hz = 0x03;
	public final static int DATA_RATE_25Hz = 0x04;

	// Resolution

	public final static int PRESSURE_RESOLUTION_8 = 0x00;
	public final static int PRESSURE_RESOLUTION_32 = 0x01;
	public final static int PRESSURE_RESOLUTION_128 = 0x02;
	public final static int PRESSURE_RESOLUTION_512 = 0x03;

	public final static int TEMPERATURE_RESOLUTION_8 = 0x00;
	public final static int TEMPERATURE_RESOLUTION_16 = 0x01;
	public final static int TEMPERATURE_RESOLUTION_32 = 0x02;
	public final static int TEMPERATURE_RESOLUTION_64 = 0x03;

	// FIFO Modes

	public final static int FIFO_MODE_BYPASS = 0x00;
	public final static int FIFO_MODE_STOP_IF_FULL = 0x01;
	public final static int FIFO_MODE_STREAM = 0x02;
	public final static int FIFO_MODE_STREAM_TO_FIFO = 0x03;
	public final static int FIFO_MODE_BYPASS_TO_STREAM = 0x04;
	public final static int FIFO_MODE_MEAN = 0x06;
	public final static int FIFO_MODE_BYPASS_TO_FIFO = 0x07;
	public final static int FIFO_MEAN_2 = 0x01;
	public final static int FIFO_MEAN_4 = 0x03;
	public final static int FIFO_MEAN_8 = 0x07;
	public final static int FIFO_MEAN_16 = 0x0F;
	public final static int FIFO_MEAN_32 = 0x1F;

	private I2C i2c;
	private int addr;
	/**
	 * Five bytes is the largest len readReg can fill, and synchronizing on this array serializes
	 * the byte transfers of concurrent callers.
	 */
	private byte[] buffer = new byte[5];

	public LPS25H(I2C i2c, int addr)
	{
		this.i2c = i2c;
		this.addr = addr;
	}

	/**
	 * Returns len bytes from consecutive registers starting at reg, with the first byte read as
	 * least significant: bytes 0x01, 0x02, 0x03 give 0x030201. The top bit of the register address
	 * is set before the read, and the bus lock is released in finally even when the transfer
	 * throws.
	 */
	public int readReg(final int reg, final int len) throws I2CException
	{
		if (len < 1)
			throw new IllegalArgumentException();

		synchronized (buffer)
		{
			try
			{
				i2c.acquireLock();

				i2c.setRepeatedStart(true);
				i2c.write(addr, reg | (1 << 7));
				i2c.read(addr, buffer, 0, len);

				int val = 0;
				for (int i = len; i > 0; i--)
				{
					val <<= 8;
					val |= (0xFF & buffer[i - 1]);
				}

				return val;
			}
			finally
			{
				i2c.releaseLock();
			}
		}
	}

	public void writeReg(final int reg, final int val, final int mask) throws I2CException
	{
		int v = val;
		int m = mask & 0xFF;

		// Any mask other than 0xFF triggers a read-modify-write that keeps the unmasked bits: with
		// the register at 0xB0, setDataRate(1) sends 0x10 under mask 0x70, giving (0xB0 & ~0x70) |
		// 0x10 = 0x90.
		if (m != 0xFF)
			v = (readReg(reg, 1) & ~(m)) | (val & m);

		synchronized (buffer)
		{
			buffer[0] = (byte) reg;

			buffer[1] = (byte) v;

			i2c.write(addr, buffer, 0, 2);
		}
	}

	public void writeReg(final int reg, final int val) throws I2CException
	{
		writeReg(reg, val, 0xFF);
	}

	public int readID() throws I2CException
	{
		return readReg(WHO_AM_I, 1);
	}

	public void reset() throws I2CException
	{
		writeReg(CTRL_REG2, (1 << 2), 4);
	}

	public void setPwrDown(final boolean pwrDwn) throws I2CException
	{
		// The bit is inverted relative to the argument: pwrDwn true clears bit 7 and false sets
		// it.
		int pwrDwnBitVal = ((pwrDwn ? 0 : 1) << 7) & 0x80;
		writeReg(CTRL_REG1, pwrDwnBitVal, 0x80);
	}

	public void setDataRate(final int rate) throws I2CException
	{
		writeReg(CTRL_REG1, ((rate & 0x07) << 4), 0x70);
	}

	public void setResolution(final int pressureRes, final int tempRes) throws I2CException
	{
		// Temperature resolution goes to bits 3..2 and pressure to bits 1..0, so
		// (PRESSURE_RESOLUTION_512, TEMPERATURE_RESOLUTION_64) writes 0x0F.
		writeReg(RES_CONF, (tempRes & 0x03) << 2 | (pressureRes & 0x03), 0x0F);
	}

	public int readReferencePressureRaw() throws I2CException
	{
		// Shifting left then arithmetically right by 8 sign-extends the 24-bit reading, so
		// 0xFFFFFF becomes -1.
		return ((readReg(REF_P_XL, 3) << 8) >> 8);
	}

	public void resetReferencePressure() throws I2CException
	{
		writeReg(CTRL_REG1, (1 << 1), 0x02);
	}

	public static float pressureRawToMillibars(int rawPressure)
	{
		// At 4096 counts per millibar, a raw 4096000 gives 1000 mbar.
		return rawPressure / 4096.0f;
	}

	public int readPressureRaw() throws I2CException
	{
		return ((readReg(PRESS_POUT_XL, 3) << 8) >> 8);
	}

	public float readPressure() throws I2CException
	{
		return pressureRawToMillibars(readPressureRaw());
	}

	public int readTemperatureRaw() throws I2CException
	{
		// The short cast sign-extends the 16-bit value, so 0xFE20 becomes -480.
		return (short) readReg(TEMP_OUT_L, 2);

	}

	public static float tempRawToCelsius(int rawTemp)
	{
		// Raw 0 gives 42.5 °C and raw -480 gives 41.5 °C.
		return 42.5f + (rawTemp / 480.0f);
	}

	public float readTemperature() throws I2CException
	{
		return tempRawToCelsius(readTemperatureRaw());
	}

	public static float pressureToAltitude(float pressure, float refPressure)
	{
		float pressureRatio = pressure / refPressure;
		// Equal pressures give a ratio of 1 and an altitude of 0; a pressure below the reference
		// gives a positive altitude.
		float altitude = (float) ((1.0 - Math.pow(pressureRatio, 0.190263)) * 44330.8);
		return altitude;
	}

	public void startOneShot() throws I2CException
	{
		// The data rate is switched to one-shot first, and only then is bit 0 of CTRL_REG2 set to
		// start the measurement.
		setDataRate(DATA_RATE_ONE_SHOT);
		writeReg(CTRL_REG2, 1, 0x01);
	}

	public boolean isOneShotFinished() throws I2CException
	{
		// Reports completion once bit 0 of CTRL_REG2, set by startOneShot, reads back as 0.
		return (readReg(CTRL_REG2, 1) & 0x01) == 0x00;
	}

	public void enableFifo(final boolean enable) throws I2CException
	{
		writeReg(CTRL_REG2, (enable ? 1 : 0) << 6, (1 << 6));
	}

	public void setFifoMode(final int mode) throws I2CException
	{
		// The mode occupies bits 7..5 of FIFO_CTRL and setFifoMeanSamples uses bits 4..0, so each
		// masked write leaves the other field intact.
		writeReg(FIFO_CTRL, (mode & 0x07) << 5, 0xE0);
	}

	/**
	 * This configures the sample size of the mean
	 * 
	 * @param mode
	 * @throws I2CException
	 */
	public void setFifoMeanSamples(final int mode) throws I2CException
	{
		writeReg(FIFO_CTRL, (mode & 0x1F) << 0, 0x1F);
	}

	/**
	 * Enables/Disables Fifo Mean Mode decimation
	 * 
	 * @param enable
	 * @throws I2CException
	 */
	public void setFifoMean1HzDecimation(final boolean enable) throws I2CException
	{
		writeReg(CTRL_REG2, (enable ? 1 : 0) << 4, 0x10);
	}

	/**
	 * When set to true, decimation is set to 1 Hz
	 * 
	 * @param mmaStage
	 * @param decimate
	 * @throws I2CException
	 */
	public void setFifoMeanMode(final int mmaStage, final boolean decimate) throws I2CException
	{
		// All three writes are masked, so each changes only its own field in FIFO_CTRL or
		// CTRL_REG2.
		setFifoMeanSamples(mmaStage);
		setFifoMode(FIFO_MODE_MEAN);
		setFifoMean1HzDecimation(decimate);
	}

}
