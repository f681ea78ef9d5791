/*
 * Socket errors, such as binding a port already in use or using a closed socket, reported as an
 * IOException.
 */
package com.melrarex.net.lowpan;

import java.io.IOException;

/**
 * Exception für konkrete Netzwerkverbindungsfehler
 */
public class SocketException extends IOException {

	public SocketException() {
	}

	public SocketException(String s) {
		super(s);
	}
}
