package com.melrarex.driver.lin;

import com.melrarex.driver.DeviceDriver;

/**
 * LIN driver interface. Master and slave side driver operations. 
 * For master use writeHeader and readData. For slave use readHeader and writeData.
 * 
 */
public interface LIN extends DeviceDriver
{
    /**
     * Initializes the LIN. The open function has to be called prior
     * of any other operation on the LIN.
     * 
     * @param flags Flags for driver open. Currently no flags are supported.
     * @throws LINException Throws an exception if the driver can not be initialized
     */
    void open(int flags) throws LINException;

    /**
     * States whether the LIN is opened for use or not.
     * 
     * @return true if LIN is opened. Otherwise false.
     * @throws LINException 
     */
    boolean isOpened() throws LINException;

    /**
     * Shuts the LIN down.
     * @throws LINException 
     */
    void close() throws LINException;

    /**
     * Wait until a LIN header is received. Used by slave side communication handling class LINSlave.
     * @param msg LINMessage receiving the header. If the returned value is false the LINMessage object is undefined. 
     * @param timeout timeout for waiting in ms
     * @return true if a header was received in time, otherwise false. 
     * @throws LINException Exception if LIN has not been opened or if shutdown was requested.
     */
    boolean readHeader(LINMessage msg, int timeout) throws LINException;

    /**
     * Send data as direct answer of a received header. Used by slave side communication handling class LINSlave.
     * 
     * @param msg LINMessage instance providing the data to write
     * @throws LINException Exception if LIN has not been opened successfully.
     */
    void writeData(LINMessage msg) throws LINException;

    /**
     * Send a header to initiate a data exchange. 
     * 
     * @param msg LINMessage instance providing information about the header to write to LIN
     * @throws LINException Exception if LIN has not been opened successfully.
     */
    void writeHeader(LINMessage msg) throws LINException;

    /**
     * Read a block of data after a header has been send.
     * This function is blocking and waits for the answer of the sent header.
     * 
     * @param msg LINMessage where to store the data. If the returned value is false the LINMessage object is undefined. 
     * @param timeout timeout in ms
     * @return true if data was received in time, otherwise false.
     * @throws LINException Exception if LIN has not been opened or if shutdown was requested.
     */
    boolean readData(LINMessage msg, int timeout) throws LINException;

    /**
     * Sends a wake up signal to the slaves.
     * @throws LINException
     */
    void sendWakeUp() throws LINException;
}
