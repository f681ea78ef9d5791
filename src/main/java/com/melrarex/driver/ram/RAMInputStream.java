package com.melrarex.driver.ram;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sequential reader over a RAM. Each read moves the address on by what was consumed, and
 * RAMException is wrapped in IOException. Past the last address the stream has ended.
 */
class RAMInputStream extends InputStream {

  private RAM fram;

  private int addr;

  public RAMInputStream(RAM fram, int addr) {
    super();
    this.fram = fram;
    this.addr = addr;
  }

  @Override
  public int read() throws IOException {
    try {
      if (addr >= fram.getSize()) {
        return -1;
      }
      int res = fram.read(addr);

      // -1 would mean end of data, so the address moves only on a real byte.
      if (res != -1) {
        addr++;
      }
      return res;
    } catch (RAMException e) {
      throw new IOException(e);
    }
  }

  public int read(byte[] buffer, int offset, int length) throws IOException {
    try {
      int left = fram.getSize() - addr;
      if (left <= 0 && length > 0) {
        return -1;
      }
      int res = fram.read(addr, buffer, offset, Math.min(length, left));

      // A result of 0 or less leaves the position unchanged.
      if (res > 0) {
        addr += res;
      }
      return res;
    } catch (RAMException e) {
      throw new IOException(e);
    }

  }

}
