package com.melrarex.radio.ieee_802_15_4;

import java.io.IOException;
import java.io.InputStream;

public class PayloadInputStream extends InputStream {
	private Frame frame;
	private int position;

	/**
	 * The InputStream will start at the beginning.
	 * 
	 * @param frame
	 *            the frame to read from
	 */
	public PayloadInputStream(Frame frame) {
		this(frame, 0);
	}

	/**
	 * The InputStream will start from the defined position.
	 * 
	 * @param frame
	 *            the frame to read from
	 * @param position
	 *            the position where to start reading
	 */
	public PayloadInputStream(Frame frame, int position) {
		setFrame(frame, position);
	}

	/**
	 * Changes the frame and position for this input stream.
	 * 
	 * @param frame
	 *            the frame to read from
	 * @param position
	 *            the position where to start reading
	 */
	public void setFrame(Frame frame, int position) {
		if (position < 0)
			throw new IllegalArgumentException();
		this.frame = frame;
		this.position = position;
	}

	/**
	 * Returns the currently associated frame object.
	 * 
	 * @return the currently associated frame.
	 */
	public Frame getFrame() {
		return frame;
	}

	@Override
	public int read() throws IOException {
		if (available() == 0)
			return -1;
		// getPayloadAt yields 0..255, as InputStream.read requires.
		return frame.getPayloadAt(position++);
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		// Computed anew on each call, so it follows changes to the frame's payload length.
		int available = available();
		if (len > available) {
			len = available;
		}
		if (len == 0) {
			return -1;
		}
		// Copies directly from the frame's payload; len has already been clamped to what remains.
		frame.getPayload(position, buffer, off, len);
		position += len;
		return len;
	}

	@Override
	public int available() throws IOException {
		return frame.getPayloadLength() - position;
	}
}
