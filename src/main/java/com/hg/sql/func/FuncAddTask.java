/*
 * Collects a function expression, a start time and a period string, fills in defaults, and hands
 * them to the connection's formatValue, returning whatever that call returns.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * 增加定时任务
 */
public class FuncAddTask extends Function {
    public FuncAddTask() {
        this.minParam = 1;
        this.maxParam = 3;
        this.defParams.add(new DefParam("funcExp", 12));
        this.defParams.add(new DefParam("startTime", 12));
        this.defParams.add(new DefParam("period", 12));
    }

    protected Object calculate(HashMap params) throws HgException {
        // When omitted, funcExp is "0", startTime is the current moment and period is "0"; the
        // period text is converted by StringUtil.parsePeriod before the call.
        String funcExp = MapUtil.getString(params, "funcExp", "0");
        Date startTime = MapUtil.getDate(params, "startTime", new Date());
        String period = MapUtil.getString(params, "period", "0");
        return this.conn.formatValue(funcExp, startTime, StringUtil.parsePeriod(period));
    }
}
