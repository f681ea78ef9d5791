/*
 * A read with nothing queued gives 0xFF, and searchROM throws; the speed, the strong pull-up and
 * the open state are not used by any read or write.
 */
package bus;

import com.melrarex.driver.onewire.OneWire;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * OneWire bus stand-in (the board's 1-Wire master and its chips are not here): records the bytes
 * written, answers reads from the bytes the caller queued, and a reset finds a device present.
 */
public class MemOneWire implements OneWire {

    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public final ArrayDeque<Integer> answers = new ArrayDeque<Integer>();
    private boolean opened;

    public void queue(int... bytes) {
        for (int b : bytes) {
            answers.add(b & 0xFF);
        }
    }

    public void open(int speed) {
        opened = true;
    }

    public boolean isOpened() {
        return opened;
    }

    public void close() {
        opened = false;
    }

    public void setSpeed(int speed) {
    }

    /** 1: a device answered with its presence pulse. */
    public int reset() {
        return 1;
    }

    public int read() {
        Integer a = answers.poll();
        return a == null ? 0xFF : a;
    }

    public int read(byte[] buffer, int offset, int length) {
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = (byte) read();
        }
        return length;
    }

    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    public void write(int value) {
        written.write(value);
    }

    public void write(byte[] buffer, int offset, int length) {
        written.write(buffer, offset, length);
    }

    public void write(byte[] buffer) {
        write(buffer, 0, buffer.length);
    }

    public int writeRead(int value) {
        write(value);
        return read();
    }

    public void writeRead(byte[] writeBuffer, byte[] readBuffer) {
        writeRead(writeBuffer, 0, readBuffer, 0, writeBuffer.length);
    }

    public void writeRead(byte[] writeBuffer, int writeOffset, byte[] readBuffer, int readOffset, int length) {
        for (int i = 0; i < length; i++) {
            readBuffer[readOffset + i] = (byte) writeRead(writeBuffer[writeOffset + i]);
        }
    }

    public void setStrongPullUpAfterWrite() {
    }

    public int searchROM(long[] rom) {
        throw new UnsupportedOperationException("no driver here searches the bus");
    }
}
