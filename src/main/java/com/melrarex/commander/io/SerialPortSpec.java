/*
 * Holds the line settings for one serial port, filled either from explicit values or by parsing a
 * semicolon-separated text spec. The defaults are 115200 baud, 8 data bits, one stop bit, no
 * parity and no flow control. The validating setters keep data bits, stop bits and parity within
 * the SerialPort codes, while baudrate and flow control are stored as given. toString writes every
 * field in numeric form in the order the parser reads, so a spec with valid fields parses back to
 * the same values.
 */
package com.melrarex.commander.io;

/**
 * &lt;portname&gt;[;&lt;baudrate&gt;[;&lt;data bits&gt;[;&lt;stop bits&gt;[;&lt;parity&gt;[;&lt;flow control&gt;]]]]]
 */
public class SerialPortSpec {
    private String portName;
    private int baudrate = 115200;
    private int dataBits = 8;
    private int stopBits = SerialPort.STOP_BITS_1;
    private int parity = SerialPort.PARITY_NONE;
    private int flowControl = SerialPort.FLOW_CONTROL_NONE;

    /**
     * Stores the values without range checks; flow control keeps its default.
     */
    public SerialPortSpec(String portName, int baudrate, int dataBits,
            int stopBits, int parity) {
        if (portName==null)
            throw new IllegalArgumentException("portName must not be null");
        this.portName = portName;
        this.baudrate = baudrate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    /**
     * Empty or missing fields keep their defaults. Example: "COM1;;7;1.5;even;rtscts" gives
     * baudrate 115200, 7 data bits, stop bits 3, parity 2 and flow control 3. Any parse or range
     * error, including the IllegalArgumentExceptions thrown here, is replaced by one
     * RuntimeException naming the whole spec.
     */
    public SerialPortSpec(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid RS232 comport spec");
        }
        String spec = value;
        try {
            String[] parts = value.split(";");
            // split drops trailing empty strings, so a spec of only semicolons gives zero parts.
            // An empty or blank string gives one part, which the next check rejects once trimmed.
            if (parts.length == 0)
                throw new IllegalArgumentException(
                        "No com port name given in spec " + spec);
            
            portName = parts[0].trim();
            if (portName.length()==0)
                throw new IllegalArgumentException(
                        "Invalid port name given in spec " + spec);
            
            if (parts.length > 1) {
                String stval = parts[1].trim();
                if (stval.length() > 0)
                    baudrate = Integer.parseInt(stval);
            }
            if (parts.length > 2) {
                String stval = parts[2].trim();
                if (stval.length() > 0)
                    setDataBits(Integer.parseInt(stval));
            }
            if (parts.length > 3) {
                String stval = parts[3].trim();
                if (stval.length() > 0) {
                    // "1.5" must be matched before parsing, since Integer.parseInt rejects it.
                    if (stval.equals("1.5") )
                        setStopBits(SerialPort.STOPBITS_1_5);
                    else
                        setStopBits(Integer.parseInt(stval));
                }
            }
            if (parts.length > 4) {
                String stval = parts[4].trim();
                if (stval.length() > 0) {
                    // Names are matched case-insensitively; otherwise the numeric codes 0, 1 and 2
                    // are accepted.
                    if (stval.equalsIgnoreCase("none"))
                        setParity(SerialPort.PARITY_NONE);
                    else if (stval.equalsIgnoreCase("odd"))
                        setParity(SerialPort.PARITY_ODD);
                    else if (stval.equalsIgnoreCase("even"))
                        setParity(SerialPort.PARITY_EVEN);
                    else
                        setParity(Integer.parseInt(stval));
                }
            }
            if (parts.length > 5) {
                String stval = parts[5].trim();
                if (stval.length() > 0) {
                  // Each name maps to both directions of a flow-control mode, and a number is
                  // taken as a raw flag value.
                  if (stval.equalsIgnoreCase("none"))
                      setFlowControl(SerialPort.FLOW_CONTROL_NONE);
                  else if (stval.equalsIgnoreCase("xonxoff"))
                      setFlowControl(SerialPort.FLOW_CONTROL_XONXOFF_IN | SerialPort.FLOW_CONTROL_XONXOFF_OUT);
                  else if (stval.equalsIgnoreCase("rtscts"))
                      setFlowControl(SerialPort.FLOW_CONTROL_RTSCTS_IN | SerialPort.FLOW_CONTROL_RTSCTS_OUT);
                  else
                      setFlowControl(Integer.parseInt(stval));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Invalid serial port spec: " + spec);
        }
    }

    /**
     * @param portName
     *            the portName to set
     */
    public void setPortName(String portName) {
        // No null check here, unlike in both constructors.
        this.portName = portName;
    }

    /**
     * Validates field by field in this order, so a bad stop bits value leaves the new baudrate and
     * data bits already stored.
     */
    public void setPortParams(int baudrate, int dataBits, int stopBits,
            int parity) {
        setBaudrate(baudrate);
        setDataBits(dataBits);
        setStopBits(stopBits);
        setParity(parity);
    }
    
    /**
     * @return the baudrate
     */
    public int getBaudrate() {
        return baudrate;
    }

    /**
     * @param baudrate
     *            the baudrate to set
     */
    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    /**
     * @return the dataBits
     */
    public int getDataBits() {
        return dataBits;
    }

    /**
     * @param dataBits
     *            the dataBits to set
     */
    public void setDataBits(int dataBits) {
        // Accepts 5 through 8.
        if (dataBits<5 || dataBits > 8)
            throw new IllegalArgumentException("Invalid data bits number: "+dataBits);
        this.dataBits = dataBits;
    }

    /**
     * @return the stopBits
     */
    public int getStopBits() {
        return stopBits;
    }

    /**
     * @param stopBits
     *            the stopBits to set
     */
    public void setStopBits(int stopBits) {
        // Only the codes 1, 2 and 3 pass, where 3 stands for 1.5 stop bits.
        if (stopBits!=SerialPort.STOP_BITS_1 && stopBits!=SerialPort.STOPBITS_2 && stopBits!=SerialPort.STOPBITS_1_5)
            throw new IllegalArgumentException("Invalid stop bits identifier: "+stopBits);
        this.stopBits = stopBits;
    }

    /**
     * @return the parity
     */
    public int getParity() {
        return parity;
    }

    /**
     * @param parity
     *            the parity to set
     */
    public void setParity(int parity) {
        if (parity!=SerialPort.PARITY_NONE && parity!=SerialPort.PARITY_EVEN && parity!=SerialPort.PARITY_ODD)
            throw new IllegalArgumentException("Invalid parity identifier: "+parity);
        
        this.parity = parity;
    }

    /**
     * @return the portName
     */
    public String getPortName() {
        return portName;
    }

    /**
     * @return the flowControl
     */
    public int getFlowControl() {
        return flowControl;
    }

    /**
     * @param flowControl the flowControl to set
     */
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    public String toString() {
        return portName + ";" + baudrate + ";" + dataBits + ";" + stopBits + ";" + parity + ";" + flowControl;
    }
}
