/*
 * Bridges the IRQ interface to a native driver through one static command function that takes an
 * instance and a command code. A shared InstanceManager is built lazily: it sends the one-time
 * init command, creates instances by id and asks the native side for the instance count. Each
 * instance method sends its command and then calls errorCheck, which turns a nonzero inherited
 * lastError into an IRQException. open checks its arguments in Java before any native call.
 */
package com.melrarex.driver.irq;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.NativeGPIO;
import com.melrarex.vm.event.AsyncEvents;

/**
 * The native IRQ driver.
 */
public final class NativeIRQ extends NativeDeviceDriver implements IRQ
{
    /**
     * Command codes passed to the native command function; CMD_INIT and CMD_GET_COUNT are sent
     * with a null instance, the rest with this.
     */
    private final static int CMD_INIT = 0x00;
    private final static int CMD_GET_COUNT = 0x01;
    private final static int CMD_OPEN = 0x02;
    private final static int CMD_ENABLE = 0x03;
    private final static int CMD_DISABLE = 0x04;
    private final static int CMD_CLOSE = 0x05;
    private final static int CMD_IS_OPENED = 0x06;
    private final static int CMD_GET_STATE = 0x07;
    private final static int CMD_GET_GPIO_INSTANCE_ID = 0x08;

    // ----------------------------------------------------------

    private static InstanceManager<NativeIRQ> instanceManager;

    private static native int command(NativeIRQ irq, int cmd);

    public synchronized static InstanceManager<NativeIRQ> getManager()
    {
        if (instanceManager == null)
        {
            // Runs only on the first call; the synchronized method keeps two threads from both
            // sending the init command and building separate managers.
            int error = command(null, CMD_INIT);
            DriverInitError.forErrorCode(error);
            instanceManager = new InstanceManager<NativeIRQ>() {

                @Override
                protected NativeIRQ createInstance(int id)
                {
                    return new NativeIRQ(id);
                }

                @Override
                public int getInstanceCount()
                {
                    return command(null, CMD_GET_COUNT);
                }
            };
        }
        return instanceManager;
    }

    public static NativeIRQ getInstance(int id)
    {
        return getManager().getInstance(id);
    }

    // ----------------------------------------------------------

    private NativeIRQ(int id)
    {
        super(id);
    }

    /**
     * Must follow each command so that a nonzero lastError is thrown as an IRQException rather
     * than dropped.
     */
    private void errorCheck() throws IRQException
    {
        if (lastError != 0)
        {
            throw new IRQException(lastError);
        }
    }
	/* (non-Javadoc)
	 * @see com.melrarex.driver.irq.IRQ#open(int, int)
	 */
    @Override
	public void open(int mode, int irqSource) throws IRQException
    {
		// With, for example, four async event sources, valid sources are 0 to 3; 4 or -1 throws
		// IllegalArgumentException before the native open.
		if (irqSource < 0 || irqSource >= AsyncEvents.getAsyncEvents().getSourceCount())
		{
			throw new IllegalArgumentException();
		}
		// Accepts only 0, 1 or 2, the three MODE constants.
		if (mode < MODE_ANY_CHANGE || mode > MODE_FALLING_EDGE)
		{
			throw new IllegalArgumentException();
		}
        command(this, CMD_OPEN);
        errorCheck();
    }
	/* (non-Javadoc)
	 * @see com.melrarex.driver.irq.IRQ#isOpened()
	 */
    @Override
	public boolean isOpened() throws IRQException
    {
        int result = command(this, CMD_IS_OPENED);
        errorCheck();
        // Any nonzero native result counts as opened.
        return (result != 0);
    }
	/* (non-Javadoc)
	 * @see com.melrarex.driver.irq.IRQ#close()
	 */
    @Override
	public void close() throws IRQException
    {
        command(this, CMD_CLOSE);
        errorCheck();
    }
	/* (non-Javadoc)
	 * @see com.melrarex.driver.irq.IRQ#enable()
	 */
    @Override
	public void enable() throws IRQException
    {
        command(this, CMD_ENABLE);
        errorCheck();
    }
	/* (non-Javadoc)
	 * @see com.melrarex.driver.irq.IRQ#disable()
	 */
    @Override
	public void disable() throws IRQException
    {
        command(this, CMD_DISABLE);
        errorCheck();
    }
	/* (non-Javadoc)
	 * @see com.melrarex.driver.irq.IRQ#getState()
	 */
    @Override
	public int getState() throws IRQException
    {
        int ret = command(this, CMD_GET_STATE);
        errorCheck();
        return ret;
    }

    /**
     * @return gpio instance id
     * @throws IRQException in case of underlying error
     */
    public int getGPIOInstanceId() throws IRQException 
    {
        int ret = command(this, CMD_GET_GPIO_INSTANCE_ID);
        errorCheck();
        return ret;
    }
    
    
    @Override
    public GPIO getGPIO() throws IRQException 
    {
        // If the native id lookup fails, errorCheck throws before any GPIO instance is fetched.
        return NativeGPIO.getInstance(getGPIOInstanceId());
    }
}
