/*
 * Holds a time window as a begin and an end value in milliseconds plus an integer level, with -1
 * meaning no level was given. The hour, minute, formatting and duration methods read begin and end
 * as offsets from midnight. describeDates reads them as epoch timestamps instead. toString writes
 * "begin,end,level" and parse reads that same form back, so instances can be stored as a single
 * string.
 */
package com.evmerel.updater.smartinstall;

import android.text.format.DateFormat;

import com.evmerel.updater.utils.LogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IdleTime {
    /**
     * Milliseconds. The time-of-day methods read this as an offset from midnight, while
     * describeDates and the plan stored by SmartInstallUtils use an absolute epoch timestamp.
     */
    private long begin;
    private long end;
    /**
     * -1 is kept when no level is supplied, including the two shorter constructors.
     */
    private int level = -1;
    private static final String TAG = "Updater/usage/IdleTime";

    public IdleTime(long begin, long end, int level) {
        this.begin = begin;
        this.end = end;
        this.level = level;
    }

    public IdleTime() {
        this(0, 0);
    }

    public IdleTime(long begin, long end) {
        this(begin, end, -1);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    public int getBeginHour() {
        // Whole hours in the value, e.g. 81,000,000 ms gives 22; an epoch timestamp would give a
        // very large count rather than an hour of day.
        return (int)(begin / (60 * 60 * 1000));
    }

    public int getBeginMinute() {
        // Seconds within the current hour divided into minutes, e.g. 81,000,000 ms is 81,000 s,
        // 81,000 % 3600 = 1800, 1800 / 60 = 30.
        return (int)((begin / 1000) % 3600 / 60);
    }

    public int getEndHour() {
        return (int)(end / (60 * 60 * 1000));
    }

    public int getEndMinute() {
        return (int)((end / 1000) % 3600 / 60);
    }

    /**
     * Format the begin or end time as hour and minute for the default locale.
     * @param start format the begin time if true, else the end time.
     */
    public String formatTime(boolean start) {
        // A calendar for the current date with only hour and minute replaced, so seconds and the
        // date itself come from now and do not affect the "Hm" output.
        Locale locale = Locale.getDefault();

        Calendar c = Calendar.getInstance(locale);
        if (start) {
            c.set(Calendar.HOUR_OF_DAY, getBeginHour());
            c.set(Calendar.MINUTE, getBeginMinute());
        } else {
            c.set(Calendar.HOUR_OF_DAY, getEndHour());
            c.set(Calendar.MINUTE, getEndMinute());
        }

        // The best "Hm" pattern for the locale chooses between 24-hour and localized 12-hour
        // output.
        return (String) DateFormat.format(DateFormat.getBestDateTimePattern(locale, "Hm"), c);
    }

    public long getDuration() {
        // A window that crosses midnight wraps through one day, e.g. begin 82,800,000 (23:00) and
        // end 18,000,000 (05:00) give 86,400,000 - 82,800,000 + 18,000,000 = 21,600,000 ms, six
        // hours.
        return getEnd() >= getBegin() ? getEnd() - getBegin() :
                24 * 60 * 60 * 1000 - getBegin() + getEnd();
    }

    /**
     * Check if input idle time is equal or not.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so a null argument returns false here.
        if (!(o instanceof IdleTime)) {
            return false;
        }

        IdleTime t = (IdleTime)o;
        if (begin != t.begin) {
            return false;
        }
        if (end != t.end) {
            return false;
        }

        if (level != t.level) {
            return false;
        }

        return true;
    }

    /**
     * Dump idle timer to string.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The comma-separated order here must match the field order parse expects.
        builder.append(begin);
        builder.append(",");
        builder.append(end);
        builder.append(",");
        builder.append(level);
        return builder.toString();
    }

    /**
     * Parse string to idle timer.
     * @param content String
     */
    public static IdleTime parse(String content) {
        // Input that does not split into exactly three fields, such as the "unknown" default used
        // by SmartInstallUtils, returns null.
        String[] splitStr = content.split(",");

        if (splitStr.length == 3) {
            IdleTime idleTime = null;
            try {
                idleTime = new IdleTime(Long.parseLong(splitStr[0]),
                        Long.parseLong(splitStr[1]));
                // If only the level fails to parse, the object built above is still returned with
                // level -1; if begin or end fails, null is returned.
                idleTime.setLevel(Integer.parseInt(splitStr[2]));
            } catch (NumberFormatException e) {
                LogUtils.i(TAG, "NumberFormatException! Content : " + content);
            }
            return idleTime;
        } else {
            return null;
        }
    }

    public String describeHourMinute() {
        StringBuilder sb = new StringBuilder();
        sb.append("begin at ");
        sb.append(this.getBeginHour());
        sb.append(":");
        sb.append(this.getBeginMinute());
        sb.append(", end at ");
        sb.append(this.getEndHour());
        sb.append(":");
        sb.append(this.getEndMinute());
        return sb.toString();
    }

    public String describeDates() {
        StringBuilder sb = new StringBuilder();
        Calendar c = Calendar.getInstance();
        // Treats begin and end as epoch timestamps, which only gives sensible dates for absolute
        // windows such as the one SmartInstallUtils stores.
        c.setTimeInMillis(this.getBegin());
        Date begin = c.getTime();

        c.setTimeInMillis(this.getEnd());
        Date end = c.getTime();

        sb.append("begin at ");
        sb.append(begin);
        sb.append(", end at ");
        sb.append(end);
        return sb.toString();
    }
}
