/*
 * Exception type for CAN driver failures, built from an error code or a cause.
 */
package com.melrarex.driver.can;

import com.melrarex.driver.DriverException;

public class CANException extends DriverException {

    public CANException(int errorCode) {
        super(errorCode);
    }

    public CANException(Throwable cause) {
        super(cause);
    }

}
