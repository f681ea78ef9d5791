package com.melrarex.driver.gpio;

/**
 * GPIO pin list.
 * <p>
 * Forwards identical calls to all GPIO pins in the list.
 * <p>
 * The return value of {@link #get()} is a combination of all values read
 * from the pins.
 */
public class GPIOList implements GPIO {


  /** List of pins. */
  private GPIO[] gpios;


  /**
   * Creates a list of pins.
   *
   * @param gpios array of pins
   */
  public GPIOList(GPIO[] gpios) {
    // The array is kept as given, so later changes to it affect this list.
    this.gpios = gpios;
  }


  /**
   * Opens all pins.
   *
   * @see GPIO#open(int)
   *
   * @param mode mode
   *
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void open(int mode) throws GPIOException {
    // Pins are opened in order; if one throws, earlier pins stay open and later ones are not
    // touched.
    for (GPIO pin : gpios) {
      pin.open(mode);
    }
  }

  /**
   * Opens all pins.
   *
   * @see GPIO#open(int, int)
   *
   * @param mode mode
   * @param value initial value as for {@link #set(int)}. Used only for output.
   *
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void open(int mode, int value) throws GPIOException {
    for (GPIO pin : gpios) {
      pin.open(mode, value);
    }
  }

  /**
   * Checks if all GPIOs are open.
   *
   * @return true if all GPIOs are open
   *
   * @throws GPIOException if an error occurs.
   */
  @Override
  public boolean isOpened() throws GPIOException {
    // Stops at the first closed pin; an empty list counts as opened.
    for (GPIO pin : gpios) {
      if (!pin.isOpened()) {
        return false;
      }
    }
    return true;
  }
  /**
   * Closes all pins.
   * 
   * @see GPIO#close()
   * 
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void close() throws GPIOException {
    for (GPIO pin : gpios) {
      pin.close();
    }
  }

  /**
   * Sets all pins to the given logical value.
   *
   * @see GPIO#set(int)
   *
   * @param value value
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void set(int value) throws GPIOException {
    for (GPIO pin : gpios) {
      pin.set(value);
    }
  }

  /**
   * Returns the current logical value of the pins.
   * <p>
   * The value of pin i is shifted left by i bits and combined into the result.
   *
   * @return value logical value
   */
  @Override
  public int get() throws GPIOException {
    int value = 0;
    for (int i = 0; i < gpios.length; ++i) {
      // Pin i lands in bit i, e.g. pins reading 1,0,1 give 5; this assumes each pin returns 0 or 1
      // and at most 32 pins.
      value |= gpios[i].get() << i;
     }
    return value;
  }

  /**
   * Toggles all pins.
   *
   * @see GPIO#toggle()
   *
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void toggle() throws GPIOException {
    for (GPIO pin : gpios) {
      pin.toggle();
    }
  }
}
