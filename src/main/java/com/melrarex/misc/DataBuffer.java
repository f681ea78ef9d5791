package com.melrarex.misc;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Container for serialized binary and text data.
 * 
 */
public final class DataBuffer implements Iterable<Object>, Cloneable {

    public final static int DEFAULT_CAPACITY = 16;

    public final static int TYPE_S8 = 0; // signed 8 bit

    public final static int TYPE_U8 = 1; // unsigned 8 bit

    public final static int TYPE_S16 = 2; // signed 16 bit

    public final static int TYPE_U16 = 3; // unsigned 16 bit

    public final static int TYPE_S32 = 4; // signed 32 bit

    public final static int TYPE_U32 = 5; // unsigned 32 bit

    public final static int TYPE_S64 = 6; // signed 64 bit

    public final static int TYPE_U64 = 7; // unsigned 64 bit

    public final static int TYPE_FLOAT = 8;

    public final static int TYPE_DOUBLE = 9;

    public final static int TYPE_STRING = 10;

    public final static int TYPE_FLOAT_100 = 11;

    public final static int TYPE_BYTE_SEQ = 12;

    private byte[] buffer;

    private int begin;

    private int end;

    /**
     * Creates new DataBuffer with default capacity.
     */
    public DataBuffer() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Creates new DataBuffer with a given capacity.
     * 
     * @param capacity
     *            capacity in bytes
     */
    public DataBuffer(int capacity) {
        this(new byte[capacity], 0);
    }

    /**
     * Creates new DataBuffer containing a byte array.
     * 
     * @param buffer
     */
    public DataBuffer(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * Creates new DataBuffer containing a byte array.
     * 
     * @param buffer
     * @param offset
     */
    public DataBuffer(byte[] buffer, int offset) {
        this(buffer, offset, 0);
    }

    /**
     * Creates new DataBuffer containing a byte array.
     * 
     * @param buffer
     * @param offset
     * @param length
     */
    public DataBuffer(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        begin = offset;
        // The region in use is buffer[begin, end); the one- and two-argument constructors start
        // empty, so passing an array does not make its bytes readable until data is appended.
        end = begin + length;
    }

    private void ensureCapacity(int len) {
        // Capacity is measured against the whole array, not from begin, because appends write at
        // end in absolute array positions.
        int minCapacity = end + len;
        if (minCapacity > buffer.length) {
            // Grows by about a third plus two so that a zero-length array still gets room; e.g. 16
            // becomes 23, and a larger request wins when it needs more.
            int newCapacity = buffer.length + buffer.length / 3 + 2;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            byte[] newBuffer = new byte[newCapacity];
            // The whole array is copied, including bytes before begin, so every offset stays valid
            // after growth.
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            this.buffer = newBuffer;
        }
    }

    /**
     * Returns the length of the buffer.
     * 
     * @return length in bytes
     */
    public int length() {
        return (end - begin);
    }

    /**
     * Check whether this buffer is empty or not.
     * 
     * @return whether buffer is empty or not
     */
    public boolean isEmpty() {
        return length() == 0;
    }

    /**
     * Returns the buffer content as byte array.
     * 
     * @return buffer content as byte array.
     */
    public byte[] getBytes() {
        byte[] dst = new byte[length()];
        // Returns a fresh copy, so changes to the result do not reach this buffer.
        System.arraycopy(buffer, begin, dst, 0, dst.length);
        return dst;
    }

    /**
     * Removes all data of the buffer.
     */
    public void clear() {
        // Only the end moves back; the bytes stay in the array and are overwritten by later
        // appends.
        end = begin;
    }

    /**
     * Appends another buffer.
     * 
     * @param buf
     */
    public void appendAll(DataBuffer buf) {
        // The length is read before growing, which keeps appendAll(this) working: the copy takes
        // the old contents even after the array is replaced.
        int tmpLen = buf.end - buf.begin;
        ensureCapacity(tmpLen);
        System.arraycopy(buf.buffer, buf.begin, buffer, end, tmpLen);
        end += tmpLen;
    }

    /**
     * Appends signed 8 bit values.
     * 
     * @param values
     *            values to be added
     */
    public void appendS8(int values) {
        // Every value is stored as a one-byte type tag followed by its payload, so each append
        // needs one byte more than the payload.
        ensureCapacity(2);
        buffer[end++] = (byte) TYPE_S8;
        buffer[end++] = (byte) values;
    }

    /**
     * Appends signed 8 bit values.
     * 
     * @param values
     *            values to be added
     */
    public void appendS8(byte[] values) {
        // Each byte becomes its own tagged entry, two bytes per value, not one packed sequence.
        for (int value : values) {
            appendS8(value);
        }
    }

    /**
     * Appends unsigned 8 bit values.
     * 
     * @param values
     *            values to be added (0 .. 255)
     */
    public void appendU8(int values) {
        ensureCapacity(2);
        buffer[end++] = (byte) TYPE_U8;
        buffer[end++] = (byte) values;
    }

    /**
     * Appends unsigned 8 bit values.
     * 
     * @param values
     *            values to be added (0 .. 255)
     */
    public void appendU8(short[] values) {
        for (int value : values) {
            appendU8(value);
        }
    }

    /**
     * Appends signed 16 bit values.
     * 
     * @param values
     *            values to be added
     */
    public void appendS16(int values) {
        ensureCapacity(3);
        buffer[end++] = (byte) TYPE_S16;
        // The payload is written little endian right after the tag; the iterator reads it back in
        // the same order.
        DataHelper.set16LE(buffer, end, values);
        end += 2;
    }

    /**
     * Appends signed 16 bit values.
     * 
     * @param values
     *            values to be added
     */
    public void appendS16(short[] values) {
        for (int value : values) {
            appendS16(value);
        }
    }

    /**
     * Appends unsigned 16 bit values.
     * 
     * @param values
     *            values to be added (0 .. 65535)
     */
    public void appendU16(int values) {
        ensureCapacity(3);
        buffer[end++] = (byte) TYPE_U16;
        DataHelper.set16LE(buffer, end, values);
        end += 2;
    }

    /**
     * Appends unsigned 16 bit values.
     * 
     * @param values
     *            values to be added (0 .. 65535)
     */
    public void appendU16(int[] values) {
        for (int value : values) {
            appendU16(value);
        }
    }

    /**
     * Appends signed 32 bit values.
     * 
     * @param values
     *            values to be added
     */
    public void appendS32(int values) {
        ensureCapacity(5);
        buffer[end++] = (byte) TYPE_S32;
        DataHelper.set32LE(buffer, end, values);
        end += 4;
    }

    /**
     * Appends signed 32 bit values.
     * 
     * @param values
     *            values to be added
     */
    public void appendS32(int[] values) {
        for (int value : values) {
            appendS32(value);
        }
    }

    /**
     * Appends unsigned 32 bit values.
     * 
     * @param values
     *            values to be added (0 .. 4294967295)
     */
    public void appendU32(long values) {
        ensureCapacity(5);
        buffer[end++] = (byte) TYPE_U32;
        // Only the low 32 bits are kept; the iterator reads them back as an unsigned long.
        DataHelper.set32LE(buffer, end, (int) values);
        end += 4;
    }

    /**
     * Appends unsigned 32 bit values.
     * 
     * @param values
     *            values to be added (0 .. 4294967295)
     */
    public void appendU32(long[] values) {
        for (long value : values) {
            appendU32(value);
        }
    }

    /**
     * Appends signed 64 bit values.
     * 
     * @param values
     *            values to be added
     */
    public void appendS64(long values) {
        ensureCapacity(9);
        buffer[end++] = (byte) TYPE_S64;
        DataHelper.set64LE(buffer, end, values);
        end += 8;
    }

    /**
     * Appends signed 64 bit values.
     * 
     * @param values
     *            values to be added
     */
    public void appendS64(long[] values) {
        for (long value : values) {
            appendS64(value);
        }
    }

    /**
     * Appends unsigned 64 bit values.
     * 
     * @param values
     *            values to be added (0 .. 18446744073709551615)
     */
    public void appendU64(long values) {
        ensureCapacity(9);
        buffer[end++] = (byte) TYPE_U64;
        DataHelper.set64LE(buffer, end, values);
        end += 8;
    }

    /**
     * Appends signed integer value with a specific length.
     * 
     * @param value
     *            value to be added
     * @param bitLength
     *            number of bytes
     */
    public void appendSigned(long value, int bitLength) {
        // The length is in bytes, not bits; zero appends nothing and any other length than 1, 2, 4
        // or 8 throws.
        switch (bitLength) {
        case 0:
            break;
        case 1:
            appendS8((int) value);
            break;
        case 2:
            appendS16((int) value);
            break;
        case 4:
            appendS32((int) value);
            break;
        case 8:
            appendS64(value);
            break;
        default:
            throw new IllegalArgumentException("Illegal length");
        }
    }

    /**
     * Appends unsigned integer value with a specific length.
     * 
     * @param value
     *            value to be added (unsigned)
     * @param bitLength
     *            number of bytes
     */
    public void appendUnsigned(long value, int bitLength) {
        switch (bitLength) {
        case 0:
            break;
        case 1:
            appendU8((int) value);
            break;
        case 2:
            appendU16((int) value);
            break;
        case 4:
            // The cast to int happens before appendU32 widens back to long, so values above
            // Integer.MAX_VALUE still keep their low 32 bits.
            appendU32((int) value);
            break;
        case 8:
            appendU64(value);
            break;
        default:
            throw new IllegalArgumentException("Illegal length");
        }
    }

    /**
     * Appends integer value.
     * 
     * @param value
     */
    public void append(long value) {
        // Zero is not positive, so it takes the signed branch and is stored as S8.
        if (value > 0) {
            if (value <= 255) {
                appendU8((int) value);
            } else if (value <= 65535) {
                appendU16((int) value);
            } else if (value <= 4294967295L) {
                appendU32(value);
            } else {
                // Values above the unsigned 32-bit range are tagged S64, since any positive long
                // fits a signed 64-bit field.
                appendS64(value);
            }
        } else {
            // (byte) 0x80 is -128 and (short) 0x8000 is -32768, so these compare against the
            // smallest value of each signed width.
            if (value >= (byte) 0x80) {
                appendS8((int) value);
            } else if (value >= (short) 0x8000) {
                appendS16((int) value);
            } else if (value >= 0x80000000) {
                appendS32((int) value);
            } else {
                appendS64(value);
            }
        }
    }

    /**
     * Appends float value in IEEE 754 format.
     * 
     * @param values
     *            values to be added
     */
    public void appendFloat(float values) {
        ensureCapacity(5);
        buffer[end++] = (byte) TYPE_FLOAT;
        DataHelper.set32LE(buffer, end, Float.floatToIntBits(values));
        end += 4;
    }

    /**
     * Appends float value in IEEE 754 format.
     * 
     * @param values
     *            values to be added
     */
    public void appendFloat(float[] values) {
        for (float value : values) {
            appendFloat(value);
        }
    }

    /**
     * Appends float values with two decimals.
     * 
     * @param values
     *            float value with two decimals
     */
    public void appendFloat100(double value) {
        ensureCapacity(3);
        buffer[end++] = (byte) TYPE_FLOAT_100;
        // Float100.encode clamps to a 16-bit fixed point with two decimals, e.g. 12.345 is stored
        // as 1235 and read back as 12.35.
        int v = Float100.encode(value);
        DataHelper.set16LE(buffer, end, v);
        end += 2;
    }

    /**
     * Appends float values with two decimals.
     * 
     * @param values
     *            float value with two decimals
     */
    public void appendFloat100(float[] values) {
        for (double value : values) {
            appendFloat100(value);
        }
    }

    /**
     * Appends float values with two decimals.
     * 
     * @param values
     *            float value with two decimals
     */
    public void appendFloat100(double[] values) {
        for (double value : values) {
            appendFloat100(value);
        }
    }

    /**
     * Appends double value in IEEE 754 format.
     * 
     * @param values
     *            values to be added
     */
    public void appendDouble(double values) {
        ensureCapacity(9);
        buffer[end++] = (byte) TYPE_DOUBLE;
        DataHelper.set64LE(buffer, end, Double.doubleToLongBits(values));
        end += 8;
    }

    /**
     * Appends double value in IEEE 754 format.
     * 
     * @param values
     *            values to be added
     */
    public void appendDouble(double[] values) {
        for (double value : values) {
            appendDouble(value);
        }
    }

    private void appendByteStr(int type, byte[] values, int offset, int length) {
        // The length goes in a two-byte unsigned field, so 65535 is the largest size that can be
        // decoded again.
        if (length > 65535) {
            throw new RuntimeException("Byte string to long");
        } else {
            // Three bytes for the tag and the length, then the raw bytes.
            ensureCapacity(3 + length);
            buffer[end++] = (byte) type;
            DataHelper.set16LE(buffer, end, length);
            end += 2;
            System.arraycopy(values, offset, buffer, end, length);
            end += length;
        }
    }

    /**
     * Appends (encoded) string.
     * 
     * @param value
     *            value to be added (maximum length = 65535)
     */
    public void appendString(String value) {
        try {
            // UTF-8 is used here and in the iterator; the 65535 limit counts encoded bytes, not
            // characters.
            byte[] bytes = value.getBytes("UTF8");
            if (bytes.length > 65535) {
                throw new RuntimeException("String to long");
            } else {
                appendByteStr(TYPE_STRING, bytes, 0, bytes.length);
            }
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Appends (encoded) strings.
     * 
     * @param values
     *            values to be added (maximum length = 65535)
     */
    public void appendString(String[] values) {
        for (String value : values) {
            appendString(value);
        }
    }

    /**
     * Appends byte sequence.
     * 
     * @param values
     *            values to be added (maximum length = 65535)
     */
    public void appendByteSeq(byte[] values) {
        appendByteSeq(values, 0, values.length);
    }

    /**
     * Appends byte sequence.
     * 
     * @param values
     *            values to be added (maximum length = 65535)
     */
    public void appendByteSeq(byte[] values, int off, int len) {
        // The limit is checked on the whole array, while appendByteStr checks len itself, so
        // either may reject an oversized call.
        if (values.length > 65535) {
            throw new RuntimeException("Byte sequence to long");
        } else {
            appendByteStr(TYPE_BYTE_SEQ, values, off, len);
        }
    }

    /**
     * Walks the tagged entries from begin to end; the layout must match the append methods exactly
     * or every later entry is misread.
     */
    private final class DataBufferIterator implements Iterator<Object> {

        public int off;

        DataBufferIterator() {
            off = begin;
        }

        /**
         * Advances past one entry without building its value; an unknown tag throws, because the
         * size of the payload is then unknown.
         */
        void skip() {
            int type = buffer[off++] & 0xff;
            switch (type) {
            case TYPE_S8:
            case TYPE_U8:
                ++off;
                break;
            case TYPE_S16:
            case TYPE_U16:
            case TYPE_FLOAT_100:
                off += 2;
                break;
            case TYPE_S32:
            case TYPE_U32:
            case TYPE_FLOAT:
                off += 4;
                break;
            case TYPE_S64:
            case TYPE_U64:
            case TYPE_DOUBLE:
                off += 8;
                break;
            case TYPE_STRING:
            case TYPE_BYTE_SEQ:
                // Strings and byte sequences carry a two-byte length before their bytes.
                int size = DataHelper.getU16LE(buffer, off);
                off += (2 + size);
                break;
            default:
                throw new RuntimeException("Illegal type: " + (buffer[off - 1] & 0xff));
            }

        }

        /**
         * Indexing is linear: reaching entry n means skipping all n entries before it.
         */
        void moveTo(int index) {
            off = begin;
            for (int i = 0; i < index; ++i) {
                skip();
            }
        }

        @Override
        public boolean hasNext() {
            // Only the start of an entry is checked against end; a truncated payload at the end is
            // not detected here.
            return (off < end);
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int type = (buffer[off++] & 0xff);
            switch (type) {
            case TYPE_S8:
                byte by = buffer[off++];
                return new Byte(by);
            case TYPE_U8:
                // Unsigned values are returned in the next wider type so they stay non-negative,
                // e.g. U8 255 comes back as Short 255.
                short sh = (short) (buffer[off++] & 0xff);
                return new Short(sh);
            case TYPE_S16:
                sh = (short) DataHelper.get16LE(buffer, off);
                off += 2;
                return new Short(sh);
            case TYPE_U16:
                int in = DataHelper.getU16LE(buffer, off);
                off += 2;
                return new Integer(in);
            case TYPE_S32:
                in = DataHelper.get32LE(buffer, off);
                off += 4;
                return new Integer(in);
            case TYPE_U32:
                long lo = DataHelper.getU32LE(buffer, off);
                off += 4;
                return new Long(lo);
            case TYPE_S64:
            // U64 is read into a signed long, so values above Long.MAX_VALUE come back negative.
            case TYPE_U64:
                lo = DataHelper.get64LE(buffer, off);
                off += 8;
                return new Long(lo);
            case TYPE_FLOAT:
                in = DataHelper.get32LE(buffer, off);
                off += 4;
                return new Float(Float.intBitsToFloat(in));
            case TYPE_DOUBLE:
                lo = DataHelper.get64LE(buffer, off);
                off += 8;
                return new Double(Double.longBitsToDouble(lo));
            case TYPE_STRING:
                int size = DataHelper.getU16LE(buffer, off);
                off += 2;
                off += size;
                try {
                    String str = new String(buffer, off - size, size, "UTF8");
                    return str;
                } catch (UnsupportedEncodingException ex) {
                    throw new RuntimeException(ex);
                }
            case TYPE_FLOAT_100:
                in = DataHelper.get16LE(buffer, off);
                off += 2;
                return new Float100(in);
            case TYPE_BYTE_SEQ:
                size = DataHelper.getU16LE(buffer, off);
                off += 2;
                off += size;
                byte[] bytes = new byte[size];
                System.arraycopy(buffer, off - size, bytes, 0, size);
                return bytes;
            default:
                throw new RuntimeException("Illegal type: " + (buffer[off - 1] & 0xff));
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns unpacked value at an index.
     * 
     * @param index
     *            index
     * @return unpacked value at an index
     */
    public Object getAt(int index) {
        // Fails if index is at or past the entry count, from next() or from reading past the
        // array.
        DataBufferIterator it = new DataBufferIterator();
        it.moveTo(index);
        return it.next();
    }

    /**
     * Throws ClassCastException when the entry is a String or byte sequence.
     */
    public Number getNumberAt(int index) {
        return (Number) getAt(index);
    }

    /**
     * Returns iterator to iterate over unpacked values.
     * 
     * @return iterator to iterate over unpacked values
     */
    public Iterator<Object> iterator() {
        return new DataBufferIterator();
    }

    /**
     * Returns iterator to iterate over unpacked values starting at an index.
     * 
     * @param index
     *            start index
     * @return iterator to iterate over unpacked values starting at an index
     */
    public Iterator<Object> iterator(int index) {
        DataBufferIterator it = new DataBufferIterator();
        it.moveTo(index);
        return it;
    }

    /**
     * off1 and off2 are byte offsets into the array, not entry indexes; the result starts at
     * offset zero in its own array.
     */
    private DataBuffer slice0(int off1, int off2) {
        DataBuffer res = new DataBuffer(off2 - off1);
        System.arraycopy(buffer, off1, res.buffer, 0, off2 - off1);
        res.end = off2 - off1;
        return res;
    }

    /**
     * Returns a new DataBuffer containing the values of the underlying buffer
     * within the specified range.
     * 
     * @param off1
     *            begin offset
     * @return buffer from begin offset until end offset (inclusive)
     */
    public DataBuffer slice(int off1) {
        // The index counts entries, not bytes; the slice runs from that entry to the end.
        DataBufferIterator it = new DataBufferIterator();
        it.moveTo(off1);
        return slice0(it.off, end);
    }

    /**
     * Returns a new DataBuffer containing the values of the underlying buffer
     * within the specified range.
     * 
     * @param off1
     *            begin offset (inclusive)
     * @param off2
     *            end offset (exclusive)
     * @return buffer from begin offset to end offset
     */
    public DataBuffer slice(int off1, int off2) {
        // Both arguments are entry indexes turned into byte offsets; the second walk starts again
        // from begin.
        DataBufferIterator it = new DataBufferIterator();
        it.moveTo(off1);
        off1 = it.off;
        it.moveTo(off2);
        off2 = it.off;
        return slice0(off1, off2);
    }

    /**
     * Get number of unpacked values.
     * 
     * @return number of unpacked values
     */
    public int getCount() {
        int count = 0;
        DataBufferIterator it = new DataBufferIterator();
        while (it.hasNext()) {
            it.skip();
            ++count;
        }
        return count;
    }

    /**
     * Returns human readable String representation.
     * 
     * @param prefix
     *            prefix
     * @param suffix
     *            suffix
     * @param separator
     *            separator between values
     * @return human readable String representation
     */
    public String toString(String prefix, String suffix, String separator) {
        StringBuilder sb = new StringBuilder(prefix);
        for (Object o : this) {
            // The separator is added when something follows the prefix, so an entry that adds
            // nothing, such as an empty byte sequence, gets no separator before the next one.
            if (sb.length() > prefix.length()) {
                sb.append(separator);
            }
            if (o instanceof String) {
                String str = (String) o;
                // Backslashes are escaped first so the escapes added next are not doubled; parse
                // undoes exactly these four.
                str = str.replace("\\", "\\\\");
                str = str.replace("\"", "\\\"");
                str = str.replace("\r", "\\r");
                str = str.replace("\n", "\\n");
                sb.append('\"').append(str).append('\"');
            } else if (o instanceof byte[]) {
                byte[] bytes = (byte[]) o;
                String str = Hex.encode(bytes);
                sb.append('<').append(str).append('>');
            } else {
                sb.append(o.toString());
            }
        }
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Returns human readable String representation.
     * 
     * @param separator
     *            separator between values
     * @return human readable String representation
     */
    public String toString(String separator) {
        return toString("", "", separator);
    }

    /**
     * Returns human readable String representation.
     * 
     * @return human readable String representation
     */
    @Override
    public String toString() {
        return toString(";");
    }

    /**
     * Returns a copy of this DataBuffer instance with a compact buffer.
     * 
     * @return copy of this DataBuffer instance with a compact buffer
     */
    public DataBuffer clone() {
        // The copy holds only the used bytes and starts at offset zero.
        byte[] bytes = getBytes();
        return new DataBuffer(bytes, 0, bytes.length);
    }

    /**
     * Parse data buffer from String representation.
     * <p>
     * Example input: 'dude; 3.14; 42.0f; 123; 5cm; foo "bar\r\n"; foo; nan;
     * infinity; <ab00cd11>; '
     * 
     * @param str
     *            String representation to parse
     * @return data buffer
     */
    public static DataBuffer parse(String str) {
        return parse(str, ';');
    }

    /**
     * Parse data buffer from String representation.
     * <p>
     * Example input: 'dude; 3.14; 42.0f; 123; 5cm; foo "bar\r\n"; foo; nan;
     * infinity; <ab00cd11>; '
     * 
     * @param str
     *            String representation to parse
     * @param separator
     *            value separator
     * @return data buffer
     */
    public static DataBuffer parse(String str, char separator) {
        // Every failure, including running past the end of an unclosed quote or byte string, is
        // rethrown with the whole input in the message.
        try {
            DataBuffer buf = new DataBuffer();
            int i = 0;
            int len = str.length();
            while (i < len) {
                char ch = str.charAt(i++);

                if (Character.isWhitespace(ch)) {
                    continue;
                }
                // A separator with no token before it stands for an empty string, so "a;;b" gives
                // three entries.
                if (ch == separator) {
                    buf.appendString("");
                    continue;
                }

                // Quoted String
                if (ch == '"') {
                    StringBuilder sb = new StringBuilder();
                    for (;;) {
                        ch = str.charAt(i++);
                        if (ch == '"') {

                            buf.appendString(sb.toString());

                            // Skip trailer
                            while (i < len) {
                                if (str.charAt(i++) == separator) {
                                    break;
                                }
                            }

                            break;
                        } // if

                        else if (ch == '\\') {
                            ch = str.charAt(i++);
                            switch (ch) {
                            case '\"':
                                sb.append('\"');
                                break;
                            case '\\':
                                sb.append('\\');
                                break;
                            case 'r':
                                sb.append('\r');
                                break;
                            case 'n':
                                sb.append('\n');
                                break;
                            default:
                                throw new RuntimeException("Invalid escaped char: " + ch);
                            }
                        } // else if

                        else {
                            sb.append(ch);
                        }
                    } // for

                    continue;
                } // if

                // Byte string
                if (ch == '<') {
                    StringBuilder sb = new StringBuilder();
                    for (;;) {
                        ch = str.charAt(i++);
                        if (ch == '>') {

                            buf.appendByteSeq(Hex.decode(sb.toString()));

                            // Skip trailer
                            while (i < len) {
                                if (str.charAt(i++) == separator) {
                                    break;
                                }
                            }
                            break;
                        }
                        sb.append(ch);
                    }
                    continue;
                }

                // Other
                boolean flt = false;
                boolean hex = false;
                StringBuilder sb = new StringBuilder();
                sb.append(ch);
                while (i < len) {
                    ch = str.charAt(i++);
                    if (ch == separator) {
                        break;
                    }
                    if (ch == 'x' || ch == 'X') {
                        hex = true;
                    }
                    if (ch == '.' || (!hex && (ch == 'e' || ch == 'E'))) {
                        flt = true;
                    }
                    sb.append(ch);
                }
                String token = sb.toString().trim();

                // String
                if (token.length() == 0) {
                    buf.appendString(token);
                    continue;
                } // if

                ch = token.charAt(0);

                boolean num = false;
                // A token counts as a number only when it starts with a digit, or a sign and a
                // digit; "5cm" then fails to parse and is kept as a string.
                if (ch >= '0' && ch <= '9') {
                    num = true;
                } else if ((ch == '+' || ch == '-') && token.length() > 1) {
                    ch = token.charAt(1);
                    if (ch >= '0' && ch <= '9') {
                        num = true;
                    }
                } // else if

                // Number
                if (num) {
                    try {
                        if (flt) {
                            double d = Double.parseDouble(token);
                            // Float.MIN_VALUE is the smallest positive float, so zero and all
                            // negative values fall to appendDouble; only positive values up to
                            // Float.MAX_VALUE become floats.
                            if (d >= Float.MIN_VALUE && d <= Float.MAX_VALUE) {
                                buf.appendFloat((float) d);
                            } else {
                                buf.appendDouble(d);
                            }
                        } else {
                            // Long.decode also takes hex with 0x or # and octal with a leading 0.
                            long l = Long.decode(token);
                            buf.append(l);
                        }
                    } catch (Exception ex) {
                        buf.appendString(token);
                    }
                    continue;
                } // if

                if (token.equalsIgnoreCase("inf") || token.equalsIgnoreCase("infinity")) {
                    buf.appendFloat(Float.POSITIVE_INFINITY);
                } else if (token.equalsIgnoreCase("+inf") || token.equalsIgnoreCase("+infinity")) {
                    buf.appendFloat(Float.POSITIVE_INFINITY);
                } else if (token.equalsIgnoreCase("-inf") || token.equalsIgnoreCase("-infinity")) {
                    buf.appendFloat(Float.NEGATIVE_INFINITY);
                } else if (token.equalsIgnoreCase("nan")) {
                    buf.appendFloat(Float.NaN);
                } else {
                    buf.appendString(token);
                } // else

            } // while

            return buf;
            
        } catch (Exception ex) {
            throw new RuntimeException("Data buffer parse error for: " + str, ex);
        }
    }
}
