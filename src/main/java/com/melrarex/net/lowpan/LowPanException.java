package com.melrarex.net.lowpan;

import java.io.IOException;

/**
 * Exception für Netzwerk Fehler im LowPAN Stack
 */
public class LowPanException extends IOException {

	/**
	 * Carries no message; the string constructor is used for native error codes.
	 */
	public LowPanException() {
	}

	public LowPanException(String s) {
		super(s);
	}
}
