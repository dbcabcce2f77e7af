package com.hg.jdbc;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A list whose elements live in the ArrayList given to the constructor; changes go to that list.
 */
public class BaseList extends AbstractList {
	/**
	 * The list is shared, not copied, so changes show on both sides.
	 */
	protected ArrayList values;

	public BaseList(ArrayList values) {
		this.values = values;
	}

	public Object get(int index) {
		return values.get(index);
	}

	public int size() {
		return values.size();
	}

	public Object set(int index, Object element) {
		return values.set(index, element);
	}

	/**
	 * AbstractList's add and iterator removal call these two methods, so they also reach values.
	 */
	public void add(int index, Object element) {
		values.add(index, element);
	}

	public Object remove(int index) {
		return values.remove(index);
	}
}
