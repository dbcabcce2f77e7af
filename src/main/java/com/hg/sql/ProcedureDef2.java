package com.hg.sql;

/**
 * Stored definition of a procedure: its schema, name, language kind ("SQL" or a Java class) and
 * implementation (the SQL source, or the class name), and the result type.
 */
public class ProcedureDef2 {
	/**
	 * The defaults describe an SQL procedure with empty source until the fields are filled.
	 */
	public String schemaName = "";
	public String name = "";
	public String kind = "SQL";
	public String implementation = "";
	public int returnType = 12;
}
