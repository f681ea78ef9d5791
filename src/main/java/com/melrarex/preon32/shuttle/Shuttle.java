package com.melrarex.preon32.shuttle;

import com.melrarex.driver.button.Button;
import com.melrarex.driver.button.ButtonException;
import com.melrarex.driver.led.LED;
import com.melrarex.driver.led.LEDException;

/**
 * Static class to provide the current board revision and corresponding sensor
 * instances.
 */
public abstract class Shuttle {

	public static final int LED_GREEN = 0;
	public static final int LED_YELLOW = 1;
	public static final int LED_RED = 2;
	public static final int LED_AMBER = 3;
	/**
	 * Amber and orange name the same LED index.
	 */
	public static final int LED_ORANGE = LED_AMBER;
	public static final int LED_COUNT = 4;

	protected static Shuttle instance;

	protected String revision;

	protected Shuttle(String rev) {
		this.revision = rev;
	}

	public String getRevision() {
		return revision;
	}

	public synchronized static Shuttle getInstance() {
		if (instance == null) {
			// The shuttle revision comes from a system property, not from hardware; a missing or
			// unknown value fails on the first call.
			String rev = System.getProperty("shuttle.rev");
			if (rev == null) {
				throw new RuntimeException("Missing system property: shuttle.rev");
			} else if (rev.equals("1.2")) {
				instance = new Shuttle12(null);
			} else if (rev.equals("1.3")) {
				instance = new Shuttle13(null);
			} else {
				throw new RuntimeException("Unknown Shuttle revision: " + rev);
			}
		}
		return instance;
	}

	protected LED[] leds;

	protected abstract LED getLED0(int id);

	/**
	 * Returns LED instance of the requested LED.
	 * <p>
	 * This method will not open the GPIO.
	 * 
	 * @param id
	 *            LED resource identifier
	 * @return LED instance
	 */
	public synchronized LED getLED(int id) {
		// Valid ids are 0 to LED_COUNT - 1; anything else throws before the cache is touched.
		if (id < 0 || id >= LED_COUNT) {
			throw new RuntimeException("Invalid LED Id: " + id);
		}
		if (leds == null) {
			leds = new LED[LED_COUNT];
		}
		if (leds[id] == null) {
			// Each LED object is created once and cached, so repeated calls share it.
			leds[id] = getLED0(id);
		}
		return leds[id];
	}

	public synchronized LED getLED(int id, boolean open) throws LEDException {
		LED led = getLED(id);
		// Opening is skipped when already open, so repeated calls with open set are harmless.
		if(open && !led.isOpened()){
			led.open();
		}
		return led;
	}

	protected Button button;

	protected abstract Button getButton0();

	/**
	 * Returns Button instance of the requested button.
	 * <p>
	 * This method will not open the GPIO.
	 * 
	 * @return Button instance
	 */
	public synchronized Button getButton() {
		if (button == null) {
			button = getButton0();
		}
		return button;
	}
	
	public synchronized Button getButton(boolean open) throws ButtonException {
		// This local hides the field; it holds the same cached instance.
		Button button = getButton();
		if(open && !button.isOpened()){
			button.open();
		}
		return button;
	}
}
