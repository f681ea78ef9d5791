package com.melrarex.preon32.node;

/**
 * Static class to provide constants of IO pins.
 * <p>
 */
public class Node15 extends Node12 {

	public Node15(String revision) {
		// Inherits the 1.2 pins, then moves radio and flash onto SPI bus 2.
		super(revision == null ? "1.5" : revision);

		// Written again because the 1.2 constructor assigned its own SPI constant, which these
		// fields hide.
		radioSpiId = RADIO_SPI_ID;
		flashSpiId = FLASH_SPI_ID;
	}

	/**
	 * TRANSCEIVER
	 */
	public static final int RADIO_SPI_ID = 2;

	/**
	 * FLASH
	 */
	public static final int FLASH_SPI_ID = 2;

}
