/*
 * Evaluates a value expression and stores its result in a variable, or, when the target has the
 * form name(...), in an element reached through a block variable built in prepare. prepare must
 * run before execute so that blockVar is set. execute copies the expression's result and length
 * bounds onto this statement.
 */
package com.hg.sql;

import com.hg.sql.func.FuncBlkVar;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 赋值语句
 */
public class Assignment extends Statement2 {
	public String varName;
	private SqlExpression valueExpr;
	
	
	private FuncBlkVar blockVar; 
	
	public Assignment(Session session, String varName, String valueExpr) {
		super(session, "");
		this.varName = varName;
		// A leading colon is dropped, so ":x" and "x" name the same variable.
		if (this.varName.startsWith(":")) {
			this.varName = this.varName.substring(1);
		}
		this.valueExpr = new SqlExpression(session, valueExpr);
		this.valueExpr.maxLength = 9001;
	}
	
	public void execute(SqlConnection connection) throws HgException {
		super.execute(connection);
		valueExpr.execute(connection);
	
		result = valueExpr.result;
		minLength = valueExpr.minLength;
		maxLength = valueExpr.maxLength;
		
		if (session != null) {
			
			if (blockVar == null) {
				// When trySetVar returns false, the value is put into blockVars under this name,
				// which creates the variable.
				if (!session.trySetVar(connection, varName, result))
					session.blockVars.put(varName, result);
			} else {

				blockVar.setVar(connection, result);
			}
		}
	}
	
	public void prepare() throws HgException {
		if (varName.indexOf('(')>0) { // 数组
			FunctionCall2 expr = new FunctionCall2(session, varName);
			expr.prepare();
			blockVar = new FuncBlkVar(expr.name);
			blockVar.params = expr.params;
			blockVar.blkExp = session;		
		}
		valueExpr.prepare();
		prepared = true;
	}		
	
	public ArrayList getChildren(SqlConnection connection) throws HgException {
		ArrayList al = new ArrayList();
		if (!prepared) {
			prepare();
		}
		al.add(valueExpr);
		return al;
	}
	
	public String getSql() {
		return varName + ":=" + valueExpr.getSql();
	}
}
