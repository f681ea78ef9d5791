/*
 * Implements the CAN API by sending numbered commands through one static native method, passing
 * the driver instance, or null for driver-wide commands. Instances come from a lazily created
 * InstanceManager whose first use runs the native init. After each per-instance command,
 * errorCheck turns a nonzero lastError into CANException. open caches the rx and tx channel
 * counts, which read, write and available then use to reject channel numbers.
 */
package com.melrarex.driver.can;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;

public final class NativeCAN extends NativeDeviceDriver implements CAN {

    private final static int CMD_INIT = 0;
    private final static int CMD_GET_COUNT = 1;
    private final static int CMD_READ_MESSAGE = 2;
    private final static int CMD_WRITE_MESSAGE = 3;
    private final static int CMD_OPEN = 4;
    private final static int CMD_CLOSE = 5;
    private final static int CMD_IS_OPENED = 6;
    private final static int CMD_ADD_FILTER = 7;
    private final static int CMD_REMOVE_FILTER = 8;
    private final static int CMD_AVAILABLE = 9;
    private final static int CMD_OPEN_BITRATE = 10;

    /**
     * Created on the first getManager call and reused afterwards.
     */
    private static InstanceManager<NativeCAN> instanceManager;

    private int rxChannelCount;
    private int txChannelCount;
 
	   
    /**
     * Set only by the four-argument open; getTimings reports these values, so they stay zero until
     * that open is called.
     */
    private int timeQuantum;
    private int timeSegment1;
    private int timeSegment2;
    private int sjw;
	    
    private static native int command(NativeCAN can, int cmd);

    /**
     * Synchronized so that only one thread runs CMD_INIT and builds the manager. The init result
     * goes to DriverInitError.forErrorCode before the manager is created.
     */
    public synchronized static InstanceManager<NativeCAN> getManager() {
        if (instanceManager == null) {
            int error = command(null, CMD_INIT);
            DriverInitError.forErrorCode(error);
            instanceManager = new InstanceManager<NativeCAN>() {
                protected NativeCAN createInstance(int number) {
                    return new NativeCAN(number);
                }

                // Asks the native side for the count on every call rather than caching it.
                public int getInstanceCount() {
                    return command(null, CMD_GET_COUNT);
                }
            };
        }
        return instanceManager;
    }

    public static NativeCAN getInstance(int number) {
        return getManager().getInstance(number);
    }

    private NativeCAN(int number) {
        super(number);
    }

    private void errorCheck() throws CANException {
        if (lastError != 0) {
            throw new CANException(lastError);
        }
    }

    /**
     * The channel counts are cached here. Until an open succeeds they are 0, so read, write and
     * available reject every non-negative channel.
     */
    public void open(int bitRate) throws CANException {
        command(this, CMD_OPEN_BITRATE);
        errorCheck();
        rxChannelCount = getRxChannelCount();
        txChannelCount = getTxChannelCount();
    }

    public void open(int timeQuantum, int timeSegment1, int timeSegment2, int sjw) throws CANException {
        // The timing fields are stored before CMD_OPEN is issued.
        this.timeQuantum = timeQuantum;
        this.timeSegment1 = timeSegment1;
        this.timeSegment2 = timeSegment2;
        this.sjw = sjw;
        command(this, CMD_OPEN);
        errorCheck();
        rxChannelCount = getRxChannelCount();
        txChannelCount = getTxChannelCount();
    }

    public boolean isOpened() throws CANException {
        int error = command(this, CMD_IS_OPENED);
        errorCheck();
        // A nonzero native result means the device is open.
        return error != 0;
    }

    public void close() throws CANException {
        command(this, CMD_CLOSE);
        errorCheck();
    }

    
    public void read(int channel, CANMessage message) throws CANException {
        // Uses a timeout of -1.
        read(channel, message, -1);
    }

    public boolean read(int channel, CANMessage message, int timeout) throws CANException {
        if (channel < rxChannelCount && message != null) {
            // A nonzero result means a message was received; zero means the timeout expired.
            int res = command(this, CMD_READ_MESSAGE);
            errorCheck();
            return res != 0;
        }
        throw new IllegalArgumentException();
    }

    public void write(int channel, CANMessage message) throws CANException {
        write(channel, message, -1);
    }

    public boolean write(int channel, CANMessage message, int timeout)
            throws CANException {
        if (channel < txChannelCount && message != null) {
            // A nonzero result means the message was sent; zero means the timeout expired.
            int res = command(this, CMD_WRITE_MESSAGE);
            errorCheck();
            return res != 0;
        }
        throw new IllegalArgumentException();
    }

    
    /**
     * Both counts come from the values cached at open, not from a native query.
     */
    public int getRxChannelCount() {
        return rxChannelCount;
    }

    public int getTxChannelCount() throws CANException {
        return txChannelCount;
    }

    public int addFilter(int id, CANFilter filter) throws CANException {
        // The native result is returned as the filter id that removeFilter takes.
        int res = command(this, CMD_ADD_FILTER);
        errorCheck();
        return res;
    }
    
    public void removeFilter(int id) throws CANException {
        command(this, CMD_REMOVE_FILTER);
        errorCheck();
    }

    
    public int available(int channel) throws CANException {
        // Rejects a channel that is not below the rx count cached at open.
        if (channel >= rxChannelCount) {
            throw new IllegalArgumentException();
        }
        int numberAvilable = command(this, CMD_AVAILABLE);
        errorCheck();
        return numberAvilable;
    }
    
    public CANTimings getTimings() throws CANException {
        // Builds a new CANTimings object on every call from the values stored by the four-argument
        // open.
        return new CANTimings(timeQuantum, timeSegment1, timeSegment2, sjw);
    }

}
