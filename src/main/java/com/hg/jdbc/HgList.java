/*
 * Wraps a list of values in BaseList, adding no behavior.
 */
package com.hg.jdbc;

import java.util.ArrayList;

public class HgList extends BaseList {
	public HgList(ArrayList values) {
		super(values);
	}
}
