/*
 * Adapts a SerialPort to the DataConnection base and takes the base's in and out streams from the
 * port on the first connect.
 */
package com.melrarex.commander.io;

import java.io.IOException;

public class SerialPortConnection extends DataConnection {
    private SerialPort serialPort;

    public SerialPortConnection(SerialPort serialPort) {
        this.serialPort=serialPort;
    }
    
    public SerialPort getPort() {
    	return serialPort;
    }
    
    public synchronized void connect() throws IOException {
        // Fetches streams only when neither is set, so repeated calls do nothing.
        if (in == null && out == null) {
            in=serialPort.getInputStream();
            out=serialPort.getOutputStream();
        }
    }

    public synchronized void setReceiveTimeout(int timeout) throws IOException {
        serialPort.setReceiveTimeout(timeout);
    }

    /**
     * Each step's failure is printed and swallowed, so the port is closed even if the base close
     * fails.
     */
    public synchronized void close() throws IOException {
        try{
            super.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try{
            serialPort.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
