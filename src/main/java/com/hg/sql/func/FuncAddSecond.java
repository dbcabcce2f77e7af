/*
 * Adds a number of seconds to a date-time given as text and returns the shifted Date. The date
 * defaults to the current time string and n to 1, so a call with no arguments gives one second
 * from now.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 日期加上秒数
 */
public class FuncAddSecond extends Function {
    public FuncAddSecond() {
        this.minParam = 0;
        this.maxParam = 2;
        this.defParams.add(new DefParam("date", 12));
        this.defParams.add(new DefParam("n", -5));
    }

    protected Object calculate(HashMap params) throws HgException {
        String dateStr = MapUtil.getString(params, "date", DateUtil.nowString());
        int inc = MapUtil.getInt(params, "n", 1);
        Date date;
        Calendar calendar;
        try {
            // Only the date-time form is tried; text that fails to parse silently becomes the
            // current moment.
            date = DateUtil.parseDateTime(dateStr);
        }
        catch (Exception e) {
            date = new Date();
        }
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Overflow carries into minutes and beyond, e.g. 90 seconds adds one minute and thirty
        // seconds.
        calendar.add(Calendar.SECOND, inc);
        resDataType = 91;
        return calendar.getTime();
    }
}
