package com.melrarex.io;

import java.io.IOException;

/**
 * Thrown if the other side of the comunication did not atomatically acknowledge
 * the packet receipt, or it did not reply to packet receipt on higher-level
 * protocols.
 *
 */
public class NoAckException extends IOException {
	/**
	 * Create new NoAckException
	 */
	public NoAckException() {
		super();
	}

	/**
	 * Create new NoAckException with details
	 * @param detail
	 */
	public NoAckException(String detail) {
		super(detail);
	}
	
	/**
	 * The detail message becomes the cause's toString(), or null when the cause is null.
	 */
	public NoAckException(Throwable cause) {
		super(cause);
	}
}
