/*
 * Tests IEEE 802.15.4 frames and the FrameIO layers around them. Frames of each addressing mode
 * are built, serialized, parsed back and checked field by field. Beacon and command views are
 * written into frames. LoopFrameIO queues sent frames as byte arrays and returns them to its
 * receive calls, so ThreadedFrameIO, FilterFrameIO and SecureFrameIO can be stacked on it and
 * checked without a radio. The native library is loaded before any test, so it must be on
 * java.library.path.
 */
package com.melrarex.radio.ieee_802_15_4;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayDeque;

import org.junit.Test;

import com.melrarex.crypt.AESProvider;
import com.melrarex.crypt.JavaAESProvider;
import com.melrarex.io.TimeoutException;

public class FrameTest {

    static {
        System.loadLibrary("preon32vm");
    }

    /** A caller's FrameIO: frames sent are queued and received back, as over the air. */
    static class LoopFrameIO extends FrameIO {
        /**
         * Frames on the air, oldest first. transmit and receive access the queue only under the
         * object's lock.
         */
        final ArrayDeque<byte[]> air = new ArrayDeque<byte[]>();

        public synchronized void transmit(Frame frame) {
            air.add(frame.getBytes());
            // Wakes a receive that waits for the queue to fill.
            notifyAll();
        }

        public synchronized void receive(Frame frame) throws IOException {
            // A negative receive timeout waits 2000 ms. A timeout of 0 sets an end that has
            // already passed, so an empty queue throws TimeoutException at once.
            long end = System.currentTimeMillis() + (getReceiveTimeout() < 0 ? 2000 : getReceiveTimeout());
            while (air.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // The stored bytes are padded to MAX_BUFFER_LENGTH before parsing, like the copies in
            // the tests below, and then copied into the caller's frame object.
            frame.copyFrom(new Frame(java.util.Arrays.copyOf(air.remove(), Frame.MAX_BUFFER_LENGTH)));
        }
    }

    static Frame dataFrame(String payload) {
        Frame f = new Frame(new FrameControl(Frame.TYPE_DATA | Frame.INTRA_PAN | Frame.ADDR_16));
        f.setDestPanId(0xCAFE);
        f.setDestAddr(0x0002);
        f.setSrcAddr(0x0001);
        f.setPayload(payload.getBytes());
        return f;
    }

    @Test
    public void framesOfEachAddressingModeRoundTrip() {
        int[] modes = { Frame.TYPE_DATA | Frame.ADDR_16, Frame.TYPE_DATA | Frame.ADDR_64,
                Frame.TYPE_DATA | Frame.INTRA_PAN | Frame.DST_ADDR_16 | Frame.SRC_ADDR_64,
                Frame.TYPE_COMMAND | Frame.DST_ADDR_16, Frame.TYPE_BEACON | Frame.SRC_ADDR_16 };
        // Expected offsets, in the order of modes: one leading byte, 2 for frame control and 1 for
        // sequence make 4. Add PAN 2 + address 2 per side, giving 12. Long addresses give 4 + 2 +
        // 8 + 2 + 8 = 24. Intra-PAN omits the source PAN: 4 + 2 + 2 + 8 = 16. A single short
        // address on one side gives 4 + 2 + 2 = 8.
        int[] payloadOffsets = { 1 + 2 + 1 + 2 + 2 + 2 + 2, 1 + 2 + 1 + 2 + 8 + 2 + 8,
                1 + 2 + 1 + 2 + 2 + 8, 1 + 2 + 1 + 2 + 2, 1 + 2 + 1 + 2 + 2 };
        for (int i = 0; i < modes.length; i++) {
            Frame f = new Frame(new FrameControl(modes[i]));
            assertEquals(payloadOffsets[i], f.getPayloadOffset());
            f.setSequenceNumber(7);
            // Only the fields the mode contains are set, and the source PAN only when the frame is
            // not intra-PAN.
            if (!f.isDestAddrMode(Frame.DST_ADDR_NONE)) {
                f.setDestPanId(0x1234);
                f.setDestAddr(f.isDestAddrMode(Frame.DST_ADDR_64) ? 0x1122334455667788L : 0xBEEF);
            }
            if (!f.isSrcAddrMode(Frame.SRC_ADDR_NONE)) {
                if (!f.isIntraPAN()) {
                    f.setSrcPanId(0x4321);
                }
                f.setSrcAddr(f.isSrcAddrMode(Frame.SRC_ADDR_64) ? 0x0102030405060708L : 0x0042);
            }
            f.setPayload(new byte[] { 1, 2, 3 });
            // The FCS is computed after every field and the payload are in place; setting it
            // earlier would leave a stale value.
            f.setFCS(f.calcFCS());
            assertTrue(f.isFCSValid());

            Frame back = new Frame(java.util.Arrays.copyOf(f.getBytes(), Frame.MAX_BUFFER_LENGTH));
            assertEquals(modes[i], back.getFrameControl().getValue());
            assertEquals(7, back.getSequenceNumber());
            assertArrayEquals(new byte[] { 1, 2, 3 }, back.getPayload());
            if (!f.isSrcAddrMode(Frame.SRC_ADDR_NONE)) {
                assertEquals(f.getSrcAddr(), back.getSrcAddr());
                assertEquals(f.getSrcPanId(), back.getSrcPanId());
            }
            assertTrue(back.isFCSValid());
            // Flipping the lowest bit of the first payload byte must break the check, which shows
            // that the FCS covers the payload.
            back.getBuffer()[back.getPayloadOffset()] ^= 1;
            assertFalse(back.isFCSValid());
        }
    }

    @Test
    public void beaconAndCommandViews() {
        Frame beacon = new Frame(new FrameControl(Frame.TYPE_BEACON | Frame.SRC_ADDR_16));
        BeaconFrameView view = new BeaconFrameView(beacon);
        view.setSpecs(new BeaconFrameView.SuperFrameSpec(15, 15, 15, true, false, true),
                new BeaconFrameView.GTSSpec(1, true), new BeaconFrameView.PendingAddrSpec(1, 1));
        view.setGTSDescriptor(0, new BeaconFrameView.GTSDescriptor(0xABCD, 3, 2));
        view.setPendingAddr(0, 0x1234);
        view.setPendingAddr(1, 0x1122334455667788L);
        view.setPayload(new byte[] { 9, 8 });

        BeaconFrameView read = new BeaconFrameView(new Frame(java.util.Arrays.copyOf(beacon.getBytes(),
                Frame.MAX_BUFFER_LENGTH)));
        BeaconFrameView.SuperFrameSpec sfs = read.getSuperFrameSpec();
        assertEquals(15, sfs.getBeaconOrder());
        assertEquals(15, sfs.getSuperframeOrder());
        assertEquals(15, sfs.getFinalCAPSlot());
        assertTrue(sfs.isAssociationPermit());
        assertEquals(0xABCD, read.getGTSDescriptor(0).getDeviceShortAddr());
        assertEquals(0x1234, read.getPendingAddr(0));
        assertEquals(0x1122334455667788L, read.getPendingAddr(1));
        assertArrayEquals(new byte[] { 9, 8 }, read.getPayload());

        Frame cmd = new Frame(new FrameControl(Frame.TYPE_COMMAND | Frame.DST_ADDR_16));
        CommandFrameView cv = new CommandFrameView(cmd);
        cv.setPayload(new byte[] { 5, 6 });
        cv.setCommandType(CommandFrameView.CMD_DATA_REQUEST);
        // setCommandType writes byte 0 of the frame payload, while the view's getPayload still
        // returns {5, 6}, so the view's payload follows the command byte.
        assertEquals(CommandFrameView.CMD_DATA_REQUEST, cmd.getPayloadAt(0));
        assertEquals(CommandFrameView.CMD_DATA_REQUEST, cv.getCommandType());
        assertArrayEquals(new byte[] { 5, 6 }, cv.getPayload());
    }

    @Test
    public void threadedAndFilterFrameIOPassFramesOn() throws Exception {
        LoopFrameIO loop = new LoopFrameIO();
        ThreadedFrameIO threaded = new ThreadedFrameIO(new FilterFrameIO(loop));
        threaded.setReceiveTimeout(3000);
        assertEquals(3000, threaded.getReceiveTimeout());
        // start() comes before any transmit or receive, and close() ends the run at the end.
        threaded.start();
        threaded.transmit(dataFrame("ping"));
        Frame got = new Frame();
        threaded.receive(got);
        assertEquals("ping", new String(got.getPayload()));
        // The only frame was consumed, so a zero timeout must throw at once instead of blocking.
        threaded.setReceiveTimeout(0);
        try {
            threaded.receive(got);
            fail();
        } catch (TimeoutException expected) {
        }
        threaded.close();
    }

    @Test
    public void secureFrameIOEncryptsAndRejectsReplays() throws Exception {
        LoopFrameIO loop = new LoopFrameIO();
        loop.setReceiveTimeout(300);
        JavaAESProvider aes = new JavaAESProvider();
        aes.setKey("0123456789abcdef".getBytes());
        aes.setType(AESProvider.TYPE_CBC);
        // A 16-byte key with CBC. The plaintext must not appear in the transmitted bytes.
        SecureFrameIO secure = new SecureFrameIO(loop, new FrameSecurity(aes, 4, 8));

        secure.transmit(dataFrame("secret"));
        byte[] onAir = loop.air.peek();
        assertFalse(new String(onAir).contains("secret"));
        // An exact copy of the encrypted frame is queued behind the original.
        loop.air.add(onAir.clone()); // replayed by an attacker

        Frame got = new Frame();
        secure.receive(got);
        assertEquals("secret", new String(got.getPayload()));
        try {
            // The copy must not be returned; the call ends with the loop's TimeoutException after
            // its 300 ms.
            secure.receive(got);
            fail("replay accepted");
        } catch (TimeoutException expected) {
        }
    }
}
