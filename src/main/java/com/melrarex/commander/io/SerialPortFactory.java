package com.melrarex.commander.io;

import com.melrarex.commander.comportserver.RemoteSerialPort;

import java.io.IOException;

public class SerialPortFactory {
    private SerialPortFactory() {
    }

    private static boolean isLocalhost(String host) {
        if (host==null || host.isEmpty() || host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1"))
            return true;
        else
            return false;
    }
    
    public static SerialPort getSerialPort(String spec) {
        String xspec=spec;
        if (xspec.startsWith("comport://")) {
            xspec=xspec.substring("comport://".length());
            String host=null;
            int port=0;
            
            // check for host
            int idx=xspec.indexOf('/');
            if (idx>=0) {
                host=xspec.substring(0, idx).trim();
                xspec=xspec.substring(idx+1).trim();
                
                idx=host.indexOf(':');
                if (idx!=-1) {
                    port=Integer.parseInt(host.substring(idx+1).trim());
                    host=host.substring(0, idx).trim(); 
                }                    
            }
            SerialPortSpec psp=new SerialPortSpec(xspec);
            if (isLocalhost(host)) {
                return getSerialPort(psp);
            } else {
                if (port<=0)
                    throw new RuntimeException("Invalid port name for spec: "+spec);
                try {
                    return new RemoteSerialPort(host, port, psp);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            throw new RuntimeException("Unsupported serial port spec: "+spec);
        }
    }

    
    /**
     * Reads the serialPort.class property, default PureJavaComm, and matches it
     * case-insensitively; no other value is accepted.
     */
    private static SerialPort getSerialPort(SerialPortSpec spec) {
        String type = System.getProperty("serialPort.class", "PureJavaComm").toLowerCase();
        if (type.equalsIgnoreCase("PureJavaComm")) {
            return new PureJavaCommSerialPort(spec);
        } else {
            throw new RuntimeException("Unsupported serial port type: "
                                       + type);
        }
    }
}
