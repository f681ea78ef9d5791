/*
 * Erase strategy that takes the flash's sector size as its unit and erases each unit with
 * eraseSector, for use as a write listener.
 */
package com.melrarex.driver.flash;

/**
 * Erases flash sectors automatically.
 */
public class FlashSectorEraseStrategy extends AbstractFlashEraseStrategy
{

    public FlashSectorEraseStrategy()
    {
    }

    @Override
    public int getEraseableSize(Flash flash) throws FlashException
    {
        return flash.getSectorSize();
    }

    @Override
    public void erase(Flash flash, int addr) throws FlashException
    {
        flash.eraseSector(addr);
    }

}
