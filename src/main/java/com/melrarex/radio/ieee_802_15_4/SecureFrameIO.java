/*
 * Wraps another frame stream so that each outgoing frame is encrypted on a copy with a rising
 * counter value, and incoming frames keep being read until one decrypts.
 */
package com.melrarex.radio.ieee_802_15_4;

import java.io.IOException;

public class SecureFrameIO extends FilterFrameIO
{

  protected FrameSecurity frameSecurity;

  private int frameCounter;

  public SecureFrameIO (FrameIO frameIO, FrameSecurity frameSecurity)
  {
    super (frameIO);
    if (frameSecurity == null)
    {
      throw new IllegalArgumentException ();
    }
    this.frameSecurity = frameSecurity;
  }

  @Override
  public void transmit (Frame frame) throws IOException
  {
    // Encrypting a clone leaves the caller's frame unchanged.
    Frame secured = frame.clone ();
    frameSecurity.encrypt (secured, nextFrameCounter ());
    super.transmit (secured);
  }

  private synchronized int nextFrameCounter ()
  {
    // Post-increment, so the first frame gets counter 0.
    return frameCounter++;
  }

  /**
   * Blocks until a frame that can be decrypted and authenticated was
   * received.
   */
  @Override
  public void receive (Frame frame) throws IOException
  {
    do
    {
      super.receive (frame);
    }
    while (!frameSecurity.decrypt (frame));
  }
}
