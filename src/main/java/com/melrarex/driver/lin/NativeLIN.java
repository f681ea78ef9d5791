/*
 * Bridges the LIN interface to a native driver through one static command function that takes an
 * instance and a command code. getManager lazily sends the init command once and builds a shared
 * InstanceManager, which creates instances by id and asks the native side for their count. Every
 * driver method sends one command, and errorCheck then turns a nonzero inherited lastError into a
 * LINException; the boolean methods report true for any nonzero result. The two write commands run
 * while holding this instance's monitor, while the reads and the other commands do not.
 */
package com.melrarex.driver.lin;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;

/**
 * The native LIN driver.
 */
public final class NativeLIN extends NativeDeviceDriver implements LIN
{
    /**
     * Command codes for this driver's native function; they are numbered independently of the IRQ
     * driver's codes.
     */
    private final static int CMD_INIT = 0x00;
    private final static int CMD_GET_COUNT = 0x01;
    private final static int CMD_OPEN = 0x02;
    private final static int CMD_CLOSE = 0x03;
    private final static int CMD_IS_OPENED = 0x04;
    private final static int CMD_READ_HEADER = 0x05;
    private final static int CMD_WRITE_DATA = 0x06;
    private final static int CMD_WRITE_HEADER = 0x07;
    private final static int CMD_READ_DATA = 0x08;
    private final static int CMD_SEND_WAKE_UP = 0x09;

    // ----------------------------------------------------------

    private static InstanceManager<NativeLIN> instanceManager;

    private static native int command(NativeLIN lin, int cmd);

    public synchronized static InstanceManager<NativeLIN> getManager()
    {
        if (instanceManager == null)
        {
            // Runs only while no manager exists; the synchronized method keeps concurrent first
            // callers from initializing twice.
            int error = command(null, CMD_INIT);
            DriverInitError.forErrorCode(error);
            instanceManager = new InstanceManager<NativeLIN>() {

                @Override
                protected NativeLIN createInstance(int id)
                {
                    return new NativeLIN(id);
                }

                @Override
                public int getInstanceCount()
                {
                    // Asked of the native side on each call, not cached.
                    return command(null, CMD_GET_COUNT);
                }
            };
        }
        return instanceManager;
    }

    public static NativeLIN getInstance(int id)
    {
        return getManager().getInstance(id);
    }

    // ----------------------------------------------------------

    private NativeLIN(int id)
    {
        super(id);
    }

    /**
     * Called after each command so that native failures surface as LINException.
     */
    private void errorCheck() throws LINException
    {
        if (lastError != 0)
        {
            throw new LINException(lastError);
        }
    }
    /* (non-Javadoc)
     * @see com.melrarex.driver.lin.LIN#open(int)
     */
    @Override
	public void open(int flags) throws LINException
    {
        command(this, CMD_OPEN);
        errorCheck();
    }
    
    /* (non-Javadoc)
     * @see com.melrarex.driver.lin.LIN#isOpened()
     */
    @Override
	public boolean isOpened() throws LINException
    {
        int result = command(this, CMD_IS_OPENED);
        errorCheck();
        // For example, a native result of 1 gives true and 0 gives false.
        return (result != 0);
    }
    
    /* (non-Javadoc)
     * @see com.melrarex.driver.lin.LIN#close()
     */
    @Override
	public void close() throws LINException
    {
        command(this, CMD_CLOSE);
        errorCheck();
    }
    
    /* (non-Javadoc)
     * @see com.melrarex.driver.lin.LIN#readHeader(com.melrarex.driver.lin.LINMessage, int)
     */
    @Override
	public boolean readHeader(LINMessage msg, int timeout) throws LINException
    {
        int result = command(this, CMD_READ_HEADER);
        errorCheck();
        // A zero result, reported as false, means no header arrived in time; LINSlave.run then
        // calls inactive.
        return (result != 0);
    }
    
    /* (non-Javadoc)
     * @see com.melrarex.driver.lin.LIN#writeData(com.melrarex.driver.lin.LINMessage)
     */
    @Override
	public void writeData(LINMessage msg) throws LINException
    {
    	// Holds this instance's lock, so a writeData and a writeHeader on the same instance never
    	// run their commands at the same time.
    	synchronized (this) {
    		command(this, CMD_WRITE_DATA);
    		errorCheck();
        }
    }
    
    /* (non-Javadoc)
     * @see com.melrarex.driver.lin.LIN#writeHeader(com.melrarex.driver.lin.LINMessage)
     */
    @Override
	public void writeHeader(LINMessage msg) throws LINException
    {
    	synchronized (this) {
    		command(this, CMD_WRITE_HEADER);
    		errorCheck();
        }
    }
    
    /* (non-Javadoc)
     * @see com.melrarex.driver.lin.LIN#readData(com.melrarex.driver.lin.LINMessage, int)
     */
    @Override
	public boolean readData(LINMessage msg, int timeout) throws LINException
    {
        int result = command(this, CMD_READ_DATA);
        errorCheck();
        // False here makes LINSlave.doForHeader call readDataTimeout instead of a data handler.
        return (result != 0);
    }

    /* (non-Javadoc)
     * @see com.melrarex.driver.lin.LIN#sendWakeUp()
     */
    @Override
	public void sendWakeUp() throws LINException 
	{
        command(this, CMD_SEND_WAKE_UP);
        errorCheck();
	}
}
