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
 * and answers reads from the bytes the caller queued; a read with none queued times out.
 */
public class MemUSART implements USART {

    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public final ArrayDeque<Integer> answers = new ArrayDeque<Integer>();
    public USARTParams params;
    private int timeout;

    public void queue(int... bytes) {
        for (int b : bytes) {
            answers.add(b & 0xFF);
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
        if (a == null) {
            throw new USARTException(new java.io.InterruptedIOException("Receive timeout"));
        }
        return a;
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
    }

    public void write(byte[] buffer, int offset, int length) {
        written.write(buffer, offset, length);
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
