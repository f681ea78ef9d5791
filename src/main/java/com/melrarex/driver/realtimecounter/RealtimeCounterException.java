/*
 * Signals a realtime counter driver failure, built from a numeric error code or a wrapped cause.
 */
package com.melrarex.driver.realtimecounter;

import com.melrarex.driver.DriverException;

public class RealtimeCounterException extends DriverException {

  public RealtimeCounterException(int errorCode) {
    super(errorCode);
  }

  public RealtimeCounterException(Throwable cause) {
    super(cause);
  }

}
