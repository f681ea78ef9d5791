package com.melrarex.driver;

/**
 * A DriverException is thrown by a driver if something went wrong during the
 * execution of a method call.
 */
public class DriverException extends Exception {

	private int errorCode;

	/**
	 * Constructor
	 * 
	 * @param errorCode
	 *            Driver-specific error code.
	 */
	public DriverException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	/**
	 * Constructor
	 * 
	 * @param errorCode
	 *            Driver-specific error code.
	 * @param message
	 *            The detail message.
	 */
	public DriverException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor
	 * 
	 * @param cause
	 *            The cause of this exception.
	 */
	public DriverException(Throwable cause) {
		// With this constructor the error code stays 0.
		super(cause);
	}

	/**
	 * Returns an error code.
	 * 
	 * @return The error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns a String containing the detail message, if set, followed by the
	 * driver specific error code.
	 * 
	 * @return The detail message.
	 */
	@Override
	public String getMessage() {
		// Without a detail message the result is only "Error Code: n". Otherwise it is, for
		// example, "timeout; Error Code: 5".
		String msg = super.getMessage();
		if (msg == null) {
			msg = new String();
		} else {
			msg = msg + "; ";
		}
		return msg + "Error Code: " + getErrorCode();
	}

}
