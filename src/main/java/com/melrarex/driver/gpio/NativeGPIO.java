package com.melrarex.driver.gpio;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;

/**
 * Facade to GPIO.
 */
public final class NativeGPIO extends NativeDeviceDriver
                              implements GPIO {


  /** GPIO command. */
  private static final int CMD_INIT = 0;
  /** GPIO command. */
  private static final int CMD_GET_COUNT = 1;
  /** GPIO command. */
  private static final int CMD_OPEN = 2;
  /** GPIO command. */
  private static final int CMD_IS_OPENED = 3;
  /** GPIO command. */
  private static final int CMD_CLOSE = 4;
  /** GPIO command. */
  private static final int CMD_SET = 5;
  /** GPIO command. */
  private static final int CMD_GET = 6;
  /** GPIO command. */
  private static final int CMD_TOGGLE = 7;

  /** Instance manager for NativeGPIO. */
  private static InstanceManager<NativeGPIO> instanceManager;


  /**
   * Runs a GPIO command.
   *
   * @param gpio the GPIO instance or null for global command
   * @param command command
   * @return native error code or command result
   */
  private static native int command(NativeGPIO gpio, int command);


  /**
   * Returns the {@link InstanceManager} for the gpio.
   * <p>
   * This method initializes the gpio, if it has not been
   * initialized before. If the gpio could not be initialized a
   * {@link DriverInitError} is thrown.
   *
   * @return instance manager for the gpio
   */
  public static synchronized InstanceManager<NativeGPIO> getManager() {
    // Synchronized lazy init as in the flash driver: native init runs once and a failed init is
    // retried on the next call.
    if (instanceManager == null) {
      DriverInitError.forErrorCode(command(null, CMD_INIT));
      instanceManager = new InstanceManager<NativeGPIO>() {
        /** {@inheritDoc} */
        @Override
        protected NativeGPIO createInstance(int driverId) {
          return new NativeGPIO(driverId);
        }

        /** {@inheritDoc} */
        @Override
        public int getInstanceCount() {
          return NativeGPIO.command(null, CMD_GET_COUNT);
        }
      };
    }
    return instanceManager;
  }

  /**
   * Returns a {@link NativeGPIO} instance for the given driverId.
   *
   * @param driverId driver id
   * @return the {@link NativeGPIO} instance
   */
  public static NativeGPIO getInstance(int driverId) {
    return getManager().getInstance(driverId);
  }


  /**
   * Use {@link #getManager()} to create a GPIO.
   *
   * @param deviceId device id
   */
  private NativeGPIO(int deviceId) {
    super(deviceId);
  }


  /**
   * Opens the GPIO.
   * <p>
   * Same as <code>open(direction, 0)</code>.
   *
   * @see GPIO#open(int)
   *
   * @param direction one of the MODE_ constants
   * @throws GPIOException if an error occurs.
   *
   * @throws IllegalArgumentException if <code>direction</code> is illegal
   */
  @Override
  public void open(int direction) throws GPIOException {
    // Unlike AbstractGPIO.open(int), the default initial value here is 0.
    open(direction, 0);
  }

  /**
   * Opens the GPIO.
   *
   * @see GPIO#open(int, int)
   *
   * @param direction one of the MODE_ constants
   * @param value initial value as for {@link #set(int)}. Used only for output.
   *
   * @throws GPIOException if an error occurs.
   *
   * @throws IllegalArgumentException if <code>direction</code> is illegal
   */
  @Override
  public void open(int direction, int value) throws GPIOException {
    // Accepts exactly the MODE_ constants 0 to 4 and rejects anything else before calling native
    // code.
    if (direction < 0 || direction > 4) {
      throw new IllegalArgumentException();
    }
    command(this, CMD_OPEN);
    if (lastError != 0) {
      throw new GPIOException(lastError);
    }
  }


  @Override
  public boolean isOpened() throws GPIOException {
    // The result is taken before lastError is checked so the status belongs to this call.
    boolean opened = command(this, CMD_IS_OPENED) != 0 ? true : false;
    if (lastError != 0) {
      throw new GPIOException(lastError);
    }
    return opened;
  }

  /**
   * Closes the GPIO.
   *
   * @see GPIO#close()
   *
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void close() throws GPIOException {
    command(this, CMD_CLOSE);
    if (lastError != 0) {
      throw new GPIOException(lastError);
    }
  }

  /**
   * Sets the GPIO to the given logical value.
   *
   * @see GPIO#set(int)
   *
   * @param value logical value
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void set(int value) throws GPIOException {
    command(this, CMD_SET);
    if (lastError != 0) {
      throw new GPIOException(lastError);
    }
  }

  /**
   * Returns the current logical value of the GPIO.
   *
   * @see GPIO#get()
   *
   * @return value logical value
   * @throws GPIOException if an error occurs.
   */
  @Override
  public int get() throws GPIOException {
    int value = command(this, CMD_GET);
    if (lastError != 0) {
      throw new GPIOException(lastError);
    }
    return value;
  }

  /**
   * Toggles the GPIO.
   *
   * @see GPIO#toggle()
   *
   * @throws GPIOException if an error occurs.
   */
  @Override
  public void toggle() throws GPIOException {
    command(this, CMD_TOGGLE);
    if (lastError != 0) {
      throw new GPIOException(lastError);
    }
  }
}
