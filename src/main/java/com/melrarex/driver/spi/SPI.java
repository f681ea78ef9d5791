/*
 * Defines the SPI device contract: open a port with a bit order and clock mode, and lock or unlock
 * the bus. It also moves single bytes or buffer ranges in either or both directions, and exposes
 * the bus as streams.
 */
package com.melrarex.driver.spi;

import com.melrarex.driver.DeviceDriver;

import java.io.InputStream;
import java.io.OutputStream;

public interface SPI extends DeviceDriver
{

	public static final int BIT_ORDER_MSB_FIRST = 0;
	public static final int BIT_ORDER_LSB_FIRST = 1;

	/**
	 * These values follow the standard SPI mode numbering, 0 to 3, each pairing a clock polarity
	 * with a clock phase.
	 */
	public static final int MODE_CPOL_0_CPHA_0 = 0;
	public static final int MODE_CPOL_0_CPHA_1 = 1;
	public static final int MODE_CPOL_1_CPHA_0 = 2;
	public static final int MODE_CPOL_1_CPHA_1 = 3;

	public void open(int port, int bitOrder, int mode) throws SPIException;

	public boolean isOpened() throws SPIException;

	public void close() throws SPIException;

	public void acquireLock() throws SPIException;

	public void releaseLock() throws SPIException;

	public int read() throws SPIException;

	public int read(byte[] buf) throws SPIException;

	public int read(byte[] buf, int offset, int count) throws SPIException;

	public void write(int b) throws SPIException;

	public void write(byte[] buf) throws SPIException;

	public void write(byte[] buf, int offset, int count) throws SPIException;

	public int writeRead(int b) throws SPIException;

	/**
	 * This is the whole-array exchange; NativeSPI takes its count from writeBuf.
	 */
	public void writeRead(byte[] writeBuf, byte[] readBuf) throws SPIException;

	public void writeRead(byte[] writeBuf, int writeOffset, byte[] readBuf, int readOffset, int count) throws SPIException;

	public InputStream getInputStream() throws SPIException;

	public OutputStream getOutputStream() throws SPIException;

}
