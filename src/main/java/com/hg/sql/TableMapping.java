package com.hg.sql;

import com.hg.data.Field;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Definition of a mapped table: its name, the target object ("schema.table") and the column
 * mappings (ColumnDef2).
 */
public class TableMapping {
	public String name;
	public String targetName = "";
	public ArrayList columnMappings = new ArrayList();

	public TableMapping(String name, String targetName) {
		this.name = name;
		this.targetName = targetName;
	}

	/**
	 * Mapped column name to target column name.
	 */
	public HashMap getColumnMap() {
		HashMap h = new HashMap();
		for (int i = 0; i < columnMappings.size(); i++) {
			ColumnDef2 cd = (ColumnDef2) columnMappings.get(i);
			// A later mapping with the same mapped name replaces an earlier one.
			h.put(cd.mappedName, cd.sourceName);
		}
		return h;
	}

	public ArrayList getFields() {
		ArrayList fields = new ArrayList();
		for (int i = 0; i < columnMappings.size(); i++) {
			ColumnDef2 cd = (ColumnDef2) columnMappings.get(i);
			// Fields keep the order of columnMappings, duplicates included.
			fields.add(new Field(cd.mappedName, cd.type));
		}
		return fields;
	}
}
