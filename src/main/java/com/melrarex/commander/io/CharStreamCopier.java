/*
 * Copies characters from a Reader to a Writer on whatever thread runs it, until end of input,
 * close or an error; an error is stored for getError rather than thrown.
 */
package com.melrarex.commander.io;

import java.io.Reader;
import java.io.Writer;

public class CharStreamCopier implements Runnable
{
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private Reader in;

    private Writer out;

    private Exception error;

    private boolean closed;

    private Thread worker;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public CharStreamCopier(Reader in, Writer out)
    {
        this.in = in;
        this.out = out;
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    public void close()
    {
        // The flag is checked before each read, so a read already blocked can only be ended by the
        // interrupt, and only if the reader responds to one.
        closed = true;
        if (worker != null)
        {
            worker.interrupt();
        }
    }

    public Exception getError()
    {
        return error;
    }

    @Override
    public void run()
    {
        try
        {
            // Recorded so close can interrupt this thread.
            worker = Thread.currentThread();
            char[] buf = new char[2048];
            int n;
            while (!closed && (n = in.read(buf)) >= 0)
            {
                out.write(buf, 0, n);
                // Each chunk is flushed so text reaches the writer's target as soon as it is read.
                out.flush();
            }
        }
        catch (Exception ex)
        {
            // Clears any interrupt status that close may have set, before the thread moves on.
            Thread.interrupted();
            error = ex;
            worker = null;
        }
    }
}
