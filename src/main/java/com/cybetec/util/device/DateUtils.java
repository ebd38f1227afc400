/*
 * Date helpers that use the device's default calendar and time zone, and compare dates by the
 * midnight that starts their day.
 */
package com.cybetec.util.device;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils
{
    // calendar days from 'from' to 'date': 0 on the same day, negative for a date before it
    public static int daysBetween(Date date, Date from)
    {
        // Adding 12 hours before truncating to days absorbs a 23- or 25-hour day at a
        // daylight-saving change: 23 hours plus 12 is 35, which is still 1 day, where plain
        // truncation would give 0.
        return (int) TimeUnit.MILLISECONDS.toDays(startOfDay(date) - startOfDay(from) + TimeUnit.HOURS.toMillis(12));
    }

    // minutes since midnight
    public static int getMinutes(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    public static boolean isToday(Date date)
    {
        return date != null && startOfDay(date) == startOfDay(new Date());
    }

    private static long startOfDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
