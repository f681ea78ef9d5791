/*
 * Gives one shared access point to the board's peripherals. getInstance picks a subclass from the
 * mainboard.rev system property and keeps it in a static field. After that, the peripheral getters
 * hand out driver objects that are created lazily and cached per board object. Each getter checks
 * its id, allocates its cache array on first use and asks the revision subclass's matching
 * abstract ...0 method for the driver. The overloads that take an open flag also open the driver
 * if it is not yet opened, and all getters are synchronized on the board object, so each
 * check-then-create step runs under one lock.
 */
package com.melrarex.preon32.mainboard;

import com.melrarex.driver.device.DS3231;
import com.melrarex.driver.device.MAX17048;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.gpio.NativeGPIO;
import com.melrarex.driver.irq.IRQ;
import com.melrarex.driver.realtimeclock.RealtimeClockException;
import com.melrarex.driver.switch_.Switch;
import com.melrarex.driver.switch_.SwitchException;

/**
 * Abstract definition of available Mainboard inputs, outputs and peripherals.
 */
public abstract class Mainboard
{
    // ==========================================================
    // Instance
    // ==========================================================

    protected static Mainboard instance;

    /**
     * Revision string set by the constructor chain. getInstance passes null, so each subclass
     * supplies its own default; for example, Mainboard12 ends up with "1.2".
     */
    protected String revision;

    protected Mainboard( String revision )
    {
        this.revision = revision;
    }

    public String getRevision()
    {
        return revision;
    }

    /**
     * Builds the singleton on the first call, and static synchronized keeps two threads from both
     * creating a board. The property must be exactly "1.0", "1.1" or "1.2". Anything else,
     * including "1.20" or a missing property, throws RuntimeException and leaves instance null, so
     * a later call tries again.
     */
    public static synchronized Mainboard getInstance()
    {
        if( instance == null )
        {
            String mainboardRev = System.getProperty( "mainboard.rev" );
            if( mainboardRev == null )
            {
                throw new RuntimeException(
                    "Missing system property: mainboard.rev" );
            }
            if( mainboardRev.equals( "1.0" ) )
            {
                // Passing null lets each subclass constructor fill in its own revision string.
                instance = new Mainboard10( null );
            }
            else if( mainboardRev.equals( "1.1" ) )
            {
                instance = new Mainboard11( null );
            }
            else if( mainboardRev.equals( "1.2" ) )
            {
                instance = new Mainboard12( null );
            }
            else
            {
                throw new RuntimeException(
                    "Unknown Mainboard revision: " + mainboardRev );
            }
        }
        return instance;
    }

    // ==========================================================
    // Switches
    // ==========================================================

    /** Number of switches */
    public static final int SWITCH_COUNT = 4;
    public static final int SWITCH_1 = 0;
    public static final int SWITCH_2 = 1;
    public static final int SWITCH_3 = 2;
    public static final int SWITCH_4 = 3;

    /**
     * Created on the first getSwitch call. Each slot stays null until that id is requested, and a
     * null returned by getSwitch0 is not cached, so that id is asked for again next time.
     */
    protected Switch[] switches;

    protected abstract Switch getSwitch0( int id );

    /**
     * The range check comes before indexing, so an id such as 4 or -1 fails with a message rather
     * than an ArrayIndexOutOfBoundsException. Repeated calls with the same id return the same
     * Switch object.
     */
    public synchronized Switch getSwitch( int id )
    {
        if( id < 0 || id >= SWITCH_COUNT )
        {
            throw new RuntimeException( "Invalid switch id: " + id );
        }

        if( switches == null )
        {
            switches = new Switch[SWITCH_COUNT];
        }

        if( switches[id] == null )
        {
            switches[id] = getSwitch0( id );
        }

        return switches[id];
    }

    /**
     * Opens the switch only when open is true and it is not already opened, so calling this twice
     * does not open it twice. With open false, the switch is returned in whatever state it is in.
     */
    public synchronized Switch getSwitch( int id, boolean open )
            throws SwitchException
    {
        Switch sw = getSwitch( id );
        if( open && !sw.isOpened() )
        {
            sw.open();
        }
        return sw;
    }

    // ==========================================================
    // Power Control
    // ==========================================================

    /** Number of power switches */
    public static final int PWR_COUNT = 4;
    public static final int PWR_SPOWER = 0;
    public static final int PWR_LDO_1 = 1;
    public static final int PWR_LDO_2 = 2;
    public static final int PWR_LDO_3 = 3;

    protected GPIO[] pwrPins;

    protected abstract GPIO getPwrControl0( int id );

    /**
     * Same lazy per-id caching as getSwitch, over PWR_COUNT slots.
     */
    public synchronized GPIO getPwrControl( int id )
    {
        if( id < 0 || id >= PWR_COUNT )
        {
            throw new RuntimeException( "Invalid power id: " + id );
        }

        if( pwrPins == null )
        {
            pwrPins = new GPIO[PWR_COUNT];
        }

        if( pwrPins[id] == null )
        {
            pwrPins[id] = getPwrControl0( id );
        }

        return pwrPins[id];
    }

    /**
     * Opens the power pin with open(1) the first time it is used, then writes 1 to enable or 0 to
     * disable. For example, enablePower(PWR_LDO_1, true) writes 1 to GPIO 4 on Mainboard10. An
     * invalid id throws RuntimeException from getPwrControl before any pin is touched.
     */
    public synchronized void enablePower( int id, boolean enable )
            throws GPIOException
    {
        final GPIO sw = getPwrControl( id );
        if( !sw.isOpened() )
        {
            sw.open( 1 );
        }
        sw.set( enable ? 1 : 0 );
    }

    // ==========================================================
    // FUEL GAUGE
    // ==========================================================

    protected MAX17048 fuelGauge;

    protected abstract MAX17048 getGauge0();

    /**
     * Returns the cached gauge without opening it; callers that need it opened use the overload
     * below.
     */
    public synchronized MAX17048 getGauge()
    {
        if( fuelGauge == null )
        {
            fuelGauge = getGauge0();
        }
        return fuelGauge;
    }

    public synchronized MAX17048 getGauge( boolean open )
            throws Exception
    {
        MAX17048 gauge = getGauge();
        if( open && !gauge.isOpened() )
        {
            gauge.open();
        }
        return gauge;
    }

    // ==========================================================
    // RT Clock
    // ==========================================================

    protected DS3231 rtc;

    protected abstract DS3231 getRTC0();

    public synchronized DS3231 getRTC()
    {
        if( rtc == null )
        {
            rtc = getRTC0();
        }
        return rtc;
    }

    /**
     * The local rtc shadows the field and holds the same cached object that getRTC returns.
     */
    public synchronized DS3231 getRTC( boolean open )
            throws RealtimeClockException
    {
        DS3231 rtc = getRTC();
        if( open && !rtc.isOpened() )
        {
            rtc.open();
        }
        return rtc;
    }

    // ==========================================================
    // Relays
    // ==========================================================
    
    /** Number of relays */
    public static final int RELAY_COUNT = 2;
    public static final int RELAY_1 = 0;
    public static final int RELAY_2 = 1;

    protected GPIO[] relayPins;

    protected abstract GPIO getRelayControl0( int id );

    /**
     * Same lazy caching as getSwitch. If a subclass returns null for an id, null is returned and
     * the next call asks getRelayControl0 again.
     */
    public synchronized GPIO getRelayControl( int id )
    {
        if( id < 0 || id >= RELAY_COUNT )
        {
            throw new RuntimeException( "Invalid relay Id: " + id );
        }

        if( relayPins == null )
        {
            relayPins = new GPIO[RELAY_COUNT];
        }

        if( relayPins[id] == null )
        {
            relayPins[id] = getRelayControl0( id );
        }

        return relayPins[id];
    }

    /**
     * Opens the relay pin with open(1, 0) only when requested and not yet opened.
     */
    public synchronized GPIO getRelayControl( int id, boolean open )
            throws GPIOException
    {
        GPIO pin = getRelayControl( id );
        if( open && !pin.isOpened() )
        {
            pin.open( 1, 0 );
        }
        return pin;
    }

    // ==========================================================
    // Backup Power
    // ==========================================================

    protected GPIO backupCharge;

    protected abstract GPIO getBackupCharge0();

    public synchronized GPIO getBackupCharge()
    {
        if( backupCharge == null )
        {
            backupCharge = getBackupCharge0();
        }
        return backupCharge;
    }

    // ==========================================================
    // Reed Sensor
    // ==========================================================

    protected IRQ reedIRQ;

    protected abstract IRQ getReedIRQ0();

    /**
     * If getReedIRQ0 returns null, this returns null on every call and asks the subclass again
     * each time, since null is never cached.
     */
    public synchronized IRQ getReedIRQ()
    {
        if( reedIRQ == null )
        {
            reedIRQ = getReedIRQ0();
        }
        return reedIRQ;
    }

    // ==========================================================
    // Battery Charger Reset
    // ==========================================================

    protected GPIO battChargerReset;

    protected abstract GPIO getBattChargerReset0();

    public synchronized GPIO getBattChargerReset()
    {
        if( battChargerReset == null )
        {
            battChargerReset = getBattChargerReset0();
        }
        return battChargerReset;
    }

    // ==========================================================
    // Battery Charger Status
    // ==========================================================

    /**
     * Returns the current state of the battery charger, according to
     * the value of the 4 bits:<br>
     * bit 3: PG acpg<br>
     * bit 2: PG usbpg<br>
     * bit 1: 1 charger in error<br>
     * bit 0: 1 charger charging then low when complete<br>
     * 
     * @return state of the charger
     * @throws Exception
     */
    public abstract int getChargerStatus() throws Exception;

    /**
     * Reads a pin by id through a fresh open(2), get, close sequence, so the pin is not left open
     * between status reads. getChargerStatus in Mainboard10 builds on this.
     */
    protected int getPinState( int id )
            throws GPIOException
    {
        GPIO pin = NativeGPIO.getInstance( id );
        pin.open( 2 );
        int value = pin.get();
        pin.close();
        return value;
    }

}
