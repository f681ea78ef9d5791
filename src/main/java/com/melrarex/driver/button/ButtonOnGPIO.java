/*
 * Presents a GPIO line as a button. open, isOpened and close forward to the GPIO and rewrap any
 * failure as ButtonException. isPressed reads the line, and waitFor polls isPressed until a press
 * or the timeout.
 */
package com.melrarex.driver.button;

import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.gpio.InvertedGPIO;

public final class ButtonOnGPIO implements Button {

    /**
     * Polling interval in milliseconds between isPressed checks in waitFor.
     */
    public static final int DELTA_TIME = 50;

    private GPIO gpio;

    public ButtonOnGPIO(GPIO gpio) {
        this(gpio, false);
    }

    /**
     * When inverted is true, the given GPIO is wrapped in InvertedGPIO, and every later call goes
     * through that wrapper.
     */
    public ButtonOnGPIO(GPIO gpio, boolean inverted) {
        this.gpio = gpio;
        if (inverted) {
            this.gpio = new InvertedGPIO(gpio);
        }
    }

    public void open() throws ButtonException {
        try {
            gpio.open(2);
        } catch (Exception e) {
            throw new ButtonException(e);
        }
    }

    public boolean isOpened() throws ButtonException {
        try {
            return gpio.isOpened();
        } catch (Exception e) {
            throw new ButtonException(e);
        }
    }

    public void close() throws ButtonException {
        try {
            gpio.close();
        } catch (Exception e) {
            throw new ButtonException(e);
        }
    }

    public boolean isPressed() throws ButtonException {
        try {
            // A reading of 0 counts as pressed.
            return gpio.get() == 0;
        } catch (GPIOException e) {
            throw new ButtonException(e);
        }
    }

    public boolean waitFor(long timeout) throws ButtonException,
            InterruptedException {
        long dt = DELTA_TIME;
        while (!isPressed()) {
            // Example with timeout 120: sleeps of 50, 50 and then 20 ms (dt clipped to the
            // remainder) bring timeout to 0 and return false. A negative timeout is never counted
            // down, so the loop runs until pressed. A pressed button at the first check returns
            // true without sleeping.
            if ((timeout >= 0) && (timeout < dt)) {
                dt = timeout;
            }
            Thread.sleep(dt);
            if (timeout >= 0) {
                timeout -= dt;
                if (timeout <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public void waitFor() throws ButtonException, InterruptedException {
        waitFor(-1);
    }

}
