/*
 * A combo entry that shows value but compares by key.
 */
package com.sollatec.swing;

/**
 * A simple key-and-value holder for Java's JComboBox
 * 
 */

public class ComboItem {
	public ComboItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String toString() {
		return value;
	}

	/**
	 * Equal to another item with the same key, or to any object whose toString equals the key.
	 */
	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj instanceof ComboItem)
				return key.equals(((ComboItem) obj).key);
			else
				return key.equals(obj.toString());
		} else {
			return false;
		}
	}

	public String key = "";

	public String value = "";
}
