package com.melrarex.driver.flash;

import com.melrarex.driver.DriverInitError;
import com.melrarex.driver.InstanceManager;
import com.melrarex.driver.NativeDeviceDriver;
import com.melrarex.vm.VM;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Driver for onboard flash.
 */
public final class NativeFlash extends NativeDeviceDriver implements Flash {

  /** Flash command. */
  private static final int CMD_INIT = 0;
  /** Flash command. */
  private static final int CMD_GET_COUNT = 1;
  /** Flash command. */
  private static final int CMD_POWER_UP = 2;
  /** Flash command. */
  private static final int CMD_POWER_DOWN = 3;
  /** Flash command. */
  private static final int CMD_ERASE_CHIP = 4;
  /** Flash command. */
  private static final int CMD_ERASE_BLOCK = 5;
  /** Flash command. */
  private static final int CMD_ERASE_SECTOR = 6;
  /** Flash command. */
  private static final int CMD_ERASE_PAGE = 7;
  /** Flash command. */
  private static final int CMD_GET_CHIP_SIZE = 8;
  /** Flash command. */
  private static final int CMD_GET_BLOCK_SIZE = 9;
  /** Flash command. */
  private static final int CMD_GET_SECTOR_SIZE = 10;
  /** Flash command. */
  private static final int CMD_GET_PAGE_SIZE = 11;
  /** Flash command. */
  private static final int CMD_IS_BUSY = 12;
  /** Flash command. */
  private static final int CMD_GET_FLAGS = 13;
  /** Flash command. */
  private static final int CMD_OPEN = 14;
  /** Flash command. */
  private static final int CMD_CLOSE = 15;
  /** Flash command. */
  private static final int CMD_PROGRAM_PAGE_BYTE = 16;
  /** Flash command. */
  private static final int CMD_PROGRAM_PAGE_BYTES = 17;
  /** Flash command. */
  private static final int CMD_READ_BYTE = 18;
  /** Flash command. */
  private static final int CMD_READ_BYTES = 19;
  /** Flash command. */
  private static final int CMD_IS_OPENED = 20;

  /**
   * Flash instance manager. Initialized by
   * {@link #getManager()}.
   */
  private static InstanceManager<NativeFlash> instanceManager;

  /**
   * Runs a flash command.
   *
   * @param flash the Flash instance or null for global command
   * @param command command
   * @return native error code or command result
   */
  private static native int command(NativeFlash flash, int command);


  /**
   * Returns the {@link InstanceManager} for the flash driver.
   * <p>
   * This method initializes the flash driver, if it has not been
   * initialized before. If the driver could not be initialized a
   * {@link DriverInitError} is thrown.
   *
   * @return instance manager for the flash driver
   */
  public static synchronized InstanceManager<NativeFlash> getManager() {
    // The null check runs inside the synchronized method, so native init runs at most once; if it
    // throws, the manager stays null and the next call retries init.
    if (instanceManager == null) {
      // Init must succeed before the manager exists, so no instance is ever created on an
      // uninitialized driver.
      DriverInitError.forErrorCode(command(null, CMD_INIT));
      instanceManager = new InstanceManager<NativeFlash>() {
        /** {@inheritDoc} */
        @Override
        protected NativeFlash createInstance(int driverId) {
          return new NativeFlash(driverId);
        }

        /** {@inheritDoc} */
        @Override
        public int getInstanceCount() {
          // Asked on each call, so the count comes from the native side rather than a cached
          // value.
          return NativeFlash.command(null, CMD_GET_COUNT);
        }
      };
    }
    return instanceManager;
  }

  /**
   * Returns a {@link NativeFlash} instance for the given driverId.
   *
   * @param driverId driver id
   * @return the {@link NativeFlash} instance
   */
  public static NativeFlash getInstance(int driverId) {
    return getManager().getInstance(driverId);
  }


  /**
   * Use {@link #getManager()} to create a flash instance.
   *
   * @param driverId driver id
   */
  private NativeFlash(int driverId) {
    super(driverId);
  }

  /**
   * Checks for a native error.
   *
   * @throws FlashException if a native error occured
   */
  private void errorCheck() throws FlashException {
    // lastError is set by the preceding native command; every command here is followed by this
    // check so a failure surfaces as an exception instead of a result value.
    if (lastError != 0) {
      throw new FlashException(lastError);
    }
  }

  /**
   * Checks if address is valid, throws if not.
   *
   * @param address address
   */
  private void addressCheck(int address) throws FlashException {
    // Costs one extra native call per checked operation; a negative address or one equal to the
    // chip size is rejected before any native command runs.
    if (address < 0 || address >= getChipSize()) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Opens the flash.
   *
   * @throws FlashException if an error occured
   */
  @Override
  public void open() throws FlashException {
    command(this, CMD_OPEN);
    errorCheck();
  }

  /**
   * Checks if the flash is opened.
   *
   * @return true if the flash is opened.
   * @throws FlashException if an error occured
   */
  @Override
  public boolean isOpened() throws FlashException {
    // Read the result before errorCheck so the native status of this very call is the one checked.
    boolean isOpened = command(this, CMD_IS_OPENED) != 0 ? true : false;
    errorCheck();
    return isOpened;
  }

  /**
   * Closes the flash.
   *
   * @throws FlashException if an error occured
   */
  @Override
  public void close() throws FlashException {
    command(this, CMD_CLOSE);
    errorCheck();
  }


  /**
   * Erase a portion (pages / sectors / blocks) of the flash.
   * @param command command
   * @param address address on the same page / sector / block to erase
   * @throws FlashException if an error occured
   */
  private void erase(int command, int address) throws FlashException {
    // Any address inside the unit selects it; only the range is checked here, not alignment.
    addressCheck(address);
    command(this, command);
    errorCheck();
  }

  /**
   * Erases the contents of a page of the flash.
   * <p>
   * In order to write data to a flash page, the page must be erased
   * before! Erasing may take some time.
   *
   * @param address address on the same page to erase
   * @throws FlashException if an error occured
   */
  @Override
  public void erasePage(int address) throws FlashException {
    erase(CMD_ERASE_PAGE, address);
  }

  /**
   * Erases the contents of a sector of the flash.
   * <p>
   * In order to write data to a flash sector, the sector must be erased
   * before! Erasing may take some time.
   *
   * @param address address on the same sector to erase
   * @throws FlashException if an error occured
   */
  @Override
  public void eraseSector(int address) throws FlashException {
    erase(CMD_ERASE_SECTOR, address);
  }

  /**
   * Erases the contents of a block of the flash.
   * <p>
   * Erasing may take some time.
   *
   * @param address address inside the same block to erase
   * @throws FlashException if an error occured
   */
  @Override
  public void eraseBlock(int address) throws FlashException {
    erase(CMD_ERASE_BLOCK, address);
  }

  /**
   * Erases the contents of the flash.
   * <p>
   * Erasing may take some time.
   *
   * @throws FlashException if an error occured
   */
  @Override
  public void eraseChip() throws FlashException {
    command(this, CMD_ERASE_CHIP);
    errorCheck();
  }

  /**
   * Powers down the flash to reduce power consumption.
   *
   * @throws FlashException if an error occured
   */
  @Override
  public void powerDown() throws FlashException {
    command(this, CMD_POWER_DOWN);
    errorCheck();
  }

  /**
   * Powers up the flash after it was powered down to reduce power consumption.
   *
   * @throws FlashException if an error occured
   */
  @Override
  public void powerUp() throws FlashException {
    command(this, CMD_POWER_UP);
    errorCheck();
  }


  /**
   * Returns whether the flash is busy or not.
   *
   * @return true if the flash is busy
   */
  @Override
  public boolean isBusy() throws FlashException {
    boolean busy = command(this, CMD_IS_BUSY) != 0 ? true : false;
    errorCheck();
    return busy;
  }

  /**
   * Returns the page size in bytes.
   *
   * @return page size in bytes.
   */
  @Override
  public int getPageSize() throws FlashException {
    int size = command(this, CMD_GET_PAGE_SIZE);
    errorCheck();
    return size;
  }

  /**
   * Returns the sector size in bytes.
   *
   * @return sector size in bytes
   */
  @Override
  public int getSectorSize() throws FlashException {
    int size = command(this, CMD_GET_SECTOR_SIZE);
    errorCheck();
    return size;
  }

  /**
   * Returns the block size in bytes.
   *
   * @return block size in bytes
   */
  @Override
  public int getBlockSize() throws FlashException {
    int size = command(this, CMD_GET_BLOCK_SIZE);
    errorCheck();
    return size;
  }

  /**
   * Returns the flash size in bytes.
   *
   * @return flash size in bytes
   */
  @Override
  public int getChipSize() throws FlashException {
    int size = command(this, CMD_GET_CHIP_SIZE);
    errorCheck();
    return size;
  }


  /**
   * Returns true if a flag is raised.
   *
   * @param flag flag
   * @return true or false
   */
  @Override
  public boolean getFlag(int flag) throws FlashException {
    // flag is a bit mask; with several bits set, the result is true if any one of them is raised.
    boolean result = (command(this, CMD_GET_FLAGS) & flag) != 0;
    errorCheck();
    return result;
  }


  /**
   * Waits while the flash is busy.
   * <p>
   * Returns immediately if the flash is not busy.
   * <p>
   * This method polls until {@link #isBusy()} returns false.
   */
  @Override
  public void waitWhileBusy() throws FlashException {
    // Busy-polls with yield so other threads run meanwhile; it never times out, and an error from
    // isBusy ends the wait by exception.
    while (isBusy()) {
      Thread.yield();
    }
  }


  /**
   * Reads a byte from the given address.
   *
   * @param address address to read from
   * @return one byte
   */
  @Override
  public int read(int address) throws FlashException {
    addressCheck(address);
    int result = command(this, CMD_READ_BYTE);
    errorCheck();
    return result;
  }

  /**
   * Reads the length of data from the given address.
   * <p>
   * This method fills the whole array. If fewer bytes than requested
   * remain in the flash, the remaining part of the array is not filled.
   *
   * @param address address to read from
   * @param buffer array to read to
   * @return number of filled bytes in buffer
   */
  @Override
  public int read(int address, byte[] buffer) throws FlashException {
    return read(address, buffer, 0, buffer.length);
  }

  /**
   * Reads the length of data from the given address.
   * <p>
   * If fewer bytes than requested remain in the flash, the remaining part
   * of the array is not filled.
   *
   * @param address address to read from
   * @param buffer array to read to
   * @param offset offset in buffer to save the data from
   * @param length number of bytes to read
   * @return number of filled bytes in buffer
   */
  @Override
  public int read(int address, byte[] buffer, int offset, int length)
                                                          throws FlashException {
    // The start address is checked even if the array parameters then turn out invalid.
    addressCheck(address);

    // On invalid array parameters nothing is read and 0 is returned rather than an exception.
    if (VM.checkArrayParams(buffer, offset, length)) {
      // Clips the read at the chip end, e.g. chip size 1024, address 1000, length 50 gives
      // overflow 26 and length 24.
      int overflow = (address + length) - getChipSize();
      if (overflow > 0) {
        length -= overflow;
      }
      command(this, CMD_READ_BYTES);
      errorCheck();
    } else {
      length = 0;
    }
    // The returned count is the clipped length, which may be less than requested.
    return length;
  }


  /**
   * Writes one byte to the given address.
   * <p>
   * Writing may take some time.
   *
   * @param address address to write to
   * @param value value
   */
  @Override
  public void write(int address, int value) throws FlashException {
    addressCheck(address);
    command(this, CMD_PROGRAM_PAGE_BYTE);
    errorCheck();
  }

  /**
   * Writes the length of data of the array to the given address.
   * <p>
   * Writing may take some time.
   * <p>
   * Please note that this method tries to write across page boundaries.
   * 
   * @param address address to write to
   * @param buffer array of data to write
   */
  @Override
  public void write(int address, byte[] buffer) throws FlashException {
    write(address, buffer, 0, buffer.length);
  }

  /**
   * Writes the length of data of the array to the given address.
   * <p>
   * Writing may take some time.
   * <p>
   * Please note that this method tries to write across page boundaries.
   * 
   * @param address address to write to
   * @param buffer array of data to write
   * @param offset offset in buffer to read the data from
   * @param length number of bytes to write
   */
  @Override
  public void write(int address, byte[] buffer, int offset, int length)
      throws FlashException {
    addressCheck(address);
    
    // Invalid array parameters make the write a silent no-op after the address check.
    if (!VM.checkArrayParams(buffer, offset, length)) {
      return;
    }

    int remaining = length;
    int pageSize = getPageSize();
    int maxAddress = getChipSize();

    // The first chunk only runs to the end of the current page, e.g. page size 256 and address 300
    // give 212 bytes.
    int nextPageOffset = pageSize - (address % pageSize);
    int bytesToWrite;

    while (remaining > 0) {
      // Hitting the chip end mid-write throws after earlier chunks were already programmed, so the
      // flash may hold a partial write.
      if (address >= maxAddress) {
        throw new FlashException(1);
      }

      // Each chunk stays within one page: either up to the page boundary or the remaining bytes,
      // whichever is smaller.
      if (nextPageOffset <= remaining) {
        bytesToWrite = nextPageOffset;
      } else {
        bytesToWrite = remaining;
      }

      command(this, CMD_PROGRAM_PAGE_BYTES);
      errorCheck();

      address += bytesToWrite;
      remaining -= bytesToWrite;
      // address, remaining and offset advance together so the next chunk continues both in flash
      // and in the buffer.
      offset += bytesToWrite;

      // After the first chunk the address is page-aligned, so later chunks can take a full page.
      nextPageOffset = pageSize;
    }
  }


  /**
   * Returns an input stream for the flash.
   * <p>
   * The stream starts from the given start address and ends at the end of the
   * flash.
   *
   * @param startAddress start address
   * @return input stream for the flash
   */
  @Override
  public InputStream getInputStream(int startAddress) throws FlashException {
    addressCheck(startAddress);
    // The chip size is read once here; the stream's end is fixed when it is created.
    return new FlashInputStream(this, startAddress, getChipSize());
  }

  /**
   * Returns an output stream for the flash.
   * <p>
   * The stream starts from the given start address.
   * 
   * @param startAddress start address
   * @return output stream for the flash
   */
  @Override
  public OutputStream getOutputStream(int startAddress) throws FlashException {
    addressCheck(startAddress);
    return new FlashOutputStream(this, startAddress, null);
  }

  /**
   * Returns an output stream for the flash.
   * <p>
   * The stream starts from the given start address.
   * 
   * @param startAddress start address
   * @param listener write listener, can be null
   * @return output stream for the flash
   */
  @Override
  public OutputStream getOutputStream(int startAddress,
                                      FlashWriteListener listener)
                                                            throws FlashException {
    addressCheck(startAddress);
    return new FlashOutputStream(this, startAddress, listener);
  }
  
}
