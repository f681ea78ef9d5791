package com.melrarex.radio.ieee_802_15_4;

/**
 * The 16-bit frame control field of an IEEE 802.15.4 frame, as a value of its own.
 */
public class FrameControl extends AbstractFrameControl {

	private final int value;

	public FrameControl(int value) {
		// Only the low 16 bits are kept. Example: 0x1FFFF becomes 0xFFFF.
		this.value = value & 0xFFFF;
	}

	public int getValue() {
		return value;
	}

	@Override
	public int getFrameControlInt() {
		return value;
	}
}
