package com.melrarex.driver.adc;

/**
 * Driver for analog-to-digital converter sampler.
 */
public class TriggeredADCSampler {

	private ADCChannelList channellist;
	private short[] buffer;
	private int offset;
	private int halfFullOffset;
	private int fullOffset;
	private ADCSamplerListener listener;

	/**
	 * The constructor.
	 * 
	 * @param channellist active channel list for sampling
	 * @param buffer buffer for sampled data
	 * @param listener for triggered actions
	 */
	public TriggeredADCSampler(ADCChannelList channellist, short[] buffer, ADCSamplerListener listener) {
		this.channellist = channellist;
		this.buffer = buffer;
		this.listener = listener;

		int size = channellist.size();
		if (buffer.length < size) {
			throw new IllegalArgumentException();
		}

		// Rounded down to a whole number of rounds. For example, a length of 10 with 3 channels
		// gives 9.
		fullOffset = (buffer.length / size) * size;
		halfFullOffset = (fullOffset / size / 2) * size;
		// The half-full mark is at least one round in. With a single round, fullOffset equals it
		// and only FULL fires.
		if (halfFullOffset < size) {
			halfFullOffset = size;
		}
	}

	/**
	 * Returns the buffer used for sampling.
	 * 
	 * @return buffer for sampled data
	 */
	public short[] getBuffer() {
		return buffer;
	}

	/**
	 * Resets the current offset of sampled channel data to the start
	 * of the sampling buffer.
	 */
	public void reset() {
		offset = 0;
	}

	/**
	 * Returns the current offset of sampled channel data in the buffer.
	 * 
	 * @return buffer offset of sampled channel data
	 */
	public int getOffset() {
		return offset;
	}
	
	/**
	 * Triggers the analog-to-digital channels to sample current data values.
	 * The current offset is incremented and reset when the buffer is full.
	 * 
	 * @throws ADCException thrown when sampling failed
	 */
	public void trigger() throws ADCException {
		// trigger sampling...
		channellist.getValues(buffer, offset);
		// adjust offset in buffer:
		offset += channellist.size();
		// check if buffer is full:
		if (offset==fullOffset) {
			// reset offset and call listener:
			offset = 0;
			// The FULL check comes first, so with one round per buffer, HALF_FULL is never sent.
			if (listener!=null) { 
				listener.adcSamplerNotify(ADCSamplerListener.FULL);
			}
		} else if (offset==halfFullOffset) {
			// call (preparation) listener:
			if (listener!=null) { 
				listener.adcSamplerNotify(ADCSamplerListener.HALF_FULL);
			}
		}
	}

}
