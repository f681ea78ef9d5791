package com.melrarex.net;

import com.melrarex.misc.DataHelper;

/**
 * Helpers for the textual forms of network addresses.
 */
public final class NetUtil {

	public static final String hexCharacters = "0123456789abcdef";

	private NetUtil() {
	}

	/**
	 * Writes a hex word of one to four digits as 16 bits, big-endian, at <code>off</code>.
	 */
	public static void convertToBytes(String hexWord, byte[] buf, int off) {
		// parseInt throws NumberFormatException on empty or non-hex text. Above 0xFFFF only the
		// low 16 bits are kept. Example: "fe80" writes FE 80.
		DataHelper.set16BE(buf, off, Integer.parseInt(hexWord, 16));
	}

	public static boolean isValidHexChar(char c) {
		// Lowercasing first makes uppercase hex digits valid too.
		return hexCharacters.indexOf(Character.toLowerCase(c)) >= 0;
	}
}
