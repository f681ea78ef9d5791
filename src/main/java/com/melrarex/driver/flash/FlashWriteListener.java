package com.melrarex.driver.flash;

/**
 * Implementations of this interface are notified when a {@link Flash}
 * memory is written, for example by a {@link FlashOutputStream}.
 */
public interface FlashWriteListener
{
    /**
     * Informs the listener that the flash memory is written with the given
     * parameters, for example by a {@link FlashOutputStream}.
     * 
     * @param addr
     *        the write start address.
     * @param len
     *        the length of the write interval.
     * 
     * @throws FlashException
     *         if an I/O error occured.
     */
    public void onWrite(Flash flash, int addr, int len) throws FlashException;
}
