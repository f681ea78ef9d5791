/*
 * Reports a timer failure either as a native error code or by wrapping another throwable.
 */
package com.melrarex.driver.timer;

import com.melrarex.driver.DriverException;

public class TimerException extends DriverException
{

	public TimerException(int errorCode)
	{
		super(errorCode);
	}

	public TimerException(Throwable cause)
	{
		super(cause);
	}

}
