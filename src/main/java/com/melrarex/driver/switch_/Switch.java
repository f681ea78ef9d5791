/*
 * Contract for a switch input that can be opened, closed and read as an integer state.
 */
package com.melrarex.driver.switch_;

import com.melrarex.driver.DeviceDriver;

public interface Switch extends DeviceDriver
{
	public void open() throws SwitchException;

	public boolean isOpened() throws SwitchException;

	public void close() throws SwitchException;

	public int getState() throws SwitchException;
}
