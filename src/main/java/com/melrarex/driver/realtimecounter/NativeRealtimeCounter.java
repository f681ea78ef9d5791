/*
 * Drives realtime counter devices through one static native command entry that returns a long, so
 * 64-bit counter values fit in a single reply. A synchronized lazy manager runs native init once
 * and builds instances by index. Each instance method sends one command and turns a nonzero
 * inherited lastError into a RealtimeCounterException.
 */
package com.melrarex.driver.realtimecounter;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;

public final class NativeRealtimeCounter extends NativeDeviceDriver implements RealtimeCounter {

  private static final int CMD_INIT = 0;
  private static final int CMD_GET_COUNT = 1;
  private static final int CMD_SET_VALUE = 2;
  private static final int CMD_GET_VALUE = 3;
  private static final int CMD_OPEN = 4;
  private static final int CMD_CLOSE = 5;
  private static final int CMD_IS_OPENED = 6;

  private static native long command(NativeRealtimeCounter me, int command);

  private static InstanceManager<NativeRealtimeCounter> instanceManager;

  public static synchronized InstanceManager<NativeRealtimeCounter> getManager() {

    if (instanceManager == null) {
      // Init and count replies are narrowed from long to int; if DriverInitError.forErrorCode
      // throws, the field stays null and a later call retries init.
      int errorCode = (int) command(null, CMD_INIT);
      DriverInitError.forErrorCode(errorCode);

      instanceManager = new InstanceManager<NativeRealtimeCounter>() {

        @Override
        protected NativeRealtimeCounter createInstance(int index) {
          return new NativeRealtimeCounter(index);
        }

        @Override
        public int getInstanceCount() {
          return (int) command(null, CMD_GET_COUNT);
        }
      };
    }

    return instanceManager;
  }

  public static NativeRealtimeCounter getInstance(int index) {
    return getManager().getInstance(index);
  }

  private NativeRealtimeCounter(int index) {
    super(index);
  }

  private void errorCheck() throws RealtimeCounterException {
    if (lastError != 0) {
      throw new RealtimeCounterException(lastError);
    }
  }

  @Override
  public void open() throws RealtimeCounterException {
    command(this, CMD_OPEN);
    errorCheck();
  }

  @Override
  public boolean isOpened() throws RealtimeCounterException {
    // Any nonzero native reply counts as opened.
    boolean res = command(this, CMD_IS_OPENED) != 0L;
    errorCheck();
    return res;
  }

  @Override
  public void close() throws RealtimeCounterException {
    command(this, CMD_CLOSE);
    errorCheck();
  }

  @Override
  public long getValue() throws RealtimeCounterException {
    // The full long reply is the counter value; it is fetched before errorCheck, so on a failure
    // the exception is thrown and the value is never returned.
    long value = command(this, CMD_GET_VALUE);
    errorCheck();
        return value;
    }

    @Override
    public void setValue(long value) throws RealtimeCounterException {
        command(this,  CMD_SET_VALUE);
        errorCheck();
    }
}
