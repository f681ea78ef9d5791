/*
 * Wraps a PureJavaComm serial port behind the SerialPort interface and opens the device lazily
 * from a SerialPortSpec the first time streams or modem lines are used. The spec object is shared
 * state: the setters write into it and also forward to an open port, so settings made before
 * opening are applied by initPort. Reads go through an inner stream that polls the port's
 * available() and sleeps on rxLock. A port event listener signals rxLock whenever data arrives, so
 * a waiting reader wakes early instead of sleeping the full 100 ms. close() tears down the
 * streams, the listener and the port.
 */
package com.melrarex.commander.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import purejavacomm.CommPort;
import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

public class PureJavaCommSerialPort implements SerialPort {
    private SerialPortSpec serialParams;
    /**
     * Null until initPort succeeds; each method that touches the device checks or establishes this
     * first.
     */
    private purejavacomm.SerialPort port;
    private CommPortIdentifier portIdentifier;
    private InputStream in;
    private OutputStream out;
    /**
     * Set by close() outside the monitor, so a reader looping in MyInputstream.read sees it on its
     * next pass and throws.
     */
    private boolean closed;
    /**
     * Milliseconds a single read may wait for data; zero or negative waits indefinitely.
     */
    private int rxTimeout;
    /**
     * Used only for wait/notify between the port's event thread and blocked readers.
     */
    private Object rxLock=new Object();

    public PureJavaCommSerialPort(SerialPortSpec serialParams) {
        this.serialParams = serialParams;
    }
    
    /**
     * Returns at once when port is already set. The device is claimed with this class name as
     * owner and a 5000 ms wait for a busy port, then configured from serialParams and registered
     * for data-available events. Every failure, the non-serial case included, reaches callers as
     * an IOException, whose message falls back to the exception class name when the cause has no
     * message.
     */
    private synchronized void initPort() throws IOException {
        if (port!=null)
            return;
        
        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(serialParams
                            .getPortName());
            CommPort cport = portIdentifier.open(getClass().getName(), 5000);
            if (!(cport instanceof purejavacomm.SerialPort))
                throw new RuntimeException("Port is no serial port");
            port = (purejavacomm.SerialPort) cport;
            port.setSerialPortParams(serialParams.getBaudrate(), serialParams
                            .getDataBits(), serialParams.getStopBits(),
                            serialParams.getParity());
            port.setFlowControlMode(serialParams.getFlowControl());
            // Wakes every thread waiting on rxLock; other event types are ignored.
            port.addEventListener(new SerialPortEventListener() {
                public void serialEvent(SerialPortEvent event) {
                    if (event.getEventType()==SerialPortEvent.DATA_AVAILABLE) {
                        synchronized (rxLock) {
                            rxLock.notifyAll();
                        }
                    }
                }
            });
            port.notifyOnDataAvailable(true);
        } catch (PortInUseException e) {
            throw new IOException("Port "+serialParams.getPortName()+" is in use", e);
        } catch (NoSuchPortException e) {
            throw new IOException("Port "+serialParams.getPortName()+" is unknown", e);
        } catch (Exception e) {
            String msg=e.getMessage();
            if (msg==null)
                msg=e.getClass().getName();
            throw new IOException("Init port error: "+msg, e);
        }
    }

    /**
     * Streams are created once; if both exist the call does nothing. initPort must run first
     * because the MyInputstream constructor reads port.
     */
    public synchronized void connect() throws IOException {
        if (in != null && out != null) {
            return;
        } else {
            initPort();
            out = port.getOutputStream();
            in = new MyInputstream();
        }
    }

    public synchronized void setReceiveTimeout(int timeout) {
        this.rxTimeout = timeout;
    }

    /**
     * The spec is updated even while the port is closed, so the values take effect on the next
     * open. On an open port an unsupported combination surfaces as an unchecked
     * UnsupportedOperationException.
     */
    public synchronized void setPortParams(int baudrate, int dataBits, int stopBits, int parity) {
        serialParams.setPortParams(baudrate, dataBits, stopBits, parity);
        try {
            if (port!=null)
                port.setSerialPortParams(baudrate, dataBits, stopBits, parity);
        } catch (UnsupportedCommOperationException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    public synchronized void setFlowControlMode(int flowControlMode) {
        serialParams.setFlowControl(flowControlMode);
        if (port!=null)
            try {
                port.setFlowControlMode(flowControlMode);
            } catch (UnsupportedCommOperationException e) {
                throw new UnsupportedOperationException(e);
            }
    }

    public void close() throws IOException {
        // Set before taking the monitor, so a reader that holds only its own stream lock stops
        // polling within one 100 ms wait.
        closed = true;
        synchronized (this) {
            // Each field is cleared before its resource is closed, and each close failure is only
            // printed, so a failing stream does not stop the port itself from being released.
            portIdentifier = null;
            if (in != null) {
                InputStream is = in;
                in=null;
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                OutputStream os = out;
                out=null;
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (port != null) {
                purejavacomm.SerialPort cport=port;
                port=null;
                try {
                    // Events are switched off and the listener removed before the port is closed.
                    cport.notifyOnDataAvailable(false);
                    cport.removeEventListener();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cport.close();
            }
        }
    }
 
    /**
     * The modem-line methods open the port if needed but do not create the streams.
     */
    @Override
    public synchronized void setRTS(boolean enabled) throws IOException {
        initPort();
        port.setRTS(enabled);
    }

    @Override
    public synchronized void setDTR(boolean enabled) throws IOException {
        initPort();
        port.setDTR(enabled);
    }

    @Override
    public synchronized boolean isDTR() throws IOException {
        initPort();
        return port.isDTR();
    }

    @Override
    public synchronized boolean isRTS() throws IOException {
        initPort();
        return port.isRTS();
    }

    @Override
    public synchronized boolean isCTS() throws IOException {
        initPort();
        return port.isCTS();
    }

    public synchronized InputStream getInputStream() throws IOException {
        connect();
        return in;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        connect();
        return out;
    }
    
    private class MyInputstream extends FilterInputStream {
        private byte[] oneByteBuffer=new byte[1];
        
        MyInputstream() throws IOException {
            // Wraps the raw port stream; port must already be set, which connect guarantees.
            super(port.getInputStream());
        }
        
        /**
         * Loops until the bulk read delivers one byte and returns it masked to 0..255. Timeouts
         * and close arrive as IOExceptions from that read, never as -1.
         */
        @Override
        public synchronized int read() throws IOException {
            while (true) {
                if (read(oneByteBuffer, 0, 1)==0)
                    continue;
                return ((int)oneByteBuffer[0]) & 0xFF;
            }
        }
        
        /**
         * Returns only when bytes are available and reads them through the wrapped port stream,
         * which is the inherited in field, not the outer one. The timeout counts from entry: with
         * rxTimeout 1000 and no data, the check fails after more than 1000 ms. The check runs only
         * after each wait of up to 100 ms, so the exception comes roughly between 1000 and 1100
         * ms.
         */
        @Override
        public synchronized int read(byte[] buffer, int off, int len)
                        throws IOException {
            // store start time
            long t1=System.currentTimeMillis();
            
            while (true) {
                if (closed)
                    throw new IOException("Closed by user");
                
                // read if data is available
                synchronized (PureJavaCommSerialPort.this) {
                    // Holding the outer monitor keeps close() from tearing the stream down between
                    // the available() check and the read.
                    if (available()>0) {
                        return in.read(buffer, off, len);
                    }
                }
                
                // check timeout
                if (rxTimeout>0) {
                    if (System.currentTimeMillis()-t1>rxTimeout) {
                        throw new IOException("Read timed out. Timeout:  "+rxTimeout);
                    }
                }

                // wait for more data, timeout 100ms
                synchronized (rxLock) {
                    // An interrupt only ends this wait early; the loop keeps polling.
                    try {
                        rxLock.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        
    }
}
