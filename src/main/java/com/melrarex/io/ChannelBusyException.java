package com.melrarex.io;

import java.io.IOException;

/**
 * Thrown if the channel is busy while attempting to transmit a packet,
 * i.e. it still receives data.
 * Note that it is the resonsibility of the application to solve the problem,
 * i.e. by waiting, or cancelling the operation altogether.
 *
 */
public class ChannelBusyException extends IOException {
	/**
	 * Create new ChannelBusyException
	 */
	public ChannelBusyException() {
		super();
	}

	/**
	 * Create new ChannelBusyException with details
	 * @param detail
	 */
	public ChannelBusyException(String detail) {
		super(detail);
	}
	
	/**
	 * As with IOException(Throwable), the detail message becomes the cause's toString(), or null
	 * when the cause is null.
	 */
	public ChannelBusyException(Throwable cause) {
		super(cause);
	}
}
