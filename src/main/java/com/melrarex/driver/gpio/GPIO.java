package com.melrarex.driver.gpio;

import com.melrarex.driver.DeviceDriver;

/**
 * Interface for General Purpose Input/Output pins.
 */
public interface GPIO extends DeviceDriver {

  /** Mode for input. */
  public static final int MODE_INPUT              = 0;
  /** Mode for output. */
  public static final int MODE_OUTPUT             = 1;
  /** Mode for input with pull-up resistor. */
  public static final int MODE_INPUT_PULLUP       = 2;
  /** Mode for input with pull-down resistor. */
  public static final int MODE_INPUT_PULLDOWN     = 3;
  /** Mode for output driving in open drain configuration. */
  public static final int MODE_OUTPUT_OPEN_DRAIN  = 4;


  /**
   * Opens the pin.
   *
   * @param mode mode
   * @throws GPIOException if an error occurs.
   */
  public void open(int mode) throws GPIOException;

  /**
   * Opens the pin.
   *
   * @param mode mode
   * @param value initial value as for {@link #set(int)}. Used only for output.
   *
   * @throws GPIOException if an error occurs.
   */
  public void open(int mode, int value) throws GPIOException;

  /**
   * Checks if the GPIO is open.
   *
   * @return true if the pin is open
   * 
   * @throws GPIOException if an error occurs.
   */
  @Override
  public boolean isOpened() throws GPIOException;

  /**
   * Closes the pin.
   *
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void close() throws GPIOException;

  /**
   * Sets the pin to the given logical value.
   *
   * @param value value
   * @throws GPIOException if an error occurs.
   */
  public void set(int value) throws GPIOException;

  /**
   * Returns the current logical value of the pin.
   *
   * @return value logical value
   * @throws GPIOException if an error occurs.
   */
  public int get() throws GPIOException;

   /**
   * Toggles the pin.
   *
   * @throws GPIOException if an error occurs.
   */
  public void toggle() throws GPIOException;
}
