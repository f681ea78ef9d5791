/*
 * Signals a LIN driver failure, carrying either a native error code or a wrapped cause.
 */
package com.melrarex.driver.lin;

import com.melrarex.driver.DriverException;

/**
 * Exception of LIN driver.
 */
public class LINException extends DriverException
{
    public LINException(int error)
    {
        super(error);
    }
    
    
    public LINException(Throwable cause) {
        super(cause);
	}
}
