/*
 * Drives realtime clock devices through a single static native command entry that takes the driver
 * object and a command number. The synchronized lazy manager runs native init once, then builds
 * instances by index. Each instance method sends one command and turns a nonzero inherited
 * lastError into a RealtimeClockException. Value transfers use a short array indexed by the
 * RealtimeClock field constants.
 */
package com.melrarex.driver.realtimeclock;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;

public final class NativeRealtimeClock extends NativeDeviceDriver implements
        RealtimeClock {

  private static final int CMD_INIT = 0;
  private static final int CMD_GET_COUNT = 1;
  private static final int CMD_SET_VALUES = 2;
  private static final int CMD_GET_VALUES = 3;
  private static final int CMD_OPEN = 4;
  private static final int CMD_CLOSE = 5;
  private static final int CMD_IS_OPENED = 6;
  private static final int CMD_IS_DATA_VALID = 7;

  private static native int command(NativeRealtimeClock me, int command);

  private static InstanceManager<NativeRealtimeClock> instanceManager;

  public static synchronized InstanceManager<NativeRealtimeClock> getManager() {

    if (instanceManager == null) {
      // Runs before the manager is assigned, so if DriverInitError.forErrorCode throws, the field
      // stays null and the next call retries init.
      int errorCode = command(null, CMD_INIT);
      DriverInitError.forErrorCode(errorCode);

      instanceManager = new InstanceManager<NativeRealtimeClock>() {

        @Override
        protected NativeRealtimeClock createInstance(int index) {
          return new NativeRealtimeClock(index);
        }

        @Override
        public int getInstanceCount() {
          return command(null, CMD_GET_COUNT);
        }
      };
    }

    return instanceManager;
  }

  public static NativeRealtimeClock getInstance(int index) {
    return getManager().getInstance(index);
  }

  private NativeRealtimeClock(int index) {
    super(index);
  }

  private void errorCheck() throws RealtimeClockException {
    if (lastError != 0) {
      throw new RealtimeClockException(lastError);
    }
  }

  @Override
  public void open() throws RealtimeClockException {
    command(this, CMD_OPEN);
    errorCheck();
  }

  @Override
  public boolean isOpened() throws RealtimeClockException {
    boolean res = command(this, CMD_IS_OPENED) != 0;
    errorCheck();
    return res;
  }

  @Override
  public void close() throws RealtimeClockException {
    command(this, CMD_CLOSE);
    errorCheck();
  }

  @Override
  public boolean isDataValid() throws RealtimeClockException {
    // Any nonzero native reply means the clock data is valid.
    boolean res = command(this, CMD_IS_DATA_VALID) != 0;
    errorCheck();
    return res;
  }

  @Override
  public void loadValues(short values[]) throws RealtimeClockException {
    // Rejects null or arrays shorter than FIELD_COUNT: a length of 7 throws, while 8 or more
    // passes, since slots 0 to 7 hold year through milliseconds.
    if (values == null || !(values.length >= FIELD_COUNT)) {
      throw new IllegalArgumentException();
    }

    command(this, CMD_GET_VALUES);
    errorCheck();
  }

  @Override
  public void storeValues(short values[]) throws RealtimeClockException {
    if (values == null || !(values.length >= FIELD_COUNT)) {
      throw new IllegalArgumentException();
    }

    command(this, CMD_SET_VALUES);
    errorCheck();
  }

}
