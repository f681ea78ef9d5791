package com.melrarex.radio.ieee_802_15_4;

import java.io.IOException;

/**
 * Implements a filter for {@link FrameIO}.
 */
public class FilterFrameIO extends FrameIO {

    /**
     * The target frame IO.
     */
    protected FrameIO target;

    /**
     * Creates a new instance of this class.
     * 
     * @param target
     *            The target frame I/O.
     */
    public FilterFrameIO(FrameIO target) {
        // Every call is passed on unchanged; subclasses override single methods to alter
        // behaviour.
        this.target = target;
    }

    @Override
    public void transmit(Frame frame) throws IOException {
        target.transmit(frame);
    }

    @Override
    public void receive(Frame frame) throws IOException {
        target.receive(frame);
    }

    @Override
    public void setReceiveTimeout(long timeout) throws IOException {
        target.setReceiveTimeout(timeout);
    }

    @Override
    public int available() throws IOException {
        return target.available();
    }

    @Override
    public void close() throws IOException {
        // Closing this filter also closes the target frame I/O.
        target.close();
    }

    @Override
    public void flush() throws IOException {
        target.flush();
    }

}
