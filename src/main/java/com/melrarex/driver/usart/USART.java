package com.melrarex.driver.usart;

import com.melrarex.driver.DeviceDriver;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device contract; the constants are the values that USARTParams accepts for data bits,
 * stop bits and parity.
 */
public interface USART extends DeviceDriver {

	public static final int DATA_BITS_5 = 5;
	public static final int DATA_BITS_6 = 6;
	public static final int DATA_BITS_7 = 7;
	public static final int DATA_BITS_8 = 8;

	public static final int STOP_BITS_1 = 1;
	public static final int STOP_BITS_2 = 2;

	public static final int PARITY_NONE = 0;
	/**
	 * There is no constant for the value 1, although USARTParams.setParity still accepts it.
	 */
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_ODD = 3;


	/**
	 * Opens the USART interface with the specified parameters. The parameter
	 * <code>params</code> is used to configure the baudrate as well as other
	 * communication parameters.
	 * 
	 * @param params
	 *            communication parameters
	 * @throws USARTException
	 * @throws IllegalArgumentException
	 *             if the parameter <code>params</code> is <code>null</code>.
	 */
	public void open(USARTParams params) throws USARTException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpened() throws USARTException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws USARTException;

	/**
	 * Reads 1 byte from the device. If no data is available this method blocks
	 * the calling thread for a specific amount of time until either data is
	 * available or a timeout has occurred.
	 * 
	 * @return value of byte read from device
	 * @throws USARTException
	 */
	public int read() throws USARTException;

	/**
	 * Reads data from the device. If no data is available this method blocks
	 * the calling thread for a specific amount of time until either data is
	 * available or a timeout has occurred. However, this method doesn't block
	 * until <code>buffer</code> has been completely filled. The method
	 * returns as fast as data is available, but still blocks the calling thread
	 * for the defined timeout period if no data is available.
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @return number of bytes actually read.
	 * @throws USARTException
	 */
	public int read(byte[] buffer, int offset, int length) throws USARTException;

	/**
	 * Reads data from the device. If no data is available this method blocks
	 * the calling thread for a specific amount of time until either data is
	 * available or a timeout has occurred. However, this method doesn't block
	 * until <code>buffer</code> has been completely filled. The method
	 * returns as fast as data is available, but still blocks the calling thread
	 * for the defined timeout period if no data is available.
	 * 
	 * @see #read(byte[], int, int)
	 * @param buffer
	 * @return number of bytes actually read.
	 * @throws USARTException
	 */
	public int read(byte[] buffer) throws USARTException;

	/**
	 * Reads data from the device until either <code>buffer</code> is filled or
	 * a timeout error occurred. This method block the calling thread for a
	 * specific amount of time until enough data is available. If the amount of
	 * data read is less than the defined buffer size no error is reported.
	 * This situation is usually caused by a timeout and is not considered to be
	 * an error condition.
	 * 
	 * @see #read(byte[], int, int)
	 * @param buffer
	 * @return number of bytes actually read.
	 */
	public int readFully(byte[] buffer) throws USARTException;

	/**
	 * Reads data from the device until either <code>buffer</code> is filled or
	 * a timeout error occurred. This method block the calling thread for a
	 * specific amount of time until enough data is available. If the amount of
	 * data read is less than the defined buffer size no error is reported.
	 * This situation is usually caused by a timeout and is not considered to be
	 * an error condition.
	 * 
	 * @see #read(byte[], int, int)
	 * @param buffer
	 * @param offset
	 * @param length
	 * @return number of bytes actually read.
	 */
	public int readFully(byte[] buffer, int offset, int length)
			throws USARTException;

	/**
	 * Writes data to the device. If no buffer space is available this method
	 * blocks the calling thread for a specific amount of time until either
	 * there is more buffer space available or a timeout has occurred.
	 * 
	 * @param data
	 *            8-bit integer to be written into transmit buffer
	 * @throws USARTException
	 */
	public void write(int data) throws USARTException;

	/**
	 * Writes data to the device. If no buffer space is available this method
	 * blocks the calling thread for a specific amount of time until either
	 * there is more buffer space available or a timeout has occurred. This
	 * method blocks until <code>buffer</code> has been completely written into
	 * the transmit buffer.
	 * 
	 * @param buffer
	 *            The buffer to be written.
	 * @param offset
	 *            Buffer offset
	 * @param length
	 *            Number of bytes written
	 * @throws USARTException
	 */
	public void write(byte[] buffer, int offset, int length)
			throws USARTException;

	/**
	 * Writes data to the device. If no buffer space is available this method
	 * blocks the calling thread for a specific amount of time until either
	 * there is more buffer space available or a timeout has occurred. This
	 * method blocks until <code>buffer</code> has been completely written into
	 * the transmit buffer.
	 * 
	 * @param buffer
	 *            The buffer to be written.
	 * @throws USARTException
	 */
	public void write(byte[] buffer) throws USARTException;

	/**
	 * Waits until the transmit buffer is empty and data has been sent.
	 * 
	 * @throws USARTException
	 */
	public void flush() throws USARTException;

	/**
	 * Returns the number of bytes that can be read from this interface without
	 * blocking the calling thread.
	 * 
	 * @return the number of bytes that can be read from this interface without
	 *         blocking caller
	 * @throws USARTException
	 */
	public int available() throws USARTException;

	/**
	 * Returns the number of bytes that can be written from this interface
	 * without blocking the calling thread.
	 * 
	 * @return the number of bytes that can be written from this interface
	 *         without blocking caller
	 * @throws USARTException
	 */
	public int pending() throws USARTException;

	/**
	 * Returns an <code>InputStream</code> for reading data from this
	 * interface.
	 * 
	 * @return an input stream for reading data from this interface.
	 * @throws USARTException
	 */
	public InputStream getInputStream() throws USARTException;

	/**
	 * Returns an <code>OutputStream</code> for writing data to this
	 * interface.
	 * 
	 * @return an output stream for writing data to this interface.
	 * @throws USARTException
	 */
	public OutputStream getOutputStream() throws USARTException;

	/**
	 * Sets the timeout value (milliseconds) for blocking read operations
	 * on an input stream. A negative value defines an infinite timeout period.
	 * 
	 * @param timeout
	 *            timeout value (milliseconds)
	 * @throws USARTException
	 */
	public void setReceiveTimeout(int timeout) throws USARTException;

	/**
	 * Returns the current timeout value for read operations on an input stream.
	 * 
	 * @return timeout value (milliseconds)
	 * @throws USARTException
	 */
	public int getReceiveTimeout() throws USARTException;
}
