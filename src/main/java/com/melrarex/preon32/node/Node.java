package com.melrarex.preon32.node;

import com.melrarex.driver.cpu.CPUException;
import com.melrarex.driver.cpu.NativeCPU;
import com.melrarex.driver.device.M25P80;
import com.melrarex.driver.device.at86rf231.AT86RF231;
import com.melrarex.driver.flash.Flash;
import com.melrarex.driver.gpio.GPIOException;
import com.melrarex.driver.gpio.NativeGPIO;
import com.melrarex.driver.irq.IRQException;
import com.melrarex.driver.irq.NativeIRQ;
import com.melrarex.driver.spi.NativeSPI;
import com.melrarex.driver.spi.SPI;
import com.melrarex.driver.spi.SPIException;
import com.melrarex.vm.event.AsyncEvents;

/**
 * Static class to provide the current Node revision.
 */
public abstract class Node {

	public static final int REVISION_12 = 12;
	public static final int REVISION_13 = 13;
	public static final int REVISION_14 = 14;
	public static final int REVISION_15 = 15;

	private static Node instance;

	/**
	 * Get the revision ID
	 * 
	 * @see #REVISION_12 1.2
	 * @see #REVISION_13 1.3
	 * @see #REVISION_14 1.4
	 * @see #REVISION_15 1.5
	 * 
	 * @return the Node revision ID
	 */
	private static int getRevision0() {
		try {
			// The value read from CPU slot 10 is the board revision number matched against the
			// REVISION_ constants; a CPUException is rethrown unchecked.
			return (int) NativeCPU.getInstance().get(10);
		} catch (CPUException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized static Node getInstance() {
		// The first call fixes the subclass for the life of the VM; later calls return the same
		// object.
		if (instance == null) {
			int id = getRevision0();
			// The revision is read again here rather than reusing id, so id only feeds the error
			// message.
			switch (getRevision0()) {
			case REVISION_12:
				// Passing null lets each subclass fill in its own default revision string.
				instance = new Node12(null);
				break;
			case REVISION_13:
				instance = new Node13(null);
				break;
			case REVISION_14:
				instance = new Node14(null);
				break;
			case REVISION_15:
				instance = new Node15(null);
				break;
			default:
				throw new RuntimeException("Unsupported Node revision: " + id);
			}
		}
		return instance;
	}

	public int getRevisionId() {
		// Read from the CPU on every call, not cached.
		return getRevision0();
	}

	protected String revision;

	protected Node(String rev) {
		this.revision = rev;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * These stay -1 until a subclass constructor assigns real pin and bus numbers.
	 */
	protected int radioSpiId = -1;
	protected int radioChipSelectGpioId = -1;
	protected int radioSlptrGpioId = -1;
	protected int radioResetGpioId = -1;
	protected int radioIrqGpioId = -1;
	protected int radioIrqId = -1;

	protected AT86RF231 transceiver;

	/**
	 * Get instance of transceiver with a synchronous interface.
	 * <p>
	 * The following resources are used:
	 * <ul>
	 * <li>SPI
	 * <li>GPIOs
	 * </ul>
	 */
	public AT86RF231 getTransceiver() throws SPIException, IRQException {
		// A negative event ID selects the synchronous driver.
		return getTransceiver(-1);
	}

	/**
	 * Get instance of transceiver with an interface based on async events.
	 * <p>
	 * The following resources are used:
	 * <ul>
	 * <li>SPI
	 * <li>GPIOs
	 * <li>Asynchronous Events
	 * </ul>
	 * 
	 * @param eventId
	 *            the ID of the async event used for the interrupt service
	 */
	public synchronized AT86RF231 getTransceiver(int eventId) throws SPIException, IRQException {
		// Only the first call builds the driver, so a later call with a different eventId still
		// gets the first mode.
		if (transceiver != null) {
			return transceiver;
		}

		SPI spi = NativeSPI.getInstance(radioSpiId);
		if (!spi.isOpened()) {
			// The SPI bus may already be open through the other device sharing it; it is opened
			// only if not, at 2.1 MHz.
			spi.open(0, 0, 2100000);
		}

		NativeGPIO csGPIO = NativeGPIO.getInstance(radioChipSelectGpioId);
		NativeGPIO slptrGpio = NativeGPIO.getInstance(radioSlptrGpioId);
		NativeGPIO resetGpio = NativeGPIO.getInstance(radioResetGpioId);

		if (eventId < 0) {
			// synchronous driver
			NativeGPIO irqGpio = NativeGPIO.getInstance(radioIrqGpioId);
			transceiver = new AT86RF231(spi, csGPIO, slptrGpio, resetGpio, irqGpio);
		} else {
			// asynchronous driver
			AsyncEvents e = AsyncEvents.getAsyncEvents();
			// The async event dispatcher must be running before the IRQ is bound to an event.
			if (!e.isAlive()) {
				e.start();
			}

			NativeIRQ irq = NativeIRQ.getInstance(radioIrqId);
			// Binds the radio IRQ line to the given event ID, which the driver then waits on.
			irq.open(1, eventId);

			transceiver = new AT86RF231(spi, csGPIO, slptrGpio, resetGpio, e.getEvent(eventId));
		}

		return transceiver;
	}

	protected int flashSpiId = -1;
	protected int flashChipSelectGpioId = -1;

	private Flash flash;

	public synchronized Flash getFlash() throws SPIException, GPIOException {
		// Built once and then shared by every caller.
		if (flash != null) {
			return flash;
		}

		SPI spi = NativeSPI.getInstance(flashSpiId);
		if (!spi.isOpened()) {
			spi.open(0, 0, 2100000);
		}

		NativeGPIO csGPIO = NativeGPIO.getInstance(flashChipSelectGpioId);

		flash = new M25P80(spi, csGPIO);

		return flash;
	}

}
