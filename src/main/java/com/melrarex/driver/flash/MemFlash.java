/*
 * Flash backed by a byte array, usable without hardware: every operation completes at once,
 * erasing sets bytes to 0xFF, and writes copy bytes straight into the array, so unlike chip
 * programming they can turn 0 bits back to 1. Addresses are not checked here; out-of-range access
 * fails with the array's own exceptions.
 */
package com.melrarex.driver.flash;

import java.io.InputStream;
import java.io.OutputStream;

public class MemFlash implements Flash
{

    private int flashSize;

    private int blockSize;

    private int sectorSize;

    private int pageSize;

    private byte[] buffer;

    public MemFlash(int flashSize, int blockSize, int sectorSize, int pageSize)
    {
        this.flashSize = flashSize;
        this.blockSize = blockSize;
        this.sectorSize = sectorSize;
        this.pageSize = pageSize;

        buffer = new byte[flashSize];
        // Starts fully erased, like a blank chip.
        erase(0, flashSize);
    }

    public byte[] getBuffer()
    {
        // Returns the live array, not a copy, so callers see and change the flash contents
        // directly.
        return buffer;
    }

    @Override
    public void open() throws FlashException
    {
        // empty
    }

    @Override
    public boolean isOpened() throws FlashException
    {
        return true;
    }

    @Override
    public void close() throws FlashException
    {
        // empty
    }

    @Override
    public void write(int addr, int data) throws FlashException
    {
        buffer[addr] = (byte)data;
    }

    @Override
    public void write(int addr, byte[] data) throws FlashException
    {
        System.arraycopy(data, 0, buffer, addr, data.length);
    }

    @Override
    public void write(int addr, byte[] data, int off, int len)
        throws FlashException
    {
        System.arraycopy(data, off, buffer, addr, len);
    }

    @Override
    public int read(int addr) throws FlashException
    {
        return buffer[addr] & 0xff;
    }

    @Override
    public int read(int addr, byte[] data) throws FlashException
    {
        int len;
        // Clips at the end of flash: with flashSize 1024, addr 1000 and a 50-byte array, 24 bytes
        // are copied and 24 is returned.
        if (addr + data.length > flashSize)
        {
            len = flashSize - addr;
        }
        else
        {
            len = data.length;
        }
        System.arraycopy(buffer, addr, data, 0, len);
        return len;
    }

    @Override
    public int read(int addr, byte[] data, int off, int len)
        throws FlashException
    {
        // Same clipping as read(int, byte[]), with the bytes placed from off in data.
        if (addr + len > flashSize)
        {
            len = flashSize - addr;
        }
        System.arraycopy(buffer, addr, data, off, len);
        return len;
    }

    private void erase(int start, int end)
    {
        for (; start < end; ++start)
        {
            // -1 is 0xFF, the erased byte value.
            buffer[start] = -1;
        }
    }

    @Override
    public void erasePage(int addr) throws FlashException
    {
        // Rounds addr down to its page start: with pageSize 256 and addr 300 the remainder is 44,
        // so bytes 256 to 511 are erased.
        int error = addr % pageSize;
        int start = addr - error;
        int end = start + pageSize;
        erase(start, end);
    }

    @Override
    public void eraseSector(int addr) throws FlashException
    {
        // Same rounding as erasePage, using the sector size.
        int error = addr % sectorSize;
        int start = addr - error;
        int end = start + sectorSize;
        erase(start, end);
    }

    @Override
    public void eraseBlock(int addr) throws FlashException
    {
        int error = addr % blockSize;
        int start = addr - error;
        int end = start + blockSize;
        erase(start, end);
    }

    @Override
    public void eraseChip() throws FlashException
    {
        erase(0, flashSize);
    }

    @Override
    public void powerDown() throws FlashException
    {
        // empty
    }

    @Override
    public void powerUp() throws FlashException
    {
        // empty
    }

    @Override
    public boolean isBusy() throws FlashException
    {
        // Never busy, so waitWhileBusy has nothing to wait for.
        return false;
    }

    @Override
    public void waitWhileBusy() throws FlashException
    {
        // empty
    }

    @Override
    public int getPageSize() throws FlashException
    {
        return pageSize;
    }

    @Override
    public int getSectorSize() throws FlashException
    {
        return sectorSize;
    }

    @Override
    public int getBlockSize() throws FlashException
    {
        return blockSize;
    }

    @Override
    public int getChipSize() throws FlashException
    {
        return flashSize;
    }

    @Override
    public boolean getFlag(int flag) throws FlashException
    {
        // Reports every capability for any flag value, so every erase strategy and the power
        // methods can be used with it.
        return true;
    }

    @Override
    public InputStream getInputStream(int addr) throws FlashException
    {
        return new FlashInputStream(this, addr, flashSize);
    }

    @Override
    public OutputStream getOutputStream(int addr) throws FlashException
    {
        return new FlashOutputStream(this, addr, null);
    }

    @Override
    public OutputStream getOutputStream(int addr,
        FlashWriteListener writeListener) throws FlashException
    {
        return new FlashOutputStream(this, addr, writeListener);
    }

}
