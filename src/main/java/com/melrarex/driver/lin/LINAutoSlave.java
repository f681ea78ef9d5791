package com.melrarex.driver.lin;

import com.melrarex.vm.Time;

import java.util.Vector;

/**
 * Implements an automatic slave, answering only on pre configured ids.
 * For reacting on messages the according data must be added by update method for each such id. 
 * Additionally the slave may put some content on invalid messages. 
 * If for received ids not valid the specified content is put, fillInNoData then may decide what to do.  
 *
 */
public class LINAutoSlave extends LINSlave
{

    /**
     * Stored reply for one LIN id; entries are equal when their ids match.
     */
    static class Entry {
      int id; // id of the entry
      int timeout; // timeout of the entry
      long time; // last update
      long data; // data of the entry
      int length; // data length of the entry
      long invalidData; // data for invalid data
      int invalidDataLength; // data length for invalid data
      boolean invalidValid; // flag to enable / disable invalid data usage.
      
      public Entry(int id) {
          this.id = id;
      }
      
      /**
       * Replaces only data and length; the timeout and last-update time stay as they were, so
       * validity keeps counting from the earlier timed update.
       */
      void update(long data, int length) {
          this.data = data;
          this.length = length;
      }

      /**
       * Restarts the validity window from now.
       */
      void update(long data, int length, int timeout) {
          this.time = Time.millis();
          this.timeout = timeout;
          this.data = data;
          this.length = length;
      }
      
      /**
       * Once set, the invalid reply stays enabled for this entry; nothing here clears it.
       */
      void setInvalidInfo(long data, int length) {
         invalidData = data;
         invalidDataLength = length;
         invalidValid = true;
      }
      
      /**
       * A negative timeout never expires. With timeout 100 and last update at 5000 ms, the entry
       * is valid up to 5100 ms. A new entry has time 0 and timeout 0, so it is valid only until 0
       * ms, in practice never.
       */
      boolean isValid() {
          if (timeout >= 0) {
              return (Time.millis() - time) <= timeout;
          }
          return true; 
      }

      /* (non-Javadoc)
       * @see java.lang.Object#equals(java.lang.Object)
       */
      @Override
      public boolean equals(Object obj) {
          // Casts without a type check; comparing with another type or null throws.
          Entry e = (Entry) obj;
          return (e.id == id);
      }
    };

    // the list of all entries
    Vector<Entry> entries = new Vector<Entry>();
    
    
    /**
     * Create a new LINAutoSlave with MSB first byte order and default 
     * timeout for readData on LIN. It can then be run 
     * as long running task for handling slave communication.  
     * 
     * @param lin The LIN instance to use
     */
    public LINAutoSlave(LIN lin)
    {
        super(lin);
    }

    /**
     * Create a new LINAutoSlave to run as long running task for handling slave communication
     * 
     * @param lin The LIN instance to use
     * @param byteOrder The byte order for the received frames. MSB or LSB first.
     */
    public LINAutoSlave(LIN lin, int byteOrder)
    {
        super(lin, byteOrder);
    }

    /**
     * Create a new LINAutoSlave to run as long running task for handling slave communication
     * 
     * @param lin The LIN instance to use
     * @param byteOrder The byte order for the received frames. MSB or LSB first.
     * @param readDataTimeout the timeout for readData on LIN.
     */
    public LINAutoSlave(LIN lin, int byteOrder, int readDataTimeout)
    {
        super(lin, byteOrder, readDataTimeout);
    }
    
    /**
     * Linear search by id; with create set, a missing id gets a fresh entry added, so ids never
     * repeat in the list.
     */
    synchronized Entry get(int id, boolean create) {
        int len = entries.size();
        for (int i = 0; i < len; i++) {
            Entry e = entries.get(i);
            if (e.id == id) {
                return e;
            }
        }
        if (create) {
            Entry e = new Entry(id);
            entries.add(e);
            return e;
        }
        return null;
    }
    
    /**
     * Update an id with the according return data, send with the next matching header from some master. 
     * The entry is created if needed. The data is valid for timeout ms, a negative timeout keeps it valid.
     * 
     * @param id The id for which to update the data
     * @param data data to send
     * @param length data length to send.
     * @param timeout timeout in ms
     */
    public synchronized void update(int id, long data, int length, int timeout) {
        get(id, true).update(data, length, timeout);
    }

    /**
     * Update the return data of an already existing id, keeping its timeout. 
     * Nothing is done if no entry exists for the id. 
     * 
     * @param id The id for which to update the data
     * @param data data to send
     * @param length data length to send. 
     */
    public synchronized void update(int id, long data, int length)
    {
        // Does not create an entry; an unknown id is silently ignored.
        Entry e = get(id, false);
        if (e != null) {
            e.update(data, length);
        }
    }

    /**
     * Enable/replace the data for an invalid message.  
     * 
     * @param id The id for which to update the data
     * @param data data to send
     * @param length data length to send. 
     */
    public synchronized void setInvalidInfo(int id, long data, int length)
    {
        // Creates the entry if needed; such an entry has no valid data yet, so only the invalid
        // reply is sent for it.
        Entry e = get(id, true);
        e.setInvalidInfo(data, length);
    }

    /**
     * Decide, if some data shall be send on reception of a header for which no data is available. 
     * This implementation returns false. 
     * 
     * @param msg The LINMessage with the according id for which one the decision is made. 
     * @return true if data shall be send, otherwise false. 
     */
    protected synchronized boolean fillInNoData(LINMessage msg)
    {
        // Returning false makes the slave read data from the bus instead of answering.
        return false;
    }

	/**
	 * Decide, if some data shall be send on reception of matching header from some master. 
	 * First look for a valid entry, if one is present fill in this entry data. If the entry 
	 * is not valid but invalid information has been enabled for it, fill in this data. 
	 * Otherwise call fillInNoData for this id. 
	 * 
	 * @param msg The LINMessage with the according id for which one the decision is made. 
	 * @return true if data shall be send, otherwise false. 
	 */
    @Override
    protected synchronized boolean fillInData(LINMessage msg) 
    {
        // Answers in priority order: valid data, then the invalid reply, then fillInNoData.
        Entry e = get(msg.getId(), false);
        if (e == null) {
            return fillInNoData(msg);
        }
        if (e.isValid()) {
            // Keeps the byte order already set on the message.
            msg.setData(e.data, e.length);
            return true;
        } 
        // search for invalid data telegrams.
        if (e.invalidValid) {
            msg.setData(e.invalidData, e.invalidDataLength);
            return true;
        } 
        // no valid and invalid data available
        return fillInNoData(msg);
    }
}
