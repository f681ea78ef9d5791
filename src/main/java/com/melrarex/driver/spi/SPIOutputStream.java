/*
 * Adapts an SPI instance to OutputStream, forwarding single-byte and buffer writes and rethrowing
 * any SPIException as an IOException with it as the cause.
 */
package com.melrarex.driver.spi;

import java.io.IOException;
import java.io.OutputStream;

class SPIOutputStream extends OutputStream {

	public SPI spi;

	public SPIOutputStream(SPI spi) {
		this.spi = spi;
	}

	public void write(int b) throws IOException {
		try
		{
			spi.write(b);
		}
		catch (SPIException e)
		{
			throw new IOException(e);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		try
		{
			spi.write(b, off, len);
		}
		catch (SPIException e)
		{
			throw new IOException(e);
		}
	}

}
