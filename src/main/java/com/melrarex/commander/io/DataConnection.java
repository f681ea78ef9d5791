/*
 * Base for connections that expose a pair of streams and connect lazily. Subclasses set in and out
 * in connect, and every stream getter and read or write helper calls ensureConnected first, so the
 * first use opens the connection. close shuts and nulls both streams, so a later use calls connect
 * again. On top of the raw streams it offers little-endian and big-endian writers for 8 to 64-bit
 * values and readers for 8 to 32-bit values. The readers throw EOFException if the stream ends in
 * the middle of a value.
 */
package com.melrarex.commander.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DataConnection extends Connection
{
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    protected InputStream in;

    /**
     * Both streams are set by the subclass and are null after close; either one being null
     * triggers connect on next use.
     */
    protected OutputStream out;

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    public abstract void connect() throws IOException;

    @Override
    public synchronized void close() throws IOException
    {
        // Nulling each stream after closing marks it as disconnected for ensureConnected.
        if (in != null)
        {
            in.close();
            in = null;
        }
        if (out != null)
        {
            out.close();
            out = null;
        }
    }

    public synchronized void ensureConnected() throws IOException
    {
        // Reconnects if either stream is missing, while isConnected below reports true when either
        // one is present.
        if (in == null || out == null)
        {
            connect();
        }
    }

    public synchronized boolean isConnected()
    {
        return in != null || out != null;
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException
    {
        ensureConnected();
        return in;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException
    {
        ensureConnected();
        return out;
    }

    /**
     * The plain read and write helpers pass straight through to the stream after ensuring a
     * connection; writes are not flushed.
     */
    public void write(int b) throws IOException
    {
        ensureConnected();
        out.write(b);
    }

    public void write(byte[] buf) throws IOException
    {
        ensureConnected();
        out.write(buf);
    }

    public void write(byte[] buf, int offset, int len) throws IOException
    {
        ensureConnected();
        out.write(buf, offset, len);
    }

    public int read() throws IOException
    {
        ensureConnected();
        return in.read();
    }

    public int read(byte[] buf) throws IOException
    {
        ensureConnected();
        return in.read(buf);
    }

    public int read(byte[] buf, int offset, int len) throws IOException
    {
        ensureConnected();
        return in.read(buf, offset, len);
    }

    public void readFully(byte[] buf) throws IOException
    {
        readFully(buf, 0, buf.length);
    }

    public void readFully(byte[] buf, int offset, int len) throws IOException
    {
        ensureConnected();
        // Loops because one read may return fewer bytes than asked: for len 10, reads of 6 then 4
        // end with size 0. If the stream ends after 6, size stays 4 and an IOException is thrown,
        // with the 6 bytes already in buf.
        int size = len;
        int n;
        while (size > 0 && (n = in.read(buf, offset, size)) >= 0)
        {
            size -= n;
            offset += n;
        }
        if (size > 0)
        {
            throw new IOException("Could not read all bytes");
        }
    }

    public int available() throws IOException
    {
        ensureConnected();
        return in.available();
    }

    public void flush() throws IOException
    {
        ensureConnected();
        out.flush();
    }

    public void write8(int value) throws IOException
    {
        ensureConnected();
        out.write(value);
    }

    public void write16LE(int value) throws IOException
    {
        ensureConnected();
        // Only the low 16 bits are sent, low byte first: 0x1234 gives 0x34 then 0x12.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    public void write16BE(int value) throws IOException
    {
        ensureConnected();
        // 0x1234 gives 0x12 then 0x34.
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public void write32LE(int value) throws IOException
    {
        ensureConnected();
        // 0x12345678 goes out as 0x78, 0x56, 0x34, 0x12.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    public void write32BE(int value) throws IOException
    {
        ensureConnected();
        out.write((value >> 24) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public void write64LE(long value) throws IOException
    {
        ensureConnected();
        // The byte cast does not change what is sent, since OutputStream.write(int) keeps only the
        // low 8 bits.
        out.write((byte)(value & 0xFF));
        out.write((byte)((value >> 8) & 0xFF));
        out.write((byte)((value >> 16) & 0xFF));
        out.write((byte)((value >> 24) & 0xFF));
        out.write((byte)((value >> 32) & 0xFF));
        out.write((byte)((value >> 40) & 0xFF));
        out.write((byte)((value >> 48) & 0xFF));
        out.write((byte)((value >> 56) & 0xFF));
    }

    public void write64BE(long value) throws IOException
    {
        ensureConnected();
        out.write((byte)((value >> 56) & 0xFF));
        out.write((byte)((value >> 48) & 0xFF));
        out.write((byte)((value >> 40) & 0xFF));
        out.write((byte)((value >> 32) & 0xFF));
        out.write((byte)((value >> 24) & 0xFF));
        out.write((byte)((value >> 16) & 0xFF));
        out.write((byte)((value >> 8) & 0xFF));
        out.write((byte)(value & 0xFF));
    }

    public int readU8() throws IOException
    {
        ensureConnected();
        // read returns 0 to 255 for a byte and -1 only at end of stream.
        int i = in.read();
        if (i == -1)
        {
            throw new EOFException();
        }
        return i;
    }

    /**
     * A byte 0xFF reads as -1 and 0x7F as 127.
     */
    public int read8() throws IOException
    {
        return (byte)readU8(); // Sign extended from 8 bits
    }

    public int readU16LE() throws IOException
    {
        ensureConnected();
        int b1 = in.read();
        int b2 = in.read();
        // The OR is negative only if one value is -1, since real bytes are 0 to 255, so a single
        // test covers end of stream on either read.
        if ((b1 | b2) < 0)
        {
            throw new EOFException();
        }
        // Bytes 0x34 then 0x12 give 0x1234.
        return (b2 << 8) | b1; // Not sign extended
    }

    public int read16LE() throws IOException
    {
        // 0xFFFE becomes -2 after the short cast.
        return (short)readU16LE(); // Sign extended from 16 bits
    }

    public int readU16BE() throws IOException
    {
        ensureConnected();
        int b1 = in.read();
        int b2 = in.read();
        if ((b1 | b2) < 0)
        {
            throw new EOFException();
        }
        // Bytes 0x12 then 0x34 give 0x1234.
        return (b1 << 8) | b2; // Not sign extended
    }

    public int read16BE() throws IOException
    {
        return (short)readU16BE(); // Sign extended from 16 bits
    }

    public long readU32LE() throws IOException
    {
        ensureConnected();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4 = in.read();
        if ((b1 | b2 | b3 | b4) < 0)
        {
            throw new EOFException();
        }
        // b4 is widened to long before shifting, so a top byte of 0x80 or more keeps the result
        // positive; bytes FF FF FF FF give 4294967295.
        return (((long)b4 << 24) | (b3 << 16) | (b2 << 8) | b1)
                & 0xFFFFFFFFL; // Not sign extended
    }

    public int read32LE() throws IOException
    {
        // 4294967295 becomes -1 when cast to int.
        return (int)readU32LE(); // Truncated to 32 bits
    }

    public long readU32BE() throws IOException
    {
        ensureConnected();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4 = in.read();
        if ((b1 | b2 | b3 | b4) < 0)
        {
            throw new EOFException();
        }
        // Same assembly with the first byte most significant: 12 34 56 78 gives 0x12345678.
        return (((long)b1 << 24) | (b2 << 16) | (b3 << 8) | b4)
                & 0xFFFFFFFFL; // Not sign extended
    }

    public int read32BE() throws IOException
    {
        return (int)readU32BE(); // Truncated to 32 bits
    }
}
