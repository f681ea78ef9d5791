/*
 * Drives a magnetometer through four GPIO lines: an opvShutdown line, a bridge supply switch and
 * two set/reset lines. open brings every line up with opvShutdown high, the bridge supply on (its
 * line is low active) and both set/reset lines low. close releases all four lines.
 */
package com.melrarex.driver.device;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;

/**
 * Driver class for the dual axis HMC1043 magnetometer. This class can also
 * set and reset the magnetometer.
 */
public class HMC1043 implements DeviceDriver {

    // --- Members ------------------------------------------------------------

    private GPIO opvShutdown;
    private GPIO vBridge;
    private GPIO sr1;
    private GPIO sr2;

    // --- Constructor --------------------------------------------------------

    public HMC1043(GPIO opvShutdown, GPIO vBridge, GPIO sr1, GPIO sr2) {
        this.opvShutdown = opvShutdown;
        this.vBridge = vBridge;
        this.vBridge = vBridge;
        this.sr1 = sr1;
        this.sr2 = sr2;
    }

    // --- DeviceDriver -------------------------------------------------------

    public void open() throws GPIOException {
        opvShutdown.open(1);
        opvShutdown.set(1);
        vBridge.open(1);
        vBridge.set(0);
        sr1.open(1);
        sr1.set(0);
        sr2.open(1);
        sr2.set(0);
    }

    public boolean isOpened() throws GPIOException {
        return opvShutdown.isOpened() && vBridge.isOpened() && sr1.isOpened()
                && sr2.isOpened();
    }

    public void close() throws GPIOException {
        opvShutdown.close();
        vBridge.close();
        sr1.close();
        sr2.close();
    }

    public void enableVbridge() throws GPIOException {
        // low active
        vBridge.set(0);
    }

    public void disableVbridge() throws GPIOException {
        // low active
        vBridge.set(1);
    }

    /**
     * Turns the bridge supply off and drives opvShutdown low, and powerUp restores the levels that
     * open sets.
     */
    public void powerDown() throws GPIOException {
        vBridge.set(1);
        opvShutdown.set(0);
    }

    public void powerUp() throws GPIOException {
        vBridge.set(0);
        opvShutdown.set(1);
    }

    /**
     * Drives sr1 high and sr2 low for timeout ms, then swaps them, leaving sr2 high and sr1 low on
     * return. An interrupt during the sleep throws before the second half runs, which leaves sr1
     * high.
     */
    public void setReset(int timeout) throws GPIOException,
            InterruptedException {
        // reset
        sr1.set(1);
        sr2.set(0);
        Thread.sleep(timeout);
        // set
        sr1.set(0);
        sr2.set(1);
    }

}
