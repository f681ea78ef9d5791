/*
 * Sequential InputStream over a Flash: it keeps the next address, reads through the flash's own
 * read methods, and reports end of stream once the address reaches endAddr.
 */
package com.melrarex.driver.flash;

import java.io.IOException;
import java.io.InputStream;

public class FlashInputStream extends InputStream
{

    private Flash flash;
    private int addr;
    private int endAddr;

    public FlashInputStream(Flash flash, int addr, int endAddr)
    {
        this.flash = flash;
        this.addr = addr;
        this.endAddr = endAddr;
    }

    @Override
    public int read() throws IOException
    {
        try
        {
            if (addr >= endAddr)
            {
                return -1;
            }
            int ret = flash.read(addr);
            addr++;
            return ret;
        }
        catch (FlashException e)
        {
            // Flash errors surface as IOException with the FlashException as cause, since
            // InputStream methods may only throw IOException.
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        try
        {
            if (addr >= endAddr)
            {
                return -1;
            }
            int ret = flash.read(addr, b, off, len);
            // Advances by the count the flash reports, which may be less than len when the read is
            // clipped at the chip end.
            addr += ret;
            return ret;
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
