/*
 * Wraps one IEEE 802.15.4 frame in a byte buffer. The first byte holds the PSDU length, followed
 * by frame control, sequence number, the optional PAN id and address fields, the payload and a
 * two-byte FCS. setOffsets reads the frame control and records where each optional field starts,
 * using -1 for an absent field, and each accessor for those fields checks that offset first.
 * Payload size is kept only in the length byte, so resizing the payload also moves the FCS
 * position. Energy detection, link quality, timestamp and the data-pending flag live outside the
 * buffer.
 */
package com.melrarex.radio.ieee_802_15_4;

import com.melrarex.misc.CRC16;
import com.melrarex.misc.DataHelper;
import com.melrarex.net.NetAddress;
import com.melrarex.vm.VM;

public final class Frame extends AbstractFrameControl implements Cloneable {
	public static final int MAX_PSDU_LENGTH = 127;
	/**
	 * An acknowledgement has the smallest PSDU: two bytes of frame control, one sequence number
	 * and two of FCS.
	 */
	public static final int MIN_PSDU_LENGTH = 5;
	/**
	 * One extra byte for the length prefix at index 0.
	 */
	public static final int MAX_BUFFER_LENGTH = MAX_PSDU_LENGTH + 1;
	public static final int MIN_BUFFER_LENGTH = MIN_PSDU_LENGTH + 1;
	public static final int ACK_BUFFER_LENGTH = MIN_BUFFER_LENGTH;
	/**
	 * Frame control 2, sequence number 1, two PAN ids of 2 each and two 64-bit addresses of 8 each
	 * add up to 23.
	 */
	public static final int MAX_HEADER_LENGTH = 23;
	/**
	 * Payload room left with the largest header and the FCS: 127 - 23 - 2 = 102 bytes.
	 */
	public static final int MIN_PAYLOAD_LENGTH = MAX_PSDU_LENGTH
			- MAX_HEADER_LENGTH - 2;
	public static final int OFFSET_LENGTH = 0;
	public static final int OFFSET_FC = 1;
	public static final int OFFSET_SN = 3;

	/**
	 * Buffer indexes of the optional header fields and the payload, or -1 when setOffsets found
	 * the field absent.
	 */
	protected int offDestPanId;
	protected int offDestAddr;
	protected int offSrcPanId;
	protected int offSrcAddr;
	protected int offPayload;
	/**
	 * Index 0 is the length byte, so PSDU byte i sits at index i + 1 and the FCS ends at index
	 * length.
	 */
	protected byte[] buffer;

	protected int ed = -1;
	protected int lqi = -1;
	protected long timestamp;
	protected boolean dataPending;

	/**
	 * The length byte is zero and the offsets are 0 rather than -1 until decode runs on a filled
	 * buffer.
	 */
	public Frame() {
		buffer = new byte[MAX_BUFFER_LENGTH];
	}

	public Frame(FrameControl fc) {
		this(fc.getValue());
	}

	/**
	 * The frame control goes into the buffer before setOffsets, which lays out fields from it. A
	 * non-ack frame gets length offPayload + 1, which is the header bytes (offPayload - 1) plus
	 * the FCS, so its payload is empty; with 16-bit addresses inside one PAN, offPayload is 10 and
	 * the length 11.
	 */
	public Frame(int fc) {
		buffer = new byte[MAX_BUFFER_LENGTH];
		setFrameControlInt(fc);
		setOffsets();
		if (isAck()) {
			setLength(MIN_PSDU_LENGTH);
		} else {
			setLength(offPayload + 1);
		}
	}

	/**
	 * Keeps the caller's array rather than copying it, so later writes on either side are shared;
	 * decode rejects a length byte outside 5..127.
	 */
	public Frame(byte[] buffer) {
		if (buffer == null || buffer.length < MIN_BUFFER_LENGTH) {
			throw new IllegalArgumentException();
		}
		this.buffer = buffer;
		decode();
	}

	@Override
	public Frame clone() {
		try {
			// super.clone copies the offsets and metadata; the buffer is copied separately so the
			// clone's bytes are independent.
			Frame clone = (Frame) super.clone();
			clone.buffer = buffer.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Copies as many bytes as this buffer holds, so src's buffer must be at least that long;
	 * offsets are taken over rather than recomputed.
	 */
	public void copyFrom(Frame src) {
		System.arraycopy(src.buffer, 0, buffer, 0, buffer.length);
		dataPending = src.dataPending;
		ed = src.ed;
		lqi = src.lqi;
		offDestAddr = src.offDestAddr;
		offDestPanId = src.offDestPanId;
		offPayload = src.offPayload;
		offSrcAddr = src.offSrcAddr;
		offSrcPanId = src.offSrcPanId;
		timestamp = src.timestamp;
	}

	@Override
	public int getFrameControlInt() {
		return DataHelper.getU16LE(buffer, Frame.OFFSET_FC);
	}

	public FrameControl getFrameControl() {
		return new FrameControl(getFrameControlInt());
	}

	private void setFrameControlInt(int fc) {
		DataHelper.set16LE(buffer, Frame.OFFSET_FC, fc);
	}

	/**
	 * Recomputes offsets from the buffer's current bytes, so it is needed whenever the buffer has
	 * been filled or overwritten from outside.
	 */
	public void decode() {
		int length = buffer[OFFSET_LENGTH] & 0xFF;
		if (length > MAX_PSDU_LENGTH || length < MIN_PSDU_LENGTH) {
			throw new IllegalArgumentException();
		}
		setOffsets();
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Fields follow one another from index 4, right after the sequence number. Example: 16-bit
	 * destination and source with the intra-PAN bit set give dest PAN 4, dest address 6, a source
	 * PAN shared with the dest PAN, source address 8 and payload 10.
	 */
	private void setOffsets() {
		offDestPanId = -1;
		offDestAddr = -1;
		offSrcPanId = -1;
		offSrcAddr = -1;
		offPayload = -1;
		// Acks carry no addressing or payload, so every offset stays -1 and payload access throws
		// IllegalStateException.
		if (isAck())
			return;

		int off = OFFSET_SN + 1;

		// set dest addressing fields
		switch (getDestAddrMode()) {
		// A destination mode other than 64- or 16-bit leaves both destination offsets at -1.
		case DST_ADDR_64:
			offDestPanId = off;
			off += 2;
			offDestAddr = off;
			off += 8;
			break;
		case DST_ADDR_16:
			offDestPanId = off;
			off += 2;
			offDestAddr = off;
			off += 2;
			break;
		}

		// set src addressing fields
		if (isIntraPAN()) {
			// no src pan id present
			offSrcPanId = offDestPanId;
		} else if (!isSrcAddrMode(SRC_ADDR_NONE)) {
			// A separate source PAN id is present only when the frame is not intra-PAN and a
			// source address exists.
			offSrcPanId = off;
			off += 2;
		}
		switch (getSrcAddrMode()) {
		case SRC_ADDR_64:
			offSrcAddr = off;
			off += 8;
			break;
		case SRC_ADDR_16:
			offSrcAddr = off;
			off += 2;
			break;
		}
		// Whatever follows the last address field is payload.
		offPayload = off;
	}

	/**
	 * Width follows the destination mode: 16-bit reads two little-endian bytes, otherwise eight.
	 */
	public long getDestAddr() {
		if (offDestAddr == -1)
			throw new IllegalStateException();
		if (isDestAddrMode(DST_ADDR_16)) {
			return DataHelper.getU16LE(buffer, offDestAddr);
		}
		return DataHelper.get64LE(buffer, offDestAddr);
	}

	/**
	 * A 16-bit field accepts only 0..65535; a 64-bit field takes any long.
	 */
	public void setDestAddr(long value) {
		if (offDestAddr == -1)
			throw new IllegalStateException();
		if (isDestAddrMode(DST_ADDR_16)) {
			if (value > 65535 || value < 0)
				throw new IllegalArgumentException();
			DataHelper.set16LE(buffer, offDestAddr, (int) value);
		} else {
			DataHelper.set64LE(buffer, offDestAddr, value);
		}
	}

	public long getSrcAddr() {
		if (offSrcAddr == -1)
			throw new IllegalStateException();
		if (isSrcAddrMode(SRC_ADDR_16)) {
			return DataHelper.getU16LE(buffer, offSrcAddr);
		}
		return DataHelper.get64LE(buffer, offSrcAddr);
	}

	public void setSrcAddr(long value) {
		if (offSrcAddr == -1)
			throw new IllegalStateException();
		if (isSrcAddrMode(SRC_ADDR_16)) {
			if (value > 65535 || value < 0)
				throw new IllegalArgumentException();
			DataHelper.set16LE(buffer, offSrcAddr, (int) value);
		} else {
			DataHelper.set64LE(buffer, offSrcAddr, value);
		}
	}

	public int getDestPanId() {
		if (offDestPanId == -1)
			throw new IllegalStateException();
		return DataHelper.getU16LE(buffer, offDestPanId);
	}

	public void setDestPanId(int value) {
		if (offDestPanId == -1)
			throw new IllegalStateException();
		DataHelper.set16LE(buffer, offDestPanId, value);
	}

	public int getSrcPanId() {
		if (offSrcPanId == -1)
			throw new IllegalStateException();
		return DataHelper.getU16LE(buffer, offSrcPanId);
	}

	public void setSrcPanId(int value) {
		if (offSrcPanId == -1)
			throw new IllegalStateException();
		DataHelper.set16LE(buffer, offSrcPanId, value);
	}

	/**
	 * Masked to 0..255 since the byte is signed.
	 */
	public int getSequenceNumber() {
		return buffer[OFFSET_SN] & 0xFF;
	}

	/**
	 * Length = payload + payload offset + 1; with offset 10 and 20 payload bytes the length byte
	 * becomes 31. Shrinking is allowed, and setLength still enforces 5..127.
	 */
	public void setPayloadLength(int len) {
		if (len > getMaxPayloadLength())
			throw new IllegalArgumentException();
		setLength(len + getPayloadOffset() + 1);
	}

	/**
	 * Only grows the payload; a longer current payload is left untouched.
	 */
	public void setMinPayloadLength(int len) {
		if (len > getMaxPayloadLength())
			throw new IllegalArgumentException();
		if (getPayloadLength() < len) {
			setLength(len + getPayloadOffset() + 1);
		}
	}

	/**
	 * The copy includes the length byte and the FCS bytes.
	 */
	public byte[] getBytes() {
		// + 1, because of the LENGTH field
		byte[] data = new byte[getLength() + 1];
		System.arraycopy(buffer, 0, data, 0, data.length);
		return data;
	}

	public int getPayloadAt(int offset) {
		if (offset >= getPayloadLength())
			throw new IllegalArgumentException();
		return buffer[getPayloadOffset() + offset] & 0xFF;
	}

	public byte[] getPayload() {
		int len = getPayloadLength();
		byte[] payload = new byte[len];
		System.arraycopy(buffer, getPayloadOffset(), payload, 0, len);
		return payload;
	}

	public byte[] getPayload(int offset) {
		return getPayload(offset, getPayloadLength() - offset);
	}

	public byte[] getPayload(int offset, int len) {
		byte[] payload = new byte[len];
		getPayload(offset, payload, 0, len);
		return payload;
	}

	/**
	 * OR-ing the three values sets the sign bit if any of them is negative, so one test rejects
	 * all negatives; the parameter buffer shadows the field, hence this.buffer as the source.
	 */
	public void getPayload(int offset, byte[] buffer, int off, int len) {
		int payloadLen = getPayloadLength();
		if (((offset | off | len) < 0) || (payloadLen - offset < len)) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(this.buffer, getPayloadOffset() + offset, buffer, off,
				len);
	}

	public void setPayloadAt(int offset, int b) {
		if (getPayloadLength() - offset < 1)
			throw new IllegalArgumentException();
		buffer[getPayloadOffset() + offset] = (byte) b;
	}

	public void setPayloadAt(int offset, byte[] b) {
		setPayloadAt(offset, b, 0, b.length);
	}

	/**
	 * Copies only when VM.checkArrayParams returns true and never grows the payload, so the range
	 * must fit inside the current payload length.
	 */
	public void setPayloadAt(int offset, byte[] b, int off, int len) {
		if (VM.checkArrayParams(b, off, len)) {
			if (len > getPayloadLength() - offset)
				throw new IllegalArgumentException();
			System.arraycopy(b, off, buffer, getPayloadOffset() + offset, len);
		}
	}

	/**
	 * Resizes the payload to exactly len before copying, so old payload bytes beyond len are
	 * dropped.
	 */
	public void setPayload(byte[] b, int off, int len) {
		if (VM.checkArrayParams(b, off, len)) {
			setPayloadLength(len);
			System.arraycopy(b, off, buffer, getPayloadOffset(), len);
		}
	}

	public void setPayload(byte[] b) {
		setPayload(b, 0, b.length);
	}

	/**
	 * Returns an energy detection value or -1 if no such value is available.
	 * 
	 * @return energy detection value
	 */
	public int getED() {
		return ed;
	}

	public void setED(int ed) {
		this.ed = ed;
	}

	/**
	 * Returns a link quality indicator value or -1 if no such value is
	 * available.
	 * 
	 * @return lqi value
	 */
	public int getLQI() {
		return lqi;
	}

	public void setLQI(int lqi) {
		this.lqi = lqi;
	}

	/**
	 * The maximum is 127 minus the header bytes (offPayload - 1) minus 2 FCS bytes; with offset 10
	 * that is 116.
	 */
	public int getMaxPayloadLength() {
		return MAX_PSDU_LENGTH - getPayloadOffset() - 1;
	}

	public int getPayloadLength() {
		return getLength() - getPayloadOffset() - 1;
	}

	public int getLength() {
		return buffer[OFFSET_LENGTH] & 0xFF;
	}

	/**
	 * Every length change passes through here, which keeps the length byte within 5..127.
	 */
	private void setLength(int len) {
		if (len < MIN_PSDU_LENGTH || len > MAX_PSDU_LENGTH)
			throw new IllegalArgumentException();
		buffer[OFFSET_LENGTH] = (byte) len;
	}

	/**
	 * Only the low 8 bits are stored, so 300 becomes 44.
	 */
	public void setSequenceNumber(int sn) {
		buffer[OFFSET_SN] = (byte) sn;
	}

	/**
	 * The FCS occupies the last two PSDU bytes at indexes length - 1 and length, so set the final
	 * length first.
	 */
	public void setFCS(int fcs) {
		DataHelper.set16LE(buffer, getLength() - 1, fcs);
	}

	public int getFCS() {
		return DataHelper.getU16LE(buffer, getLength() - 1);
	}

	/**
	 * Returns the calculated FCS of the received frame. If the FCS of the
	 * received frame is ok, it will be equal to the value returned by
	 * <code>getFCS()</code>.
	 * 
	 * @return calculated FCS
	 * @see #getFCS()
	 */
	public int calcFCS() {
		// Covers frame control through the end of the payload: length - 2 bytes starting at index
		// 1.
		return (CRC16.computeReverse(CRC16.POLY_CCITT_REVERSE, buffer, OFFSET_FC,
				getLength() - 2, 0));
	}

	/**
	 * Check if the FCS of the received frame is ok
	 * 
	 * @return true if the FCS of the received frame is ok, false otherwise
	 */
	public boolean isFCSValid() {
		// Runs the CRC over the whole PSDU including the received FCS; a matching frame leaves a
		// remainder of zero.
		return (CRC16.computeReverse(CRC16.POLY_CCITT_REVERSE, buffer, OFFSET_FC, getLength(),
				0) == 0);
	}

	/**
	 * Throws for acks and for any frame whose layout has no payload offset.
	 */
	public int getPayloadOffset() {
		if (offPayload == -1)
			throw new IllegalStateException();
		return offPayload;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isDataPending() {
		return dataPending;
	}

	public void setDataPending(boolean dataPending) {
		this.dataPending = dataPending;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String type = "?";
		// Type codes 0 to 3 map to names; anything else prints as '?'.
		switch (getType()) {
		case 0:
			type = "beacon";
			break;
		case 1:
			type = "data";
			break;
		case 2:
			type = "ack";
			break;
		case 3:
			type = "cmd";
			break;
		}
		sb.append(type).append(' ');
		sb.append(getLength()).append('B').append(' ');
		sb.append(getSequenceNumber()).append(' ');

		// no further information for ack
		if (!isAck()) {
			// Absent fields print as '?'; the hex width of an address follows its 64-bit or 16-bit
			// mode.
			sb.append('[');
			sb.append((offSrcPanId == -1 ? '?' : NetAddress.toHexString(
					getSrcPanId(), 2, ':')));
			sb.append(" to ");
			sb.append((offDestPanId == -1 ? '?' : NetAddress.toHexString(
					getDestPanId(), 2, ':')));
			sb.append(' ');
			sb.append((offSrcAddr == -1 ? '?' : Address.toHexString(
					getSrcAddr(), (isSrcAddrMode(SRC_ADDR_64) ? 8 : 2),
					':')));
			sb.append(" to ");
			sb.append((offDestAddr == -1 ? '?' : Address.toHexString(
					getDestAddr(), (isDestAddrMode(DST_ADDR_64) ? 8 : 2),
					':')));
			sb.append(']');

			sb.append(' ');
			sb.append('[');
			if (offPayload != -1) {
				int payloadLen = getPayloadLength();
				if (payloadLen > 0) {
					// Prints payload bytes in hex separated by spaces, with the last byte outside
					// the loop so no trailing space is left.
					int a = offPayload;
					for (int b = offPayload + payloadLen - 1; a < b; a++) {
						sb.append(Integer.toHexString(buffer[a] & 0xFF));
						sb.append(' ');
					}
					sb.append(Integer.toHexString(buffer[a] & 0xFF));
				}
			} else {
				sb.append('?');
			}
			sb.append(']');
		}

		sb.append(' ');
		sb.append('[');
		// Shows the stored FCS next to the computed one, so a mismatch is visible.
		sb.append(getFCS()).append(' ');
		sb.append(calcFCS());
		sb.append(']');

		sb.append(' ');
		sb.append('[');
		sb.append(getED()).append(' ');
		sb.append(getLQI()).append(' ');
		sb.append(getTimestamp());
		sb.append(']');
		return sb.toString();
	}
}
