/*
 * Drives ADCs through one native command entry point, with a NativeADC per device obtained from a
 * lazily built shared manager. Each operation sends command codes for this instance, then reads
 * the inherited lastError and throws an ADCException when it is nonzero. Channel operations send a
 * check command first and run the real one only if that check left lastError at zero, so a single
 * errorCheck reports whichever step failed.
 */
package com.melrarex.driver.adc;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.vm.VM;

/**
 * 
 * Native implementation of an analog-to-digital converter (ADC).
 * 
 * Access the NativeADC by calling {@link #getInstance(int)}
 * and passing the idOrIndex of the ADC to use.
 * 
 */
public final class NativeADC extends NativeDeviceDriver
		implements ADC {

	// command codes passed to the native driver:

	private static final int CMD_INIT = 0;

	private static final int CMD_GET_COUNT = 1;

	private static final int CMD_OPEN_CHANNEL = 2;

	private static final int CMD_CLOSE_CHANNEL = 3;

	private static final int CMD_GET_CHANNEL_COUNT = 4;

	private static final int CMD_GET_VALUE = 5;

	private static final int CMD_SET_SAMPLE_TIME = 6;

	private static final int CMD_CLOSE = 7;

	private static final int CMD_OPEN_CHANNELS = 8;

	private static final int CMD_CLOSE_CHANNELS = 9;

	private static final int CMD_GET_VALUES = 10;

	private static final int CMD_CHECK_CHANNELS = 11;

	private static final int CMD_CHECK_CHANNEL = 12;

	private static final int CMD_OPEN = 13;

	private static final int CMD_IS_OPENED = 14;

	private static final int CMD_IS_CHANNEL_OPEN = 15;

	/**
	 * Shared by all NativeADC instances; null until the first getManager call, which also
	 * initializes the native driver.
	 */
	private static InstanceManager<NativeADC> instanceManager;

	private native static int command(NativeADC obj, int cmd);

	/**
	 * Synchronized so that concurrent first calls send CMD_INIT once and build only one manager.
	 */
	public synchronized static InstanceManager<NativeADC> getManager() {
		// The native init runs before the manager is assigned, with a null driver object since no
		// instance exists yet.
		if (instanceManager == null) {
			// init manager and driver:
			DriverInitError.forErrorCode(command(null, CMD_INIT));
			instanceManager = new InstanceManager<NativeADC>() {

				public NativeADC createInstance(int idOrIndex) {
					return new NativeADC(idOrIndex);
				}

				public int getInstanceCount() {
					return command(null, CMD_GET_COUNT);
				}

			};
		}
		return instanceManager;
	}

	/**
	 * Returns the instance of the NativeADC driver for the
	 * given ADC.
	 * 
	 * @param idOrIndex
	 *            ADC to use.
	 * @return the concrete instance of the NativeADC driver
	 */
	public static NativeADC getInstance(int idOrIndex) {
		return getManager().getInstance(idOrIndex);
	}

	/**
	 * Created on the first getChannel call and reused afterwards, under this instance's lock.
	 */
	private InstanceManager<DefaultADCChannel> adcChannelManager;

	private NativeADC(int idOrIndex) {
		super(idOrIndex);
	}

	/**
	 * lastError is inherited state read right after a native command; zero means success.
	 */
	private void errorCheck() throws ADCException {
		if (lastError != 0) {
			throw new ADCException(lastError);
		}
	}

	// package scope, used by NativeADCSampler
	void checkChannels(short[] channels) {
		// Sends only the check and does not throw; NativeADCSampler.Values.check reads
		// getLastError afterwards to learn the result.
		command(this, CMD_CHECK_CHANNELS);
	}

	public int getChannelCount() throws ADCException {
		int count = command(this, CMD_GET_CHANNEL_COUNT);
		errorCheck();
		return count;
	}

	public void open() throws ADCException {
		command(this, CMD_OPEN);
		errorCheck();
	}

	public boolean isOpened() throws ADCException {
		boolean opened = command(this, CMD_IS_OPENED) != 0;
		errorCheck();
		return opened;
	}

	public void close() throws ADCException {
		command(this, CMD_CLOSE);
		errorCheck();
	}

	public synchronized ADCChannel getChannel(int channel)
			throws ADCException {
		if (adcChannelManager==null) {
			adcChannelManager = new InstanceManager<DefaultADCChannel>() {
				public DefaultADCChannel createInstance(
						int idOrIndex) {
					return new DefaultADCChannel(
							NativeADC.this, idOrIndex);
				}

				// A failing channel count is treated as zero channels rather than propagated,
				// since this method declares no checked exception.
				public int getInstanceCount() {
					int count = 0;
					try {
						count = getChannelCount();
					} catch (ADCException e) {
						// ignore count = 0
					}
					return count;
				}
			};
		}
		return adcChannelManager.getInstance(channel);
	}

	public void setSampleTime(int channel, int sampleTime)
			throws ADCException {
		// Accepts only 0 through 3, from SAMPLE_TIME_FASTEST to SAMPLE_TIME_SLOWEST; anything else
		// throws before any native command.
		if (sampleTime<SAMPLE_TIME_FASTEST
				||
				sampleTime>SAMPLE_TIME_SLOWEST) {
			throw new IllegalArgumentException();
		}
		command(this, CMD_CHECK_CHANNEL);
		errorCheck();
		command(this, CMD_SET_SAMPLE_TIME);
		errorCheck();
	}

	public void openChannel(int channel) throws ADCException {
		// If the check fails, the open command is skipped and errorCheck throws with the check's
		// error code.
		command(this, CMD_CHECK_CHANNEL);
		if (lastError == 0) {
			command(this, CMD_OPEN_CHANNEL);
		}
		errorCheck();
	}

	public boolean isChannelOpen(int channel)
			throws ADCException {
		command(this, CMD_CHECK_CHANNEL);
		// This runs only after a successful check, so a failed check is reported by errorCheck.
		boolean opened = false;
		if (lastError == 0) {
			opened = command(this, CMD_IS_CHANNEL_OPEN) != 0;
		}
		errorCheck();
		return opened;
	}

	public void closeChannel(int channel) throws ADCException {
		command(this, CMD_CHECK_CHANNEL);
		if (lastError == 0) {
			command(this, CMD_CLOSE_CHANNEL);
		}
		errorCheck();
	}

	public int getValue(int channel) throws ADCException {
		// Stays 0 when the check fails, but errorCheck then throws, so 0 is never returned for a
		// failed check.
		int value = 0;
		command(this, CMD_CHECK_CHANNEL);
		if (lastError == 0) {
			value = command(this, CMD_GET_VALUE);
		}
		errorCheck();
		return value;
	}

	public void openChannels(short[] channels)
			throws ADCException {
		// An empty array sends no commands and returns without error.
		if (channels.length > 0) {
			command(this, CMD_CHECK_CHANNELS);
			if (lastError == 0) {
				command(this, CMD_OPEN_CHANNELS);
			}
			errorCheck();
		}
	}

	public void closeChannels(short[] channels)
			throws ADCException {
		if (channels.length > 0) {
			command(this, CMD_CHECK_CHANNELS);
			if (lastError == 0) {
				command(this, CMD_CLOSE_CHANNELS);
			}
			errorCheck();
		}
	}

	public void getValues(short[] channels, short[] buf,
			int offset) throws ADCException {
		if (channels.length > 0) {
			command(this, CMD_CHECK_CHANNELS);
			if (lastError == 0) {
				// The bulk read is sent only when VM.checkArrayParams accepts buf, offset and the
				// number of channels to write.
				if (VM.checkArrayParams(buf, offset,
						channels.length)) {
					command(this, CMD_GET_VALUES);
				}
			}
			errorCheck();
		}
	}

	public ADCChannelList getChannelList(short[] channels)
			throws ADCException {
		// The list constructor validates every index against getChannelCount and throws
		// IllegalArgumentException for one out of range.
		return new ADCChannelList(this, channels);
	}

}
