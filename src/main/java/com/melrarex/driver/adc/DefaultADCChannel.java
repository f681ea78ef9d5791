/*
 * Adapts one fixed channel index of an ADC to the ADCChannel interface, forwarding each call to
 * the ADC's matching index-based method.
 */
package com.melrarex.driver.adc;

public class DefaultADCChannel implements ADCChannel {

	private ADC adc;
	private int channel;

	/**
	 * The index is not checked here; each forwarded ADC call does its own range check.
	 */
	public DefaultADCChannel(ADC adc, int channel) {
		this.adc = adc;
		this.channel = channel;
	}

	/*
	 * yes, this does not check whether the channel is open.
	 * 
	 * @see com.melrarex.driver.adc.ADCChannel#getValue()
	 */
	public int getValue() throws ADCException {
		return adc.getValue(channel);
	}

	public void close() throws ADCException {
		adc.closeChannel(channel);
	}

	public void open() throws ADCException {
		adc.openChannel(channel);
	}

	public boolean isOpened() throws ADCException {
		return adc.isChannelOpen(channel);
	}

}
