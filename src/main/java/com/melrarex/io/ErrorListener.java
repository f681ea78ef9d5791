package com.melrarex.io;

/**
 * Listener for transmission or reception errors.
 * This interfaces is implemented by common users of the Data(Gram)Channel interface.
 *
 * @param <T> The type of the datagram that could not be sent successfully.
 */
public interface ErrorListener<T> {
	/**
	 * Called when an error occurred trying to transmit a datagram.
	 * @param datagram The datagram that could not be sent successfully.
	 * @param exception The exception that has occurred.
	 */
	public void transmitError(T datagram, Exception exception);

	/**
	 * Called when an error occurred trying to receive a datagram.
	 * @param exception The exception that has occurred.
	 */
	public void receiveError(Exception exception);
}
