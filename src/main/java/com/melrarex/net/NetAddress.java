/*
 * Holds a network address as a raw byte array and converts between that array and hex text, either
 * plain or with colon-separated groups. The string constructor sizes the buffer first, then fills
 * it one group at a time through appendParts. appendParts returns how many bytes it wrote, so the
 * next group starts right after them. toString, equals and hashCode all work on the byte contents,
 * so two addresses with the same bytes compare equal.
 */
package com.melrarex.net;

public class NetAddress {
	protected byte[] addrBuffer;

	public NetAddress(byte[] addrBuf) {
		if (addrBuf == null) {
			throw new IllegalArgumentException();
		}
		this.addrBuffer = addrBuf;
	}

	public NetAddress(int size) {
		this.addrBuffer = new byte[size];
	}

	public NetAddress(String addrString) {
		int numParts = countChar(addrString, ':');
		int numBytes = 0;
		if (numParts == 0) {
			// Without colons the whole string is one group, and an odd digit count rounds up:
			// "abc" has 3 digits and gives 2 bytes.
			numBytes = (addrString.length() & 1) != 0 ? (addrString.length() >>> 1) + 1 : (addrString.length() >>> 1);
			addrBuffer = new byte[numBytes];
			appendParts(addrString, 0);
		} else {
			// Each group counts its own bytes, rounding odd digit counts up, so "01:02:03" gives 3
			// bytes and "1:2:3" also gives 3 bytes.
			numBytes = 0;
			for (int start = 0, end; start <= addrString.length(); start = end + 1) {
				end = addrString.indexOf(':', start);
				if (end == -1) {
					end = addrString.length();
				}
				numBytes += (end - start + 1) >>> 1;
			}
			addrBuffer = new byte[numBytes];
			int offset = 0;
			int bufOffset = 0;
			int next = 0;
			for (int i = 0; i < numParts + 1; i++) {
				next = addrString.indexOf(':', offset);
				if (next == -1) {
					next = addrString.length();
				}
				// bufOffset grows by the bytes each group wrote, so "01:2" writes one byte at
				// index 0 and the next at index 1.
				bufOffset += appendParts(addrString.substring(offset, next), bufOffset);
				offset = next + 1;
			}
		}
	}

	private int appendParts(String addrString, int offset) {
		// A leading zero makes the digit count even so that each pair parses as one byte; "abc"
		// becomes "0abc" and yields 0x0A, 0xBC.
		if ((addrString.length() & 1) != 0)
			addrString = '0' + addrString;

		int newOffset = 0;
		int len = addrString.length();
		for (int i = 0; i < len; i += 2) {
			String tmp = addrString.substring(i, i + 2);
			addrBuffer[offset + (i >>> 1)] = (byte) Integer.parseInt(tmp, 16);
			newOffset++;
		}
		return newOffset;
	}

	public static int countChar(String input, char c) {
		int i = 0;
		int count = 0;
		int length = input.length();
		do {
			if (i >= length)
				break;
			if (c == input.charAt(i)) {
				count++;
			}
			i++;
		} while (true);
		return count;
	}

	protected static void appendHexPart(StringBuilder sb, int n, char seperator) {
		if (sb.length() > 0)
			sb.append(seperator);
		// Masking with 0xFF keeps negative bytes in 0..255, and a one-digit result gets a leading
		// zero, so every byte prints as two uppercase hex digits.
		String tmp = Integer.toHexString(n & 0xFF);
		if (tmp.length() == 1) {
			sb.append('0');
		}
		sb.append(tmp.toUpperCase());
	}

	public static String toHexString(byte[] buffer, int start, int stop, char delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < stop; i++) {
			appendHexPart(sb, buffer[i] & 0xFF, delimiter);
		}
		return sb.toString();
	}

	public static String toHexString(long value, int length, char delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int i = length - 1; i >= 0; i--) {
			// Bytes are taken most significant first: value 0x1234 with length 2 and ':' gives
			// "12:34".
			appendHexPart(sb, (int) (value >> 8 * i) & 0xFF, delimiter);
		}
		return sb.toString();
	}

	public byte[] getBytes() {
		return getBytes(false);
	}

	public byte[] getBytes(boolean reverse) {
		if (reverse) {
			// Both branches hand out a fresh array, so changing the result does not touch
			// addrBuffer.
			byte[] tmpAddr = addrBuffer.clone();
			int i = 0;
			int j = tmpAddr.length - 1;
			while (j > i) {
				byte b = tmpAddr[j];
				tmpAddr[j] = tmpAddr[i];
				tmpAddr[i] = b;
				i++;
				j--;
			}
			return tmpAddr;
		}
		return addrBuffer.clone();
	}

	public String toString() {
		return toHexString(addrBuffer, 0, addrBuffer.length, ':');
	}

	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof NetAddress) {
			NetAddress addr = (NetAddress) o;
			result = addr.addrBuffer.length == this.addrBuffer.length;
			if (result) {
				for (int i = 0; i < this.addrBuffer.length; i++) {
					if (addr.addrBuffer[i] != this.addrBuffer[i]) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	public int hashCode() {
		int result = 1;
		byte[] buffer = addrBuffer;
		for (int i = 0, imax = buffer.length; i < imax; i++) {
			int element = buffer[i];
			// Bytes enter as signed values, the same values equals compares, so equal addresses
			// get equal hashes.
			result = 31 * result + element;
		}
		return result;
	}

	/**
	 * 
	 * @return number of bytes in the address
	 */
	public int size() {
		return addrBuffer.length;
	}
}
