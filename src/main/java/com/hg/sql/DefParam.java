/*
 * Holds one function or procedure parameter's name and SQL type code.
 */
package com.hg.sql;

/**
 * 函数或过程的参数定义：参数名和SQL类型(java.sql.Types，9001为数据集)
 */
public class DefParam {

	/** 参数名 */
	public String name;

	/** 参数类型 */
	public int type;

	public DefParam(String name, int type) {
		this.name = name;
		this.type = type;
	}
}
