/*
 * Tests the misc classes that call into the native preon32vm library: timeouts, a lock and a
 * counting semaphore used from two threads, a typed array copy, and CRC-16 helpers. The static
 * block loads the library before any test runs, so the class cannot load unless the library is on
 * java.library.path.
 */
package com.melrarex.misc;

import static org.junit.Assert.*;

import org.junit.Test;

/** The parts of misc that run on the VM's natives (VM stand-in). */
public class VMTimeTest {

    static {
        System.loadLibrary("preon32vm");
    }

    @Test
    public void timeoutExpiresAfterItsSpan() throws Exception {
        Timeout t = new Timeout(Timeout.MILLIS, 50);
        assertFalse(t.isTimeout());
        // isTimeout(60) must report true at once, although the plain check just before reported
        // false.
        assertTrue(t.isTimeout(60));
        Thread.sleep(60);
        assertTrue(t.isTimeout(true));
        // A plain check after isTimeout(true) must be false again, so the true form restarts the
        // span once it reports expiry.
        assertFalse(t.isTimeout());
        assertEquals(-1, new Timeout(Timeout.MILLIS, -1).getRemaining());
    }

    @Test
    public void lockAndSemaphoreBlockAndTimeOut() throws Exception {
        final Lock lock = new Lock();
        assertTrue(lock.tryAcquire());
        final boolean[] other = new boolean[2];
        Thread t = new Thread() {
            public void run() {
                // The main thread holds the lock, so this thread waits 30 ms and fails. Its
                // release then throws IllegalStateException because it never owned the lock.
                other[0] = lock.acquire(30);
                try {
                    lock.release();
                } catch (IllegalStateException e) {
                    other[1] = true;
                }
            }
        };
        t.start();
        t.join();
        assertFalse(other[0]);
        assertTrue(other[1]);
        lock.release();
        assertTrue(lock.acquire(10));

        final Semaphore sem = new Semaphore(1);
        assertTrue(sem.tryAcquire());
        long start = System.currentTimeMillis();
        // The single permit is taken, so this call waits the full 40 ms before returning false.
        assertFalse(sem.tryAcquire(1, 40));
        assertTrue(System.currentTimeMillis() - start >= 40);
        new Thread() {
            public void run() {
                sem.release(2);
            }
        }.start();
        assertTrue(sem.tryAcquire(2, 2000));
        assertEquals(0, sem.availablePermits());
    }

    @Test
    public void copyOfArrayKeepsTypeAndPads() {
        int[] copy = (int[]) Utils.copyOfArray(new int[] { 1, 2, 3 }, 1, 5);
        // The range runs from index 1 up to 5, exclusive. Positions past the source end are filled
        // with zeros, and the copy stays an int[].
        assertArrayEquals(new int[] { 2, 3, 0, 0 }, copy);
        String[] s = (String[]) Utils.copyOfArray(new String[] { "a", "b" }, 1);
        assertArrayEquals(new String[] { "a" }, s);
        try {
            // A start index of 3 lies past the end of a two-element source, so the call throws
            // instead of padding.
            Utils.copyOfArray(new int[2], 3, 4);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void crc16MatchesKnownCheckValues() {
        byte[] check = "123456789".getBytes();
        // CRC-16/XMODEM (MSB first, 0x1021, init 0) and CRC-16/KERMIT (LSB first, 0x8408, init 0)
        assertEquals(0x31C3, CRC16.compute(CRC16.POLY_CCITT, check, 0));
        assertEquals(0x2189, CRC16.computeReverse(CRC16.POLY_CCITT_REVERSE, check, 0));
        // The same polynomial with initial value 0xFFFF over offset 0 and length 9 gives 0x29B1,
        // the CCITT-FALSE check value.
        assertEquals(0x29B1, CRC16.compute(CRC16.POLY_CCITT, check, 0, 9, 0xFFFF));
    }
}
