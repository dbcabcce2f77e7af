package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * The comments of one object type, read from the COMMENT table of the given schema and cached
 * until flush.
 */
public class CommentSet {
	private Schema database;
	private String type;
	private HashMap comments;

	public CommentSet(Schema database, String type) {
		this.database = database;
		this.type = type;
	}

	public String get(String name) throws HgException {
		if (comments == null) {
			comments = new HashMap();
			// The whole COMMENT table is read on the first get, and only rows of this type are
			// kept.
			RowSet rows = database.getTable("COMMENT").selectWhere(null, "", null);
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				if (type.equals(row.getString("F_TYPE", ""))) {
					comments.put(row.getString("F_NAME", ""), row.getString("F_COMMENT", ""));
				}
			}
		}
		String comment = (String) comments.get(name);
		// An object without a comment gives "".
		return comment != null ? comment : "";
	}

	public void flush() {
		comments = null;
	}
}
