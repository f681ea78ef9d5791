/*
 * Maps the abstract board channels to concrete native GPIO and I2C numbers for board revision 1.0.
 * Each ...0 factory switches on the logical id and wraps or returns the matching NativeGPIO or
 * NativeI2C instance, which Mainboard then caches. The reed sensor and charger reset are given as
 * null here. The charger status is built by reading four GPIO pins one by one and packing their
 * inverted levels into a 4-bit value. Mainboard11 and Mainboard12 extend this class and override
 * only what differs.
 */
package com.melrarex.preon32.mainboard;

import com.melrarex.driver.device.DS3231;
import com.melrarex.driver.device.MAX17048;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.gpio.NativeGPIO;
import com.melrarex.driver.i2c.NativeI2C;
import com.melrarex.driver.irq.IRQ;
import com.melrarex.driver.switch_.Switch;
import com.melrarex.driver.switch_.SwitchOnGPIO;

/**
 * Definition of Preon32 Mainboard 1.0 specific pins and peripherals.
 */
public class Mainboard10 extends Mainboard
{
    /**
     * A non-null revision string from a subclass is kept as it is; only a direct Mainboard10 gets
     * "1.0".
     */
    protected Mainboard10( String revision )
    {
        super( revision != null ? revision : "1.0" );
    }

    // ==========================================================
    // Switches
    // ==========================================================

    public static final int SWITCH_1_GPIO_ID = 33;
    public static final int SWITCH_2_GPIO_ID = 34;
    public static final int SWITCH_3_GPIO_ID = 36;
    public static final int SWITCH_4_GPIO_ID = 37;
    /**
     * Passed to every SwitchOnGPIO, so all four switches share one polarity setting.
     */
    public static final boolean SWITCHES_ACTIVE_HIGH = false;

    /**
     * Each logical switch 0..3 maps to its GPIO id; for example, SWITCH_3 maps to GPIO 36.
     * Mainboard.getSwitch range-checks ids before this method is reached.
     */
    protected Switch getSwitch0( int id )
    {
        switch( id )
        {
            case SWITCH_1:
                return new SwitchOnGPIO(
                    NativeGPIO.getInstance( SWITCH_1_GPIO_ID ),
                    SWITCHES_ACTIVE_HIGH );
            case SWITCH_2:
                return new SwitchOnGPIO(
                    NativeGPIO.getInstance( SWITCH_2_GPIO_ID ),
                    SWITCHES_ACTIVE_HIGH );
            case SWITCH_3:
                return new SwitchOnGPIO(
                    NativeGPIO.getInstance( SWITCH_3_GPIO_ID ),
                    SWITCHES_ACTIVE_HIGH );
            case SWITCH_4:
                return new SwitchOnGPIO(
                    NativeGPIO.getInstance( SWITCH_4_GPIO_ID ),
                    SWITCHES_ACTIVE_HIGH );
            default:
                throw new IllegalArgumentException();
        }
    }

    // ==========================================================
    // Power Control
    // ==========================================================

    public static final int SPOWER_GPIO_ID = 3;
    public static final int LDO_1_GPIO_ID = 4;
    public static final int LDO_2_GPIO_ID = 13;
    public static final int LDO_3_GPIO_ID = 14;

    protected GPIO getPwrControl0( int id )
    {
        switch( id )
        {
            case PWR_SPOWER:
                return NativeGPIO.getInstance( SPOWER_GPIO_ID );
            case PWR_LDO_1:
                return NativeGPIO.getInstance( LDO_1_GPIO_ID );
            case PWR_LDO_2:
                return NativeGPIO.getInstance( LDO_2_GPIO_ID );
            case PWR_LDO_3:
                return NativeGPIO.getInstance( LDO_3_GPIO_ID );
            default:
                throw new RuntimeException( "Invalid power id: " + id );
        }

    }

    // ==========================================================
    // FUEL GAUGE
    // ==========================================================

    public static final int FUEL_GAUGE_I2C_ID = 0;
    public static final int FUEL_GAUGE_IRQ_GPIO_ID = 2;

    /**
     * The fuel gauge and the RTC both use NativeI2C instance number 0. Each call builds a new
     * MAX17048, which Mainboard then keeps.
     */
    protected MAX17048 getGauge0()
    {
        NativeI2C i2c = NativeI2C.getInstance( FUEL_GAUGE_I2C_ID );
        MAX17048 gauge = new MAX17048( i2c );
        return gauge;
    }

    // ==========================================================
    // Relays
    // ==========================================================

    public static final int RELAY_1_GPIO_ID = 24;
    public static final int RELAY_2_GPIO_ID = 25;

    /**
     * RELAY_1 and RELAY_2 map to GPIO 24 and 25.
     */
    protected GPIO getRelayControl0( int id )
    {
        switch( id )
        {
            case RELAY_1:
                return NativeGPIO.getInstance( RELAY_1_GPIO_ID );
            case RELAY_2:
                return NativeGPIO.getInstance( RELAY_2_GPIO_ID );
            default:
                throw new IllegalArgumentException();
        }
    }

    // ==========================================================
    // RT Clock
    // ==========================================================

    public static final int RTC_I2C_ID = 0;

    protected DS3231 getRTC0()
    {
        NativeI2C i2c = NativeI2C.getInstance( RTC_I2C_ID );
        return new DS3231( i2c );
    }

    // ==========================================================
    // Backup Power
    // ==========================================================

    public static final int BACKUP_CHARGE_GPIO_ID = 15;

    protected GPIO getBackupCharge0()
    {
        return NativeGPIO.getInstance( BACKUP_CHARGE_GPIO_ID );
    }

    // ==========================================================
    // Reed Sensor
    // ==========================================================

    protected IRQ getReedIRQ0()
    {
        // No reed IRQ object is provided for revision 1.0; Mainboard.getReedIRQ passes this null
        // through uncached.
        return null;
    }

    // ==========================================================
    // Charger Status
    // ==========================================================

    public static final int LOAD_CONTROL_ACPG_GPIO_ID = 6;
    public static final int LOAD_CONTROL_USBPG_GPIO_ID = 7;
    public static final int LOAD_CONTROL_STAT2_GPIO_ID = 8;
    public static final int LOAD_CONTROL_STAT1_GPIO_ID = 9;

    /**
     * Each pin is read and its lowest bit inverted, so a pin reading 0 sets its bit: ACPG goes to
     * bit 3, USBPG to bit 2, STAT1 to bit 1 and STAT2 to bit 0. For example, ACPG=0, USBPG=1,
     * STAT1=0, STAT2=1 gives 8|0|2|0 = 10. The four pins are read one after another, each opened
     * and closed by getPinState, so the result is not one simultaneous snapshot.
     */
    public int getChargerStatus()
            throws GPIOException
    {
        return ((~getPinState( LOAD_CONTROL_ACPG_GPIO_ID ) & 1) << 3)
                | ((~getPinState( LOAD_CONTROL_USBPG_GPIO_ID ) & 1) << 2)
                | ((~getPinState( LOAD_CONTROL_STAT1_GPIO_ID ) & 1) << 1)
                | ((~getPinState( LOAD_CONTROL_STAT2_GPIO_ID ) & 1) << 0);
    }

    // ==========================================================
    // Battery Charger Reset
    // ==========================================================

    protected GPIO getBattChargerReset0()
    {
        // Returns null, so getBattChargerReset yields null for revision 1.0 and for revision 1.1,
        // which inherits this method.
        return null;
    }
}
