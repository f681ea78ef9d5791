/*
 * Sizes the generic SPI flash driver for a 1048576-byte chip, overwriting geometry fields after
 * the superclass constructor runs.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.flash.GenericSPIFlash;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.spi.SPI;

public class MX25L8005 extends GenericSPIFlash
{
	public MX25L8005( SPI spi, GPIO csPin  )
			throws GPIOException
	{
		super( spi, csPin );
		pageSize =  0x100; // 256
		sectorSize = 0x1000; // 4096
		blockSize = 0x10000; // 65536
		// Equals 16 blocks or 256 sectors.
		chipSize = 0x100000; // 1048576 
		flags = 30;
		powerUpTime = 3;
	}
}
