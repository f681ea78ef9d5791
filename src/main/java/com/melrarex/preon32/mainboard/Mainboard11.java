/*
 * Reuses the revision 1.0 mapping but gives no relay 2, moves the backup-charge control to GPIO 25
 * and supplies the reed sensor as native IRQ 12.
 */
package com.melrarex.preon32.mainboard;

import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.NativeGPIO;
import com.melrarex.driver.irq.IRQ;
import com.melrarex.driver.irq.NativeIRQ;

/**
 * Definition of Preon32 Mainboard 1.1 specific pins and peripherals.
 */
public class Mainboard11 extends Mainboard10
{

    protected Mainboard11( String revision )
    {
        // Non-null revisions coming from Mainboard12 pass through unchanged.
        super( (revision != null) ? revision : "1.1" );
    }

    // ==========================================================
    // Relays
    // ==========================================================

    protected GPIO getRelayControl0( int id )
    {
        // Any id from RELAY_2 upward gives null, so only RELAY_1 reaches GPIO 24 via Mainboard10.
        // GPIO 25, which is relay 2's pin in Mainboard10, is the backup-charge pin here.
        if( id >= Mainboard.RELAY_2 )
        {
            return null;
        }
        return super.getRelayControl0( id );
    }

    // ==========================================================
    // Backup Power
    // ==========================================================

    public static final int BACKUP_CHARGE_GPIO_ID = 25;

    protected GPIO getBackupCharge0()
    {
        return NativeGPIO.getInstance( BACKUP_CHARGE_GPIO_ID );
    }

    // ==========================================================
    // Reed Sensor
    // ==========================================================

    public static final int REED_GPIO_ID = 32;
    public static final int REED_IRQ_ID = 12;

    protected IRQ getReedIRQ0()
    {
        return NativeIRQ.getInstance( REED_IRQ_ID );
    }
}
