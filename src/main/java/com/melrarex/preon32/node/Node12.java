package com.melrarex.preon32.node;

/**
 * Static class to provide constants of IO pins.
 * <p>
 */
public class Node12 extends Node {

	protected Node12(String revision) {
		// A null revision falls back to "1.2", so subclasses can pass their own label up the
		// chain.
		super(revision == null ? "1.2" : revision);
		// TRANSCEIVER
		radioSpiId = RADIO_SPI_ID;
		radioChipSelectGpioId = RADIO_CHIP_SELECT_GPIO_ID;
		radioSlptrGpioId = RADIO_SLPTR_GPIO_ID;
		radioResetGpioId = RADIO_RESET_GPIO_ID;
		radioIrqGpioId = RADIO_IRQ_GPIO_ID;
		radioIrqId = RADIO_IRQ_ID;
		// FLASH
		flashSpiId = FLASH_SPI_ID;
		flashChipSelectGpioId = FLASH_CHIP_SELECT_GPIO_ID;
	}

	/**
	 * TRANSCEIVER. IRQ Id: 15, IRQ-GPIO: 41, SPI Id: 1, Chip-Select: 38,
	 * SLPTR: 39, Reset: 40.
	 */
	public static final int RADIO_IRQ_ID = 15;
	public static final int RADIO_IRQ_GPIO_ID = 41;
	public static final int RADIO_SPI_ID = 1;
	public static final int RADIO_CHIP_SELECT_GPIO_ID = 38;
	public static final int RADIO_SLPTR_GPIO_ID = 39;
	public static final int RADIO_RESET_GPIO_ID = 40;

	/**
	 * FLASH. SPI Id: 1, Chip-Select: 42, Hold: 43.
	 */
	public static final int FLASH_SPI_ID = 1;
	public static final int FLASH_CHIP_SELECT_GPIO_ID = 42;
	public static final int FLASH_HOLD_GPIO_ID = 43;

}
