package com.melrarex.driver.i2c;

import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;

/**
 * Software I2C for Master mode
 * The driver does not support multiple masters!
 * Clock stretching for slave devices is supported.
 */
public class SoftI2C implements I2C
{
    /* ------------------------------------------------------------ */
    public static final int ERROR_CLOCK_STRTCHING = 1;
    /**
     * These codes are raised through I2CException(int); 1 to 7 are used only by this class.
     */
    public static final int ERROR_RESTART_ILLEGAL_SDA_SCL_STATE = 2;
    public static final int ERROR_START_ILLEGAL_SDA_STATE = 3;
    public static final int ERROR_STOP_ILLEGAL_SDA_STATE = 4;
    public static final int ERROR_TXBIT_ILLEGAL_SDA_STATE = 5;
    public static final int ERROR_TX_ADDR_NACK = 6;
    public static final int ERROR_TX_BYTE_NACK = 7;

    /* ------------------------------------------------------------ */
    private GPIO sda;
    private GPIO scl;
    private boolean repeatedStart;
    private boolean started;
    private Thread lock;

    private int dataRate;
    private int delay;

    /**
     * Measured in nanoseconds and compared against System.nanoTime() differences; the default is
     * 0.1 s.
     */
    private int sclStretchTimeout = 100000000; // TODO depend on power management setup

    /* ------------------------------------------------------------ */
    /**
     * Create software I2C object
     * @param sda GPIO used for the SDA signal
     * @param scl GPIO used for the SCL clock
     */
    public SoftI2C(GPIO sda, GPIO scl)
    {
        // The GPIOs are only stored here; open() configures them.
        this.sda = sda;
        this.scl = scl;
    }
    
    /* ------------------------------------------------------------ */
    /**
     * Configure I2C clock stretch timeout
     * @param sclStretchTimeout wait time in nanoseconds
     */
    public void setSCLStretchTimeout(int sclStretchTimeout)
    {
        this.sclStretchTimeout = sclStretchTimeout;
    }
    
    /* ------------------------------------------------------------ */
    private void doDelay()
    {
        long timeAnchor = System.nanoTime();
        
        // This busy-waits with yield for one half clock period. When delay is 0, before open or
        // after close, it returns immediately.
        while ((System.nanoTime() - timeAnchor) < this.delay)
        {
            /* Wait for data rate */
            Thread.yield();
        }
    }

    /* ------------------------------------------------------------ */
    private void doSetScl() throws GPIOException, I2CException
    {
        // After SCL is driven high, reading it back low means a slave is holding it down (clock
        // stretching).
        this.scl.set(1);
        if (this.scl.get() == 0)
        {
            // slave stretches the clock, wait until it releases SCL
            long timeoutAnchor = System.nanoTime();
            while (this.scl.get() == 0)
            {
                // Without this timeout, a slave stuck low would hang the caller forever.
                if ((System.nanoTime() - timeoutAnchor) > this.sclStretchTimeout)
                {
                    throw new I2CException(ERROR_CLOCK_STRTCHING);
                }
            }
        }
    }

    /* ------------------------------------------------------------ */
    private void doStart() throws GPIOException, I2CException
    {
        // A start is already active and no repeated start was requested. The bus must still have
        // both lines low here, otherwise the state is inconsistent.
        if (this.started && !this.repeatedStart)
        {
            if ((this.sda.get() != 0) || (this.scl.get() != 0))
            {
                this.started = false;
                throw new I2CException(ERROR_RESTART_ILLEGAL_SDA_SCL_STATE);
            }
        }
        else
        {
            // The repeated-start request is used up by the repeated start itself; the caller must
            // set it again for the next transfer.
            if (this.started)
            {
                this.repeatedStart = false;
            }

            this.sda.set(1);
            this.doDelay();
            this.doSetScl();
            this.doDelay();
            // SDA is still low while SCL is high, so another device is driving the bus. A start
            // cannot be generated.
            if (this.sda.get() == 0)
            {
                throw new I2CException(ERROR_START_ILLEGAL_SDA_STATE);
            }
            
            // SDA falling while SCL is high is the I2C START condition. The order of these steps
            // must not change.
            this.sda.set(0);
            this.doDelay();
            this.scl.set(0);
    
            this.doDelay();
    
            this.started = true;
        }
    }

    /* ------------------------------------------------------------ */
    private void doStop() throws GPIOException, I2CException
    {
        // Cleared first, so the next doStart performs a full START even if this method throws.
        this.started = false;

        this.sda.set(0);
        this.doDelay();
        this.doSetScl();

        this.doDelay();
        // SDA rising while SCL is high is the STOP condition.
        this.sda.set(1);

        this.doDelay();
        if (this.sda.get() == 0)
        {
            throw new I2CException(ERROR_STOP_ILLEGAL_SDA_STATE);
        }
    }

    /* ------------------------------------------------------------ */
    private void doStartStop() throws GPIOException, I2CException
    {
        // With repeatedStart enabled, the transfer ends in a new START instead of a STOP, so the
        // bus stays claimed.
        if (this.repeatedStart)
        {
            this.doStart();
        }
        else
        {
            this.doStop();
        }
    }

    /* ------------------------------------------------------------ */
    private int doRxBit() throws GPIOException, I2CException
    {
        int rxBit = 0;

        // SDA is released high so the slave can drive the bit.
        this.sda.set(1);
        this.doDelay();

        this.doSetScl();

        this.doDelay();

        // SDA is sampled after a half-period delay with SCL high, when the data is stable.
        if (this.sda.get() != 0)
        {
            rxBit = 1;
        }
        this.scl.set(0);

        return rxBit;
    }

    /* ------------------------------------------------------------ */
    private void doTxBit(int txBit) throws GPIOException, I2CException
    {
        this.sda.set(txBit);
        this.doDelay();
        this.doSetScl();

        // A released (high) SDA that reads low means another device is driving it, so this is
        // treated as a bus error.
        if (txBit != 0)
        {
            if (this.sda.get() == 0)
            {
                throw new I2CException(ERROR_TXBIT_ILLEGAL_SDA_STATE);
            }
        }

        this.doDelay();
        this.scl.set(0);
    }

    /* ------------------------------------------------------------ */
    private int doRxByte(boolean lastByteRead) throws GPIOException, I2CException
    {
        int byteRead = 0;

        for (int rxBit = 0; rxBit < 8; rxBit++)
        {
            int bit = this.doRxBit();
            // Bits arrive MSB first; for example 1,0,1,0,0,0,0,1 accumulates to 0xA1.
            byteRead <<= 1;
            byteRead |= bit;
        }

        // transmit ACK or NACK after byte has been receive
        // NACK indicates that this is the last byte!
        this.doTxBit(lastByteRead ? 1 : 0);

        return byteRead;
    }

    /* ------------------------------------------------------------ */
    /** 
     * @return <code>true</code> if the receiver answered with NACK
     */
    private boolean doTxByte(int txByte) throws GPIOException, I2CException
    {
        boolean ack;
        int bit;

        for (int i = 8; i > 0; i--)
        {
            // Sends MSB first. The value is shifted instead of indexed, so only the low 8 bits of
            // txByte are sent.
            bit = txByte & 0x80;
            txByte <<= 1;

            this.doTxBit(bit);
        }

        // The 9th bit is the receiver's answer: 1 means NACK, 0 means ACK. Despite its name, ack
        // holds true on NACK.
        ack = (this.doRxBit() != 0);

        return ack;
    }

    /* ------------------------------------------------------------ */
    /** 
     * @see I2C#open(int)
     * 
     * @param dataRate configure data rate
     * 
     */
    @Override
    public synchronized void open(int dataRate) throws I2CException
    {
        // A rate of zero would divide by zero below, and a negative rate would give a negative
        // delay.
        if (dataRate <= 0)
        {
            throw new IllegalArgumentException();
        }
        // The delay is half a clock period in ns; for example, 100000 Hz gives 5000 ns and 400000
        // Hz gives 1250 ns.
        this.dataRate = dataRate;
        this.repeatedStart = false;
        this.started = false;

        // set one delay for both in- and decreasing the clk
        this.delay = (1000000000 / this.dataRate) / 2;

        // SCL is opened before SDA so the clock is high before data can change.
        try
        {
            // set scl to HIGH
            this.scl.open(4, 1);
            // set sda to HIGH
            this.sda.open(4, 1);
        }
        catch (GPIOException e)
        {
            throw new I2CException(e);
        }
    }

    /* ------------------------------------------------------------ */
    /** 
     * @see I2C#isOpened()
     */
    @Override
    public synchronized boolean isOpened() throws I2CException
    {
        try
        {
            return (this.sda.isOpened() && this.scl.isOpened());
        }
        catch (GPIOException e)
        {
            throw new I2CException(e);
        }
    }

    /* ------------------------------------------------------------ */
    /** 
     * @see I2C#close()
     */
    @Override
    public synchronized void close() throws I2CException
    {
        // Resetting the state lets a later open() start with a fresh START.
        this.dataRate = 0;
        this.repeatedStart = false;
        this.started = false;
        this.delay = 0;

        try
        {
            this.sda.close();
            this.scl.close();
        }
        catch (GPIOException e)
        {
            throw new I2CException(e);
        }
    }

    /* ------------------------------------------------------------ */
    /** 
     * No repeated start is generated by send
     * @see I2C#setRepeatedStart(boolean)
     * 
     * @param enabled activate(true)/deactivate(false) repeated start
     */
    @Override
    public synchronized void setRepeatedStart(boolean enabled) throws I2CException
    {
        this.repeatedStart = enabled;
    }

    /* ------------------------------------------------------------ */
    /** 
     * no repeated start generated by explicit call of read-write, also 
     * no repeated start for multiple access to read, write methods.
     * @see #setRepeatedStart(boolean)
     * @see I2C#read(int)
     * 
     * @param slaveAddr 7 bit slave address
     */
	@Override
    public synchronized int read(int slaveAddr) throws I2CException
    {
        int data;

        // 7-bit address in bits 7..1 with the read bit set; for example, 0x50 becomes 0xA1.
        slaveAddr = (slaveAddr << 1) | 1;

        try
        {
            this.doStart();

            if (this.doTxByte(slaveAddr))
            {
                this.doStop();
                throw new I2CException(ERROR_TX_ADDR_NACK);
            }

            // A single-byte read is always the last byte, so it ends with a NACK.
            data = this.doRxByte(true);

            // Only GPIOException triggers the cleanup STOP below. An address NACK sends its own
            // STOP before it propagates.
            this.doStartStop();
        }
        catch (GPIOException e)
        {
            try
            {
                this.doStop();
            }
            catch (Exception ex)
            {
                /* Don't handle exception */
            }

            throw new I2CException(e);
        }

        return data;
    }

    /* ------------------------------------------------------------ */
    /** 
     * no repeated start generated by explicit call of read-write, also 
     * no repeated start for multiple access to read, write methods.
     * @see #setRepeatedStart(boolean)
     * @see I2C#read(int, byte[], int, int)
     */
    @Override
    public synchronized int read(int slaveAddr, byte[] rxBuffer, int offset, int length)
            throws I2CException
    {
        int i;

        // Same read-address encoding as read(int); bit 0 = 1.
        slaveAddr = (slaveAddr << 1) | 1;

        try
        {
            this.doStart();

            if (this.doTxByte(slaveAddr))
            {
                this.doStop();
                throw new I2CException(ERROR_TX_ADDR_NACK);
            }

            // Only the final byte gets a NACK so the slave stops sending. With length 0, the
            // address is sent and nothing is read.
            for (i = 0; i < length; i++)
            {
                rxBuffer[offset + i] = (byte) this.doRxByte((i + 1) == length);
            }

            this.doStartStop();
        }
        catch (GPIOException e)
        {
            try
            {
                this.doStop();
            }
            catch (Exception ex)
            {
                /* Don't handle exception */
            }

            throw new I2CException(e);
        }

        // Returns the requested length, because every byte is read or an exception is thrown.
        return length;
    }

    /* ------------------------------------------------------------ */
    /** 
     * no repeated start generated by explicit call of read-write, also 
     * no repeated start for multiple access to read, write methods.
     * @see #setRepeatedStart(boolean)
     * @see I2C#read(int, byte[])
     */
    @Override
    public int read(int slaveAddr, byte[] rxBuffer) throws I2CException
    {
        int bytesRead = this.read(slaveAddr, rxBuffer, 0, rxBuffer.length);

        return bytesRead;
    }

    /* ------------------------------------------------------------ */
    /** 
     * no repeated start generated by explicit call of read-write, also 
     * no repeated start for multiple access to read, write methods.
     * @see #setRepeatedStart(boolean)
     * @see I2C#write(int, int)
     */
    @Override
    public synchronized void write(int slaveAddr, int data) throws I2CException
    {
        // Bit 0 is left at 0 for a write; for example, 0x50 becomes 0xA0.
        slaveAddr <<= 1;

        try
        {
            this.doStart();

            if (this.doTxByte(slaveAddr))
            {
                this.doStop();
                throw new I2CException(ERROR_TX_ADDR_NACK);
            }

            // Only the low 8 bits of data are sent.
            if (this.doTxByte(data))
            {
                throw new I2CException(ERROR_TX_BYTE_NACK);
            }

            this.doStartStop();
        }
        catch (GPIOException e)
        {
            try
            {
                this.doStop();
            }
            catch (Exception ex)
            {
                /* Don't handle exception */
            }

            throw new I2CException(e);
        }
    }

    /* ------------------------------------------------------------ */
    /** 
     * no repeated start generated by explicit call of read-write, also 
     * no repeated start for multiple access to read, write methods.
     * @see #setRepeatedStart(boolean)
     * @see I2C#write(int, byte[], int, int)
     */
    @Override
    public synchronized void write(int slaveAddr, byte[] txBuffer, int offset, int length)
            throws I2CException
    {
        int i;

        slaveAddr <<= 1;

        try
        {
            this.doStart();

            if (this.doTxByte(slaveAddr))
            {
                this.doStop();
                throw new I2CException(ERROR_TX_ADDR_NACK);
            }

            for (i = 0; i < length; i++)
            {
                // Masked so negative bytes are sent as 0..255.
                if (this.doTxByte(txBuffer[offset + i] & 0xFF))
                {
                    throw new I2CException(ERROR_TX_BYTE_NACK);
                }
            }

            this.doStartStop();
        }
        catch (GPIOException e)
        {
            try
            {
                this.doStop();
            }
            catch (Exception ex)
            {
                /* Don't handle exception */
            }

            throw new I2CException(e);
        }
    }

    /* ------------------------------------------------------------ */
    /** 
     * no repeated start generated by explicit call of read-write, also 
     * no repeated start for multiple access to read, write methods.
     * @see #setRepeatedStart(boolean)
     * @see I2C#write(int, byte[])
     */
    @Override
    public void write(int slaveAddr, byte[] txBuffer) throws I2CException
    {
        this.write(slaveAddr, txBuffer, 0, txBuffer.length);
    }

    /* ------------------------------------------------------------ */
    /** 
     * @see I2C#acquireLock()
     */
    @Override
    public synchronized void acquireLock() throws I2CException
    {
        // Reentrant: the owning thread passes straight through. Acquisitions are not counted, so
        // one release frees the lock.
        while ((this.lock != null) && (this.lock != Thread.currentThread()))
        {
            try
            {
                this.wait();
            }
            catch (InterruptedException e)
            {
                // Interruption gives up the wait without taking the lock.
                throw new I2CException(e);
            }
        }
        this.lock = Thread.currentThread();
    }

    /* ------------------------------------------------------------ */
    /** 
     * @see I2C#releaseLock()
     */
    @Override
    public synchronized void releaseLock() throws I2CException
    {
        if (this.lock != Thread.currentThread())
        {
            throw new IllegalStateException();
        }
        // Wakes all waiters; each one rechecks the loop condition in acquireLock.
        this.lock = null;
        this.notifyAll();
    }
}
