/*
 * Signals a RAM driver failure, built from a numeric error code or a wrapped cause.
 */
package com.melrarex.driver.ram;

import com.melrarex.driver.DriverException;

public class RAMException extends DriverException {

    public RAMException(int errorCode) {
        super(errorCode);
    }

    public RAMException(Throwable cause) {
        super(cause);
    }
}
