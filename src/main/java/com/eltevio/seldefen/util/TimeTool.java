/*
 * Formats and shifts dates in the JVM default time zone through Calendar and the deprecated Date
 * getters. Millisecond timestamps become a Calendar that is handed to getTimeString or
 * getDateString, which zero-pad each field by hand. The friendly variants first measure the gap to
 * the current clock and fall back to those formatters only once the gap reaches a day. Date
 * arithmetic relies on Calendar's lenient set, which rolls an overflowing field into the next
 * unit. The class has no fields, so calls share no state.
 */
package com.eltevio.seldefen.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeTool {
	
	/**
	 * 日期格式yyyy-MM-dd HH:mm
	 * @param c	需要格式化的日期时间
	 * @return	日期字符串
	 */
	public static String getTimeString(Calendar c)
	{
		// Seconds and milliseconds are read below but never appended, so 2016-03-05 09:07:42 gives
		// "2016-03-05 09:07".
		StringBuffer timeStr=new StringBuffer();
		int yyyy=c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so March reads as 2 and becomes 3.
		int mm=c.get(Calendar.MONTH)+1;
		int dd=c.get(Calendar.DAY_OF_MONTH);
		int hh=c.get(Calendar.HOUR_OF_DAY);
		int MM=c.get(Calendar.MINUTE);
		int ss=c.get(Calendar.SECOND);
		int SSS=c.get(Calendar.MILLISECOND);
		
		timeStr.append(yyyy);
		timeStr.append("-");
		if(mm<10){
			timeStr.append(0);
		}
		timeStr.append(mm);
		timeStr.append("-");
		if(dd<10){
			timeStr.append(0);
		}
		timeStr.append(dd);
		timeStr.append(" ");
		if(hh<10){
			timeStr.append(0);
		}
		timeStr.append(hh);
		timeStr.append(":");
		if(MM<10){
			timeStr.append(0);
		}
		timeStr.append(MM);
		return timeStr.toString();
	}

	/**
	 * 日期格式yyyy-MM-dd
	 * @param c	需要格式化的日期时间
	 * @return	日期字符串
	 */
	public static String getDateString(Calendar c)
	{
		// Same padding as getTimeString but it stops after the day, so the time fields read here
		// are ignored.
		StringBuffer timeStr=new StringBuffer();
		int yyyy=c.get(Calendar.YEAR);
		int mm=c.get(Calendar.MONTH)+1;
		int dd=c.get(Calendar.DAY_OF_MONTH);
		int hh=c.get(Calendar.HOUR_OF_DAY);
		int MM=c.get(Calendar.MINUTE);
		int ss=c.get(Calendar.SECOND);
		int SSS=c.get(Calendar.MILLISECOND);
		
		timeStr.append(yyyy);
		timeStr.append("-");
		if(mm<10){
			timeStr.append(0);
		}
		timeStr.append(mm);
		timeStr.append("-");
		if(dd<10){
			timeStr.append(0);
		}
		timeStr.append(dd);
		return timeStr.toString();
	}

	/**
	 * 将时间戳转成字符串
	 * @param time	时间戳（毫秒）
	 * @return	返回yyyy-MM-dd HH:mm类型字符串
	 */
	public static String longToStr(long time){
		// Calendar.getInstance uses the default time zone, so the same timestamp can print a
		// different day under another zone setting.
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(time);
		return getTimeString(c).toString();
	}
	
	/**
	 * 将时间戳转成字符串（仅保留日期部分）
	 * @param time	时间戳（毫秒）
	 * @return	返回yyyy-MM-dd类型字符串
	 */
	public static String longToDateStr(long time){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(time);
		return getDateString(c).toString();
	}


	/**
	 * 友好时间：一天以内显示“刚刚/分钟前/小时前”，否则显示yyyy-MM-dd
	 * @param time	时间戳（毫秒）
	 */
	public static String getFriedlyTimeStr(long time){
	   String dis=null; 
       Calendar c=Calendar.getInstance();
       long now=c.getTimeInMillis()/1000;
       long newtime=time;
       // Gap in whole seconds, and each later unit truncates: a gap of 14340 s gives tm 239 and th
       // 3, so "3小时前".
       long td=now-(newtime/1000);  
       long tm=td/60;  
       long th=tm/60;  
       long tt=th/24;  
       long tw=tt/30;  
       long ty=tt/365 ;
      
       // A future timestamp gives a negative gap and lands here as "刚刚"; a gap of exactly 24 hours
       // falls through to the plain date.
       if(td<60){  
            dis="刚刚";  
       }else if(tm<60){  
            dis=tm+"分钟前";  
       }else if(th<24){  
            dis=th+"小时前";  
       }else{
    	   dis=longToDateStr(newtime);
       }
      return dis;  
	}
	
	/**
	 * 友好时间：一天以内显示“刚刚/分钟前/小时前”，否则显示MM-dd（非今年时前加两位年份）
	 * @param time	时间戳（毫秒）
	 */
	public static String getFriedlyTimeStr3(long time){
	   String dis=null; 
       Calendar c=Calendar.getInstance();
       long now=c.getTimeInMillis()/1000;
       long newtime=time;
       long td=now-(newtime/1000);  
       long tm=td/60;  
       long th=tm/60;  
       long tt=th/24;  
       long tw=tt/30;  
       long ty=tt/365 ;
      
       if(td<60){  
           dis="刚刚";  
      }else if(tm<60){  
           dis=tm+"分钟前";  
      }else if(th<24){  
           dis=th+"小时前";  
      }else{
   	   Calendar c0=Calendar.getInstance();
          c0.setTimeInMillis(time);
   		StringBuffer timeStr=new StringBuffer();
   		int yyyy=c0.get(Calendar.YEAR);
   		int mm=c0.get(Calendar.MONTH)+1;
   		int dd=c0.get(Calendar.DAY_OF_MONTH);
   		// The two-digit year prefix appears only when the year differs from the current one:
   		// 2009-03-05 gives "09年03-05", while a date in this year gives "03-05".
   		if(Calendar.getInstance().get(Calendar.YEAR)!=yyyy){
   			int tyyyy=yyyy%100;
   			if(tyyyy<10){
   				timeStr.append(0);
   			}
   			
   			timeStr.append(tyyyy);
   			timeStr.append("年");
   			
   		}	
   		if(mm<10){
   			timeStr.append(0);
   		}
   		timeStr.append(mm);
   		timeStr.append("-");
   		if(dd<10){
   			timeStr.append(0);
   		}
   		timeStr.append(dd);
   		dis=timeStr.toString();
      }
      return dis;  
	}
	
	/**
	 * 友好时间：一天以内显示“刚刚/分钟前/小时前”，否则显示yyyy-MM-dd HH:mm
	 * @param time	时间戳（毫秒）
	 */
	public static String getFriedlyTimeStr2(long time){
	   String dis=null; 
       Calendar c=Calendar.getInstance();
       long now=c.getTimeInMillis()/1000;
       long newtime=time;
       long td=now-(newtime/1000);  
       long tm=td/60;  
       long th=tm/60;  
       long tt=th/24;  
       long tw=tt/30;  
       long ty=tt/365 ;
      
       if(td<60){  
            dis="刚刚";  
       }else if(tm<60){  
            dis=tm+"分钟前";  
       }else if(th<24){  
            dis=th+"小时前";  
       }else{
    	   // Beyond a day this uses the minute-precision string from longToStr instead of the date
    	   // alone.
    	   dis=longToStr(newtime);
       }
      return dis;  
	}

	/**
	 * Shows only "HH:mm" when the timestamp falls on today's calendar date, and the full longToStr
	 * form otherwise.
	 */
	public static String getSimpleTimeStr2(long time){
		Calendar c=Calendar.getInstance();
		// Calendar.getTime returns a new Date, so reusing c for the timestamp leaves now
		// unchanged.
		Date now=c.getTime();
		c.setTimeInMillis(time);
		Date date=c.getTime();
		String dis=null;
		// The comparison goes through dateToInt, so two times on the same date match whatever
		// their hours.
		if(dateToInt(now)==dateToInt(date))
			dis=simpleInt(date.getHours())+":"+simpleInt(date.getMinutes());
		else dis=longToStr(time);
		return dis;
	}
	
	/**
	 * Like getSimpleTimeStr2, but for other days it joins longToDateStr with simpleInt hours and
	 * minutes.
	 */
	public static String getSimpleTimeStr(long time){
		Calendar c=Calendar.getInstance();
		Date now=c.getTime();
		c.setTimeInMillis(time);
		Date date=c.getTime();
		String dis=null;
		if(dateToInt(now)==dateToInt(date))
			dis=simpleInt(date.getHours())+":"+simpleInt(date.getMinutes());
		else dis=longToDateStr(time)+" "+simpleInt(date.getHours())+":"+simpleInt(date.getMinutes());
		return dis;
	}
	
	/**
	 * 日期对象转换成数字（如2016-10-05转换为20161005）
	 * @param date	待转换对象
	 * @return	转换后的数字
	 */
	public static int dateToInt(Date date)
	{
		// Because the result is year*10000+month*100+day, numeric order matches calendar order,
		// and null maps to 0, below every real date.
		if(date==null)
			return 0;
		int year=date.getYear()+1900;
		int month=date.getMonth()+1;
		int day=date.getDate();		
		return year*10000+month*100+day;
	}
	
	/**
	 * 将字符串转换成日期（仅支持yyyy-MM-dd HH:mm格式）
	 * @param strTime 待转换的字符串
	 * @return 转换后的日期对象
	 */

	public static final Date strToDate(String strTime)
	{
		SimpleDateFormat formatter;
		Date date;
		try{
			// A new formatter per call keeps SimpleDateFormat from being shared. parse reads only
			// a leading match, so text after the minutes is ignored.
			formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
			date=formatter.parse(strTime);
		}
		catch(Exception e)
		{
			// Any failure is printed and turned into null, so callers must check for null.
			e.printStackTrace();
			date=null;
		}
		return date;
	}
	
	/**
	 * Formats only "HH:mm"; a null date is not checked and throws NullPointerException.
	 */
	public static final String dateToOnlyTimeStr(Date date)
	{		
			return simpleInt(date.getHours())+":"+simpleInt(date.getMinutes());
	}

	
	public static final String dateToTimeStr(Date date)
	{
		String strTime;
		try{
			// A null date, or an exception while formatting, gives the placeholder "0000-00-00
			// 00:00".
			if(date==null)
				strTime="0000-00-00 00:00";
			else
				strTime=date2Str(date)+ " " + simpleInt(date.getHours())+":"+ simpleInt(date.getMinutes());
		}
		catch(Exception ex){
			ex.printStackTrace();
			strTime="0000-00-00 00:00";
		}
		return strTime;
	}
	
	/**
	 * 获取某一日期前几天的日期
	 * @param d		某一天
	 * @param day	前几天
	 * @return			前day天的日期
	 */
	public static Date getDateBefore(Date d,int day){
        Calendar now =Calendar.getInstance();
        now.setTime(d);
        // Lenient rollover moves day values below 1 into earlier months, so March 1 minus 1 day
        // gives the last day of February; a negative day moves forward.
        now.set(Calendar.DATE,now.get(Calendar.DATE)-day);
        return now.getTime();
	  }
	
	/**
	 * 获取某一日期的几天后的日期
	 * @param d		某一天
	 * @param day	几天后
	 * @return			几天后的日期
	 */
	public static Date getDateAfter(Date d,int day){
        Calendar now =Calendar.getInstance();
        now.setTime(d);
        // Overflow past the month's end rolls forward, so December 31 plus 1 gives January 1 of
        // the next year.
        now.set(Calendar.DATE,now.get(Calendar.DATE)+day);
        return now.getTime();
	  }
	
	/**
	 * 获取某一日期的几个月后的日期
	 * @param d		某一天
	 * @param iMonth	几个月后
	 * @return			几个月后的日期
	 */
	public static Date getDateAfterMonth(Date d,int iMonth){
        Calendar now =Calendar.getInstance();
        now.setTime(d);
        // Only the month changes, so a day the target month lacks spills over: January 31 plus one
        // month becomes March 3 in a common year.
        now.set(Calendar.MONTH,now.get(Calendar.MONTH)+iMonth);
        return now.getTime();
	  }
	
	/**
	 * 获取某一日期的几年后的日期
	 * @param d		某一天
	 * @param iYear	几年后
	 * @return			几年后的日期
	 */
	public static Date getDateAfterYear(Date d,int iYear){
        Calendar now =Calendar.getInstance();
        now.setTime(d);
        // By the same rollover, February 29 moved to a common year becomes March 1.
        now.set(Calendar.YEAR,now.get(Calendar.YEAR)+iYear);
        return now.getTime();
	  }
	
	/**
	 * 对一位数的数字补零以方便日期的显示
	 * @param  iValue	要处理的数字
	 * @return  处理后的结果
	 */
   public static final String simpleInt(int iValue)
	{
    	// Only values below 10 get a leading zero: 7 gives "07" and 123 gives "123".
    	if(iValue<10)
    		return "0"+iValue;
    	else return ""+iValue;
	}
   
   /**
	 * 日期对象转换成字符串(仅支持yyyy-MM-dd  格式)
	 * @param date 待转换的对象
	 * @return 转换后的字符串,如果输入值为null，则默认为0000-00-00
	 */
	
	public static final String date2Str(Date date)
	{
		// The year is not padded, so years below 1000 print with fewer than four digits.
		if(date==null)
			return "0000-00-00";
		int year=date.getYear()+1900;
		int month=date.getMonth()+1;
		int day=date.getDate();
		String temp=year+"-" + simpleInt(month)+"-" + simpleInt(day);
		return temp;
	}
	
	/**
	 * 系统当前的日期(仅支持yyyy-MM-dd  格式)
	 * @return 当前日期
	 */
	public static final String nowDate()
	{
		Calendar cal=Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		Date date=cal.getTime();
		String temp=(date.getYear()+1900)+"-"+ simpleInt(date.getMonth()+1)+"-"+ simpleInt(date.getDate());
		return temp;
	}
	
	/**
	 * 系统当前的日期时间(yyyy-MM-dd HH:mm 格式)
	 * @return 当前日期时间
	 */
	public static final String nowTime()
	{
		Calendar cal=Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		Date date=cal.getTime();
		String temp=(date.getYear()+1900)+"-"+ simpleInt(date.getMonth()+1)+"-"+ simpleInt(date.getDate())+" "
				+ simpleInt(date.getHours())+":"+ simpleInt(date.getMinutes());
		return temp;
	}
	
	/**
	 * 获取本周星期一的日期(仅支持yyyy-MM-dd  格式)
	 * @return 本周一的日期
	 */
	public static final String weekFirstDate()
	{
		Calendar cal=Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// With weeks starting on Monday this picks the Monday of the current week, so on a Sunday
		// it gives the Monday six days earlier; the time of day is kept.
		cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
		Date date=cal.getTime();
		String temp=(date.getYear()+1900)+"-"+ simpleInt(date.getMonth()+1)+"-"+ simpleInt(date.getDate());
		return temp;
	}
	
	
	/**
	 * i is a Calendar DAY_OF_WEEK value from SUNDAY (1) to SATURDAY (7). Because weeks start on
	 * Monday, Calendar.SUNDAY gives the Sunday that ends the current week.
	 */
	public static final String weekDate(int i)
	{
		Calendar cal=Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.DAY_OF_WEEK,i);
		Date date=cal.getTime();
		String temp=(date.getYear()+1900)+"-"+ simpleInt(date.getMonth()+1)+"-"+ simpleInt(date.getDate());
		return temp;
	}
	/**
	 * 系统当前的时间
	 * @return HH:mm 格式的当前时间
	 */
	
	public static final String getNowTime() {
		Calendar cal=Calendar.getInstance();
		Date date=cal.getTime();
		return simpleInt(date.getHours())+":"+simpleInt(date.getMinutes());
	}

	
	/**
	 * 获取昨日的Calendar对象
	 * @return	返回昨天的Calendar日期对象（时分秒为0）
	 */
	public static Calendar getYesterday()
	{
		Calendar cal=Calendar.getInstance();
		// Day 0 of a month rolls back to the previous month's last day.
		cal.set(Calendar.DAY_OF_MONTH,cal.get(Calendar.DAY_OF_MONTH)-1);
		// Clearing HOUR together with AM_PM gives midnight; MILLISECOND is not reset and keeps the
		// value read from the clock.
		cal.set(Calendar.HOUR,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.AM_PM,0);
		return cal;		
	}
	
	/**
	 * 获取今日的Calendar对象
	 * @return	返回今日的Calendar日期对象（时分秒为0）
	 */
	public static Calendar getToday()
	{
		Calendar cal=Calendar.getInstance();		
		// Same midnight reset as getYesterday, applied to the current date.
		cal.set(Calendar.HOUR,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.AM_PM,0);
		return cal;		
	}	

	
	/**
	 * 获取本周一的Calendar对象
	 * @return	返回本周一的Calendar日期对象（时分秒为0）
	 */
	public static Calendar getMonday()
	{
		Calendar cal=Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// Picks Monday as weekFirstDate does, then applies the midnight reset of getToday.
		cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
		cal.set(Calendar.HOUR,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.AM_PM,0);
		return cal;		
	}	
}
