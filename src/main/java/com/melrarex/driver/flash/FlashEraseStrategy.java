package com.melrarex.driver.flash;

/**
 * Implementations of this interface apply strategies to erase a {@link Flash}
 * memory automatically.
 */
public interface FlashEraseStrategy extends FlashWriteListener
{

    /**
     * Returns the size in bytes of the units erased by
     * {@link #erase(Flash, int)}.
     */
    public int getEraseableSize(Flash flash) throws FlashException;

    /**
     * Erases the page, sector or block containing the given address of the
     * given flash memory.
     * 
     * @param addr
     *        an address within the unit to erase.
     * 
     * @throws FlashException
     *         if an I/O error occured.
     */
    public void erase(Flash flash, int addr) throws FlashException;

}
