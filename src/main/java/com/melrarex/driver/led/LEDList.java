package com.melrarex.driver.led;

/**
 * In some cases it is desirable to have more than one LED, 
 * but considered as one device by the application.  
 * This class does not control any physical device, but 
 * handles a list of multiple LEDs as one virtual device. 
 * So one can handle many LEDs by one instance.  
 * All on off and toggle operations are propagated to all 
 * LEDs in the list. The same applies for open 
 * and close operations and are propagated then. isOpened 
 * is only true, if all in the list are opened. 
 */
public class LEDList implements LED
{
  /**
   * Every operation below walks this array in order and stops at the first LED that throws, so
   * earlier LEDs keep the new state.
   */
  private LED[] leds;
  
  /**
   * @param leds array of leds to be considered as one
   */
  public LEDList(LED[] leds) {
      this.leds = leds;
  }
  /* (non-Javadoc)
   * @see com.melrarex.driver.led.LED#open()
   */
  @Override
  public void open() throws LEDException {
      // An empty array makes open, close and the switching calls do nothing.
      for (LED g : leds) {
          g.open();
      }
  }
  /* (non-Javadoc)
   * @see com.melrarex.driver.led.LED#isOpened()
   */
  @Override
  public boolean isOpened() throws LEDException {
      // True only if every LED is opened; an empty list gives true.
      for (LED g : leds) {
          if (!g.isOpened()) return false;
      }
      return true;
  }
  /* (non-Javadoc)
   * @see com.melrarex.driver.led.LED#close()
   */
  @Override
  public void close() throws LEDException {
      for (LED g : leds) {
          g.close();
      }
  }
  /* (non-Javadoc)
   * @see com.melrarex.driver.led.LED#on()
   */
  @Override
  public void on() throws LEDException {
      for (LED g : leds) {
          g.on();
      }
  }
  /* (non-Javadoc)
   * @see com.melrarex.driver.led.LED#off()
   */
  @Override
  public void off() throws LEDException {
      for (LED g : leds) {
          g.off();
      }
  }
  /* (non-Javadoc)
   * @see com.melrarex.driver.led.LED#isOn()
   */
  @Override
  public boolean isOn() throws LEDException {
      // Uses isOff of each LED, so one LED that is off makes the whole list not on. An empty list
      // counts as on.
      for (LED g : leds) {
          if (g.isOff()) return false;
      }
      return true;
  }
  /* (non-Javadoc)
   * @see com.melrarex.driver.led.LED#isOff()
   */
  @Override
  public boolean isOff() throws LEDException {
      // One LED that is on makes the whole list not off, so a mixed list is neither on nor off. An
      // empty list counts as off.
      for (LED g : leds) {
          if (g.isOn()) return false;
      }
      return true;
  }
  /* (non-Javadoc)
   * @see com.melrarex.driver.led.LED#toggle()
   */
  @Override
  public void toggle() throws LEDException {
      // Each LED flips on its own, so LEDs in different states stay in different states.
      for (LED g : leds) {
          g.toggle();
      }
  }
}
