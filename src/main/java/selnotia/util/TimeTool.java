/*
 * Turns Calendars, Dates and epoch-millisecond values into display text: "yyyy-MM-dd HH:mm", a
 * date only, or relative text such as 刚刚, N分钟前 and N小时前. It also parses that pattern back and
 * shifts or truncates dates. All results use the default time zone, through Calendar.getInstance
 * and the deprecated Date getters. The relative formatters compare against the clock at call time,
 * and once the gap reaches a day they fall back to longToStr, longToDateStr or an inline month-day
 * form. simpleInt supplies the two-digit padding, and the Calendar setters rely on default
 * leniency to roll overflowing fields into neighbouring months or years.
 */
package selnotia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeTool {
	/**
	 * Builds "yyyy-MM-dd HH:mm" in 24-hour time, adding 1 because Calendar.MONTH is zero-based.
	 * Month index 2, day 5 at 9:07 ends in "-03-05 09:07". Seconds and milliseconds are not
	 * written.
	 */
	public static String getTimeString(Calendar c){
		
		StringBuffer timeStr = new StringBuffer();
		
		int yyyy = c.get(Calendar.YEAR);
		int mm = c.get(Calendar.MONTH) + 1;
		int dd = c.get(Calendar.DAY_OF_MONTH);
		
		int hh = c.get(Calendar.HOUR_OF_DAY);
		int MM = c.get(Calendar.MINUTE);
		int ss = c.get(Calendar.SECOND);
		int ms = c.get(Calendar.MILLISECOND);
		
		
		timeStr.append(yyyy);
		timeStr.append("-");
		if(mm < 10) timeStr.append(0);
		timeStr.append(mm);
		timeStr.append("-");
		if(dd < 10) timeStr.append(0);
		timeStr.append(dd);
		
		timeStr.append(" ");
		if(hh < 10) timeStr.append(0);
		timeStr.append(hh);
		timeStr.append(":");
		
		if(MM < 10) timeStr.append(0);
		timeStr.append(MM);
		
		return timeStr.toString();
	}
	
	
	/**
	 * Uses the same layout as getTimeString but stops after the day, giving "yyyy-MM-dd".
	 */
	public static String getDateString(Calendar c){
		
		StringBuffer timeStr = new StringBuffer();
		
		int yyyy = c.get(Calendar.YEAR);
		int mm = c.get(Calendar.MONTH) + 1;
		int dd = c.get(Calendar.DAY_OF_MONTH);
		
		int hh = c.get(Calendar.HOUR_OF_DAY);
		int MM = c.get(Calendar.MINUTE);
		int ss = c.get(Calendar.SECOND);
		int ms = c.get(Calendar.MILLISECOND);
		
		
		timeStr.append(yyyy);
		timeStr.append("-");
		if(mm < 10) timeStr.append(0);
		timeStr.append(mm);
		timeStr.append("-");
		if(dd < 10) timeStr.append(0);
		timeStr.append(dd);
		
		return timeStr.toString();
	}
	
	
	/**
	 * time is epoch milliseconds and is read in the default time zone.
	 */
	public static String longToStr(long time){
		Calendar c = Calendar.getInstance();		
		c.setTimeInMillis(time);
		return getTimeString(c);
	}

	public static String longToDateStr(long time){
		Calendar c = Calendar.getInstance();		
		c.setTimeInMillis(time);
		return getDateString(c);
	}
	
	public static String getFriedlyTimeStr(long time){
		Calendar c = Calendar.getInstance();
		
		// Both instants are truncated to whole seconds before subtracting. A time in the future
		// gives a negative diff, which falls in the 刚刚 band.
		long now = c.getTimeInMillis()/1000;
		long diff = now - time/1000;
		
		
		long seconds = diff;
		long minutes = seconds/60;
		long hours = minutes/60;
		long days = hours/24;
		long months = days/30;
		long years = days/365;

		
		// For example, 150 s gives 2分钟前, 7200 s gives 2小时前, and 24 hours or more gives the plain
		// date.
		if(diff < 60) return "刚刚";
		if(minutes < 60) return minutes + "分钟前";
		if(hours < 24) return hours + "小时前";
		
		return longToDateStr(time);
	}

	
	/**
	 * Uses the same bands as getFriedlyTimeStr, but a day or more ago gives "MM-dd". When the year
	 * differs from the current one, a two-digit year and 年 come first, so a year ending in 09
	 * starts with "09年".
	 */
	public static String getFriedlyTimeStr3(long time){
		
		
		Calendar c = Calendar.getInstance();
		
		long now = c.getTimeInMillis()/1000;
		long diff = now - time/1000;
		
		
		long seconds = diff;
		long minutes = seconds/60;
		long hours = minutes/60;
		long days = hours/24;
		long months = days/30;
		long years = days/365;

		
		String strTime;
		if(diff < 60) strTime = "刚刚";
		else if(minutes < 60) strTime = "" + minutes + "分钟前";
		else if(hours < 24) strTime = "" + hours + "小时前";
		else{
	        Calendar c0 = Calendar.getInstance();		
        	c0.setTimeInMillis(time);
			StringBuffer timeStr = new StringBuffer();
			
			int yyyy = c0.get(Calendar.YEAR);
			int mm = c0.get(Calendar.MONTH) + 1;
			int dd = c0.get(Calendar.DAY_OF_MONTH);
						
			// The current year comes from a fresh Calendar, not from c, whose only use is the
			// elapsed time.
			if(Calendar.getInstance().get(Calendar.YEAR) != yyyy){
				yyyy = yyyy%100;
				if(yyyy < 10) timeStr.append(0);
				timeStr.append(yyyy);
				timeStr.append("年");
			}
			if(mm < 10) timeStr.append(0);
			timeStr.append(mm);
			timeStr.append("-");
			if(dd < 10) timeStr.append(0);
			timeStr.append(dd);
			strTime = timeStr.toString();
		}
		return strTime;
	}
	
	
	/**
	 * Uses the same bands as getFriedlyTimeStr, but falls back to the date and time from
	 * longToStr.
	 */
	public static String getFriedlyTimeStr2(long time){
		Calendar c = Calendar.getInstance();
		
		long now = c.getTimeInMillis()/1000;
		long diff = now - time/1000;
		
		
		long seconds = diff;
		long minutes = seconds/60;
		long hours = minutes/60;
		long days = hours/24;
		long months = days/30;
		long years = days/365;

		
		if(diff < 60) return "刚刚";
		if(minutes < 60) return minutes + "分钟前";
		if(hours < 24) return hours + "小时前";
		
		return longToStr(time);
	}
	
	public static String getSimpleTimeStr2(long time){
		Calendar c = Calendar.getInstance();		
		// now must be taken before setTimeInMillis moves c. getTime returns a new Date, so now
		// keeps the current instant.
		Date now = c.getTime();		
		
		c.setTimeInMillis(time);
		Date date = c.getTime();

		
		// The same calendar day, compared through dateToInt, gives "HH:mm". Any other day gives
		// the full longToStr form.
		return (dateToInt(now) == dateToInt(date)) ? (simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes())) : (longToStr(time));
	}
	

	public static String getSimpleTimeStr(long time){
		Calendar c = Calendar.getInstance();		
		Date now = c.getTime();		
		
		c.setTimeInMillis(time);
		Date date = c.getTime();
		
		// For other days the date comes first, then the time, padded as in longToStr.
		return (dateToInt(now) == dateToInt(date)) ? (simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes())) : (longToDateStr(time) + " " + simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes()));
	}
	
	//日期转为整数值
	public static int dateToInt(Date date){
		// Packs the date as yyyymmdd: month 3 day 5 adds 305 to year×10000, so a larger value is a
		// later day. Null gives 0.
		return date == null ? 0 :
			(date.getYear()+1900)*10000 + (date.getMonth()+1)*100 + date.getDate();
	}
	
	public final static Date strToDate(String strTime){
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		// Text that fails to parse prints a stack trace and returns null. parse reads from the
		// start and may leave trailing text unused.
		SimpleDateFormat formatter = new SimpleDateFormat   ( "yyyy-MM-dd HH:mm");  
    	Date date = null;
		try {
			date = formatter.parse(strTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public final static String dateToOnlyTimeStr(Date date){
		// date must not be null.
		return simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
	}

	
	public final static String dateToTimeStr(Date date){
		String time;
		try {
			// A null date gives the all-zero placeholder instead of failing.
			time = date == null ? "0000-00-00 00:00" : date2Str(date) + " " + simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
		} catch (Exception e) {
			e.printStackTrace();
			time = "0000-00-00 00:00";
		}
		return time;
	}
	

	
	//获取date的几天前
	public static Date getDateBefore(Date d, int day){
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// An out-of-range DATE relies on lenient normalisation: day 30 plus 5 in a 31-day month
		// lands on the 4th of the next month. A negative day moves the other way.
		now.set(Calendar.DATE, now.get(Calendar.DATE) - day);
		return now.getTime();
	}

	//获取date的几天后
	public static Date getDateAfter(Date d, int day){
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
		return now.getTime();
	}	
	
	//获取date的几月后
	public static Date getDateAfterMonth(Date d, int iMonth){
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// Unlike Calendar.add, set keeps the day of month, so day 31 moved into a 30-day month
		// spills into the first day of the month after.
		now.set(Calendar.MONTH, now.get(Calendar.MONTH) + iMonth);
		return now.getTime();
	}	
	

	//获取date的几年后
	public static Date getDateAfterYear(Date d, int iYear){
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		// A 29 February moved into a non-leap year normalises to 1 March.
		now.set(Calendar.YEAR, now.get(Calendar.YEAR) + iYear);
		return now.getTime();
	}	
	
    public final static String simpleInt(int iValue){
		// Pads single digits with a leading zero, so 7 gives "07". Values of 10 and above are
		// unchanged.
		return (iValue<10) ? ("0" + iValue) : (iValue + "");
	}
	
	public final static String date2Str(Date date){
		// Null gives "0000-00-00". Otherwise the deprecated getters are used, with the year offset
		// by 1900 and the month zero-based.
		return date == null ? "0000-00-00" :
			(date.getYear()+1900) + "-" + (simpleInt(date.getMonth()+1)) + "-" + (simpleInt(date.getDate()));
	}

	

	//获取当前日期的字符表示
    public final static String nowDate(){

		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);	
		Date date = cal.getTime();
		return (date.getYear()+1900) + "-" + (simpleInt(date.getMonth()+1)) + "-" + (simpleInt(date.getDate()));
    }

    //获取当前日期时间的字符表示
    public final static String nowTime(){
    	
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		Date date = cal.getTime();
		return (date.getYear()+1900) + "-" + (simpleInt(date.getMonth()+1)) + "-" + simpleInt(date.getDate()) + " " + simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes());
    }
    
	//获取当前周周一的日期的字符表示
    public final static String weekFirstDate(){
		
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// Monday is made the week start before DAY_OF_WEEK is set, so the Monday picked is the one
		// that opens the week holding today.
		cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
		Date date = cal.getTime();
		return (date.getYear()+1900) + "-" + (simpleInt(date.getMonth()+1)) + "-" + (simpleInt(date.getDate()));
	}
	
    
    /**
     * i is a Calendar day-of-week constant, from SUNDAY (1) to SATURDAY (7). It is resolved within
     * the current week using the Monday start set just before.
     */
    public final static String weekDate(int i){
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);	
		cal.set(Calendar.DAY_OF_WEEK,i);
		Date date = cal.getTime();
		return (date.getYear()+1900) + "-" + (simpleInt(date.getMonth()+1)) + "-" + (simpleInt(date.getDate()));
    }
    
    /**
     * Returns the current time as "HH:mm".
     */
    public final static String getNowTime(){
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		return (simpleInt(date.getHours()) + ":" + simpleInt(date.getMinutes()));
    }
	
    
    
    ///////////////////////////////////////////////////////////////////
    //获取时间工具
    ///////////////////////////////////////////////////////////////////
    //获取昨天
    public static Calendar getYesterday(){
    	Calendar cal = Calendar.getInstance();
    	// On day 1, subtracting one rolls back into the previous month through leniency. HOUR is
    	// the 12-hour field, so it is paired with AM_PM 0 to reach midnight. Milliseconds keep
    	// their current value.
    	cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 1);
    	cal.set(Calendar.HOUR, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.AM_PM, 0);
    	return cal;
    }
    
    //获取今天
    public static Calendar getToday(){
    	Calendar cal = Calendar.getInstance();
    	// Applies the same start-of-day reset as getYesterday to the current day.
    	cal.set(Calendar.HOUR, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.AM_PM, 0);

    	return cal;
    }
    
    
    //获取周一
    public static Calendar getMonday(){
    	Calendar cal = Calendar.getInstance();
    	cal.setFirstDayOfWeek(Calendar.MONDAY);
    	// Moves to this week's Monday as weekFirstDate does, then resets to midnight the same way
    	// getToday does.
    	cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
    	cal.set(Calendar.HOUR, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.AM_PM, 0);

    	return cal;
    }
}
