/*
 * Contract for a 64-bit counter device that can be opened, closed, queried for open state, read
 * and set.
 */
package com.melrarex.driver.realtimecounter;

import com.melrarex.driver.DeviceDriver;

public interface RealtimeCounter extends DeviceDriver {

    void open() throws RealtimeCounterException;

    boolean isOpened() throws RealtimeCounterException;

    void close() throws RealtimeCounterException;

    long getValue() throws RealtimeCounterException;

    void setValue(long value) throws RealtimeCounterException;

}
