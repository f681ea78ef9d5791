/*
 * Drives hardware timers through one native command method, using the same lazily initialized,
 * synchronized InstanceManager pattern as NativeSPI. Each instance method issues one command and
 * then calls errorCheck, which turns a nonzero lastError into a TimerException. Callers such as
 * EventTimer open a timer, enable or disable it, and then close it.
 */
package com.melrarex.driver.timer;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.vm.event.AsyncEvents;

public final class NativeTimer extends NativeDeviceDriver implements Timer
{

	private static final int CMD_INIT = 0;
	private static final int CMD_GET_COUNT = 1;
	private static final int CMD_OPEN = 2;
	private static final int CMD_CLOSE = 3;
	private static final int CMD_IS_OPENED = 4;
	private static final int CMD_ENABLE = 5;
	private static final int CMD_DISABLE = 6;

	private static native int command(NativeTimer instance, int cmd);

	private static InstanceManager<NativeTimer> instanceManager;

	public static synchronized InstanceManager<NativeTimer> getManager()
	{
		if (instanceManager == null)
		{
			DriverInitError.forErrorCode(command(null, CMD_INIT));
			instanceManager = new InstanceManager<NativeTimer>()
			{
				@Override
				protected NativeTimer createInstance(int num)
				{
					return new NativeTimer(num);
				}

				@Override
				public int getInstanceCount()
				{
					return command(null, CMD_GET_COUNT);
				}
			};
		}
		return instanceManager;
	}

	public static NativeTimer getInstance(int num)
	{
		return getManager().getInstance(num);
	}

	/**
	 * Every instance method shares this check, so all failures map to TimerException the same way.
	 */
	private void errorCheck() throws TimerException
	{
		if (lastError != 0)
		{
			throw new TimerException(lastError);
		}
	}

	@Override
	public void open(int mode, int eventId, int timeVal, int timeUnit) throws TimerException
	{
		// OR-ing the four values gives a negative result if any one of them is negative, so one
		// test rejects all negatives. For example, mode 0 with eventId -1 gives -1. The eventId
		// must also be below the AsyncEvents source count, the mode at most MODE_CONTINUOUS, and
		// the timeUnit at most UNIT_FREQUENCY.
		if ((mode | eventId | timeVal | timeUnit) < 0 || eventId >= AsyncEvents.getAsyncEvents().getSourceCount() || mode > MODE_CONTINUOUS || timeUnit > UNIT_FREQUENCY)
		{
			throw new IllegalArgumentException();
		}
		command(this, CMD_OPEN);
		errorCheck();
	}
	
	@Override
	public void open(int mode, int eventId, int timeVal) throws TimerException 
	{
		// Delegates with UNIT_MILLIS as the unit.
		open(mode, eventId, timeVal, UNIT_MILLIS);
	}

	@Override
	public boolean isOpened() throws TimerException
	{
		boolean ret = command(this, CMD_IS_OPENED) != 0;
		errorCheck();
		return ret;
	}

	@Override
	public void enable() throws TimerException
	{
		command(this, CMD_ENABLE);
		errorCheck();
	}

	@Override
	public void disable() throws TimerException
	{
		command(this, CMD_DISABLE);
		errorCheck();
	}

	@Override
	public void close() throws TimerException
	{
		command(this, CMD_CLOSE);
		errorCheck();
	}

	private NativeTimer(int num)
	{
		super(num);
	}

}
