/*
 * Abstract byte-stream endpoint whose subclasses supply the input and output streams.
 * setReceiveTimeout throws UnsupportedOperationException unless overridden, and close does nothing
 * by default.
 */
package com.melrarex.commander.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Connection
{
    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public void setReceiveTimeout(int millis) throws IOException
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void close() throws IOException
    {
    }
}
