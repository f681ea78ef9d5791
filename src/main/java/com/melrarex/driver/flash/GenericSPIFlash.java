/*
 * Base driver for SPI NOR flash chips. Every chip operation is one chip-select transaction:
 * select, send a command byte with an optional 24-bit big-endian address, move data, deselect in a
 * finally block, and wrap any failure in FlashException. Programming, erasing and status writes
 * first wait for the previous internal operation to finish and send write enable, but they return
 * without waiting for their own; the next call waits instead. The geometry fields and flags keep
 * their defaults here, and addressCheck rejects every address while chipSize is -1.
 */
package com.melrarex.driver.flash;

import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.spi.SPI;
import com.melrarex.driver.spi.SPIChipSelector;
import com.melrarex.vm.VM;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class GenericSPIFlash implements Flash
{

    public static final int SPI_MODE = 0;

    public static final int SPI_BIT_ORDER = 0;

    protected static final int CMD_WRITE_STATUS_REGISTER = 0x01;

    protected static final int CMD_PROGRAM_PAGE = 0x02;

    protected static final int CMD_READ = 0x03;

    protected static final int CMD_WRITE_DISABLE = 0x04;

    protected static final int CMD_READ_STATUS_REGISTER = 0x05;

    protected static final int CMD_WRITE_ENABLE = 0x06;

    protected static final int CMD_POWER_DOWN = 0xb9;

    protected static final int CMD_POWER_UP = 0xab;

    protected static final int CMD_ERASE_PAGE = 0xdb;

    protected static final int CMD_ERASE_SECTOR = 0x20;

    protected static final int CMD_ERASE_BLOCK = 0xd8;

    protected static final int CMD_ERASE_CHIP = 0xc7;

    /**
     * Mask for bit 0 of the status register, the bit that isBusy tests.
     */
    protected static final int WRITE_IN_PROGRESS_BIT = 1;

    protected SPI spi;

    protected SPIChipSelector chipSelect;

    /**
     * Scratch space for command headers: index 0 holds the command, 1 to 3 the address, and index
     * 4 a single data byte for write(int, int) and read(int); every user locks it.
     */
    protected byte[] buffer = new byte[5];

    /**
     * -1 means unsupported, matching the getter contract in Flash.
     */
    protected int pageSize = -1;

    protected int sectorSize = -1;

    protected int blockSize = -1;

    protected int chipSize = -1;

    /**
     * Bitwise OR of the Flash FLAG_ values; the erase methods throw and the power methods do
     * nothing when their flag is missing.
     */
    protected int flags;

    protected int powerUpTime;

    public GenericSPIFlash(SPI spi, GPIO chipSelect)
    {
        this.spi = spi;
        // The chip-select GPIO is wrapped so it can be selected and deselected around each SPI
        // transaction.
        this.chipSelect = new SPIChipSelector(spi, chipSelect);
    }

    @Override
    public void open() throws FlashException
    {
        try
        {
            // Opens only the chip selector; the SPI bus is not opened here, yet isOpened requires
            // both to be open.
            if (!chipSelect.isOpened())
            {
                chipSelect.open();
            }
        }
        catch (Exception e)
        {
            throw new FlashException(e);
        }
    }

    @Override
    public boolean isOpened() throws FlashException
    {
        try
        {
            return spi.isOpened() && chipSelect.isOpened();
        }
        catch (Exception e)
        {
            throw new FlashException(e);
        }
    }

    @Override
    public void close() throws FlashException
    {
        try
        {
            chipSelect.close();
        }
        catch (Exception e)
        {
            throw new FlashException(e);
        }
    }

    private void addressCheck(int addr) throws FlashException
    {
        // Throws IllegalArgumentException rather than FlashException; only the start address is
        // checked, and the write loop and read clipping handle the end.
        if (addr < 0 || addr >= chipSize)
        {
            throw new IllegalArgumentException();
        }
    }

    protected void transmitByte(int cmd) throws FlashException
    {
        try
        {
            chipSelect.select();
            try
            {
                spi.write(cmd);
            }
            finally
            {
                // Deselects in finally so the chip select is released even when the SPI write
                // throws.
                chipSelect.deselect();
            }
        }
        catch (Exception e)
        {
            throw new FlashException(e);
        }
    }

    protected void writeEnable() throws FlashException
    {
        transmitByte(CMD_WRITE_ENABLE);
    }

    protected void writeDisable() throws FlashException
    {
        transmitByte(CMD_WRITE_DISABLE);
    }

    protected void programPage(int addr, byte[] data, int off, int len)
        throws FlashException
    {
        // Write enable is sent in its own transaction before the program command opens a new one.
        waitWhileBusy();
        writeEnable();
        try
        {
            chipSelect.select();
            try
            {
                synchronized (buffer)
                {
                    buffer[0] = CMD_PROGRAM_PAGE;
                    // The address goes out as three bytes, most significant first; bits above 23
                    // are dropped by the byte casts.
                    buffer[1] = (byte)(addr >> 16);
                    buffer[2] = (byte)(addr >> 8);
                    buffer[3] = (byte)(addr >> 0);
                    spi.write(buffer, 0, 4);
                }
                // Data follows in the same chip-select transaction right after the header, outside
                // the lock because it does not touch buffer.
                spi.write(data, off, len);
            }
            finally
            {
                chipSelect.deselect();
            }
        }
        catch (Exception e)
        {
            throw new FlashException(e);
        }
    }

    @Override
    public void write(int addr, int data) throws FlashException
    {
        addressCheck(addr);
        // Holds the buffer lock so no other caller overwrites index 4 before it is sent;
        // programPage locks again, which Java monitors allow, and only touches indices 0 to 3.
        synchronized (buffer)
        {
            buffer[4] = (byte)data;
            write(addr, buffer, 4, 1);
        }
    }

    @Override
    public void write(int addr, byte[] data) throws FlashException
    {
        write(addr, data, 0, data.length);
    }

    @Override
    public void write(int addr, byte[] data, int off, int len)
        throws FlashException
    {
        addressCheck(addr);
        // The write proceeds only when VM.checkArrayParams accepts data, off and len.
        if (VM.checkArrayParams(data, off, len))
        {
            // a page program must not cross a page boundary
            int bytesLeft = pageSize - (addr % pageSize);
            // Example with pageSize 256, addr 250, len 10: bytesLeft is 6, so bytes 250 to 255 are
            // programmed, then addr 256 gets the last 4 with bytesLeft reset to a full page.
            while (len > 0)
            {
                if (addr >= chipSize)
                {
                    // Reached when the data runs past the chip end; pages programmed in earlier
                    // iterations stay written.
                    throw new FlashException(ERROR_END_OF_FLASH);
                }
                int bytes;
                if (bytesLeft > len)
                {
                    bytes = len;
                }
                else
                {
                    bytes = bytesLeft;
                }
                programPage(addr, data, off, bytes);
                addr += bytes;
                len -= bytes;
                off += bytes;
                bytesLeft = pageSize;
            }
        }
    }

    @Override
    public int read(int addr) throws FlashException
    {
        // Reads into index 4 under the lock, then masks the signed byte to 0..255.
        synchronized (buffer)
        {
            if (read(addr, buffer, 4, 1) == -1)
            {
                return -1;
            }
            else
            {
                return buffer[4] & 0xff;
            }
        }
    }

    @Override
    public int read(int addr, byte[] data) throws FlashException
    {
        return read(addr, data, 0, data.length);
    }

    @Override
    public int read(int addr, byte[] data, int off, int len)
        throws FlashException
    {
        addressCheck(addr);
        if (VM.checkArrayParams(data, off, len))
        {
            int endAddr = addr + len;
            // Clips the read at the chip end: with chipSize 1024, addr 1000 and len 50, rest is
            // 26, so 24 bytes are read and 24 is returned.
            int rest = endAddr - chipSize;
            if (rest > 0)
            {
                len -= rest;
            }
            // Waits so a read never overlaps a program or erase still running inside the chip.
            waitWhileBusy();
            try
            {
                chipSelect.select();
                try
                {
                    synchronized (buffer)
                    {
                        buffer[0] = CMD_READ;
                        buffer[1] = (byte)(addr >> 16);
                        buffer[2] = (byte)(addr >> 8);
                        buffer[3] = (byte)(addr >> 0);
                        spi.write(buffer, 0, 4);
                    }
                    spi.read(data, off, len);
                }
                finally
                {
                    chipSelect.deselect();
                }
            }
            catch (Exception e)
            {
                throw new FlashException(e);
            }
        }
        // Returns the possibly clipped length, the number of bytes placed into data.
        return len;
    }

    public void writeStatusRegister(int statusRegister) throws FlashException
    {
        // Same wait and write enable sequence as programPage; the status byte follows the command
        // in one two-byte transaction.
        waitWhileBusy();
        writeEnable();
        try
        {
            chipSelect.select();
            try
            {
                synchronized (buffer)
                {
                    buffer[0] = CMD_WRITE_STATUS_REGISTER;
                    buffer[1] = (byte)statusRegister;
                    spi.write(buffer, 0, 2);
                }
            }
            finally
            {
                chipSelect.deselect();
            }
        }
        catch (Exception e)
        {
            throw new FlashException(e);
        }
    }

    public int readStatusRegister() throws FlashException
    {
        try
        {
            chipSelect.select();
            try
            {
                // No busy wait here, because isBusy itself calls this to poll the chip while it is
                // busy.
                spi.write(CMD_READ_STATUS_REGISTER);
                return spi.read(); // status register
            }
            finally
            {
                chipSelect.deselect();
            }
        }
        catch (Exception e)
        {
            throw new FlashException(e);
        }
    }

    protected void erase(int cmd, int addr) throws FlashException
    {
        // Shared by the page, sector and block erases, which differ only in the command byte; it
        // returns once the command is sent, without waiting for the erase to end.
        addressCheck(addr);
        waitWhileBusy();
        writeEnable();
        try
        {
            chipSelect.select();
            try
            {
                synchronized (buffer)
                {
                    buffer[0] = (byte)cmd;
                    buffer[1] = (byte)(addr >> 16);
                    buffer[2] = (byte)(addr >> 8);
                    buffer[3] = (byte)(addr >> 0);
                    spi.write(buffer, 0, 4);
                }
            }
            finally
            {
                chipSelect.deselect();
            }
        }
        catch (Exception e)
        {
            throw new FlashException(e);
        }
    }

    @Override
    public void erasePage(int addr) throws FlashException
    {
        // A missing capability flag throws UnsupportedOperationException, not FlashException.
        if ((flags & FLAG_PAGE_ERASEABLE) == 0)
        {
            throw new UnsupportedOperationException();
        }
        erase(CMD_ERASE_PAGE, addr);
    }

    @Override
    public void eraseSector(int addr) throws FlashException
    {
        if ((flags & FLAG_SECTOR_ERASEABLE) == 0)
        {
            throw new UnsupportedOperationException();
        }
        erase(CMD_ERASE_SECTOR, addr);
    }

    @Override
    public void eraseBlock(int addr) throws FlashException
    {
        if ((flags & FLAG_BLOCK_ERASEABLE) == 0)
        {
            throw new UnsupportedOperationException();
        }
        erase(CMD_ERASE_BLOCK, addr);
    }

    @Override
    public void eraseChip() throws FlashException
    {
        if ((flags & FLAG_CHIP_ERASEABLE) == 0)
        {
            throw new UnsupportedOperationException();
        }
        // Chip erase takes no address, so there is no addressCheck; write enable and the erase
        // command go in separate transactions.
        waitWhileBusy();
        writeEnable();
        transmitByte(CMD_ERASE_CHIP);
    }

    @Override
    public void powerDown() throws FlashException
    {
        // Without the power-down flag this does nothing rather than throwing, unlike the erase
        // methods.
        if ((flags & FLAG_POWER_DOWNABLE) != 0)
        {
            waitWhileBusy();
            writeEnable();
            transmitByte(CMD_POWER_DOWN);
        }
    }

    @Override
    public void powerUp() throws FlashException
    {
        if ((flags & FLAG_POWER_DOWNABLE) != 0)
        {
            // No busy wait here; after the command it waits powerUpTime through VM.delayUs when
            // that is positive, before the caller may use the chip.
            writeEnable();
            transmitByte(CMD_POWER_UP);
            if (powerUpTime > 0)
            {
                VM.delayUs(powerUpTime);
            }
        }
    }

    @Override
    public boolean isBusy() throws FlashException
    {
        return (readStatusRegister() & WRITE_IN_PROGRESS_BIT) != 0;
    }

    @Override
    public void waitWhileBusy() throws FlashException
    {
        // Polls the status register without a timeout, yielding between polls; it returns only
        // when bit 0 reads clear or a read throws.
        while (isBusy())
        {
            Thread.yield();
        }
    }

    @Override
    public int getPageSize()
    {
        return pageSize;
    }

    @Override
    public int getSectorSize()
    {
        return sectorSize;
    }

    @Override
    public int getBlockSize()
    {
        return blockSize;
    }

    @Override
    public int getChipSize()
    {
        return chipSize;
    }

    @Override
    public boolean getFlag(int flag)
    {
        // True if any bit of the given mask is set in flags.
        return (flags & flag) != 0;
    }

    @Override
    public InputStream getInputStream(int addr)
    {
        // The stream ends at chipSize, so reads past the chip report end of stream.
        return new FlashInputStream(this, addr, chipSize);
    }

    @Override
    public OutputStream getOutputStream(int addr)
    {
        // Without a listener nothing is erased, so written bytes can only clear bits that are
        // already set.
        return new FlashOutputStream(this, addr, null);
    }

    @Override
    public OutputStream getOutputStream(int addr, FlashWriteListener writeListener)
    {
        return new FlashOutputStream(this, addr, writeListener);
    }

}
