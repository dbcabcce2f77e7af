package com.hg.sql;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of procedures written in Java: CREATE PROCEDURE ... TYPE JAVA names a subclass, which is
 * created through its no-argument constructor and called through eval.
 */
public abstract class JavaProcedure {
	public String name;
	/** result type code */
	public int resType = 12;
	/** DefParam list */
	public ArrayList params = new ArrayList();
	/** the data the procedure is called on (a Row or RowSet), or null */
	public Object data;

	/**
	 * Runs the procedure with its arguments by parameter name.
	 */
	public abstract Object eval(DbConn conn, HashMap args) throws Exception;
}
