package com.melrarex.driver;

/**
 * This class implements a simple base for each device driver.
 */
public abstract class NativeDeviceDriver implements DeviceDriver {

	/**
	 * No error.
	 */
	public static final int ERROR_NONE = 0;

	/**
	 * The no-argument constructor leaves the instance ID at 0.
	 */
	protected int instanceId;
	/**
	 * Holds ERROR_NONE (0) when no error is recorded. Reading it does not clear it; only
	 * clearLastError does.
	 */
	protected int lastError;
	protected long descriptor;

	// --------------------------------------------------------------------------

	/**
	 * Protected constructor, driver should be instantiated with
	 * {@link #NativeDeviceDriver(int)}.
	 */
	protected NativeDeviceDriver() {
		// nothing
	}

	/**
	 * Constructor.
	 * 
	 * @param instanceId
	 *            Driver instance ID.
	 */
	protected NativeDeviceDriver(int instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Returns the instance ID of this driver instance.
	 * 
	 * @return The instance ID.
	 */
	public int getInstanceId() {
		return instanceId;
	}

	/**
	 * Sets the new instance ID for this driver instance.
	 * 
	 * @param instanceId
	 *            The new instance ID to set.
	 */
	protected void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Returns the last error which occurred in this driver instance.
	 * 
	 * @return The last error.
	 */
	public int getLastError() {
		return lastError;
	}

	/**
	 * Clears the last error.
	 */
	public void clearLastError() {
		lastError = ERROR_NONE;
	}

}
