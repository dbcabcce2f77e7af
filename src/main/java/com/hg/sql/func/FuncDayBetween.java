/*
 * Returns the absolute number of days between two date strings as a DOUBLE, keeping fractions of a
 * day.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;


public class FuncDayBetween extends Function {
    public FuncDayBetween() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("date1",12));
        defParams.add(new DefParam("date2",12));
    }

    protected Object calculate(HashMap row) throws HgException {
      String d1 = MapUtil.getString(row, "date1", DateUtil.currentDateTime());
      String d2 = MapUtil.getString(row, "date2", DateUtil.currentDateTime());
      resDataType = java.sql.Types.DOUBLE;
      // The millisecond difference is divided by 86,400,000; dates 36 hours apart give 1.5 in
      // either order, and a missing date2 means now.
      return new Double((double)Math.abs(DateUtil.diffMillis(d1,d2)) / (24d * 3600d * 1000d));
    }
}
