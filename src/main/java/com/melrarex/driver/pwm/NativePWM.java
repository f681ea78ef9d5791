/*
 * Drives PWM devices through one static native entry point, choosing each operation by an integer
 * command ID. Devices come from a lazily built class-wide InstanceManager, initialized with
 * CMD_INIT. Channels come from a second, per-device manager that wraps each channel ID in a
 * DefaultPWMChannel, which calls back into this object. Each channel operation first checks the ID
 * against getChannelCount, itself a native command, then issues its own command and turns a
 * non-zero lastError into a PWMException.
 */
package com.melrarex.driver.pwm;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;

/**
 * Native implementation of {@link PWM}.
 */
public class NativePWM extends NativeDeviceDriver implements PWM {

	/*
	 * Command IDs passed to the native driver.
	 */
	private static final int CMD_INIT = 0;
	private static final int CMD_GET_COUNT = 1;
	private static final int CMD_OPEN = 2;
	private static final int CMD_CLOSE = 3;
	private static final int CMD_GET_CHANNEL_COUNT = 4;
	private static final int CMD_OPEN_CHANNEL = 5;
	private static final int CMD_CLOSE_CHANNEL = 6;
	private static final int CMD_GET_RESOLUTION = 7;
	private static final int CMD_SET_DUTY_CYCLE = 8;
	private static final int CMD_IS_OPENED = 9;
	private static final int CMD_IS_CHANNEL_OPEN = 10;
	private static final int CMD_ENABLE = 11;
	private static final int CMD_DISABLE = 12;
	private static final int CMD_ENABLE_CHANNEL = 13;
	private static final int CMD_DISABLE_CHANNEL = 14;

	private static native int command(NativePWM device, int cmd);

	private static InstanceManager<NativePWM> instanceManager;

	/**
	 * Synchronized so the init command runs once; the manager is assigned only after
	 * DriverInitError.forErrorCode has seen the init result.
	 */
	public static synchronized InstanceManager<NativePWM> getManager() {
		if (instanceManager == null) {
			int n = command(null, CMD_INIT);
			DriverInitError.forErrorCode(n);
			instanceManager = new InstanceManager<NativePWM>() {
				@Override
				protected NativePWM createInstance(int id) {
					return new NativePWM(id);
				}

				@Override
				public int getInstanceCount() {
					return command(null, CMD_GET_COUNT);
				}
			};
		}
		return instanceManager;
	}

	public static NativePWM getInstance(int id) {
		NativePWM instance = getManager().getInstance(id);
		return instance;
	}

	private InstanceManager<PWMChannel> channelManager;

	private NativePWM(int id) {
		super(id);
	}
	
	private void errorCheck() throws PWMException {
		if (lastError != 0) {
			throw new PWMException(lastError);
		}
	}

	@Override
	public void open(int periodLength) throws PWMException {
		// The device period must be positive, so 0 is rejected here even though openChannel
		// accepts 0.
		if (periodLength <= 0) {
			throw new IllegalArgumentException();
		}
		command(this, CMD_OPEN);
		errorCheck();
	}

	@Override
	public boolean isOpened() throws PWMException {
		boolean result = command(this, CMD_IS_OPENED) != 0;
		errorCheck();
		return result;
	}
	
	@Override
	public int getResolution() throws PWMException {
		int resolution = command(this, CMD_GET_RESOLUTION);
		errorCheck();
		return resolution;
	}
	
	@Override
	public void close() throws PWMException {
		command(this, CMD_CLOSE);
		errorCheck();
	}

	@Override
	public void enable() throws PWMException {
		command(this, CMD_ENABLE);
		errorCheck();
	}

	@Override
	public void disable() throws PWMException {
		command(this, CMD_DISABLE);
		errorCheck();
	}

	@Override
	public int getChannelCount() throws PWMException {
		int channelCount = command(this, CMD_GET_CHANNEL_COUNT);
		errorCheck();
		return channelCount;
	}

	@Override
	public synchronized PWMChannel getChannel(int channelId) {
		if (channelManager == null) {
			channelManager = new InstanceManager<PWMChannel>() {
				@Override
				public PWMChannel createInstance(int id) {
					return new DefaultPWMChannel(NativePWM.this, id);
				}

				@Override
				public int getInstanceCount() {
					try {
						return NativePWM.this.getChannelCount();
					} catch (PWMException e) {
						// getInstanceCount declares no checked exception, so a failed count query
						// escapes as a RuntimeException wrapping the PWMException.
						throw new RuntimeException(e);
					}
				}
			};
		}
		return channelManager.getInstance(channelId);
	}

	private void channelArgCheck(int channelId) throws PWMException {
		// Valid IDs run from 0 to count-1, so with 4 channels, ID 4 or -1 throws
		// IllegalArgumentException. Each check costs a native count query, and a failure there
		// surfaces as PWMException.
		if (channelId < 0 || channelId >= getChannelCount()) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void openChannel(int channelId, int periodLength) throws PWMException {
		// The period range is 0 to 0xFFFF (65535) inclusive, and it is checked before the channel
		// ID, so a bad period is reported first.
		if (periodLength < 0 || periodLength > 0xFFFF) {
			throw new IllegalArgumentException();
		}
		channelArgCheck(channelId);

		command(this, CMD_OPEN_CHANNEL);
		errorCheck();
	}
	
	@Override
	public boolean isChannelOpen(int channelId) throws PWMException {
		channelArgCheck(channelId);
		
		boolean result = command(this, CMD_IS_CHANNEL_OPEN) != 0;
		errorCheck();
		return result;
	}

	@Override
	public void closeChannel(int channelId) throws PWMException {
		channelArgCheck(channelId);

		command(this, CMD_CLOSE_CHANNEL);
		errorCheck();
	}

	@Override
	public void setDutyCycle(int channelId, int dutyCycle) throws PWMException {
		// Masking keeps only the low 16 bits: 70000 becomes 4464 and -1 becomes 65535.
		channelArgCheck(channelId);
		// duty cycle is limited to 16 bits
		int value = dutyCycle & 0xFFFF;

		command(this, CMD_SET_DUTY_CYCLE);
		errorCheck();
	}

	@Override
	public void enableChannel(int channelId) throws PWMException {
		channelArgCheck(channelId);

		command(this, CMD_ENABLE_CHANNEL);
		errorCheck();
	}

	@Override
	public void disableChannel(int channelId) throws PWMException {
		channelArgCheck(channelId);

		command(this, CMD_DISABLE_CHANNEL);
		errorCheck();
	}

}
