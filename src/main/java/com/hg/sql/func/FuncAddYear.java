package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 日期加上年数
 */
public class FuncAddYear extends Function {
    /**
     * Both arguments are optional: the date defaults to the current time and n defaults to 1 year.
     */
    public FuncAddYear() {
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
        // Tries a full date-time first, then a date only. If both fail, it quietly falls back to
        // the current time instead of raising an error.
        try {
            date = DateUtil.parseDateTime(dateStr);
        }
        catch (Exception e) {
            try {
                date = DateUtil.parseDate(dateStr);
            }
            catch (Exception e2) {
                date = new Date();
            }
        }
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding years from Feb 29 lands on Feb 28 in a non-leap year.
        calendar.add(Calendar.YEAR, inc);
        resDataType = 91;
        return calendar.getTime();
    }
}
