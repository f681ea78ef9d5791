package com.melrarex.radio;

import com.melrarex.driver.DriverException;

/**
 * Exception for radio specific errors.
 */
public class RadioDriverException extends DriverException {

	/**
	 * Error codes carried in the DriverException base class.
	 */
	public static final int ERROR_NO_ACK = 1;
	public static final int ERROR_CHANNEL_BUSY = 2;

	/**
	 * Creates a new instance of <code>RadioDriverException</code> without
	 * detail message.
	 * 
	 * @param errCode
	 *            Error code
	 */
	public RadioDriverException(int errCode) {
		super(errCode);
	}

	/**
	 * Constructs an instance of <code>RadioDriverException</code> with the
	 * specified detail message.
	 * 
	 * @param errCode
	 *            Error code
	 * @param msg
	 *            The detail message.
	 */
	public RadioDriverException(int errCode, String msg) {
		// The message goes to the superclass along with the code.
		super(errCode, msg);
	}

	/**
	 * Constructs an instance of <code>RadioDriverException</code> with a
	 * specific cause.
	 * 
	 * @param cause
	 *            Cause of the exception
	 */
	public RadioDriverException(Throwable cause) {
		// Wraps a lower-level failure; no error code is given here.
		super(cause);
	}

}
