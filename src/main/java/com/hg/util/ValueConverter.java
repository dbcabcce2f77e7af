/*
 * Converts loosely typed values into numbers, booleans, text, dates, column types and RowSets.
 * Each target has one core method. The core first checks the value's runtime class (Number,
 * Boolean, Date, RowSet), then null, and only then parses the trimmed text. The many one-line
 * aliases forward to a core, with 0, false or the epoch as the default. convertToType picks a core
 * by java.sql.Types code. Every member is static and no fields exist, so calls share no state and
 * may come in any order.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.RowSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

/**
 * 数据类型转换工具，把任意值转换成数字、布尔、日期、文本或指定的数据类型。
 * 
 * Conversions never throw: a null or unconvertible value gives the default, which is 0, false,
 * "" or the epoch date when no default is passed.
 */
public class ValueConverter
{

	/**
	 * 转换成文本，null为空串
	 */
	/**
	 * A plain Date is written in the system date-time format, so date functions can read it back.
	 */
	public static String toText(Object value)
	{
		// java.sql.Date and java.sql.Time are left out so they keep their own date-only or
		// time-only toString. Any other Date goes through DateUtil, and java.sql.Timestamp is
		// included because it extends Date.
		if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time))
		{
			return DateUtil.formatDateTime((Date) value);
		}
		return value == null ? "" : value.toString();
	}

	/**
	 * asText, asString, toStr and toString below are plain aliases of toText and give identical
	 * results.
	 */
	public static String asText(Object value)
	{
		return toText(value);
	}

	public static String asString(Object value)
	{
		return toText(value);
	}

	public static String toStr(Object value)
	{
		return toText(value);
	}

	public static String toString(Object value)
	{
		return toText(value);
	}

	/**
	 * 转换成double，无法转换时返回缺省值
	 */
	public static double toDouble(Object value, double def)
	{
		if (value instanceof Number)
		{
			return ((Number)value).doubleValue();
		}
		if (value instanceof Boolean)
		{
			return ((Boolean)value).booleanValue() ? 1 : 0;
		}
		if (value == null)
		{
			return def;
		}
		try
		{
			// Text is trimmed first, so " 3.5 " gives 3.5. Anything Double.parseDouble rejects,
			// such as "abc" or "", lands in the catch and returns def.
			return Double.parseDouble(value.toString().trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public static double toDouble(Object value)
	{
		return toDouble(value, 0);
	}

	public static double asDouble(Object value)
	{
		return toDouble(value, 0);
	}

	public static double parseDouble(String value)
	{
		return toDouble(value, 0);
	}

	/**
	 * 转换成long，小数文本截去小数部分，无法转换时返回缺省值
	 */
	public static long toLong(Object value, long def)
	{
		if (value instanceof Number)
		{
			return ((Number)value).longValue();
		}
		if (value instanceof Boolean)
		{
			return ((Boolean)value).booleanValue() ? 1 : 0;
		}
		if (value == null)
		{
			return def;
		}
		String text = value.toString().trim();
		try
		{
			// Long.parseLong is tried first so that whole numbers beyond double's 53-bit precision
			// keep every digit. The text is read as a double only when this fails.
			return Long.parseLong(text);
		}
		catch (Exception e)
		{
			// "12.0" or "1e3" still count as numbers.
			try
			{
				// The cast truncates toward zero: "12.7" gives 12 and "-12.7" gives -12. A double
				// past the long range clamps to Long.MAX_VALUE or Long.MIN_VALUE.
				return (long)Double.parseDouble(text);
			}
			catch (Exception ex)
			{
				return def;
			}
		}
	}

	public static long toLong(Object value)
	{
		return toLong(value, 0);
	}

	/**
	 * 转换成int，小数文本截去小数部分，无法转换时返回缺省值
	 */
	public static int toInt(Object value, int def)
	{
		if (value instanceof Number)
		{
			// A Number narrows with intValue, so Long 4294967297 becomes 1. Other values go
			// through toLong and are then cast, so the text "3000000000" gives -1294967296 rather
			// than def.
			return ((Number)value).intValue();
		}
		return (int)toLong(value, def);
	}

	public static int toInt(Object value)
	{
		return toInt(value, 0);
	}

	public static int toIntValue(Object value)
	{
		return toInt(value, 0);
	}

	public static int parseInt(String value)
	{
		return toInt(value, 0);
	}

	public static int toIntOr(Object value, int def)
	{
		return toInt(value, def);
	}

	public static int toIntOrDefault(Object value, int def)
	{
		return toInt(value, def);
	}

	public static int parseIntOr(Object value, int def)
	{
		return toInt(value, def);
	}

	/**
	 * 转换成布尔值：true/1/yes/y/on为真，false/0/no/n/off为假（不分大小写），其他返回缺省值
	 */
	public static boolean toBoolean(Object value, boolean def)
	{
		if (value instanceof Boolean)
		{
			return ((Boolean)value).booleanValue();
		}
		if (value instanceof Number)
		{
			// Any nonzero number is true, including 0.5 and -1; only numeric zero is false.
			return ((Number)value).doubleValue() != 0;
		}
		if (value == null)
		{
			return def;
		}
		// Lower-casing after trimming lets " YES " match. Text outside both lists, such as "2" or
		// "maybe", gives def.
		String text = value.toString().trim().toLowerCase();
		if (text.equals("true") || text.equals("1") || text.equals("yes") || text.equals("y")
				|| text.equals("on"))
		{
			return true;
		}
		if (text.equals("false") || text.equals("0") || text.equals("no") || text.equals("n")
				|| text.equals("off"))
		{
			return false;
		}
		return def;
	}

	public static boolean toBoolean(Object value)
	{
		return toBoolean(value, false);
	}

	/**
	 * 转换成日期。文本依次按系统的日期时间、日期、时间格式解析（见DateUtil），数字为毫秒数。
	 */
	public static Date toDate(Object value, Date def)
	{
		if (value instanceof Date)
		{
			return (Date)value;
		}
		if (value instanceof Number)
		{
			// A Number is read as milliseconds since the epoch, so 0 gives 1970-01-01 00:00:00
			// GMT.
			return new Date(((Number)value).longValue());
		}
		if (value == null)
		{
			return def;
		}
		String text = value.toString().trim();
		// Blank text goes straight to def without trying the three parsers.
		if (text.length() == 0)
		{
			return def;
		}
		try
		{
			// The parsers are tried in this order. Each failure is swallowed and the next parser
			// is tried, so def comes back only when all three reject the text.
			return DateUtil.parseDateTime(text);
		}
		catch (Exception e)
		{
		}
		try
		{
			return DateUtil.parseDate(text);
		}
		catch (Exception e)
		{
		}
		try
		{
			return DateUtil.parseTime(text);
		}
		catch (Exception e)
		{
		}
		return def;
	}

	/**
	 * 无法转换时返回1970-01-01 00:00:00 GMT（毫秒数0），不返回null
	 */
	public static Date toDate(Object value)
	{
		return toDate(value, new Date(0));
	}

	public static Date toDateWithDefault(Object value, Date def)
	{
		return toDate(value, def);
	}

	/**
	 * 按数据类型转换，得到ValueList保存该类型所用的Java类：
	 * BOOLEAN-Boolean，SMALLINT-Short，INTEGER-Integer，BIGINT-Long，FLOAT-Float，
	 * DOUBLE-Double，DATE-java.sql.Date；JAVA_OBJECT及9000以上的内部类型（Row、RowSet、9002整数表）
	 * 原样返回；
	 * 其他类型（VARCHAR、NUMERIC、TIMESTAMP等）转换为文本。结果不为null。
	 */
	public static Object convertToType(Object value, int type)
	{
		switch (type)
		{
		case Types.BOOLEAN:
			return Boolean.valueOf(toBoolean(value, false));
		case Types.SMALLINT:
			// The int is cast to short, which keeps the low 16 bits: 70000 becomes 4464.
			return Short.valueOf((short)toInt(value, 0));
		case Types.INTEGER:
			return Integer.valueOf(toInt(value, 0));
		case Types.BIGINT:
			return Long.valueOf(toLong(value, 0));
		case Types.FLOAT:
			return Float.valueOf((float)toDouble(value, 0));
		case Types.DOUBLE:
			return Double.valueOf(toDouble(value, 0));
		case Types.DATE:
			if (value instanceof java.sql.Date)
			{
				return value;
			}
			// Any other value goes through toDate with the epoch default, so unreadable text gives
			// a date at the epoch instant rather than null.
			return new java.sql.Date(toDate(value).getTime());
		default:
			// A null value never passes through here. Even for JAVA_OBJECT or internal types it
			// falls to toText and becomes "".
			if ((type == Types.JAVA_OBJECT || type >= 9000) && value != null)
			{
				return value;
			}
			return toText(value);
		}
	}

	public static Object convert(Object value, int type)
	{
		return convertToType(value, type);
	}

	public static Object toValue(String text, int type)
	{
		return convertToType(text, type);
	}

	/**
	 * 文本转换成值：整数文本为Long，小数文本为Double，其他保持为文本
	 */
	public static Object toValue(String text)
	{
		if (text == null)
		{
			return "";
		}
		String s = text.trim();
		// Eighteen digits or fewer always fit in a long, so Long.valueOf cannot overflow here. A
		// run of 19 or more digits fails this test and the next test reads it as a Double. A
		// leading '+' is stripped before parsing.
		if (s.matches("[+-]?\\d{1,18}"))
		{
			return Long.valueOf(s.startsWith("+") ? s.substring(1) : s);
		}
		// Accepts forms such as "1.", ".5" and "1.5e3", which gives 1500.0. Text like "e3" alone
		// or "1,5" fails, and the value stays a String.
		if (s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"))
		{
			return Double.valueOf(s);
		}
		// The original, untrimmed text is returned, so " abc " keeps its blanks even though the
		// number tests used the trimmed form.
		return text;
	}

	/**
	 * 转换成RowSet：RowSet原样返回，null为空RowSet，文本按XML或CSV解析（见RowSetXml.fromString），
	 * 其他值放入一行一列（列名F1）的RowSet
	 */
	public static RowSet toRowSet(Object value)
	{
		if (value instanceof RowSet)
		{
			return (RowSet)value;
		}
		if (value == null)
		{
			return new RowSet();
		}
		if (value instanceof String)
		{
			return RowSetXml.fromString((String)value);
		}
		// Any other value becomes a single row with one field, F1, holding the value as given.
		ArrayList fields = new ArrayList();
		fields.add(new Field("F1"));
		RowSet rows = new RowSet(fields);
		try
		{
			// An HgException from adding the row or setting the value is ignored, and the RowSet
			// is returned as it then stands.
			rows.add().set(0, value);
		}
		catch (HgException e)
		{
		}
		return rows;
	}

	/**
	 * convert(Object) and toResult are aliases of toRowSet. convert(Object, int) above converts to
	 * a column type instead.
	 */
	public static RowSet convert(Object value)
	{
		return toRowSet(value);
	}

	public static RowSet toResult(Object value)
	{
		return toRowSet(value);
	}

}
