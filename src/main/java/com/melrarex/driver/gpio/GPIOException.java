package com.melrarex.driver.gpio;

import com.melrarex.driver.DriverException;

/**
 * This Exception gets thrown if an error when accessing the GPIO occurs.
 */
public class GPIOException extends DriverException {

  /**
   * Creates a GPIOException.
   *
   * @param nativeError native error code
   */
  public GPIOException(int nativeError) {
    // Carries the native error code reported by the driver.
    super(nativeError);
  }

  /**
   * Creates a GPIOException.
   *
   * @param cause causing exception
   */
  public GPIOException(Throwable cause) {
    super(cause);
  }

}
