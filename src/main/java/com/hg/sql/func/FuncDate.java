/*
 * Parses a date string with a format, both optional, and returns the date rewritten by
 * DateUtil.formatDate.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.Date;
import java.util.HashMap;


public class FuncDate extends Function {
    public FuncDate() {
        minParam = 0;
        maxParam = 2;
        defParams.add(new DefParam("date",12));
        defParams.add(new DefParam("format",12));
    }

    protected Object calculate(HashMap row) throws HgException {
        // The date defaults to the current date and the format to DateUtil.dateFormat.
        String date = MapUtil.getString(row, "date", DateUtil.currentDate());
        String format = MapUtil.getString(row, "format", DateUtil.dateFormat);
        Date d;
        try {
          d = DateUtil.parse(date,format);
        } catch (Exception e) {
          d = new java.util.Date();
        }
        return DateUtil.formatDate(d);
    }
}
