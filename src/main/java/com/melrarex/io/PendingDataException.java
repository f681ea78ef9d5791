package com.melrarex.io;

import java.io.IOException;

/**
 * Thrown when pending data is found.
 *
 */
public class PendingDataException extends IOException {
	/**
	 * Create PendingDataException
	 */
	public PendingDataException() {
		super();
	}

	/**
	 * Create PendingDataException with details
	 * @param detail
	 */
	public PendingDataException(String detail) {
		super(detail);
	}
	
	/**
	 * The detail message is taken from the cause's toString().
	 */
	public PendingDataException(Throwable cause) {
		super(cause);
	}
}
