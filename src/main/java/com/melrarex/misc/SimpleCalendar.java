package com.melrarex.misc;

/**
 * Simple calendar for date conversion without timezone support.
 */
public class SimpleCalendar {
    
    public final static int DAY_SUN = 1;
    public final static int DAY_MON = 2;
    public final static int DAY_TUE = 3;
    public final static int DAY_WED = 4;
    public final static int DAY_THU = 5;
    public final static int DAY_FRI = 6;
    public final static int DAY_SAT = 7;

    public final static int MONTH_JAN = 1;
    public final static int MONTH_FEB = 2;
    public final static int MONTH_MAR = 3;
    public final static int MONTH_APR = 4;
    public final static int MONTH_MAY = 5;
    public final static int MONTH_JUN = 6;
    public final static int MONTH_JUL = 7;
    public final static int MONTH_AUG = 8;
    public final static int MONTH_SEP = 9;
    public final static int MONTH_OCT = 10;
    public final static int MONTH_NOV = 11;
    public final static int MONTH_DEC = 12;
    

    public final static int FIELD_YEAR = 0;
    public final static int FIELD_MONTH = 1;
    public final static int FIELD_DAY_OF_MONTH = 2;
    public final static int FIELD_DAY_OF_WEEK = 3;
    public final static int FIELD_HOUR = 4;
    public final static int FIELD_MINUTE = 5;
    public final static int FIELD_SECONDS = 6;
    public final static int FIELD_MILLIS = 7;
    public final static int FIELD_COUNT = 8; 
    
    /**
     * Fields are shorts; setters truncate ints to 16 bits without any range check.
     */
    protected short[] fields = new short[FIELD_COUNT];
    
    public SimpleCalendar(){
        // The defaults are the epoch, 1970-01-01, which was a Thursday.
        fields[FIELD_YEAR] = 1970;
        fields[FIELD_MONTH] = 1;
        fields[FIELD_DAY_OF_MONTH] = 1;
        fields[FIELD_DAY_OF_WEEK] = DAY_THU;
    }
    
    public SimpleCalendar(long timeMillis){
        setTimeMillis(timeMillis);
    }
    
    public SimpleCalendar(boolean useCurrentTime){
        this();
        if (useCurrentTime) {
            setTimeMillis(System.currentTimeMillis());
        }
    }
    
    public SimpleCalendar(int year, int month, int dayOfMonth){
        setDateFields(year, month, dayOfMonth);
    }

    public SimpleCalendar(int year, int month, int dayOfMonth, int hour, int minute, int seconds, int millis){
        setDateFields(year, month, dayOfMonth);
        setTimeFields(hour, minute, seconds, millis);
    }
    
    public static boolean isLeapYear(int year){
        return (year % 4 == 0) && (year % 100 != 0 || (year % 400 == 0));
    }
    
    /**
     * Returns the internal array which stores the date and time fields.
     * 
     * @return fields
     */
    public short[] getFields(){
        return fields;
    }
    
    /**
     * Returns the value of a field.
     * 
     * @param field field index
     * @return field value
     */
    public int getField(int field){
        return fields[field];
    }
    
    /**
     * Set the value of a field.
     * 
     * @param field field index
     * @param value field value
     */
    public void setField(int field, int value){
        fields[field] = (short) value;
    }
    
    /**
     * Set the date fields (year, month, day of month, day of week). The day of
     * week is computed automatically.
     * 
     * @param year year
     * @param month month (1-12)
     * @param dayOfMonth day of month
     */
    public void setDateFields(int year, int month, int dayOfMonth){
        fields[FIELD_YEAR] = (short) year;
        fields[FIELD_MONTH] = (short) month;
        fields[FIELD_DAY_OF_MONTH] = (short) dayOfMonth;
        fields[FIELD_DAY_OF_WEEK] = (short) computeDayOfWeek(year, month, dayOfMonth);
    }
    
    /**
     * Set the date fields (year, month, day of month, day of week).
     * 
     * @param year year
     * @param month month (1-12)
     * @param dayOfMonth day of month
     * @param dayOfWeek day of week
     */
    public void setDateFields(int year, int month, int dayOfMonth, int dayOfWeek){
        fields[FIELD_YEAR] = (short) year;
        fields[FIELD_MONTH] = (short) month;
        fields[FIELD_DAY_OF_MONTH] = (short) dayOfMonth;
        fields[FIELD_DAY_OF_WEEK] = (short) dayOfWeek;
    }
    
    /**
     * Set the time fields (hour, minutes, seconds, millis).
     * 
     * @param hour hour
     * @param minute minute
     * @param seconds seconds
     * @param millis milliseconds
     */
    public void setTimeFields(int hour, int minute, int seconds, int millis){
        fields[FIELD_HOUR] = (short) hour;
        fields[FIELD_MINUTE] = (short) minute;
        fields[FIELD_SECONDS] = (short) seconds;
        fields[FIELD_MILLIS] = (short) millis;
    }
    
    /**
     * These are the cumulative days before each month in a non-leap year; index month-1.
     */
    protected static short[] numDays = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
    
    public long getTimeMillis(){
        // Find number of leap days before this year since 1970
        int leapDays = leapYearsBefore(fields[FIELD_YEAR]) - leapYearsBefore(1970);
        boolean isLeapYear = isLeapYear(fields[FIELD_YEAR]);
        long time = fields[FIELD_SECONDS] + fields[FIELD_MINUTE] * 60 + fields[FIELD_HOUR] * 60 * 60;
        long d = (fields[FIELD_YEAR] - 1970) * 365 + numDays[fields[FIELD_MONTH] - 1] + (fields[FIELD_DAY_OF_MONTH] - 1);
        if (isLeapYear && fields[FIELD_MONTH] > 2) {
            ++d;
        }
        d = (d + leapDays);
        // The 1000l literals force long arithmetic; otherwise the day product would overflow int
        // after about 24 days.
        return 1000l * time + fields[FIELD_MILLIS] + 1000l * 60l * 60l * 24l * d;
    }
    
    private static int leapYearsBefore(int year){
        // Shift by whole 400-year cycles (97 leap years each) so the divisions see a non-negative
        // value
        int y = year - 1 + 400 * 100;
        return y / 4 - y / 100 + y / 400 - 97 * 100;
    }
    
    public void setTimeMillis(long timeMillis){
        long rest = timeMillis;
        // For negative timeMillis the remainders are negative, so the time fields are only valid
        // for times at or after the epoch.
        int millis = (int)(rest % 1000); rest = rest / 1000;
        int seconds = (int)(rest % 60); rest = rest / 60;
        int minutes = (int)(rest % 60); rest = rest / 60;
        int hours = (int)(rest % 24);
        
        int days = (int)(timeMillis / 1000 / 60 / 60 / 24);
        
        // Convert the day count to a civil date via the Julian day number
        // (2440588 is the Julian day number of 1970-01-01)
        int n = 4 * (days + 2440588 - 1721119) - 1;
        int centuries = n / 146097;
        int y = 4 * ((n - 146097 * centuries) / 4) + 3;
        int yearOfCentury = y / 1461;
        int m = 5 * ((y - 1461 * yearOfCentury + 4) / 4) - 3;
        int monthIndex = m / 153;
        int day = (m - 153 * monthIndex + 5) / 5;
        int year = 100 * centuries + yearOfCentury;
        
        // month index counts from March
        int month;
        if (monthIndex < 10) {
            month = monthIndex + 3;
        } else {
            month = monthIndex - 9;
            year++;
        }
        int dayOfWeek = computeDayOfWeek(year, month, day);
        
        fields[FIELD_YEAR] = (short) year;
        fields[FIELD_MONTH] = (short) month;
        fields[FIELD_DAY_OF_MONTH] = (short) day;
        fields[FIELD_DAY_OF_WEEK] = (short) dayOfWeek;
        fields[FIELD_HOUR] = (short) hours;
        fields[FIELD_MINUTE] = (short) minutes;
        fields[FIELD_SECONDS] = (short) seconds;
        fields[FIELD_MILLIS] = (short) millis;
    }
    
    protected static int[] dayOfWeekVals = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
    
    public static int computeDayOfWeek(int year, int month, int dayOfTheMonth){
        int y = year - (month < 3 ? 1 : 0);
        // The table holds per-month offsets. Counting a January or February date in the prior year
        // puts the leap day after it. The result is 1=Sunday .. 7=Saturday, matching DAY_*.
        return (((y + y / 4 - y / 100 + y / 400 + dayOfWeekVals[month - 1] + dayOfTheMonth) % 7) + 1);
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(fields[FIELD_YEAR]);
        sb.append('-');
        sb.append(fields[FIELD_MONTH]);
        sb.append('-');
        sb.append(fields[FIELD_DAY_OF_MONTH]);
        sb.append(' ');
        sb.append(fields[FIELD_DAY_OF_WEEK]);
        sb.append(' ');
        sb.append(fields[FIELD_HOUR]);
        sb.append(':');
        sb.append(fields[FIELD_MINUTE]);
        sb.append(':');
        sb.append(fields[FIELD_SECONDS]);
        sb.append('.');
        sb.append(fields[FIELD_MILLIS]);
        return sb.toString();
    }
}
