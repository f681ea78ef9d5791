package com.melrarex.vm;

/**
 * This class enables access to an implementation-specific view of time.
 */
public final class Time
{
  public static native long currentTimeMillis();
  
  /**
   * Sets the current time in milliseconds.
   * @param timeMillis Time value.
   */
  public static native void setCurrentTimeMillis(long timeMillis);

  /**
   * The millisecond clock with no stated base, unlike currentTimeMillis, which
   * setCurrentTimeMillis can change.
   */
  public static native long millis();
  
  /** Gets the current implementation-specific time in microseconds.
   * @return the current time in microseconds
   */
  public static native long micros();
  
  /** Gets the current implementation-specific time in nanoseconds.
   * @return the current time in nanoseconds
   */
  public static native long nanos();
}
