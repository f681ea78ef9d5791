/*
 * Reports an SPI failure either as a native error code or by wrapping another throwable.
 */
package com.melrarex.driver.spi;

import com.melrarex.driver.DriverException;

public class SPIException extends DriverException
{

	public SPIException(int errorCode)
	{
		super(errorCode);
	}

	public SPIException(Throwable cause)
	{
		super(cause);
	}

}
