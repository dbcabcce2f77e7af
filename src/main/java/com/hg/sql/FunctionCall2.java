/*
 * Parses call text such as NAME(arg, ...) into a name and a list of argument expressions, and
 * binds the name to a built-in class listed in func.conf. Failing that, execute binds it to a
 * remote procedure, a block variable or a stored procedure. prepare splits the text and checks
 * argument counts. execute resolves the target, checks procedure privilege, then passes the
 * arguments to the function and copies its result.
 */
package com.hg.sql;

import com.hg.sql.func.FuncAbs;
import com.hg.sql.func.FuncBlkVar;
import com.hg.sql.func.FuncProcedure;
import com.hg.sql.func.FuncRemoteProcedure;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * 函数或程序调用
 */
public class FunctionCall2 extends Statement2 {

	/** 函数对象 */
	private Function function;

	/** 函数名 */
	public String name;

	/** 参数 */
	public ArrayList params;

	private String procSchema = "";
	private String procName = "";

	/**
	 * Maps names to class names and is loaded once from func.conf beside FuncAbs. If loading
	 * fails, the error is logged and the map stays empty, so no built-in resolves.
	 */
	public static HashMap functionClasses;

	static {
		functionClasses = new HashMap();
		try {
			Properties p = new Properties();

			p.load(FuncAbs.class.getResourceAsStream("func.conf"));

			for (Iterator it = p.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				functionClasses.put(key, p.getProperty(key));
			}
		} catch (Exception e) {
			com.hg.util.Log.error(com.hg.util.Messages.get("config.1",
					new String[] {
							"func.conf", HgException.getStackTraceMsg(e) }));
		}

	}
	public FunctionCall2(Session session, String sql) {
		super(session, sql);
		params = new ArrayList();
		name = "";
	}

	public void prepare() throws HgException {
		String sql = text.trim();

		// The '(' must come after at least one character, and a ')' must follow it, so "(x)" and
		// "F)x(" both fail.
		if (sql.indexOf('(') <= 0
				|| sql.indexOf(')') <= sql.indexOf('(')) {
			throw new HgException(com.hg.util.Messages.get("func.1", text));
		}

		name = sql.substring(0, sql.indexOf('('));
		// The last character is taken as the closing parenthesis: "SUM(a)" gives name SUM and
		// param "a".
		String param = sql.substring(sql.indexOf('(') + 1, sql.length() - 1);

		// COUNT(DISTINCT x) becomes DISCOUNT with param "x"; 9 is the length of "DISTINCT ".
		if (name.equals("COUNT") && param.startsWith("DISTINCT ")) {
			name = "DISCOUNT";
			param = param.substring(9).trim();
		}
		if ((name.equals("STRSUM") || name.equals("LINK"))
				&& param.startsWith("DISTINCT ")) {
			name = "DISSTRSUM";
			param = param.substring(9).trim();
		}

		// 分割参数列表
		if (param.length() > 0) {
			// Splits only on commas outside quotes and at bracket depth zero, so "a,'x,y',f(b,c)"
			// yields "a", "'x,y'" and "f(b,c)".
			int start = 0;
			int cstate = 0; // 1-字符串内, 2-字符串内遇到引号
			int braceCount = 0;
			for (int i = 0; i < param.length(); i++) {
				char ch = param.charAt(i);
				if (ch != '\'') {
					if (cstate == 2) { // 引号后跟非引号，字符串结束
						cstate = 0;
					}
				}
				// A doubled quote inside a string moves the state 1 to 2 to 1, so it stays part of
				// the string.
				if (ch == '\'') {
					if (cstate == 0) {
						cstate = 1;
					} else if (cstate == 1) {
						cstate = 2;
					} else {
						cstate = 1;
					}
				} else if (cstate == 0 && ch == '(') {
					braceCount++;
				} else if (cstate == 0 && ch == ')') {
					braceCount--;
				}
				if (cstate == 0 && braceCount == 0 && ch == ',') {
					SqlExpression expr = new SqlExpression(session, param
							.substring(start, i));
					params.add(expr);
					start = i + 1;
				}
			}
			if (start < param.length()) {
				SqlExpression expr = new SqlExpression(session, param
						.substring(start));
				params.add(expr);
			}
		}

		// 寻找函数
		function = createFunction();
		// With no built-in match, function stays null and binding waits for execute, which has a
		// connection.
		if (function != null) {
			procName = name;

			if (function.minParam > -1 && params.size() < function.minParam) {
				throw new HgException(com.hg.util.Messages.get("func.2", name));
			}
			if (function.maxParam > -1 && params.size() > function.maxParam) {
				throw new HgException(com.hg.util.Messages.get("func.3", name));
			}
		}
		prepared = true;
	}

	public void execute(SqlConnection conn) throws HgException {
		if (!prepared) {
			prepare();
		}
		resolveFunction(conn);		
		// 过程调用权限检查
		if (conn != null
				&& conn.session != null
				&& (procSchema.length() > 0 || procName.length() > 0)) { // 用户过程调用
			com.hg.sql.SqlPrivileges.checkProcedurePrivilege(conn,
					"EXECUTE_PROCEDURE", procSchema, procName);
		}
		acquireLock(conn);
		if (function != null) {
			function.data = target;
			function.dataStyle = precedence; // 带参数属性传入
			function.params = params;
			function.eval(conn);
			minLength = function.resDataStyle;
			maxLength = function.resDataType;
			result = function.result;
			// The result is cleared on the function after it is copied, so the function object
			// does not hold the value between calls.
			function.result = null;
		} else {
			result = "";
		}
	}

	/**
	 * Runs only while function is null. A name with '@' after its first character is remote; a
	 * leading ':' names a block variable. Otherwise the synonym is resolved, which may still give
	 * a remote name, and then a stored procedure is looked up.
	 */
	private void resolveFunction(SqlConnection conn) throws HgException {
		// 寻找过程变量
		if (function == null && conn != null) {
			if (name.indexOf('@' )>0)// 存储过程调用
			{
				function = new FuncRemoteProcedure();
				function.name = name;

				procSchema = ArgSplitter.schemaPart(name);
				procName = ArgSplitter.namePart(name);

				// A remote name with no schema uses the session's default schema.
				if (procSchema.length() == 0)
					procSchema = conn.session.defaultSchema;
			} else if (name.charAt(0) == ':') {

				function = new FuncBlkVar(name.substring(1));
			} else {
				String[] names = conn.resolveSynonym(ArgSplitter
						.schemaPart(name), ArgSplitter.namePart(name));

				if (names[1].indexOf("@") >= 0) {// 存储过程调用
					function = new FuncRemoteProcedure();
					function.name = (names[0].length() > 0 ? names[0] + "." : "")
							+ names[1];

					procSchema = names[0];
					procName = names[1];

					if (procSchema.length() == 0)
						procSchema = conn.session.defaultSchema;
				} else {

					try {
						// 寻找程序
						ProcedureDef procDef;
						if (name.indexOf(".") >= 0)
							procDef = conn.getSchema(name
									.substring(0, name.indexOf("."))).getProcedure(name
									.substring(name.indexOf(".") + 1));
						else
							procDef = conn.getSchema("").getProcedure(name);

						function = new FuncProcedure(procDef);

						procSchema = procDef.schema.name;
						procName = procDef.name;
					}

					catch (HgException ex) {
						// Without a session the lookup error is rethrown; with one, the name is
						// treated as a block variable.
						if (session == null) {
							throw ex;
						}
						function = new FuncBlkVar(name);
					}
				}
			}
			function.blkExp = session;
		}

	}
	/**
	 * 创建函数
	 */
	public Function createFunction() throws HgException {
		Function function = null;
		// An unknown name returns null; a listed class that cannot be loaded or instantiated
		// becomes an HgException naming that class.
		if (functionClasses.get(name) != null) {
			String className = (String) functionClasses.get(name);
			try {
				Class clz = Class.forName(className);
				function = (Function) clz.newInstance();
				function.name = name;
				function.blkExp = session; // 设置块表达式
			} catch (Exception ex) {
				throw new HgException(com.hg.util.Messages.get("func.4",
						className), ex);
			}
		}
		return function;
	}

	/**
	 * A call counts as aggregate when its own name is an aggregate or '$'-prefixed, or when any
	 * argument expression reports true from hasAggregate.
	 */
	public boolean hasAggregate() throws HgException {
		if (!prepared) {
			prepare();
		}
		boolean v = name.equals("COUNT") || name.equals("DISCOUNT")
				|| name.equals("DCOUNT") || name.equals("SUM")
				|| name.equals("STRSUM") || name.equals("DISSTRSUM")
				|| name.equals("LINK") || name.equals("DLINK")
				|| name.equals("MAX") || name.equals("MIN")
				|| name.equals("AVG");
		if (!v) {
			// 扩展聚合函数名称前带$符号
			v = isAggregateName(name);
			if (!v) {
				for (int i = 0; i < params.size(); i++) {
					v = ((SqlExpression) params.get(i)).hasAggregate();
					if (v)
						return v;
				}
			}
		}
		return v;
	}

	/**
	 * Both "$agg" and "s.$agg" count as aggregates, judged on the text after the first dot;
	 * "s.agg" does not.
	 */
	public static boolean isAggregateName(String funcName) {
		// 扩展聚合函数名称前带$符号
		boolean v = funcName.equals("COUNT")
				|| funcName.equals("DISCOUNT") || funcName.equals("DCOUNT")
				|| funcName.equals("SUM") || funcName.equals("STRSUM")
				|| funcName.equals("DISSTRSUM") || funcName.equals("LINK")
				|| funcName.equals("DLINK") || funcName.equals("MAX")
				|| funcName.equals("MIN") || funcName.equals("AVG");
		if (!v) {
			if (funcName.indexOf(".") > 0) {
				if (funcName.substring(funcName.indexOf(".") + 1)
						.startsWith("$")) {
					v = true;
				}
			} else {
				if (funcName.startsWith("$")) {
					v = true;
				}
			}
		}
		return v;
	}

	public ArrayList getChildren(SqlConnection conn) throws HgException {
		if (!prepared) {
			prepare();
		}
		resolveFunction(conn);

		// The clone is shallow, so appending the procedure's context expression leaves params
		// unchanged.
		ArrayList children = (ArrayList) params.clone();

		if (function instanceof FuncProcedure) {// 过程的块表达式作为子表达式
			Statement2 contextExpr = ((FuncProcedure) function)
					.getContextExpression();

			if (contextExpr != null)
				children.add(contextExpr);
		}
		return children;
	}

	public void setChildren(ArrayList children) throws HgException {
		if (!prepared) {
			prepare();
		}
		// 替换函数参数
		for (int i = 0; i < params.size(); i++) {
			((SqlExpression) params.get(i)).setChildren(children);
		}
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof FunctionCall2) {
			FunctionCall2 func = (FunctionCall2) obj;
			// Names match when they are equal or when one is the other with a qualifier, so "S.F"
			// matches "F". Arguments are compared pairwise with equals.
			if ((func.name.equals(name)
					|| func.name.endsWith("." + name) || name
					.endsWith("." + func.name))
					&& params.size() == func.params.size()) {

				for (int i = 0; i < params.size(); i++) {
					if (!params.get(i).equals(func.params.get(i)))
						return false;
				}
				return true;
			}
		}
		return false;
	}
}
