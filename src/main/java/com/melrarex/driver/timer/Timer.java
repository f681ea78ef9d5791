/*
 * Contract for a hardware timer that is opened with a mode, event id, time value and unit, then
 * enabled or disabled, and finally closed; EventTimer follows this order.
 */
package com.melrarex.driver.timer;

import com.melrarex.driver.DeviceDriver;

public interface Timer extends DeviceDriver
{

	public static final int MODE_ONE_SHOT = 0;
	public static final int MODE_CONTINUOUS = 1;
	
	public static final int UNIT_MILLIS = 0;
	public static final int UNIT_MICROS = 1;
	public static final int UNIT_NANOS = 2;
	public static final int UNIT_FREQUENCY = 3;

	/**
	 * Initializes the underlying timer driver for the given mode and event id using
	 * UNIT_MILLIS.
	 */
	void open(int mode, int eventId, int timeVal) throws TimerException;

	/**
	 * Works like the three-argument form but takes an explicit unit, one of the UNIT constants.
	 */
	void open(int mode, int eventId, int timeVal, int timeUnit) throws TimerException;

	@Override
	boolean isOpened() throws TimerException;

	void enable() throws TimerException;

	void disable() throws TimerException;

	@Override
	void close() throws TimerException;

}
