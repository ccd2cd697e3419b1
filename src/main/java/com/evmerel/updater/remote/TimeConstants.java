/*
 * Millisecond constants for minute, hour, day and week; hourMillis is 3,600,000.
 */
package com.evmerel.updater.remote;

public final class TimeConstants {

        public static long minuteMillis = 1000 * 60;
        public static long minutesPerHour = 60;
        public static long hourMillis = minuteMillis * minutesPerHour;
        public static long dayMillis = hourMillis * 24;
        public static long weekMillis = dayMillis * 7;
}
