/*
 * Holds a data type code, one of the TYPE_ constants, and a condition; it has no logic of its own.
 */
package com.hg.sql;

/**
 * 类型值表达式
 */
public class TypedValue extends Statement2 {	
	public int dataType;
	public Condition condition;
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_BOOL = 3;
	public static final int TYPE_DATE = 4;
	public static final int TYPE_LONG = 5;
	
	public TypedValue(Session session) {
		super(session, "");		
	}
}
