/*
 * Extends revision 1.1 with one change: the battery charger reset becomes GPIO 10 instead of null,
 * so getBattChargerReset returns a real pin object.
 */
package com.melrarex.preon32.mainboard;

import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.NativeGPIO;

/**
 * Definition of Preon32 Mainboard 1.2 specific pins and peripherals.
 */
public class Mainboard12 extends Mainboard11
{
    protected Mainboard12( String revision )
    {
        // Passes "1.2" up through Mainboard11 and Mainboard10, which both keep it.
        super( revision != null ? revision : "1.2" );
    }

    // ==========================================================
    // Battery Charger Reset
    // ==========================================================

    public static final int CHARGER_RESET_GPIO_ID = 10;

    protected GPIO getBattChargerReset0()
    {
        return NativeGPIO.getInstance( CHARGER_RESET_GPIO_ID );
    }
}
