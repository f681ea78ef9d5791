package com.melrarex.commander.toolsets.preon32;

import com.melrarex.commander.DeviceHelper;

public class Preon32Helper extends DeviceHelper
{

  public Preon32Helper(String port) throws Exception
  {
    this("localhost", port);
  }

  public Preon32Helper(String port, int baudRate) throws Exception
  {
    this("localhost", port, baudRate);
  }

  /**
   * Defaults to 115200 baud, 8 data bits, 1 stop bit and no parity.
   */
  public Preon32Helper(String host, String port) throws Exception
  {
    super("preon32", "comport://" + host + "/" + port + ";115200;8;1;none");
  }

  public Preon32Helper(String host, String port, int baudRate) throws Exception
  {
    super("preon32", "comport://" + host + "/" + port + ";" + baudRate
        + ";8;1;none");
  }
}
