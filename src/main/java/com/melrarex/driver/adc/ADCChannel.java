package com.melrarex.driver.adc;

import com.melrarex.driver.DeviceDriver;

/**
 * Driver for analog-to-digital converter (ADC) channel.
 */
public interface ADCChannel extends DeviceDriver {

	/**
	 * Opens the ADC channel.
	 * 
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the ADC channel is already opened or
	 *             cannot be opened
	 */
	void open() throws ADCException;

	/**
	 * Checks if the ADC channel is opened.
	 * 
	 * @return {@code true} if ADC channel is opened, otherwise
	 *         {@code false}
	 * 
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the operation is not supported by
	 *             the ADC channel
	 */
	boolean isOpened() throws ADCException;

	/**
	 * Closes this ADC channel.
	 * 
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case the ADC channel is already closed or
	 *             cannot be closed
	 */
	void close() throws ADCException;

	/**
	 * Returns the ADC channel value.
	 * 
	 * @return the ADC channel value
	 * @throws ADCException
	 *             in case of an I/O error
	 * @throws DriverException
	 *             in case this ADC channel is not open
	 */
	int getValue() throws ADCException;

}
