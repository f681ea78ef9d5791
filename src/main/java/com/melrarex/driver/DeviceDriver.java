package com.melrarex.driver;

/**
 * This interface specifies methods to be implemented by all device drivers.
 */
public interface DeviceDriver {

	/**
	 * Checks if the driver is opened.
	 * 
	 * @return true if the driver is opened.
	 * @throws Exception
	 *             if the state could not be determined.
	 */
	boolean isOpened() throws Exception;

	/**
	 * This method closes the driver, if it is open.
	 */
	void close() throws Exception;

}
