/*
 * Formats server timestamps for display. friendly_time parses the text, counts calendar days
 * between then and now through startOfDay, and picks a relative Chinese phrase or a plain date;
 * getStringDateShort formats today. Each call builds its own SimpleDateFormat, so no formatter is
 * shared between threads.
 */
package com.lorlevio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for server times, which come as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
 */
public class MyDateUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * 友好时间：刚刚 / N分钟前 / N小时前 (same day) / 昨天 / 前天 / N天前 (up to 10 days), else
	 * "yyyy-MM-dd". Text that does not parse, null included, is returned unchanged.
	 */
	public static String friendly_time(String time) {
		Date date;
		try {
			// parse reads only the leading text it needs, so extra trailing characters are
			// accepted.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
		} catch (ParseException e) {
			return time;
		} catch (NullPointerException e) {
			return time;
		}
		long now = System.currentTimeMillis();
		// Calendar days between the two, counted from midnight; rounded for DST shifts.
		long days = Math.round((double) (startOfDay(now) - startOfDay(date.getTime())) / DAY);
		if (days == 0) {
			// A time later today gives a negative diff and so "刚刚".
			long diff = now - date.getTime();
			if (diff < MINUTE)
				return "刚刚";
			if (diff < HOUR)
				return (diff / MINUTE) + "分钟前";
			// Example: posted at 09:10, now 11:05 is 6900000 ms, which is 115 minutes, so the
			// result is "1小时前".
			return (diff / HOUR) + "小时前";
		}
		if (days == 1)
			return "昨天";
		if (days == 2)
			return "前天";
		if (days > 2 && days <= 10)
			return days + "天前";
		// Older, or in the future.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * 今天的日期 "yyyy-MM-dd"; never null.
	 */
	public static String getStringDateShort() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	/**
	 * Midnight at the start of the given instant's day, in the default time zone; friendly_time
	 * subtracts two of these.
	 */
	private static long startOfDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
