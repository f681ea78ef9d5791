package com.melrarex.driver.can;

/**
 * A CANMessage has the layout common to both Standard and Extended CAN frames.
 * A CANMessage has an 11 bit (or 29 bit with extended format) CAN
 * ID. Although the data can be passed around in different formats or packages,
 * all data is sent over the bus with the LSB first (i.e. little endian).
 * 
 * <pre>
 * CAN 2.0 Standard base frame format:
 * 
 *  +-----+---+---+---+---+--------+------------+-----+-------+-----+----+------+--------+---+-----+
 *  | SOF | ID                     | RTR | IDE | r0  | DLC | DATA | CRC | ACK | EOF | IFS |
 *  | 1   | 11                     | 1   | 1   | 1   | 4   | 0-8  | 15  | 2   | 7   | 3*       |
 *  +-----+---+---+---+---+--------+------------+-----+-------+-----+----+------+--------+---+-----+
 *  
 *  Start Of Frame (SOF)
 *      Width 1 bit, always dominant (Bit = 0)
 *  
 *  Identifier (ID) and Remote Transmission Request (RTRS)
 *      Identification field (ID) for 11 bit standard ID format, specifies the priority: low IDs ↔ high priority
 *      Remote Transmission Request (RTR) bit: (0) Data frame, (1) Remote Frame 
 *  
 *  Identifier Extension Bit (IDE)
 *      (0) Standard frame format (11 bit ID) and (1) Extended frame format (29 bit ID)
 *      With extended format must assert recessive bit (Bit = 1) Reserved bit (r0)
 * 
 * Data Length Code (DLC)
 *      Number of bytes of data: 0–8
 *  
 *   DATA
 *       Up to eight bytes of data
 *   
 *   CRC
 *       Cyclic Redundancy Check of drawing information
 *       
 *   ACK: high, recessive (Bit = 1)
 *       Gets pulled to low dominant (Bit = 0) when a valid frame received has no acknowledgement 
 *       
 *   EOF
 *       Header closure (7 high recessive bits)
 * 
 *   IFS
 *       Interframe Space: 3 bits recessive mandatory but there may be no next transmission
 * </pre>
 * 
 * 
 */
public final class CANMessage implements Cloneable {

    /**
     * Type and format codes start at 0 here, unlike the codes in CANFilter.
     */
    public final static int TYPE_DATA = 0;
    public final static int TYPE_REMOTE = 1;

    public final static int ID_STANDARD = 0;
    public final static int ID_EXTENDED = 1;

    public final static int BIG_ENDIAN = 0;
    public final static int LITTLE_ENDIAN = 1;

    /**
     * Holds the raw id; it is not checked against the 11 or 29 bit width of idFormat.
     */
    int id;
    /**
     * The data stored as an long. 8 byte max. Bit 0-7 are the first byte,.....,
     * bit 56-63 are the 8th byte.
     */
    long data;
    /**
     * The length of the data area. Must be <= 8.
     */
    int len;
    /**
     * The CAN channel.
     */
    int channel;
    /**
     * Use ID_STANDARD for a Standard CAN message. Use ID_EXTENDED for an
     * Extended CAN message.
     */
    int idFormat;
    /**
     * Use TYPE_DATA for a data frame. Use TYPE_REMOTE for a remote frame.
     */
    int type;
    /**
     * The byte order of the content of the {@link #data} field. Affects the
     * byte order of the CAN message if sent as a Data CAN message.
     */
    int byteOrder;

    public CANMessage() {
        // Default message: id 0, extended format, data frame, no data, big endian.
        this(0, ID_EXTENDED, TYPE_DATA);
    }

    public CANMessage(int byteOrder) {
        // The 0 passed as len gives empty data, with the byte order set as given.
        this(0, ID_EXTENDED, 0l, 0, byteOrder);
    }

    public CANMessage(int id, int idFormat, int type) {
        setId(id);
        setIdFormat(idFormat);
        setType(type);
    }

    public CANMessage(int id, int idFormat, long data, int len) {
        // Uses big endian unless a byte order is given.
        this(id, idFormat, data, len, BIG_ENDIAN);
    }

    public CANMessage(int id, int idFormat, long data, int len, int byteOrder) {
        setId(id);
        setIdFormat(idFormat);
        setType(TYPE_DATA);
        setData(data, len, byteOrder);
    }

    public int length() {
        return len;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getData() {
        return data;
    }

    /**
     * Keeps the current byte order.
     */
    public void setData(long data, int len) {
        setData(data, len, byteOrder);
    }

    public void setData(long data, int len, int byteOrder) {
        // Length must be 0 to 8; this matches the CAN data length code.
        if (len < 0 || len > 8) {
            throw new IllegalArgumentException();
        }
        // Data is stored even when len is shorter; bytes beyond len are not cleared.
        this.data = data;
        this.len = len;
        setByteOrder(byteOrder);
    }

    public int getByteOrder() {
        return byteOrder;
    }

    public void setByteOrder(int byteOrder) {
        if (byteOrder != BIG_ENDIAN && byteOrder != LITTLE_ENDIAN) {
            throw new IllegalArgumentException();
        }
        this.byteOrder = byteOrder;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * No range check; the driver checks the channel against its own count.
     */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getIdFormat() {
        return idFormat;
    }

    public void setIdFormat(int idFormat) {
        if (idFormat != ID_STANDARD && idFormat != ID_EXTENDED) {
            throw new IllegalArgumentException();
        }
        this.idFormat = idFormat;
    }

    public boolean isStandardId() {
        return (idFormat == ID_STANDARD);
    }

    public boolean isExtendedId() {
        return (idFormat == ID_EXTENDED);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        if (type != TYPE_DATA && type != TYPE_REMOTE) {
            throw new IllegalArgumentException();
        }
        this.type = type;
    }

    public boolean isData() {
        return (type == TYPE_DATA);
    }

    public boolean isRemote() {
        return (type == TYPE_REMOTE);
    }

    /**
     * Two CANMessages are considered equal if their {@link #data},
     * {@link #id} and {@link #type} are equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CANMessage) {
            CANMessage other = (CANMessage) obj;
            return (other.data == data && other.id == id && other.type == type);
        }
        return false;
    }

    public String toString() {
        return "id=" + id + ", idFormat=" + idFormat + ", type=" + type + ", data=" + data + ", length=" + len
                + ", channel=" + channel + ", byteOrder=" + byteOrder;
    }

    /**
     * Shallow copy is enough because every field is a primitive. Null cannot happen, since the
     * class implements Cloneable.
     */
    protected CANMessage clone() {
        try {
            return (CANMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

}
