/*
 * Erase strategy that takes the flash's block size as its unit and erases each unit with
 * eraseBlock, for use as a write listener.
 */
package com.melrarex.driver.flash;

/**
 * Erases flash blocks automatically.
 */
public class FlashBlockEraseStrategy extends AbstractFlashEraseStrategy
{

    public FlashBlockEraseStrategy()
    {
    }

    @Override
    public int getEraseableSize(Flash flash) throws FlashException
    {
        return flash.getBlockSize();
    }

    @Override
    public void erase(Flash flash, int addr) throws FlashException
    {
        flash.eraseBlock(addr);
    }

}
