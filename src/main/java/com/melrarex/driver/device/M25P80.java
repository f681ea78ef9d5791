/*
 * Sets up the generic SPI flash driver for this chip's geometry: 256-byte pages, 64 KiB sectors
 * equal to blocks, 1 MiB in total.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.flash.FlashException;
import com.melrarex.driver.flash.GenericSPIFlash;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.spi.SPI;

public class M25P80 extends GenericSPIFlash
{
	public M25P80(SPI spi, GPIO gpioCS) throws GPIOException
	{
		super(spi, gpioCS);

		this.pageSize = 0x100;
		this.sectorSize = 0x10000;
		this.blockSize = sectorSize;
		this.chipSize = 0x100000;

		this.flags = 30;

		this.powerUpTime = 3;
	}

	@Override
	public void eraseSector(int address) throws FlashException
	{
		// Since sectors and blocks have the same size, a sector erase is a block erase.
		eraseBlock(address);
	}

}
