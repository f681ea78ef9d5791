package com.melrarex.driver.led;

import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.gpio.InvertedGPIO;

/**
 * This implementation of the LED driver interface uses a GPIO driver to
 * control the LED.
 */
public final class LEDOnGPIO implements LED
{
    private GPIO gpio;
    
    /**
     * Create an instance of a LEDGPIO driver based on a GPIO driver.
     * The GPIO driver should not had been opened before, for this 
     * it will do on open. The gpio driver will be closed on close as well. 
     * 
     * @param gpio
     */
    public LEDOnGPIO(GPIO gpio)
    {
      // Not inverted: the LED is lit when the GPIO is low.
      this(gpio, false);
    }
    
    /**
     * Create an instance of a inverted LEDGPIO driver based on a GPIO driver.
     * The GPIO driver should not had been opened before, for this 
     * it will do on open. The gpio driver will be closed on close as well. 
     * For using inverted LED logic, for example for leds driven by some 
     * open collector chips, it is possible to set the inverted flag.
     * 
     * @param gpio
     */
    public LEDOnGPIO(GPIO gpio, boolean inverted)
    {
        this.gpio = gpio;
        if (inverted) {
            // With inversion every set and get goes through the InvertedGPIO wrapper, so
            // low-means-on below refers to the wrapped level.
            this.gpio = new InvertedGPIO(gpio);
        }
    }
    
    /**
     * Open the GPIO driver for output setting switch to
     * high value. The LED is then off.
     * @throws LEDException if the underlying gpio open fails
     */
    @Override
    public void open() throws LEDException
    {
        try {
            // Opens the GPIO as output and drives it high so the LED starts off.
            this.gpio.open(1);
            this.gpio.set(1);
        } catch (GPIOException e) {
            throw new LEDException(e);
        }
    }

    /**
     * Get the opened status from it's underlying GPIO device.
     * @return boolean true if it's underlying GPIO device is opened and false if not
     * @throws LEDException
     */
    @Override
    public boolean isOpened() throws LEDException {
        try {
            // Any exception, not only GPIOException, is wrapped here.
            return gpio.isOpened();
        } catch (Exception e) {
            throw new LEDException(e);
        }
    }
    
    /**
     * Switch the LED on. For that the gpio driver sets to 
     * low value. 
     * @throws LEDException if the underlying gpio operation fails.
     */
    @Override
    public void on() throws LEDException
    {
        try {
            // The LED is active low: 0 switches it on.
            this.gpio.set(0);
        } catch (GPIOException e) {
            throw new LEDException(e);
        }
    }
    
    /**
     * Switch the LED off. For that the gpio driver sets to 
     * high value. 
     * @throws LEDException if the underlying gpio operation fails.
     */
    @Override
    public void off() throws LEDException
    {
        try {
            this.gpio.set(1);
        } catch (GPIOException e) {
            throw new LEDException(e);
        }
    }
    
    /**
     * Query if the LED is on, but reading and comparing 
     * the state of the GPIO device. 
     * @return true if gpio value is low, otherwise false
     * @throws LEDException if the underlying gpio operation fails. 
     */
    @Override
    public boolean isOn() throws LEDException
    {
        try {
            // Low reads as on; any nonzero value reads as off, matching isOff.
            return this.gpio.get() == 0;
        } catch (GPIOException e) {
            throw new LEDException(e);
        }
    }
    
    /**
     * Query if the LED is off, but reading and comparing
     * the state of the GPIO device.
     * @return true if gpio device value is high, otherwise false.
     * @throws LEDException if the underlying gpio operation fails.
     */
    @Override
    public boolean isOff() throws LEDException
    {
        try {
            return this.gpio.get() != 0;
        } catch (GPIOException e) {
            throw new LEDException(e);
        }
    }
    
    /**
     * Toggle LED using a GPIO driver method. This works always, 
     * because the GPIO interface offers this functionality. 
     * @throws LEDException if the underlying gpio operation fails.
     */
    @Override
    public void toggle() throws LEDException
    {
        try
        {
            this.gpio.toggle();
        }
        catch (GPIOException e)
        {
            throw new LEDException(e);
        }
    }
    
    /**
     * Close the GPIO device. For that it switches it off
     * and then closes the device. 
     * @throws LEDException if the underlying gpio operation fails.
     */
    @Override
    public void close() throws LEDException
    {
        try
        {
            // The LED is switched off before closing so it is not left lit; if off fails, the GPIO
            // is not closed.
            off();
            this.gpio.close();
        }
        catch (GPIOException e)
        {
            throw new LEDException(e);
        }
    }
}
