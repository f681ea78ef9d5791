package com.melrarex.driver.device;

import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.i2c.I2C;
import com.melrarex.driver.i2c.I2CException;

/**
 * Driver for the ITG3200 gyro over I2C. Multi-byte reads share the base class buffer and lock on
 * it, so decoding must stay inside the same synchronized block as the read.
 */
@SuppressWarnings("unused")
public final class ITG3200 extends I2CDeviceDriver
{
	// 7 bit I2C slave address is 0x68
	// current slave address
	public static final int ADDR_H = 0x69;
	public static final int ADDR_L = 0x68;

	public static final int START_UP_TIME = 70; // ms
	/**
	 * Expected result of getDeviceId: the WHO_AM_I register reads 0x68, and shifting it right by
	 * one gives 0x34.
	 */
	public static final int WHO_AM_I_ID = 0x34;

	// Registers Address
	public static final int REG_WHO_AM_I = 0x00;
	public static final int REG_SMPLRT_DIV = 0x15;
	public static final int REG_DLPF_FS = 0x16;
	public static final int REG_INT_CFG = 0x17;
	public static final int REG_INT_STATUS = 0x1A;
	public static final int REG_TEMP_OUT = 0x1B;
	public static final int REG_GYRO_XOUT = 0x1D;
	public static final int REG_GYRO_YOUT = 0x1F;
	public static final int REG_GYRO_ZOUT = 0x21;
	public static final int REG_PWR_MGM = 0x3E;

	// Filter Bandwidth
	public static final int FILTER_BW_256 = 0;
	/**
	 * Codes 0 to 6 fill the three low bits of REG_DLPF_FS, which setFilterBandWidth writes.
	 */
	public static final int FILTER_BW_188 = 1;
	public static final int FILTER_BW_98 = 2;
	public static final int FILTER_BW_42 = 3;
	public static final int FILTER_BW_20 = 4;
	public static final int FILTER_BW_10 = 5;
	public static final int FILTER_BW_5 = 6;

	// Interrupt Active Logic
	public static final int ACTL_ACTIVE_HIGH = 0;
	public static final int ACTL_ACTIVE_LOW = 1;

	// INTERRUPT DRIVE TYPE
	public static final int OPEN_PUSH_PULL = 0;
	public static final int OPEN_OPEN_DRAIN = 1;

	// INTERRUPT LATCH MODE
	public static final int LATCH_INT_EN_PULSE_50US = 0;
	public static final int LATCH_INT_EN_UNTIL_CLEARED = 1;

	// INTERRUPT CLEAR MODE
	public static final int INT_ANYRD_CLEAR_STATUS_REG = 0;
	public static final int INT_ANYRD_CLEAR_ANY_REG = 1;

	// POWER MANAGMENT
	public static final int PWR_NORMAL = 0;
	public static final int PWR_STANDBY = 1;

	// FULL SCALE RANGE
	public static final int FS_2000 = 3;

	// CLOCK SOURCE
	public static final int CLK_INTERNAL_OSC = 0;
	/**
	 * setClockSrc accepts only 0 to 5, the range these constants cover.
	 */
	public static final int CLK_PLL_XGYRO_REF = 1;
	public static final int CLK_PLL_YGYRO_REF = 2;
	public static final int CLK_PLL_ZGYRO_REF = 3;
	public static final int CLK_PLL_EXT_32K = 4;
	public static final int CLK_PLL_EXT_19M = 5;

	/**
	 * Axis indices double as offsets. The data register is REG_GYRO_XOUT + 2 * axis and the
	 * standby bit is 5 - axis, so X, Y and Z must stay 0, 1 and 2.
	 */
	public static final int GYRO_X = 0;
	public static final int GYRO_Y = 1;
	public static final int GYRO_Z = 2;

	/**
	 * Creates a new driver.
	 * 
	 * @param i2c to the sensor is connected.
	 * @param addr the I2C adress of the sensor.
	 */
	public ITG3200(I2C i2c, int addr)
	{
		// The 6 matches the largest burst read in this class, the three 16-bit gyro registers read
		// at once by getGyroRaw(short[], int).
		super(i2c, addr, 6);
	}

	/*
	 ****************************************************************************
	 ************************ Device Handling - Open / Close ********************
	 ****************************************************************************
	 */

	/**
	 * Opens the ITG3200 driver.
	 * 
	 * @throws I2CException if an I2C exception occurs.
	 */
	@Override
	public void open() throws I2CException
	{
		super.open();
	}

	/**
	 * Do nothing.
	 * 
	 * @throws GPIOException Never.
	 */
	@Override
	public void close() throws GPIOException
	{
		// do nothing
	}

	/*
	 ****************************************************************************
	 ******************************** Configuration *****************************
	 ****************************************************************************
	 */

	/**
	 * Reads and returns the device identifier for the sensor. The ID is &bull;
	 * the 7-bit I2C address if VIO = VDD, or &bull; the 6-bit I2C address if
	 * VIO = LOW (ground). The MSB is always set to 0. The reset value for I2C
	 * address is (1101000b or 0x68).
	 * 
	 * @return the device ID.
	 */
	public int getDeviceId() throws I2CException
	{
		// Read bits b01111110
		return readBits(REG_WHO_AM_I, 1, 63);
	}

	/**
	 * Returns the sample rate divider, which defines the sample rate. The
	 * register writes to the gyro sample rate divider. This determines the rate
	 * of the output data.<br>
	 * The sample rate fSAMPLE = 1kHz (with the DLPF is disabled)) or 8kHz (with
	 * the DLPF enabled). <br>
	 * Reading back the digital low passed filtered gyro outputs will return the
	 * digital filter outputs from the previous sample period. <br>
	 * For example, assume the filter has been bypassed for the last several
	 * samples, then the digital filter is enabled. The filter would take its
	 * first sample, and compute the response of the filter which is mostly
	 * driven by the data from the 7 prior sample periods (recall the filter is
	 * at 1kHz).
	 * 
	 * @return the sample rate div.
	 */
	public int getSampleRateDiv() throws I2CException
	{
		return read(REG_SMPLRT_DIV);
	}

	/**
	 * Sets the sample rate divider.
	 * 
	 * <p>
	 * 
	 * The register writes to the gyro sample rate divider. This determines the
	 * rate of the output data.<br />
	 * The sample rate fSAMPLE = 1kHz (with the DLPF is disabled)) or 8kHz (with
	 * the DLPF enabled). <br/>
	 * Reading back the digital low passed filtered gyro outputs will return the
	 * digital filter outputs from the previous sample period. <br/>
	 * For example, assume the filter has been bypassed for the last several
	 * samples, then the digital filter is enabled. The filter would take its
	 * first sample, and compute the response of the filter which is mostly
	 * driven by the data from the 7 prior sample periods (recall the filter is
	 * at 1kHz).
	 * 
	 * @param divider Specifies the sample rate divider.
	 * 
	 * @throws I2CException if an I2C error occurs.
	 */
	public void setSampleRateDiv(int divider) throws I2CException
	{
		write(REG_SMPLRT_DIV, divider);
	}

	/**
	 * Returns the full scale range. This is range of the gyros sensors in
	 * degrees per second sampled by the sensors 16-bit ADCs. Used to scale the
	 * sensor data for degrees per second.
	 * 
	 * @return the full scale range.
	 */
	public int getFullScaleRange() throws I2CException
	{
		// Read Bits b00011000
		return readBits(REG_DLPF_FS, 3, 3);
	}

	/**
	 * Sets the full scale range.
	 * 
	 * <p>
	 * 
	 * This is range of the gyros sensors in degrees per second sampled by the
	 * sensors 16-bit ADCs. Used to scale the sensor data for degrees per
	 * second.
	 * 
	 * @param range the full scale range.
	 */
	public void setFullScaleRange(int range) throws I2CException
	{
		// Bits 4 and 3 of REG_DLPF_FS. getRawScale assumes this field holds FS_2000.
		writeBits(REG_DLPF_FS, 3, 3, range);
	}

	/**
	 * Returns the filter bandwidth of the digital low pass filter. Default
	 * value is 0x00.
	 * 
	 * @return the filter bandwidth.
	 */
	public int getFilterBandwidth() throws I2CException
	{
		// Read Bits b00000111
		return readBits(REG_DLPF_FS, 0, 7);
	}

	/**
	 * Sets the filter bandwidth.
	 * 
	 * <p>
	 * 
	 * Sets the digital low pass filter (Also known as the Low Pass Filter or
	 * LPF). Default value is 0x00.
	 * 
	 * @param bandwidth the filter bandwidth.
	 */
	public void setFilterBandWidth(int bandwidth) throws I2CException
	{
		writeBits(REG_DLPF_FS, 0, 7, bandwidth);
	}

	/**
	 * Configures the logic level for the interrupt [default: INT is active
	 * high].
	 * 
	 * @return interrupt active low/high mode.
	 */
	public int getIntLogic() throws I2CException
	{
		// Read Bits b10000000
		return readBits(REG_INT_CFG, 7, 1);
	}

	/**
	 * Configures the logic level for the interrupt.
	 * 
	 * <p>
	 * 
	 * Configures the logic level for the interrupt [default: INT is active
	 * high]. Use the {@code ACTL_*} constants as {@code levelMode}.
	 * 
	 * @param levelMode the interrupt active low/high mode.
	 * 
	 * @throws I2CException if an I2C error occurs.
	 */
	public void setIntLogic(int levelMode) throws I2CException
	{
		// Bit 7 of REG_INT_CFG; use ACTL_ACTIVE_HIGH or ACTL_ACTIVE_LOW.
		writeBits(REG_INT_CFG, 7, 1, levelMode);
	}

	/**
	 * Configures the drive type for the interrupt [default: INT is push pull].
	 * 
	 * @return interrupt open drain or push pull mode.
	 */
	public int getIntDriveType() throws I2CException
	{
		// Read Bits b01000000
		return readBits(REG_INT_CFG, 6, 1);
	}

	/**
	 * Configures the drive type for the interrupt.
	 * 
	 * <p>
	 * 
	 * Configures the drive type for the interrupt [default: INT is push pull].
	 * 
	 * @param driveType the interrupt open drain/ push pull mode.
	 */
	public void setIntDriveType(int driveType) throws I2CException
	{
		writeBits(REG_INT_CFG, 6, 1, driveType);
	}

	/**
	 * Gets the interrupt latch mode.
	 * 
	 * <p>
	 * 
	 * When this bit is equal to 0, the INT pin emits a 50us long pulse. <br />
	 * When this bit is equal to 1, the INT pin is held high until the interrupt
	 * is cleared.
	 * 
	 * @return the mode.
	 */
	public int getLatchMode() throws I2CException
	{
		// Read Bits b00100000
		return readBits(REG_INT_CFG, 5, 1);
	}

	/**
	 * Setups interrupt latch mode.
	 * 
	 * <p>
	 * 
	 * When this bit is equal to 0, the INT pin emits a 50us long pulse. <br />
	 * When this bit is equal to 1, the INT pin is held high until the interrupt
	 * is cleared.
	 * 
	 * @param mode The mode.
	 * 
	 * @see #LATCH_INT_EN_PULSE_50US
	 * @see #LATCH_INT_EN_UNTIL_CLEARED
	 */
	public void setLatchMode(int mode) throws I2CException
	{
		writeBits(REG_INT_CFG, 5, 1, mode);
	}

	/**
	 * Gets the interrupt latch clear mode.
	 * 
	 * <p>
	 * 
	 * When this bit is equal to 0, the latch can be cleared only by reading the
	 * {@link #REG_INT_STATUS} register. <br />
	 * When this bit is equal to 1, the latch can be cleared by hitting any
	 * read-command.
	 * 
	 * @return the mode.
	 */
	public int getLatchClearMode() throws I2CException
	{
		// Read Bits b00010000
		return readBits(REG_INT_CFG, 4, 1);
	}

	/**
	 * Setups interrupt latch clear mode.
	 * 
	 * <p>
	 * 
	 * When this bit is equal to 0, the latch can be cleared only by reading the
	 * {@link #REG_INT_STATUS} register. <br />
	 * When this bit is equal to 1, the latch can be cleared by hitting any
	 * read-command.
	 * 
	 * @param mode The mode.
	 * 
	 * @see #INT_ANYRD_CLEAR_STATUS_REG
	 * @see #INT_ANYRD_CLEAR_ANY_REG
	 */
	public void setLatchClearMode(int mode) throws I2CException
	{
		writeBits(REG_INT_CFG, 4, 1, mode);
	}

	/**
	 * Bit 2 of REG_INT_CFG, the same bit enableIntOnDeviceReady writes.
	 */
	public boolean isIntOnDeviceReady() throws I2CException
	{
		// Read Bits b00000100
		return readBits(REG_INT_CFG, 2, 1) != 0;
	}

	/**
	 * Enables/disables interrupt on device ready.
	 * 
	 * When this bit is equal to 1, enables an interrupt when the device is
	 * ready (PLL ready after changing clock source). <br />
	 * When this bit is equal to 0, disables the interrupt.
	 * 
	 * @param enable true to enable.
	 */
	public void enableIntOnDeviceReady(boolean enable) throws I2CException
	{
		writeBits(REG_INT_CFG, 2, 1, enable ? 1 : 0);
	}

	/**
	 * Bit 0 of REG_INT_CFG, the same bit enableIntOnDataReady writes.
	 */
	public boolean isIntOnDataReady() throws I2CException
	{
		// Read Bits b00000001
		return readBits(REG_INT_CFG, 0, 1) != 0;
	}

	/**
	 * Enables/distables interrupt on data ready.
	 * 
	 * When this bit is equal to 1, enable an interrupt when data is available.
	 * <br />
	 * This bit is equal to 0, disable the interrupt.
	 * 
	 * @param enable true to enable.
	 */
	public void enableIntOnDataReady(boolean enable) throws I2CException
	{
		writeBits(REG_INT_CFG, 0, 1, enable ? 1 : 0);
	}

	/**
	 * Reads and returns the interrupt configuration register.
	 * 
	 * @return the interrupt configuration as 8bit value.
	 */
	public int getIntConfig() throws I2CException
	{
		return read(REG_INT_CFG);
	}

	/*
	 ****************************************************************************
	 ************************************ Status ********************************
	 ****************************************************************************
	 */

	public int getIntStatus() throws I2CException
	{
		// Reading the whole status register is the read that clears a latched interrupt when the
		// latch clear mode is INT_ANYRD_CLEAR_STATUS_REG.
		return read(REG_INT_STATUS);
	}

	/**
	 * Returns whether the device has completed its power up sequence.
	 * 
	 * @return whether the device has completed its power up sequence.
	 */
	public boolean isITGReady() throws I2CException
	{
		// Bit 2 of REG_INT_STATUS. This read also reads the status register, so it can clear the
		// data-ready bit described for isDataReady.
		return readBits(REG_INT_STATUS, 2, 1) != 0;
	}

	/**
	 * Returns whether the data is ready (gyro sensors have new data).
	 * 
	 * <p>
	 * 
	 * This bit is only cleared when {@code DATA_RDY_EN} is set to 1 and is
	 * cleared when {@link #REG_INT_STATUS} is read.
	 */
	public boolean isDataReady() throws I2CException
	{
		// Bit 0 of REG_INT_STATUS. As described above, reading the status register clears it, so a
		// second call can return false.
		return readBits(REG_INT_STATUS, 0, 1) != 0;
	}

	/*
	 ****************************************************************************
	 ************************************ Data **********************************
	 ****************************************************************************
	 */

	/**
	 * Reads and returns the raw temperature data.
	 * 
	 * @return the raw temperature data.
	 */
	public int getTemperatureRaw() throws I2CException
	{
		synchronized (buffer)
		{
			read(REG_TEMP_OUT, 2);
			// The high byte comes first. The cast to short sign-extends, so bytes 0xFF, 0x38 give
			// -200 rather than 65336.
			return (short) (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
		}
	}

	/**
	 * Reads and returns the temperature (in degree Celsius).
	 * 
	 * @return the temperature.
	 */
	public float getTemperature() throws I2CException
	{
		int tempRaw = getTemperatureRaw();
		return convertRawTemperatureToCelsius(tempRaw);
	}

	public static float convertRawTemperatureToCelsius(int temp)
	{
		// Raw -13200 maps to 35 °C and each 280 counts add one degree, so raw -10400 gives 35 +
		// 2800 / 280 = 45 °C.
		return 35f + (temp + 13200) / 280f;
	}

	/**
	 * Returns the current gyro x, y, or z value.
	 * 
	 * <p>
	 * 
	 * Use the {@code GYRO_*} constants as {@code axis}.
	 * 
	 * @param axis the axis ({@code axis} must be >= 0 && < 3).
	 * 
	 * @return the gyro value for this axis.
	 */
	public int getGyroRaw(int axis) throws I2CException
	{
		// Checked before any bus traffic, so an invalid axis never causes a read.
		if ((axis < 0) || (axis > 2))
		{
			throw new IllegalArgumentException();
		}
		synchronized (buffer)
		{
			// Register for each axis: X 0x1D, Y 0x1F, Z 0x21. Each is the high byte of a
			// big-endian pair.
			read(REG_GYRO_XOUT + 2 * axis, 2);
			return (short) (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
		}
	}

	/**
	 * Reads the current x, y, and z gyro values.
	 * 
	 * <p>
	 * 
	 * y<sub>0</sub> = xyz[i+0] <br />
	 * y<sub>1</sub> = xyz[i+1] <br />
	 * y<sub>2</sub> = xyz[i+2]
	 * 
	 * @param result the array where the results are written to.
	 * @param i the start index of the result array.
	 * 
	 * @throws I2CException If an I2C error occurs.
	 */
	public void getGyroRaw(short[] result, int i) throws I2CException
	{
		// result needs room for indices i to i + 2. A too-short array throws only after the bus
		// read has finished.
		synchronized (buffer)
		{
			// One six-byte burst from REG_GYRO_XOUT covers X, Y and Z in place of three separate
			// per-axis reads.
			read(REG_GYRO_XOUT, 6);

			// since the gyro data is from 3 16 bit registers get them into 3
			// separate variables
			result[i + 0] = (short) (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
			result[i + 1] = (short) (((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF));
			result[i + 2] = (short) (((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF));
		}
	}

	/*
	 ****************************************************************************
	 ******************************* Value Conversion ***************************
	 ****************************************************************************
	 */

	/**
	 * Returns the conversion factor to convert raw values in &deg;/s.
	 * 
	 * <p>
	 * 
	 * Datasheet states a sensitivity of 14.375 LSBs = 1 &deg;/s at +/- 2000
	 * &deg;/s FS range.
	 * 
	 * y<sub>&deg/s</sub> = y_raw * (1/14.375) = y_raw * {@code SF}<br />
	 * 
	 * @return the raw scale.
	 */
	public float getRawScale()
	{
		// About 0.0696 °/s per count, so raw 1000 is roughly 69.6 °/s. The range register is never
		// read, so this holds only while the range is FS_2000.
		return 1f / 14.375f;
	}

	/**
	 * Converts the raw gyro sensor values to degrees per second.
	 * 
	 * <p>
	 * 
	 * y<sub>&deg/s</sub> = y_raw * {@code rawScale} [default: +/- 2000 &deg/s]
	 * 
	 * @param accRaw the raw sensor values.
	 * @param accIdx the index into the converted sensor values array
	 * @param acc the array for the converted sensor values.
	 * @param accRawIdx the index into the raw sensor values array
	 */
	public void convert(short[] accRaw, int accIdx, float[] acc, int accRawIdx)
	{
		// Converts exactly three consecutive values. acc needs three entries from accIdx, and
		// accRaw needs three entries from accRawIdx.
		float rawScale = getRawScale();
		for (int i = 0; i < 3; i++)
		{
			acc[accIdx + i] = accRaw[accRawIdx + i] * rawScale;
		}
	}

	/*
	 ****************************************************************************
	 ******************************* POWER MANAGMENT ****************************
	 ****************************************************************************
	 */

	/**
	 * Resets ITG3200 to the same configuration as at power-up.
	 */
	public void reset() throws I2CException
	{
		// Bit 7 of REG_PWR_MGM triggers the reset.
		writeBits(REG_PWR_MGM, 7, 1, 1);
	}

	public boolean isSleep() throws I2CException
	{
		// Bit 6 of REG_PWR_MGM, the same bit setSleep writes.
		return readBits(REG_PWR_MGM, 6, 1) != 0;
	}

	/**
	 * Switches ITG3200 to sleep mode and back to operation mode.
	 * 
	 * @param sleep - true activates the sleep mode.
	 */
	public void setSleep(boolean sleep) throws I2CException
	{
		writeBits(REG_PWR_MGM, 6, 1, sleep ? 1 : 0);
	}

	/**
	 * Returns whether the according gyro is in standby mode.
	 * 
	 * <p>
	 * 
	 * Use the {@code GYRO_*} constants for the {@code axis}.
	 * 
	 * @param axis The axis ({@code axis} must be < 3 && >= 0).
	 * 
	 * @return <code>true</code> if the gyro of this axis is in standby.
	 */
	public boolean isGyroStandby(int axis) throws I2CException
	{
		if ((axis < 0) || (axis > 2))
		{
			throw new IllegalArgumentException();
		}
		// The standby bits are bit 5 for X, bit 4 for Y and bit 3 for Z.
		return readBits(REG_PWR_MGM, 5 - axis, 1) != 0;
	}

	/**
	 * Returns whether all X, Y and Z gyro are in standby mode
	 * 
	 * @return <code>true</code> if all gyros will be in standby mode.
	 */
	public boolean isGyroStandby() throws I2CException
	{
		// Makes three separate reads. Evaluation stops at the first axis that is not in standby.
		return (isGyroStandby(GYRO_X) && isGyroStandby(GYRO_Y) && isGyroStandby(GYRO_Z));
	}

	/**
	 * Switches the according gyro into standby mode.
	 * 
	 * <p>
	 * 
	 * Use the {@code GYRO_*} constants for the {@code axis}.
	 * 
	 * @param axis The axis ({@code axis} must be < 3 && >= 0).
	 * @param standby The gyro will be in standby mode or not.
	 */
	public void setGyroStandby(int axis, boolean standby) throws I2CException
	{
		if ((axis < 0) || (axis > 2))
		{
			throw new IllegalArgumentException();
		}
		writeBits(REG_PWR_MGM, 5 - axis, 1, standby ? 1 : 0);
	}

	/**
	 * Switches all gyros into standby mode.
	 * 
	 * @param standby The gyro will be in standby mode or not.
	 */
	public void setGyroStandby(boolean standby) throws I2CException
	{
		// Makes three separate writes, one per axis. If one throws, the axes written before it
		// keep their new state.
		setGyroStandby(GYRO_X, standby);
		setGyroStandby(GYRO_Y, standby);
		setGyroStandby(GYRO_Z, standby);
	}

	/**
	 * Returns the clock source.
	 * 
	 * @return the clock source.
	 */
	public int getClockSrc() throws I2CException
	{
		// Read Bits b00000111
		return readBits(REG_PWR_MGM, 0, 7);
	}

	/**
	 * Sets the clock source.
	 * 
	 * The clock source will be effective immediately upon setting.
	 * 
	 * <p>
	 * 
	 * Use the {@code CLK_*} constants for {@code source}.
	 * 
	 * @param source the clock source ({@code source} must be <= 5 && >= 0).
	 */
	public void setClockSrc(int source) throws I2CException
	{
		// Values outside 0 to 5 are rejected before the register is touched.
		if ((source < 0) || (source > 5))
		{
			throw new IllegalArgumentException();
		}
		writeBits(REG_PWR_MGM, 0, 7, source);
	}
}
