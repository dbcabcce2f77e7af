/*
 * Returns the day of the year of an optional date argument as a BIGINT, using now when no date is
 * given.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;


public class FuncDayOfYear extends Function {
    public FuncDayOfYear() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new DefParam("date",12));
    }

    protected Object calculate(HashMap row) throws HgException {
        String d = MapUtil.getString(row, "date", DateUtil.currentDateTime());

        Date date;
        // Plain date parsing is tried first, then date-time; if both fail the current date is
        // used.
        try {
          date = DateUtil.parseDate(d);
        } catch (Exception e) {
          try {
            date = DateUtil.parseDateTime(d);
          } catch (Exception fe) {
            date = new Date();
          }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        resDataType = java.sql.Types.BIGINT;
        // DAY_OF_YEAR starts at 1 on January 1, so February 1 gives 32.
        return new Long(cal.get(Calendar.DAY_OF_YEAR));
    }
}
