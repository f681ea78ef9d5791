package com.melrarex.radio.ieee_802_15_4;

import java.io.IOException;

public abstract class FrameIO {
	protected long receiveTimeout;

	public FrameIO() {
		// -1 until setReceiveTimeout is called; subclasses decide how it is used.
		receiveTimeout = -1;
	}

	public abstract void transmit(Frame frame) throws IOException;

	public abstract void receive(Frame frame) throws IOException;

	public void setReceiveTimeout(long value) throws IOException {
		receiveTimeout = value;
	}

	public long getReceiveTimeout() {
		return receiveTimeout;
	}

	/**
	 * Returns how many bytes that may be available to be read without blocking.
	 * 
	 * @return how many bytes that may be read
	 * @throws IOException
	 */
	public int available() throws IOException {
		// The base class always reports 0 bytes available; flush and close do nothing.
		return 0;
	}

	/**
	 * Send out any buffered bytes.
	 * 
	 * @throws IOException
	 */
	public void flush() throws IOException {
	}

	/**
	 * Closes this FrameIO.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
	}
}
