package com.melrarex.driver.timer;

import com.melrarex.vm.event.AsyncEvent;

/**
 * Base class for Timers that fire a Timer event.
 * Concrete implementations of this class are: PeriodicTimer and
 * OneShotTimer
 * 
 * @see OneShotTimer
 * @see PeriodicTimer
 * @see Timer
 * @see com.melrarex.vm.event.AsyncEvents
 */
public class EventTimer extends AsyncEvent
{
	private Timer timer;

	private int timeVal;
	
	private int timeUnit;

	/**
	 * This event id is used for the driver open, the binding and the unbinding, and must stay the
	 * same for the object's lifetime.
	 */
	private int eventId;

	private int mode;
	
	private boolean started;	

	public EventTimer(Timer timer, int mode, int eventId, int timeVal) throws TimerException 
	{
		this(timer, mode, eventId, timeVal, Timer.UNIT_MILLIS);
	}
	
	public EventTimer(Timer timer, int mode, int eventId, int timeVal, int timeUnit) throws TimerException 
	{
		this.timer = timer;
		this.eventId = eventId;
		this.mode = mode;
		this.timeVal = timeVal;
		this.timeUnit = timeUnit;
		
		// The driver is opened before binding, so an open failure throws before any binding is
		// made.
		timer.open(mode, eventId, timeVal, timeUnit);
		bindTo(eventId);
	}
	
	/**
	 * Returns the underlying Timer.
	 */
	public Timer getTimer() {
		return timer;
	}

	/**
	 * Returns the specified time for the timer's event. 
	 */
	public int getTimeVal() {
		return timeVal;
	}

	/**
	 * Returns the time unit of the specified time.
	 *  (time unit might be one of Timer.UNIT_MILLIS, Timer.UNIT_MICROS, Timer.UNIT_NANOS, Timer.UNIT_FREQUENCY)
	 */
	public int getTimeUnit() {
		return timeUnit;
	}
	
	/**
	 * Returns the id of the timer's event.
	 */
	public int getEventId() {
		return eventId;
	}

	/**
	 * Return the mode of the EventTimer (Timer.MODE_CONTINUOUS or Timer.MODE_ONE_SHOT)
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * Returns the current EventTimer state (started or stopped).
	 */
	boolean isStarted()
	{
		return started;
	}

	/**
	 * Calling this method will start the timer including the underlying DeviceDriver.
	 */
	public synchronized void start() throws TimerException
	{
		timer.enable();
		started = true;
	}

	/**
	 * Calling this method will stop the timer.
	 */
	public synchronized void stop() throws TimerException
	{
		timer.disable();
		started = false;
	}

	/**
	 * Calling this method will close the underlying Timer driver.
	 */
	public void close() throws TimerException {
		// Unbinding comes first so no event is delivered for a closed driver. The started flag is
		// not cleared here.
		unbindTo(eventId);
		timer.close();
	}

}
