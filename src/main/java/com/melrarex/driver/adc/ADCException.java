/*
 * Reports ADC driver failures, built from a native error code or a wrapped cause.
 */
package com.melrarex.driver.adc;

import com.melrarex.driver.DriverException;

public class ADCException extends DriverException {

	public ADCException(int errorCode) {
		super(errorCode);
	}

	public ADCException(Throwable t) {
		super(t);
	}

}
