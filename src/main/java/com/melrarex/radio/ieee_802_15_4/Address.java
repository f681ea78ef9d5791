/*
 * Stores an address as little-endian bytes, 8 for values above 65535 and 2 otherwise; the buffer
 * length then decides which width getValue reads.
 */
package com.melrarex.radio.ieee_802_15_4;

import com.melrarex.misc.DataHelper;
import com.melrarex.net.NetAddress;

public class Address extends NetAddress {

	public Address(long srcAddr) {
		// For example, 65535 still takes 2 bytes, while 65536 takes 8.
		super(srcAddr > 65535 ? 8 : 2);
		if (srcAddr > 65535) {
			DataHelper.set64LE(addrBuffer, 0, srcAddr);
		} else {
			DataHelper.set16LE(addrBuffer, 0, (int) srcAddr);
		}
	}

	public boolean isLong() {
		return addrBuffer.length > 2;
	}

	public long getValue() {
		if (isLong()) {
			return DataHelper.get64LE(addrBuffer, 0);
		} else {
			return DataHelper.getU16LE(addrBuffer, 0);
		}
	}

	@Override
	public String toString() {
		return toHexString(addrBuffer, 0, addrBuffer.length, ':');
	}

}
