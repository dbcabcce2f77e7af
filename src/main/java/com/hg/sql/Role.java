package com.hg.sql;

import java.util.HashMap;

/**
 * A named set of privileges (code -> condition) granted to users.
 */
public class Role {
	public String name;
	/**
	 * Putting a code that is already present replaces its condition.
	 */
	public HashMap privileges = new HashMap();

	public Role(String name) {
		this.name = name;
	}
}
