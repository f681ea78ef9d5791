/*
 * Reports a switch failure either as an error code or by wrapping another throwable.
 */
package com.melrarex.driver.switch_;

import com.melrarex.driver.DriverException;

public class SwitchException extends DriverException
{

	public SwitchException(int errorCode)
	{
		super(errorCode);
	}

	public SwitchException(Throwable cause)
	{
		super(cause);
	}

}
