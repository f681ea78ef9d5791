/*
 * Reads a switch through a GPIO line, optionally wrapped in InvertedGPIO, and turns driver
 * failures into SwitchException.
 */
package com.melrarex.driver.switch_;

import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.gpio.InvertedGPIO;

public final class SwitchOnGPIO implements Switch
{

	private GPIO gpio;

	public SwitchOnGPIO(GPIO gpio)
	{
		this(gpio, false);
	}

	public SwitchOnGPIO(GPIO gpio, boolean inverted)
	{
		this.gpio = gpio;
		// When inverted, every later call goes through the InvertedGPIO wrapper rather than the
		// line passed in.
		if (inverted)
		{
			this.gpio = new InvertedGPIO(gpio);
		}
	}

	public void open() throws SwitchException
	{
		try
		{
			gpio.open(2);
		}
		catch (Exception e)
		{
			throw new SwitchException(e);
		}
	}

	public boolean isOpened() throws SwitchException
	{
		try
		{
			return gpio.isOpened();
		}
		catch (Exception e)
		{
			throw new SwitchException(e);
		}
	}

	public void close() throws SwitchException
	{
		try
		{
			gpio.close();
		}
		catch (Exception e)
		{
			throw new SwitchException(e);
		}
	}

	public int getState() throws SwitchException
	{
		try
		{
			// Only GPIOException is wrapped here. Open, isOpened and close wrap any Exception, but
			// unchecked exceptions from get pass through unchanged.
			return gpio.get();
		}
		catch (GPIOException e)
		{
			throw new SwitchException(e);
		}
	}

}
