/*
 * Signals a realtime clock driver failure, built from a numeric error code or a wrapped cause.
 */
package com.melrarex.driver.realtimeclock;

import com.melrarex.driver.DriverException;

public class RealtimeClockException extends DriverException {

    public RealtimeClockException(int errorCode) {
        super(errorCode);
    }

    public RealtimeClockException(Throwable cause) {
        super(cause);
    }

}
