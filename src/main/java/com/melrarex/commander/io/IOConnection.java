/*
 * Adapts an existing input and output stream pair to DataConnection. connect has nothing to open.
 * The input is wrapped in a TimeoutInputStream so that setReceiveTimeout can set its timeout.
 */
package com.melrarex.commander.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOConnection extends DataConnection
{
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public IOConnection(InputStream in, OutputStream out)
    {
        // This wrapping is what lets the cast in setReceiveTimeout succeed.
        this.in = new TimeoutInputStream(in);
        this.out = out;
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    @Override
    public void connect() throws IOException
    {
    }

    @Override
    public void setReceiveTimeout(int millis) throws IOException
    {
        ((TimeoutInputStream)in).setTimeout(millis);
    }
}
