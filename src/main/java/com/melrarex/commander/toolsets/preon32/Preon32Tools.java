/*
 * Registers the preon32 commands with the Toolset. createConnector builds the serial Connector,
 * whose setMode drives RTS and DTR to put the device into operation, reset or boot mode. Entering
 * boot mode creates a new STM32Loader and stores it in the loader field, which the other handlers
 * use for boot info, erasing, firmware upload and option bytes. loader is assigned only there, so
 * those handlers rely on a boot-mode switch having happened. Option bytes are kept on the device
 * as pairs of a byte and its complement, so reads and writes use twice the option byte count.
 */
package com.melrarex.commander.toolsets.preon32;

import com.melrarex.commander.BootHandler;
import com.melrarex.commander.Connector;
import com.melrarex.commander.Context;
import com.melrarex.commander.OperationHandler;
import com.melrarex.commander.Toolset;
import com.melrarex.commander.io.ConnectionFactory;
import com.melrarex.commander.io.DataConnection;
import com.melrarex.commander.io.SerialPort;
import com.melrarex.commander.io.SerialPortConnection;
import com.melrarex.commander.misc.ArgElement;
import com.melrarex.commander.misc.ProgressListener;
import com.melrarex.commander.misc.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class Preon32Tools extends Toolset
{

  /**
   * Replaced with a new instance on every entry into boot mode.
   */
  private STM32Loader loader;

  public Preon32Tools(Context ctx)
  {
    super(ctx, "preon32");
  }

  @Override
  public void installHandlers()
  {
    installHandler("printBootInfo", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        handlePrintBootInfo();
      }
    });
    installHandler("dumpBootInfo", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        handleDumpBootInfo();
      }
    });
    installHandler("erase", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        handleErase();
      }
    });
    installHandler("uploadFirmware", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        handleUploadFirmware();
      }
    });
    installHandler("createConnector", 0, new OperationHandler()
    {
      public void handleOperation() throws IOException
      {
        handleCreateConnector();
      }
    });
    installHandler("printOptionBytes", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        handlePrintOptionBytes();
      }
    });
    installHandler("writeOptionBytes", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        handleWriteOptionBytes();
      }
    });
    installHandler("readUnprotect", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        loader.readUnprotect();
      }
    });
    installHandler("writeUnprotect", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        loader.writeUnprotect();
      }
    });
    installHandler("readProtect", 0, new BootHandler(this)
    {
      public void handleBoot() throws Exception
      {
        loader.readProtect();
      }
    });
  }

  private void handleCreateConnector()
  {
    // The cast below requires that this port yields a SerialPortConnection.
    if (context.port == null)
    {
      throwErr("Need port to know how to connect to the device");
    }

    final SerialPortConnection serialConnection = (SerialPortConnection) ConnectionFactory.getConnection(context.port);
    context.connector = new Connector()
    {
      public void setMode(int mode) throws Exception
      {
        SerialPort sp = serialConnection.getPort();
        // Modes are 1 for operation, 2 for reset and 0 for boot.
        switch (mode)
        {
          // operation
          case 1:
            // Both lines are released, and after 250 ms any bytes still pending on the input are
            // discarded.
            sp.setRTS(false);
            sp.setDTR(false);
            Thread.sleep(250);
            context.clearInput(serialConnection);
            break;
          // reset
          case 2:
            // Reset first returns to the operation state, then asserts RTS and, 250 ms later, DTR.
            setMode(1);
            sp.setRTS(true);
            Thread.sleep(250);
            sp.setDTR(true);
            break;
          // boot
          case 0:
            setMode(1);
            // Boot mode switches the port to 115200 baud with even parity before entering the
            // loader; a new loader is made on each entry.
            sp.setPortParams(115200, SerialPort.DATA_BITS_8, SerialPort.STOP_BITS_1,
                SerialPort.PARITY_EVEN);
            // DTR is asserted with RTS still released, and the 500 ms wait comes before the loader
            // handshake starts.
            sp.setDTR(true);
            Thread.sleep(500);
            loader = new STM32Loader(serialConnection);
            loader.enter();
            break;
          default:
            throw new RuntimeException("Unsupported mode: " + mode);
        }
      }

      public DataConnection getConnection() throws IOException
      {
        return serialConnection;
      }
    };
  }

  /**
   * Collects four loader values as strings. The PID is written in hex, so 1040 gives "0x410".
   */
  private Properties getBootInfo() throws IOException
  {
    Properties props = new Properties();
    props.put("bootloader.version", loader.getBootloaderVersion() + "");
    props.put("pid", "0x" + Integer.toHexString(loader.getPID()));
    props.put("uid", loader.getUID());
    props.put("flash.size", "" + loader.getFlashSize());
    return props;
  }

  private void handlePrintBootInfo() throws IOException
  {
    Properties props = getBootInfo();
    // Keys print in Properties hash order, not in the order they were put.
    for (Object k : props.keySet())
    {
      System.out.println(k + "=" + props.get(k));
    }
  }

  private void handleDumpBootInfo() throws IOException
  {
    if (context.files.size() == 0)
    {
      throwErr("Need file argument");
    }

    msg(1, "Dumping boot info...");
    Properties props = getBootInfo();
    // Written with Properties.store to the first file argument.
    FileWriter fw = new FileWriter(context.files.get(0).value);
    props.store(fw, "");
    fw.close();
    msg(1, "Boot info dumped");
  }

  private void handleErase() throws IOException
  {
    msg(1, "Erasing...");
    loader.erase();
    msg(1, "Erased");
  }

  /**
   * Reads the whole file into memory and writes it at the loader's flash base address. A file
   * larger than the reported flash size is rejected: a 140000-byte file against a flash size of
   * 131072 fails.
   */
  private void handleUploadFirmware() throws IOException
  {
    if (context.files.size() == 0)
    {
      throwErr("Need file argument");
    }

    int size = loader.getFlashSize();
    File file = new File(context.files.get(0).value);
    int fileSize = (int) file.length();
    if (fileSize > size)
    {
      throwErr("File to large: %d > %d", fileSize, size);
    }
    byte[] data = new byte[fileSize];
    FileInputStream fin = new FileInputStream(file);
    int ofs = 0;
    int res = 0;
    // read may return fewer bytes than asked, so the loop repeats until the array is full or end
    // of file is reached.
    while (ofs < fileSize && res != -1)
    {
      res = fin.read(data, ofs, fileSize - ofs);
      ofs += res;
    }
    fin.close();

    // Without the erase option, the data is written over whatever the flash already holds.
    if (context.erase)
    {
      msg(1, "Erasing...");
      loader.erase();
      msg(1, "Erased");
    }

    msg(1, "Uploading firmware...");
    loader.write(loader.getFlashBaseAddr(), data, 0, data.length,
        new ProgressListener()
        {
          public void update(int done, int total)
          {
            // Write progress is printed at level 3, at every multiple of 1024 bytes and at the
            // end. Verify progress below prints on every update.
            if (done % 1024 == 0 || done == total)
            {
              msg(3, "%d of %d", done, total);
            }
          }

        });
    msg(1, "Firmware uploaded");
    if (context.verify)
    {
      msg(1, "Verifying firmware...");
      loader.verify(loader.getFlashBaseAddr(), data, 0, data.length,
          new ProgressListener()
          {
            public void update(int done, int total)
            {
              msg(3, "%d of %d", done, total);
            }
          });
      msg(1, "Verification successful");
    }
  }

  /**
   * The hex data argument must hold exactly the loader's option byte count. The mask argument is
   * optional.
   */
  private void handleWriteOptionBytes() throws Exception
  {
    ArgElement dataArg = context.args.get("data");
    byte[] newData = StringUtils.hexToBytes(dataArg.getValue());
    if (newData.length != loader.getOptionByteCount())
    {
      throwErr("Invalid option bytes length: %d != %d", newData.length,
          loader.getOptionByteCount());
    }

    ArgElement maskArg = context.args.get("mask");
    if (!maskArg.isNullValue())
    {
      byte[] mask = StringUtils.hexToBytes(maskArg.getValue());
      if (mask.length != newData.length)
      {
        throwErr("Invalid mask length: %d != %d", newData.length, mask.length);
      }
      // Old values are read as byte-and-complement pairs, so old byte i is at 2*i. Mask bits set
      // to 1 take the new bit and the rest keep the old one: old 0xA5, new 0x0F and mask 0xF0 give
      // (0xA5 & 0x0F) | (0x0F & 0xF0) = 0x05.
      byte[] oldData = new byte[loader.getOptionByteCount() * 2];
      loader.read(loader.getOptionBytesBaseAddr(), oldData, 0, oldData.length);
      for (int i = 0; i < newData.length; i++)
      {
        newData[i] = (byte) ((oldData[2 * i] & ~mask[i]) | (newData[i] & mask[i]));
      }
    }

    // each option byte is followed by its complement
    byte[] newDataHncd = new byte[newData.length * 2];
    for (int i = 0; i < newData.length; i++)
    {
      newDataHncd[2 * i + 0] = newData[i];
      // For example, 0x05 is stored as 05 fa.
      newDataHncd[2 * i + 1] = (byte) (~newData[i]);
    }

    msg(1, "Setting option bytes [data=%s, mask=%s] ...",
        dataArg.getValue(), maskArg.getValue("none"));
    loader.write(loader.getOptionBytesBaseAddr(), newDataHncd, 0,
        newDataHncd.length, null);
    msg(1, "Option bytes written");

    if (context.verify)
    {
      // Boot mode is entered again before verifying, which replaces loader with a fresh instance.
      context.connector.setMode(0);

      msg(1, "Verifying option bytes...");
      loader.verify(loader.getOptionBytesBaseAddr(), newDataHncd, 0,
          newDataHncd.length, null);
      msg(1, "Verification successful");
    }
  }

  /**
   * Reads twice the option byte count from the option-byte base address and prints the bytes as
   * one hex string with no trailing newline.
   */
  private void handlePrintOptionBytes() throws IOException
  {
    byte[] data = new byte[loader.getOptionByteCount() * 2];
    loader.read(loader.getOptionBytesBaseAddr(), data, 0, data.length);
    // Only even offsets are printed, leaving out the complement bytes; two hex digits a byte.
    for (int i = 0; i < data.length; i += 2)
    {
      System.out.print(String.format("%02x", 0xff & data[i]));
    }
  }
}
