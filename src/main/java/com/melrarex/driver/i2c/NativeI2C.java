/*
 * Implements I2C on top of one static native routine: each instance method makes a single call to
 * command with itself and an operation code, then errorCheck turns a nonzero lastError into an
 * I2CException. Instances come only from a shared InstanceManager that getManager builds lazily.
 * The native init command runs before that manager exists, so getInstance always goes through
 * initialization first.
 */
package com.melrarex.driver.i2c;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.vm.VM;

/**
 * <p>
 * Native handler for I2C driver instances.
 * </p>
 */
public final class NativeI2C extends NativeDeviceDriver implements I2C
{
    /* ------ constants --------------------------------------- */

    private static final int CMD_INIT = 0;
    /**
     * Each public method below passes exactly one of these codes as cmd. CMD_INIT and
     * CMD_GET_COUNT are sent with a null self because they concern the driver, not one instance.
     */
    private static final int CMD_GET_COUNT = 1;
    private static final int CMD_READ_BYTE = 2;
    private static final int CMD_WRITE_BYTE = 3;
    private static final int CMD_OPEN = 4;
    private static final int CMD_CLOSE = 5;
    private static final int CMD_READ_BLOCK = 6;
    private static final int CMD_WRITE_BLOCK = 7;
    private static final int CMD_SET_REPEATED_START = 8;
    private static final int CMD_IS_OPENED = 9;
    private static final int CMD_ACQUIRE_LOCK = 10;
    private static final int CMD_RELEASE_LOCK = 11;

    /* ------ variables --------------------------------------- */

    private static InstanceManager<NativeI2C> instanceManager;

    /* ------ native methods ---------------------------------- */

    private static native int command(NativeI2C self, int cmd);

    /* ------ static methods ---------------------------------- */

    /**
     * @return instance manager for {@link NativeI2C}
     */
    public synchronized static InstanceManager<NativeI2C> getManager()
    {
        int errorCode;

        // The method is synchronized on the class, so two threads calling it at once cannot both
        // run the init command or create two managers.
        if (instanceManager == null)
        {
            // initialize driver
            errorCode = command(null, CMD_INIT);
            // The manager is assigned only after this returns. If it throws, instanceManager stays
            // null and the next getManager call runs the init command again.
            DriverInitError.forErrorCode(errorCode);

            // create instance manager
            instanceManager = new InstanceManager<NativeI2C>()
            {
                @Override
                protected NativeI2C createInstance(int index)
                {
                    return new NativeI2C(index);
                }

                @Override
                public int getInstanceCount()
                {
                    // The count is asked of the native side on every call rather than cached.
                    return NativeI2C.command(null, CMD_GET_COUNT);
                }
            };
        }

        return instanceManager;
    }

    /**
     * Returns I2C driver with given <code>index</code>.
     * 
     * @param index index of I2C driver
     * @return instance of {@link NativeI2C} for I2C driver
     */
    public static NativeI2C getInstance(int index)
    {
        return getManager().getInstance(index);
    }

    /* ------ constructor ------------------------------------- */

    private NativeI2C(int index)
    {
        super(index);
    }

    /* ------ private methods --------------------------------- */

    private void errorCheck() throws I2CException
    {
        // lastError comes from NativeDeviceDriver. Every method here calls this directly after its
        // command call, so the code checked belongs to that command.
        if (lastError != 0)
        {
            throw new I2CException(lastError);
        }
    }

    /* ------ public methods ---------------------------------- */

    @Override
    public void open(int dataRate) throws I2CException
    {
        // the data rate is ignored
        command(this, CMD_OPEN);
        errorCheck();
    }

    @Override
    public boolean isOpened() throws I2CException
    {
        int result;

        result = command(this, CMD_IS_OPENED);

        // The result is converted before errorCheck runs. On an error the method throws instead of
        // returning this value.
        boolean opened = (result != 0);

        errorCheck();

        return opened;
    }

    @Override
    public void close() throws I2CException
    {
        command(this, CMD_CLOSE);
        errorCheck();
    }

    @Override
    public int read(int slaveAddr) throws I2CException
    {
        int result;

        // The native result is returned directly as the received byte.
        result = command(this, CMD_READ_BYTE);
        errorCheck();

        return result;
    }

    @Override
    public int read(int slaveAddr, byte[] rxBuffer, int offset, int length) throws I2CException
    {
        int result;

        // This stays 0 when checkArrayParams returns false. In that case the method returns 0
        // without issuing any native command or throwing.
        result = 0;
        if (VM.checkArrayParams(rxBuffer, offset, length))
        {
            // FIXME: use offset and length
            result = command(this, CMD_READ_BLOCK);
            errorCheck();
        }

        return result;
    }

    @Override
    public int read(int slaveAddr, byte[] rxBuffer) throws I2CException
    {
        // A null rxBuffer throws NullPointerException at rxBuffer.length, before any native call.
        return read(slaveAddr, rxBuffer, 0, rxBuffer.length);
    }

    @Override
    public void write(int slaveAddr, int data) throws I2CException
    {
        // FIXME: data and slaveAddr are not used
        command(this, CMD_WRITE_BYTE);
        errorCheck();
    }

    @Override
    public void write(int slaveAddr, byte[] txBuffer, int offset, int length) throws I2CException
    {
        // When the check fails, nothing is sent and no exception is raised.
        if (VM.checkArrayParams(txBuffer, offset, length))
        {
            // FIXME: use offset and length
            command(this, CMD_WRITE_BLOCK);
            errorCheck();
        }
    }

    @Override
    public void write(int slaveAddr, byte[] txBuffer) throws I2CException
    {
        // As with read, a null txBuffer fails on txBuffer.length before reaching the native side.
        write(slaveAddr, txBuffer, 0, txBuffer.length);
    }

    @Override
    public void setRepeatedStart(boolean enabled) throws I2CException
    {
        // FIXME: enabled is not used
        command(this, CMD_SET_REPEATED_START);
        errorCheck();
    }

    @Override
    public void acquireLock() throws I2CException
    {
        // Blocking and ownership of the lock are handled inside the native command; only its error
        // code is checked here.
        command(this, CMD_ACQUIRE_LOCK);
        errorCheck();
    }

    @Override
    public void releaseLock() throws I2CException
    {       
        command(this, CMD_RELEASE_LOCK);
        errorCheck();
    }
}
