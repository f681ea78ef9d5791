/*
 * Uses a GPIO line as chip select for a device on an SPI bus, so selecting the device also takes
 * the bus lock and deselecting it gives the lock back.
 */
package com.melrarex.driver.spi;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.Selector;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;

public class SPIChipSelector implements Selector, DeviceDriver
{

	private SPI spi;
	private GPIO gpio;

	public SPIChipSelector(SPI spi, GPIO gpio)
	{
		this.spi = spi;
		this.gpio = gpio;
	}

	public void open() throws GPIOException
	{
		if (!gpio.isOpened())
		{
			gpio.open(1, 1);
		}
	}

	@Override
	public boolean isOpened() throws GPIOException
	{
		return gpio.isOpened();
	}

	@Override
	public void close() throws GPIOException
	{
		gpio.close();
	}

	// chip select is active low
	@Override
	public void select() throws SPIException, GPIOException
	{
		// The lock is taken before the line goes low and released only after it goes high again.
		// This keeps other users of the bus from transferring while this device is selected.
		spi.acquireLock();
		gpio.set(0);
	}

	@Override
	public void deselect() throws SPIException, GPIOException
	{
		gpio.set(1);
		spi.releaseLock();
	}

}
