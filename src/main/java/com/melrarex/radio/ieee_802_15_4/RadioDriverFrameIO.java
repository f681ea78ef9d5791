package com.melrarex.radio.ieee_802_15_4;

import com.melrarex.io.TimeoutException;
import com.melrarex.misc.FixedFifo;
import com.melrarex.radio.RadioDriverException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * An instance of this class implements frame io using a RadioDriver instance.
 *
 */
public class RadioDriverFrameIO extends FrameIO
{

  protected RadioDriver radioDriver;

  /**
   * Holds frames drained before a transmit; also used as the monitor that coordinates rxBeforeTx
   * with receive.
   */
  protected FixedFifo<Frame> receivedFrames;

  /**
   * Number of threads currently blocked in radioDriver.waitForFrame from receive; guarded by
   * receivedFrames.
   */
  protected int receiverCounter = 0;

  /**
   * Constructs a new RadioDriverFrameIO with an internal Frame buffer of 10
   * entries. Also sets the RadioDriver in rx mode.
   */
  public RadioDriverFrameIO (RadioDriver radioDriver) throws IOException
  {
    this.radioDriver = radioDriver;
    this.receivedFrames = new FixedFifo<Frame> (10);
    try
    {
      radioDriver.rx ();
    }
    catch (RadioDriverException e)
    {
      throw new IOException (e);
    }
  }

  /**
   * Constructs a new RadioDriverFrameIO with an internal Frame buffer of
   * capacity entries. Also sets the RadioDriver in rx mode.
   */
  public RadioDriverFrameIO (RadioDriver radioDriver, int capacity)
      throws IOException
  {
    this.radioDriver = radioDriver;
    this.receivedFrames = new FixedFifo<Frame> (capacity);
    try
    {
      radioDriver.rx ();
    }
    catch (RadioDriverException e)
    {
      throw new IOException (e);
    }
  }

  public synchronized int available () throws IOException
  {
    try
    {
      synchronized (receivedFrames)
      {
        return radioDriver.available () + receivedFrames.size ();
      }
    }
    catch (Exception e)
    {
      throw new IOException (e);
    }
  }

  public void close () throws IOException
  {
    // does nothing
  }

  public void flush () throws IOException
  {
    // does nothing
  }

  /**
   * Pulls frames still pending in the driver into receivedFrames so a transmit does not lose them.
   * If a receiver thread is waiting on the driver, it waits for that receiver to take the frame
   * instead of stealing it.
   */
  private void rxBeforeTx () throws RadioDriverException, InterruptedException
  {
    Frame f = null;
    synchronized (receivedFrames)
    {
      while (radioDriver.available () > 0)
      {
        if (receiverCounter > 0)
        {
          // Releases the receivedFrames lock until receive decrements receiverCounter and
          // notifies.
          receivedFrames.wait ();
        }
        else if (receivedFrames.isFull ())
        {
          // can't store Frame for further use
          break;
        }
        else
        {
          f = new Frame ();
          // Timeout 0 means a single non-blocking fetch, so a frame counted by available() but not
          // fetched does not block here.
          if (radioDriver.waitForFrame (f, 0))
          {
            receivedFrames.put (f);
          }
        }
      }
    }
  }

  public synchronized void transmit (Frame frame) throws IOException
  {
    try
    {
      final RadioDriver radioDriver = this.radioDriver;
      try
      {
        radioDriver.tx ();
        rxBeforeTx ();
        radioDriver.transmitFrame (frame);
      }
      finally
      {
        // Always returns the driver to receive mode, also after a failed or interrupted transmit.
        radioDriver.rx ();
      }
    }
    catch (InterruptedException e)
    {
      throw new InterruptedIOException ();
    }
    catch (RadioDriverException e)
    {
      throw new IOException (e);
    }
  }

  public void receive (Frame frame) throws IOException
  {
    try
    {
      Frame f;
      // try to retrieve Frame from buffer
      synchronized (receivedFrames)
      {
        // Buffered frames drained by rxBeforeTx are served first, keeping their arrival order.
        f = receivedFrames.remove ();

        if (f != null)
        {
          frame.copyFrom (f);
          return;
        }

        // Marks this thread as waiting on the driver so rxBeforeTx does not consume the frame it
        // waits for.
        receiverCounter++;
      }

      // if no Frame was in the buffer wait for one
      try
      {
        if (!radioDriver.waitForFrame (frame, receiveTimeout))
        {
          throw new TimeoutException ();
        }
      }
      finally
      {
        synchronized (receivedFrames)
        {
          receiverCounter--;
          // Wakes a transmit blocked in rxBeforeTx whether or not a frame arrived or the wait
          // timed out.
          receivedFrames.notify ();
        }
      }
    }
    catch (RadioDriverException e)
    {
      throw new IOException (e);
    }
  }
}
