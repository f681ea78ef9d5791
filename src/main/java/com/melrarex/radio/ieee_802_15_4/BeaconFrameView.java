/*
 * Reads and writes the MAC payload of a beacon frame in place, in this order: a two-byte
 * little-endian superframe spec, the GTS info (a spec byte, then a directions mask and three-byte
 * descriptors when the count is nonzero), the pending address spec and address list, and finally
 * the beacon's own payload. The nested classes pack and unpack single header fields as ints, and
 * the view methods copy those ints byte by byte into the frame. Two cached offsets locate the
 * variable-length parts: offPendingAddrSpec and offBeaconPayload. They are computed by setSpecs,
 * or by setFrame when the frame already has payload, and every later accessor relies on them. For
 * a new frame, setSpecs must therefore run before descriptors, addresses or the beacon payload are
 * written.
 */
package com.melrarex.radio.ieee_802_15_4;

import com.melrarex.misc.DataHelper;

/**
 * View for IEEE 802.15.4 Beacon Frames, which allows reading and writing header
 * information in a structured way. Note that this is not a standalone view, but
 * refers to fields in the Frame it operates on.
 */
public final class BeaconFrameView extends FrameView {

    /**
     * Offsets within the frame payload.
     */
    public static final int OFFSET_SUPERFRAME_SPEC = 0;
    /**
     * GTS info starts right after the two superframe spec bytes, and everything that follows it
     * sits at an offset that depends on header contents.
     */
    public static final int OFFSET_GTS_INFO = 2;

    /**
     * Encoding of the GTS Directions Mask, according to IEEE 802.15.4.
     */
    public static final int SHIFT_GTS_DIRECTIONS = 0;
    public static final int MASK_GTS_DIRECTIONS = 0x07 << SHIFT_GTS_DIRECTIONS;

    /**
     * Encoding of a GTS Descriptor, according to IEEE 802.15.4.
     */
    public static class GTSDescriptor {
        /**
         * Descriptor packing uses bits 0–15 for the short address, 16–19 for the starting slot and
         * 20–23 for the length, so a descriptor fits the three bytes that setGTSDescriptor writes.
         */
        public static final int SHIFT_DEVICE_SHORT_ADDR = 0;
        public static final int MASK_DEVICE_SHORT_ADDR = 0xffff << SHIFT_DEVICE_SHORT_ADDR;
        public static final int SHIFT_GTS_STARTING_SLOT = 16;
        public static final int MASK_GTS_STARTING_SLOT = 0x0f << SHIFT_GTS_STARTING_SLOT;
        public static final int SHIFT_GTS_LENGTH = 20;
        public static final int MASK_GTS_LENGTH = 0x0f << SHIFT_GTS_LENGTH;

        private int value;

        public GTSDescriptor(int deviceShortAddr, int gtsStartingSlot, int gtsLength) {
            value = 0;
            // Each field is masked after shifting, so an oversized argument is truncated instead
            // of spilling into a neighbouring field; for example, gtsLength 0x12 keeps only 0x2.
            value |= (gtsLength << SHIFT_GTS_LENGTH) & MASK_GTS_LENGTH;
            value |= (gtsStartingSlot << SHIFT_GTS_STARTING_SLOT) & MASK_GTS_STARTING_SLOT;
            value |= (deviceShortAddr << SHIFT_DEVICE_SHORT_ADDR) & MASK_DEVICE_SHORT_ADDR;
        }

        /**
         * The raw value is kept unmasked, but each getter masks its own field, so bits above 23
         * never affect the decoded fields.
         */
        public GTSDescriptor(int value) {
            this.value = value;
        }

        public int getDeviceShortAddr() {
            return (value & MASK_DEVICE_SHORT_ADDR) >>> SHIFT_DEVICE_SHORT_ADDR;
        }

        public int getGTSStartingSlot() {
            return (value & MASK_GTS_STARTING_SLOT) >>> SHIFT_GTS_STARTING_SLOT;
        }

        public int getGTSLength() {
            return (value & MASK_GTS_LENGTH) >>> SHIFT_GTS_LENGTH;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Encoding of the GTS spec, according to IEEE 802.15.4.
     */
    public static class GTSSpec {
        public static final int SHIFT_DESCRIPTOR_COUNT = 0;
        public static final int MASK_DESCRIPTOR_COUNT = 0x07 << SHIFT_DESCRIPTOR_COUNT;
        public static final int SHIFT_PERMIT = 7;
        public static final int PERMIT = 0x01 << SHIFT_PERMIT;

        /**
         * The three-bit count field can hold at most 7 descriptors.
         */
        public static final int MAX_GTS_DESCRIPTORS = 7;

        private int value;

        public GTSSpec(int descriptorCount, boolean permit) {
            // Counts above 7 are rejected rather than truncated by the three-bit mask.
            if (descriptorCount > MAX_GTS_DESCRIPTORS) {
                throw new IllegalArgumentException();
            }
            value = 0;
            value |= (descriptorCount << SHIFT_DESCRIPTOR_COUNT) & MASK_DESCRIPTOR_COUNT;
            if (permit) {
                value |= PERMIT;
            }
        }

        public GTSSpec(int value) {
            this.value = value;
        }

        public boolean isPermit() {
            return 0 != (value & PERMIT);
        }

        public int getDescriptorCount() {
            return (value & MASK_DESCRIPTOR_COUNT) >>> SHIFT_DESCRIPTOR_COUNT;
        }

        /**
         * @return The length in bytes required for GTS spec, GTS directions
         *         mask and descriptors.
         */
        public int getInfoLength() {
            int descriptorCount = getDescriptorCount();
            // With no descriptors only the spec byte is present; otherwise a directions mask byte
            // and three bytes per descriptor follow. For example, 2 descriptors give 1 + 1 + 2 * 3
            // = 8 bytes.
            return descriptorCount > 0 ? 2 + 3 * descriptorCount : 1;
        }

        public int getValue() {
            return value;
        }
    }

    public static class GTSDirectionsMask {

        public static final int MAX_DIRECTIONS = 7;

        private int value;

        public GTSDirectionsMask(int directions) {
            // Only the low byte is kept, matching the single byte this mask occupies in the frame.
            value = directions & 0xff;
        }

        public boolean isReceiveOnly(int direction) {
            // Direction indexes 0 to 6 select one bit each.
            if ((direction < 0) || (direction >= MAX_DIRECTIONS)) {
                throw new IllegalArgumentException();
            }
            // A set bit means receive-only and a clear bit means transmit-only, which is why
            // isTransmitOnly is simply the negation.
            return 0 != (value & (1 << direction));
        }

        public boolean isTransmitOnly(int direction) {
            return !isReceiveOnly(direction);
        }

        public void setReceiveOnly(int direction) {
            if ((direction < 0) || (direction >= MAX_DIRECTIONS)) {
                throw new IllegalArgumentException();
            }
            value = value | (1 << direction);
        }

        public void setTransmitOnly(int direction) {
            if ((direction < 0) || (direction >= MAX_DIRECTIONS)) {
                throw new IllegalArgumentException();
            }
            // The ~ operator sets all high bits, so the result is masked back to one byte.
            value = value & ~(1 << direction) & 0xff;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Encoding of the pending address specification, according to IEEE
     * 802.15.4.
     */
    public static class PendingAddrSpec {
        public static final int SHIFT_PENDING_SHORT_ADDR_COUNT = 0;
        public static final int MASK_PENDING_SHORT_ADDR_COUNT = 0x07 << SHIFT_PENDING_SHORT_ADDR_COUNT;
        public static final int SHIFT_PENDING_LONG_ADDR_COUNT = 4;
        public static final int MASK_PENDING_LONG_ADDR_COUNT = 0x07 << SHIFT_PENDING_LONG_ADDR_COUNT;

        public static final int MAX_PENDING_ADDRESSES = 7;

        public int value;

        public PendingAddrSpec(int shortAddrCount, int longAddrCount) {
            // The limit applies to the sum of both kinds; for example, 3 short plus 5 long
            // addresses is rejected.
            if ((shortAddrCount + longAddrCount) > MAX_PENDING_ADDRESSES) {
                throw new IllegalArgumentException();
            }
            // The short count occupies bits 0–2 and the long count bits 4–6, and bit 3 stays
            // clear.
            value = (shortAddrCount << SHIFT_PENDING_SHORT_ADDR_COUNT) | (longAddrCount << SHIFT_PENDING_LONG_ADDR_COUNT);
        }

        public PendingAddrSpec(int value) {
            this.value = value;
        }

        public int getShortAddrCount() {
            return (value & MASK_PENDING_SHORT_ADDR_COUNT) >> SHIFT_PENDING_SHORT_ADDR_COUNT;
        }

        public int getLongAddrCount() {
            return (value & MASK_PENDING_LONG_ADDR_COUNT) >> SHIFT_PENDING_LONG_ADDR_COUNT;
        }

        public int getAddrCount() {
            return getShortAddrCount() + getLongAddrCount();
        }

        /**
         * @return The length in bytes required for pending address spec and
         *         pending address list.
         */
        public int getInfoLength() {
            // Short addresses take 2 bytes and long addresses 8; for example, 2 short and 1 long
            // give 1 + 4 + 8 = 13 bytes.
            return 1 + 2 * getShortAddrCount() + getLongAddrCount() * 8;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Encoding of the superframe specifications, according to IEEE 802.15.4.
     */
    public static class SuperFrameSpec {

        /**
         * Layout: bits 0–3 beacon order, 4–7 superframe order, 8–11 final CAP slot, 12 battery
         * life extension, 14 PAN coordinator and 15 association permit; bit 13 has no accessor.
         */
        public static final int SHIFT_BEACON_ORDER = 0;
        public static final int MASK_BEACON_ORDER = 0x0F << SHIFT_BEACON_ORDER;

        public static final int SHIFT_SUPERFRAME_ORDER = 4;
        public static final int MASK_SUPERFRAME_ORDER = 0x0F << SHIFT_SUPERFRAME_ORDER;

        public static final int SHIFT_FINAL_CAP_SLOT = 8;
        public static final int MASK_FINAL_CAP_SLOT = 0x0F << SHIFT_FINAL_CAP_SLOT;

        public static final int SHIFT_BATTERY_LIFE_EXTENSION = 12;
        public static final int MASK_BATTERY_LIFE_EXTENSION = 0x01 << SHIFT_BATTERY_LIFE_EXTENSION;

        public static final int SHIFT_PAN_COORDINATOR = 14;
        public static final int MASK_PAN_COORDINATOR = 0x01 << SHIFT_PAN_COORDINATOR;

        public static final int SHIFT_ASSICIATION_PERMIT = 15;
        public static final int MASK_ASSICIATION_PERMIT = 0x01 << SHIFT_ASSICIATION_PERMIT;

        private int value;

        public SuperFrameSpec(int value) {
            // The value is masked to 16 bits because the spec is stored in exactly two payload
            // bytes.
            this.value = value & 0xffff;
        }

        public SuperFrameSpec(int beaconOrder,
                int superframeOrder,
                int finalCapSlot,
                boolean batteryLifeExtension,
                boolean panCoordinator,
                boolean associationPermit) {
            value = 0;
            value |= (beaconOrder << SHIFT_BEACON_ORDER) & MASK_BEACON_ORDER;
            value |= (superframeOrder << SHIFT_SUPERFRAME_ORDER) & MASK_SUPERFRAME_ORDER;
            value |= (finalCapSlot << SHIFT_FINAL_CAP_SLOT) & MASK_FINAL_CAP_SLOT;
            if (batteryLifeExtension) {
                value |= MASK_BATTERY_LIFE_EXTENSION;
            }
            if (panCoordinator) {
                value |= MASK_PAN_COORDINATOR;
            }
            if (associationPermit) {
                value |= MASK_ASSICIATION_PERMIT;
            }
        }

        public int getBeaconOrder() {
            return (value & MASK_BEACON_ORDER) >>> SHIFT_BEACON_ORDER;
        }

        public int getSuperframeOrder() {
            return (value & MASK_SUPERFRAME_ORDER) >>> SHIFT_SUPERFRAME_ORDER;
        }

        public int getFinalCAPSlot() {
            return (value & MASK_FINAL_CAP_SLOT) >>> SHIFT_FINAL_CAP_SLOT;
        }

        public boolean isBatteryLifeExtension() {
            return 0 != (value & MASK_BATTERY_LIFE_EXTENSION);
        }

        public boolean isPANCoordinator() {
            return 0 != (value & MASK_PAN_COORDINATOR);
        }

        public boolean isAssociationPermit() {
            return 0 != (value & MASK_ASSICIATION_PERMIT);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Payload-relative position of the pending address spec byte, which moves with the GTS
     * descriptor count.
     */
    private int offPendingAddrSpec;
    /**
     * Payload-relative start of the beacon payload, after all header fields; every payload
     * accessor below shifts the frame's offsets and lengths by this amount.
     */
    private int offBeaconPayload;

    /**
     * Creates a new FrameView for the given frame.
     * 
     * @param frame
     *            The frame to operate on.
     */
    public BeaconFrameView(Frame frame) {
        // Offsets are derived only when the frame already has payload; otherwise they stay 0 until
        // setSpecs is called.
        setFrame(frame);
    }

    public void setSpecs(SuperFrameSpec superFrameSpec,
            GTSSpec gtsSpec,
            PendingAddrSpec pendingAddrSpec) {
        int gtsInfoLength = gtsSpec.getInfoLength();
        int pendingAddrInfoLength = pendingAddrSpec.getInfoLength();
        // Example: one GTS descriptor (info length 5) and no pending addresses (info length 1) put
        // the beacon payload at 2 + 5 + 1 = 8.
        offBeaconPayload = OFFSET_GTS_INFO + gtsInfoLength + pendingAddrInfoLength;
        // The frame payload length is set to exactly the header size, so the beacon payload starts
        // out empty.
        frame.setPayloadLength(offBeaconPayload);
        int superframeSpecVal = superFrameSpec.getValue();
        // The superframe spec is stored low byte first, then high byte, matching how
        // getSuperFrameSpec reassembles it.
        frame.setPayloadAt(OFFSET_SUPERFRAME_SPEC, superframeSpecVal);
        frame.setPayloadAt(OFFSET_SUPERFRAME_SPEC + 1, superframeSpecVal >>> 8);
        // Only the spec byte is written here; the directions mask and descriptors are filled later
        // through setGTSDirectionsMask and setGTSDescriptor, which read the count stored by this
        // line.
        frame.setPayloadAt(OFFSET_GTS_INFO, gtsSpec.getValue());
        offPendingAddrSpec = OFFSET_GTS_INFO + gtsSpec.getInfoLength();
        // Only the spec byte is written here; the address list after it is filled through
        // setPendingAddr, which reads the counts stored at this position.
        frame.setPayloadAt(offPendingAddrSpec, pendingAddrSpec.getValue());
    }

    public void setFrame(Frame frame) {
        super.setFrame(frame, 0);
        // The offsets are read from the GTS and pending address specs stored in the frame, so they
        // are derived only when there is payload; a reused view otherwise keeps its previous
        // offsets.
        if (frame.getPayloadLength() > 0) {
            setOffsets();
        }
    }

    private void setOffsets() {
        // This must run before the next line, because getPendingAddrSpec reads its byte at
        // offPendingAddrSpec.
        offPendingAddrSpec = OFFSET_GTS_INFO + getGTSSpec().getInfoLength();
        offBeaconPayload = offPendingAddrSpec + getPendingAddrSpec().getInfoLength();
    }

    public int getPayloadOffset() {
        return frame.getPayloadOffset() + offBeaconPayload;
    }

    public int getPayloadLength() {
        return frame.getPayloadLength() - offBeaconPayload;
    }

    public int getMaxPayloadLength() {
        return frame.getMaxPayloadLength() - offBeaconPayload;
    }

    public void setPayloadLength(int payloadLength) {
        // The argument excludes the header; for example, 10 bytes with offBeaconPayload 8 set the
        // frame payload length to 18.
        frame.setPayloadLength(payloadLength + offBeaconPayload);
    }

    public byte[] getPayload() {
        return frame.getPayload(offBeaconPayload);
    }

    public void setPayload(byte[] payload) {
        setPayload(payload, 0, payload.length);
    }

    public void setPayload(byte[] payload, int offset, int length) {
        // The frame is resized before copying so that the copied bytes fall inside the payload.
        setPayloadLength(length);
        frame.setPayloadAt(offBeaconPayload, payload, offset, length);
    }

    public SuperFrameSpec getSuperFrameSpec() {
        int b0 = frame.getPayloadAt(OFFSET_SUPERFRAME_SPEC);
        int b1 = frame.getPayloadAt(OFFSET_SUPERFRAME_SPEC + 1);
        // The two bytes are reassembled little-endian, mirroring setSpecs.
        return new SuperFrameSpec((b1 << 8) | b0);
    }

    public GTSSpec getGTSSpec() {
        return new GTSSpec(frame.getPayloadAt(OFFSET_GTS_INFO));
    }

    public PendingAddrSpec getPendingAddrSpec() {
        return new PendingAddrSpec(frame.getPayloadAt(offPendingAddrSpec));
    }

    public GTSDirectionsMask getGTSDirectionsMask() {
        // The directions mask byte exists only when at least one descriptor is present, as
        // getInfoLength also assumes.
        if (getGTSSpec().getDescriptorCount() == 0) {
            throw new IllegalStateException();
        }
        return new GTSDirectionsMask(frame.getPayloadAt(OFFSET_GTS_INFO + 1));
    }

    public void setGTSDirectionsMask(GTSDirectionsMask dirMask) {
        if (getGTSSpec().getDescriptorCount() == 0) {
            throw new IllegalStateException();
        }
        frame.setPayloadAt(OFFSET_GTS_INFO + 1, dirMask.getValue());
    }

    private int getGTSDescriptorPos(int index) {
        int descriptorCount = getGTSSpec().getDescriptorCount();
        if (descriptorCount == 0) {
            throw new IllegalStateException();
        }
        if ((index < 0) || (index >= descriptorCount)) {
            throw new IndexOutOfBoundsException();
        }
        // Descriptors begin after the spec byte and the directions mask byte, 3 bytes each; for
        // example, index 2 lies at 2 + 2 + 6 = 10.
        int descrPos = OFFSET_GTS_INFO + 2;
        return descrPos + index * 3;
    }

    public GTSDescriptor getGTSDescriptor(int index) {
        int descrPos = getGTSDescriptorPos(index);
        // The three bytes are combined little-endian into the 24-bit layout that GTSDescriptor
        // decodes.
        int descrVal = frame.getPayloadAt(descrPos) |
                frame.getPayloadAt(descrPos + 1) << 8 |
                frame.getPayloadAt(descrPos + 2) << 16;
        return new GTSDescriptor(descrVal);
    }

    public void setGTSDescriptor(int index, GTSDescriptor descr) {
        int descrPos = getGTSDescriptorPos(index);
        int descrVal = descr.getValue();
        frame.setPayloadAt(descrPos, descrVal);
        frame.setPayloadAt(descrPos + 1, descrVal >>> 8);
        // Only bits 0–23 of the descriptor value are written.
        frame.setPayloadAt(descrPos + 2, descrVal >>> 16);
    }

    public long getPendingAddr(int index) {
        PendingAddrSpec pendingAddrSpec = getPendingAddrSpec();
        // Indexes count short addresses first, then long ones; an out-of-range index raises
        // IllegalArgumentException here, not the IndexOutOfBoundsException used for descriptors.
        if ((index < 0) || (index >= pendingAddrSpec.getAddrCount())) {
            throw new IllegalArgumentException();
        }
        if (index < pendingAddrSpec.getShortAddrCount()) {
            int pendingAddrsPos = offPendingAddrSpec + 1;
            int addrPos = pendingAddrsPos + 2 * index;
            // This reads straight from the frame buffer at offPayload plus the position, instead
            // of going through getPayloadAt, and widens the 16-bit value to long.
            return DataHelper.getU16LE(frame.buffer, frame.offPayload + addrPos);
        } else {
            int shortAddrPos = offPendingAddrSpec + 1;
            int longAddrPos = shortAddrPos + 2 * pendingAddrSpec.getShortAddrCount();
            // Example: with 2 short addresses, index 3 is the second long address, at
            // offPendingAddrSpec + 1 + 4 + 8.
            int addrPos = longAddrPos + 8 * (index - pendingAddrSpec.getShortAddrCount());
            return DataHelper.get64LE(frame.buffer, frame.offPayload + addrPos);
        }
    }

    public void setPendingAddr(int index, long addr) {
        PendingAddrSpec pendingAddrSpec = getPendingAddrSpec();
        if ((index < 0) || (index >= pendingAddrSpec.getAddrCount())) {
            throw new IllegalArgumentException();
        }
        if (index < pendingAddrSpec.getShortAddrCount()) {
            // The value 0xffff is refused for a short pending address.
            if (addr == 0xffffL) {
                throw new IllegalArgumentException();
            }
            int pendingAddrsPos = offPendingAddrSpec + 1;
            int addrPos = pendingAddrsPos + 2 * index;
            DataHelper.set16LE(frame.buffer, frame.offPayload + addrPos, (int) addr);
        } else {
            int shortAddrPos = offPendingAddrSpec + 1;
            int longAddrPos = shortAddrPos + 2 * pendingAddrSpec.getShortAddrCount();
            int addrPos = longAddrPos + 8 * (index - pendingAddrSpec.getShortAddrCount());
            // The long address is written as all 8 bytes, little-endian, mirroring get64LE in
            // getPendingAddr.
            DataHelper.set64LE(frame.buffer, frame.offPayload + addrPos, addr);
        }
    }

}
