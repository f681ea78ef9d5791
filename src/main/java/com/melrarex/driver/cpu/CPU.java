/*
 * Declares a CPU driver that reads and writes long values chosen by a type code and an optional
 * index, reports whether it is open, and closes; every operation can fail with CPUException.
 */
package com.melrarex.driver.cpu;

import com.melrarex.driver.DeviceDriver;

/**
 * Private driver for using and manipulating CPU information.
 */
public interface CPU extends DeviceDriver {

	public void set(int type, long parameter) throws CPUException;

	public void set(int type, int number, long parameter) throws CPUException;

	public long get(int type) throws CPUException;

	public long get(int type, int number) throws CPUException;

	public boolean isOpened() throws CPUException;

	public void close() throws CPUException;
}
