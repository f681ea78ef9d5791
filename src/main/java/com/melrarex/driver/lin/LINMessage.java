package com.melrarex.driver.lin;

/**
 * Message object for LIN send and receive operations. 
 */
public final class LINMessage implements Cloneable {
    /**
     * Byte order values accepted by setByteOrder.
     */
    public final static int BIG_ENDIAN = 0;
    public final static int LITTLE_ENDIAN = 1;

    /**
     * Version 2 by default.
     */
    int linVersion = 2;
    int id;
    long data;
    int length;
    /**
     * Nonzero means valid; set on received messages.
     */
    int valid; // valid on receive
    int byteOrder;

    /**
     * Create a new LINMessage with default values.
     */
    public LINMessage() {}
    
    /**
     * Create a LINMessage with id only for sending
     * @param id of the LINMessage
     */
    public LINMessage(int id) {
        this(id, 0);
    }

    /**
     * Create a LINMessage with id and data for sending
     * @param id id of the LINMessage
     * @param data data of the LINMessage
     */
    public LINMessage(int id, long data) {
        // A length of -1 makes setData derive the length from the id.
        this(id, data, -1); // compute length!
    }

    /**
     * Create a LINMessage with id and data for sending
     * @param id id of the LINMessage
     * @param data data of the LINMessage
     * @param length length in bytes of the data to send
     */
    public LINMessage(int id, long data, int length) {
        this(id, data, length, BIG_ENDIAN);
    }

    /**
     * Create a LINMessage with id and data for sending
     * @param id id of the LINMessage
     * @param data data of the LINMessage
     * @param length length in bytes of the data to send
     * @param byteOrder Byteorder of the data. BIG_ENDIAN or LITTLE_ENDIAN. 
     */
    public LINMessage(int id, long data, int length, int byteOrder) {
        setId(id);
        setData(data, length, byteOrder);
    }
    
    /**
     * Set the id of the LINMessage
     * @param id an integer between 0 to 0x3f to set message's id.
     */
    public void setId(int id) {
        // Only the low 6 bits are kept, so ids wrap: 0x41 becomes 0x01.
        this.id = (id & 0x3f);
    }

    /**
     * Get the id of the LINMessage
     * @return  the id of the LINMessage.
     */
    public int getId() {
        return (id & 0x3f);
    }
    
    /**
     * Is the message valid, 
     * Only on received message this can differ from true. 
     * @return true or false
     */
    public boolean isValid() {
    	return valid != 0;
    }
    
    /**
     * Returns the length of the data.
     * On receive operation the length is according to the lengh of the slave response. 
     * On write operations the length is the specified set length. 
     *  
     * @return the length of the data of the LINMessage.
     */
    public int getLength() {
        return length;
    }

    /**
     * Get the data of the LINMessage.
     * 
     * @return the data of the LINMessage.
     */
    public long getData() {
        return data;
    }

    /** 
     * Set the data of the LINMessage, and the length automatically. 
     * @param data which is wanted to be the data of the LINMessage.
     */
    public void setData(long data) {
        setData(data, -1); // compute length from id
    }

    /** 
     * Set the data of the LINMessage with given length.
     * @param data data which is wanted to be the data of the LINMessage.
     * @param length given from 0 to 8.
     */
    public void setData(long data, int length) {
        setData(data, length, byteOrder); // use actual byte order
    }
    
    /** 
     * Set the data of the LINMessage with given length and byte order.
     * @param data data which is wanted to be the data of the LINMessage.
     * @param length given from 0 to 8, otherwise computed from the id.
     * @param byteOrder MSB or LSB first order of the data.
     */
    public void setData(long data, int length, int byteOrder) {
        this.data = data;
        // Lengths outside 0 to 8, such as -1, fall back to the id-derived length, so the id must
        // be set first.
        if (length >= 0 && length <= 8) {
	        this.length = length;
        } else {
            this.length = idToLength(id);            
        }
        // Throws IllegalArgumentException for an unknown order after data and length were already
        // stored.
        setByteOrder(byteOrder);
    }
    
    /**
     * Get the version of the LIN interface.
     * @return LIN version
     */
    public int getLINVersion() {
        return linVersion;
    }

    /**
     * Set the version of the LIN interface.
     * 
     * @param version LIN version
     */
    public void setLINVersion(int version) {
        this.linVersion = version;
    }

    /**
     * Get the byte order of the data. 
     * @return either BIG_ENDIAN or LITTLE_ENDIAN
     */
    public int getByteOrder() {
    	return byteOrder;
    }

    /**
     * Set the byte order of the data. 
     * @param byteOrder either BIG_ENDIAN (the default) or LITTLE_ENDIAN.
     */
    public void setByteOrder(int byteOrder) {
    	if (byteOrder != BIG_ENDIAN && byteOrder != LITTLE_ENDIAN) {
    		throw new IllegalArgumentException();
    	}
    	this.byteOrder = byteOrder;
    }
    
    /**
     * Calculate the length of the data based on the id
     * @param id of the message
     * @return length 2,4, or 8 according the ID
     */
    public static int idToLength(int id) {
        // Bits 4 and 5 of the id give the length: 0 or 1 gives 2, 2 gives 4, 3 gives 8. For id
        // 0x25, bits give 2, so length 4.
        switch ((id>>4) & 3) {
        case 2: 
            return 4;
        case 3: 
            return 8;
        default:    
            return 2;
        }
    }
    
    /**
     * Calculate the address of the slave based on the id
     * @param id of the message
     * @return addr 0 to 15
     */
    public static int idToAddr(int id) {
        // The low 4 bits are the slave address; 0x25 gives 5.
        return id & 0x0f;
    }

    /**
     * Convert a data length of 2, 4 or 8 bytes to the length bits (bits 4 and 5) of an id.
     * @param length data length in bytes
     * @return the length bits of the id
     */
    public static int lengthToIdBits(int length) {
        // Inverse of idToLength, e.g. length 4 gives 0x20. Length 2 maps to 0x10, though 0x00 also
        // decodes to 2.
        int idBits;
        switch (length) {
        case 2:
            idBits = 1;
            break;
        case 4:
            idBits = 2;
            break;
        case 8:
            idBits = 3;
            break;
        default:
            // Any length other than 2, 4 or 8 is rejected.
            throw new IllegalArgumentException();
        }
        idBits &= 3;
        idBits <<= 4;
        return idBits;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof LINMessage) {
          LINMessage other = (LINMessage) obj;
          // Byte order, version and valid flag are ignored when comparing.
          return (
                  other.data == this.data && 
                  other.id == this.id &&
                  other.length == this.length);
      }
      return false;
    }

    /**
     * Return string representation
     * @return string rep.
     */
    @Override
    public String toString()
    {
        return "id=" + getId() + ", data=0x" + Long.toHexString(getData()) +
               ", length=" + getLength() + ", valid=" + isValid() + 
               ", version=" + linVersion + ", byteOrder=" + getByteOrder();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    protected LINMessage clone() {
        try {
            // A shallow copy; all fields are primitives, so the copy is independent.
            return (LINMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }    
}
