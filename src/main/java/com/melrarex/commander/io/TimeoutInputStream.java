/*
 * Gives a wrapped stream a read timeout by polling: each read loops between available() checks and
 * short waits on the stream's own monitor until data arrives or time runs out. All reads hold the
 * monitor, so at most one reader polls at a time. Waiting releases the monitor, which lets
 * dataAvailable() get in.
 */
package com.melrarex.commander.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Polls the wrapped stream's available() and waits pollDelay ms between polls; dataAvailable()
 * cuts the wait short. With timeout 0 a read blocks on the wrapped stream, which alone can report
 * the end of the stream.
 */
public class TimeoutInputStream extends FilterInputStream {
    private static final int DEFAULT_POLL_DELAY=10;
    private int timeout;
    private int pollDelay;

    public TimeoutInputStream(InputStream in) {
        this(in, 0);
    }
    
    public TimeoutInputStream(InputStream in, int timeout) {
        this(in, timeout, DEFAULT_POLL_DELAY);
    }
    
    public TimeoutInputStream(InputStream in, int timeout, int pollDelay) {
        super(in);
        this.timeout = timeout;
        this.pollDelay = pollDelay;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public void setPollDelay(int pollDelay) {
        this.pollDelay = pollDelay;
    }
    
    /**
     * Checks the deadline before waiting, so a timeout is raised only between polls, and timeout 0
     * skips the check. A pollDelay of 0 or less skips the wait, so the caller polls again at once.
     * An interruption becomes an InterruptedIOException.
     */
    private synchronized void enterWait(long t1) throws InterruptedIOException {
        if (timeout > 0 && System.currentTimeMillis() - t1 > timeout)
            throw new InterruptedIOException("Read timed out. Timeout:  "+ timeout);
        
        try {
            if (pollDelay>0) {
                synchronized (this) {
                    wait(pollDelay);
                }
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
    }

    public synchronized void dataAvailable() {
        notify();
    }

    // adapt the poll delay to half of the last waiting time
    private synchronized void updateWaitingTime(long t1) {
        // Example: data that took 30 ms to arrive sets the next delay to 15 ms, while data already
        // buffered sets it to 0.
        pollDelay=(int) (System.currentTimeMillis()-t1);
        pollDelay/=2;
    }
    
    public synchronized int read() throws IOException {
        long t1 = System.currentTimeMillis();
        while (true) {
            if (timeout <= 0 || in.available()>0) {
                int rc=in.read();
                if (rc!=-1) {
                    updateWaitingTime(t1);
                }
                return rc;
            }

            enterWait(t1);
        }
    }

    public synchronized int read(byte[] b, int off, int len)
                    throws IOException {
        long t1 = System.currentTimeMillis();
        while (true) {
            if (timeout > 0 && in.available()==0) {
                enterWait(t1);
                continue;
            }
            
            int count = in.read(b, off, len);
            // A count of 0 is treated like no data and waits again; -1 at end of stream is
            // returned.
            if (count!=0) {
                updateWaitingTime(t1);
                return count;
            } else {
                enterWait(t1);
                continue;
            }
        }
    }

}
