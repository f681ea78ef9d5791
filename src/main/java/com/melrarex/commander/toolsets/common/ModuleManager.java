/*
 * Sends one-character module commands over a shared DataConnection and checks the device's
 * one-byte replies, covering upload, delete by name, delete all, list and run. The list request
 * parses a text reply framed by STX and ETX into ModuleEntry records, and moduleExists and
 * removeModule(String) both build on that listing. An upload first writes the upload command and
 * waits for an acknowledgement. It then hands the file to an UploadProtocol that has been given
 * the same connection, so the protocol's packets continue that exchange. Each public call is one
 * complete request and reply on the connection.
 */
package com.melrarex.commander.toolsets.common;

import com.melrarex.commander.io.DataConnection;
import com.melrarex.commander.misc.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ModuleManager
{

  /**
   * Shared by every request. Each method writes its command and reads the reply itself, so one
   * call must finish before the next one starts.
   */
  private DataConnection conn;

  /**
   * Each command code is written as the first unit of its request.
   */
  private static final int CMD_DELETE_MODULE = 'd';
  private static final int CMD_CLEAR_MODULES = 'c';
  private static final int CMD_LIST_MODULES = 'o';
  private static final int CMD_UPLOAD_MODULE = 'p';
  private static final int CMD_RUN_MODULE = 's';

  public ModuleManager(DataConnection conn)
  {
    this.conn = conn;
  }

  /**
   * Progress is printed to standard output. If basename is null, it is derived from the file name
   * in the three-argument overload.
   */
  public void uploadModule(File file, String basename) throws IOException
  {
    UploadProtocol up = new StandardUploadProtocol();
    up.setStatusListener(new ProgressListener()
    {

      @Override
      public void update(int done, int total)
      {
        System.out.println("Done " + done + " of " + total);
      }
    });
    uploadModule(file, basename, up);
  }

  public String makeUploadFileName(File file)
  {
    String name = file.getName();
    return makeUploadFileName(name);
  }

  /**
   * Strips only the last extension: "app.v2.bin" gives "app.v2". A name with no dot, such as
   * "readme", stays unchanged. A name whose only dot is at position 0, such as ".cfg", is also
   * kept whole because pos must be greater than 0.
   */
  public String makeUploadFileName(String name)
  {
    String basename;
    int pos = name.lastIndexOf('.');
    if (pos > 0)
      basename = name.substring(0, pos);
    else
      basename = name;
    return basename;
  }

  public void uploadModule(File file, String basename, UploadProtocol up)
      throws IOException
  {
    // Checked before anything is sent, so a missing file leaves the device untouched.
    if (!file.exists())
    {
      throw new RuntimeException("File does not exists: " + file);
    }
    if (basename == null)
    {
      basename = makeUploadFileName(file.getName());
    }

    // The protocol gets the connection before the command is written, so its packets follow the
    // acknowledgement on the same link.
    up.setConnection(conn);
    conn.write(CMD_UPLOAD_MODULE);
    conn.flush();
    int res = conn.read();
    // The error message names 6 as the acknowledgement. Any other byte aborts before the protocol
    // sends any header or data.
    if (res == 6)
    {
      up.upload(file, basename);
    }
    else
    {
      throw new RuntimeException("No ACK received: " + (char) res);
    }
  }

  /**
   * Fetches the whole module list on every call. The name match is exact and case-sensitive.
   */
  public boolean moduleExists(String basename) throws IOException
  {
    boolean exists = false;
    for (ModuleEntry me : readModules())
    {
      if (me.name.equals(basename))
      {
        exists = true;
        break;
      }
    }
    return exists;
  }

  /**
   * The list is read completely before any delete is sent. Each entry whose name matches is then
   * deleted by its index in its own exchange, and no match means nothing is deleted.
   */
  public void removeModule(String basename) throws IOException
  {
    for (ModuleEntry me : readModules())
    {
      if (me.name.equals(basename))
      {
        removeModule(me.index);
      }
    }
  }

  /**
   * The index is sent as one ASCII digit ('0' + 3 gives '3'), which is why only 0 to 9 are
   * accepted. The check runs before anything is written.
   */
  private void removeModule(int moduleIndex) throws IOException
  {
    if (moduleIndex < 0 || moduleIndex >= 10)
    {
      throw new RuntimeException("Invalid module index: " + moduleIndex);
    }

    conn.write(CMD_DELETE_MODULE);
    conn.write('0' + moduleIndex);
    conn.flush();
    int rp = conn.read();
    if (rp != 6)
    {
      throw new RuntimeException("Invalid remove module result: 0x"
          + Integer.toHexString(rp));
    }
  }

  /**
   * Clears every module in one exchange and expects a single acknowledgement.
   */
  public void removeModules() throws IOException
  {
    conn.write(CMD_CLEAR_MODULES);
    conn.flush();
    int rp = conn.read();
    if (rp != 6)
    {
      throw new RuntimeException("Invalid remove modules result: 0x"
          + Integer.toHexString(rp));
    }
  }

  /**
   * The reply starts with byte 2 (STX), then carries newline-ended text lines of the form "index
   * name size offset", and ends with byte 3 (ETX). For example, "2 blink 1024 4096" becomes
   * ModuleEntry(2, "blink", 1024, 4096). Any text left without a newline when ETX arrives is
   * dropped.
   */
  public List<ModuleEntry> readModules() throws IOException
  {
    List<ModuleEntry> modules = new ArrayList<ModuleEntry>();

    conn.write(CMD_LIST_MODULES);
    conn.flush();
    int res = conn.read();
    if (res != 2)
    {
      throw new RuntimeException("No STX received: " + res);
    }

    StringBuilder buf = new StringBuilder();
    while ((res = conn.read()) != 3)
    {
      if (res == '\n')
      {
        // trim removes a trailing carriage return or padding. Splitting is on single spaces, so
        // doubled spaces create empty fields and fail the four-field check.
        String line = buf.toString().trim();
        String[] elements = line.split(" ");
        if (elements.length != 4)
        {
          throw new RuntimeException("Invalid line: " + line);
        }

        modules.add(new ModuleEntry(Integer.parseInt(elements[0]), elements[1],
            Integer.parseInt(elements[2]), Integer.parseInt(elements[3])));
        buf.setLength(0);
      }
      else if (res == -1)
      {
        throw new RuntimeException("No ETX received before end of input");
      }
      else
      {
        buf.append((char) res);
      }
    }
    return modules;
  }

  /**
   * Sends the text line "s <basename>\n", encoding the name with the platform default charset.
   * Only reply 6 counts as success, and any other result is shown in decimal.
   */
  public void runModule(String basename) throws IOException
  {
    conn.write(CMD_RUN_MODULE);
    conn.write(' ');
    conn.write(basename.getBytes());
    conn.write('\n');
    conn.flush();

    int res = conn.read();
    if (res != 6)
    {
      String msg = String.format("Error running module %s: Result=%d",
          basename, res);
      throw new RuntimeException(msg);
    }
  }

  /**
   * One row of the module listing; its fields are public and mutable.
   */
  public static class ModuleEntry
  {

    public int index;
    public String name;
    public int size;
    public int offset;

    public ModuleEntry(int index, String name, int size, int offset)
    {
      this.index = index;
      this.name = name;
      this.offset = offset;
      this.size = size;
    }

    /**
     * Produces the listing's field order, with or without the leading index: "2 blink 1024 4096"
     * or "blink 1024 4096".
     */
    public String toString(boolean withIndex)
    {
      String res = name + " " + size + " " + offset;
      if (withIndex)
      {
        res = index + " " + res;
      }
      return res;
    }

    @Override
    public String toString()
    {
      return toString(true);
    }
  }
}
