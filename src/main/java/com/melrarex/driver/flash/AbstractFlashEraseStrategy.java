/*
 * Erases, before a write, every unit whose start lies inside the written interval, using the unit
 * size and erase call supplied by the subclass.
 */
package com.melrarex.driver.flash;

public abstract class AbstractFlashEraseStrategy implements FlashEraseStrategy
{

    @Override
    public void onWrite(Flash flash, int addr, int len) throws FlashException
    {
        if ((addr | len) < 0)
        {
            throw new IllegalArgumentException();
        }
        if (len > 0)
        {
            int endAddr = addr + len;
            int eraseableSize = getEraseableSize(flash);
            int rest = addr % eraseableSize;
            if (rest != 0)
            {
                // the unit containing the start address is not erased
                addr += (eraseableSize - rest);
            }

            // Example with size 4096, addr 100, len 5000: addr rounds up to 4096 and the end is
            // 5100, so only the unit at 4096 is erased.
            while (addr < endAddr)
            {
                erase(flash, addr);
                addr += eraseableSize;
            }
        }
    }

}
