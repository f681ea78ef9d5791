package com.melrarex.driver.i2c;

import com.melrarex.driver.DeviceDriver;

/**
 * <p>
 * A simple Inter-Integrated Circuit (I2C) driver.
 * </p>
 * 
 */
public interface I2C extends DeviceDriver
{
    /* ------ constants ------------------------------------- */

    /**
     * Constant for 100 kHz I2C data rate (standard mode).
     * 
     */
    public static final int DATA_RATE_100 = 100000;

    /**
     * Constant for 400 kHz I2C data rate (fast mode).
     * 
     */
    public static final int DATA_RATE_400 = 400000;

    /* ------ methods ---------------------------------------- */

    /**
     * Opens the I2C driver.
     *
     * @param dataRate rate the clock line operates at in Hz
     */
    public void open(int dataRate) throws I2CException;

    /**
     * @see DeviceDriver#isOpened
     */
    @Override
    public boolean isOpened() throws I2CException;

    /**
     * @see DeviceDriver#close
     */
    @Override
    public void close() throws I2CException;

    /**
     * @param enabled <code>true</code> to enable repeated start conditions or otherwise <code>false</code>
     */
    public void setRepeatedStart(boolean enabled) throws I2CException;

    /**
     * @param slaveAddr
     * @return the received byte
     */
    public int read(int slaveAddr) throws I2CException;

    /**
     * @param slaveAddr
     * @param rxBuffer
     * @param offset
     * @param length
     * @return the number of received bytes
     */
    public int read(int slaveAddr, byte[] rxBuffer, int offset, int length) throws I2CException;

    /**
     * @param slaveAddr
     * @param rxBuffer
     * @return the number of received bytes
     */
    public int read(int slaveAddr, byte[] rxBuffer) throws I2CException;

    /**
     * @param slaveAddr
     * @param data
     */
    public void write(int slaveAddr, int data) throws I2CException;

    /**
     * @param slaveAddr
     * @param buffer
     * @param offset
     * @param length
     */
    public void write(int slaveAddr, byte[] buffer, int offset, int length) throws I2CException;

    /**
     * @param slaveAddr
     * @param buffer
     */
    public void write(int slaveAddr, byte[] buffer) throws I2CException;

    /**
     * Acquire the lock of this I2C object.
     * The lock needs to be acquired before the I2C can be used.
     * This allows the mutual use of the I2C by threads.
     * If the lock is held by another thread the calling thread is blocked until the lock is released.
     * 
     * @see #releaseLock()
     */
    public void acquireLock() throws I2CException;

    /**
     * Release the lock of the I2C object.
     * 
     * @throws IllegalStateException if the lock was not held by the calling thread
     * 
     * @see #acquireLock()
     */
    public void releaseLock() throws I2CException;
}
