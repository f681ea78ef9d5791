package com.melrarex.driver.watchdog;

import com.melrarex.driver.DeviceDriver;

/**
 * The watchdog contract comprises open with a timeout, reset, and a blocking wait.
 */
public interface WatchDog extends DeviceDriver {

	public void open(int timeout) throws WatchDogException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpened() throws WatchDogException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws WatchDogException;

	/**
	 * Calls reset through the driver; the native command and its effect are defined outside this
	 * interface.
	 */
	public void reset() throws WatchDogException;

	/**
	 * Blocks the calling thread; it only returns when the thread is
	 * interrupted.
	 */
	public void waitFor() throws WatchDogException, InterruptedException;
}
