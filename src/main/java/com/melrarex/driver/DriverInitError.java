package com.melrarex.driver;

/**
 * This Error is thrown if a driver could not be initialized.
 */
public class DriverInitError extends Error {

	protected int errorId;

	/**
	 * Constructors that take no ID leave errorId at 0.
	 */
	public DriverInitError() {
		super();
	}

	public DriverInitError(int errorId) {
		super();
		this.errorId = errorId;
	}

	/**
	 * Get the error ID of this {@link DriverInitError}.
	 * 
	 * @return The error ID.
	 */
	public int getErrorId() {
		return errorId;
	}

	public DriverInitError(String message) {
		super(message);
	}

	public DriverInitError(String message, Throwable cause) {
		super(message, cause);
	}

	public DriverInitError(Throwable cause) {
		super(cause);
	}

	// --------------------------------------------------------------------------

	public static final void forErrorCode(int errorId) {
		// Zero returns normally. Any other value is thrown as an error carrying that ID.
		if (errorId != 0) {
			throw new DriverInitError(errorId);
		}
	}

}
