/*
 * Holds one point in time as a millisecond timestamp `ts` plus calendar fields decoded from it,
 * and formats it as a date, a time or relative day text. setEncodedTimestamp fills the fields from
 * a packed value, either passed in or obtained from the native decode_timestamp. getDate and
 * getTime decode lazily while `year` is still 0 and cache their strings per format flag, and reset
 * clears fields and caches together. The month names, the Today/Yesterday texts and the date-order
 * bit in Galvolia.instanceFlags are static, so every instance shares them.
 */
package com.galvolia.api;

import android.text.TextUtils;

public class GalvoliaDateTime {
    private static String relativeTodayText = "Today";
    private static String relativeYesterdayText = "Yesterday";
    /**
     * Index 0 is empty so that a month number from 1 to 12 indexes its name directly; setMonthName
     * replaces entries for every instance.
     */
    private static String[] monthNames = {
            "", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };
    public int wday = 0;
    public int sec = 0;
    public int min = 0;
    public int hour = 0;
    public int day = 0; /* 1-31 */
    public int month = 0;
    public int year = 0;
    protected int cachedWday = -1;
    public long ts = 0;
    private long dayBaseTime = 0;
    private boolean secureFlag = false;
    boolean timeWithSeconds = false;
    /**
     * The month-first setting that dateCache and relativeDateCache were built with; getDate
     * compares it with the requested order to decide whether a cached string can be reused.
     */
    boolean dateMonthFirst = false;
    private String dateCache = null;
    private String timeCache = null;
    private String relativeDateCache = null;

    public GalvoliaDateTime() {
        reset();
    }

    public static boolean is24HourTimeFormat() {
        // bit 2 of the instance flags is set for 12-hour time
        if (0 == (Galvolia.instanceFlags & 2))
            return true;

        return false;
    }

    public static boolean isMonthFirstDateFormat() {
        // bit 1 of the instance flags is set for day-first dates
        if (0 == (Galvolia.instanceFlags & 1))
            return true;

        return false;
    }

    public static void setDefaultDateFormat(boolean monthFirst) {
        // Clears bit 1 for month-first and sets it for day-first, which is the bit
        // isMonthFirstDateFormat reads.
        if (monthFirst) Galvolia.instanceFlags &= ~1;
        else Galvolia.instanceFlags |= 1;
    }


    public static void setDefaultRelativeDateText(String todayText, String yesterdayText) {
        relativeTodayText = todayText;
        relativeYesterdayText = yesterdayText;
    }

    /**
     * Accepts only months 1 to 12 and a non-empty name.
     */
    public static boolean setMonthName(int month, String name) {
        if(month <1 || month > 12) return false;

        if(TextUtils.isEmpty(name)) return false;
        monthNames[month] = name;
        return true;
    }


    public void reset() {
        dateCache = null;
        timeCache = null;
        relativeDateCache = null;

        ts = 0;
        cachedWday = -1;

        wday = 0;
        sec = 0;
        min = 0;
        hour = 0;
        day = 0; /* 1-31 */
        month = 0;
        year = 0;
        dayBaseTime = 0;
    }

    public String getDate(boolean monthFirst, String todayText, String yesterdayText, boolean relative) {

        // A cached string is reused only when it was built with the same month-first setting.
        if (relative && dateMonthFirst == monthFirst && relativeDateCache != null)
            return relativeDateCache;

        if (!relative && dateMonthFirst == monthFirst && dateCache != null)
            return dateCache;

        if (0 == ts)
            return "";

        // A year of 0 means the fields were never decoded, so they are decoded from ts now; a
        // failed decode gives "".
        if (0 == year) {
            if (!setTimestamp(ts))
                return "";
        }

        if (month < 1 || month > 12) {
            return "";
        }

        // Day texts win over numeric output: 0 days elapsed gives todayText and 1 gives
        // yesterdayText, unless that text is empty.
        int daysPassed = getDaysElapsed();
        if (0 == daysPassed && !TextUtils.isEmpty(todayText))
            return todayText;

        if (1 == daysPassed && !TextUtils.isEmpty(yesterdayText))
            return yesterdayText;

        // Both caches follow one order flag, so a change of order drops both.
        if (dateMonthFirst != monthFirst) {
            dateCache = null;
            relativeDateCache = null;
        }
        dateMonthFirst = monthFirst;

        // Example for month 3, day 7, year 2024: month-first gives "3/7/24" and day-first gives
        // "7/3/24", with the year reduced to its last two digits.
        if (relative) {
            if (monthFirst)
                relativeDateCache = String.format("%d/%d/%02d", month, day, year - 2000);
            else
                relativeDateCache = String.format("%d/%d/%02d", day, month, year - 2000);
            return relativeDateCache;
        }

        String monthName = monthNames[month];

        // For the same date, month-first gives "Mar 07, 2024" and day-first gives "07 Mar 2024".
        if (monthFirst)
            dateCache = String.format("%s %02d, %d", monthName, day, year);
        else
            dateCache = String.format("%02d %s %d", day, monthName, year);

        return dateCache;
    }

    public String getDate() {
        return getDate(isMonthFirstDateFormat(), relativeTodayText, relativeYesterdayText, false);
    }

    public String getDateInNaturalLanguage(int format) {
        if (0 == ts) return "";

        return Galvolia.getNativeApi().decode_lastseen(ts, format);
    }

    public String getDateInNaturalLanguage() {
        return getDateInNaturalLanguage(0);
    }


    public int getDaysElapsed() {
        if (0 == dayBaseTime) {
            // Subtracts the decoded time of day from ts, which leaves that day's midnight: for
            // 13:30:00 this subtracts 48,600,000 ms. The int product stays below 86,400,000, so it
            // cannot overflow.
            dayBaseTime = ts - (hour * 3600 + min * 60 + sec) * 1000;
        }

        // Counts whole days since that midnight, truncated: 36 hours after it gives 1. isToday and
        // isYesterday both read this value.
        return (int) ((Galvolia.getTimestamp() - dayBaseTime) / 86400000);
    }

    public String getMonthName() {
        if (month < 1 || month > 12)
            return null;

        return monthNames[month];
    }

    public String getNumericalDate() {
        return getDate(isMonthFirstDateFormat(), relativeTodayText, relativeYesterdayText, true);
    }

    public int getSecondsElapsed() {
        return (int) ((Galvolia.getTimestamp() - ts) / 1000);
    }

    public String getTime(boolean withSeconds) {

        // timeWithSeconds is recorded before ts is checked, so it reflects the last request and
        // decides whether timeCache can be reused.
        if (timeCache != null && timeWithSeconds == withSeconds)
            return timeCache;

        timeWithSeconds = withSeconds;

        if (0 == ts)
            return "";

        if (0 == year) {
            if (!setTimestamp(ts))
                return "";
        }

        if (hour > 23 || min > 59 || sec > 59)
            return "";

        if (withSeconds)
            timeCache = String.format("%02d:%02d:%02d", hour, min, sec);
        else
            timeCache = String.format("%02d:%02d", hour, min);

        return timeCache;
    }

    public boolean isToday() {
        return 0 == getDaysElapsed();
    }

    public boolean isValid() {
        if (0 == ts) return false;

        if (month < 1 || month > 12) return false;

        if (year <= 0) return false;

        return true;
    }

    public boolean isYesterday() {
        return 1 == getDaysElapsed();
    }

    public boolean setTimestamp(long timestamp) {
        return setEncodedTimestamp(timestamp, 0);
    }

    public boolean setEncodedTimestamp(long timestamp, long encoded) {
        // Setting the same positive timestamp again keeps the decoded fields and caches, once
        // decoded.
        if (timestamp > 0 && timestamp == ts && 0 != year)
            return true;

        // Any other call clears all fields and caches first, so a zero timestamp or a failed
        // decode leaves the instance empty with ts at 0.
        reset();

        if (0 == timestamp) {
            return false;
        }

        // An encoded value of 0 means none was supplied, so the native decoder is asked; a decoder
        // result of 0 counts as failure.
        if (0 == encoded)
            encoded = Galvolia.getNativeApi().decode_timestamp(timestamp);

        if (0 == encoded)
            return false;

        ts = timestamp;

        // one byte per field: wday at bit 0, then sec, min, hour, day, month and year-2000 from bit 16
        wday = (int) (encoded & 0xFF);
        sec = (int) ((encoded >> 16) & 0xFF);
        min = (int) ((encoded >> 24) & 0xFF);
        hour = (int) ((encoded >> 32) & 0xFF);
        day = (int) ((encoded >> 40) & 0xFF);
        month = (int) ((encoded >> 48) & 0xFF);
        // The top byte is an offset from 2000: a byte of 24 gives 2024.
        year = (int) (2000 + ((encoded >> 56) & 0xFF));

        if (year > 0)
            return true;

        return false;
    }


    public GalvoliaDateTime(long timestamp) {
        setTimestamp(timestamp);
    }


};
