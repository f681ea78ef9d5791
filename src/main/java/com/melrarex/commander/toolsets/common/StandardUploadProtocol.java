/*
 * Streams a file to the device after the module upload command has been acknowledged. It first
 * sends a header packet with the name, a zero terminator and the 32-bit little-endian file size.
 * It then sends the file in packets of up to packetSize bytes. Every packet carries a CRC-16 and
 * must be acknowledged with byte 6, and one more acknowledgement follows the last packet. Progress
 * goes to the inherited statusListener, if one is set.
 */
package com.melrarex.commander.toolsets.common;

import com.melrarex.commander.misc.CRC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StandardUploadProtocol extends UploadProtocol
{

  /**
   * packetSize caps the data bytes per packet. notifyCount is the byte interval between progress
   * reports.
   */
  private int packetSize = 256;
  private int notifyCount = 1024;

  public static final int CRC16_POLYNOMIAL = 0xa001;
  public static final int CRC16_INITIAL = 0xffff;

  /**
   * Takes and empties the inherited buffer, so each packet holds only the bytes put since the
   * previous one. The CRC covers exactly those bytes.
   */
  protected void writeBufferWithCRC() throws IOException
  {
    byte[] buffer = resetBuffer();
    conn.write(buffer);
    int crc = CRC.crc16(CRC16_POLYNOMIAL, buffer, CRC16_INITIAL);
    conn.write16LE(crc);
    conn.flush();
  }

  @Override
  public void upload(File file, String name) throws IOException
  {
    // The name uses the platform default charset. For name "app" and a 300-byte file (0x12c), the
    // header is the name bytes, 00, then 2c 01 00 00.
    putBuffer(name.getBytes());
    putBuffer(0);
    // file size
    int length = (int) file.length();
    putBuffer(length & 0xff);
    putBuffer(length >>> 8 & 0xff);
    putBuffer(length >>> 16 & 0xff);
    putBuffer(length >>> 24 & 0xff);
    writeBufferWithCRC();

    int n = conn.read();
    if (n != 6)
    {
      throw new IOException("Error sending header: res=0x"
          + Integer.toHexString(n));
    }

    InputStream in = new BufferedInputStream(new FileInputStream(file));
    try
    {
      int ch = 0;
      int packetCount = 0;
      int totalCount = 0;
      // Each pass fills one packet. For a 600-byte file the packets are 256, 256 and 88 bytes, and
      // the third pass meets end of file. For a 512-byte file, a third pass hits end of file at
      // once with packetCount 0, so the check below sends no empty packet.
      while (ch != -1)
      {
        for (packetCount = 0; packetCount < packetSize; packetCount++)
        {
          ch = in.read();
          if (ch == -1)
          {
            break;
          }
          putBuffer(ch);
          totalCount++;
        }
        // Reports only at multiples of 1024 bytes, and never at the final count, so 100% is
        // reported once, after the final acknowledgement. An empty file gives no report here
        // because 0 equals length.
        if (totalCount % notifyCount == 0 && statusListener != null
            && totalCount != length)
        {
          statusListener.update(totalCount, length);
        }
        if (packetCount > 0)
        {
          writeBufferWithCRC();
          if (conn.read() != 6)
          {
            throw new IOException("Error while uploading: " + name);
          }
        }
      }
    }
    finally
    {
      in.close();
    }

    // The device answers once more after the data, separately from the last packet's
    // acknowledgement.
    if (conn.read() != 6)
    {
      throw new IOException("Error reading final ACK: " + name);
    }

    if (statusListener != null)
    {
      statusListener.update(length, length);
    }
  }
}
