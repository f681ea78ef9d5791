package com.melrarex.driver.lin;

/**
 * Implements slave communication part, polling continously on a header.
 * In specialized implementation the fillInData method can be overwritten.
 * For reacting on received data the handleData method can be overwritten. 
 * 
 */
public class LINSlave extends Thread
{
    
	
    /**
     * Every callback receives the same msg object, reused for each header.
     */
    protected LIN lin;
    public final static int DEFAULT_READ_TIMEOUT = 100;
	
    protected int readDataTimeout;
    
    protected LINMessage msg = new LINMessage();
    
    /**
     * Create a LINSlave with MSB first byte order and default 
     * timeout for readData on LIN. It can then be run 
     * as long running task for handling slave communication.  
     * 
     * @param lin The LIN instance to use
     */
    public LINSlave(LIN lin)
    {
        this(lin, LINMessage.BIG_ENDIAN);
    }

    /**
     * Create a LINSlave with the given byte order and default 
     * timeout for readData on LIN. It can then be run 
     * as long running task for handling slave communication.  
     * 
     * @param lin The LIN instance to use
     * @param byteOrder The byte order for the received frames. MSB or LSB first.
     */
    public LINSlave(LIN lin, int byteOrder)
    {
        this(lin, byteOrder, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Create a LINSlave to run as long running task for handling slave communication
     * 
     * @param lin The LIN instance to use
     * @param byteOrder The byte order for the received frames. MSB or LSB first.
     * @param readDataTimeout the timeout for readData on LIN.
     */
    public LINSlave(LIN lin, int byteOrder, int readDataTimeout)
    {
        this.lin = lin;
        // Throws for an order other than BIG_ENDIAN or LITTLE_ENDIAN.
        this.msg.setByteOrder(byteOrder);
        this.readDataTimeout = readDataTimeout;
    }


    @Override
    public void run() {
        // Loops forever; errors are printed and polling goes on, so the thread never ends by
        // itself.
        while (true) {
        	try {
        		// Waits up to 4000 ms for a header; a timeout calls inactive.
        		if (lin.readHeader(msg, 4000)) {
        			doForHeader(msg);
        		} else {
        			inactive();
        		}
        	} catch (LINException e) {
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * Ensures that the following is done if a header is received:
     * First fill in the data. If no data are provided, read the data from master. 
     * If data has been read, and data was invalid call the according method else 
     * call the method for valid 
     * 
     * @param msg message to be filled in
     * @throws LINException
     */
    protected void doForHeader(LINMessage msg) throws LINException {
		// header has been received, now try to transfer the data, 
		// but send only, if data can be filled in.
		if (fillInData(msg)) {
			// Answers the header with the filled-in data instead of reading.
			lin.writeData(msg);
		} else {
			// header has been received, now read the data
			if (lin.readData(msg, readDataTimeout)) {
				// Data that arrives but is not valid goes to handleInvalidData, not handleData.
				if (msg.isValid()) {
					handleData(msg);
				} else {
					handleInvalidData(msg);
				}
			} else {
				// No answer arrived within readDataTimeout ms.
				readDataTimeout(msg);
			}
		}
    }
    
    /**
     * Called if no header has been received within the read header timeout.
     */
    protected void inactive() {
	}
    
    /**
     * Called if no data has been received within the read data timeout
     * after a header for which no data was filled in.
     * @param msg The LINMessage of the received header.
     */
    protected void readDataTimeout(LINMessage msg) {  
    }
    
    /**
     * Called if the data has been received with isValid
     * @param msg The LINMessage with valid data, which has been received
     */
    protected void handleData(LINMessage msg) {  
    }

    /**
     * Called if the data has been received with not isValid
     * @param msg The LINMessage with invalid data, which has been received
     */
    protected void handleInvalidData(LINMessage msg) {  
    }
    
    /**
     * Called if some header has been received. This implementation just returns false
     * so the data will be read instead. If an implementation fills in data, 
     * true must be returned. The byte order (field ByteOrder)
     * of the message is used to determine the order of the data.
     * 
     * @param msg The LINMessage with the according id for which one the decision is made.
     * 
     * @return true if data shall be send, otherwise false. 
     */
    protected boolean fillInData(LINMessage msg) {
    	// Returning true requires that the data and length were set on msg first.
    	return false;
    }
}
