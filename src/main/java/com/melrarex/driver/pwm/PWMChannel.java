package com.melrarex.driver.pwm;

import com.melrarex.driver.DeviceDriver;

/**
 * An interface for controlling a PWM channel.
 */
public interface PWMChannel extends DeviceDriver {

	/**
	 * Opens (initializes) the channel.
	 * 
	 * @param periodLength
	 *            the period length.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void open(int periodLength) throws PWMException;

	/**
	 * Indicates whether the device has been opened.
	 * 
	 * @return {@code true} if the device has been opened, otherwise {@code
	 *         false}.
	 * @throws PWMException
	 *             in case of an error.
	 */
	@Override
	public abstract boolean isOpened() throws PWMException;

	/**
	 * Sets the duty cycle.
	 * 
	 * @param dutyCycle
	 *            the duty cycle.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void setDutyCycle(int dutyCycle) throws PWMException;

	/**
	 * Enables the channel.
	 * 
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void enable() throws PWMException;

	/**
	 * Disables the channel.
	 * 
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void disable() throws PWMException;

	/**
	 * Closes the channel.
	 * 
	 * @throws PWMException
	 *             in case of an error.
	 */
	@Override
	public abstract void close() throws PWMException;

}
