/*
 * Describes one route as a target address and the next-hop address toward it. The no-argument
 * constructor supplies empty IP6Address objects, which NativeLowPan.getRouteInfos passes to native
 * code to fill.
 */
package com.melrarex.net.lowpan;

import com.melrarex.net.IP6Address;

/**
 * Repräsentiert eine logische Verbindung zu einem Ziel
 * 
 */
public class RouteInfo {

	// ------------------------------------------------------------------------------------------------------------
	// attributes
	// ------------------------------------------------------------------------------------------------------------

	IP6Address target;

	IP6Address nextHop;

	// ------------------------------------------------------------------------------------------------------------
	// constructor
	// ------------------------------------------------------------------------------------------------------------

	public RouteInfo() {
		this(new IP6Address(), new IP6Address());
	}

	public RouteInfo(IP6Address target, IP6Address nextHop) {
		this.target = target;
		this.nextHop = nextHop;
	}

	// ------------------------------------------------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------------------------------------------------

	public IP6Address getTarget() {
		return target;
	}

	public void setTarget(IP6Address target) {
		this.target = target;
	}

	public IP6Address getNextHop() {
		return nextHop;
	}

	public void setNextHop(IP6Address nextHop) {
		this.nextHop = nextHop;
	}

	@Override
	public String toString() {
		// Both addresses are formatted by their own toString, and a null field prints as "null".
		return "Target: " + target + ", NextHop: " + nextHop;
	}

}
