/*
 * Drives 1-Wire buses through one static native entry point, choosing each operation by an integer
 * command ID. Instances are fetched per bus ID from a lazily built InstanceManager; building it
 * first runs CMD_INIT, and its instance count comes from CMD_GET_COUNT. Every instance method
 * follows one shape: it checks arguments in Java, issues one native command with this instance,
 * then calls errorCheck so a non-zero lastError becomes a OneWireException. Rejected arguments
 * throw IllegalArgumentException before any native call.
 */
package com.melrarex.driver.onewire;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.vm.VM;

/**
 * Native implementation of the {@link OneWire} interface.
 * <p>
 * Reference documents:
 * <ul>
 * <li>1-Wire Search Algorithm, Application Note AN162
 * <li>AN937: Book of iButton Standards
 * <li>Application Note AN-214, Guidelines For Reliable Long Line 1-Wire
 * Networks
 * </ul>
 */
public final class NativeOneWire extends NativeDeviceDriver implements OneWire {

	/*
	 * Command IDs passed to the native driver.
	 */
	private static final int CMD_INIT = 0;
	private static final int CMD_GET_COUNT = 1;
	private static final int CMD_OPEN = 2;
	private static final int CMD_CLOSE = 3;
	private static final int CMD_READ_BYTE = 4;
	private static final int CMD_WRITE_BYTE = 5;
	private static final int CMD_READ_BLOCK = 6;
	private static final int CMD_WRITE_BLOCK = 7;
	private static final int CMD_IS_OPENED = 8;
	private static final int CMD_SET_SPEED = 9;
	private static final int CMD_WRITE_READ_BYTE = 10;
	private static final int CMD_WRITE_READ_BLOCK = 11;
	private static final int CMD_RESET = 12;
	private static final int CMD_SET_STRONG_PULLUP_GPIO = 13;
	private static final int CMD_SET_STRONG_PULLUP_AFTER_WRITE = 14;
	private static final int CMD_SEARCH_ROM = 15;

	/**
	 * Receives null for class-wide commands (init, count) and the instance otherwise; its int
	 * result is what the calling method returns.
	 */
	private static native int command(NativeOneWire device, int cmd);

	private static InstanceManager<NativeOneWire> instanceManager;

	/**
	 * Synchronized so concurrent first calls run CMD_INIT only once; the field is assigned only
	 * after DriverInitError.forErrorCode has seen the init result, so if that call throws, the
	 * next call retries initialization.
	 */
	public static synchronized InstanceManager<NativeOneWire> getManager() {
		if (instanceManager == null) {
			int n = command(null, CMD_INIT);
			DriverInitError.forErrorCode(n);
			instanceManager = new InstanceManager<NativeOneWire>() {
				@Override
				protected NativeOneWire createInstance(int id) {
					return new NativeOneWire(id);
				}

				@Override
				public int getInstanceCount() {
					return command(null, CMD_GET_COUNT);
				}
			};
		}
		return instanceManager;
	}

	public static NativeOneWire getInstance(int id) {
		NativeOneWire instance = getManager().getInstance(id);
		return instance;
	}

	private NativeOneWire(int id) {
		super(id);
	}

	/**
	 * Zero in the inherited lastError means the preceding native command succeeded; any other
	 * value is thrown as a OneWireException carrying that code.
	 */
	private void errorCheck() throws OneWireException {
		if (lastError != 0) {
			throw new OneWireException(lastError);
		}
	}

	@Override
	public void open(int speed) throws OneWireException {
		// Only SPEED_NORMAL (0) and SPEED_OVERDRIVE (1) pass; speed 2 or -1 throws without
		// touching the bus.
		if ((speed >= 0) && (speed <= 1)) {
			command(this, CMD_OPEN);
			errorCheck();
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public boolean isOpened() throws OneWireException {
		// Any non-zero native result counts as opened, and a failed query throws rather than
		// reporting false.
		boolean result = command(this, CMD_IS_OPENED) != 0;
		errorCheck();
		return result;
	}

	@Override
	public void close() throws OneWireException {
		command(this, CMD_CLOSE);
		errorCheck();
	}

	@Override
	public void setSpeed(int speed) throws OneWireException {
		if ((speed >= 0) && (speed <= 1)) {
			command(this, CMD_SET_SPEED);
			errorCheck();
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int reset() throws OneWireException {
		int status = command(this, CMD_RESET);
		errorCheck();
		return status;
	}

	@Override
	public int read() throws OneWireException {
		int value = command(this, CMD_READ_BYTE);
		errorCheck();
		return value;
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
			throws OneWireException {
		int bytesRead = 0;
		// If the array check returns false, no command is sent and 0 is returned as the byte
		// count.
		if (VM.checkArrayParams(buffer, offset, length)) {
			bytesRead = command(this, CMD_READ_BLOCK);
			errorCheck();
		}
		return bytesRead;
	}

	@Override
	public int read(byte[] buffer) throws OneWireException {
		// A null buffer fails with NullPointerException at buffer.length before any check.
		return read(buffer, 0, buffer.length);
	}

	@Override
	public void write(int value) throws OneWireException {
		command(this, CMD_WRITE_BYTE);
		errorCheck();
	}

	@Override
	public void write(byte[] buffer, int offset, int length)
			throws OneWireException {
		if (VM.checkArrayParams(buffer, offset, length)) {
			command(this, CMD_WRITE_BLOCK);
			errorCheck();
		}
	}

	@Override
	public void write(byte[] buffer) throws OneWireException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public int writeRead(int value) throws OneWireException {
		int readValue = command(this, CMD_WRITE_READ_BYTE);
		errorCheck();
		return readValue;
	}

	@Override
	public void writeRead(byte[] writeBuffer, byte[] readBuffer)
			throws OneWireException {
		// writeBuffer.length sets the count for both arrays, so a shorter readBuffer is caught by
		// the second array check in the five-argument form.
		writeRead(writeBuffer, 0, readBuffer, 0, writeBuffer.length);
	}

	@Override
	public void writeRead(byte[] writeBuffer, int writeOffset,
			byte[] readBuffer, int readOffset, int length)
			throws OneWireException {
		// The native command runs only if both arrays pass the check with the same length;
		// otherwise the call returns without doing anything.
		if (VM.checkArrayParams(writeBuffer, writeOffset, length)
				&& VM.checkArrayParams(readBuffer, readOffset, length)) {
			command(this, CMD_WRITE_READ_BLOCK);
			errorCheck();
		}
	}

	/**
	 * Enable the strong pullup for a GPIO instead of the 1-Wire pin during
	 * write operations.
	 * 
	 * @param gpioId
	 *            index of the GPIO to set up.
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	public void setStrongPullUpGPIO(int gpioId) throws OneWireException {
		// Negative GPIO indices throw IllegalArgumentException; zero and above go to the native
		// command.
		if (gpioId >= 0) {
			command(this, CMD_SET_STRONG_PULLUP_GPIO);
			errorCheck();
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Enables the strong pullup after write operations.
	 * 
	 * @throws OneWireException
	 *             in case of an error at the communication or the 1-Wire driver
	 *             level.
	 */
	@Override
	public void setStrongPullUpAfterWrite() throws OneWireException {
		command(this, CMD_SET_STRONG_PULLUP_AFTER_WRITE);
		errorCheck();
	}

	@Override
	public int searchROM(long[] rom) throws OneWireException {
		// A null or zero-length array throws before the search command runs; the native status is
		// returned only if errorCheck finds no error.
		if ((rom != null) && (rom.length != 0)) {
			int status = command(this, CMD_SEARCH_ROM);
			errorCheck();
			return status;
		} else {
			throw new IllegalArgumentException();
		}
	}
}
