package com.melrarex.io;

import java.io.InterruptedIOException;

/**
 * Thrown when the communication times out.
 *
 */
public class TimeoutException extends InterruptedIOException {
	/**
	 * Create TimeoutException
	 */
	public TimeoutException() {
		// As an InterruptedIOException, this is also caught by handlers for that type or for
		// IOException.
		super();
	}

	/**
	 * Create TimeoutException with details
	 * @param detail
	 */
	public TimeoutException(String detail) {
		super(detail);
	}
}
