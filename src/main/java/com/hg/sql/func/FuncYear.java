/*
 * Returns the year of the date argument, or of the current date time when it is omitted.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class FuncYear extends Function {
    public FuncYear() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new DefParam("date", 12));
    }

    protected Object calculate(HashMap map) throws HgException {
        String s = MapUtil.getString(map, "date", DateUtil.currentDateTime());
        Date date;
        try {
            // The text is tried as a date, then as a date time; if both throw, the current moment
            // is used, so bad input yields the current year.
            date = DateUtil.parseDate(s);
        } catch (Exception e) {
            try {
                date = DateUtil.parseDateTime(s);
            } catch (Exception e2) {
                date = new Date();
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Result type -5, returned as a Long.
        resDataType = -5;
        return new Long(cal.get(Calendar.YEAR));
    }
}
