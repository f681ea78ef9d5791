/*
 * The receive timeout is only stored and never waits. read(byte[]...) stops at the bytes already
 * waiting, while readFully keeps going and stores each -1 timeout as 0xFF. pending() always gives
 * 0, and replies queued before a write stay held until that write.
 */
package bus;

import com.melrarex.driver.usart.USART;
import com.melrarex.driver.usart.USARTException;
import com.melrarex.driver.usart.USARTParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * USART stand-in (the board's UART and the device on it are not here): records the bytes written
 * and answers reads from the bytes given to {@link #reply(int...)}, which arrive after the next
 * write, as a device's answer does; a read with none waiting times out (-1).
 */
public class MemUSART implements USART {

    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public final ArrayDeque<Integer> answers = new ArrayDeque<Integer>();
    public USARTParams params;
    private int timeout;

    private final ArrayDeque<Integer> reply = new ArrayDeque<Integer>();

    public void reply(int... bytes) {
        for (int b : bytes) {
            reply.add(b & 0xFF);
        }
    }

    public void open(USARTParams params) {
        this.params = params;
    }

    public boolean isOpened() {
        return params != null;
    }

    public void close() {
        params = null;
    }

    public int read() throws USARTException {
        Integer a = answers.poll();
        return a == null ? -1 : a; // the receive timeout passed
    }

    public int read(byte[] buffer, int offset, int length) throws USARTException {
        int n = Math.min(length, answers.size());
        for (int i = 0; i < n; i++) {
            buffer[offset + i] = (byte) read();
        }
        return n;
    }

    public int read(byte[] buffer) throws USARTException {
        return read(buffer, 0, buffer.length);
    }

    public int readFully(byte[] buffer) throws USARTException {
        return readFully(buffer, 0, buffer.length);
    }

    public int readFully(byte[] buffer, int offset, int length) throws USARTException {
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = (byte) read();
        }
        return length;
    }

    public void write(int data) {
        written.write(data);
        answers.addAll(reply);
        reply.clear();
    }

    public void write(byte[] buffer, int offset, int length) {
        for (int i = 0; i < length; i++) {
            write(buffer[offset + i]);
        }
    }

    public void write(byte[] buffer) {
        write(buffer, 0, buffer.length);
    }

    public void flush() {
    }

    public int available() {
        return answers.size();
    }

    public int pending() {
        return 0;
    }

    public InputStream getInputStream() {
        throw new UnsupportedOperationException("no driver here reads the USART as a stream");
    }

    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException("no driver here writes the USART as a stream");
    }

    public void setReceiveTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getReceiveTimeout() {
        return timeout;
    }
}
