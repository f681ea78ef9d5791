/*
 * Drives RAM devices through one static native entry point that takes the driver object and a
 * command number. A synchronized, lazily built manager runs the native init once and creates
 * instances by index. Each instance method issues one command, then turns a nonzero inherited
 * lastError into a RAMException. Methods that take an address first compare the span against the
 * device size, and the stream getters wrap the instance for sequential access from an address.
 */
package com.melrarex.driver.ram;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.vm.VM;

public final class NativeRAM extends NativeDeviceDriver implements RAM {

  /**
   * Command numbers sent to the native side; INIT and GET_COUNT are sent with a null instance
   * because they concern the driver as a whole rather than one device.
   */
  private static final int CMD_INIT = 0;
  private static final int CMD_GET_COUNT = 1;
  private static final int CMD_READ_BYTE = 2;
  private static final int CMD_WRITE_BYTE = 3;
  private static final int CMD_OPEN = 4;
  private static final int CMD_CLOSE = 5;
  private static final int CMD_READ_BYTES = 6;
  private static final int CMD_WRITE_BYTES = 7;
  private static final int CMD_GET_SIZE = 8;
  private static final int CMD_IS_OPENED = 9;

  private static native int command(NativeRAM me, int command);

  private static InstanceManager<NativeRAM> instanceManager;

  public static synchronized InstanceManager<NativeRAM> getManager() {

    // Init runs only while the field is null; if DriverInitError.forErrorCode throws, the field
    // stays null and a later call retries init.
    if (instanceManager == null) {
      int errorCode = command(null, CMD_INIT);
      DriverInitError.forErrorCode(errorCode);

      instanceManager = new InstanceManager<NativeRAM>() {

        @Override
        protected NativeRAM createInstance(int index) {
          return new NativeRAM(index);
        }

        @Override
        public int getInstanceCount() {
          // Asked of the native side on each call rather than cached.
          return command(null, CMD_GET_COUNT);
        }
      };
    }

    return instanceManager;
  }

  public static NativeRAM getInstance(int index) {
    return getManager().getInstance(index);
  }

  private NativeRAM(int index) {
    super(index);
  }

  private void errorCheck() throws RAMException {
    if (lastError != 0) {
      throw new RAMException(lastError);
    }
  }

  private void addressCheck(int address, int size) throws RAMException {
    // Each check costs an extra native size query, which can itself throw RAMException. With a
    // size of 1024, address 1020 and size 8 give 1028, so an IllegalArgumentException is thrown.
    if (address < 0 || address + size > getSize()) {
      throw new IllegalArgumentException();
    }
  }

  @Override
  public void open() throws RAMException {
    command(this, CMD_OPEN);
    errorCheck();
  }

  @Override
  public boolean isOpened() throws RAMException {
    // Any nonzero native reply counts as opened.
    boolean res = command(this, CMD_IS_OPENED) == 0 ? false : true;
    errorCheck();
    return res;
  }

  @Override
  public void close() throws RAMException {
    command(this, CMD_CLOSE);
    errorCheck();
  }

  @Override
  public int getSize() throws RAMException {
    int res = command(this, CMD_GET_SIZE);
    errorCheck();
    return res;
  }

  @Override
  public int read(int address) throws RAMException {
    addressCheck(address, 1);

    int res;
    res = command(this, CMD_READ_BYTE);
    errorCheck();

    return res;
  }

  @Override
  public int read(int address, byte[] b, int offset, int length)
          throws RAMException {
    int res = 0;
    // When VM.checkArrayParams returns false, the device is not touched and 0 is returned.
    if (VM.checkArrayParams(b, offset, length)) {
      addressCheck(address, length);
      res = command(this, CMD_READ_BYTES);
      errorCheck();
    }
    return res;
  }

  @Override
  public int read(int address, byte[] b) throws RAMException {
    return read(address, b, 0, b.length);
  }

  @Override
  public void write(int address, int b) throws RAMException {
    addressCheck(address, 1);
    command(this, CMD_WRITE_BYTE);
    errorCheck();
  }

  @Override
  public void write(int address, byte[] b, int offset, int length)
          throws RAMException {
    if (VM.checkArrayParams(b, offset, length)) {
      addressCheck(address, length);
      command(this, CMD_WRITE_BYTES);
      errorCheck();
    }

  }

  @Override
  public void write(int address, byte[] b) throws RAMException {
    write(address, b, 0, b.length);
  }

  @Override
  public RAMInputStream getInputStream(int address) {
    return new RAMInputStream(this, address);
  }

  @Override
  public RAMOutputStream getOutputStream(int address) {
    return new RAMOutputStream(this,address);
  }
}
