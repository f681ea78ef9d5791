/*
 * Implements SerialPort on the client side over the control protocol served by
 * ClientControlWorker. Each call writes a command line and then reads the reply up to its
 * terminating empty line. The constructor connects the control socket and sends the spec at once,
 * which yields the server's data port. The data socket to that port is opened lazily on the first
 * stream request and dropped whenever a new data port is reported. Methods are synchronized, so a
 * command and its reply never interleave with another thread's.
 */
package com.melrarex.commander.comportserver;

import com.melrarex.commander.io.SerialPort;
import com.melrarex.commander.io.SerialPortSpec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteSerialPort implements SerialPort
{
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private SerialPortSpec serSpec;

    /**
     * Used for the control connection and for the data connection opened later.
     */
    private String host;

    private Socket controlSocket;

    private Socket dataSocket;

    private InputStream controlIn;

    private OutputStream controlOut;

    private BufferedReader controlBR;

    /**
     * Data channel TCP port from the last setSpec reply that carried one.
     */
    private int dataPort;

    /**
     * Kept so it can be applied to a data socket created after setReceiveTimeout was called.
     */
    private int receiveTimeout;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public RemoteSerialPort(String host, int controlPort, SerialPortSpec serSpec)
            throws IOException
    {
        this.host = host;
        this.serSpec = serSpec;

        this.controlSocket = new Socket(host, controlPort);
        // A ten-second read timeout makes readResponse fail with an exception instead of blocking
        // forever if the server does not answer.
        this.controlSocket.setSoTimeout(10000);
        // Disables Nagle batching so short command lines go out immediately.
        this.controlSocket.setTcpNoDelay(true);

        this.controlIn = controlSocket.getInputStream();
        this.controlOut = controlSocket.getOutputStream();
        this.controlBR = new BufferedReader(new InputStreamReader(controlIn));

        // Must come after the streams are set up; it also sets dataPort before any stream can be
        // requested.
        setSpec();
    }

    // ------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------

    private synchronized void write(String s) throws IOException
    {
        // Encoded as UTF-8, which is how the server decodes commands.
        controlOut.write(s.getBytes("UTF8"));
        controlOut.flush();
    }

    private synchronized String readResponse() throws IOException
    {
        String s = null;
        StringBuilder readStr = new StringBuilder();
        // Joins lines until an empty line or end of stream: the reply true plus a blank line gives
        // true, and a lone blank line gives the empty string.
        while ((s = controlBR.readLine()) != null && !s.isEmpty())
        {
            if (readStr.length() > 0)
            {
                readStr.append('\n');
            }
            readStr.append(s);
        }
        String resp = readStr.toString();

        // An error reply becomes an IOException whose message holds the whole reply, including the
        // !ERROR! line.
        if (resp.startsWith("!ERROR!"))
        {
            throw new IOException(resp);
        }

        return resp;
    }

    private synchronized void setSpec() throws IOException
    {
        // The command line and then the spec text on the next line, the order in which the server
        // reads them.
        write("setSpec" + "\n");
        write(serSpec.toString() + "\n");
        String s = readResponse();
        // A non-empty reply means the server opened a new port and data worker, so the old data
        // socket points at a stale port and is closed; the next stream request connects to the new
        // port. An empty reply means only line settings changed, and the data socket stays.
        if (!s.isEmpty())
        {
            dataPort = Integer.parseInt(s);
            if (dataSocket != null)
            {
                try
                {
                    dataSocket.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                dataSocket = null;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#setDTR(boolean)
     */
    @Override
    public synchronized void setDTR(boolean enabled) throws IOException
    {
        // The reply carries no data, but reading it consumes the terminator and raises any error
        // reply as an exception.
        write(enabled ? "setDTR\n" : "clearDTR\n");
        readResponse();
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#setRTS(boolean)
     */
    @Override
    public synchronized void setRTS(boolean enabled) throws IOException
    {
        write(enabled ? "setRTS\n" : "clearRTS\n");
        readResponse();
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#isDTR()
     */
    @Override
    public synchronized boolean isDTR() throws IOException
    {
        write("isDTR\n");
        // Boolean.parseBoolean returns true only for true, ignoring case, so any other reply reads
        // as false.
        return Boolean.parseBoolean(readResponse());
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#isRTS()
     */
    @Override
    public synchronized boolean isRTS() throws IOException
    {
        write("isRTS\n");
        return Boolean.parseBoolean(readResponse());
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#isCTS()
     */
    @Override
    public synchronized boolean isCTS() throws IOException
    {
        write("isCTS\n");
        return Boolean.parseBoolean(readResponse());
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#setPortParams(int, int, int, int)
     */
    @Override
    public synchronized void setPortParams(int baudrate, int dataBits,
                                           int stopBits, int parity)
                                                   throws IOException
    {
        // These change the spec object given to the constructor, which is then resent whole; since
        // it names the same port, the server only reconfigures the open one.
        this.serSpec.setBaudrate(baudrate);
        this.serSpec.setDataBits(dataBits);
        this.serSpec.setStopBits(stopBits);
        this.serSpec.setParity(parity);
        setSpec();
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#setFlowControlMode(int)
     */
    @Override
    public synchronized void setFlowControlMode(int flowControlMode) throws IOException
    {
        // Resends the whole spec with the new mode.
        this.serSpec.setFlowControl(flowControlMode);
        setSpec();
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#close()
     */
    @Override
    public synchronized void close() throws IOException
    {
        // The close exchange is tried first; the finally block closes the data and control
        // connections even if it fails or the server is gone.
        try
        {
            write("close\n");
            readResponse();
        }
        finally
        {
            if (dataSocket != null)
            {
                try
                {
                    dataSocket.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            try
            {
                if (controlIn != null)
                {
                    controlIn.close();
                }
                if (controlOut != null)
                {
                    controlOut.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            if (controlSocket != null)
            {
                try
                {
                    controlSocket.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#setReceiveTimeout(int)
     */
    @Override
    public synchronized void setReceiveTimeout(int timeout) throws IOException
    {
        // Stored for data sockets created later and applied now to an existing one; as with any
        // Socket timeout, 0 means reads wait without limit.
        receiveTimeout = timeout;
        if (dataSocket != null)
        {
            dataSocket.setSoTimeout(timeout);
        }
    }

    private synchronized void ensureDataConnection() throws IOException
    {
        // Connects only once; setSpec resets dataSocket to null when the data port changes, which
        // leads to a reconnect here.
        if (dataSocket == null)
        {
            dataSocket = new Socket(host, dataPort);
            dataSocket.setSoTimeout(receiveTimeout);
            dataSocket.setTcpNoDelay(true);
        }
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#getInputStream()
     */
    @Override
    public synchronized InputStream getInputStream() throws IOException
    {
        ensureDataConnection();
        // Returns the stream of the current data socket, which is a new one after a data port
        // change.
        return dataSocket.getInputStream();
    }

    /* (non-Javadoc)
     * @see com.melrarex.commander.io.SerialPort#getOutputStream()
     */
    @Override
    public synchronized OutputStream getOutputStream() throws IOException
    {
        ensureDataConnection();
        return dataSocket.getOutputStream();
    }
}
