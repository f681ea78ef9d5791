package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.spi.SPI;
import com.melrarex.driver.spi.SPIChipSelector;
import com.melrarex.driver.spi.SPIException;

/**
 * <p>
 * MCP3551 is an 22bit+Sign Delta-Sigma (M) ADC with Internal Bandgap
 * Reference.
 * </p>
 * <p>
 * <strong>Note:
 * </strong> {@link #SPI_MODE} is set to use SPI Mode 3.
 * </p>
 */
public final class MCP3551 implements DeviceDriver {

    /** SPI default frequency in Hz */
    public static final int SPI_SPEED = 3000000;
    /** SPI mode */
    public static final int SPI_MODE = 3;
    /** SPI Bit Order */
    public static final int SPI_BIT_ORDER = 0;

    /** approximate conversion time in ms */
    public static final int CONVERSION_TIME = 75;

    private SPI spi;
    private SPIChipSelector chipSelect;
    private byte[] buffer;

    /**
     * @param spi
     * @param chipSelectPin
     */
    public MCP3551(SPI spi, GPIO chipSelectPin) {
        this.buffer = new byte[3];
        this.spi = spi;
        this.chipSelect = new SPIChipSelector(spi, chipSelectPin);
    }

    /**
     * Opens the chip select and, if not opened yet, the SPI.
     * 
     * @throws GPIOException
     * @throws SPIException
     */
    public void open() throws GPIOException, SPIException {
        chipSelect.open();
        if (!spi.isOpened()) {
            spi.open(SPI_MODE, SPI_BIT_ORDER, SPI_SPEED);
        }
    }

    @Override
    public boolean isOpened() throws SPIException, GPIOException {
        return spi.isOpened() && chipSelect.isOpened();
    }

    /**
     * Closes the chip select; the SPI is left open.
     * 
     * @throws GPIOException
     */
    @Override
    public void close() throws GPIOException {
        chipSelect.close();
    }

    /**
     * Triggers conversion process in MCP3551. Does not wait for completion of
     * the conversion.
     * 
     * @throws SPIException
     *             , GPIOException
     * @throws InterruptedException
     */
    public void startConversion() throws SPIException, GPIOException, InterruptedException {
        try {
            // The select, deselect, select pulse with 5 ms gaps is what starts a new conversion;
            // the finally block always releases chip select, even if the sleep is interrupted.
            chipSelect.select();
            // this delay is needed to assert the MCP3551 to start conversion
            Thread.sleep(5);
            chipSelect.deselect();
            // a delay is needed to ensure successful restart of conversion
            Thread.sleep(5);
            chipSelect.select();
        } finally {
            chipSelect.deselect();
        }
    }

    /**
     * Reads the raw sample value from the MCP3551.
     * <p>
     * The most significant bit is the overflow bit. Sign bit is place two clock
     * cycles after the overflow bit.
     * 
     * @return raw value from MCP3551
     */
    public int readRaw() throws SPIException, GPIOException, InterruptedException {
        int result = 0;
        try {
            chipSelect.select();
            spi.read(buffer, 0, 3);
        } finally {
            chipSelect.deselect();
        }
        // The 3 bytes are assembled big endian into 24 bits: bit 23 is overflow and bit 21 is the
        // sign of the 22 bit value.
        result = ((buffer[0] & 0xFF) << 16) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 0);
        return result;
    }

    /**
     * Returns the signed MCP3551 conversion result value from the given raw
     * ADC sampling result.
     * 
     * @param raw
     * @return result of conversions signed 22 bit value
     */
    public static int getValue(int raw) {
        // discards the overflow bit
        return ((raw & 0x003FFFFF) << 10) >> 10;
    }

    public static boolean isOverflow(int raw) {
        // Any raw value above the 22 bit field counts as overflow, which includes the extra bit
        // next to the sign.
        return raw > 0x003FFFFF;
    }
}
