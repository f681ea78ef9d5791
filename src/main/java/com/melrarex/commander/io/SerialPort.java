/*
 * Declares the operations shared by local and remote serial ports: streams, modem lines, runtime
 * settings and a receive timeout. It also holds the integer codes used for those settings across
 * the package.
 */
package com.melrarex.commander.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SerialPort {

    public final static int DATABITS_5 = 5;
    public final static int DATABITS_6 = 6;
    public final static int DATABITS_7 = 7;
    public final static int DATA_BITS_8 = 8;

    public final static int PARITY_NONE = 0;
    public final static int PARITY_ODD = 1;
    public final static int PARITY_EVEN = 2;

    public final static int STOP_BITS_1 = 1;
    public final static int STOPBITS_2 = 2;
    /**
     * One and a half stop bits has no integer form, so it is encoded as 3; SerialPortSpec maps the
     * text "1.5" to it.
     */
    public final static int STOPBITS_1_5 = 3;

    /**
     * Flow-control values are bit flags meant to be ORed: SerialPortSpec turns "rtscts" into 1|2 =
     * 3 and "xonxoff" into 4|8 = 12.
     */
    public final static int FLOW_CONTROL_NONE = 0;
    public final static int FLOW_CONTROL_RTSCTS_IN = 1;
    public final static int FLOW_CONTROL_RTSCTS_OUT = 2;
    public final static int FLOW_CONTROL_XONXOFF_IN = 4;
    public final static int FLOW_CONTROL_XONXOFF_OUT = 8;
    
    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public void close() throws IOException;

	public void setRTS(boolean enabled) throws IOException;

	public void setDTR(boolean enabled) throws IOException;

	public boolean isDTR() throws IOException;

	public boolean isRTS() throws IOException;

	public boolean isCTS() throws IOException;
	
	public void setFlowControlMode(int flowControlMode) throws IOException;
	
	public void setPortParams(int baudrate, int dataBits, int stopBits,
            int parity) throws IOException;

    public void setReceiveTimeout(int rxTimeout) throws IOException;

}
