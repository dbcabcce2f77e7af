/*
 * Returns the minute (0 to 59) of a date-time string as a Long. With no argument it uses the
 * current time.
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
 * 取得日期中的分.
 * 例如：MINUTE(日期字符串);返回 0～59
 * 
 */

public class FuncMinute extends Function {
    public FuncMinute() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new DefParam("date", 12));
    }

    protected Object calculate(HashMap arg) throws HgException {
        // With no argument, the current-time text from DateUtil is parsed.
        String sdate = MapUtil.getString(arg, "date", DateUtil.currentTime());
        Date date;
        try {
            // Text that parseDateTime cannot read falls back to the current moment instead of
            // raising an error. MINUTE('bad') therefore gives the current minute.
            date = DateUtil.parseDateTime(sdate);
        } catch (Exception e) {
            date = new Date();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        resDataType = -5;
        return new Long(c.get(Calendar.MINUTE));
    }
}
