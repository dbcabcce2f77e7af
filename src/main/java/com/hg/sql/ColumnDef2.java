package com.hg.sql;

/**
 * One column of a table mapping: the column name on the mapped table and the column of the target
 * it stands for.
 */
public class ColumnDef2 {
	public String mappedName;
	public String sourceName;
	/**
	 * java.sql.Types.VARCHAR (12), always replaced by the constructor.
	 */
	public int type = 12;

	public ColumnDef2(String mappedName, String sourceName, int type) {
		this.mappedName = mappedName;
		this.sourceName = sourceName;
		this.type = type;
	}
}
