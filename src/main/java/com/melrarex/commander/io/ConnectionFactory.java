package com.melrarex.commander.io;

public class ConnectionFactory
{
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    private ConnectionFactory()
    {
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    public static DataConnection getConnection(String parms)
    {
        if (parms.startsWith("comport://"))
        {
            SerialPort port = SerialPortFactory.getSerialPort(parms);
            return new SerialPortConnection(port);
        }
        else
        {
            if (parms.startsWith("socket://"))
            {
                String s = parms.substring("socket://".length());
                String[] ss = s.split(":");
                // Requires exactly one colon after the scheme, so a host containing colons is
                // rejected. A non-numeric port throws NumberFormatException from parseInt.
                if (ss.length != 2)
                {
                    throw new IllegalArgumentException(
                        "Invalid socket connection specifier: " + parms);
                }
                String host = ss[0];
                int port = Integer.parseInt(ss[1]);
                return new SocketConnection(host, port);
            }
        }
        throw new RuntimeException("Invalid url specifier");
    }
}
