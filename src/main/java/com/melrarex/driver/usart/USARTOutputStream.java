/*
 * Adapts a USART to OutputStream, passing each write and flush straight through and rewrapping
 * USARTException as the cause of an IOException; the inherited close leaves the USART open.
 */
package com.melrarex.driver.usart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream wrapper for the {@link com.melrarex.driver.usart.USART}
 * interface.
 * 
 */
class USARTOutputStream extends OutputStream {

	private USART usart;

	public USARTOutputStream(USART usart) {
		this.usart = usart;
	}

	@Override
	public void write(int b) throws IOException {
		try {
			// USART.write(int) takes b as an 8-bit value.
			usart.write(b);
		} catch (USARTException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			usart.write(b, off, len);
		} catch (USARTException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void flush() throws IOException {
		try {
			usart.flush();
		} catch (USARTException e) {
			throw new IOException(e);
		}
	}
}
