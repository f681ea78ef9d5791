/*
 * Exception type for button driver failures, built from an error code or a cause.
 */
package com.melrarex.driver.button;

import com.melrarex.driver.DriverException;

public class ButtonException extends DriverException {

    public ButtonException(int errorCode) {
        super(errorCode);
    }

    public ButtonException(Throwable cause) {
        super(cause);
    }

}
