package com.melrarex.driver.gpio;

/**
 * Inverts the given GPIO.
 */
public class InvertedGPIO extends AbstractGPIO {

  /** Wrapped GPIO. */
  protected GPIO gpio;


  /**
   * Creates an InvertedGPIO for the given GPIO.
   * @param gpio gpio
   */
  public InvertedGPIO(GPIO gpio) {
    this.gpio = gpio;
  }


  /** {@inheritDoc} */
  @Override
  public void open(int mode, int value) throws GPIOException {
    // Pull directions swap so the idle level of the inverted logical value stays the same; other
    // modes pass through unchanged.
    if (mode == MODE_INPUT_PULLUP) {
      mode = MODE_INPUT_PULLDOWN;
    } else if (mode == MODE_INPUT_PULLDOWN) {
      mode = MODE_INPUT_PULLUP;
    }
    // The initial value is inverted like set(), so opening with 1 drives the wrapped pin to 0.
    value = (value == 0) ? 1 : 0;
    gpio.open(mode, value);
  }

  @Override
  public boolean isOpened() throws GPIOException {
    return gpio.isOpened();
  }

  /** {@inheritDoc} */
  @Override
  public void close() throws GPIOException {
    gpio.close();
  }

  /** {@inheritDoc} */
  @Override
  public void set(int value) throws GPIOException {
    gpio.set((value == 0) ? 1 : 0);
  }

  /** {@inheritDoc} */
  @Override
  public int get() throws GPIOException {
   // Any nonzero level of the wrapped pin reads as 0.
   return (gpio.get() == 0) ? 1 : 0;
  }
}
