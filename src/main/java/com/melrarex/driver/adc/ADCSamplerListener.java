/*
 * Callback for sampler buffer state: TriggeredADCSampler passes HALF_FULL or FULL.
 */
package com.melrarex.driver.adc;

public interface ADCSamplerListener {

	public static final int HALF_FULL = 0;
	public static final int FULL = 1;
	
	void adcSamplerNotify(int state);
	
}
