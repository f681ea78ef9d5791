package com.melrarex.misc;

import com.melrarex.vm.Time;

/**
 * The class {@code Timout} represents a time span.
 */
public final class Timeout {

    /** Representation of time in seconds. */
    public static final int SECS = 0;

    /** Representation of time in milliseconds. */
    public static final int MILLIS = 1;

    /** Representation of time in microseconds. */
    public static final int MICROS = 2;

    /** Representation of time in nanoseconds. */
    public static final int NANOS = 3;

    /** The time stamp referencing the beginning of the time span. */
    private long timestamp;

    /** The time that is measured. */
    private long timeout;

    /** The unit in which the time span is represented. */
    private int timeunit;

    /**
     * Initializes a newly created {@code Timeout} that does not stop.
     */
    public Timeout() {
        // -1 marks a timeout that never expires.
        this(-1);
    }

    /**
     * Initializes a newly created {@code Timeout} with the specified timeout
     * value. The {@code timeout} must be positive or equal to -1. When the
     * value is equal to -1 this instance represents no specific time span and is
     * also called a <em>clam</em>.
     * 
     * @param timeout value of this timeout.
     */
    public Timeout(long timeout) {
        this(MILLIS, timeout);
    }

    /**
     * Initializes a newly created {@code Timeout} with the specified time unit
     * and timeout value.
     * 
     * @param timeunit unit of time.
     * @param timeout value of this timeout.
     */
    public Timeout(int timeunit, long timeout) {
        this.timeunit = timeunit;
        // Any negative value is normalized to -1, so there is only one "never" value to test for.
        this.timeout = timeout < 0 ? -1 : timeout;
        // The span starts at construction, measured in the chosen unit.
        this.timestamp = currentTime(timeunit);
    }

    /**
     * Resets this timeout, so that getRemaining() returns the full value of the
     * timeout.
     */
    public void reset() {
        this.timestamp = currentTime(timeunit);
    }

    /**
     * Sets the start of this Timeout. A negative value is not allowed.
     * 
     * @param offset time used as the start of this timeout.
     */
    public void setStart(long offset) {
        if (offset < 0) {
            throw new IllegalArgumentException();
        }
        timestamp = offset;
    }

    /**
     * Returns the relative start time in the time unit of this timeout. The
     * result of <em>currentTime() - getStart()</em> is the elapsed time.
     */
    public long getStart() {
        return timestamp;
    }

    /**
     * Returns the timeout.
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Returns the current time since start of the VM in specified units.
     * 
     * @param timeunit unit of time that is used for the result
     * 
     * @return current time.
     */
    public static long currentTime(int timeunit) {

        switch (timeunit) {
        case NANOS:
            return Time.nanos();
        case MICROS:
            return Time.micros();
        case MILLIS:
            return Time.millis();
        case SECS:
            // Seconds are derived from milliseconds by integer division, so 1999 ms reads as 1 s.
            return Time.millis() / 1000;
        default:
            // An invalid unit passed to the constructor fails here, because the constructor calls
            // this method.
            throw new IllegalArgumentException("Invalid time unit: " + timeunit);
        }
    }

    /**
     * Returns the current time since start of the VM in the units specified
     * during creation of this object.
     */
    public long currentTime() {
        return currentTime(timeunit);
    }

    /**
     * Returns {@code true} if this timeout has timed out.
     * 
     * @param leadtime time span that is used as a lead time.
     * 
     * @param resetIfTimeout if true this timeout is reseted when it has timed
     *            out.
     * 
     * @return {@code true} if the timeout has timed out. Returns {@code false}
     *         otherwise or if the timeout is -1.
     */
    public boolean isTimeout(long leadtime, boolean resetIfTimeout) {
        if (timeout < 0) {
            return false;
        }
        // Lead time makes the timeout fire early. Example: timeout 100, elapsed 90, lead time 10
        // gives true.
        boolean ret = getElapsed() + leadtime >= timeout;
        if (ret && resetIfTimeout) {
            // Reset restarts the span from now, not from the old deadline, so any overshoot is
            // lost.
            reset();
        }
        return ret;
    }

    /**
     * Returns {@code true} if this timeout has timed out.
     * 
     * @param leadtime time span that is used as a lead time.
     * 
     * @return true if the timeout has timed out. Returns false otherwise or if
     *         the timeout is -1.
     */
    public boolean isTimeout(long leadtime) {
        return isTimeout(leadtime, false);
    }

    /**
     * Returns {@code true} if this timeout has timed out.
     * 
     * @param resetIfTimeout if true this timeout is reseted when it has timed
     *            out.
     * 
     * @return {@code true} if the timeout has timed out. Returns {@code false}
     *         otherwise or if the timeout is -1.
     */
    public boolean isTimeout(boolean resetIfTimeout) {
        return isTimeout(0, resetIfTimeout);
    }

    /**
     * Returns {@code true} if this timeout has timed out.
     * 
     * @return {@code true} if the timeout has timed out. Returns {@code false}
     *         otherwise or if the timeout is -1.
     */
    public boolean isTimeout() {
        return isTimeout(0, false);
    }

    /**
     * Returns the elapsed time since the start of this timeout.
     * 
     * @return elapsed time.
     */
    public long getElapsed() {
        long ret = currentTime() - timestamp;
        // Clamped at 0 so a start set in the future via setStart reads as nothing elapsed yet.
        return ret < 0 ? 0 : ret;
    }

    /**
     * Returns the remaining time until this timeout has timed out.
     * 
     * @return remaining time.
     */
    public long getRemaining() {
        if (timeout < 0) {
            return -1;
        }
        long elapsed = getElapsed();
        // Never negative once expired; -1 is reserved for a timeout that never expires.
        return elapsed >= timeout ? 0 : timeout - elapsed;
    }

    /**
     * Returns a deadline when the timeout eventually will reach.
     * 
     * @return Deadline counter when timout is reached.
     *
     */
    public long getDeadline() {
        if (timeout < 0) {
            return -1;
        }
        // The deadline is an absolute value on the same clock as currentTime in this timeout's
        // unit.
        return timestamp + timeout;
    }

    @Override
    public String toString() {
        // Prints the remaining time, not the configured timeout; a timeout that never expires
        // prints "-1" plus the unit.
        String ret = Long.toString(getRemaining());
        switch (timeunit) {
        case SECS:
            ret += "s";
            break;
        case MILLIS:
            ret += "ms";
            break;
        case MICROS:
            ret += "us";
            break;
        case NANOS:
            ret += "ns";
            break;
        default:
            throw new IllegalArgumentException("Invalid time unit: " + timeunit);
        }
        return ret;
    }

}
