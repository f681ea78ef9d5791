/*
 * Writes sequentially into a RAM from a start address, wrapping RAMException in IOException.
 */
package com.melrarex.driver.ram;

import java.io.IOException;
import java.io.OutputStream;

public class RAMOutputStream extends OutputStream {

  private RAM fram;
  private int addr;

  public RAMOutputStream(RAM fram, int addr) {
    super();

    this.fram = fram;
    this.addr = addr;
  }

  public void write(int b) throws IOException {
    try {
      fram.write(addr, b);
      // Advancing only after the device call returns keeps the address unchanged when a write
      // fails.
      addr++;
    } catch (RAMException e) {
      throw new IOException(e);
    }
  }

  public void write(byte[] buffer, int offset, int length) throws IOException {
    try {
      fram.write(addr, buffer, offset, length);
      addr += length;
    } catch (RAMException e) {
      throw new IOException(e);
    }
  }
}
