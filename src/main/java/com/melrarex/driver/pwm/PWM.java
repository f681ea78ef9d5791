package com.melrarex.driver.pwm;

import com.melrarex.driver.DeviceDriver;

/**
 * The Pulse Width Modulation (PWM) interface.
 */
public interface PWM extends DeviceDriver {

	/**
	 * Opens (initializes) the PWM.
	 * 
	 * @param periodLength
	 *            the period length. Higher values result in a lower PWM
	 *            frequency.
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
	 * Closes the PWM.
	 * 
	 * @throws PWMException
	 *             in case of an error.
	 */
	@Override
	public abstract void close() throws PWMException;

	/**
	 * Returns the resolution of the duty cycle. The {@link #setDutyCycle}
	 * method accepts values 0, 1, .... until this maximum value.
	 * 
	 * @return the maximum value for the duty cycle.
	 */
	public abstract int getResolution() throws PWMException;
	
	/**
	 * Returns the number of channels.
	 * 
	 * @return the channel count.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract int getChannelCount() throws PWMException;

	/**
	 * Enables the PWM.
	 * 
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void enable() throws PWMException;

	/**
	 * Disables the PWM.
	 * 
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void disable() throws PWMException;

	/**
	 * Opens a channel.
	 * 
	 * @param channelId
	 *            the channel.
	 * @param periodLength
	 *            the period length, from 0 to 0xFFFF.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void openChannel(int channelId, int periodLength) throws PWMException;
	
	/**
	 * Returns whether a channel is open.
	 * 
	 * @param channelId
	 *            the channel.
	 * @return {@code true} if the channel is open, {@code false} otherwise.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract boolean isChannelOpen(int channelId) throws PWMException;

	/**
	 * Closes a channel.
	 * 
	 * @param channelId
	 *            the channel.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void closeChannel(int channelId) throws PWMException;

	/**
	 * Enables a channel.
	 * 
	 * @param channelId
	 *            the channel.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void enableChannel(int channelId) throws PWMException;

	/**
	 * Disables a channel.
	 * 
	 * @param channelId
	 *            the channel.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void disableChannel(int channelId) throws PWMException;

	/**
	 * Sets the duty cycle for a channel.
	 * 
	 * @param channelId
	 *            the channel.
	 * @param dutyCycle
	 *            the duty cycle.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract void setDutyCycle(int channelId, int dutyCycle) throws PWMException;

	/**
	 * Returns a channel.
	 * 
	 * @param channelId
	 *            the ID of the channel.
	 * @return the channel.
	 * @throws PWMException
	 *             in case of an error.
	 */
	public abstract PWMChannel getChannel(int channelId) throws PWMException;

}
