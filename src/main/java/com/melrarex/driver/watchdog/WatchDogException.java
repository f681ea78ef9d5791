/*
 * Exception raised by watchdog drivers, carrying a native error code or wrapping another
 * throwable.
 */
package com.melrarex.driver.watchdog;

import com.melrarex.driver.DriverException;

/**
 * WatchDog exception.
 */
public class WatchDogException extends DriverException {
	
	public WatchDogException(int errorCode){
		super(errorCode);
	}

	public WatchDogException(Throwable t){
		super(t);
	}
}
