package com.hg.sql;

import com.hg.data.IntStorage;

/**
 * A group of rows (by row number) sharing one value of a GROUP BY or ORDER BY expression.
 */
public class Application {
	/**
	 * Row numbers of the rows in this group.
	 */
	public IntStorage rows = new IntStorage();
	/** the shared value */
	public Object key;
	/** true while the group holds a single row */
	public boolean single = true;
}
