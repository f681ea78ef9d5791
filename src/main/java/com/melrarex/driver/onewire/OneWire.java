package com.melrarex.driver.onewire;

import com.melrarex.driver.DeviceDriver;

/**
 * The Dallas 1-Wire interface.
 * <p>
 * Reference documents:
 * <ul>
 * <li>1-Wire Search Algorithm, Application Note AN162
 * <li>AN937: Book of iButton Standards
 * <li>Application Note AN-214, Guidelines For Reliable Long Line 1-Wire
 * Networks
 * </ul>
 */
public interface OneWire extends DeviceDriver {

	/** Speed in normal mode (Standard Mode). */
	public static final int SPEED_NORMAL = 0;

	/** Speed in overdrive mode. */
	public static final int SPEED_OVERDRIVE = 1;

	/**
	 * Opens (initializes) the 1-Wire connection.
	 * 
	 * @param speed
	 *            the speed for communicating with 1-Wire devices. This can be
	 *            either {@link #SPEED_NORMAL} or {@link #SPEED_OVERDRIVE}.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract void open(int speed) throws OneWireException;

	/**
	 * Indicates whether the device has been opened.
	 * 
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	@Override
	public abstract boolean isOpened() throws OneWireException;

	/**
	 * Closes the 1-Wire connection.
	 * 
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	@Override
	public abstract void close() throws OneWireException;

	/**
	 * Changes the speed for communicating with 1-Wire devices.
	 * <p>
	 * {@code setSpeed(SPEED_OVERDRIVE)} forces the selected 1-Wire devices into
	 * Overdrive Mode. {@code setSpeed(SPEED_NORMAL)} changes selected 1-Wire
	 * devices to Standard Mode.
	 * 
	 * @param speed
	 *            the speed for communicating with 1-Wire devices. This can be
	 *            either {@link #SPEED_NORMAL} or {@link #SPEED_OVERDRIVE}.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract void setSpeed(int speed) throws OneWireException;

	/**
	 * Resets all 1-Wire device.
	 * 
	 * @return Presence-detect cycle.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract int reset() throws OneWireException;

	/**
	 * Reads one byte from the 1-Wire connection.
	 * 
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract int read() throws OneWireException;

	/**
	 * Reads bytes from the 1-Wire connection.
	 * 
	 * @param buffer
	 *            the array where the bytes are to be stored.
	 * @param offset
	 *            the offset into the array <code>buffer</code> where the bytes
	 *            are to be stored.
	 * @param length
	 *            the maximum number of bytes that can be read.
	 * @return the number of bytes read.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract int read(byte[] buffer, int offset, int length)
			throws OneWireException;

	/**
	 * Reads bytes from the 1-Wire connection.
	 * 
	 * @param buffer
	 *            the array where the bytes are to be stored.
	 * @return the number of bytes read.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract int read(byte[] buffer) throws OneWireException;

	/**
	 * Writes one byte to the 1-Wire connection.
	 * 
	 * @param value
	 *            the byte to write.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract void write(int value) throws OneWireException;

	/**
	 * Writes bytes to the 1-Wire connection.
	 * 
	 * @param buffer
	 *            the source array containing the bytes to write.
	 * @param offset
	 *            the offset into the source array <code>buffer</code> of the
	 *            first byte to write.
	 * @param length
	 *            the number of bytes to write.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract void write(byte[] buffer, int offset, int length)
			throws OneWireException;

	/**
	 * Writes bytes to the 1-Wire connection.
	 * 
	 * @param buffer
	 *            the source array containing the bytes to write.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract void write(byte[] buffer) throws OneWireException;

	/**
	 * Writes and then reads one byte using the 1-Wire connection.
	 * 
	 * @param value
	 *            the byte to write.
	 * @return the returned data byte.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract int writeRead(int value) throws OneWireException;

	/**
	 * Writes bytes to the 1-Wire connection and reads bytes from the 1-Wire
	 * connection.
	 * 
	 * @param writeBuffer
	 *            the source array containing the bytes to write.
	 * @param readBuffer
	 *            the sink array to be filled with read bytes.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract void writeRead(byte[] writeBuffer, byte[] readBuffer)
			throws OneWireException;

	/**
	 * Writes bytes to the 1-Wire connection and reads bytes from the 1-Wire
	 * connection.
	 * 
	 * @param writeBuffer
	 *            the source array containing the bytes to write.
	 * @param writeOffset
	 *            the offset into the source array <code>writeBuffer</code> of
	 *            the first byte to send.
	 * @param readBuffer
	 *            the sink array to be filled with read bytes.
	 * @param readOffset
	 *            the offset into the sink array <code>readBuffer</code> where
	 *            the first byte that was read is to be stored.
	 * @param length
	 *            the number of bytes to write and read.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract void writeRead(byte[] writeBuffer, int writeOffset,
			byte[] readBuffer, int readOffset, int length)
			throws OneWireException;

	/**
	 * Enables the strong pullup instead of the weak pullup during write
	 * operations.
	 * <p>
	 * This is required for using devices which need an extra power supply.
	 * 
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public abstract void setStrongPullUpAfterWrite() throws OneWireException;

	/**
	 * Search for all 1-Wire devices present.
	 * <p>
	 * A single 1-Wire device has a 64 bit address, called the ROM code.
	 * 
	 * @param rom
	 *            the array receiving the ROM codes found; must not be
	 *            {@code null} or empty.
	 * @return the result of the search.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public int searchROM(long[] rom) throws OneWireException;

}
