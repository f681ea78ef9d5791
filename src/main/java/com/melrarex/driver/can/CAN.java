package com.melrarex.driver.can;

import com.melrarex.driver.DeviceDriver;

/**
 * CAN 2.0B driver API.
 * 
 * 
 */
public interface CAN extends DeviceDriver {

    /**
     * Opens the controller at the given bit rate in bits per second.
     */
    void open(int bitRate) throws CANException;

    /**
     * Opens with explicit bit timing; the units are as described in CANTimings.
     */
    void open(int timeQuantum, int timeSegment1, int timeSegment2, int sjw)
            throws CANException;

    boolean isOpened() throws CANException;

    void close() throws CANException;

    /**
     * Number of receive channels; valid channel arguments are below this count.
     */
    int getRxChannelCount() throws CANException;

    int getTxChannelCount() throws CANException;

    /**
     * Reads the content of a CAN message that was received by the specified
     * channel. This method blocks until a message is received.
     * 
     * @param channel
     *            the channel that received a CAN message
     * @param message
     *            the container which will receive the content of a CAN message
     * @throws CANException
     *             internal error occurred in driver
     * @throws IllegalArgumentException
     *             if channel number is to large or message is null
     */
    void read(int channel, CANMessage message) throws CANException;

    /**
     * Reads the content of a CAN message that was received by the specified
     * channel. This method blocks until a message is received or the specified
     * timeout expired.
     * 
     * @param channel
     *            the channel that received a CAN message
     * @param message
     *            the container which will receive the content of a CAN message
     * @param timeout
     *            the timeout in milliseconds
     * @return false if method returned because timeout expired, true if a
     *         message was received
     * @throws CANException
     *             internal error occurred in driver
     * @throws IllegalArgumentException
     *             if channel number is to large or message is null
     */
    boolean read(int channel, CANMessage message, int timeout)
            throws CANException;

    /**
     * Sends a CAN message with the specified channel.
     * 
     * @param channel
     *            the channel to send the CAN message
     * @param message
     *            the content of the CAN message
     * @throws CANException
     *             internal error occurred in driver
     * @throws IllegalArgumentException
     *             if channel number is to large or message is null
     */
    void write(int channel, CANMessage message) throws CANException;

    /**
     * Sends a CAN message with the specified channel.
     * 
     * @param channel
     *            the channel to send the CAN message
     * @param message
     *            the content of the CAN message
     * @param timeout
     *            the timeout in milliseconds
     * @return false if method returned because timeout expired, true if the
     *         message was sent
     * @throws CANException
     *             internal error occurred in driver
     * @throws IllegalArgumentException
     *             if channel number is to large or message is null
     */
    boolean write(int channel, CANMessage message, int timeout)
            throws CANException;

    /**
     * Add a CAN acceptance filter for this driver.
     * 
     * @param channel
     *            the filter will only affect the specified channel
     * @param filter
     *            acceptance filter to be set
     * @return the filter id assigned to this filter
     * @throws CANException
     *             internal error occurred in driver
     */
    int addFilter(int channel, CANFilter filter) throws CANException;

    /**
     * Remove the CAN acceptance filter with the specified id.
     * 
     * @param id
     *            the id of the filter returned by
     *            {@link #addFilter(int, com.melrarex.driver.can.CANFilter)}
     * @throws CANException
     *             internal error occurred in driver
     */
    void removeFilter(int id) throws CANException;

    /**
     * Returns the number of messages available in the specified channel.
     * 
     * @param channel
     *            the channel to be checked for available CAN messages
     * @return number of messages available
     * @throws CANException
     *             internal error occurred in driver
     * @throws IllegalArgumentException
     *             if channel is argument is to large
     */
    int available(int channel) throws CANException;

    /**
     * Returns the bit timing now in use, as a new object.
     */
    CANTimings getTimings() throws CANException;

}
