/*
 * Provides the one CPU driver instance, backed by a native command entry point. getInstance runs
 * the native init command the first time it is called, hands the status to
 * DriverInitError.forErrorCode, and only then creates the instance. The set and get calls each
 * issue a native command and then check the inherited lastError field, so a nonzero code after the
 * call becomes a CPUException. The driver always reports itself open, and close does nothing, so
 * the instance stays usable for the life of the program.
 */
package com.melrarex.driver.cpu;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.NativeDeviceDriver;

public class NativeCPU extends NativeDeviceDriver implements CPU {

	private static native long command(NativeCPU instance, int cmd);

	private static final int CMD_INIT = 0;
	private static final int CMD_SET = 1;
	private static final int CMD_GET = 2;

	private static NativeCPU instance;

	public static NativeCPU getInstance() {
		if (instance == null) {
			// Init runs with a null instance; if forErrorCode throws, instance stays null and the
			// next getInstance call retries init.
			int status = (int) command(null, CMD_INIT);
			DriverInitError.forErrorCode(status);
			instance = new NativeCPU();
		}
		return instance;
	}

	private NativeCPU() {
		// private, singleton
		super(0);
	}

	/**
	 * Must run right after each native command, because lastError holds the code left by the most
	 * recent call.
	 */
	private void errorCheck() throws CPUException {
		if (lastError != 0) {
			throw new CPUException(lastError);
		}
	}

	@Override
	public void set(int type, long parameter) throws CPUException {
		set(type, 0, parameter);
	}

	@Override
	public void set(int type, int number, long parameter) throws CPUException {
		command(this, CMD_SET);
		errorCheck();
	}

	@Override
	public long get(int type) throws CPUException {
		return get(type, 0);
	}

	@Override
	public long get(int type, int number) throws CPUException {
		long result = command(this, CMD_GET);
		errorCheck();
		return result;
	}

	@Override
	public boolean isOpened() throws CPUException {
		return true;
	}

	@Override
	public void close() throws CPUException {
		// do nothing
	}
}
