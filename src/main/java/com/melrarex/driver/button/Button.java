package com.melrarex.driver.button;

import com.melrarex.driver.DeviceDriver;

/**
 * Interface Button provides method which provide access to button/buttons.
 * 
 */
public interface Button extends DeviceDriver {

    public void open() throws ButtonException;

    public boolean isOpened() throws ButtonException;

    public void close() throws ButtonException;

    /**
     * Is button pressed.
     * 
     * @return true if button is pressed, false otherwise
     * @throws ButtonException
     */
    public boolean isPressed() throws ButtonException;

    /**
     * Polls in DELTA_TIME steps until pressed; a negative timeout waits forever, and the result is
     * false once the timeout is used up.
     */
    public boolean waitFor(long timeout) throws ButtonException,
            InterruptedException;

    /**
     * Blocks with no timeout until the button is pressed.
     */
    public void waitFor() throws ButtonException, InterruptedException;
}
