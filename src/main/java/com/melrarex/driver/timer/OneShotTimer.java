package com.melrarex.driver.timer;

/**
 * Concrete implementation of the EventTimer class, that will fire
 * a timer event once and should be used to perform a kind of operation
 * after a specified period of time. 
 * 
 * @see EventTimer
 * @see PeriodicTimer
 * @see Timer
 */
public class OneShotTimer extends EventTimer {

	
	/**
	 * Delivers one event after timeVal in milliseconds.
	 */
	public OneShotTimer(Timer timer, int eventId, int timeVal) throws TimerException 
	{
		super(timer, Timer.MODE_ONE_SHOT, eventId, timeVal);
	}	
	
	/**
	 * Same as above, with the unit given explicitly.
	 */
	public OneShotTimer(Timer timer, int eventId, int timeVal, int timeUnit) throws TimerException 
	{
		super(timer, Timer.MODE_ONE_SHOT, eventId, timeVal, timeUnit);
	}	
	
}
