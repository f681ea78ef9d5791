package com.melrarex.misc;

/**
 * Utility class to compute CRC-16 checksums for data array.
 */
public class CRC16 {
	/** CRC-16 CCITT polynome (1021H) */
	public static final int POLY_CCITT = 0x1021;
	/** CRC-16 CCITT polynome in reverse bitorder (8408H) */
	public static final int POLY_CCITT_REVERSE = 0x8408;

	/**
	 * Computes the CRC-16 checksum of data array using the given offset, length
	 * and polynome.
	 *
	 * @param crc
	 *            Initial CRC
	 * @param data
	 *            Bytes to be checksummed
	 * @param dataOffset
	 *            The offset of the bytes to be checksummed.
	 * @param dataLength
	 *            The length of the bytes to be checksummed.
	 * @param poly
	 *            The polynome to be used.
	 * @return The computed CRC-16 checksum.
	 */
	public static native int compute(int crc, byte[] data, int dataOffset,
			int dataLength, int poly);

	/**
	 * Computes the CRC-16 checksum of all data bytes and the given polynome.
	 *
	 * @param crc
	 *            Initial CRC
	 * @param data
	 *            Bytes to be checksummed
	 * @param poly
	 *            The polynome to be used.
	 * @return The computed CRC-16 checksum.
	 */
	public static int compute(int crc, byte[] data, int poly) {
		// Covers the whole array from index 0. Pair POLY_CCITT with compute and POLY_CCITT_REVERSE
		// with computeReverse; 0x8408 is 0x1021 with its 16 bits mirrored (0001000000100001
		// becomes 1000010000001000).
		return compute(crc, data, 0, data.length, poly);
	}

	/**
	 * Computes the CRC-16 checksum of data array using the given offset, length
	 * and polynome using a byte-reverse CRC-16 algorithm (polynome needs to be
	 * reversed as well).
	 *
	 * @param crc
	 *            Initial CRC
	 * @param data
	 *            Bytes to be checksummed
	 * @param off
	 *            The offset of the bytes to be checksummed.
	 * @param len
	 *            The length of the bytes to be checksummed.
	 * @param poly
	 *            The polynome to be used.
	 * @return The computed CRC-16 checksum.
	 */
	public static native int computeReverse(int crc,byte[] data, int off,
			int len, int poly);

	/**
	 * Computes the CRC-16 checksum of all data bytes using the polynome using a
	 * byte-reverse CRC-16 algorithm (polynome needs to be reversed as well).
	 *
	 * @param crc
	 *            Initial CRC
	 * @param data
	 *            Bytes to be checksummed
	 * @param poly
	 *            The polynome to be used.
	 * @return The computed CRC-16 checksum.
	 */
	public static int computeReverse(int crc,byte[] data, int poly) {
		// Same whole-array shortcut for the reversed algorithm; data.length is read here, so data
		// must not be null, and the polynome passed must already be bit-reversed.
		return computeReverse(crc, data, 0, data.length, poly);
	}

}
