package com.melrarex.net.lowpan;

import com.melrarex.misc.FixedFifo;
import com.melrarex.net.IP6Address;
import com.melrarex.vm.Time;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * UDP-style socket on a LowPan interface; received datagrams wait in a FIFO of five entries until
 * receive takes them.
 */
public class DatagramSocket {

	// ------------------------------------------------------------------------------------------------------------
	// Attribute
	// ------------------------------------------------------------------------------------------------------------

	/** Referenz auf socketInfo in LoWPAN Stack -> Nur von {@link LowPan} lesbar */
	long descriptor;

	/** Attached LowPAN Interface */
	LowPan lowPan;

	/** Peer IP Address (if connected socket) */
	IP6Address remoteAddress;

	/** Peer Port Number (if connected socket) */
	int remotePort = -1;

	/**
	 * Local Port Number
	 */
	int localPort = -1;

	/**
	 * True, if socket was bound within lowPAN.bind()</br>
	 * False, if a unbound/unconnected socket is created or non binded socket was
	 * connected
	 */
	boolean isBound;

	/** TRUE if the socket was closed */
	boolean isClosed;

	/** Receive Timeout */
	int timeout;

	/** Receive FIFO */
	FixedFifo<Datagram> rxFifo = new FixedFifo<Datagram>(5);

	// ------------------------------------------------------------------------------------------------------------
	// package private methods (for LowPan)
	// ------------------------------------------------------------------------------------------------------------

	DatagramSocket(LowPan lowPan, int port) throws SocketException {
		this.lowPan = lowPan;
		this.remoteAddress = null;
		this.bind(port);
	}

	/**
	 * Called by the LowPan receive thread. Returns true whenever the destination port matches, so
	 * the search over sockets stops here even if the datagram is dropped.
	 */
	boolean receiveTest(Datagram datagram) {
		boolean result = false;
		if (datagram.destPort == this.localPort) {
			synchronized (rxFifo) {
				if (!rxFifo.isFull()) {
					// A connected socket accepts datagrams only from its remote address; an
					// unconnected one accepts them from any sender.
					if ((remoteAddress == null) || (remoteAddress.equals(datagram.getAddress()))) {
						// A clone is queued because the caller reuses the same Datagram object for
						// the next frame.
						rxFifo.put(datagram.clone());
						/*
						 * notifyAll() -> all recv wake up, but only one is able to get data. others use
						 * wait with timeout (= expect for that case)
						 */
						rxFifo.notifyAll();
					}
				}
			}
			// the datagram belongs to this socket even if it was dropped
			result = true;
		}
		return result;
	}

	private void checkListen(int port) {
		if ((port < 0) || (port > 0xFFFF)) {
			throw new IllegalArgumentException();
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------------------------------------------------

	/**
	 * Schließt den Socket
	 * 
	 * @throws SocketException
	 */
	public synchronized void close() throws SocketException {
		this.lowPan.closeSocket(this);
		this.isClosed = true; // checked by bind/connect
		this.localPort = -1;
		synchronized (rxFifo) {
			rxFifo.notifyAll();
		}
	}

	public IP6Address getAddress() {
		return this.remoteAddress;
	}

	public int getPort() {
		return this.remotePort;
	}

	public int getLocalPort() {
		return this.localPort;
	}

	public void receive(Datagram datagram) throws IOException {
		long startTime;
		long currTime;
		if (datagram == null) {
			throw new NullPointerException();
		}
		Datagram entry;
		// With a positive timeout it is measured from this moment over the whole call, not per
		// wait, so spurious wakeups do not extend it.
		startTime = Time.millis();
		while (true) {
			// The closed and bound flags are checked again after each wakeup, so closing the
			// socket ends a waiting receive on its next turn.
			if (isClosed()) {
				throw new SocketException();
			}
			// unbound sockets cannot receive
			if (!this.isBound) {
				throw new SocketException();
			}
			synchronized (rxFifo) {
				entry = rxFifo.remove();
				if (entry != null) {
					datagram.copyFrom(entry);
					break;
				}
				currTime = Time.millis();
				/**
				 * Check timeout zero value fall-through
				 */
				if (this.timeout > 0 && (currTime - startTime >= this.timeout)) {
					throw new InterruptedIOException();
				}
				if (isClosed()) {
					throw new SocketException();
				}
				try {
					// A timeout of 0 means wait without limit; otherwise only the time left is
					// waited, for example timeout 1000 with 300 ms gone waits 700.
					long translatedTimeout = this.timeout == 0 ? 0L : this.timeout - (currTime - startTime);
					rxFifo.wait(translatedTimeout);
				} catch (InterruptedException ie) {
					throw new InterruptedIOException();
				}
			}
		}
	}

	/**
	 * Does not block; returns false when no datagram is queued.
	 */
	public boolean tryReceive(Datagram datagram) throws IOException {
		boolean result = false;
		if (datagram == null) {
			throw new NullPointerException();
		}
		if (isClosed()) {
			throw new SocketException();
		}
		// unbound sockets cannot receive
		if (!this.isBound)
			throw new SocketException();
		synchronized (rxFifo) {
			Datagram entry;
			entry = rxFifo.remove();
			if (entry != null) {
				datagram.copyFrom(entry);
				result = true;
			}
		}
		return result;
	}

	public synchronized void send(Datagram datagram) throws IOException {
		if (datagram == null) {
			throw new NullPointerException();
		}
		if (isClosed()) {
			throw new SocketException();
		}
		IP6Address addr = datagram.getAddress();
		// validate the destination against the connected remote address
		if (this.remoteAddress != null) {
			if (addr != null) {
				if (this.remoteAddress.equals(addr) && (this.remotePort == datagram.getPort())) {
					// ok -> send to remote
				} else {
					throw new IllegalArgumentException();
				}
			} else {
				/* only with connect ----> reuse remote address for convenience */
				datagram.setAddress(this.remoteAddress);
				datagram.setPort(this.remotePort);
			}
		} else if (addr != null) {
			// easy -> send to(x) already prepared
		} else {
			// non-connected socket sending to null-adress ->> fail
			throw new IllegalArgumentException();
		}
		this.lowPan.send(this, datagram);
	}

	public synchronized void setReceiveTimeout(int timeout) throws SocketException {
		if (timeout < 0) {
			throw new IllegalArgumentException();
		}
		this.timeout = timeout;
	}

	public int getReceiveTimeout() {
		return this.timeout;
	}

	public boolean isBound() {
		return this.isBound;
	}

	public boolean isConnected() {
		return this.isBound & (this.remoteAddress != null);
	}

	public boolean isClosed() {
		return this.isClosed;
	}

	public synchronized void bind(int port) throws SocketException {
		if (this.isBound || this.isClosed()) {
			throw new SocketException();
		}
		checkListen(port);
		this.localPort = port;
        // The port is set before lowPan.bind, which may read it; isBound is set only if bind did
        // not throw.
        this.lowPan.bind(this); 
		this.isBound = true;
	}

	/**
	 * Only records the peer; nothing is sent to the network. The socket stays bound to its local
	 * port.
	 */
	public synchronized void connect(IP6Address remoteHost, int remotePort) throws SocketException {
		if ((remoteHost == null) || (remotePort < 0) || (remotePort > 0xFFFF)) {
			throw new IllegalArgumentException();
		}
		if (isClosed()) {
			throw new SocketException();
		}
		this.remoteAddress = remoteHost;
		this.remotePort = remotePort;
	}

	public synchronized void disconnect() {
		if (!isClosed() && isConnected()) {
			this.remoteAddress = null;
			this.remotePort = -1;
		}
	}
}
