/*
 * Returns the number of days in the year argument, defaulting to the current year.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.Calendar;
import java.util.HashMap;

public class FuncYearDays extends Function {
    public FuncYearDays() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new DefParam("year", -5));
    }

    protected Object calculate(HashMap map) throws HgException {
        // day of year of December 31st of the given year
        Calendar cal = Calendar.getInstance();
        // Steps to January 1st of the next year, then back one day, so Calendar handles leap
        // years: 2024 gives 366, 2023 gives 365.
        cal.set(Calendar.YEAR, MapUtil.getInt(map, "year", cal.get(Calendar.YEAR)) + 1);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        cal.add(Calendar.DATE, -1);
        resDataType = -5;
        return new Long(cal.get(Calendar.DAY_OF_YEAR));
    }
}
