package com.melrarex.driver.can;

/**
 * With the CAN id and id mask that comprise an acceptance filter, it is
 * possible to select or reject incoming CAN messages. If a bit in the id mask
 * is set, then the corresponding bit in the received CAN id must match the same
 * bit in the CAN id part of the filters. If the bit in the id mask is not set,
 * then the filter will not be matched against the corresponding bit of the
 * received CAN id.
 * 
 * 
 */
public class CANFilter {

    /**
     * Frame type codes for a filter. They differ from the CANMessage.TYPE_* values, so CANMessage
     * constants must not be passed here.
     */
    public static final int TYPE_DONT_CARE = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_REMOTE = 2;

    /**
     * Id format codes for a filter. They also differ from CANMessage.ID_* values; ID_DONT_CARE is
     * rejected by the full constructor.
     */
    final public static int ID_DONT_CARE = 0;
    final public static int ID_STANDARD = 1;
    final public static int ID_EXTENDED = 2;

    /**
     * Packed filter value: the standard id sits at bit 21, the extended id at bit 3, and the type
     * bits are 0x4 and 0x2.
     */
    int bits;
    /**
     * A bit set means must match
     */
    int bitMask;

    public CANFilter() {
    }

    /**
     * A mask of -1 makes every id bit a must-match bit.
     */
    public CANFilter(int id, int format) {
        this(id, -1, format);
    }

    public CANFilter(int id, int format, int type, int subtype) {
        this(id, -1, format, type, subtype);
    }

    public CANFilter(int id, int mask, int format) {
        // Format is passed on as the type. So ID_STANDARD (1) acts as TYPE_DATA and ID_EXTENDED
        // (2) acts as TYPE_REMOTE.
        this(id, mask, format, format, TYPE_DONT_CARE);
    }

    public CANFilter(int id, int mask, int format, int type, int subType) {
        if (format == ID_STANDARD) {
            // Ids with bits above 11 are shifted out of the int and not checked.
            bits = id << 21;
            bitMask = mask << 21;
        } else if (format == ID_EXTENDED) {
            bits = id << 3;
            bitMask = mask << 3;
        } else {
            throw new IllegalArgumentException();
        }
        if (type == TYPE_DONT_CARE) {
            // nothing to do
        } else if (type == TYPE_DATA) {
            // must match RTR == 0
            bitMask |= 0x4;
        } else if (type == TYPE_REMOTE) {
            // must match RTR == 1
            bitMask |= 0x4;
            // Bit 0x4 is the must-match RTR bit; it is set only for remote frames.
            bits |= 0x4;
        } else {
            throw new IllegalArgumentException();
        }
        if (subType == TYPE_DONT_CARE) {
            // nothing to do
        } else if (subType == TYPE_DATA) {
            // Bit 0x2 is set in the mask only; the value stays 0, so the match needs that bit
            // clear.
            bitMask |= 0x2;
        } else if (subType == TYPE_REMOTE) {
            bitMask |= 0x2;
            bits |= 0x2;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Equal when the packed value and mask match. hashCode is not overridden, so hash-based
     * collections will not treat equal filters as one.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CANFilter) {
            CANFilter other = (CANFilter) obj;
            return (other.bits == bits && other.bitMask == bitMask);
        }
        return false;
    }

    public String toString() {
        return Integer.toHexString(bits) + " " + Integer.toHexString(bitMask);
    }
}
