/*
 * View-type object node for a directory entry whose qualified name is its path prefix joined to
 * its name, and whose columns come from a dir_fields query on that path.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

public class DirectoryNode extends ObjectNode {

	private String path;

	public DirectoryNode(DbSession session, String name, String path) {
		super(session, null, ObjectNode.VIEW, name);
		
		// Prefix "/data/" and name "a" give "/data/a"; String.valueOf turns a null prefix into the
		// text "null".
		this.path = new StringBuffer(String.valueOf(path)).append(name).toString();
	}
	
	public String getQualifiedName(){
		return path;
	}
	
	public ArrayList getColumns2() throws HgException {
		DbSession dbSess = session;
		StringBuffer sb = new StringBuffer();
		sb.append("select * from dir_fields('").append(path).append("')");
		RowSet rowSet = dbSess.query(sb.toString());
		ArrayList fields = new ArrayList();
		for (int i = 0; i < rowSet.size(); i++) {
			Row row = rowSet.get(i);
			Field field = new Field(row.getString("NAME"), row.getInt("DATATYPE"));
			fields.add(field);
		}
		return fields;
	}	
}
