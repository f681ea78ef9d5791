package com.melrarex.driver.irq;

import com.melrarex.driver.DriverException;

/**
 * Exception thrown from IRQ driver class.
 */
public class IRQException extends DriverException {

	/**
	 * Wraps a native error code from the IRQ driver.
	 */
	public IRQException(int error) {
		super(error);
	}

	public IRQException(Throwable cause) {
		super(cause);
	}
}
