package com.hg.sql;

/**
 * One bound of an index range: the compare kind (4 equal, 8 below, 9 above, as SelectExecutor
 * reads it) and the bound value.
 */
public class SizedComponent {
	public int kind;
	/**
	 * How bound is compared depends on kind; nothing here checks kind against the three codes.
	 */
	public Object bound;

	public SizedComponent(int kind, Object bound) {
		this.kind = kind;
		this.bound = bound;
	}
}
