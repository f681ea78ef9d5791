/*
 * Tests the flash-backed logs over a MemFlash: the append log FlashLogger with its cursor and
 * repair, the ring log FastFlashLogger, the FIFO FlashFiFo and FlashLoggerDumper. Most tests write
 * through one instance, then open another on the same buffer. They check what that new instance
 * finds from the flash contents alone. Data sets are short strings, so they can be compared as
 * text.
 */
package com.melrarex.flashlogger;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.melrarex.driver.flash.MemFlash;

public class FlashLoggerTest {

    static {
        System.loadLibrary("preon32vm");
    }

    /**
     * Builds a set flagged as good, with 0 as the third argument.
     */
    static DataSet set(String s) {
        return new DataSet(s.getBytes(), true, 0);
    }

    static String text(DataSet d) {
        // Only the set's own slice of its buffer is decoded, using its offset and length.
        return new String(d.getBuffer(), d.getOffset(), d.getLength());
    }

    static List<String> all(Iterator<DataSet> it) {
        List<String> out = new ArrayList<String>();
        while (it.hasNext()) {
            out.add(text(it.next()));
        }
        return out;
    }

    @Test
    public void appendLogWritesMovesReadsAndResets() throws Exception {
        MemFlash flash = new MemFlash(1024, 512, 256, 64);
        FlashLogger log = new FlashLogger(flash);
        log.writeDataSet(set("one"));
        log.writeDataSet(set("two"));
        log.writeDataSet(set("three"));

        // moveTo counts sets from zero, so 1 is the second set.
        log.moveTo(1);
        assertEquals("two", text(log.readDataSet()));
        log.moveToFirst();
        log.moveToNext();
        // After moveToFirst and then moveToNext the cursor is at set 1, as getCount reports.
        assertEquals(1, log.getCount());
        DataSet third = null;
        log.moveTo(2);
        third = log.readDataSet();
        assertEquals("three", text(third));
        assertTrue(third.isOk());
        // Past the last set, readDataSet returns null.
        assertNull(log.readDataSet());

        // a data byte spoilt: the set comes back with its flag cleared
        flash.getBuffer()[4] ^= 1;
        log.moveToFirst();
        assertFalse(log.readDataSet().isOk());

        // a reopened log finds the end and appends behind it
        FlashLogger again = new FlashLogger(flash);
        again.moveToEnd();
        // moveToEnd walks over the three sets already on flash, so the count is 3.
        assertEquals(3, again.getCount());
        again.writeDataSet(set("four"));
        again.moveTo(3);
        assertEquals("four", text(again.readDataSet()));

        // After reset the log is empty, so the next write becomes the first set.
        again.reset();
        again.writeDataSet(set("fresh"));
        again.moveToFirst();
        assertEquals("fresh", text(again.readDataSet()));
        assertNull(again.readDataSet());
    }

    @Test
    public void repairCutsOnlyTheCorruptTail() throws Exception {
        MemFlash flash = new MemFlash(1024, 512, 256, 64);
        FlashLogger log = new FlashLogger(flash);
        log.writeDataSet(set("good"));
        // The offset right behind the last good set, which is also the number of bytes the good
        // data takes.
        int end = log.getCurrentOffset();
        flash.getBuffer()[end] = 0x12; // garbage behind the last good set
        flash.getBuffer()[900] = 0x34; // and in the last sector
        try {
            // A fresh logger runs into the garbage while seeking the end, and throws IOException.
            new FlashLogger(flash).moveToEnd();
            fail();
        } catch (java.io.IOException expected) {
        }
        final List<String> events = new ArrayList<String>();
        FlashLogger fixer = new FlashLogger(flash);
        fixer.setlistener(new FlashLoggerListener() {
            public void dataCopied(int src, int dst, int n) {
                events.add("copied " + n);
            }
        });
        // repair reports copying end bytes through the listener, and sets the stray byte at 900
        // back to 0xFF.
        fixer.repair();
        fixer.moveToEnd();
        assertEquals(1, fixer.getCount());
        assertEquals(-1, flash.getBuffer()[900]);
        assertTrue(events.contains("copied " + end));
        fixer.moveToFirst();
        assertEquals("good", text(fixer.readDataSet()));
    }

    @Test
    public void ringLogWrapsAndReopens() throws Exception {
        MemFlash flash = new MemFlash(1024, 512, 256, 64);
        FastFlashLogger log = new FastFlashLogger(flash);
        assertTrue(log.isEmpty());
        log.add(set("a"));
        log.add(set("b"));
        log.add(set("c"));
        assertEquals("a", text(log.peek()));
        assertEquals("a", text(log.read()));
        // read and remove each take one set off the front, so only c is left to iterate.
        assertTrue(log.remove());
        assertEquals(List.of("c"), all(log.iterator()));
        // iterator(false) still yields all three sets, consumed ones included.
        assertEquals(List.of("a", "b", "c"), all(log.iterator(false)));

        // a reopened logger finds the same state
        assertEquals(List.of("c"), all(new FastFlashLogger(flash).iterator()));

        // 100-byte sets: two to a sector; the oldest sectors are given up for new ones
        byte[] big = new byte[100];
        for (int i = 0; i < 10; i++) {
            big[0] = (byte) i;
            // Each pass stores a fresh copy, so every set keeps its own first byte.
            log.add(new DataSet(big.clone(), true, 0));
        }
        List<Integer> firsts = new ArrayList<Integer>();
        for (DataSet d : new FastFlashLogger(flash)) {
            firsts.add((int) d.getBuffer()[0]);
        }
        // Only the six newest sets survive; a, b, c and sets 0 to 3 went with the sectors given
        // up.
        assertEquals(List.of(4, 5, 6, 7, 8, 9), firsts);
        log.erase();
        assertTrue(log.isEmpty());
    }

    @Test
    public void flashFifoKeepsOrderAcrossReopen() throws Exception {
        MemFlash flash = new MemFlash(4096, 2048, 1024, 256);
        FlashFiFo fifo = new FlashFiFo(flash);
        fifo.init();
        assertTrue(fifo.isEmpty());
        fifo.writeDataSet(set("x"));
        fifo.writeDataSet(set("y"));
        fifo.writeDataSet(set("z"));
        assertEquals("x", text(fifo.peekDataSet()));
        assertEquals("x", text(fifo.readDataSet()));
        fifo.close();

        FlashFiFo reopened = new FlashFiFo(flash);
        reopened.init();
        // x was consumed by readDataSet, so the reopened FIFO holds y and z.
        assertEquals(2, reopened.getCount());
        assertEquals("y", text(reopened.readDataSet()));
        reopened.removeDataSet();
        // readDataSet took y and removeDataSet dropped z, leaving nothing.
        assertTrue(reopened.isEmpty());

        // the last set's CRC ends in 0xff, like erased flash: a reopened fifo writes behind it
        flash = new MemFlash(4096, 2048, 1024, 256);
        fifo = new FlashFiFo(flash);
        fifo.init();
        fifo.writeDataSet(set("x"));
        fifo.writeDataSet(set("s48"));
        reopened = new FlashFiFo(flash);
        reopened.init();
        reopened.writeDataSet(set("next"));
        // All three come back in write order, so next was written behind s48.
        assertEquals(List.of("x", "s48", "next"), all(reopened.iterator()));

        // block mode: a set of zeros runs on into the block's second sector
        flash = new MemFlash(4096, 2048, 1024, 256);
        fifo = new FlashFiFo(flash, false);
        fifo.init();
        // 1100 bytes exceed a 1024-byte sector, and the reopened FIFO still counts them as one
        // set.
        fifo.writeDataSet(new DataSet(new byte[1100], true, 0));
        reopened = new FlashFiFo(flash, false);
        reopened.init();
        assertEquals(1, reopened.getCount());
    }

    @Test
    public void dumperPrintsGoodSetsAndMarksBadOnes() throws Exception {
        List<DataSet> sets = List.of(new DataSet(new byte[] { 1, (byte) 0xAB }, true, 0),
                new DataSet(new byte[] { 2 }, false, 6), new DataSet(new byte[] { 3 }, true, 11));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FlashLoggerDumper(sets).dump(new PrintStream(out));
        // Without dumpAll only good sets print, as index, length and hex; the index counts printed
        // lines, so the third set shows 1. The replace calls make the check independent of line
        // endings and hex letter case.
        assertEquals("0 2: 01AB\n1 1: 03\n", out.toString().replace("\r", "").replace("ab", "AB"));
        FlashLoggerDumper all = new FlashLoggerDumper(sets.iterator());
        all.setDumpAll(true);
        out.reset();
        all.dump(new PrintStream(out));
        // With dumpAll the bad set prints as well, marked by a leading "!".
        assertTrue(out.toString().contains("!1 1: 02"));
    }
}
