/*
 * Tests InstanceManager caching and DriverInitError, then the GPIO, LED, button and switch drivers
 * built on MemGPIO pins whose levels the test sets and reads. Inversion, pin lists and active
 * levels are checked through the level each driver leaves on its pin.
 */
package com.melrarex.driver;

import static org.junit.Assert.*;

import org.junit.Test;

import bus.MemGPIO;

import com.melrarex.driver.button.ButtonOnGPIO;
import com.melrarex.driver.gpio.GPIO;
import com.melrarex.driver.gpio.GPIOList;
import com.melrarex.driver.gpio.InvertedGPIO;
import com.melrarex.driver.led.LED;
import com.melrarex.driver.led.LEDList;
import com.melrarex.driver.led.LEDOnGPIO;
import com.melrarex.driver.switch_.SwitchOnGPIO;

/** Driver plumbing and the drivers on GPIO pins (GPIO stand-in). */
public class DriversTest {

    static {
        // Loaded when the class loads; if it fails, every test in the class fails.
        System.loadLibrary("preon32vm");
    }

    @Test
    public void instanceManagerMakesEachInstanceOnceAndInitErrorsCarryTheirCode() {
        final int[] made = new int[1];
        InstanceManager<String> im = new InstanceManager<String>() {
            public int getInstanceCount() {
                return 2;
            }

            protected String createInstance(int instance) {
                made[0]++;
                return "driver" + instance;
            }
        };
        // Getting the same object twice shows that the instance is cached after the first
        // getInstance.
        assertSame(im.getInstance(1), im.getInstance(1));
        assertEquals("driver0", im.getInstance(0));
        // Only two creations happen, for indices 1 and 0, even though index 1 was requested twice.
        assertEquals(2, made[0]);
        try {
            // Index 2 is beyond getInstanceCount of 2, so it is refused.
            im.getInstance(2);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            DriverInitError.forErrorCode(7);
            fail();
        } catch (DriverInitError e) {
            assertEquals(7, e.getErrorId());
        }
    }

    @Test
    public void invertedPinsAndPinLists() throws Exception {
        MemGPIO a = new MemGPIO(), b = new MemGPIO(), c = new MemGPIO();
        InvertedGPIO inv = new InvertedGPIO(b);
        inv.open(GPIO.MODE_OUTPUT, 1);
        // Opening the inverted pin with 1 drives the pin underneath to 0.
        assertEquals(0, b.level());
        GPIOList list = new GPIOList(new GPIO[] { a, inv, c });
        list.open(GPIO.MODE_OUTPUT, 0);
        list.set(1);
        assertEquals(1, a.level());
        assertEquals(0, b.level());
        // get packs one bit per pin as each pin's own view sees it, so three pins reading 1 give
        // 7, although b itself is at level 0.
        assertEquals(7, list.get());
        list.toggle();
        assertEquals(0, list.get());
    }

    @Test
    public void ledsButtonsAndSwitchesOnPins() throws Exception {
        MemGPIO p1 = new MemGPIO(), p2 = new MemGPIO();
        // With one argument the LED is on at level 0, as the check after on shows; the true flag
        // makes p2 on at level 1.
        LED lowActive = new LEDOnGPIO(p1);
        LED highActive = new LEDOnGPIO(p2, true);
        LEDList both = new LEDList(new LED[] { lowActive, highActive });
        both.open();
        assertTrue(both.isOff());
        both.on();
        assertEquals(0, p1.level());
        assertEquals(1, p2.level());
        assertTrue(both.isOn());
        highActive.toggle();
        // After one LED toggles, the list is neither all on nor all off.
        assertFalse(both.isOn());
        assertFalse(both.isOff());

        MemGPIO in = new MemGPIO();
        ButtonOnGPIO button = new ButtonOnGPIO(in);
        button.open();
        in.drive(1);
        // The button counts as pressed only at level 0.
        assertFalse(button.isPressed());
        in.drive(0);
        assertTrue(button.isPressed());
        // waitFor returns true at once because the button is already pressed.
        assertTrue(button.waitFor(100));

        SwitchOnGPIO sw = new SwitchOnGPIO(in);
        sw.open();
        in.drive(1);
        // The switch reports level 1 as state 1.
        assertEquals(1, sw.getState());
    }
}
