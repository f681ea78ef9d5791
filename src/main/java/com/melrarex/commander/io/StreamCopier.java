/*
 * Copies one input stream to one output stream on the thread that runs it, in 2048-byte chunks
 * flushed as written, until end of stream, close() or an error.
 */
package com.melrarex.commander.io;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier implements Runnable {
    private InputStream in;
    private OutputStream out;
    private Exception error;
    private boolean closed;
    private Thread worker;

    public StreamCopier(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void close() {
        closed = true;
        if (worker!=null)
            worker.interrupt();
    }

    public Exception getError() {
        return error;
    }

    public void run() {
        try {
            worker=Thread.currentThread();
            byte[] buf = new byte[2048];
            while (!closed) {
                int n = in.read(buf);
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception e) {
            // Clears any pending interrupt, such as one sent by close(), and keeps the exception
            // for getError().
            Thread.interrupted();
            error=e;
            worker=null;
        }
    }
}
