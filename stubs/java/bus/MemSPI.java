package bus;

import com.melrarex.driver.spi.SPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * SPI bus stand-in (the board's SPI peripheral and its chips are not here): records every byte
 * written (not the dummy bytes of a read); each read, and each byte of a writeRead, takes the
 * next byte the caller queued (0, an idle chip, when none is queued).
 */
public class MemSPI implements SPI {

    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public final ArrayDeque<Integer> answers = new ArrayDeque<Integer>();
    private boolean opened;

    public void queue(int... bytes) {
        for (int b : bytes) {
            answers.add(b & 0xFF);
        }
    }

    public void open(int port, int bitOrder, int mode) {
        opened = true;
    }

    public boolean isOpened() {
        return opened;
    }

    public void close() {
        opened = false;
    }

    public void acquireLock() {
    }

    public void releaseLock() {
    }

    public int writeRead(int b) {
        written.write(b);
        return read();
    }

    public int read() {
        Integer a = answers.poll();
        return a == null ? 0 : a;
    }

    public int read(byte[] buf) {
        return read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int offset, int count) {
        for (int i = 0; i < count; i++) {
            buf[offset + i] = (byte) read();
        }
        return count;
    }

    public void write(int b) {
        written.write(b);
    }

    public void write(byte[] buf) {
        write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int offset, int count) {
        written.write(buf, offset, count);
    }

    public void writeRead(byte[] writeBuf, byte[] readBuf) {
        writeRead(writeBuf, 0, readBuf, 0, writeBuf.length);
    }

    public void writeRead(byte[] writeBuf, int writeOffset, byte[] readBuf, int readOffset, int count) {
        for (int i = 0; i < count; i++) {
            readBuf[readOffset + i] = (byte) writeRead(writeBuf[writeOffset + i]);
        }
    }

    public InputStream getInputStream() {
        throw new UnsupportedOperationException("no driver here reads SPI as a stream");
    }

    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException("no driver here writes SPI as a stream");
    }
}
