/*
 * Holds a view onto a byte buffer, given by offset and length, together with a peer address and
 * port, and is passed between sockets and the interface code. Senders build it through the
 * constructors. Received data is copied into it with copyFrom, and clone makes a standalone copy
 * whose data starts at offset 0. destPort has no setter here; DatagramSocket compares it with its
 * local port to pick the receiving socket.
 */
package com.melrarex.net.lowpan;

import com.melrarex.net.IP6Address;
import com.melrarex.vm.VM;

/**
 * Die Klasse <code>Datagram</code> repräsentiert den Inhalt eines Datagramms.
 * Sie enthält eine Referenz auf einen Datenpuffer und deren Adresse innerhalb
 * eines LoWPAN-Netzwerkes mit deren zugeordneten Port.
 */
public final class Datagram implements Cloneable {

	// ------------------------------------------------------------------------------------------------------------
	// attributes
	// ------------------------------------------------------------------------------------------------------------

	/** Referenz auf Daten Puffer */
	private byte[] data;

	/** Offset in {@link #data} */
	private int offset;

	/** Länge der Daten in {@link #data} */
	private int length;

	/** Adresse des Senders z.B nach {@link DatagramSocket#receive(Datagram)} */
	private IP6Address address;

	/** Port des Senders z.B nach {@link DatagramSocket#receive(Datagram)} */
	private int port;

	/** Port des Empfängers */
	int destPort;

	// ------------------------------------------------------------------------------------------------------------
	// constructor
	// ------------------------------------------------------------------------------------------------------------

	public Datagram(byte[] buffer, int length) {
		this(buffer, 0, length);
	}

	public Datagram(byte[] buffer, int offset, int length) {
		this.offset = 0;
		// A port of -1 means none has been assigned until setPort is called.
		this.port = -1;
		// data, offset and length are set only when VM.checkArrayParams returns true for the given
		// range.
		this.setData(buffer, offset, length);
	}

	public Datagram(byte[] data, int offset, int length, IP6Address destinationAddress, int destinationPort) {
		this(data, offset, length);
		// setPort rejects anything outside 0..65535 with IllegalArgumentException.
		setPort(destinationPort);
		this.address = destinationAddress;
	}

	public Datagram(byte[] data, int length, IP6Address destinationAddress, int destinationPort) {
		this(data, 0, length, destinationAddress, destinationPort);
	}

	// ------------------------------------------------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------------------------------------------------

	public synchronized IP6Address getAddress() {
		return address;
	}

	public synchronized byte[] getBuffer() {
		return data;
	}

	public synchronized byte[] getData() {
		byte[] result = new byte[getLength()];
		// Copies only the length bytes starting at offset into a new array, unlike getBuffer,
		// which returns the whole shared buffer.
		System.arraycopy(this.data, this.offset, result, 0, result.length);
		return result;
	}

	public synchronized int getLength() {
		return length;
	}

	public synchronized int getOffset() {
		return offset;
	}

	public synchronized int getPort() {
		return port;
	}

	public synchronized void setAddress(IP6Address address) {
		this.address = address;
	}

	public synchronized void setData(byte[] data, int offset, int length) {
		if (VM.checkArrayParams(data, offset, length)) {
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
	}

	public synchronized void setData(byte[] buffer) {
		this.setData(buffer, 0, buffer.length);
	}

	public synchronized void setLength(int length) {
		// The new length must fit after the current offset: with offset 4 and a 10-byte buffer, 6
		// is the largest accepted value.
		if ((0 <= length) && ((this.offset + length) <= this.data.length)) {
			this.length = length;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public synchronized void setPort(int port) {
		if ((port < 0) || (port > 0xFFFF)) {
			throw new IllegalArgumentException();
		}
		this.port = port;
	}

	public Datagram clone() {
		Datagram datagram = null;
		try {
			datagram = (Datagram) super.clone();
			// The copy gets its own array holding only the valid bytes, rebased to offset 0, so
			// later writes to either buffer do not affect the other; the address object is still
			// shared.
			datagram.data = new byte[this.length];
			datagram.offset = 0;
			System.arraycopy(this.data, this.offset, datagram.data, 0, this.length);
		} catch (Exception e) {
		}
		return datagram;
	}

	public void copyFrom(Datagram source) {
		this.address = source.address;
		this.port = source.port;
		int len = source.length;
		// Data longer than this buffer is cut to fit: a 600-byte source copied into a 512-byte
		// buffer keeps the first 512 bytes and sets length to 512.
		if (len > this.data.length) {
			len = this.data.length;
		}
		System.arraycopy(source.data, source.offset, this.data, 0, len);
		this.length = len;
		this.offset = 0;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		String intString;
		sb.append("address: " + (address == null ? "null" : address.toString())).append(", ");
		sb.append("port: " + port).append(
		", ");
		sb.append("data: [");
		for (int i = 0; i < length; i++) {
			if (i > 0)
				sb.append(' ');
			// Each byte prints as two lowercase hex digits, separated by spaces.
			intString = Integer.toHexString(data[offset + i] & 0xFF);
			if (intString.length() == 1)
				sb.append('0');
			sb.append(intString);
		}
		sb.append("]");
		return sb.toString();
	}

}
