/*
 * Adapts one channel of a PWM device to the PWMChannel interface. Each method forwards to the
 * matching channel-taking PWM method with the channelId fixed at construction, so validation and
 * errors come from that PWM.
 */
package com.melrarex.driver.pwm;

public class DefaultPWMChannel implements PWMChannel {

	private PWM pwm;
	private int channelId;

	public DefaultPWMChannel(PWM pwm, int channelId) {
		this.pwm = pwm;
		this.channelId = channelId;
	}

	@Override
	public void close() throws PWMException {
		pwm.closeChannel(channelId);
	}

	@Override
	public void open(int periodLength) throws PWMException {
		pwm.openChannel(channelId, periodLength);
	}

	@Override
	public boolean isOpened() throws PWMException {
		return pwm.isChannelOpen(channelId);
	}

	@Override
	public void setDutyCycle(int dutyCycle) throws PWMException {
		pwm.setDutyCycle(channelId, dutyCycle);
	}

	@Override
	public void enable() throws PWMException {
		pwm.enableChannel(channelId);
	}

	@Override
	public void disable() throws PWMException {
		pwm.disableChannel(channelId);
	}
}
