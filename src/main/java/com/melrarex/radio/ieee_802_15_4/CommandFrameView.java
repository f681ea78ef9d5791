package com.melrarex.radio.ieee_802_15_4;

/**
 * View for IEEE 802.15.4 Command Frames, which allows reading and writing header
 * information in a structured way. Note that this is not a standalone view, but
 * refers to fields in the Frame it operates on.
 */
public final class CommandFrameView extends FrameView {

    /**
     * Encoding of command types, according to IEEE 802.15.4.
     */
    public static final int CMD_ASSOCIATION_REQUEST = 0x01;
    public static final int CMD_ASSOCIATION_RESPONSE = 0x02;
    public static final int CMD_DISASSOCIATION_NOTIFICATION = 0x03;
    public static final int CMD_DATA_REQUEST = 0x04;
    public static final int CMD_PANID_CONFLICT_NOTIFICATION = 0x05;
    public static final int CMD_ORPHAN_NOTIFICATION = 0x06;
    public static final int CMD_BEACON_REQUEST = 0x07;
    public static final int CMD_COORDINATOR_REALIGNMENT = 0x08;
    public static final int CMD_GTS_REQUEST = 0x09;

    /**
     * Creates a new FrameView for the given frame.
     * 
     * @param frame
     *            The frame to operate on.
     */
    public CommandFrameView(Frame frame) {
        setFrame(frame);
    }

    public void setFrame(Frame frame) {
        // Passes 3 to the base view; the command type is then read and written at payload index 1.
        super.setFrame(frame, 3);
    }

    /**
     * Returns the command specific frame payload.
     * 
     * @return The command specific frame payload.
     */
    public byte[] getPayload() {
        // Command-specific data follows the command type byte, so it starts at payload index 1.
        return frame.getPayload(1);
    }

    public void setPayload(byte[] payload) {
        setPayload(payload, 0, payload.length);
    }

    public void setPayload(byte[] payload, int offset, int length) {
        // Reserves one leading byte for the command type before copying the data behind it.
        frame.setPayloadLength(1 + length);
        frame.setPayloadAt(1, payload, offset, length);
    }

    /**
     * Returns the command type associated with the command frame.
     * 
     * @return The command type associated with the command frame.
     */
    public int getCommandType() {
        return frame.getPayloadAt(0);
    }

    /**
     * Sets the command type for the command frame.
     * 
     * @param cmdType
     *            The command type associated with the command frame.
     */
    public void setCommandType(int cmdType) {
        // Ensures the payload is long enough to hold the command type before it is written.
        frame.setMinPayloadLength(1);
        frame.setPayloadAt(0, cmdType);
    }

    public int getPayloadLength() {
        // The command type byte is excluded from the reported payload length.
        return frame.getPayloadLength() - 1;
    }

    public int getMaxPayloadLength() {
        return frame.getMaxPayloadLength() - 1;
    }

}
