package com.melrarex.misc;

/**
 * Provides a delegate method that must be implemented to
 * handle the data produced by a CallbackGenerator.
 */
public abstract class Callback<T> {
	/**
	 * Raised internally to stop the Generator's execution.
	 */
	protected static class StopException extends RuntimeException {		
	}
	
	/**
	 * Interrupts the execution of the Generator's 'generate' method.
	 */
	protected void stop() {
		// The unchecked exception unwinds through handle and generate up to CallbackGenerator.run,
		// which swallows it, so nothing after the current yield runs.
		throw new StopException();
	}
	
	/**
	 * Method that handles data provided by the Generator.
	 *
	 * @param data
	 *            The value to be processed.
	 */
	public abstract void handle(T data);
}
