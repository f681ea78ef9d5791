/*
 * Contract for a calendar clock device: open, close and status queries, plus loading and storing
 * date-time fields through a short array.
 */
package com.melrarex.driver.realtimeclock;

import com.melrarex.driver.DeviceDriver;

public interface RealtimeClock extends DeviceDriver {

  /**
   * Days of the week are numbered from 1 for Sunday to 7 for Saturday.
   */
  public static final int DAY_SUN = 1;
  public static final int DAY_MON = 2;
  public static final int DAY_TUE = 3;
  public static final int DAY_WED = 4;
  public static final int DAY_THU = 5;
  public static final int DAY_FRI = 6;
  public static final int DAY_SAT = 7;

  /**
   * Months are one-based: January is 1 and December is 12.
   */
  public static final int MONTH_JAN = 1;
  public static final int MONTH_FEB = 2;
  public static final int MONTH_MAR = 3;
  public static final int MONTH_APR = 4;
  public static final int MONTH_MAY = 5;
  public static final int MONTH_JUN = 6;
  public static final int MONTH_JUL = 7;
  public static final int MONTH_AUG = 8;
  public static final int MONTH_SEP = 9;
  public static final int MONTH_OCT = 10;
  public static final int MONTH_NOV = 11;
  public static final int MONTH_DEC = 12;

  /**
   * Indexes into the short array of loadValues and storeValues; FIELD_COUNT, 8, is the minimum
   * array length, so FIELD_MILLIS at 7 is the last slot.
   */
  public static final int FIELD_YEAR = 0;
  public static final int FIELD_MONTH = 1;
  public static final int FIELD_DAY_OF_MONTH = 2;
  public static final int FIELD_DAY_OF_WEEK = 3;
  public static final int FIELD_HOUR = 4;
  public static final int FIELD_MINUTE = 5;
  public static final int FIELD_SECONDS = 6;
  public static final int FIELD_MILLIS = 7;
  public static final int FIELD_COUNT = 8;

  public void open() throws RealtimeClockException;

  public boolean isOpened() throws RealtimeClockException;

  public void close() throws RealtimeClockException;

  public boolean isDataValid() throws RealtimeClockException;

  public void loadValues(short values[]) throws RealtimeClockException;

  public void storeValues(short values[]) throws RealtimeClockException;

}
