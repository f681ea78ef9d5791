package com.melrarex.radio.ieee_802_15_4;

import com.melrarex.io.ChannelBusyException;
import com.melrarex.io.NoAckException;
import com.melrarex.radio.RadioDriverException;
import com.melrarex.vm.Time;

/**
 * 
 * This is the 802.15.4 interface definition for radio chip drivers.
 * 
 * RadioDriver is an extended IEEE 802.15.4 Physical Layer driver with a
 * Device Address filter made of PAN-ID, short address (16-bit), extended
 * address (64-bit), and the flag if the device is a coordinator.
 * 
 * 'waitForFrame(...)' fetches received frames from the driver.
 * 
 *
 */
public abstract class RadioDriver
{

  /**
   * Sleep Mode.
   */
  public final static int MODE_SLEEP = 0;

  /**
   * Off Mode.
   */
  public final static int MODE_OFF = 1;

  /**
   * Receive Mode.
   */
  public final static int MODE_RX = 2;

  /**
   * Transmit Mode.
   */
  public final static int MODE_TX = 3;

  /**
   * Minimum valid PAN-ID value.
   */
  public final static int PANID_MIN = 0x0000;

  /**
   * Maximum valid PAN-ID value.
   */
  public final static int PANID_MAX = 0xFFFF;

  /**
   * Minimum valid short address value.
   */
  public final static int SHORT_ADDR_MIN = 0x0000;

  /**
   * Maximum valid short address value.
   */
  public final static int SHORT_ADDR_MAX = 0xFFFF;

  /**
   * Current mode.
   */
  protected int mode;

  /**
   * Current channel.
   */
  protected int channel;

  /**
   * Receiver personal area network identifier.
   */
  protected int panId;

  /**
   * Receiver short address (16 bit).
   */
  protected int shortAddress;

  /**
   * Receiver extended address (64 bit).
   */
  protected long extendedAddress;

  /**
   * Specifies whether the radio is a coordinator.
   */
  protected boolean iAmCoordinator;

  /**
   * Enables/disables address filtering.
   */
  protected boolean useAddressFilter;

  /**
   * Maximum frame retries.
   */
  protected int maxFrameRetries;

  /**
   * Specifies whether messages destined to the co-ordinator are pending or not.
   */
  protected boolean pendingData;

  /**
   * The frame to transmit.
   */
  protected Frame preparedFrame;

  /**
   * Listener setting for the receive mode.
   */
  protected boolean listener;

  /**
   * Whether automatic Ack frame transmission is disabled in receive mode.
   */
  protected boolean noAck;

  /**
   * Sets the driver in sleep mode.
   * 
   * The driver has to wake up automatically when needed, e.g. when receiving a
   * frame if in receive mode or after calling one of the transmitFrame methods.
   * 
   * @throws RadioDriverException
   *           on error
   */
  public void sleep () throws RadioDriverException
  {
    // Only records the mode; a subclass that overrides this to drive the chip is expected to keep
    // this field in step so getMode and setRxMode see the new state.
    mode = MODE_SLEEP;
  }

  /**
   * Sets the driver in off mode.
   * 
   * @throws RadioDriverException
   *           on error
   */
  public void off () throws RadioDriverException
  {
    mode = MODE_OFF;
  }

  /**
   * Sets the driver in receive mode.
   * 
   * The receive mode is the radio idle mode.
   * 
   * @throws RadioDriverException
   *           on error
   */
  public void rx () throws RadioDriverException
  {
    // Base version only records the mode, so setRxMode re-entering rx here changes nothing on the
    // chip unless a subclass applies listener and noAck.
    mode = MODE_RX;
  }

  /**
   * Sets the driver's parameters for rx states. If the driver is currently in
   * receive mode, receive mode is entered again to apply them.
   * 
   * @param listener
   *          listener setting for the receive mode
   * @param noAck
   *          if true then automatic Ack frame transmission is disabled If
   *          false, then automatic Ack frame transmission is enabled
   * 
   * @throws RadioDriverException
   *           on error
   */
  public void setRxMode (boolean listener, boolean noAck)
      throws RadioDriverException
  {
    // Both flags are stored before any re-entry into rx, so an overriding rx() reads the new
    // values when it runs.
    this.listener = listener;
    this.noAck = noAck;
    // Outside receive mode the new settings only take effect on the next call to rx().
    if (mode == MODE_RX)
    {
      rx ();
    }
  }

  /**
   * Sets the driver in transmit mode.
   * 
   * The transmit mode is the short time transmitting mode, which is typically
   * entered automatically during frame transmission.
   * 
   * @throws RadioDriverException
   *           on error
   */
  public void tx () throws RadioDriverException
  {
    mode = MODE_TX;
  }

  /**
   * Returns the current mode.
   * 
   * @return current mode
   */
  public int getMode ()
  {
    return mode;
  }

  /**
   * Sets the devices address.
   * 
   * @param panId
   *          The devices personal area network id.
   * @param shortAddress
   *          The devices short address (16 bit).
   * @param extendedAddress
   *          The devices extended address (64 bit).
   * @param iAmCoordinator
   *          specifies whether the device is a coordinator.
   * @throws RadioDriverException
   *           on error
   * @throws IllegalArgumentException
   *           if the given panId or shortAddress is negative or greater than
   *           0xFFFF
   */
  public synchronized void setAddressFilter (int panId, int shortAddress,
      long extendedAddress, boolean iAmCoordinator) throws RadioDriverException
  {
    // The range checks run in order, so an invalid shortAddress throws after the PAN-ID has
    // already been changed; the four fields are not set atomically.
    setPANId (panId);
    setShortAddress (shortAddress);
    setExtendedAddress (extendedAddress);
    setIAmCoordinator (iAmCoordinator);
  }

  /**
   * Sets the devices personal area network id.
   * 
   * @param panId
   *          The personal area network.
   * @throws RadioDriverException
   *           on error
   * @throws IllegalArgumentException
   *           in case of a wrong panId
   */
  public synchronized void setPANId (int panId) throws RadioDriverException
  {
    // Range is 0 to 0xFFFF inclusive, so 65535 is accepted and 65536 or -1 throw.
    if (panId < PANID_MIN || panId > PANID_MAX)
    {
      throw new IllegalArgumentException ();
    }
    this.panId = panId;
    // Any address setter switches filtering on, even when only one field is given.
    useAddressFilter = true;
  }

  /**
   * Returns the personal area network identifier.
   * 
   * @return The personal area network identifier.
   * @throws RadioDriverException
   *           if an error occurs
   */
  public int getPANId () throws RadioDriverException
  {
    return panId;
  }

  /**
   * Sets the devices short address (16 bit).
   * 
   * @param shortAddress
   *          The devices short address.
   * @throws RadioDriverException
   *           on error
   * @throws IllegalArgumentException
   *           in case of a wrong shortAddress
   */
  public synchronized void setShortAddress (int shortAddress)
      throws RadioDriverException
  {
    // Range is 0 to 0xFFFF inclusive, as for the PAN-ID.
    if (shortAddress < SHORT_ADDR_MIN || shortAddress > SHORT_ADDR_MAX)
    {
      throw new IllegalArgumentException ();
    }
    this.shortAddress = shortAddress;
    useAddressFilter = true;
  }

  /**
   * Returns the short address of the receiver (16 bit).
   * 
   * @return The short address.
   * @throws RadioDriverException
   *           if an error occurs
   */
  public int getShortAddress () throws RadioDriverException
  {
    return shortAddress;
  }

  /**
   * Sets the devices extended address.
   * 
   * @param extendedAddress
   *          The devices extended address.
   * @throws RadioDriverException
   *           on error
   */
  public synchronized void setExtendedAddress (long extendedAddress)
      throws RadioDriverException
  {
    this.extendedAddress = extendedAddress;
    useAddressFilter = true;
  }

  /**
   * Returns the extended address of the receiver (64 bit).
   * 
   * @return The extended address.
   * @throws RadioDriverException
   *           if an error occurs
   */
  public long getExtendedAddress () throws RadioDriverException
  {
    return extendedAddress;
  }

  /**
   * Specifies whether the radio is a coordinator.
   * 
   * @param iAmCoordinator
   *          Specifies whether radio is a coordinator
   * @throws RadioDriverException
   *           if an error occures
   */
  public synchronized void setIAmCoordinator (boolean iAmCoordinator)
      throws RadioDriverException
  {
    this.iAmCoordinator = iAmCoordinator;
    useAddressFilter = true;
  }

  /**
   * Disables address filtering
   * */
  public synchronized void clearAddressFilter () throws RadioDriverException
  {
    // The setters called by setAddressFilter set the flag, so it is cleared afterwards.
    setAddressFilter (0, 0, 0, false);
    useAddressFilter = false;
  }

  /**
   * Returns whether the device is a coordinator.
   * 
   * @return Whether the radio is a coordinator.
   * @throws RadioDriverException
   *           if an error occurs
   */
  public boolean getIAmCoordinator () throws RadioDriverException
  {
    return iAmCoordinator;
  }

  /**
   * Sets the current channel.
   * 
   * @param channel
   *          The channel to set.
   * @throws RadioDriverException
   *           on error
   */
  public void setChannel (int channel) throws RadioDriverException
  {
    this.channel = channel;
  }

  /**
   * Returns the current channel.
   * 
   * @return The current channel.
   * @throws RadioDriverException
   *           if an error occurs
   */
  public int getChannel () throws RadioDriverException
  {
    return channel;
  }

  /**
   * Sets the maximum frame retries.
   * 
   * @param maxFrameRetries
   *          The maximum frame retries to set.
   * @throws RadioDriverException
   *           on error
   */
  public void setMaxFrameRetries (int maxFrameRetries)
      throws RadioDriverException
  {
    this.maxFrameRetries = maxFrameRetries;
  }

  /**
   * Returns the maximum frame retries.
   * 
   * @return The maximum frame retries.
   * @throws RadioDriverException
   *           if an error occurs
   */
  public int getMaxFrameRetries () throws RadioDriverException
  {
    return maxFrameRetries;
  }

  /**
   * Set if a message destined to the co-ordinator is pending.
   * 
   * @param flag
   *          specifies whether a message destined to the co-ordinator is
   *          pending.
   * @throws RadioDriverException
   *           on error
   */
  public void setPendingData (boolean flag) throws RadioDriverException
  {
    this.pendingData = flag;
  }

  /**
   * Returns if a message destined to the co-ordinator is pending.
   * 
   * @return True if a message destined to the co-ordinator is pending False if
   *         no data is pending
   * @throws RadioDriverException
   *           if an error occurs
   */
  public boolean getPendingData () throws RadioDriverException
  {
    return pendingData;
  }

  /**
   * Returns the number of available Frames that are not read by the application
   * yet.
   * 
   * @return The number of available Frames that are not read by the application
   *         yet or 0 if there are none.
   * @throws RadioDriverException
   *           if an error occurs
   */
  public int available () throws RadioDriverException
  {
    // Base driver reports no buffered frames; RadioDriverFrameIO.rxBeforeTx relies on subclasses
    // overriding this, otherwise it drains nothing.
    return 0;
  }

  /**
   * Stores the frame to be sent by {@link #transmitFrame()}.
   * 
   * @throws RadioDriverException
   *           on error
   */
  public synchronized void prepareFrame (Frame frame)
      throws RadioDriverException
  {
    preparedFrame = frame;
  }

  /**
   * 
   * Sends the Frame over the radio.
   * 
   * @param f
   *          The Frame to send.
   * 
   * @throws RadioDriverException
   *           on error
   * 
   * @throws NoAckException
   *           Thrown if no frame has been acknowledged (even after retry).
   * @throws ChannelBusyException
   */
  public abstract void transmitFrame (Frame f) throws RadioDriverException,
      NoAckException, ChannelBusyException;

  /**
   * 
   * Sends the prepared Frame over the radio.
   * 
   * @throws RadioDriverException
   *           on error
   * 
   * @throws NoAckException
   *           Thrown if no frame has been acknowledged (even after retry).
   * @throws ChannelBusyException
   */
  public void transmitFrame () throws RadioDriverException, NoAckException,
      ChannelBusyException
  {
    // The prepared frame is taken and cleared under the lock, so two callers cannot send the same
    // prepared frame; the send runs outside the lock so other synchronized setters are not blocked
    // during transmission. If nothing was prepared, null is passed on.
    Frame f;
    synchronized (this)
    {
      f = preparedFrame;
      preparedFrame = null;
    }
    transmitFrame (f);
  }

  /**
   * Checks if a frame has been received and its inner addresses match the ones
   * of this RadioDriver.
   * 
   * @param f
   *          The frame where the received frame should be copied to if one is
   *          received.
   * @return True if a valid frame was received false if no frame was received.
   * @throws RadioDriverException
   *           on error
   */
  public abstract boolean fetchFrame (Frame f) throws RadioDriverException;

  /**
   * This method blocks until a frame was received or the timeout elapsed. If
   * timeout < 0, it waits until a frame was received. The received frame was
   * copied to the given 'Frame'. The received frame may have a corrupted FCS.
   * 
   * @param f
   *          frame to receive to
   * @param timeout
   *          timeout in ms
   * @return true if received, false if timed out
   * @throws RadioDriverException
   *           on error
   */
  public boolean waitForFrame (Frame f, long timeout)
      throws RadioDriverException
  {
    // A frame buffer must hold at least 128 bytes, the largest frame this driver copies in; null
    // or smaller buffers throw before any waiting.
    if (f == null || f.getBuffer ().length < Frame.MAX_BUFFER_LENGTH)
    {
      throw new IllegalArgumentException ();
    }
    // Elapsed time is measured as now - start, so the check keeps working if the millisecond
    // counter wraps.
    final long start = Time.millis ();
    while (!fetchFrame (f))
    {
      // 0 is passed to waitForEvent when timeout is negative, meaning wait with no limit.
      long eventTimeout = 0;
      if (timeout >= 0)
      {
        final long now = Time.millis ();
        // With timeout 0 a single fetch is tried and false returned at once if nothing was there.
        if (now - start >= timeout)
        {
          return false;
        }
        // The remaining time, e.g. timeout 100 with 30 ms elapsed gives an event wait of 70 ms;
        // the loop rechecks after each event, so a spurious wake-up only costs another fetch.
        eventTimeout = timeout - (now - start);
      }
      waitForEvent (eventTimeout);
    }
    return true;
  }

  /**
   * This method blocks until a Frame was received. The received frame was
   * copied to the given 'Frame'. The received frame may have a corrupted FCS.
   * 
   * @param f
   *          The Frame where the received Frame should be stored in
   * @throws RadioDriverException
   *           on error
   */
  public void waitForFrame (Frame f) throws RadioDriverException
  {
    // A negative timeout makes waitForFrame wait until a frame arrives.
    waitForFrame (f, -1);
  }

  /**
   * Waits for a radio event for at most 'timeout' ms (0 means no limit).
   * This implementation only yields to other threads.
   */
  protected void waitForEvent (long timeout)
  {
    // just give other threads a chance
    Thread.yield ();
  }
}
