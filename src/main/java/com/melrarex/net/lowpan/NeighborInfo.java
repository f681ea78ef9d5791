/*
 * Pairs a neighbor's IP6 address with its link-layer address. NativeLowPan builds one per neighbor
 * through the size-only constructor and lets native code fill both addresses in place.
 */
package com.melrarex.net.lowpan;

import com.melrarex.net.IP6Address;
import com.melrarex.net.NetAddress;

public class NeighborInfo {

	// ------------------------------------------------------------------------------------------------------------
	// attributes
	// ------------------------------------------------------------------------------------------------------------

	/**
	 * 16 Byte Address
	 */
	IP6Address neighborAddr;

	/**
	 * Low-level (link layer) address
	 */
	NetAddress lowLevelAddr;

	// ------------------------------------------------------------------------------------------------------------
	// constructor
	// ------------------------------------------------------------------------------------------------------------

	public NeighborInfo(int addressSize) {
		// The link-layer address starts as a zero-filled buffer of addressSize bytes, and the IP6
		// address starts as a new IP6Address.
		this(new IP6Address(), new NetAddress(addressSize));
	}

	public NeighborInfo(IP6Address neighborAddr, NetAddress lowLevelAddr) {
		super();
		this.neighborAddr = neighborAddr;
		this.lowLevelAddr = lowLevelAddr;
	}

	// ------------------------------------------------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------------------------------------------------

	public IP6Address getNeighborAddr() {
		return neighborAddr;
	}

	public void setNeighborAddr(IP6Address neighborAddr) {
		this.neighborAddr = neighborAddr;
	}

	public NetAddress getLowLevelAddr() {
		return lowLevelAddr;
	}

	public void setLowLevelAddr(NetAddress lowLevelAddr) {
		this.lowLevelAddr = lowLevelAddr;
	}

	@Override
	public String toString() {
		// Relies on each address's toString; NetAddress prints its bytes as colon-separated
		// uppercase hex, such as "0A:BC".
		return "IP6Addr: " + neighborAddr + ", LLAddr: " + lowLevelAddr;
	}

}
