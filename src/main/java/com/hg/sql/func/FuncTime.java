/*
 * Implements the SQL time function. It parses the date argument with DateUtil.parseDateTime and
 * formats the result with DateUtil.formatTime. With no argument, it parses the string from
 * DateUtil.now(). This calculate does not assign resDataType.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;

/**
 * time解析日期字符串并格式化输出，无法解析时取当前时间，用法：<br>
 * <code>SELECT time(date) from ...</code>
 */
public class FuncTime extends Function {
	public FuncTime() {
		minParam = 0;
		maxParam = 1;
		
		defParams.add(new DefParam("date", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String dateStr = MapUtil.getString(params, "date", DateUtil.now());
		Date d;
		try {
			d = DateUtil.parseDateTime(dateStr);
		} catch(Exception e) {
			d = new Date();
		}
		return DateUtil.formatTime(d);
	}
}
