package com.melrarex.driver.onewire;

import com.melrarex.driver.DriverException;

/**
 * A {@code OneWireException} is thrown in case of an error at the communication
 * or the OneWire driver level.
 */
@SuppressWarnings("serial")
public class OneWireException extends DriverException {

	/**
	 * Constructs a {@code OneWireException} with the specified error code.
	 * 
	 * @param errorCode the error code.
	 */
	public OneWireException(int errorCode) {
		// The error code is normally the nonzero lastError taken from the native driver.
		super(errorCode);
	}

	/**
	 * Constructs a {@code OneWireException} with the specified cause.
	 * 
	 * @param cause the cause.
	 */
	public OneWireException(Throwable cause) {
		// Wraps a failure that did not come from a native error code.
		super(cause);
	}

}
