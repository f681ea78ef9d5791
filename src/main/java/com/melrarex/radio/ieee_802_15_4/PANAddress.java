/*
 * Packs a little-endian 16-bit PAN id followed by a node address into one byte buffer. isLong
 * treats any buffer over four bytes (two PAN-id bytes plus a two-byte short address) as holding a
 * 64-bit address, and getAddress reads it back with that width.
 */
package com.melrarex.radio.ieee_802_15_4;

import com.melrarex.misc.DataHelper;
import com.melrarex.net.NetAddress;

public class PANAddress extends NetAddress {
	public PANAddress(int panId, long addr) {
		this(panId, new Address(addr));
	}

	public PANAddress(int panId, Address addr) {
		super(2 + addr.size());
		DataHelper.set16LE(addrBuffer, 0, panId);
		System.arraycopy(addr.getBytes(), 0, addrBuffer, 2, addr.size());
	}

	public boolean isLong() {
		return (addrBuffer.length > 4);
	}

	public int getPanId() {
		return DataHelper.getU16LE(addrBuffer, 0);
	}

	public Address getAddress() {
		long value = (isLong() ? DataHelper.get64LE(addrBuffer, 2)
				: DataHelper.getU16LE(addrBuffer, 2));
		return new Address(value);
	}

	@Override
	public String toString() {
		return toHexString(addrBuffer, 0, 2, ':') + " "
				+ toHexString(addrBuffer, 2, size(), ':');
	}
}
