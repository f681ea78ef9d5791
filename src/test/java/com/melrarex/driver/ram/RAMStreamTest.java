/*
 * Checks that RAM input streams stop at the device's last address instead of reading past it.
 * ArrayRAM implements RAM over a plain byte array and throws IllegalArgumentException for any
 * range that does not fit. A stream that requested bytes beyond the end would therefore fail,
 * instead of returning a short count or -1 as the assertions expect.
 */
package com.melrarex.driver.ram;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class RAMStreamTest {

    /** Memory over an array that, like NativeRAM, rejects ranges outside the device. */
    static class ArrayRAM implements RAM {
        final byte[] mem;

        ArrayRAM(int size) {
            mem = new byte[size];
        }

        /**
         * A range fits when address + size <= mem.length; with 5 bytes, address 3 with size 2
         * passes, while address 4 with size 2 (ending at 6) throws.
         */
        private void check(int address, int size) {
            if (address < 0 || address + size > mem.length) {
                throw new IllegalArgumentException();
            }
        }

        public void open() {}
        public boolean isOpened() { return true; }
        public void close() {}
        public int getSize() { return mem.length; }

        public int read(int address) {
            check(address, 1);
            // Masking returns the byte as 0..255 rather than as a sign-extended negative value.
            return mem[address] & 0xFF;
        }

        public int read(int address, byte[] buffer, int offset, int length) {
            check(address, length);
            System.arraycopy(mem, address, buffer, offset, length);
            return length;
        }

        public int read(int address, byte[] buffer) { return read(address, buffer, 0, buffer.length); }

        public void write(int address, int data) {
            check(address, 1);
            mem[address] = (byte) data;
        }

        public void write(int address, byte[] buffer, int offset, int length) {
            check(address, length);
            System.arraycopy(buffer, offset, mem, address, length);
        }

        public void write(int address, byte[] buffer) { write(address, buffer, 0, buffer.length); }
        public InputStream getInputStream(int address) { return new RAMInputStream(this, address); }
        public OutputStream getOutputStream(int address) { return new RAMOutputStream(this, address); }
    }

    @Test
    public void streamsEndAtTheLastAddress() throws Exception {
        ArrayRAM ram = new ArrayRAM(5);
        ram.getOutputStream(0).write(new byte[] { 1, 2, 3, 4, 5 });
        InputStream in = ram.getInputStream(3);
        assertEquals(4, in.read());
        assertEquals(5, in.read());
        assertEquals(-1, in.read());

        in = ram.getInputStream(0);
        byte[] buf = new byte[4];
        // From address 0 the first read fills all four slots. Only address 4 remains, so the
        // second read returns 1 and puts byte 5 in buf[0], and the third read returns -1.
        assertEquals(4, in.read(buf));
        assertEquals(1, in.read(buf));
        assertEquals(5, buf[0]);
        assertEquals(-1, in.read(buf));
    }
}
