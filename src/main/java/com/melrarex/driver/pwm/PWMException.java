package com.melrarex.driver.pwm;

import com.melrarex.driver.DriverException;

/**
 * A {@code PWMException} is thrown in case of an error at the communication or
 * the PWM driver level.
 */
@SuppressWarnings("serial")
public class PWMException extends DriverException {

    /**
     * Constructs a {@code PWMException} with the specified error code.
     *
     * @param errorCode the error code.
     */
    public PWMException(int errorCode) {
        super(errorCode);
    }

    /**
     * Constructs a {@code PWMException} with the specified cause.
     *
     * @param cause the cause.
     */
    public PWMException(Throwable cause) {
        super(cause);
    }

}
