package com.melrarex.radio.ieee_802_15_4;

import java.io.IOException;
import java.io.OutputStream;

public class PayloadOutputStream extends OutputStream {
	private Frame frame;

	int position;

	/**
	 * The OutputStream will start at the beginning and overwrite existing data.
	 * 
	 * @param frame
	 *            the frame to write to.
	 */
	public PayloadOutputStream(Frame frame) {
		this(frame, 0);
	}

	/**
	 * The OutputStream will start at the defined position. Each write sets the
	 * payload length to the end of the written data.
	 * 
	 * @param frame
	 *            the frame to write to.
	 * @param position
	 *            the position where to start writing.
	 */
	public PayloadOutputStream(Frame frame, int position) {
		setFrame(frame, position);
	}

	/**
	 * Changes the frame and position of this stream.
	 * 
	 * @param frame
	 *            the frame to write to.
	 * @param position
	 *            the position where to start writing.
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
	public void write(int b) throws IOException {
		// The length is set first because setPayloadAt rejects offsets at or past the payload end.
		// Each write makes the payload end exactly at the new position, so writing after an
		// earlier setFrame position cuts off later data.
		frame.setPayloadLength(position + 1);
		frame.setPayloadAt(position, b);
		position++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Throws IllegalArgumentException if position + len exceeds the maximum payload length.
		frame.setPayloadLength(position + len);
		frame.setPayloadAt(position, b, off, len);
		position += len;
	}

	public int remaining() {
		// Space left before the maximum payload length for this frame's header size.
		return frame.getMaxPayloadLength() - position;
	}
}
