package com.melrarex.preon32.cpu;

import com.melrarex.driver.cpu.CPU;
import com.melrarex.driver.cpu.CPUException;
import com.melrarex.driver.cpu.NativeCPU;
import com.melrarex.misc.DataHelper;

/**
 * Static helpers that group several CPU attribute writes into one call. All methods lock on the
 * class, so two helpers never interleave their writes on the single native CPU instance.
 */
public class CPUHelper implements CPUConstants
{
    /**
     * Sets the current global power state and the timeout till this power state
     * cannot be active anymore. This may also have influence on the clock
     * settings. Nothing is done for a negative timeout.
     * <p/>
     * Attention: All devices and peripherals will lose its current state in case
     * of <code>V_POWER_STATE_OFF</code> and the processor will reboot like at
     * power on reset.
     * 
     * @param state
     *            power state, see {@link CPU#set(int, long)}
     * @param timeout
     *            timeout for the current power state
     * @throws CPUException
     *             if the state or timeout is not supported or out of range
     * @see CPU#set(int, long)
     */
    public static synchronized void setPowerState( int state, long timeout )
        throws CPUException
    {
        // A negative timeout is silently ignored, so neither attribute is written and the caller
        // gets no exception.
        if( timeout >= 0 )
        {
            final CPU cpu = NativeCPU.getInstance();
            // The timeout is written before the state so that it is already in place when the
            // state change takes effect.
            cpu.set( K_POWER_STATE_TIMEOUT, timeout );
            cpu.set( K_POWER_STATE, state );
        }
    }

    /**
     * Sets the clock profile and clock mode and updates the clocks.<br>
     * <p/>
     * This is an convenience method to write all clock attributes and update
     * the settings.
     * 
     * @param clockMode
     *            clock mode
     * @param clockProfile
     *            clock profile
     * @throws CPUException
     *             if clock mode or profile are not supported
     * @see CPU#set(int, long)
     */
    public static synchronized void setClock( int clockMode, int clockProfile )
        throws CPUException
    {
        // Mode and profile are only stored by the first two writes; the K_UPDATE_CLOCK write
        // applies them, and its value is ignored.
        final CPU cpu = NativeCPU.getInstance();
        cpu.set( K_CLOCK_MODE, clockMode );
        cpu.set( K_CLOCK_PROFILE, clockProfile );
        cpu.set( K_UPDATE_CLOCK, 0L );
    }

    /**
     * Returns the 128 bit device id of the processor.
     * 
     * @return unsigned 128 bit unique id, LSB first
     * @throws CPUException
     *             if device id is not supported
     */
    public static synchronized byte[] getUID()
        throws CPUException
    {
        // The two 64-bit halves are read separately; the class lock keeps other helpers from
        // running between the two reads.
        final CPU cpu = NativeCPU.getInstance();
        long uid0 = cpu.get( K_UID_LOW );
        long uid1 = cpu.get( K_UID_HIGH );

        // Layout of the result: bytes 0-7 hold the low half and bytes 8-15 the high half, each
        // little-endian, so byte 0 is the least significant byte of the whole id.
        byte[] uid = new byte[16];
        DataHelper.set64LE( uid, 0, uid0 );
        DataHelper.set64LE( uid, 8, uid1 );
        return uid;
    }

}
