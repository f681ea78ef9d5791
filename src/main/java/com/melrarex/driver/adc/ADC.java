package com.melrarex.driver.adc;

import com.melrarex.driver.DeviceDriver;

/**
 * Driver for analog-to-digital converter (ADC).
 */
public interface ADC extends DeviceDriver {

	/**
	 * The fastest sample time.
	 * 
	 * @see #setSampleTime(int, int)
	 */
	int SAMPLE_TIME_FASTEST = 0;

	/**
	 * The fast sample time.
	 * 
	 * @see #setSampleTime(int, int)
	 */
	int SAMPLE_TIME_FAST = 1;

	/**
	 * The normal sample time.
	 * 
	 * @see #setSampleTime(int, int)
	 */
	int SAMPLE_TIME_NORMAL = 2;

	/**
	 * The slowest sample time.
	 * 
	 * @see #setSampleTime(int, int)
	 */
	int SAMPLE_TIME_SLOWEST = 3;

	/**
	 * The slow sample time.
	 * 
	 * @see #setSampleTime(int, int)
	 */
	int SAMPLE_TIME_SLOW = 4;

	/**
	 * Opens the ADC.
	 * 
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the ADC is already opened or cannot
	 *             be opened
	 */
	void open() throws ADCException;

	/**
	 * Checks if the ADC is opened.
	 * 
	 * @return {@code true} if ADC is opened, otherwise {@code false}
	 * 
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the operation is not supported by
	 *             the ADC
	 */
	boolean isOpened() throws ADCException;

	/**
	 * Closes the ADC.
	 * 
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the ADC is already closed or cannot
	 *             be closed
	 */
	void close() throws ADCException;

	/**
	 * Returns the number of channels provided by the ADC
	 * 
	 * @return the number of channels provided by the ADC
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the operation is not supported by
	 *             the ADC
	 */
	int getChannelCount() throws ADCException;

	/**
	 * Returns the instance of the channel with the specified
	 * index. If called again with same index it must return the
	 * same instance. May also return {@code null}, if this
	 * ADC does not support instance management.
	 * 
	 * @param channel
	 *            the channel index, an integer between 0 and
	 *            {@link ADC#getChannelCount()}-1.
	 * @return the ADC channel instance, or {@code null} if
	 *         this ADC does not support instance management
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws IllegalArgumentException
	 *             if the channel index is invalid
	 */
	ADCChannel getChannel(int channel) throws ADCException;

	/**
	 * Opens the specified channel.
	 * 
	 * @param channel
	 *            the ADC channel to open (between 0 and
	 *            {@link ADC#getChannelCount()}-1)
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the channel is already opened or
	 *             cannot be opened
	 */
	void openChannel(int channel) throws ADCException;

	/**
	 * Queries whether the specified channel is open.
	 * 
	 * @param channel
	 *            the ADC channel (between 0 and
	 *            {@link ADC#getChannelCount()}-1)
	 * @return {@code true} if the specified channel is open,
	 *         {@code false} otherwise
	 * @throws ADCException
	 *             in case of an I/O error
	 */
	boolean isChannelOpen(int channel) throws ADCException;

	/**
	 * Closes the specified channel.
	 * 
	 * @param channel
	 *            the channel to close (between 0 and
	 *            {@link ADC#getChannelCount()}-1)
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the channel is already closed or
	 *             cannot be closed
	 */
	void closeChannel(int channel) throws ADCException;

	/**
	 * Returns the channel value.
	 * 
	 * @param channel
	 *            the channel (between 0 and
	 *            {@link ADC#getChannelCount()} - 1)
	 * @return the channel value
	 * @throws ADCException
	 *             in case of an I/O error, or if the channel
	 *             number is out of range
	 * @throws DriverException
	 *             in case the channel is not open or the
	 *             operation is not permitted
	 */
	int getValue(int channel) throws ADCException;

	/**
	 * Returns a channel list for the specified channels.
	 * 
	 * @param channels
	 *            an array of channel numbers for the channel
	 *            list
	 * @return the channel list
	 * @throws ADCException
	 *             in case of an I/O error, or if a channel
	 *             number is out of range
	 */
	ADCChannelList getChannelList(short[] channels)
			throws ADCException;

	/**
	 * Opens the channels specified in the array.
	 * 
	 * @param channels
	 *            array with channel numbers between 0 and
	 *            {@link ADC#getChannelCount()} - 1)
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case a channel is already open or cannot
	 *             be opened
	 */
	void openChannels(short[] channels) throws ADCException;

	/**
	 * Closes the channels specified in the array.
	 * 
	 * @param channels
	 *            array with channel numbers between 0 and
	 *            {@link ADC#getChannelCount()} - 1)
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case a channel is already closed or cannot
	 *             be closed
	 */
	void closeChannels(short[] channels) throws ADCException;

	/**
	 * Returns the values of channels specified in the array.
	 * 
	 * @param channels
	 *            array with the channel numbers to read
	 * @param buf
	 *            the buffer to put the values into
	 * @param offset
	 *            offset in buffer
	 * @throws ADCException
	 *             in case of an I/O error, or if a channel
	 *             number is out of range
	 * @throws DriverException
	 *             in case a channel is not open or the
	 *             operation is not permitted
	 */
	void getValues(short[] channels, short[] buf, int offset)
			throws ADCException;

	/**
	 * Sets the ADC sample time of the specified channel. A
	 * greater sample times increases the noise immunity of the
	 * ADC channel but this at the cost of the sampling rate.
	 * See {@link ADC#SAMPLE_TIME_FASTEST},
	 * {@link ADC#SAMPLE_TIME_FAST},
	 * {@link ADC#SAMPLE_TIME_NORMAL},
	 * {@link ADC#SAMPLE_TIME_SLOW},
	 * {@link ADC#SAMPLE_TIME_SLOWEST} for possible sample time
	 * values.
	 * 
	 * @param channel
	 *            the channel number
	 * @param sampleTime
	 *            the sample time
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case a channel is not open or the
	 *             operation is not permitted
	 */
	void setSampleTime(int channel, int sampleTime)
			throws ADCException;

}
