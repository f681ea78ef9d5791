/*
 * Adapts the generic IEEE 802.15.4 RadioDriver to one AT86RF231 transceiver by forwarding each
 * call to that object. Each synchronized setter and state method first pushes the value or state
 * to the chip and only then calls the superclass method, so the inherited record changes only if
 * the chip call returned without an exception. The frame methods (available, transmitFrame,
 * waitForFrame, prepareFrame, fetchFrame) just delegate and, unlike the setters, do not lock this
 * driver. rx picks plain or auto-acknowledging reception from the inherited listener flag.
 */
package com.melrarex.driver.device.at86rf231;

import com.melrarex.io.ChannelBusyException;
import com.melrarex.io.NoAckException;
import com.melrarex.radio.RadioDriverException;
import com.melrarex.radio.ieee_802_15_4.Frame;
import com.melrarex.radio.ieee_802_15_4.RadioDriver;

/**
 * The AT86RF231RadioDriver class implements the AT86RF231 specific version of
 * the RadioDriver class.
 */
public class AT86RF231RadioDriver extends RadioDriver {

    /** The AT86RF231 instance */
    protected AT86RF231 transceiver;

    /**
     * Creates a new instance.
     * 
     * @param transceiver
     *            the instance of the AT86RF231
     */
    public AT86RF231RadioDriver(AT86RF231 transceiver) {
        this.transceiver = transceiver;
    }

    /**
     * Returns the radio transceiver driver for this radio.
     * 
     * @return the radio transceiver driver for this radio.
     */
    public AT86RF231 getTransceiver() {
        return transceiver;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#setAddressFilter(int, int,
     * long, boolean)
     */
    @Override
    public synchronized void setAddressFilter(int panId, int shortAddr,
            long extAddr, boolean isPANCoord) throws RadioDriverException {
        // The chip is written before the base class; if the transceiver throws,
        // super.setAddressFilter is never reached and the inherited address settings keep their
        // old values. The setters below follow the same order for the same reason.
        transceiver.setAddressFilter(panId, shortAddr, extAddr, isPANCoord);
        super.setAddressFilter(panId, shortAddr, extAddr, isPANCoord);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#setPANId(int)
     */
    @Override
    public synchronized void setPANId(int panId) throws RadioDriverException {
        transceiver.setPANId(panId);
        super.setPANId(panId);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#setShortAddress(int)
     */
    @Override
    public synchronized void setShortAddress(int shortAddr)
            throws RadioDriverException {
        transceiver.setShortAddress(shortAddr);
        super.setShortAddress(shortAddr);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#setExtendedAddress(long)
     */
    @Override
    public synchronized void setExtendedAddress(long extAddr)
            throws RadioDriverException {
        transceiver.setExtendedAddress(extAddr);
        super.setExtendedAddress(extAddr);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#setIAmCoordinator(boolean)
     */
    @Override
    public synchronized void setIAmCoordinator(boolean isPANCoord)
            throws RadioDriverException {
        transceiver.setIAmCoordinator(isPANCoord);
        super.setIAmCoordinator(isPANCoord);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#setChannel(int)
     */
    @Override
    public synchronized void setChannel(int channel)
            throws RadioDriverException {
        transceiver.setChannel(channel);
        super.setChannel(channel);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#setMaxFrameRetries(int)
     */
    @Override
    public synchronized void setMaxFrameRetries(int frameRetries)
            throws RadioDriverException {
        transceiver.setMaxFrameRetries(frameRetries);
        super.setMaxFrameRetries(frameRetries);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#setPendingData(boolean)
     */
    @Override
    public synchronized void setPendingData(boolean pendingData)
            throws RadioDriverException {
        transceiver.setPendingData(pendingData);
        super.setPendingData(pendingData);
    }

    /*
     * (non-Javadoc)
     * @see com.melrarex.radio.ieee_802_15_4.RadioDriver#available()
     */
    @Override
    public int available() throws RadioDriverException {
        // Reports a count of at most one: 1 when the transceiver says a frame is available,
        // otherwise 0.
        return transceiver.isFrameAvailable() ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#transmitFrame(com.melrarex
     * .radio.ieee_802_15_4.Frame)
     */
    @Override
    public void transmitFrame(Frame frame) throws RadioDriverException,
            NoAckException, ChannelBusyException {
        transceiver.transmitFrame(frame);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#waitForFrame(com.melrarex
     * .radio.ieee_802_15_4.Frame, long)
     */
    @Override
    public boolean waitForFrame(Frame fd, long timeoutMs)
            throws RadioDriverException {
        // The boolean from the transceiver is returned unchanged, so whether a frame was received
        // within timeoutMs is decided there.
        return transceiver.waitForFrame(fd, timeoutMs);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#prepareFrame(com.melrarex
     * .radio.ieee_802_15_4.Frame)
     */
    @Override
    public void prepareFrame(Frame frame) throws RadioDriverException {
        // Only writes the frame into the transceiver through writeFrame; this class starts no
        // transmission here.
        transceiver.writeFrame(frame);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melrarex.radio.ieee_802_15_4.RadioDriver#fetchFrame(com.melrarex
     * .radio.ieee_802_15_4.Frame)
     */
    @Override
    public boolean fetchFrame(Frame frame) throws RadioDriverException {
        // Reuses waitForFrame with a zero timeout instead of a separate read call, so the
        // transceiver's handling of 0 decides whether fetching polls or waits.
        return transceiver.waitForFrame(frame, 0L);
    }

    /*
     * (non-Javadoc)
     * @see com.melrarex.radio.ieee_802_15_4.RadioDriver#sleep()
     */
    @Override
    public synchronized void sleep() throws RadioDriverException {
        // STATE_SLEEP (0x0F) is set on the chip before the base class records the sleep. The AES
        // providers in this package raise the chip from this state to TX_ON for a crypto call and
        // restore it afterwards.
        transceiver.setState(Constants.STATE_SLEEP);
        super.sleep();
    }

    /*
     * (non-Javadoc)
     * @see com.melrarex.radio.ieee_802_15_4.RadioDriver#off()
     */
    @Override
    public synchronized void off() throws RadioDriverException {
        // STATE_TRX_OFF (0x08) is the other state the AES providers lift temporarily to TX_ON and
        // then restore.
        transceiver.setState(Constants.STATE_TRX_OFF);
        super.off();
    }

    /*
     * (non-Javadoc)
     * @see com.melrarex.radio.ieee_802_15_4.RadioDriver#rx()
     */
    @Override
    public synchronized void rx() throws RadioDriverException {
        // With listener true the chip enters STATE_RX_ON (0x06), plain reception; otherwise
        // STATE_RX_AACK_ON (0x16), which the constants document as reception with automatic ACK
        // handling.
        transceiver.setState(this.listener ? Constants.STATE_RX_ON
                : Constants.STATE_RX_AACK_ON);
        // The inherited noAck flag is applied after the receive state is set, on every rx call, so
        // a changed flag takes effect at the next rx.
        transceiver.setDisableAck(noAck);
        super.rx();
    }

    /*
     * (non-Javadoc)
     * @see com.melrarex.radio.ieee_802_15_4.RadioDriver#tx()
     */
    @Override
    public synchronized void tx() throws RadioDriverException {
        // Transmit mode always uses STATE_TX_ARET_ON (0x19), the state documented with automatic
        // retries; no plain TX state is selected here.
        transceiver.setState(Constants.STATE_TX_ARET_ON);
        super.tx();
    }

}
