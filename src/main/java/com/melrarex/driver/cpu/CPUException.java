/*
 * Error raised by CPU drivers, built from a numeric error code or a wrapped cause and passed on
 * unchanged to DriverException.
 */
package com.melrarex.driver.cpu;

import com.melrarex.driver.DriverException;

public class CPUException extends DriverException {

	public CPUException(int errorCode) {
		super(errorCode);
	}

	public CPUException(Throwable cause) {
		super(cause);
	}
}
