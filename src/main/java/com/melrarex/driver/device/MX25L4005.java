/*
 * Sizes the generic SPI flash driver for a 524288-byte chip once the superclass constructor has
 * set up bus and chip select.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.flash.GenericSPIFlash;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.spi.SPI;

public class MX25L4005 extends GenericSPIFlash
{
    public MX25L4005( SPI spi, GPIO csPin )
        throws GPIOException
    {
        super( spi, csPin );
        pageSize = 256;
        sectorSize = 4096;
        blockSize = 65536;
        // Equals 8 blocks or 128 sectors.
        chipSize = 524288;
        flags = 30;
        powerUpTime = 3;
    }
}
