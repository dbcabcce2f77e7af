/*
 * Checks the text conversions of ValueConverter, MapUtil and StringUtil: parsing with fallbacks,
 * boolean words, ISO dates, map lookups, argument parsing, splitting, money in Chinese numerals
 * and spreadsheet column letters.
 */
package com.hg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ValueConverterTest {

    @Test
    public void numbersFallBackToTheirDefaults() {
        assertEquals(12, ValueConverter.toInt("12", 0));
        // Unparsable and null input both return the given default.
        assertEquals(5, ValueConverter.toInt("x", 5));
        assertEquals(5, ValueConverter.toInt(null, 5));
        assertEquals(2.5, ValueConverter.toDouble("2.5", 0), 0);
        // toLong accepts exponent notation, so "1e3" gives 1000.
        assertEquals(1000L, ValueConverter.toLong("1e3"));
        assertEquals(Integer.valueOf(7), ValueConverter.convert("7", Types.INTEGER));
    }

    @Test
    public void booleansAndDatesFromText() {
        assertTrue(ValueConverter.toBoolean("yes", false));
        assertFalse(ValueConverter.toBoolean("off", true));
        // A word that is neither true-like nor false-like, and null, return the default.
        assertTrue(ValueConverter.toBoolean("maybe", true));
        assertTrue(ValueConverter.toBoolean(null, true));
        Calendar c = Calendar.getInstance();
        // The date is read as year-month-day in the local calendar; Calendar.MARCH is month 2,
        // since months count from 0.
        c.setTime(ValueConverter.toDate("2024-03-05", null));
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
        Date fallback = new Date(0);
        // Unparsable text returns the very fallback object passed in.
        assertEquals(fallback, ValueConverter.toDate("not a date", fallback));
    }

    @Test
    public void mapValuesConvertWithDefaults() {
        HashMap map = new HashMap();
        map.put("size", "7");
        map.put("empty", null);
        assertEquals(7, MapUtil.getInt(map, "size", 3));
        assertEquals(3, MapUtil.getInt(map, "missing", 3));
        // A key mapped to null gets the default, just as a missing key does.
        assertEquals("d", MapUtil.getString(map, "empty", "d"));
        // The key comes back as it is stored, "size", not as it was asked for.
        assertEquals("size", MapUtil.findKeyIgnoreCase(map, "SIZE"));
    }

    @Test
    public void serverArgumentsAndStrings() {
        // Each "name=value" argument becomes a map entry whose value stays a string.
        Map args = StringUtil.parseArgs(new String[] { "port=1980", "security=true" });
        assertEquals("1980", args.get("port"));
        assertTrue(ValueConverter.toBoolean(args.get("security"), false));
        assertEquals("a-b-c", StringUtil.replace("a.b.c", ".", "-"));
        // The empty piece between the two commas is kept, giving 3 parts.
        assertEquals(3, StringUtil.split("a,,c", ",").length);
        // 1234.56 is spelled in Chinese financial numerals with yuan, jiao and fen units.
        assertEquals("壹仟贰佰叁拾肆元伍角陆分", StringUtil.toRmb("1234.56"));
        // 26 gives "AA", the column after Z when A is index 0.
        assertEquals("AA", StringUtil.columnName(26));
    }
}
