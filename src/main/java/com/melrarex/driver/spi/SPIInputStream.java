/*
 * Adapts an SPI instance to InputStream, forwarding single-byte and buffer reads and rethrowing
 * any SPIException as an IOException with it as the cause.
 */
package com.melrarex.driver.spi;

import java.io.IOException;
import java.io.InputStream;

class SPIInputStream extends InputStream {

	private SPI spi;

	public SPIInputStream(SPI spi) {
		this.spi = spi;
	}

	public int read() throws IOException {
		try
		{
			return spi.read();
		}
		catch (SPIException e)
		{
			throw new IOException(e);
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		try
		{
			return spi.read(b, off, len);
		}
		catch (SPIException e)
		{
			throw new IOException(e);
		}
	}

}
