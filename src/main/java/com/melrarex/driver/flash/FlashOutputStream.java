/*
 * Sequential OutputStream onto a Flash that keeps the next address, tells an optional
 * FlashWriteListener about each interval before programming it, and advances the address only
 * after the flash write returns.
 */
package com.melrarex.driver.flash;

import java.io.IOException;
import java.io.OutputStream;

public class FlashOutputStream extends OutputStream
{

    private Flash flash;
    private int addr;
    private FlashWriteListener writeListener;

    public FlashOutputStream(Flash flash, int addr,
        FlashWriteListener writeListener)
    {
        this.flash = flash;
        this.addr = addr;
        this.writeListener = writeListener;
    }

    @Override
    public void write(int b) throws IOException
    {
        try
        {
            // The listener runs first so an erase strategy can clear the units this write covers
            // before their bits are programmed; a null listener means no notification.
            if (writeListener != null)
            {
                writeListener.onWrite(flash, addr, 1);
            }
            flash.write(addr, b);
            addr++;
        }
        catch (FlashException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        try
        {
            if (writeListener != null)
            {
                writeListener.onWrite(flash, addr, len);
            }
            flash.write(addr, b, off, len);
            // The address is not moved when the write throws, so getAddress still points at the
            // start of the failed interval.
            addr += len;
        }
        catch (FlashException e)
        {
            throw new IOException(e);
        }
    }

    public int getAddress()
    {
        return addr;
    }

}
