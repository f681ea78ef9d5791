/*
 * Exercises IOConnection, CharStreamCopier and StreamConnector against piped and in-memory
 * streams. Piped streams keep a reader blocked while no data is available. ByteArrayOutputStream
 * and StringWriter capture the output so it can be compared. The tests cover reads with and
 * without a receive timeout, the endian-specific integer helpers, copying to completion, stopping
 * a blocked copier by closing it, and pumping data in both directions at once.
 */
package com.melrarex.commander.io;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class StreamsTest {

    @Test
    public void ioConnectionReadsTimeOut() throws Exception {
        PipedOutputStream feed = new PipedOutputStream();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        IOConnection con = new IOConnection(new PipedInputStream(feed), sent);
        // Nothing is written before the first read, so that read can only end through the 100 ms
        // timeout, which the elapsed-time check below confirms.
        con.setReceiveTimeout(100);
        long start = System.currentTimeMillis();
        try {
            con.read();
            fail();
        } catch (InterruptedIOException expected) {
        }
        assertTrue(System.currentTimeMillis() - start >= 100);
        feed.write(new byte[] { 1, 2, 0, 0, 0, 0 });
        // Little-endian reading makes the first byte (1) the low byte and the second (2) the high
        // byte, giving 0x0201; the four zero bytes that follow feed read32LE.
        assertEquals(0x0201, con.readU16LE());
        assertEquals(0, con.read32LE());
        // Big-endian writing puts the most significant byte first, so 0x01020304 goes out as 1, 2,
        // 3, 4.
        con.write32BE(0x01020304);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, sent.toByteArray());
    }

    @Test(timeout = 5000)
    public void ioConnectionWithoutTimeoutReportsEndOfStream() throws Exception {
        PipedOutputStream feed = new PipedOutputStream();
        IOConnection con = new IOConnection(new PipedInputStream(feed), new ByteArrayOutputStream());
        feed.write(new byte[] { 7, 8 });
        feed.close();
        byte[] buf = new byte[4];
        assertEquals(7, con.read());
        // Only byte 8 is left before the closed pipe ends, so the four-byte buffer receives one
        // byte, and every later read reports end of stream as -1.
        assertEquals(1, con.read(buf));
        assertEquals(-1, con.read(buf));
        assertEquals(-1, con.read());
    }

    @Test
    public void copiersCopyAndStopOnClose() throws Exception {
        StringWriter w = new StringWriter();
        new CharStreamCopier(new StringReader("text äöü"), w).run();
        assertEquals("text äöü", w.toString());

        PipedWriter feed = new PipedWriter();
        CharStreamCopier blocked = new CharStreamCopier(new PipedReader(feed), new StringWriter());
        Thread t = new Thread(blocked);
        t.start();
        // Gives the copier thread time to block on the empty pipe before close is called.
        Thread.sleep(100);
        blocked.close();
        t.join(3000);
        assertFalse(t.isAlive());
        assertTrue(blocked.getError() instanceof InterruptedIOException);
    }

    @Test
    public void connectorJoinsBothDirectionsUntilOneEnds() throws Exception {
        PipedOutputStream aOut = new PipedOutputStream(), bOut = new PipedOutputStream();
        PipedInputStream aIn = new PipedInputStream(aOut), bIn = new PipedInputStream(bOut);
        ByteArrayOutputStream toB = new ByteArrayOutputStream(), toA = new ByteArrayOutputStream();
        StreamConnector sc = new StreamConnector(aIn, toB, bIn, toA);
        Thread t = new Thread(sc);
        t.start();
        aOut.write("from a".getBytes());
        bOut.write("from b".getBytes());
        // Lets both directions drain before side a is closed; the connector thread must then
        // finish, and each capture must hold exactly the other side's text.
        Thread.sleep(300);
        aOut.close();
        t.join(3000);
        assertFalse(t.isAlive());
        assertEquals("from a", toB.toString());
        assertEquals("from b", toA.toString());
    }
}
