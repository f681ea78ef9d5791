package com.melrarex.net.lowpan;

import com.melrarex.net.IP6Address;
import com.melrarex.net.NetAddress;

import java.io.IOException;
import java.util.Vector;

/**
 * Repräsentiert ein LowPAN Interface
 * 
 * 
 */
public abstract class LowPan extends Thread {

	// ------------------------------------------------------------------------------------------------------------------------
	// constants
	// ------------------------------------------------------------------------------------------------------------------------

	public static final int ROLE_HOST = 0;
	/**
	 * Role values passed to setRole.
	 */
	public static final int ROLE_ROUTER = 1;
	public static final int ROLE_ROOT = 2;

	// ------------------------------------------------------------------------------------------------------------------------
	// attribues
	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Liste der angemeldeten DatagramSockets
	 */
	protected Vector<DatagramSocket> sockets = new Vector<DatagramSocket>();

	/**
	 * <code>true</code>, wenn das LoWPan bereit ist
	 */
	protected volatile boolean isReady;

	/**
	 * Fehler bei der Initialisierung
	 */
	protected volatile Throwable lastError;

	// ------------------------------------------------------------------------------------------------------------------------
	// constructor
	// ------------------------------------------------------------------------------------------------------------------------

	protected LowPan() {
		super();
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Prüft ob das LowPAN Interface bereits initalisiert und einsatzbereit ist.
	 * 
	 * @return Ist das LowPAN Interface bereit oder nicht
	 */
	public boolean isReady() {
		return this.isReady;
	}

	/**
	 * Busy-waits with yield until run() has finished init. An init error is rethrown here, so
	 * callers do not wait forever.
	 */
	public void waitUntilReady() {
		while (!this.isReady) {
			Thread.yield();
			if (lastError != null) {
				throw new RuntimeException(lastError);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// abstract public methods
	// ------------------------------------------------------------------------------------------------------------------------

	protected abstract void init() throws LowPanException;

	protected abstract boolean task(Datagram datagram) throws LowPanException;

	// ------------------------------------------------------------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------------------------------------------------------------

	public void run() {
		// If init fails the error is stored before the thread ends, and waitUntilReady reads that
		// stored error.
		try {
			init();
		} catch (Exception e) {
			lastError = e;
			throw new RuntimeException(e);
		}
		isReady = true;
		// One 512-byte datagram is reused for every receive; sockets keep clones, so the next call
		// to task can overwrite it safely.
		Datagram datagram = new Datagram(new byte[512], 512, new IP6Address(), 0);

		while (true) {
			try {
				// task returns true only when a datagram was filled in; a false return or an
				// exception just goes on to the next round, so this loop never ends.
				if (task(datagram)) {
					pushDatagram(datagram);
				}

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	
	/**
	 * Verteilt ein empfangenes Datagramm an angemeldete DatagramSockets. Es wird
	 * gesucht, ob ein Sozket mit dem Port des Datagramms angemeldet ist. Ist das
	 * Socket vom Typ Connectionless, so wird es genommen. Im anderen Fall wird der
	 * Quelladdresse des Datagramms mit dem Remoteaddresse des Sockets verglichen.
	 * Nur bei Gleicheit wird das Datagramm an dieses Socket gesendet.
	 * 
	 * @param datagram
	 *            Empfangenes Datagramm mit Datenpuffer und Verweis auf Senderadresse
	 */
	protected void pushDatagram(Datagram datagram) {
		// Only the first socket whose port matches gets the datagram; ports are unique because
		// createDatagramSocket refuses duplicates.
		synchronized (this.sockets) {
			for (DatagramSocket socket : this.sockets) {
				if (socket.receiveTest(datagram)) {
					break;
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// not abstract public methods
	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Erstellt die Basiskonfiguration des 802.15.4 Netzes auf dem bestimmten Kanal.
	 * 
	 * @param channel
	 * @throws LowPanException
	 */
	public abstract void setChannel(int channel) throws LowPanException;

	/**
	 * Setzt die LowPAN Rolle - Host, Router oder Root
	 * 
	 * @throws LowPanException
	 */
	public abstract void setRole(int role) throws LowPanException;

	/**
	 * Setzt die low-level Address (in adaptation layer)
	 * 
	 * @param macAddr
	 * @throws LowPanException
	 */
	public abstract void setLowLevelAddress(NetAddress macAddr) throws LowPanException;

	/**
	 * Setzt die lokale(n) IP6 Addresse(n) im LoWPAN Interface
	 * 
	 * @param ip6Addr
	 * @throws LowPanException
	 */
	public abstract void addLocalAddress(IP6Address ip6Addr) throws LowPanException;

	/**
	 * Liefert eine Liste der IP6 Adressen des LowPAN Interface
	 * 
	 * @return Liste von IP6Address
	 */
	public abstract IP6Address[] getLocalAddresses() throws LowPanException;

	/**
	 * Liefert eine Liste der Routen des LowPAN Interface
	 * 
	 * @return Liste von RouteInfo
	 */
	public abstract RouteInfo[] getRouteInfos() throws LowPanException;

	/**
	 * Liefert eine Liste der Nachbarknoten des LowPAN Interface
	 * 
	 * @return Liste von NeighborInfo
	 */
	public abstract NeighborInfo[] getNeighborInfos() throws LowPanException;

	/**
	 * Erzeugt einen neuen DatagramSocket, der mit dem übergebenen Port an das
	 * LowPAN Interfase gebunden ist.
	 * 
	 * @param port
	 *            Lokaler Port
	 * @return DatagramSocket
	 * @throws SocketException
	 *             Wirft eine Exception, wenn ein DatagramSocket mit dieser Portnummer
	 *             bereits besteht.
	 */
	public synchronized DatagramSocket createDatagramSocket(int port) throws SocketException {

		// The duplicate check and the add below are both under this object's lock, so two callers
		// cannot register the same port.
		synchronized (this.sockets) {
			for (DatagramSocket socket : this.sockets) {
				if (socket.getLocalPort() == port) {
					throw new SocketException("Existing socket exists");
				}
			}
		}

		// The socket constructor binds the port and may throw, in which case the socket is not
		// added to the list.
		DatagramSocket socket = new DatagramSocket(this, port);
		this.sockets.add(socket);
		return socket;
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// protected methods
	// ------------------------------------------------------------------------------------------------------------------------

	protected abstract void bind(DatagramSocket socket) throws SocketException;

	protected abstract void send(DatagramSocket socket, Datagram datagram) throws IOException;

	protected abstract void close(DatagramSocket socket) throws SocketException;

	/**
	 * The interface close runs first; if it throws, the socket stays in the list.
	 */
	protected synchronized void closeSocket(DatagramSocket socket) throws SocketException {
		this.close(socket);
		this.sockets.remove(socket);
	}

}
