package com.melrarex.radio.ieee_802_15_4;

import com.melrarex.crypt.CryptProvider;
import com.melrarex.misc.CRC16;
import com.melrarex.misc.DataHelper;
import com.melrarex.vm.Time;

import java.util.Vector;

/**
 * The goal of this class is to prevent replay attacks. Each frame is completed
 * with a counter before encryption. Different sources maintain different
 * counters.
 * 
 * Means: After decrypting a frame the counter that was added is compared to the
 * counters recently received from the sender. If it matches one of them, the
 * frame will be discarded.
 * 
 */
public class FrameSecurity {

	// 2 octets of counter data + 2 octets of checksum
	public static final int PAYLOAD_EXTRA = 4;

	/**
	 * Remembers recent counters for one source. time is the last time setValue was called and is
	 * used for eviction. Equality and order depend on addr only.
	 */
	private static class DataEntry implements Comparable<DataEntry> {
		long addr;
		long time;
		int[] values;
		int pos;

		public DataEntry(long addr, int capacity) {
			super();
			this.addr = addr;
			this.values = new int[capacity];
		}

		void change(long addr) {
			// Reuses the entry for another source. The old counters are cleared but pos is kept.
			this.addr = addr;
			for (int i = 0; i < values.length; i++) {
				values[i] = 0;
			}
		}

		boolean setValue(int value) {
			// The timestamp is refreshed even when the value is rejected as a duplicate.
			this.time = Time.millis();

			for (int i = 0; i < values.length; i++) {
				if (values[i] == value) {
					return false;
				}
			}

			// Round robin over the ring: with capacity 4, the fifth value overwrites slot 0.
			values[(pos++) % values.length] = value;
			return true;
		}

		@Override
		public int hashCode() {
			return (int) addr;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof DataEntry) {
				return (((DataEntry) obj).addr == addr);
			}
			return false;
		}

		@Override
		public int compareTo(DataEntry o) {
			if (addr == o.addr) {
				return 0;
			}
			return (addr < o.addr ? -1 : 1);
		}

		@Override
		public String toString() {
			return "[" + addr + " " + time + "]";
		}
	}

	private int capacityPerSource;
	private CryptProvider crypt;
	private Vector<DataEntry> dataStore;

	/**
	 * 
	 * @param crypt
	 *            the cipher used for encryption and decryption
	 * @param capacity
	 *            maximum number of sources remembered
	 * @param capacityPerSource
	 *            number of recent counters remembered per source
	 */
	public FrameSecurity(CryptProvider crypt, int capacity,
			int capacityPerSource) {
		if (crypt == null)
			throw new IllegalArgumentException();
		this.capacityPerSource = capacityPerSource;
		this.crypt = crypt;
		// The initial Vector capacity is the source limit. addEntry reads capacity() and only adds
		// while size is below it, so the Vector never grows.
		this.dataStore = new Vector<DataEntry>(capacity);
	}

	private boolean addEntry(long addr, int cntr) {
		int max = dataStore.capacity();
		int current = dataStore.size();

		// the maximum entries are reached
		if ((current > 0) && (current == max)) {
			// select the oldest entry
			DataEntry oldest = dataStore.get(0);
			for (int i = 1; i < current; i++) {
				DataEntry temp = dataStore.get(i);
				if (temp.time < oldest.time) {
					oldest = temp;
				}
			}
			oldest.change(addr);
			oldest.setValue(cntr);
		} else {
			// With a capacity of 0, nothing is remembered and every counter is accepted.
			if (max > 0) {
				DataEntry e = new DataEntry(addr, capacityPerSource);
				e.setValue(cntr);
				dataStore.add(e);
			}
		}

		// always true, try to add the new entry if maximum is reached
		return true;
	}

	/**
	 * 
	 * @param addr
	 *            the source address
	 * @param cntr
	 *            the received counter
	 * 
	 * @return true if the cntr value is ok and can be used, false otherwise
	 */
	boolean addValue(long addr, int cntr) {
		for (DataEntry entry : dataStore) {
			if (entry.addr == addr) {
				return entry.setValue(cntr);
			}
		}
		// Counters from unknown sources are always accepted.
		return addEntry(addr, cntr);
	}

	private long makeSrcAddr(Frame frame) {
		if (frame.getSrcAddrMode() != Frame.SRC_ADDR_16) {
			return frame.getSrcAddr();
		}
		// A 16-bit address is only unique within its PAN, so the PAN id is put above it. For
		// example, PAN 0x1234 with address 0x0001 gives 0x12340001.
		return (frame.getSrcPanId() << 16) | frame.getSrcAddr();
	}

	public void encrypt(Frame frame, int cntr) {
		encrypt(frame, cntr, 0);
	}

	/**
	 * Encrypts a frame with the provided counter
	 * 
	 * @param frame
	 * @param cntr
	 */
	public synchronized void encrypt(Frame frame, int cntr, int headerSize) {
		byte[] buffer = frame.getBuffer();
		int off = frame.getPayloadOffset();
		int len = frame.getPayloadLength();

		// calculate cntr xor
		int cntrXor = cntr ^ (cntr >>> 16);

		// append cntr xor
		DataHelper.set16LE(buffer, off + len, cntrXor);
		len += 2;

		// append crc
		DataHelper.set16LE(buffer, off + len,
				CRC16.compute(CRC16.POLY_CCITT, buffer, 1, off + len - 1, 0));
		len += 2;

		// encrypt
		crypt.setMode(0);
		// The first headerSize payload bytes stay in clear. The cipher output length can differ
		// from the input length, so the payload length is reset to fit; setPayloadLength throws if
		// it exceeds the maximum.
		byte[] encrypted = crypt
				.doFinal(buffer, off + headerSize, len - headerSize);

		frame.setPayloadLength(headerSize + encrypted.length);
		frame.setPayloadAt(headerSize, encrypted);
	}

	public boolean decrypt(Frame frame) {
		return decrypt(frame, 0);
	}

	/**
	 * Decrypts a frame and makes sure, its counter is a new one.
	 * 
	 * @param frame
	 * @return true if the frame has successfully been decrypted and its counter
	 *         is new, else false
	 */
	public synchronized boolean decrypt(Frame frame, int headerSize) {
		byte[] buffer = frame.getBuffer();
		int off = frame.getPayloadOffset();
		int len = frame.getPayloadLength();
		int num;

		byte[] decrypted;
		try {
			crypt.setMode(1);
			decrypted = crypt.doFinal(buffer, off + headerSize, len - headerSize);
		} catch (Exception ex) {
			// On a cipher failure the frame is returned unchanged.
			return false;
		}

		num = headerSize + decrypted.length;
		// The payload is replaced by the plaintext before the checks, so the frame holds decrypted
		// bytes even when false is returned.
		frame.setPayloadLength(num);
		frame.setPayloadAt(headerSize, decrypted);

		// Same span as in encrypt: payload end minus the 2 CRC bytes minus the leading length
		// byte. The counter sits 4 bytes from the end and the CRC in the last 2.
		if (CRC16.compute(CRC16.POLY_CCITT, buffer, 1, off + num - 3, 0) != DataHelper
				.getU16LE(decrypted, decrypted.length - 2)) {
			return false;
		}

		// only new counters are accepted
		if (!addValue(makeSrcAddr(frame),
				DataHelper.getU16LE(decrypted, decrypted.length - 4))) {
			return false;
		}

		// remove received cntr and crc from the payload of the frame
		frame.setPayloadLength(num - PAYLOAD_EXTRA);
		return true;
	}
}
