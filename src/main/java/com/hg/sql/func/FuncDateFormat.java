/*
 * Renders a date-time or date string in the default locale's date style, leaving out the time
 * part.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;


public class FuncDateFormat extends Function {
  public FuncDateFormat() {
    maxParam = 1;
    defParams.add(new DefParam("date", 12));
  }

  public Object calculate(HashMap row) throws HgException {
    String d = MapUtil.getString(row, "date", DateUtil.currentDateTime());
    Date date;
    try {
      date = DateUtil.parseDateTime(d);
    } catch (Exception e) {
      // Date-time parsing is tried first, then plain date, then the current moment, so unreadable
      // input never raises an error.
      try {
        date = DateUtil.parseDate(d);
      } catch (Exception fe) {
        date = new Date();
      }
    }
    resDataType = 12;
    return DateFormat.getDateInstance().format(date);
  }
}
