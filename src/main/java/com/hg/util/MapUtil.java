/*
 * Reads a value from a raw Map by key and converts it to the requested type, falling back to the
 * caller's default when the key is missing. getValue returns the stored object unchanged.
 * getString converts only a non-null value, through ValueConverter.toText. The numeric, boolean
 * and Date getters pass the raw value, which may be null, to ValueConverter together with the
 * default.
 */
package com.hg.util;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * 从Map中按键取值并转换类型。键不存在或值为null时返回缺省值；转换规则见ValueConverter。
 */
public class MapUtil
{

	/**
	 * 取值，键不存在或值为null时返回缺省值
	 */
	public static Object getValue(Map map, String key, Object def)
	{
		Object value = map.get(key);
		return value != null ? value : def;
	}

	public static String getString(Map map, String key, String def)
	{
		Object value = map.get(key);
		return value != null ? ValueConverter.toText(value) : def;
	}

	/**
	 * 取文本，缺省为空串
	 */
	public static String getString(Map map, String key)
	{
		return getString(map, key, "");
	}

	public static String getStringOrEmpty(Map map, String key)
	{
		return getString(map, key, "");
	}

	public static int getInt(Map map, String key, int def)
	{
		return ValueConverter.toInt(map.get(key), def);
	}

	public static long getLong(Map map, String key, long def)
	{
		return ValueConverter.toLong(map.get(key), def);
	}

	public static double getDouble(Map map, String key, double def)
	{
		return ValueConverter.toDouble(map.get(key), def);
	}

	public static boolean getBoolean(Map map, String key, boolean def)
	{
		return ValueConverter.toBoolean(map.get(key), def);
	}

	public static Date getDate(Map map, String key, Date def)
	{
		return ValueConverter.toDate(map.get(key), def);
	}

	/**
	 * 返回Map中与key忽略大小写相等的实际键；没有时返回key本身
	 */
	public static String findKeyIgnoreCase(Map map, String key)
	{
		if (map.containsKey(key))
		{
			return key;
		}
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			Object k = it.next();
			// Keys that are not Strings are skipped. If several keys differ only in case, the
			// first one met in the map's iteration order wins, and a HashMap gives no fixed order.
			if (k instanceof String && ((String)k).equalsIgnoreCase(key))
			{
				return (String)k;
			}
		}
		return key;
	}

	/**
	 * 全部键的文本数组
	 */
	public static String[] keyArray(Map map)
	{
		String[] keys = new String[map.size()];
		int i = 0;
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			// String.valueOf turns a null key into the text "null".
			keys[i++] = String.valueOf(it.next());
		}
		return keys;
	}

}
