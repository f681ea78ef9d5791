package com.melrarex.driver.irq;

import com.melrarex.driver.DeviceDriver;
import com.melrarex.driver.gpio.GPIO;

/**
 * Interface for interrupt controller driver for recognizing changes on input signals (e.g. GPIO).
 * After setting the IRQSource the driver is ready for use. By enabling the IRQ driver the
 * events are forwarded to the asynchronous event control unit.
 * 
 * 
 * The IRQ driver has five states: Not initialized, closed, disabled, enable and suppress. Not initialized means
 * the underlying hardware of the platform is not initialized. From closed the IRQ driver can be 
 * initialized by a call to open. At this step the input signal is configured. That
 * means pull up or pull down resistor is set and level or edge sensitive configuration is applied. But at this
 * point no IRQ event is delivered because the IRQ driver is disabled. Only calling enable opens the IRQ and event delivery
 * begins. In state suppress the driver does not deliver any IRQ events. To leave the suppress mode the driver takes a
 * mode determining whether to deliver only the first IRQ event or all event occurring from now on. That way fast reentrant
 * interrupt problems can be prevented because of the separation of configuration and use within this driver. 
 * Typical sequence of use can take the form: open()->enable()->disable()->close()
 * 
 */
public interface IRQ extends DeviceDriver {

	/**
	 * Interrupt on input changes on low or high.
	 */
	public final static int MODE_ANY_CHANGE = 0;
	
	/**
	 * Interrupt only on rising edge on the input.
	 */
	public final static int MODE_RISING_EDGE = 1;
	
	/**
	 * Interrupt only on falling edge on the input.
	 */
	public final static int MODE_FALLING_EDGE = 2;
	
    /**
     * Opens interrupt for given mode from the given IRQSource.
     * The driver is initialized. It gets ready for use.
     * 
     * @param mode Mode of the interrupt controller. Possible values are given above.
     * @param irqSource IRQSource for raising the interrupt. Must be lower than the number of asynchronous event sources.
     * @throws IRQException 
     */	
	public void open(int mode, int irqSource) throws IRQException;

	/**
	 * Indicates whether the interrupt signal has been opened or not.
	 * If the interrupt is closed or currently in state suppress, this method returns false.
	 * If the interrupt has been opened and is not in the state
	 * suppress the method returns true.
	 * 
     * @throws IRQException a given error happened during command execution.
	 * @return true In state ready, disabled or enabled.	
	 */ 	
	public boolean isOpened() throws IRQException;

	/**
	 * Closes the interrupt controller. Disables interrupt controller and deliverys of new IRQ events
	 * by disabling the interrupt. And closes the interrupt controller itself. The underlying hardware is
	 * in the same state as before calling open.
	 * 
     * @throws IRQException a given error happened during command execution.
     */ 
	public void close() throws IRQException;

	/**
	 * Enables delivery of IRQ events. Opens the underlying hardware for reception of interrupts.
	 * Only if open has been called successfully previously, it is possible to switch
	 * off  the suppress mode.
	 * 
     * @throws IRQException a given error happened during command execution.
     */
	public void enable() throws IRQException;

	/**
	 * Disables interrupt delivery. Only after disabling interrupts the driver can be closed.
     * 
     * @throws IRQException a given error happened during command execution.
     */	
	public void disable() throws IRQException;

	/**
	 * Returns the state of the IRQSource. This is a logical and between the IRQSource and the
	 * interrupt mask of the IRQHandler. With that value it can be inspected to I/O registers
	 * to detect whether they are the source for an interrupt.
	 * 
     * @throws IRQException a given error happened during command execution.
	 * @return Value indicating which IRQSource expired.
	 */	
	public int getState() throws IRQException;

    /** 
     * Returns GPIO instance, which is connected to the IRQ device.
     * @throws IRQException a given error happened during command execution.
     * @return GPIO
     */
    public GPIO getGPIO() throws IRQException;
}
