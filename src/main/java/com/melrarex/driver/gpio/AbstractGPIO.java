package com.melrarex.driver.gpio;

/**
 * Abstract implementation of the GPIO interface.
 */
public abstract class AbstractGPIO implements GPIO {

  /**
   * {@inheritDoc}
   * <p>
   * The implementation of this abstract class calls
   * <code>open(mode, 1)</code>.
   */
  @Override
  public void open(int mode) throws GPIOException {
    // An initial value of 1 is passed; it only matters for output modes.
    open(mode, 1);
  }

  /**
   * {@inheritDoc}
   * <p>
   * The implementation of this abstract class calls
   * <code>set(get() == 0 ? 1 : 0)</code>.
   */
  @Override
  public void toggle() throws GPIOException {
    set(get() == 0 ? 1 : 0);
  }
}
