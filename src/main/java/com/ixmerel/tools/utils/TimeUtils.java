/*
 * Formats millisecond timestamps as relative phrases or as dates, taking every label from string
 * resources that ResouceIdUtils looks up by name. getFriedlyTimeStr picks a bucket from the
 * timestamp's age and falls back to longToDateStr, which formats through getDateString.
 */
package com.ixmerel.tools.utils;

import android.content.Context;

import java.util.Calendar;

public class TimeUtils {

	/**
	 * 将毫秒时间戳转换成友好的提示语：一分钟内、几分钟前、几小时前，超过一天则显示日期
	 */
	public static String getFriedlyTimeStr(Context context, long time) {
		Calendar c = Calendar.getInstance();
		// 转换成秒
		long newTime = c.getTimeInMillis() / 1000;
		long t = time;
		time /= 1000;
		// Both times are truncated to whole seconds before subtracting. A future time gives a
		// negative difference and so the "current" label. For example, 7,500 seconds gives 125
		// minutes and 2 hours, so the hours label is used.
		long seconds = newTime - time;// 相差多少时间，以秒为单位
		long minutes = seconds / 60;
		long hours = minutes / 60;

		if (seconds < 60) {
			return context.getString(ResouceIdUtils.getStringId(context, "w_time_current"));
		}

		if (minutes < 60) {

			return minutes + context.getString(ResouceIdUtils.getStringId(context, "w_time_minute_ago"));

		}

		if (hours < 24) {
			return hours + context.getString(ResouceIdUtils.getStringId(context, "w_time_hour_ago"));
		}

		// 时间差距太大，则按日期显示
		return longToDateStr(context, t);
	}

	/**
	 * 将毫秒时间转换成可阅读的日期形式
	 */
	public static String longToDateStr(Context context, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return getDateString(context, c);
	}

	public static String getDateString(Context context, Calendar c) {
		StringBuffer timeStr = new StringBuffer();
		int yyyy = c.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1.
		int mm = c.get(Calendar.MONTH) + 1;
		int dd = c.get(Calendar.DAY_OF_MONTH);
		int thisYy = Calendar.getInstance().get(Calendar.YEAR);
		// The year is shown only when it differs from the current year, as its last two digits
		// padded to two, so 2005 becomes 05.
		if (thisYy != yyyy) {
			yyyy = yyyy % 100;
			if (yyyy < 10) {
				timeStr.append(0);
			}
			timeStr.append(yyyy);
			timeStr.append(context.getString(ResouceIdUtils.getStringId(context, "w_time_year")));
		}
		// Month and day are likewise zero-padded to two digits.
		if (mm < 10) {
			timeStr.append(0);
		}
		timeStr.append(mm);
		timeStr.append(context.getString(ResouceIdUtils.getStringId(context, "w_time_month")));
		if (dd < 10) {
			timeStr.append(0);
		}
		timeStr.append(dd);
		timeStr.append(context.getString(ResouceIdUtils.getStringId(context, "w_time_day")));
		return timeStr.toString();
	}

}
