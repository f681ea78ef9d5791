/*
 * Reads, sets, removes and clears key/value properties on the device over a DataConnection.
 * Setting is a staged handshake: a header holding the key and value lengths is sent first, then
 * the key, then the value. Each block is followed by a little-endian CRC-16 and must be answered
 * with acknowledgement byte 6, and any other reply aborts with a RuntimeException. Removing a
 * property is a set with no value. Reading receives an STX/ETX-framed binary list of
 * length-prefixed UTF-8 strings.
 */
package com.melrarex.commander.toolsets.common;

import com.melrarex.commander.io.DataConnection;
import com.melrarex.commander.misc.CRC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PropertyManager
{
  private static final int COMMAND_CLEAR = 'f';
  private static final int COMMAND_PRINT = 'g';
  private static final int COMMAND_SET = 'h';

  private static final int CRC16_POLYNOMIAL = 0xa001;
  private static final int CRC16_INITIAL = 0xffff;

  private DataConnection conn;

  public PropertyManager(DataConnection conn)
  {
    this.conn = conn;
  }

  /**
   * Writes the low byte first: 0x1234 becomes 0x34, 0x12. Only the low 16 bits are kept.
   */
  private static void write16(OutputStream out, int value) throws IOException
  {
    out.write(value & 0xff);
    out.write(value >> 8 & 0xff);
  }

  public void clearProperties() throws IOException
  {
    conn.write(COMMAND_CLEAR);
    conn.flush();
    int rp = conn.read();
    if (rp != 6)
    {
      throw new RuntimeException("Error clearing properties: Result=" + rp);
    }
  }

  /**
   * key must not be null. A null value means removal. Both strings are encoded to UTF-8 before any
   * byte is sent.
   */
  public void setProperty(String key, String value) throws IOException
  {
    if (key == null)
    {
      throw new IllegalArgumentException();
    }

    byte[] keyBytes = key.getBytes("UTF-8");
    byte[] valueBytes = value == null ? null : value.getBytes("UTF-8");

    conn.write(COMMAND_SET);
    conn.write(1);
    conn.flush();
    if (conn.read() != 6)
    {
      throw new RuntimeException("Error: Start of header");
    }

    // header
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    write16(bout, keyBytes.length);
    // The length 0xffff marks an absent value, unlike an empty value whose length is 0. For
    // example, key "a" with a null value gives the header bytes 01 00 ff ff.
    write16(bout, valueBytes == null ? 0xffff : valueBytes.length);
    byte[] header = bout.toByteArray();
    // The CRC covers only the four header bytes and is sent right after them.
    int crc = CRC.crc16(CRC16_POLYNOMIAL, header, CRC16_INITIAL);
    conn.write(header);
    conn.write16LE(crc);
    conn.flush();
    if (conn.read() != 6)
    {
      throw new RuntimeException("Error: Send header");
    }

    // alloc response
    if (conn.read() != 6)
    {
      throw new RuntimeException("Error: Alloc resoources");
    }

    // key
    crc = CRC.crc16(CRC16_POLYNOMIAL, keyBytes, CRC16_INITIAL);
    conn.write(keyBytes);
    conn.write16LE(crc);
    conn.flush();
    if (conn.read() != 6)
    {
      throw new RuntimeException("Error: Write key");
    }

    // For removal the value block is skipped entirely, and the header's 0xffff tells the device
    // not to expect one.
    if (valueBytes != null)
    {
      crc = CRC.crc16(CRC16_POLYNOMIAL, valueBytes, CRC16_INITIAL);
      conn.write(valueBytes);
      conn.write16LE(crc);
      conn.flush();
      if (conn.read() != 6)
      {
        throw new RuntimeException("Error: Write value");
      }
    }

    // set response
    if (conn.read() != 6)
    {
      throw new RuntimeException("Error: Set property");
    }
  }

  public void removeProperty(String key) throws IOException
  {
    setProperty(key, null);
  }

  /**
   * After STX comes a 16-bit little-endian entry count. Each entry then carries a 16-bit length
   * plus key bytes and a 16-bit length plus value bytes, and ETX follows. No CRC is checked on
   * this reply. A count of 0 expects ETX immediately and returns an empty list.
   */
  public List<PropertyEntry> readProperties() throws IOException
  {
    conn.write(COMMAND_PRINT);
    conn.flush();

    int n;
    if ((n = conn.read()) != 2)
    {
      throw new RuntimeException("No STX received");
    }

    List<PropertyEntry> properties = new ArrayList<PropertyEntry>();
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // read properties, count is sent once up front
    for (n = conn.readU16LE(); n > 0; n--)
    {
      // read key
      int l = conn.readU16LE();
      for (int i = 0; i < l; i++)
      {
        bout.write(conn.read());
      }
      String key = new String(bout.toByteArray(), "UTF-8");
      // The buffer is reset after each string so the key bytes do not leak into the value.
      bout.reset();

      // read value
      l = conn.readU16LE();
      for (int i = 0; i < l; i++)
      {
        bout.write(conn.read());
      }
      String value = new String(bout.toByteArray(), "UTF-8");
      bout.reset();

      properties.add(new PropertyEntry(key, value));
    }

    // read final byte
    if ((n = conn.read()) != 3)
    {
      throw new RuntimeException("No ETX received");
    }
    return properties;
  }
}
