/*
 * Static text helpers: literal replace, split and join, padding and trimming, quoting for single
 * quotes, CSV and HTML, URL and BASE64 coding, random identifiers, numeric and range tests,
 * argument and period parsing, and formatting. format picks a conversion from a short code: a
 * number, date or Chinese-number conversion. If any step throws, it returns the input text.
 * toCNum, toCbNum, toRmb and toChineseDate all end in integerToChinese, which reads an integer in
 * four-digit groups using the digit and unit tables below.
 */
package com.hg.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 字符串处理工具
 */
public class StringUtil
{

	/**
	 * 系统字符集，由配置项sys.charset设置
	 */
	public static String charset = "UTF-8";

	/**
	 * Indexed by digit value 0-9; the upper tables hold the formal forms that toRmb uses for
	 * amounts.
	 */
	private static final String[] LOWER_DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
	/**
	 * Indexed by 3 - i for the digit at position i of a four-digit group, so the first digit of
	 * "1234" gets index 3, the thousands unit.
	 */
	private static final String[] LOWER_UNITS = {"", "十", "百", "千"};
	private static final String[] UPPER_DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
	private static final String[] UPPER_UNITS = {"", "拾", "佰", "仟"};
	/**
	 * Unit for each four-digit group, counted from the right. With four entries, integerToChinese
	 * covers at most 16 digits, which is why its callers reject longer integers.
	 */
	private static final String[] GROUP_UNITS = {"", "万", "亿", "万亿"};

	// ---------------------------------------------------------------- 替换、拆分、拼接

	/**
	 * 按字面替换全部出现的子串（非正则）
	 */
	public static String replace(String text, String from, String to)
	{
		// An empty from returns text unchanged; String.replace with an empty target would insert
		// to between every character.
		if (text == null || from == null || from.length() == 0)
		{
			return text;
		}
		// A null to deletes every match.
		return text.replace(from, to == null ? "" : to);
	}

	/**
	 * 按顺序逐对替换：from[i]替换为to[i]
	 */
	public static String replace(String text, String[] from, String[] to)
	{
		// Pairs run in order on the result of the previous pair, so from {"a","b"} and to
		// {"b","c"} turn "a" into "c". Extra entries in the longer array are ignored.
		for (int i = 0; i < from.length && i < to.length; i++)
		{
			text = replace(text, from[i], to[i]);
		}
		return text;
	}

	public static String replaceAll(String text, String[] from, String[] to)
	{
		return replace(text, from, to);
	}

	/**
	 * 按字面分隔符拆分，保留空串；空文本得到空数组
	 */
	public static String[] split(String text, String sep)
	{
		if (text == null || text.length() == 0)
		{
			return new String[0];
		}
		if (sep == null || sep.length() == 0)
		{
			return new String[] {text};
		}
		ArrayList list = new ArrayList();
		int start = 0;
		int pos;
		// Not a regex, and trailing empty pieces are kept, unlike String.split: "a,,b," split on
		// "," gives "a", "", "b", "".
		while ((pos = text.indexOf(sep, start)) >= 0)
		{
			list.add(text.substring(start, pos));
			start = pos + sep.length();
		}
		list.add(text.substring(start));
		return (String[])list.toArray(new String[list.size()]);
	}

	public static String join(String[] items, String sep)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
			{
				sb.append(sep);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/**
	 * 表格文本（行以换行分隔，列以制表符分隔）拆成List，每个元素是一行的列值List。末尾的换行不产生空行。
	 */
	public static List splitTable(String text)
	{
		List rows = new ArrayList();
		if (text == null || text.length() == 0)
		{
			return rows;
		}
		// normalize runs first so that \r\n and a lone \r split like \n. Split of non-empty text
		// always returns at least one element, so lines[count - 1] exists.
		String[] lines = split(normalize(text), "\n");
		int count = lines.length;
		// Only one final empty line is dropped: "a\tb\n" gives one row, while "a\n\n" gives row
		// "a" and one empty row.
		if (lines[count - 1].length() == 0)
		{
			count--;
		}
		for (int i = 0; i < count; i++)
		{
			List cols = new ArrayList();
			String[] cells = split(lines[i], "\t");
			for (int j = 0; j < cells.length; j++)
			{
				cols.add(cells[j]);
			}
			// split returns no cells for an empty line, so a blank row still gets one empty
			// column.
			if (cells.length == 0)
			{
				cols.add("");
			}
			rows.add(cols);
		}
		return rows;
	}

	public static String repeat(String text, int count)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			sb.append(text);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- 截取、填充、去空格

	/**
	 * 左边n个字符，n超过长度时返回全部
	 */
	public static String left(String text, int n)
	{
		// A negative n also gives "".
		if (n <= 0)
		{
			return "";
		}
		return text.length() <= n ? text : text.substring(0, n);
	}

	/**
	 * 在左边重复填充pad直到长度达到len；已达到长度的文本不截断
	 */
	public static String padLeft(String text, int len, String pad)
	{
		if (pad == null || pad.length() == 0 || text.length() >= len)
		{
			return text;
		}
		StringBuffer sb = new StringBuffer();
		// The pad is repeated past need and then cut back, so a multi-character pad may be split:
		// padLeft("7", 4, "ab") builds "abab", cuts it to "aba" and returns "aba7".
		int need = len - text.length();
		while (sb.length() < need)
		{
			sb.append(pad);
		}
		sb.setLength(need);
		return sb.append(text).toString();
	}

	public static String leftPad(String text, int len, String pad)
	{
		return padLeft(text, len, pad);
	}

	/**
	 * 在右边重复填充pad直到长度达到len；已达到长度的文本不截断
	 */
	public static String padRight(String text, int len, String pad)
	{
		if (pad == null || pad.length() == 0 || text.length() >= len)
		{
			return text;
		}
		StringBuffer sb = new StringBuffer(text);
		// The pad is cut on the right in the same way: padRight("7", 4, "ab") grows "7" to "7abab"
		// and cuts it to "7aba".
		while (sb.length() < len)
		{
			sb.append(pad);
		}
		sb.setLength(len);
		return sb.toString();
	}

	public static String pad(String text, int len, String pad)
	{
		return padRight(text, len, pad);
	}

	/**
	 * 去掉左边的空白字符
	 */
	public static String trimLeft(String text)
	{
		int i = 0;
		// Every character up to ' ' counts as blank, control characters included, the same test
		// String.trim uses.
		while (i < text.length() && text.charAt(i) <= ' ')
		{
			i++;
		}
		return text.substring(i);
	}

	/**
	 * 就地去掉数组各元素两端的空白，null元素保持不变；数组为null时不做任何事
	 */
	public static void trimAll(String[] items)
	{
		if (items == null)
		{
			return;
		}
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null)
			{
				items[i] = items[i].trim();
			}
		}
	}

	public static void trimElements(String[] items)
	{
		trimAll(items);
	}

	/**
	 * 换行统一为\n
	 */
	public static String normalize(String text)
	{
		if (text == null)
		{
			return "";
		}
		// \r\n is replaced first, so it becomes one \n rather than two.
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * null或空串时返回缺省值
	 */
	public static String orDefault(String text, String def)
	{
		return text == null || text.length() == 0 ? def : text;
	}

	// ---------------------------------------------------------------- 引号、转义、编码

	/**
	 * 加单引号，内部的单引号双写，如 a'b 得到 'a''b'
	 */
	public static String quote(String text)
	{
		return "'" + replace(text == null ? "" : text, "'", "''") + "'";
	}

	/**
	 * quote的逆操作：去掉两端成对的单引号或双引号，并还原双写的引号
	 */
	public static String unwrap(String text)
	{
		if (text != null && text.length() >= 2)
		{
			char c = text.charAt(0);
			// Both ends must hold the same quote character. "'a''b'" gives a'b, while "'a\"" is
			// returned unchanged.
			if ((c == '\'' || c == '"') && text.charAt(text.length() - 1) == c)
			{
				String q = String.valueOf(c);
				return replace(text.substring(1, text.length() - 1), q + q, q);
			}
		}
		return text;
	}

	/**
	 * CSV字段：含逗号、引号、换行或两端空格时加双引号，内部双引号双写
	 */
	public static String quoteCsv(String text)
	{
		if (text == null)
		{
			return "";
		}
		// Leading or trailing spaces also cause quoting, so readers that trim unquoted fields keep
		// them.
		if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0
				|| text.indexOf('\r') >= 0 || (text.length() > 0
						&& (text.charAt(0) == ' ' || text.charAt(text.length() - 1) == ' ')))
		{
			return "\"" + replace(text, "\"", "\"\"") + "\"";
		}
		return text;
	}

	/**
	 * 解析CSV文本，返回List，每个元素是一行的字段List（String）。
	 * 引号内可含逗号、换行和双写的引号；行以\n或\r\n结束，末尾的换行不产生空行。
	 */
	public static List parseCsv(String text)
	{
		List lines = new ArrayList();
		List fields = new ArrayList();
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		// Every character sets lineStarted and each line end clears it. So text ending in a
		// newline adds no empty last row, and empty text gives an empty list.
		boolean lineStarted = false;
		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			lineStarted = true;
			if (quoted)
			{
				if (c == '"')
				{
					// Inside quotes a doubled quote is one literal quote. A single quote ends the
					// quoted part, and characters after it, up to the next comma, still join the
					// same field.
					if (i + 1 < len && text.charAt(i + 1) == '"')
					{
						field.append('"');
						i++;
					}
					else
					{
						quoted = false;
					}
				}
				else
				{
					field.append(c);
				}
			}
			else if (c == '"')
			{
				// A quote opens quoted mode wherever it appears outside quotes, not only at the
				// start of a field, and the quote itself is dropped.
				quoted = true;
			}
			else if (c == ',')
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else if (c == '\n' || c == '\r')
			{
				// A \r\n pair ends one line, and a lone \r or \n also ends a line, so "a,b\r\nc"
				// gives rows [a, b] and [c].
				if (c == '\r' && i + 1 < len && text.charAt(i + 1) == '\n')
				{
					i++;
				}
				fields.add(field.toString());
				field.setLength(0);
				lines.add(fields);
				fields = new ArrayList();
				lineStarted = false;
			}
			else
			{
				field.append(c);
			}
		}
		if (lineStarted)
		{
			fields.add(field.toString());
			lines.add(fields);
		}
		return lines;
	}

	/**
	 * HTML转义：&amp; &lt; &gt; &quot; &#39;
	 */
	public static String escapeHtml(String text)
	{
		if (text == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// One pass over the input, so an & written by an earlier replacement is never escaped
			// again.
			switch (c)
			{
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escape(String text)
	{
		return escapeHtml(text);
	}

	/**
	 * URL编码（UTF-8），空格编码为%20
	 */
	public static String encodeUrl(String text)
	{
		if (text == null)
		{
			return "";
		}
		try
		{
			// URLEncoder writes a space as '+' and a literal '+' as %2B, so every '+' left here
			// came from a space. On an exception the text is returned unencoded.
			return replace(URLEncoder.encode(text, "UTF-8"), "+", "%20");
		}
		catch (Exception e)
		{
			return text;
		}
	}

	public static String encode(String text)
	{
		return encodeUrl(text);
	}

	/**
	 * BASE64解码，忽略换行等非BASE64字符；无法解码时返回空数组
	 */
	public static byte[] decodeBase64(String text)
	{
		if (text == null)
		{
			return new byte[0];
		}
		try
		{
			// The MIME decoder skips characters outside the BASE64 alphabet, such as line breaks.
			// Input it cannot decode raises IllegalArgumentException, caught below.
			return Base64.getMimeDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			return new byte[0];
		}
	}

	public static byte[] base64Decode(String text)
	{
		return decodeBase64(text);
	}

	public static byte[] decode(String text)
	{
		return decodeBase64(text);
	}

	public static byte[] toBytes(String text)
	{
		return decodeBase64(text);
	}

	/**
	 * BASE64编码，不换行
	 */
	public static String encodeBase64(byte[] data)
	{
		// The basic encoder adds no line breaks, unlike the MIME decoder used for decoding.
		return Base64.getEncoder().encodeToString(data);
	}

	public static String base64Encode(byte[] data)
	{
		return encodeBase64(data);
	}

	// ---------------------------------------------------------------- 唯一标识

	/**
	 * 32位十六进制的唯一串（随机UUID去掉横线），可用作文件名和XML标识
	 */
	public static String uniqueId()
	{
		// The 36-character UUID text minus its four hyphens leaves 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String nextId()
	{
		return uniqueId();
	}

	public static String newId()
	{
		return uniqueId();
	}

	public static String newKey()
	{
		return uniqueId();
	}

	public static String generateId()
	{
		return uniqueId();
	}

	public static String uniqueName()
	{
		return uniqueId();
	}

	/**
	 * PDF的所有者口令：每次随机生成，不保存
	 */
	public static String getPassword()
	{
		return uniqueId();
	}

	/**
	 * 标准格式的UUID，如 3f2504e0-4f89-11d3-9a0c-0305e82c3301
	 */
	public static String generateUuid()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * File.createTempFile所用的文件名前缀
	 */
	public static String tempPrefix()
	{
		return "xdoc";
	}

	// ---------------------------------------------------------------- 判断

	/**
	 * 是否为十进制数字文本，如 12、-3.5、1e3（可用Double.parseDouble解析）
	 */
	public static boolean isNumeric(String text)
	{
		// Accepts forms like "5.", ".5" and "+1E-3". Rejects "", "1,000", hex and "NaN", so
		// Double.parseDouble on a match does not throw.
		return text != null && text.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	}

	/**
	 * 文本是数字且与给定值相等
	 */
	public static boolean equalsNumber(double value, String text)
	{
		// Compares the parsed double exactly, so "1.0" and "1e0" both equal 1.
		return isNumeric(text) && Double.parseDouble(text) == value;
	}

	/**
	 * 数值是否在范围内。范围写法：区间[a,b]、(a,b)、[a,b)、(a,b]（界可空，表示不限），
	 * a~b或a-b（含两端），&gt;a，&lt;a，或单个数值（相等）。无法识别的范围返回false。
	 */
	public static boolean inRange(double value, String range)
	{
		String r = range.trim();
		if (r.length() == 0)
		{
			return false;
		}
		char first = r.charAt(0);
		char last = r.charAt(r.length() - 1);
		// The interval form needs a comma after the first character. An empty bound is open, so
		// "[5,)" means value >= 5.
		if ((first == '[' || first == '(') && (last == ']' || last == ')') && r.indexOf(',') > 0)
		{
			int comma = r.indexOf(',');
			String low = r.substring(1, comma).trim();
			String high = r.substring(comma + 1, r.length() - 1).trim();
			if ((low.length() > 0 && !isNumeric(low)) || (high.length() > 0 && !isNumeric(high)))
			{
				return false;
			}
			if (low.length() > 0)
			{
				double d = Double.parseDouble(low);
				// '[' includes the low bound and '(' excludes it; the high side mirrors this, so
				// "[0,10)" accepts 0 but rejects 10.
				if (first == '[' ? value < d : value <= d)
				{
					return false;
				}
			}
			if (high.length() > 0)
			{
				double d = Double.parseDouble(high);
				if (last == ']' ? value > d : value >= d)
				{
					return false;
				}
			}
			return true;
		}
		if (first == '>' || first == '<')
		{
			String num = r.substring(1).trim();
			if (!isNumeric(num))
			{
				return false;
			}
			double d = Double.parseDouble(num);
			return first == '>' ? value > d : value < d;
		}
		// A plain number is tested before the a-b form, so "-5" means equal to -5 and is not read
		// as a range.
		if (isNumeric(r))
		{
			return Double.parseDouble(r) == value;
		}
		// a~b, or a-b where the '-' follows a digit (so "-5-5" means -5 to 5)
		int sep = r.indexOf('~');
		if (sep < 0)
		{
			for (int i = 1; i < r.length(); i++)
			{
				// Only a '-' right after a digit separates. In "1 - 5" the minus follows a space,
				// so no separator is found and the result is false.
				if (r.charAt(i) == '-' && Character.isDigit(r.charAt(i - 1)))
				{
					sep = i;
					break;
				}
			}
		}
		if (sep > 0)
		{
			String low = r.substring(0, sep).trim();
			String high = r.substring(sep + 1).trim();
			if (isNumeric(low) && isNumeric(high))
			{
				// Both ends are inclusive.
				return value >= Double.parseDouble(low) && value <= Double.parseDouble(high);
			}
		}
		return false;
	}

	/**
	 * 是否为网址（http、https、ftp）
	 */
	public static boolean isUrl(String text)
	{
		return text != null && text.trim().matches("(?i)(https?|ftp)://\\S+");
	}

	/**
	 * 是否为图片网址（扩展名png、jpg、jpeg、gif、bmp、svg），或图片的data网址
	 */
	public static boolean isImageUrl(String text)
	{
		if (text == null)
		{
			return false;
		}
		// Lowercased first, so extensions match in any case. A data:image/ URL is accepted without
		// the URL check.
		String s = text.trim().toLowerCase();
		if (s.startsWith("data:image/"))
		{
			return true;
		}
		if (!isUrl(s))
		{
			return false;
		}
		int end = s.length();
		if (s.indexOf('?') > 0)
		{
			end = s.indexOf('?');
		}
		if (s.indexOf('#') > 0 && s.indexOf('#') < end)
		{
			end = s.indexOf('#');
		}
		return s.substring(0, end).matches(".*\\.(png|jpg|jpeg|gif|bmp|svg)");
	}

	// ---------------------------------------------------------------- 解析

	/**
	 * 解析命令行参数 key=value，返回Map；不含=的参数值为空串
	 */
	public static Map parseArgs(String[] args)
	{
		Map map = new HashMap();
		for (int i = 0; i < args.length; i++)
		{
			// The split is at the first '=', so a value may contain '=': "a=b=c" maps a to "b=c".
			// A repeated key keeps its last value.
			int pos = args[i].indexOf('=');
			if (pos >= 0)
			{
				map.put(args[i].substring(0, pos).trim(), args[i].substring(pos + 1).trim());
			}
			else
			{
				map.put(args[i].trim(), "");
			}
		}
		return map;
	}

	/**
	 * 解析时间间隔，返回秒数。可带单位s(秒)、m(分)、h(时)、d(天)，无单位为秒，如 90、5m、2h；
	 * 无法解析时为0
	 */
	public static long parsePeriod(String text)
	{
		String s = text.trim().toLowerCase();
		long factor = 1;
		// Only one trailing unit letter is removed: "1.5h" leaves "1.5", which is scaled by 3600
		// and rounded to 5400.
		if (s.endsWith("s"))
		{
			s = s.substring(0, s.length() - 1);
		}
		else if (s.endsWith("m"))
		{
			factor = 60;
			s = s.substring(0, s.length() - 1);
		}
		else if (s.endsWith("h"))
		{
			factor = 3600;
			s = s.substring(0, s.length() - 1);
		}
		else if (s.endsWith("d"))
		{
			factor = 86400;
			s = s.substring(0, s.length() - 1);
		}
		return Math.round(ValueConverter.toDouble(s.trim(), 0) * factor);
	}

	/**
	 * 0起的列号转换为表格列名：0为A，25为Z，26为AA
	 */
	public static String columnName(int col)
	{
		StringBuffer sb = new StringBuffer();
		// Bijective base 26 with no zero digit; decrementing before each digit makes 26 roll over
		// to "AA". For col 27: n = 28, decremented to 27 gives 'B'; then n = 1, decremented to 0
		// gives 'A'. Result: "AB".
		int n = col + 1;
		while (n > 0)
		{
			n--;
			sb.insert(0, (char)('A' + n % 26));
			n /= 26;
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- 格式化

	/**
	 * 按格式代码格式化文本：
	 * d:日期模式，n:数字模式（DecimalFormat），n数字，c货币，p百分比，u大写，l小写，t去空格，
	 * cn中文小写数字，cbn中文大写数字，rmb大写人民币，cd中文日期；
	 * 其他格式作为模式：数字文本按DecimalFormat，否则按日期模式。无法格式化时返回原文本。
	 */
	public static String format(String value, String pattern)
	{
		if (value == null || value.length() == 0 || pattern == null || pattern.length() == 0)
		{
			return value;
		}
		try
		{
			// The exact codes are tested before the general fallbacks, so a pattern spelled "c" or
			// "u" is never used as a DecimalFormat or date pattern.
			if (pattern.startsWith("d:"))
			{
				return formatDate(value, pattern.substring(2));
			}
			if (pattern.startsWith("n:"))
			{
				return new DecimalFormat(pattern.substring(2)).format(ValueConverter.toDouble(value));
			}
			if (pattern.equals("n"))
			{
				// These NumberFormat instances follow the JVM default locale, so grouping,
				// currency symbol and percent form vary by host. "p" multiplies by 100: 0.25 gives
				// 25% in an English locale.
				return NumberFormat.getInstance().format(ValueConverter.toDouble(value));
			}
			if (pattern.equals("c"))
			{
				return NumberFormat.getCurrencyInstance().format(ValueConverter.toDouble(value));
			}
			if (pattern.equals("p"))
			{
				return NumberFormat.getPercentInstance().format(ValueConverter.toDouble(value));
			}
			if (pattern.equals("u"))
			{
				return value.toUpperCase();
			}
			if (pattern.equals("l"))
			{
				return value.toLowerCase();
			}
			if (pattern.equals("t"))
			{
				return value.trim();
			}
			if (pattern.equals("cn"))
			{
				return toCNum(value);
			}
			if (pattern.equals("cbn"))
			{
				return toCbNum(value);
			}
			if (pattern.equals("rmb"))
			{
				return toRmb(value);
			}
			if (pattern.equals("cd"))
			{
				return toChineseDate(value);
			}
			// Fallback: a numeric value uses pattern as a DecimalFormat pattern; anything else
			// goes to formatDate as a SimpleDateFormat pattern.
			if (isNumeric(value.trim()))
			{
				return new DecimalFormat(pattern).format(Double.parseDouble(value.trim()));
			}
			return formatDate(value, pattern);
		}
		catch (Exception e)
		{
			// Any exception returns the input unchanged. This includes the HgException for an
			// unreadable date and an invalid pattern.
			return value;
		}
	}

	private static String formatDate(String value, String pattern) throws HgException
	{
		Date date = ValueConverter.toDate(value, null);
		// toDate gets a null default so that an unreadable value can be detected here and turned
		// into an exception for format to catch.
		if (date == null)
		{
			throw new HgException("日期字符串格式错误");
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 中文日期，如 二〇二四年三月十五日
	 */
	private static String toChineseDate(String value) throws HgException
	{
		Date date = ValueConverter.toDate(value, null);
		if (date == null)
		{
			throw new HgException("日期字符串格式错误");
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String year = String.valueOf(c.get(Calendar.YEAR));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < year.length(); i++)
		{
			char d = year.charAt(i);
			// Year digits are read one by one, with 〇 in place of 零 for zero. Month and day go
			// through toCNum, so month 12 reads 十二; Calendar.MONTH counts from 0, hence the + 1
			// below.
			sb.append(d == '0' ? "〇" : LOWER_DIGITS[d - '0']);
		}
		sb.append("年").append(toCNum(String.valueOf(c.get(Calendar.MONTH) + 1))).append("月");
		sb.append(toCNum(String.valueOf(c.get(Calendar.DAY_OF_MONTH)))).append("日");
		return sb.toString();
	}

	// ---------------------------------------------------------------- 中文数字

	/**
	 * 数字转换为中文小写数字，如 1234.5 得到 一千二百三十四点五；不是数字时返回原文本
	 */
	public static String toCNum(String value)
	{
		return toChineseNumber(value, LOWER_DIGITS, LOWER_UNITS);
	}

	/**
	 * 数字转换为中文大写数字，如 1234.5 得到 壹仟贰佰叁拾肆点伍；不是数字时返回原文本
	 */
	public static String toCbNum(String value)
	{
		return toChineseNumber(value, UPPER_DIGITS, UPPER_UNITS);
	}

	/**
	 * 金额转换为大写人民币，四舍五入到分，如 1234.56 得到 壹仟贰佰叁拾肆元伍角陆分，
	 * 100 得到 壹佰元整，0.05 得到 伍分；不是数字时返回原文本
	 */
	public static String toRmb(String value)
	{
		String s = value.trim();
		if (!isNumeric(s))
		{
			return value;
		}
		// Rounds half up to cents before anything else, so 0.005 becomes 0.01 and reads 壹分.
		BigDecimal amount = new BigDecimal(s).setScale(2, RoundingMode.HALF_UP);
		StringBuffer sb = new StringBuffer();
		if (amount.signum() < 0)
		{
			sb.append("负");
			amount = amount.negate();
		}
		String integer = amount.toBigInteger().toString();
		// At most 16 integer digits, the limit of GROUP_UNITS. This also keeps the cents value
		// from movePointRight within a long.
		if (integer.length() > 16)
		{
			return value;
		}
		// amount is non-negative here, and % 100 keeps the two cent digits: 1004.05 gives 100405 %
		// 100 = 5, so jiao is 0 and fen is 5.
		long cents = amount.movePointRight(2).longValue() % 100;
		int jiao = (int)(cents / 10);
		int fen = (int)(cents % 10);
		boolean hasYuan = !integer.equals("0");
		if (hasYuan)
		{
			sb.append(integerToChinese(integer, UPPER_DIGITS, UPPER_UNITS)).append("元");
		}
		if (jiao == 0 && fen == 0)
		{
			if (!hasYuan)
			{
				sb.append("零元");
			}
			return sb.append("整").toString();
		}
		if (jiao > 0)
		{
			sb.append(UPPER_DIGITS[jiao]).append("角");
		}
		else if (hasYuan)
		{
			// With yuan present and no jiao, 零 marks the gap before fen: 1004.05 reads 壹仟零肆元零伍分.
			sb.append("零");
		}
		if (fen > 0)
		{
			sb.append(UPPER_DIGITS[fen]).append("分");
		}
		return sb.toString();
	}

	private static String toChineseNumber(String value, String[] digits, String[] units)
	{
		String s = value.trim();
		// Exponent forms are rejected because the text is later split at '.' into plain digit
		// runs, which "1e3" is not.
		if (!isNumeric(s) || s.indexOf('e') >= 0 || s.indexOf('E') >= 0)
		{
			return value;
		}
		StringBuffer sb = new StringBuffer();
		if (s.startsWith("-") || s.startsWith("+"))
		{
			if (s.startsWith("-"))
			{
				sb.append("负");
			}
			s = s.substring(1);
		}
		String integer = s;
		String decimal = "";
		if (s.indexOf('.') >= 0)
		{
			integer = s.substring(0, s.indexOf('.'));
			decimal = s.substring(s.indexOf('.') + 1);
		}
		// Leading zeros are stripped so the 16-digit limit counts significant digits. An empty
		// integer part reads 零 below, so ".5" gives 零点五.
		integer = integer.replaceFirst("^0+", "");
		if (integer.length() > 16)
		{
			return value;
		}
		if (integer.length() == 0)
		{
			sb.append(digits[0]);
		}
		else
		{
			String text = integerToChinese(integer, digits, units);
			// 10-19 read as 十二 rather than 一十二 in lower case.
			if (digits == LOWER_DIGITS && text.startsWith(digits[1] + units[1]))
			{
				// Only the first character is dropped, and the check also matches larger numbers
				// whose text starts with 一十: 150000 gives 一十五万, which becomes 十五万.
				text = text.substring(1);
			}
			sb.append(text);
		}
		if (decimal.length() > 0)
		{
			sb.append("点");
			for (int i = 0; i < decimal.length(); i++)
			{
				// Decimal digits are read one at a time without units, so "3.14" gives 三点一四.
				sb.append(digits[decimal.charAt(i) - '0']);
			}
		}
		return sb.toString();
	}

	/**
	 * 不带前导零的非负整数文本（最多16位）转换为中文，按四位一节（万、亿、万亿），节间的零只读一个
	 */
	private static String integerToChinese(String integer, String[] digits, String[] units)
	{
		if (integer.equals("0"))
		{
			return digits[0];
		}
		StringBuffer sb = new StringBuffer();
		// Pads on the left to whole groups so each group has four digits: "12345" has 2 groups and
		// becomes "00012345".
		int groups = (integer.length() + 3) / 4;
		String padded = padLeft(integer, groups * 4, "0");
		boolean zeroPending = false;
		for (int g = 0; g < groups; g++)
		{
			String part = padded.substring(g * 4, g * 4 + 4);
			if (part.equals("0000"))
			{
				// An all-zero group adds no text but leaves one pending 零 if digits came before
				// it. So 100000001 reads 一亿零一, with a single 零 however many empty groups there
				// are.
				zeroPending = sb.length() > 0;
				continue;
			}
			// A group that starts with 0 after earlier groups also needs one 零: 100010 reads
			// 一十万零一十 before toChineseNumber drops the leading 一.
			if (sb.length() > 0 && (zeroPending || part.charAt(0) == '0'))
			{
				sb.append(digits[0]);
			}
			boolean started = false;
			boolean zero = false;
			for (int i = 0; i < 4; i++)
			{
				int d = part.charAt(i) - '0';
				if (d == 0)
				{
					// zero is set only after a non-zero digit in this group, so a group's leading
					// zeros add nothing. A run of zeros before the next digit writes a single 零:
					// 1004 gives 壹仟零肆.
					zero = started;
				}
				else
				{
					if (zero)
					{
						sb.append(digits[0]);
					}
					sb.append(digits[d]).append(units[3 - i]);
					started = true;
					zero = false;
				}
			}
			// The group unit index counts from the right, so the first of three groups gets 亿.
			sb.append(GROUP_UNITS[groups - 1 - g]);
			zeroPending = false;
		}
		return sb.toString();
	}

}
