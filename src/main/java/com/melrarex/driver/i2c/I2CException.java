package com.melrarex.driver.i2c;

import com.melrarex.driver.DriverException;

/**
 * <p>
 * Exception that is thrown by I2C objects.
 * </p>
 * 
 */
public class I2CException extends DriverException
{
    /* ------ constructors ---------------------------------- */

    /**
     * @see com.melrarex.driver.DriverException#DriverException(int)
     */
    public I2CException(int errorCode)
    {
        // The error code is passed through unchanged; for SoftI2C it is one of the ERROR_
        // constants defined there.
        super(errorCode);
    }

    /**
     * @see com.melrarex.driver.DriverException#DriverException(Throwable)
     */
    public I2CException(Throwable cause)
    {
        // Wraps a lower-level failure, such as a GPIOException or an InterruptedException, so
        // callers only need to catch I2CException.
        super(cause);
    }
}
