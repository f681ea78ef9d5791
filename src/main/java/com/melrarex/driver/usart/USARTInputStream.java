/*
 * Adapts a USART to InputStream, rewrapping each USARTException as the cause of an IOException;
 * the inherited close leaves the USART open.
 */
package com.melrarex.driver.usart;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

class USARTInputStream extends InputStream {

	private USART usart;

	public USARTInputStream(USART usart) {
		this.usart = usart;
	}

	@Override
	public int read() throws IOException {
		try {
			return usart.read();
		} catch (USARTException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			int read = usart.read(b, off, len);
			// A zero-byte read is reported as a timeout; with a 500 ms receive timeout the message
			// reads "Timeout: 500".
			if (read == 0) {
				throw new InterruptedIOException("Timeout: "
						+ usart.getReceiveTimeout());
			}
			return read;
		} catch (USARTException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int available() throws IOException {
		try {
			return usart.available();
		} catch (USARTException e) {
			throw new IOException(e);
		}
	}
}
