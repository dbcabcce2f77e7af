/*
 * Returns how many days a month has, as a Long. The year and month default to the current ones.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 取得某月份有几天
 * 例如：MONTHDAYS(year, month)
 * 
 */

public class FuncMonthDays extends Function {
    public FuncMonthDays() {
        minParam = 0;
        maxParam = 2;
        defParams.add(new DefParam("year", -5));
        defParams.add(new DefParam("month", -5));
    }

    @SuppressWarnings("unchecked")
    protected Object calculate(HashMap arg) throws HgException {
        Calendar nCalendar = Calendar.getInstance();
        int year = MapUtil.getInt(arg, "year", nCalendar.get(Calendar.YEAR));
        // month is 1-based here. Passing it straight to Calendar.MONTH, which counts from 0,
        // selects the following month.
        int month = MapUtil.getInt(arg, "month", nCalendar.get(Calendar.MONTH) + 1);
        // 设为下个月的第一天再减一天，得到所给月份的最后一天
        nCalendar.set(Calendar.YEAR, year);
        nCalendar.set(Calendar.MONTH, month);
        // Day 1 must be set, or the current day of the month would carry over. A day such as 31
        // could then roll into a later month.
        nCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // Month 2 of a leap year gives 1 March minus one day, so 29. Month 12 rolls over to
        // January of the next year and gives 31, and month 0 gives 31 December of the year before.
        nCalendar.add(Calendar.DAY_OF_MONTH, -1);
        resDataType = -5;
        return new Long(nCalendar.get(Calendar.DAY_OF_MONTH));
    }
}
