/*
 * Runs the AODV manager on three simulated nodes. Node implements the Context callbacks:
 * sendMessage encodes a message with ShortAddrCodec and queues it for neighbors, and Net.run feeds
 * each queued frame to the receiving node's manager until the queue is empty, so each step runs
 * one whole exchange on a single thread. The tests check route discovery with a retried request,
 * reuse of a known route, and the codec for each message type, including truncation and an unknown
 * type.
 */
package com.melrarex.route.aodv;

import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.melrarex.net.NetAddress;

/** Three nodes in a line, A - B - C, joined by a caller's in-memory Context and codec. */
public class AodvTest {

    /** A caller's codec: two-byte addresses. */
    static class ShortAddrCodec extends AbstractCodec {
        ShortAddrCodec(byte[] buffer) {
            // Encoding and decoding both start at offset 0, so a fresh codec on the same buffer
            // reads what another wrote.
            super(buffer, 0);
        }

        @Override
        protected NetAddress readAddress() {
            return new NetAddress(readData(2));
        }

        int length() {
            // sendMessage trims each encoded frame to this value.
            return ptr;
        }
    }

    static class Net {
        final Map<NetAddress, Node> nodes = new HashMap<NetAddress, Node>();
        final ArrayDeque<Object[]> air = new ArrayDeque<Object[]>();
        final List<String> links = new ArrayList<String>();

        /**
         * Delivers frames in FIFO order. A node that forwards or answers while handling one
         * appends to the same queue, so one call carries a request, its forwarding and the reply.
         */
        void run() {
            while (!air.isEmpty()) {
                Object[] f = air.poll();
                Node to = (Node) f[0];
                Message msg = new ShortAddrCodec((byte[]) f[2]).readMessage();
                // The sender's address travels beside the bytes and is set as the last hop before
                // the manager handles the message.
                msg.setLastHopAddr((NetAddress) f[1]);
                to.manager.received(msg);
            }
        }
    }

    static class Node implements Context {
        final Net net;
        final NetAddress addr;
        final List<Node> neighbors = new ArrayList<Node>();
        final List<Message> delivered = new ArrayList<Message>();
        final Manager manager = new Manager(this);
        final Config config = new Config();

        Node(Net net, int id) {
            this.net = net;
            // Address bytes are 0 followed by the id, so node 2 is {0, 2}.
            this.addr = new NetAddress(new byte[] { 0, (byte) id });
            net.nodes.put(addr, this);
        }

        public NetAddress getLocalAddr() {
            return addr;
        }

        public Config getConfig() {
            return config;
        }

        /**
         * A null dest goes to every neighbor; otherwise only the neighbor with that address gets
         * the frame, and a non-neighbor dest reaches no one. The 64-byte buffer is cut to the
         * bytes actually written.
         */
        public void sendMessage(Message msg, NetAddress dest) {
            byte[] buf = new byte[64];
            ShortAddrCodec codec = new ShortAddrCodec(buf);
            codec.writeMessage(msg);
            byte[] frame = Arrays.copyOf(buf, codec.length());
            for (Node n : neighbors) {
                if (dest == null || n.addr.equals(dest)) {
                    net.air.add(new Object[] { n, addr, frame });
                }
            }
        }

        public void handleMessage(Message msg) {
            delivered.add(msg);
        }

        /**
         * Route errors are ignored, so no test here depends on them.
         */
        public void routeError(Message msg) {
        }
    }

    @Test
    public void discoversRouteAndDeliversOverTwoHops() throws Exception {
        Net net = new Net();
        Node a = new Node(net, 1), b = new Node(net, 2), c = new Node(net, 3);
        a.neighbors.add(b);
        b.neighbors.add(a);
        b.neighbors.add(c);
        c.neighbors.add(b);

        // A zero base and TTL factor let A's request time out at once, so the later timeout() call
        // retries it.
        a.config.RREQ_TIMEOUT_BASE = 0;
        a.config.RREQ_TIMEOUT_TTL_FACTOR = 0;

        a.manager.send(new DataMessage(a.addr, c.addr, "hello".getBytes()));
        net.run();
        // the first request (TTL 1) reaches B only; the timeout repeats it with a larger TTL
        assertTrue(c.delivered.isEmpty());
        // The sleep makes sure the clock has moved past the zero-length timeout before timeout()
        // checks it.
        Thread.sleep(5);
        a.manager.timeout();
        net.run();

        assertEquals(1, c.delivered.size());
        DataMessage got = (DataMessage) c.delivered.get(0);
        assertEquals("hello", new String(got.getBuffer(), got.getOffset(), got.getLength()));
        assertEquals(a.addr, got.getSrcAddr());
        // B only forwards, so nothing is delivered to it.
        assertTrue(b.delivered.isEmpty());

        // the route is known now: the next message needs no discovery
        a.manager.send(new DataMessage(a.addr, c.addr, "again".getBytes()));
        // One queued frame means the data went straight to B without a new route request.
        assertEquals(1, net.air.size());
        net.run();
        assertEquals(2, c.delivered.size());
    }

    @Test
    public void codecRoundTripsEachMessageType() {
        NetAddress x = new NetAddress(new byte[] { 0, 1 }), y = new NetAddress(new byte[] { 0, 2 });
        List<NetAddress> gone = new ArrayList<NetAddress>(Arrays.asList(x, y));
        Message[] msgs = { new HelloMessage(x, 5), new RouteRequestMessage(x, 6, y, 3, 1),
                new RouteReplyMessage(x, 7, y, 8, 2, 4), new RouteErrorMessage(9, gone),
                new DataMessage(x, y, new byte[] { 1, 2, 3 }) };
        for (Message m : msgs) {
            byte[] buf = new byte[64];
            new ShortAddrCodec(buf).writeMessage(m);
            // Equal class and toString are used here as the check that all fields survived.
            Message back = new ShortAddrCodec(buf).readMessage();
            assertEquals(m.getClass(), back.getClass());
            assertEquals(m.toString(), back.toString());
        }
        // type, sequence, count and two addresses fill 7 bytes exactly; a 6th byte drops one
        for (int size = 7; size >= 6; size--) {
            byte[] buf = new byte[size];
            new ShortAddrCodec(buf).writeMessage(new RouteErrorMessage(9, gone));
            RouteErrorMessage back = (RouteErrorMessage) new ShortAddrCodec(buf).readMessage();
            // size - 5 addresses remain: 2 for 7 bytes and 1 for 6.
            assertEquals(gone.subList(0, size - 5), back.getUnreachableList());
        }
        byte[] unknown = { 9 };
        try {
            // A lone byte 9 is no type the codec reads, so readMessage must throw.
            new ShortAddrCodec(unknown).readMessage();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
