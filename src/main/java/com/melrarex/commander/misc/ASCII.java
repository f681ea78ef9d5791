package com.melrarex.commander.misc;

/**
 * Control characters used to frame serial messages; values are the standard ASCII codes.
 */
public interface ASCII {
    public static final int SOH = 0x01; // Start Of Header
    public static final int STX = 0x02; // Start Of Text
    public static final int ETX = 0x03; // End Of Text
    public static final int ACK = 0x06; // ACKnowledge
    public static final int NAK = 0x15; // Negative AcKnowledge
}
