/*
 * Date, time and duration helpers built on Calendar and SimpleDateFormat, all working in the
 * device's default time zone unless a method names GMT or UTC. The pattern formats are held as
 * static instances. The YMD, YMDHMSS and GMT getters hand out clones, while the HM, HMS and report
 * getters return the shared instance itself after resetting its zone. The duration helpers split a
 * second count into hours, minutes and seconds, and the offset helpers report zone offsets in
 * seconds.
 */
package com.pelnenor.commonutils.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * 86399, the last second of a day.
     */
    public static final int DAY_SECONDS_M1 = 24 * 60 * 60 - 1;
    public static final int DAY_SECONDS = 24 * 60 * 60;
    /**
     * 86,400,000, which still fits in an int.
     */
    public static final int DAY_MILLI_SECONDS = 24 * 60 * 60 * 1000;
    public static final String YMDHMSS_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";
    /**
     * Read once when the class loads, so it keeps the offset, including any daylight saving, in
     * force at that moment; getTimeZoneSeconds reads it again on each call.
     */
    public static final int TIMEZONE_SECS = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;

    private static final SimpleDateFormat YMDHMSS_FORMAT = new SimpleDateFormat(YMDHMSS_FORMAT_STRING, Locale.US);
    private static final SimpleDateFormat YMDHMSS_FORMAT_GMT = new SimpleDateFormat(YMDHMSS_FORMAT_STRING, Locale.US);
    private static final SimpleDateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat HM_FORMAT = new SimpleDateFormat("HH:mm",Locale.US);
    private static final SimpleDateFormat HMS_FORMAT = new SimpleDateFormat("HH:mm:ss");

    private static final SimpleDateFormat YMD_FORMAT_REPORT = new SimpleDateFormat("yy-MM-dd", Locale.US);
    private static final SimpleDateFormat MD_FORMAT_REPORT = new SimpleDateFormat("MMM-dd", Locale.US);
    static {
        // Only the GMT template is given a fixed zone here; the getters set zones on each call.
        YMDHMSS_FORMAT_GMT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static Date addDays(Date date, int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }

    /**
     * time is in seconds, and a null date returns null rather than throwing.
     */
    public static Date addTime(Date date, int time) {
        if(date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, time);
        return cal.getTime();
    }

    /**
     * Local midnight of date plus time seconds. Example: 34200 gives 09:30 on a day with no
     * daylight saving change.
     */
    public static Date combineDateAndTime(Date date, int time) {
        Calendar cal = Calendar.getInstance();
        date = getZeroDay(date);
        cal.setTime(date);
        cal.add(Calendar.SECOND, time);
        return cal.getTime();
    }

    public static int getDSTSavings() {
        return TimeZone.getDefault().getDSTSavings() / 1000;
    }


    public static int getDaysBetween(Date date, Date date1) {
        date = getZeroDay(date);
        date1 = getZeroDay(date1);
        // Rounded, as a day across a daylight saving change is an hour shorter or longer.
        return (int) Math.round((date1.getTime() - date.getTime()) / (double) DAY_MILLI_SECONDS);
    }

    public static long getEventTimeLocalMillis(long deviceDate, long eventTimeSeconds) {
        return deviceDate + eventTimeSeconds * 1000;
    }

    /**
     * Hours are not wrapped at 24. Example: 3725 gives "01:02:05" and 90000 gives "25:00:00".
     */
    public static String getFormattedTime(Long currentSeconds) {
        if(currentSeconds == null) {
            return "";
        }
        int hrs = (int) (currentSeconds / 3600);
        int min = (int) ((currentSeconds % 3600) / 60);
        int sec = (int) (currentSeconds % 60);
        return String.format(Locale.US, "%02d:%02d:%02d", hrs, min, sec);
    }

    public static SimpleDateFormat getHMFormat() {
        // Returns the shared instance, not a copy, so every caller works on the same object.
        HM_FORMAT.setTimeZone(TimeZone.getDefault());
        return HM_FORMAT;
    }

    public static SimpleDateFormat getHMSFormat() {
        HMS_FORMAT.setTimeZone(TimeZone.getDefault());
        return HMS_FORMAT;
    }

    /**
     * Example: 3725 gives "1 Hour, 2 Mins", 7260 gives "2 Hrs, 1 Mins", and 300 gives "5 Mins",
     * with no hour part.
     */
    public static String getHourMinFormat(long totalSeconds) {
        int[] hourMinSec = getSecondsToHourMinSec((int) totalSeconds);
        String hours = "";
        if(hourMinSec[0] == 0) {
            hours = null;
        } else if(hourMinSec[0] == 1) {
            hours = "1 Hour";
        } else {
            hours = String.format(Locale.US, "%d Hrs", hourMinSec[0]);
        }
        String returnString = hours;
        if(hours == null) {
            returnString = String.format(Locale.US, "%d Mins", hourMinSec[1]);
        } else {
            returnString = String.format(Locale.US, "%s, %d Mins", hours, hourMinSec[1]);
        }
        return returnString;
    }

    /**
     * Minutes are not zero-padded. Example: 3900 gives "1:5 Hrs".
     */
    public static String getHourMinNumberFormat(long totalSeconds) {
        int[] hourMinSec = getSecondsToHourMinSec((int) totalSeconds);
        String hours = "";
        if(hourMinSec[0] == 0) {
            hours = "0";
        } else {
            hours = String.valueOf(hourMinSec[0]);
        }
        return String.format(Locale.US, "%s:%s Hrs", hours, hourMinSec[1]);
    }

    public static SimpleDateFormat getMDReportFormat() {
        MD_FORMAT_REPORT.setTimeZone(TimeZone.getDefault());
        return MD_FORMAT_REPORT;
    }

    public static int[] getSecondsToHourMinSec(int currentSeconds) {
        int[] retVal = new int[3];
        retVal[0] = currentSeconds / 3600; //hour
        retVal[1] = (currentSeconds % 3600) / 60; // min
        retVal[2] = currentSeconds % 60; // sec
        return retVal;
    }

    /**
     * Seconds are dropped. Example: 3725 gives "01:02".
     */
    public static String getSecondsToTimeFormat(int currentSeconds) {
        int hours = currentSeconds / 3600;
        int minutes = (currentSeconds % 3600) / 60;
        String returnVal = String.format(Locale.US,"%02d:%02d", hours, minutes);
        return returnVal;
    }

    public static String getSecondstoDateTimeFormat(int currentSeconds) {
        // The 1000L multiplier makes the product a long, so large second counts do not overflow
        // int. Example: 86400 gives "1970-01-02 00:00:00" in UTC.
        Date date = new Date(currentSeconds * 1000L);
        DateFormat formatter = new SimpleDateFormat(YMDHMSS_FORMAT_STRING, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String retVal = formatter.format(date);
        return retVal;
    }

    public static int getTimeZone() {
        // The raw offset leaves out daylight saving, unlike getTimeZoneSeconds.
        return TimeZone.getDefault().getRawOffset() / 1000;
    }

    public static int getTimeZoneSeconds() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
    }

    public static SimpleDateFormat getYMDFormat() {
        // A copy for each call: one SimpleDateFormat must not be used by two threads at once.
        SimpleDateFormat format = (SimpleDateFormat) YMD_FORMAT.clone();
        format.setTimeZone(TimeZone.getDefault());
        return format;
    }

    public static SimpleDateFormat getYMDHMSSFormat() {
        // A copy for each call: one SimpleDateFormat must not be used by two threads at once.
        SimpleDateFormat format = (SimpleDateFormat) YMDHMSS_FORMAT.clone();
        format.setTimeZone(TimeZone.getDefault());
        return format;
    }

    public static SimpleDateFormat getYMDHMSSGMTFormat() {
        // A copy for each call: one SimpleDateFormat must not be used by two threads at once.
        SimpleDateFormat format = (SimpleDateFormat) YMDHMSS_FORMAT_GMT.clone();
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static SimpleDateFormat getYMDReportFormat() {
        YMD_FORMAT_REPORT.setTimeZone(TimeZone.getDefault());
        return YMD_FORMAT_REPORT;
    }

    /**
     * Midnight of the same calendar day in the default zone.
     */
    public static Date getZeroDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.MINUTE,0);
        return cal.getTime();
    }
}
