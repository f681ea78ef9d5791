package com.melrarex.preon32.shuttle;

import com.melrarex.driver.button.Button;
import com.melrarex.driver.button.ButtonOnGPIO;
import com.melrarex.driver.gpio.NativeGPIO;
import com.melrarex.driver.led.LED;
import com.melrarex.driver.led.LEDOnGPIO;

/**
 * Static class to provide the current board revision and corresponding sensor
 * instances.
 */
public class Shuttle12 extends Shuttle {

	protected Shuttle12(String revision) {
		super(revision == null ? "1.2" : revision);
	}

	/**
	 * LED0 (GREEN) GPIO ID
	 */
	public static final int LED_GREEN_GPIO_ID = 2;

	/**
	 * LED1 (YELLOW) GPIO ID
	 */
	public static final int LED_YELLOW_GPIO_ID = 3;

	/**
	 * LED2 (RED) GPIO ID
	 */
	public static final int LED_RED_GPIO_ID = 4;

	/**
	 * LED3 (AMBER) GPIO ID
	 */
	public static final int LED_AMBER_GPIO_ID = 26;
	public static final int LED_ORANGE_GPIO_ID = LED_AMBER_GPIO_ID;

	/**
	 * false means an LED lights when its pin is driven low.
	 */
	public static final boolean LEDS_ACTIVE_HIGH = false;

	/**
	 * Button 0 GPIO bundle ID
	 */
	public static final int BUTTON_GPIO_ID = 5;

	/**
	 * true means a press reads as a high level.
	 */
	public static final boolean BUTTON_ACTIVE_HIGH = true;

	@Override
	protected LED getLED0(int id) {
		switch (id) {
		case LED_GREEN:
			return new LEDOnGPIO(NativeGPIO.getInstance(LED_GREEN_GPIO_ID), LEDS_ACTIVE_HIGH);
		case LED_YELLOW:
			return new LEDOnGPIO(NativeGPIO.getInstance(LED_YELLOW_GPIO_ID), LEDS_ACTIVE_HIGH);
		case LED_RED:
			return new LEDOnGPIO(NativeGPIO.getInstance(LED_RED_GPIO_ID), LEDS_ACTIVE_HIGH);
		case LED_AMBER:
			return new LEDOnGPIO(NativeGPIO.getInstance(LED_AMBER_GPIO_ID), LEDS_ACTIVE_HIGH);
		}
		// Reached only for ids outside 0..3, which getLED already rejects.
		throw new IllegalArgumentException();
	}

	@Override
	protected Button getButton0() {
		return new ButtonOnGPIO(NativeGPIO.getInstance(BUTTON_GPIO_ID), BUTTON_ACTIVE_HIGH);
	}

}
