/*
 * Implements the LowPan interface as a thin layer over native methods, with one native method per
 * operation. Each wrapper calls its native counterpart, treats 0 as success and turns any other
 * code into a SocketException or LowPanException carrying that code. task instead returns success
 * as a boolean, which run uses to decide whether to dispatch the received datagram. The list
 * getters ask native code for a count, fill a new object for each index and keep only the entries
 * whose fill returned 0. getInstance creates the instance lazily.
 */
package com.melrarex.net.lowpan;

import com.melrarex.net.IP6Address;
import com.melrarex.net.NetAddress;

import java.util.Vector;

/**
 * Implementierung des 6LoWPAN Treibers über native Methoden
 * 
 * 
 */
public class NativeLowPan extends LowPan {

	// ------------------------------------------------------------------------------------------------------------------------
	// attributes
	// ------------------------------------------------------------------------------------------------------------------------
	
	
	static NativeLowPan instance;

    public static NativeLowPan getInstance() {
        // The instance is created on the first call and returned again on every later call.
        if (instance == null) {
            instance = new NativeLowPan();
        }
        return instance;
    }

	private NativeLowPan() {
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// implemented LowPan methods
	// ------------------------------------------------------------------------------------------------------------------------

	@Override
	public void bind(DatagramSocket socket) throws SocketException {
		// DatagramSocket.bind sets localPort before calling here. If a nonzero code throws,
		// isBound stays false because the assignment after this call is skipped.
		int err = bind0(socket);
		if (err != 0) {
			throw new SocketException("Err: " + err);
		}
	}

	@Override
	public void close(DatagramSocket socket) throws SocketException {
		// Called from closeSocket; if this throws, the socket stays in the sockets list because
		// its removal comes after this call.
		int err = close0(socket);
		if (err != 0) {
			throw new SocketException("Err: " + err);
		}

	}

	@Override
	public void send(DatagramSocket socket, Datagram datagram)

	throws SocketException {
		// When the socket is connected and the datagram has no address, DatagramSocket.send has
		// already filled in the remote address and port before this call.
		int err = send0(socket, datagram);
		if (err != 0) {
			throw new SocketException("Err: " + err);
		}
	}

	@Override
	public void init() throws LowPanException {
		int err = init0();
		if (err != 0) {
			throw new LowPanException("Err: " + err);
		}
	}

	@Override
	public boolean task(Datagram datagram) {
		// Any nonzero code means no datagram arrived; run then skips pushDatagram and calls task
		// again with the same Datagram object.
		int err = task0(datagram);
		return err == 0;
	}

	@Override
	public void setLowLevelAddress(NetAddress macAddr) throws LowPanException {
		int err = setLowLevelAddress0(macAddr);
		if (err != 0) {
			throw new LowPanException("Err: " + err);
		}
	}

	@Override
	public void addLocalAddress(IP6Address ip6Addr) throws LowPanException {
		int err = addLocalAddress0(ip6Addr);
		if (err != 0) {
			throw new LowPanException("Err: " + err);
		}
	}

	@Override
	public IP6Address[] getLocalAddresses() {
		// The count is an upper bound only. Entries whose getLocalAddress0 call returns nonzero
		// are dropped, so three slots with one failure give an array of two.
		int count = getLocalAddrCount();
		Vector<IP6Address> addresses = new Vector<IP6Address>(count);
		for (int i = 0; i < count; i++) {
			IP6Address address = new IP6Address();
			if (getLocalAddress0(i, address) == 0) {
				addresses.add(address);
			}
		}
		IP6Address[] result = new IP6Address[addresses.size()];
		addresses.copyInto(result);
		return result;
	}

	@Override
	public NeighborInfo[] getNeighborInfos() {
		// Each NeighborInfo gets a link-layer NetAddress sized by getLowLevelAddrSize, so native
		// code has a buffer of the expected length to fill.
		int addrLen = getLowLevelAddrSize();
		int count = getNeighborCount();
		Vector<NeighborInfo> v = new Vector<NeighborInfo>(count);
		for (int i = 0; i < count; i++) {
			NeighborInfo info = new NeighborInfo(addrLen);
			if (getNeighborInfo0(i, info) == 0) {
				v.add(info);
			}
		}
		NeighborInfo[] result = new NeighborInfo[v.size()];
		v.copyInto(result);
		return result;
	}

	@Override
	public RouteInfo[] getRouteInfos() {
		int count = getRouteCount();
		Vector<RouteInfo> v = new Vector<RouteInfo>(count);
		for (int i = 0; i < count; i++) {
			// A fresh RouteInfo with empty IP6Address objects is made for each index, so every
			// entry that is kept is a separate object.
			RouteInfo info = new RouteInfo();
			if (getRouteInfo0(i, info) == 0) {
				v.add(info);
			}
		}
		RouteInfo[] result = new RouteInfo[v.size()];
		v.copyInto(result);
		return result;
	}

	@Override
	public void setRole(int role) throws LowPanException {
		int err = setRole0(role);
		if (err != 0) {
			throw new LowPanException("Err: " + err);
		}		
	}

	@Override
	public void setChannel(int channel) throws LowPanException {
		int err = setChannel0(channel);
		if (err != 0) {
			throw new LowPanException("Err: " + err);
		}			
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// native methods
	// ------------------------------------------------------------------------------------------------------------------------

	private native int bind0(DatagramSocket socket);

	private native int close0(DatagramSocket socket);

	private native int send0(DatagramSocket socket, Datagram dgram);

	private native int init0();

	private native int task0(Datagram datagram);

	private native int setRole0(int role);
	
	private native int setLowLevelAddress0(NetAddress macAddr);

	private native int addLocalAddress0(IP6Address ip6Addr);

	private native int getLocalAddress0(int number, IP6Address address);

	private native int getNeighborInfo0(int number, NeighborInfo info);

	private native int getRouteInfo0(int number, RouteInfo info);

	private native int getLocalAddrCount();

	private native int getNeighborCount();

	private native int getRouteCount();

	private native int getLowLevelAddrSize();

	private native int setChannel0(int channel);

}
