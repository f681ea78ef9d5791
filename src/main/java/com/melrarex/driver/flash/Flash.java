package com.melrarex.driver.flash;

import com.melrarex.driver.DeviceDriver;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic interface for (serial) flash memories. Currently supports only those
 * flash memories that support byte writes (basically all NOR flash memories).
 */
public interface Flash extends DeviceDriver
{

    /**
     * End of flash memory reached
     */
    public static final int ERROR_END_OF_FLASH = 1;

    /**
     * Flash memory can be erased page by page. See {@link #getPageSize()}.
     */
    public static final int FLAG_PAGE_ERASEABLE = 0x01;

    /**
     * Flash memory can be erased sector by sector. See
     * {@link #getSectorSize()}.
     */
    public static final int FLAG_SECTOR_ERASEABLE = 0x02;

    /**
     * Flash memory can be erased block by block. See {@link #getBlockSize()}.
     */
    public static final int FLAG_BLOCK_ERASEABLE = 0x04;

    /**
     * Flash memory can be completely erased.
     */
    public static final int FLAG_CHIP_ERASEABLE = 0x08;

    /**
     * Flash memory can be powered down. See {@link #powerDown()} and
     * {@link #powerUp()}.
     */
    public static final int FLAG_POWER_DOWNABLE = 0x10;

    /**
     * Open the device driver and acquire all resources needed. After the driver
     * has been closed by {@link #close()} then is can be reopened.
     * 
     * @throws FlashException
     *         if an I/O error occurred.
     */
    public abstract void open() throws FlashException;

    /**
     * Returns true if the device driver was successfully opened and false
     * otherwise.
     * 
     * @throws FlashException
     *         if an I/O error occurred.
     */
    @Override
    public abstract boolean isOpened() throws FlashException;

    /**
     * Closes the device driver and releases all resources needed. After the
     * driver has been closed by this method it can be reopened.
     * 
     * @throws FlashException
     *         if an I/O error occurred.
     */
    @Override
    public abstract void close() throws FlashException;

    /**
     * Programs one or more bits in the flash memory, which means setting bits
     * from one to zero.
     * 
     * @param addr
     *        start address.
     * @param data
     *        data to program.
     * 
     * @throws FlashException
     *         if an I/O error occurred, or if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract void write(int addr, int data) throws FlashException;

    /**
     * Programs one or more bits in the flash memory, which means setting bits
     * from one to zero.
     * 
     * @param addr
     *        start address.
     * @param data
     *        data to program.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if power down mode was entered by
     *         {@link #powerDown()} or if the remaining space in the flash
     *         memory is too small to program all bytes of the data array.
     */
    public abstract void write(int addr, byte[] data) throws FlashException;

    /**
     * Programs one or more bits in the flash memory, which means setting bits
     * from one to zero.
     * 
     * @param addr
     *        start address.
     * @param data
     *        data to program.
     * @param off
     *        start index in the data array.
     * @param len
     *        number of bytes to program.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if power down mode was entered by
     *         {@link #powerDown()} or if the remaining space in the flash
     *         memory is too small to program all desired bytes.
     */
    public abstract void write(int addr, byte[] data, int off, int len)
        throws FlashException;

    /**
     * Reads one byte from the flash memory.
     * 
     * @param addr
     *        start address.
     * 
     * @return the byte read from the flash memory.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if power down mode was entered by
     *         {@link #powerDown()}.
     * 
     */
    public abstract int read(int addr) throws FlashException;

    /**
     * Reads one or more bytes from the flash memory and fills the data array.
     * 
     * @param addr
     *        address.
     * @param data
     *        data array to fill.
     * 
     * @return number of bytes read into the data array.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract int read(int addr, byte[] data) throws FlashException;

    /**
     * Reads one or more bytes from the flash memory and fills the data array.
     * 
     * @param addr
     *        address.
     * @param data
     *        data array to fill.
     * @param off
     *        offset in the data array.
     * @param len
     *        number of bytes to read.
     * 
     * @return number of bytes read into the data array.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract int read(int addr, byte[] data, int off, int len)
        throws FlashException;

    /**
     * Erases a not empty page containing the given address.
     * 
     * @param addr
     *        an address within the page to erase.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if the given address is not in a page
     *         of the flash memory, if the flash memory supports erasing pages
     *         and there was an error, if the flash memory does not support
     *         erasing pages or if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract void erasePage(int addr) throws FlashException;

    /**
     * Erases a not empty sector containing the given address.
     * 
     * @param addr
     *        an address within the sector to erase.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if the given address is not in a sector
     *         of the flash memory, if the flash memory supports erasing
     *         sectors, if there was an error or the flash memory does not
     *         support erasing sectors, if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract void eraseSector(int addr) throws FlashException;

    /**
     * Erases a not empty block containing the given address.
     * 
     * @param addr
     *        an address within the block to erase.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if the given address is not in a block
     *         of the flash memory, if the flash memory supports erasing blocks,
     *         if there was an error or the flash memory does not support
     *         erasing blocks, if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract void eraseBlock(int addr) throws FlashException;

    /**
     * Erases the flash memory chip.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if the flash memory does not support
     *         erasing the chip, if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract void eraseChip() throws FlashException;

    /**
     * Power down the flash memory.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if there was an error or the flash
     *         memory does not support power down.
     */
    public abstract void powerDown() throws FlashException;

    /**
     * Power up the flash memory.
     * 
     * @throws FlashException
     *         if an I/O error occurred, if there was an error or the flash
     *         memory does not support power down.
     */
    public abstract void powerUp() throws FlashException;

    /**
     * Returns true if the flash memory is busy, which means it is performing an
     * internal operation like writing or erasing, and false otherwise.
     * 
     * @return true, if the flash memory is busy.
     * 
     * @throws FlashException
     *         if an I/O error occurred, or if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract boolean isBusy() throws FlashException;

    /**
     * Waits while the flash memory is busy, which means it is performing an
     * internal operation like writing or erasing.
     * 
     * @throws FlashException
     *         if an I/O error occurred, or if power down mode was entered by
     *         {@link #powerDown()}.
     */
    public abstract void waitWhileBusy() throws FlashException;

    /**
     * Returns the page size in bytes or -1 if not supported.
     * 
     * @return the page size in bytes or -1 if not supported.
     */
    public abstract int getPageSize() throws FlashException;

    /**
     * Returns the sector size in bytes or -1 if not supported.
     * 
     * @return the sector size in bytes or -1 if not supported.
     */
    public abstract int getSectorSize() throws FlashException;

    /**
     * Returns the block size in bytes or -1 if not supported.
     * 
     * @return the block size in bytes or -1 if not supported.
     */
    public abstract int getBlockSize() throws FlashException;

    /**
     * Returns the chip size in bytes or -1 if not available.
     * 
     * @return the chip size in bytes or -1 if not available.
     */
    public abstract int getChipSize() throws FlashException;

    /**
     * Returns true if the given flag is set.
     * 
     * @param flag
     *        has to be one of FLAG_PAGE_ERASEABLE, FLAG_SECTOR_ERASEABLE,
     *        FLAG_BLOCK_ERASEABLE, FLAG_CHIP_ERASEABLE or
     *        FLAG_POWER_DOWNABLE.
     * 
     * @return true if the given flag is set.
     */
    public abstract boolean getFlag(int flag) throws FlashException;

    /**
     * Creates an InputStream to read from the flash memory with start address
     * <code>addr</code>.
     * 
     * @param addr
     *        start address.
     * 
     * @return an InputStream to read from the flash memory with start address
     *         <code>addr</code>.
     * 
     * @throws FlashException
     *         if an I/O error occurred.
     */
    public abstract InputStream getInputStream(int addr) throws FlashException;

    /**
     * Creates an OutputStream to write to the flash memory with start address
     * <code>addr</code>.
     * 
     * @param addr
     *        start address.
     * 
     * @return an OutputStream to write to the flash memory with start address
     *         <code>addr</code>.
     * 
     * @see #getPageSize()
     * 
     * @throws FlashException
     *         if an I/O error occurred.
     */
    public abstract OutputStream getOutputStream(int addr)
        throws FlashException;

    /**
     * Creates an OutputStream to write to the flash memory with start address
     * <code>addr</code>. The <code>FlashWriteListener</code> is notified
     * before writing to the flash memory, for example to erase pages
     * automatically.
     * 
     * @param addr
     *        start address.
     * @param listener
     *        notified when the OutputStream writes to the flash.
     * 
     * @return an OutputStream to write to the flash memory with start address
     *         <code>addr</code>.
     * 
     * @see #getPageSize()
     * 
     * @throws FlashException
     *         if an I/O error occurred.
     */
    public abstract OutputStream getOutputStream(int addr,
        FlashWriteListener listener) throws FlashException;

}
