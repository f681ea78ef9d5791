/*
 * Wraps either a numeric driver error code or an underlying cause, such as a GPIOException, as an
 * LED failure.
 */
package com.melrarex.driver.led;

import com.melrarex.driver.DriverException;

/**
 * LED driver exception.
 */
public class LEDException extends DriverException
{
    public LEDException(int error)
    {
        super(error);
    }
    
    public LEDException(Throwable cause)
    {
        super(cause);
    }
}
