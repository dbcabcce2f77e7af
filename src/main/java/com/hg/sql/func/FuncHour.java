/*
 * Returns the hour of day, 0 to 23, of a date-time text, or of the current time when the argument
 * is omitted.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 取一个日期的小时.  
 * 函数原型: HOUR([date])  
 * 参数说明: date:日期   
 * 返回值: 整数  
 */
public class FuncHour extends Function {

    public FuncHour() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new DefParam("date", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        // An omitted date defaults to the text of the current date and time.
        String dateStr = MapUtil.getString(map, "date", DateUtil.currentDateTime());
        Date date;
        try {
            date = DateUtil.parseDateTime(dateStr);
        } catch (Exception e) {
            date = new Date();
        }
        Calendar gc = Calendar.getInstance();
        gc.setTime(date);
        this.resDataType = Types.BIGINT;
        // HOUR_OF_DAY uses the 24-hour clock in the default time zone, so 14:05 gives 14.
        return new Long(gc.get(Calendar.HOUR_OF_DAY));
    }

}
