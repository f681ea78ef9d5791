package com.melrarex.driver.led;

import com.melrarex.driver.DeviceDriver;

/**
 * The driver provides a interface for LED devices, that can be on and off.
 */
public interface LED extends DeviceDriver
{
    /**
     * Initializes the LED driver.
     * @throws LEDException in case initialization fails
     */
    void open() throws LEDException;
    
    /**
     * Check whether the driver has been opened.
     * @throws LEDException
     */
    boolean isOpened() throws LEDException;
    
    /**
     * Closes the LED driver.
     * @throws LEDException in case the shutdown sequence fails
     */
    void close() throws LEDException;
    
    /**
     * Switch LED on.
     * @throws LEDException
     */
    void on() throws LEDException;
    
    /**
     * Switch LED off
     * @throws LEDException
     */
    void off() throws LEDException;

    /**
     * Query if LED is on
     * @throws LEDException 
     * @return boolean true, if led is on, otherwise false.
     */
    boolean isOn() throws LEDException;

    /**
     * Query if LED is off
     * @throws LEDException 
     * @return boolean true, if led is off, otherwise false.
     */
    boolean isOff() throws LEDException;

    /**
     * Toggle the LED.
     * @throws LEDException
     */
    void toggle() throws LEDException;
}
