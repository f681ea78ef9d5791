/*
 * Every getter masks each byte with 0xFF before shifting, so negative bytes do not spread sign
 * bits; the wider forms are built from the 16- and 32-bit ones.
 */
package com.melrarex.misc;

/**
 * Static helpers that read and write integers in byte arrays. <code>off</code> is an absolute
 * index; LE puts the least significant byte first, BE the most significant one.
 */
public final class DataHelper {

    private DataHelper() {
    }

    public static int getU16LE(byte[] buf, int off) {
        return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8);
    }

    public static int get16LE(byte[] buf, int off) {
        // The short cast sign-extends: bytes {0xFF, 0xFF} give -1, while getU16LE gives 65535.
        return (short) getU16LE(buf, off);
    }

    public static int getU16BE(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
    }

    public static int get32LE(byte[] buf, int off) {
        return getU16LE(buf, off) | (getU16LE(buf, off + 2) << 16);
    }

    public static long getU32LE(byte[] buf, int off) {
        return get32LE(buf, off) & 0xFFFFFFFFL;
    }

    public static long get64LE(byte[] buf, int off) {
        // The low half is read unsigned so its top bit does not fill the upper 32 bits of the
        // long.
        return getU32LE(buf, off) | ((long) get32LE(buf, off + 4) << 32);
    }

    public static void set16LE(byte[] buf, int off, int value) {
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
    }

    public static void set16BE(byte[] buf, int off, int value) {
        buf[off] = (byte) (value >> 8);
        buf[off + 1] = (byte) value;
    }

    public static void set32LE(byte[] buf, int off, int value) {
        set16LE(buf, off, value);
        set16LE(buf, off + 2, value >> 16);
    }

    public static void set64LE(byte[] buf, int off, long value) {
        set32LE(buf, off, (int) value);
        set32LE(buf, off + 4, (int) (value >> 32));
    }

    public static void set64BE(byte[] buf, int off, long value) {
        // Walks from the last byte back, taking the low eight bits each round, so the least
        // significant byte lands at off + 7.
        for (int i = 7; i >= 0; i--) {
            buf[off + i] = (byte) value;
            value >>= 8;
        }
    }
}
