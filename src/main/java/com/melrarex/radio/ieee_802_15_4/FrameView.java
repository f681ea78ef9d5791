/*
 * Holds a frame and, when one is attached, rejects it unless its type matches the expected type.
 */
package com.melrarex.radio.ieee_802_15_4;

public class FrameView {
	protected Frame frame;

	protected FrameView() {
	}

	protected void setFrame(Frame frame, int type) {
		this.frame = frame;
		if (frame.getType() != type) {
			throw new IllegalArgumentException();
		}
	}

	public Frame getFrame() {
		return frame;
	}
}
