package com.melrarex.driver.timer;

/**
 * Concrete implementation of the EventTimer class, that will fire
 * the associated timer event periodically and should be used to 
 * execute a code block in a fixed pattern.
 * 
 * @see EventTimer
 * @see OneShotTimer
 * @see Timer
 */
public class PeriodicTimer extends EventTimer {

	
	/**
	 * Delivers events repeatedly every timeVal milliseconds.
	 */
	public PeriodicTimer(Timer timer, int eventId, int timeVal) throws TimerException 
	{
		super(timer, Timer.MODE_CONTINUOUS, eventId, timeVal);
	}	
	
	/**
	 * Same as above, with the unit given explicitly.
	 */
	public PeriodicTimer(Timer timer, int eventId, int timeVal, int timeUnit) throws TimerException 
	{
		super(timer, Timer.MODE_CONTINUOUS, eventId, timeVal, timeUnit);
	}	
	
}
