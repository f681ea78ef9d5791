/*
 * Flash driver exception carrying either an error code such as ERROR_END_OF_FLASH or a wrapped
 * cause.
 */
package com.melrarex.driver.flash;

import com.melrarex.driver.DriverException;

public class FlashException extends DriverException
{

    public FlashException(int error)
    {
        super(error);
    }

    public FlashException(Throwable cause)
    {
        super(cause);
    }

}
