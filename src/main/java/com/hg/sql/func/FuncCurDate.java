/*
 * Takes no arguments and returns DateUtil's current date with result type VARCHAR (12).
 */
package com.hg.sql.func;

import com.hg.util.DateUtil;
import com.hg.util.HgException;

import java.util.HashMap;


public class FuncCurDate extends Function {
    public FuncCurDate() {
    }

    protected Object calculate(HashMap row) throws HgException {
        resDataType = 12;
        return DateUtil.currentDate();
    }
}
