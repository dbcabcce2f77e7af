/*
 * Formats and parses dates with three configurable patterns (date, time and date-time) and
 * computes millisecond differences between dates. The patterns live in public static fields. The
 * class initializer overwrites their defaults from SysMgr properties before any method runs. Every
 * format and parse helper reads the fields at call time, so a later loadFormats call or a direct
 * assignment changes all later results. Each call builds its own SimpleDateFormat, so no formatter
 * instance is shared between callers.
 */
package com.hg.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期处理封装，完成日期计算、日期比较、日期格式化三种业务操作
 * 
 */
public class DateUtil
{

/**
 * 日期格式
 */
public static String dateFormat="yyyy-MM-dd";

/**
 * 时间格式
 */
public static String timeFormat="HH:mm:ss";

/**
 * 日期时间格式
 */
public static String dateTimeFormat="yyyy-MM-dd HH:mm:ss";

static
{
	loadFormats();
}

/**
 * 将指定日期使用指定格式转换成字符串
 * 
 * @param date
 * @param format
 * @return
 */
public static String format2(Date date,String format)
{
	DateFormat formatter=new SimpleDateFormat(format);
	String dateStr=formatter.format(date);
	return dateStr;
}

/**
 * 将指定日期转换成系统默认日期格式的字符串
 * 
 * @param date
 * @return
 */
public static String formatDate(Date date)
{
	return format2(date,dateFormat);
}

/**
 * 将指定日期转换成系统默认时间字符串
 * 
 * @param date
 * @return
 */
public static String formatTime(Date date)
{
	return format2(date,timeFormat);
}

/**
 * 将指定日期转换成系统日期时间字符串
 * 
 * @param date
 * @return
 */
public static String formatDateTime(Date date)
{
	return format2(date,dateTimeFormat);
}

/**
 * 将指定格式的日期字符串转换成日期对象
 * 
 * @param dateStr
 * @param format
 * @return
 */
public static Date parse(String dateStr,String format) throws HgException
{
	Date date;
	SimpleDateFormat formatter=new SimpleDateFormat(format);
	try
	{
		// DateFormat.parse reads from the start of the text and may ignore trailing characters, so
		// a date-time string given to parseDate yields midnight of that day rather than an error.
		date=formatter.parse(dateStr);
	}
	catch(Exception e)
	{
		// Every failure becomes an HgException with a fixed message, including a null string. The
		// original cause is not passed along.
		throw new HgException("日期字符串格式错误");
	}
	return date;
}

/**
 * 将系统默认格式的日期字符串转换成日期对象
 * 
 * @param dateStr
 * @return
 */
public static Date parseDate(String dateStr) throws HgException
{
	return parse(dateStr,dateFormat);
}

/**
 * 将系统默认格式的时间字符串转换成日期对象
 * 
 * @param dateStr
 * @return
 */
public static Date parseTime(String dateStr) throws HgException
{
	return parse(dateStr,timeFormat);
}

private static Date parseAny(String dateStr)
{
	// Tries the date-time pattern first, then the date pattern, and falls back to the current time
	// when both fail. With the default patterns, a date-only string fails the first attempt
	// because the time part is missing, and is read as midnight of that day.
	Date date;
	try
	{
		date=parseDateTime(dateStr);
	}
	catch(Exception ex)
	{
		try
		{
			date=parseDate(dateStr);
		}
		catch(Exception e)
		{
			date=new Date();
		}
	}
	return date;
}

/**
 * 将系统默认格式的日期与时间字符串转换成日期对象
 * 
 * @param dateStr
 * @return
 */
public static Date parseDateTime(String dateStr) throws HgException
{
	return parse(dateStr,dateTimeFormat);
}

/**
 * 获取系统当前日期，返回标准的日期字符串
 * 
 * @return
 */
public static String currentDate()
{
	return format2(Calendar.getInstance().getTime(),dateFormat);
}

/**
 * 获取系统当前时间，返回标准的时间字符串
 * 
 * @return
 */
public static String currentTime()
{
	return format2(Calendar.getInstance().getTime(),timeFormat);
}

/**
 * 获取系统当前日期及时间，返回标准的日期及时间字符串
 * 
 * @return
 */
public static String currentDateTime()
{
	return format2(Calendar.getInstance().getTime(),dateTimeFormat);
}

public static String now()
{
	return currentDateTime();
}

public static String nowString()
{
	return currentDateTime();
}

/**
 * 取得两个日期之间相差的毫秒数（d1-d2）
 * 
 * @param d1
 * @param d2
 * @return 相差的毫秒数
 */
public static long diffMillis(Date d1,Date d2)
{
	long diff;
	Calendar start=Calendar.getInstance();
	start.setTime(d1);
	// The Calendar round trip yields the same epoch milliseconds as Date.getTime. The result is
	// positive when d1 is later; for example, d1 90 seconds after d2 gives 90000.
	diff=start.getTimeInMillis();
	start.setTime(d2);
	diff=diff-start.getTimeInMillis();
	return diff;
}

/**
 * 取得两个日期时间之间相差的毫秒数（d1-d2）
 * 
 * @param s1
 * @param s2
 * @return 相差的毫秒数
 */
public static long diffMillis(String s1,String s2)
{
	// Unparseable text silently counts as now. Two date-time strings one hour apart give 3600000,
	// while two bad strings give a value near zero from two clock readings taken moments apart.
	return diffMillis(parseAny(s1),parseAny(s2));
}

/**
 * 从系统配置表装载日期格式
 */
public static void loadFormats()
{
	// The current value is the fallback, so a missing property keeps whatever pattern is already
	// in effect. The date-time key is spelled sys.datetimeFormat, with a lowercase t.
	dateFormat=SysMgr.getProperty("sys.dateFormat",dateFormat);
	timeFormat=SysMgr.getProperty("sys.timeFormat",timeFormat);
	dateTimeFormat=SysMgr.getProperty("sys.datetimeFormat",dateTimeFormat);
}

/**
 * HTTP协议使用的日期格式化方法
 * 
 */
public static String formatHttpDate(Date date)
{
	// The fixed English locale and GMT zone make day names, month names and the zone text
	// independent of the server's default locale and zone.
	SimpleDateFormat sdf=new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z",
			Locale.ENGLISH);
	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	return sdf.format(date);
}

}
