/*
 * Holds a connection, an optional progress listener and a byte buffer. Subclasses fill the buffer
 * with putBuffer and drain it with resetBuffer to build each packet. conn stays null until
 * setConnection is called, which ModuleManager does before it calls upload.
 */
package com.melrarex.commander.toolsets.common;

import com.melrarex.commander.io.DataConnection;
import com.melrarex.commander.misc.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class UploadProtocol
{

  protected DataConnection conn;
  /**
   * One buffer serves every packet, so it must be drained between packets or bytes would carry
   * over.
   */
  protected ByteArrayOutputStream bout = new ByteArrayOutputStream();
  protected ProgressListener statusListener;

  protected void setConnection(DataConnection conn)
  {
    this.conn = conn;
  }

  public void setStatusListener(ProgressListener statusListener)
  {
    this.statusListener = statusListener;
  }

  protected void putBuffer(int ch) throws IOException
  {
    bout.write(ch);
  }

  protected void putBuffer(byte[] chs) throws IOException
  {
    bout.write(chs);
  }

  protected void putBuffer(byte[] chs, int ofs, int len) throws IOException
  {
    bout.write(chs, ofs, len);
  }

  /**
   * Returns a copy of the buffered bytes and empties the buffer for the next packet.
   */
  protected byte[] resetBuffer()
  {
    byte[] res = bout.toByteArray();
    bout.reset();
    return res;
  }

  /**
   * Called after the device has acknowledged the upload command. name is the name the module is
   * stored under.
   */
  public abstract void upload(File file, String name) throws IOException;

}
