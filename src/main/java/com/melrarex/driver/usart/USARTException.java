/*
 * Exception raised by USART drivers, carrying a native error code or wrapping another throwable.
 */
package com.melrarex.driver.usart;

import com.melrarex.driver.DriverException;

/**
 * USART exception.
 */
public class USARTException extends DriverException {
	
	public USARTException(int errorCode){
		super(errorCode);
	}

	public USARTException(Throwable t){
		super(t);
	}
}
