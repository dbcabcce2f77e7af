/*
 * Parses a function body once into its own Session and runs it on demand. invoke binds each entry
 * of params by name from the caller's map, plus ROWCOUNT and DATA, then executes the session and
 * reconciles its result with returnType.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 已解析的自定义函数.
 * 
 * 
 */
public class FunctionCall {
	
	/**
	 * 函数体语法树.
	 */
	private Session statement;
	
	/**
	 * 返回类型.
	 */
	public int returnType = 12;
	
	/**
	 * 参数列表.
	 */
	public ArrayList params = new ArrayList();
	
	/**
	 * 构造函数.
	 * 
	 * @param sql
	 * @param funcname
	 * @throws HgException
	 */
	public FunctionCall(String sql, String funcname) throws HgException {
		statement = new Session(null);
		statement.description = new StringBuffer("函数:").append(funcname).toString();
		statement.statements = ArgSplitter.parse(statement, sql);
	}
	
	public Session getStatement() {
		return statement;
	}
	
	/**
	 * 执行函数并按返回类型转换结果.
	 * 
	 * @param conn
	 * @param parameters
	 * @param data
	 * @return
	 * @throws HgException
	 */
	public Object invoke(SqlConnection conn, HashMap parameters, Object data) throws HgException {
		// Variables from the previous call are dropped, so a parameter absent from this call's map
		// is bound to null rather than a stale value.
		statement.variables.clear();
		DefParam param;
		for (int i = 0; i < params.size(); ++i) {
			param = (DefParam) params.get(i);
			statement.variables.put(param.name, parameters.get(param.name));
		}
		statement.variables.put("ROWCOUNT", parameters.get("$$ROWCOUNT"));
		statement.variables.put("DATA", data);
		statement.execute(conn);
		// A session maxLength of 9001 against a different returnType yields the RowSet's first
		// cell, or an empty string when it has no columns or rows. The opposite mismatch wraps the
		// result as a RowSet.
		if (statement.maxLength == 9001 && returnType != 9001) {
			RowSet rs = (RowSet) statement.result;
			if (rs.fieldSize() > 0 && rs.size() > 0) {
				return rs.getCellValue(0 , 0);
			} else {
				return "";
			}
		} else if (statement.maxLength != 9001 && returnType == 9001) {
			return ValueConverter.toRowSet(statement.result);
		} else {
			return statement.result;
		}
	}
}
