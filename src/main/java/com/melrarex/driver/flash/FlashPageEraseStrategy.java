/*
 * Erase strategy that takes the flash's page size as its unit and erases each unit with erasePage,
 * for use as a write listener.
 */
package com.melrarex.driver.flash;

/**
 * Erases flash pages automatically.
 */
public class FlashPageEraseStrategy extends AbstractFlashEraseStrategy
{

    public FlashPageEraseStrategy()
    {
    }

    @Override
    public int getEraseableSize(Flash flash) throws FlashException
    {
        return flash.getPageSize();
    }

    @Override
    public void erase(Flash flash, int addr) throws FlashException
    {
        flash.erasePage(addr);
    }

}
