/*
 * Decodes an IEEE 802.15.4 frame control value that a subclass returns from getFrameControlInt:
 * frame type in bits 0-2, flags in bits 3-6, destination address mode in bits 10-11 and source
 * address mode in bits 14-15. Each accessor masks that value again on every call, so results
 * follow whatever the subclass currently returns. The mode getters return the masked bits in
 * place, not shifted, so they compare directly against the DST_ and SRC_ constants.
 */
package com.melrarex.radio.ieee_802_15_4;

abstract class AbstractFrameControl {

	public static final int MASK_FRAME_TYPE = 0b0000000_0000111;
	public static final int TYPE_BEACON = 0b0000000_0000000;
	public static final int TYPE_DATA = 0b0000000_0000001;
	public static final int TYPE_ACK = 0b0000000_0000010;
	public static final int TYPE_COMMAND = 0b0000000_0000011;
	public static final int SECURITY_ENABLED = 0b0000000_0001000;
	public static final int FRAME_PENDING = 0b0000000_0010000;
	public static final int ACK_REQUEST = 0b0000000_0100000;
	public static final int INTRA_PAN = 0b0000000_1000000;
	/**
	 * Shifting by this moves the two-bit mode to bit 0, e.g. DST_ADDR_16 >> 10 = 2 and DST_ADDR_64
	 * >> 10 = 3.
	 */
	public static final int SHIFT_DST_ADDR_MODE = 10;
	public static final int MASK_DST_ADDR_MODE = 0b0000110_0000000_00;
	public static final int DST_ADDR_NONE = 0b0000000_0000000000;
	public static final int DST_ADDR_16 = 0b0000100_0000000_00;
	public static final int DST_ADDR_64 = 0b0000110_0000000_00;
	/**
	 * For example, SRC_ADDR_16 >> 14 = 2 and SRC_ADDR_64 >> 14 = 3.
	 */
	public static final int SHIFT_SRC_ADDR_MODE = 14;
	public static final int MASK_SRC_ADDR_MODE = 0b1100000_0000000_00;
	public static final int SRC_ADDR_NONE = 0b0000000_0000000000;
	public static final int SRC_ADDR_16 = 0b1000000_0000000_00;
	public static final int SRC_ADDR_64 = 0b1100000_0000000_00;
	/**
	 * ADDR_16 equals DST_ADDR_16 | SRC_ADDR_16 (bits 15 and 11), both short; ADDR_64 combines both
	 * long modes the same way.
	 */
	public static final int ADDR_16 = 0b1000100_0000000_00;
	public static final int ADDR_64 = 0b1100110_0000000_00;

	public abstract int getFrameControlInt();

	public int getType() {
		return getFrameControlInt() & MASK_FRAME_TYPE;
	}

	/**
	 * Only values within bits 0-2, such as the TYPE_ constants, can match.
	 */
	public boolean isType(int type) {
		return (getFrameControlInt() & MASK_FRAME_TYPE) == type;
	}

	public boolean isAck() {
		return (getFrameControlInt() & MASK_FRAME_TYPE) == TYPE_ACK;
	}

	public boolean isData() {
		return (getFrameControlInt() & MASK_FRAME_TYPE) == TYPE_DATA;
	}

	public boolean isBeacon() {
		return (getFrameControlInt() & MASK_FRAME_TYPE) == TYPE_BEACON;
	}

	public boolean isCommand() {
		return (getFrameControlInt() & MASK_FRAME_TYPE) == TYPE_COMMAND;
	}

	public boolean isSecurityEnabled() {
		return (getFrameControlInt() & SECURITY_ENABLED) != 0;
	}

	public boolean isFramePending() {
		return (getFrameControlInt() & FRAME_PENDING) != 0;
	}

	public boolean isAckRequest() {
		return (getFrameControlInt() & ACK_REQUEST) != 0;
	}

	public boolean isIntraPAN() {
		return (getFrameControlInt() & INTRA_PAN) != 0;
	}

	/**
	 * A short destination yields 0x0800, not 2; shift by SHIFT_DST_ADDR_MODE to get the field
	 * value.
	 */
	public int getDestAddrMode() {
		return getFrameControlInt() & MASK_DST_ADDR_MODE;
	}

	public boolean isDestAddrMode(int mode) {
		return (getFrameControlInt() & MASK_DST_ADDR_MODE) == mode;
	}

	public int getSrcAddrMode() {
		return getFrameControlInt() & MASK_SRC_ADDR_MODE;
	}

	public boolean isSrcAddrMode(int mode) {
		return (getFrameControlInt() & MASK_SRC_ADDR_MODE) == mode;
	}

}
