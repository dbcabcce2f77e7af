package com.hg.sql;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A database user: password, default schema, its own privileges (code -> condition) and roles.
 */
public class User {
	public String name;
	public String password;
	public String defaultSchema;
	/**
	 * Keyed by privilege code; the value is the condition the privilege holds under.
	 */
	public HashMap privileges = new HashMap();
	public ArrayList roles = new ArrayList();

	public User(String name, String password, String defaultSchema) {
		this.name = name;
		this.password = password;
		// Without a default schema the user works in the schema named after it.
		this.defaultSchema = defaultSchema != null ? defaultSchema : name;
	}

	public boolean hasRole(String roleName) {
		for (int i = 0; i < roles.size(); i++) {
			// Role names compare exactly, case included; every element of roles must be a Role.
			if (((Role) roles.get(i)).name.equals(roleName)) {
				return true;
			}
		}
		return false;
	}
}
