package com.melrarex.misc;

/**
 * Base class for a Generator that creates a stream of objects and provides them
 * to a Callback implementation for direct handling of the data.
 * 
 * <code>
 * Callback<Long> cb = new Callback<Long>() {
 *     public void handle(Long value) {
 *         if(value.longValue() > 1000) {
 *             stop();
 *         }
 *         System.out.println("Received: " + value);
 *     }
 * };
 * CallbackGenerator<Long> generator = new CallbackGenerator<Long>(cb) {
 *     public void generate() {
 *         for (long i = 0; i < 1000000; i++) {
 *             yield(i);
 *             i = i * 2 + 1;
 *         }
 *     }
 * };
 * </code>
 */
public abstract class CallbackGenerator<T> implements Runnable {
	/** The callback to receive the data provided by the generator. */
	protected Callback<T> callback;

	/** Create the generator with an associated callback. */
	public CallbackGenerator(Callback<T> callback) {
		// Rejecting null here lets yield call the callback without a check.
		if(callback == null) {
			throw new IllegalArgumentException();
		}
		this.callback = callback;
	}
	
	/**
	 * Provides the value to the <code>Callback</code> of this generator.
	 * To provide multiple values at once, wrap the data within an array/list/etc.
	 * @param value The value to be provided.
	 */
	protected void yield(T value) {
		// handle runs synchronously on the generating thread; a stop() inside it throws out of
		// this call and out of generate.
		callback.handle(value);
	}

	/**
	 * Abstract method where the derivations need to implement the generator.
	 * Any STOP exception will be caught.
	 */
	protected abstract void generate();

	@Override
	public void run() {
		try {
			// Only StopException is caught; any other exception from generate or handle propagates
			// out of run, and calling generate directly skips this catch.
			generate();
		} catch (Callback.StopException ignored) {
		}
	}
}
