/*
 * Unit tests for the pure-Java helpers of the misc package: typed record buffers and their text
 * form, decimal formatting and parsing of floating-point values, a calendar over epoch
 * milliseconds, string, hex and property helpers, a bounded FIFO and two styles of generator. Each
 * test builds values and reads them back by a second path, such as an iterator, a parser or the
 * reverse conversion, and then compares the results. The tests share no fields, but
 * stringsHexAndProperties sets two JVM-wide system properties and does not clear them.
 */
package com.melrarex.misc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class MiscTest {

    @Test
    public void dataBufferRecordsRoundTrip() {
        DataBuffer buf = new DataBuffer(4);
        buf.appendS8(-5);
        buf.appendU8(255);
        buf.appendS16(-300);
        buf.appendU16(65535);
        buf.appendS32(-70000);
        buf.appendU32(4000000000L);
        buf.appendS64(-(1L << 40));
        buf.appendFloat(1.5f);
        buf.appendDouble(-0.25);
        buf.appendString("a\"b");
        buf.appendByteSeq(new byte[] { 0x0A, (byte) 0xFF });
        buf.appendFloat100(12.34);
        Iterator<Object> it = buf.iterator();
        // assertEquals on objects also compares the box type, so each check fixes the type the
        // iterator returns. Signed values come back in their own width. Each unsigned value comes
        // back in the next wider type, for example U8 255 as a Short and U32 4000000000 as a Long,
        // so none of them turns negative.
        assertEquals((byte) -5, it.next());
        assertEquals((short) 255, it.next());
        assertEquals((short) -300, it.next());
        assertEquals(65535, it.next());
        assertEquals(-70000, it.next());
        assertEquals(4000000000L, it.next());
        assertEquals(-(1L << 40), it.next());
        assertEquals(1.5f, it.next());
        assertEquals(-0.25, it.next());
        assertEquals("a\"b", it.next());
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, (byte[]) it.next());
        assertEquals(12.34, ((Float100) it.next()).doubleValue(), 0.001);
        assertFalse(it.hasNext());
        // Twelve appends give a count of 12, because a string or a byte sequence counts as one
        // record however long it is.
        assertEquals(12, buf.getCount());

        DataBuffer copy = buf.clone();
        assertEquals(12, copy.getCount());
        assertEquals(buf.toString(), copy.toString());
        // Index 4 is the fifth record, the S32 value -70000, here read through the copy.
        assertEquals(-70000, copy.getNumberAt(4));
    }

    @Test
    public void dataBufferParsesItsOwnText() {
        // Fields split on ';' and the spaces around them are dropped. The quoted field keeps its
        // ';' and turns \n into a newline. <ab00> yields the bytes 0xAB and 0x00. 5cm does not
        // read as a number, so it stays a string.
        DataBuffer buf = DataBuffer.parse("dude; 42; -7; 0.5; \"x;y\\n\"; <ab00>; 5cm");
        assertEquals(7, buf.getCount());
        assertEquals("dude", buf.getAt(0));
        assertEquals(42, buf.getNumberAt(1).intValue());
        assertEquals(-7, buf.getNumberAt(2).intValue());
        assertEquals(0.5, buf.getNumberAt(3).doubleValue(), 0);
        assertEquals("x;y\n", buf.getAt(4));
        assertArrayEquals(new byte[] { (byte) 0xAB, 0 }, (byte[]) buf.getAt(5));
        assertEquals("5cm", buf.getAt(6));
        // 0x1E is read as hex: 1 * 16 + 14 = 30.
        assertEquals(30, DataBuffer.parse("0x1E").getNumberAt(0).intValue());
        // The text form must survive a second parse unchanged.
        assertEquals(buf.toString(), DataBuffer.parse(buf.toString()).toString());
    }

    @Test
    public void floatingDecimalFormatsExactDigits() {
        assertEquals("1.5", new FloatingDecimal(1.5).toJavaFormatString());
        assertEquals("-2.5", new FloatingDecimal(-2.5f).toJavaFormatString());
        // 0.001953125 is 2^-9, which is exact in binary, so all its digits print in plain form;
        // 1e10 switches to E notation.
        assertEquals("0.001953125", new FloatingDecimal(0.001953125).toJavaFormatString());
        assertEquals("1.0E10", new FloatingDecimal(1e10).toJavaFormatString());
        // 2^60 = 1152921504606846976, cut to 16 digits
        assertEquals("1.152921504606846E18", new FloatingDecimal(Math.pow(2, 60)).toJavaFormatString());
        // toString uses a different form than toJavaFormatString: 1.5 appears as 0.15 times 10^1.
        assertEquals("0.15e1", new FloatingDecimal(1.5).toString());
        // The output keeps 16 significant digits, where Double.toString would give 4.9E-324.
        assertEquals("4.940656458412465E-324", new FloatingDecimal(Double.MIN_VALUE).toJavaFormatString());
        assertEquals("NaN", new FloatingDecimal(Double.NaN).toJavaFormatString());
        assertEquals("-Infinity", new FloatingDecimal(Float.NEGATIVE_INFINITY).toJavaFormatString());
    }

    @Test
    public void simpleDoubleParserAndFloat100() {
        assertEquals(34.4, new SimpleDoubleParser("34.4").parse(), 1e-12);
        // -77.44e-2 gives -77.44 / 100 = -0.7744. The next line checks a missing integer part and
        // an explicit exponent sign: -0.31 * 100 = -31.
        assertEquals(-0.7744, new SimpleDoubleParser("-77.44e-2").parse(), 1e-12);
        assertEquals(-31, new SimpleDoubleParser("-.31E+2").parse(), 1e-12);
        assertEquals(12.34, Float100.decode(Float100.encode(12.34)), 0.001);
        assertEquals(Float100.POSITIVE_INFINITY, Float100.encode(Double.POSITIVE_INFINITY));
        assertTrue(new Float100(Double.NaN).isNaN());
    }

    @Test
    public void simpleCalendarConvertsBothWays() {
        // 2024-02-29 13:45:30.250 UTC
        long t = 1709214330250L;
        // t is 19782 whole days plus 49530250 ms, which is 13:45:30.250. 19782 is divisible by 7,
        // so the weekday matches 1970-01-01, a Thursday.
        SimpleCalendar cal = new SimpleCalendar(t);
        assertEquals(2024, cal.getField(SimpleCalendar.FIELD_YEAR));
        assertEquals(SimpleCalendar.MONTH_FEB, cal.getField(SimpleCalendar.FIELD_MONTH));
        assertEquals(29, cal.getField(SimpleCalendar.FIELD_DAY_OF_MONTH));
        assertEquals(SimpleCalendar.DAY_THU, cal.getField(SimpleCalendar.FIELD_DAY_OF_WEEK));
        assertEquals(13, cal.getField(SimpleCalendar.FIELD_HOUR));
        assertEquals(250, cal.getField(SimpleCalendar.FIELD_MILLIS));
        // Month 2 must give the same instant as February 29, so this constructor takes months
        // counted from 1.
        assertEquals(t, new SimpleCalendar(2024, 2, 29, 13, 45, 30, 250).getTimeMillis());
        // 2100 is no leap year: 2101-03-01 is day 47906
        assertEquals(47906L * 86400000, new SimpleCalendar(2101, 3, 1, 0, 0, 0, 0).getTimeMillis());
        assertTrue(SimpleCalendar.isLeapYear(2000));
        assertFalse(SimpleCalendar.isLeapYear(1900));
    }

    @Test
    public void stringsHexAndProperties() {
        assertEquals("1,2,3", StringUtils.join(new Object[] { 1, 2, 3 }, ","));
        // The empty field between the two colons is kept.
        assertArrayEquals(new String[] { "a", "", "b" }, StringUtils.split("a::b", ":"));
        // Sixty-four one-bits give -1 as a two's-complement value, where Long.decode would reject
        // the value as out of range.
        assertEquals(-1L, StringUtils.parseLong("0xFFFFFFFFFFFFFFFF"));
        // Empty items are skipped, ',' and ';' both separate items, spaces are allowed, and 0x10
        // reads as 16.
        assertArrayEquals(new long[] { 1, 2, 16 }, StringUtils.parseLongList("1,,2; 0x10"));
        // The encoder's letter case is not fixed by the test, hence the lowercasing.
        assertEquals("0aff", Hex.encode(new byte[] { 10, -1 }).toLowerCase());
        assertArrayEquals(new byte[] { 10, -1 }, Hex.decode("0AFF"));
        System.setProperty("misctest.n", "500");
        // 500 is above the upper bound 100, so the result is 100 and not the default 1.
        assertEquals(100, PropertyHelper.getInt("misctest.n", 1, 0, 100));
        System.setProperty("misctest.n", "x");
        // x cannot be parsed as a number, so the default 7 comes back.
        assertEquals(7, PropertyHelper.getLong("misctest.n", 7));
        System.setProperty("misctest.b", "true");
        assertTrue(PropertyHelper.getBool("misctest.b", false));
    }

    @Test
    public void fixedFifoKeepsOrderAndCapacity() {
        FixedFifo<Integer> fifo = new FixedFifo<Integer>(3);
        for (int i = 0; i < 3; i++) {
            assertTrue(fifo.put(i));
        }
        // At capacity, put refuses the item and returns false; it does not overwrite the oldest
        // item.
        assertFalse(fifo.put(9));
        assertTrue(fifo.isFull());
        assertEquals(Integer.valueOf(0), fifo.remove());
        assertTrue(fifo.put(3));
        // After removing 0 and putting 3 the order is 1, 2, 3; index 1 counts from the head, so it
        // removes 2.
        assertEquals(Integer.valueOf(2), fifo.remove(1));
        List<Integer> rest = new ArrayList<Integer>();
        for (Integer i : fifo) {
            rest.add(i);
        }
        assertEquals(List.of(1, 3), rest);
    }

    @Test
    public void generatorsYieldInOrderAndStop() {
        ThreadedGenerator<Integer> gen = new ThreadedGenerator<Integer>(2) {
            @Override
            protected void generate() {
                for (int i = 0; i < 5; i++) {
                    this.yield(i);
                }
            }
        };
        List<Integer> got = new ArrayList<Integer>();
        // Iteration ends on its own once generate() returns after the fifth yield.
        for (Integer i : gen) {
            got.add(i);
        }
        assertEquals(List.of(0, 1, 2, 3, 4), got);

        final List<Integer> seen = new ArrayList<Integer>();
        new CallbackGenerator<Integer>(new Callback<Integer>() {
            @Override
            public void handle(Integer data) {
                seen.add(data);
                if (data == 2) {
                    // stop() inside the handler ends the run: 3 and later values are never
                    // delivered, and run() returns.
                    stop();
                }
            }
        }) {
            @Override
            protected void generate() {
                for (int i = 0; i < 10; i++) {
                    this.yield(i);
                }
            }
        }.run();
        assertEquals(List.of(0, 1, 2), seen);
    }
}
