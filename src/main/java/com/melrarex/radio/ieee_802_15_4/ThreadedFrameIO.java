/*
 * Puts two background threads between callers and a wrapped frame stream. transmit only queues a
 * frame; a sender thread takes frames from that queue and retries each one. A receiver thread
 * keeps reading frames into an input queue, and receive takes them from there. Each queue is
 * guarded by its own monitor, using wait and notify. start must run before close, because close
 * interrupts the threads that start creates.
 */
package com.melrarex.radio.ieee_802_15_4;

import com.melrarex.io.ErrorListener;
import com.melrarex.io.TimeoutException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Random;

public class ThreadedFrameIO extends FrameIO
{

  protected FrameIO frameIO;

  protected Queue<Frame> inputBuffer = new ArrayDeque<Frame> ();

  protected Queue<Frame> outputBuffer = new ArrayDeque<Frame> ();

  protected volatile ErrorListener<Frame> errorListener;

  /**
   * Counts retries after the first attempt, so 3 allows up to four transmit calls per frame.
   */
  protected volatile int maxFrameRetries = 3;

  /**
   * Zero or less means the receiver thread never waits for room in the input queue.
   */
  protected volatile int maxInputBufferSize;

  protected volatile boolean closed;

  protected Thread transmitter;

  protected Thread receiver;

  protected Random random = new Random ();

  public ThreadedFrameIO (FrameIO frameIO)
  {
    this.frameIO = frameIO;
  }

  public void setErrorListener (ErrorListener<Frame> errorListener)
  {
    this.errorListener = errorListener;
  }

  public void setMaxFrameRetries (int maxFrameRetries)
  {
    this.maxFrameRetries = maxFrameRetries;
  }

  public void setMaxInputBufferSize (int maxInputBufferSize)
  {
    this.maxInputBufferSize = maxInputBufferSize;
  }

  public int getInputBufferSize ()
  {
    synchronized (inputBuffer)
    {
      return inputBuffer.size ();
    }
  }

  public int getOutputBufferSize ()
  {
    synchronized (outputBuffer)
    {
      return outputBuffer.size ();
    }
  }

  @Override
  public void close () throws IOException
  {
    // Set before interrupting so the receiver loop sees closed and stops instead of reporting the
    // interruption as an error and looping; the transmitter is interrupted too so it stops waiting
    // for frames.
    closed = true;
    frameIO.close ();
    receiver.interrupt ();
    transmitter.interrupt ();
  }

  @Override
  public void flush ()
  {
    // Returns once the sender thread has taken every queued frame, which may be before the last
    // one is actually sent; it spins with yield instead of waiting.
    while (getOutputBufferSize () > 0)
    {
      Thread.yield ();
    }
  }

  @Override
  public void setReceiveTimeout (long receiveTimeout)
  {
    this.receiveTimeout = receiveTimeout;
  }

  @Override
  public int available () throws IOException
  {
    return frameIO.available () + getInputBufferSize ();
  }

  @Override
  public void transmit (Frame frame)
  {
    synchronized (outputBuffer)
    {
      // Wakes the sender thread if it is blocked on the empty queue.
      outputBuffer.add (frame);
      outputBuffer.notify ();
    }
  }

  @Override
  public void receive (Frame frame) throws IOException
  {
    Frame f;
    synchronized (inputBuffer)
    {
      if (inputBuffer.isEmpty ())
      {
        // A zero timeout makes receive non-blocking, so it fails at once when nothing is queued.
        if (receiveTimeout == 0)
        {
          throw new TimeoutException ();
        }
        try
        {
          // A negative timeout becomes wait(0), which has no limit. Only one wait is made, so a
          // wakeup that still finds the queue empty is reported as a timeout.
          inputBuffer.wait (receiveTimeout < 0 ? 0 : receiveTimeout);
          if (inputBuffer.isEmpty ())
          {
            throw new TimeoutException ();
          }
        }
        catch (InterruptedException e)
        {
          throw new InterruptedIOException ();
        }
      }
      f = inputBuffer.remove ();
    }
    // The copy is made outside the lock, so the receiver thread can keep adding frames.
    frame.copyFrom (f);
  }

  public void start ()
  {
    // start output thread
    transmitter = new Thread ()
    {
      @Override
      public void run ()
      {
        while (!closed)
        {
          Frame f;
          // get next frame to send
          synchronized (outputBuffer)
          {
            while (outputBuffer.isEmpty ())
            {
              try
              {
                outputBuffer.wait ();
              }
              catch (InterruptedException e)
              {
                // close interrupts this wait, which ends the sender thread.
                return;
              }
            }
            f = outputBuffer.remove ();
          }
          // retries sending the frame
          Exception exception = null;
          try
          {
            // i starts at -1 so the first attempt is not counted as a retry: with maxFrameRetries
            // 3, i runs -1, 0, 1, 2, giving four attempts.
            for (int i = -1; i < maxFrameRetries && !closed; i++)
            {
              try
              {
                frameIO.transmit (f);
                exception = null;
                break;
              }
              catch (IOException e)
              {
                exception = e;
              }
              // No pause follows the last attempt. With 3, random 3 to 12 ms sleeps follow only
              // the attempts at i = -1, 0 and 1.
              if (i + 1 < maxFrameRetries)
              {
                try
                {
                  Thread.sleep (3 + random.nextInt (10));
                }
                catch (InterruptedException e)
                {
                  // ignore
                }
              }
            }
          }
          catch (Exception e)
          {
            // Runtime failures from transmit are reported to the listener the same way as
            // IOExceptions.
            exception = e;
          }
          // handle exception
          if (exception != null && errorListener != null)
          {
            try
            {
              errorListener.transmitError (f, exception);
            }
            catch (Exception e)
            {
              // ignore
            }
          }
        }
      }
    };
    transmitter.start ();
    // start input thread
    receiver = new Thread ()
    {
      @Override
      public void run ()
      {
        while (!closed)
        {
          try
          {
            // wait until buffer not full
            if (maxInputBufferSize > 0)
            {
              // Reads the size without the lock and polls with yield until receive drains the
              // queue below the limit.
              while (inputBuffer.size () >= maxInputBufferSize)
              {
                if (closed)
                {
                  break;
                }
                Thread.yield ();
              }
            }
            if (closed)
            {
              break;
            }
            // A fresh Frame is needed for each read, because the queue stores the object itself.
            Frame f = new Frame ();
            // wait for next received frame
            frameIO.receive (f);
            synchronized (inputBuffer)
            {
              inputBuffer.add (f);
              inputBuffer.notify ();
            }
          }
          catch (Exception e)
          {
            // Any exception from the wrapped receive is reported, and the loop then tries again
            // unless closed is set.
            if (errorListener != null)
            {
              try
              {
                errorListener.receiveError (e);
              }
              catch (Exception te)
              {
                // ignore
              }
            }
          }
        }
      }
    };
    receiver.start ();
  }

}
