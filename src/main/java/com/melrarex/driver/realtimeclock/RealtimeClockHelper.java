/*
 * Converts between packed two-digit BCD and binary: 0x59 becomes 59 and back.
 */
package com.melrarex.driver.realtimeclock;

public class RealtimeClockHelper {

  public static int bcd2bin(int b) {
    b = b & 0xFF;
    return (b & 0xF) + (((b >> 4) & 0xF) * 10);
  }

  public static int bin2bcd(int b) {
    b = b & 0xFF;
    return ((b / 10) << 4) + (b % 10);
  }

}
