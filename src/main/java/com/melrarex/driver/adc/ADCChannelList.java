package com.melrarex.driver.adc;

/**
 * Immutable-size list of channel numbers bound to one ADC; every bulk call passes the whole array
 * to that ADC in list order.
 */
public class ADCChannelList {

	/**
	 * Reference to ADC device driver, used to access channel
	 * information.
	 */
	protected ADC adc;

	/**
	 * The array of channel numbers of the channel list entries.
	 */
	protected short[] channels;

	/**
	 * Creates new channel list managed by the supplied ADC
	 * driver..
	 * 
	 * @param adc
	 * @param channels
	 * @throws ADCException
	 */
	public ADCChannelList(ADC adc, short[] channels)
			throws ADCException {
		this.adc = adc;
		// The array is copied before validation so later changes by the caller cannot bypass the
		// range check.
		this.channels = channels.clone();

		// An empty array passes, giving a list whose bulk calls do nothing on NativeADC.
		if (!channelsValid(channels)) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Checks whether the given array of channel numbers is
	 * valid, i.e. that the channel numbers are in the range [0,
	 * getChannelCount()-1].
	 * 
	 * @param channels
	 * @return {@code true} if the specified array of channel
	 *         numbers is valid
	 * @throws ADCException
	 */
	protected boolean channelsValid(short[] channels)
			throws ADCException {
		// The count is read once, so one native query covers the whole array.
		int channelCount = adc.getChannelCount();
		for (int i = 0; i < channels.length; i++) {
			if ((channels[i] < 0)
					|| (channels[i] >= channelCount)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the channel number of the given entry.
	 * 
	 * @param index
	 *            the channel list entry
	 * @return the channel number of the given entry
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the given entry does not correspond to a
	 *             channel in this channel list
	 */
	public int getChannel(int index) {
		// The index is a list position, not a channel number.
		return channels[index];
	}

	/**
	 * Returns the number of channel numbers in the array
	 * 
	 * @return the number of channel numbers
	 */
	public int size() {
		return channels.length;
	}

	/**
	 * Returns a copy of the current channel numbers
	 * 
	 * @return an array of channel numbers
	 */
	public short[] getChannels() {
		// A copy is returned so callers cannot alter the validated channels.
		return channels.clone();
	}

	// things that we can delegate to the underlying ADC...

	/**
	 * Returns the underlying ADC.
	 * 
	 * @return the underlying ADC.
	 */
	public ADC getADC() {
		return adc;
	}

	/**
	 * Opens the channels in this channel list
	 * 
	 * @throws ADCException
	 *             in case of I/O errors
	 */
	public void openChannels() throws ADCException {
		adc.openChannels(channels);
	}

	/**
	 * Closes the channels in this channel list
	 * 
	 * @throws ADCException
	 *             in case of I/O errors
	 */
	public void closeChannels() throws ADCException {
		adc.closeChannels(channels);
	}

	/**
	 * Returns the values of the channels in this channel list.
	 * 
	 * @param buf
	 *            a buffer for the channel values
	 * @param offset
	 *            an offset into the output buffer
	 * @throws ADCException
	 *             in case of I/O errors
	 * @throws DriverException
	 *             in case a channel is not open or the
	 *             operation is not permitted
	 */
	public void getValues(short[] buf, int offset)
			throws ADCException {
		// buf receives one value per list entry starting at offset, so it needs at least size()
		// slots from offset.
		adc.getValues(channels, buf, offset);
	}

	/**
	 * Sets the ADC sample time of the channels in the list.
	 * 
	 * @param sampleTime
	 *            the sample time
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case a channel is not open or the
	 *             operation is not permitted
	 */
	public void setSampleTime(int sampleTime)
			throws ADCException {
		// Channels are set one at a time; if one fails, earlier channels keep the new sample time.
		for (int i = 0; i < channels.length; i++) {
			adc.setSampleTime(channels[i], sampleTime);
		}
	}

}
