/*
 * Keeps a named tree of directories and items that is read from an XML file and written back to
 * it, and resolves slash-separated paths against that tree. Each tree maps entry names to a child
 * DirectoryTree or an ItemEntry. Path strings are normalized, split on "/", and walked one level
 * per recursive call. A segment starting with '@' hands the rest of the path to that schema
 * instead of the local tree. Each public change method checks a privilege, changes the in-memory
 * tree, then rewrites the whole file from this root; describeColumns turns an item path into a
 * column list.
 */
package com.hg.sql;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.virtualdb.JdbcConnection;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class DirectoryTree {
	public String name;
	/**
	 * Keys are entry names; values are DirectoryTree or ItemEntry objects. Because this is a
	 * HashMap, a second entry with the same name replaces the first.
	 */
	public Map entries;
	private String filePath;
	
	/**
	 * Loads the root from a file; a missing file leaves an empty tree. Other load errors are
	 * logged and leave whatever entries were read before the failure.
	 */
	public DirectoryTree(String filePath) {
		entries = new HashMap();
		try {
			this.filePath = filePath;
			SAXReader xmlReader = new SAXReader();
			Document xmlDoc = xmlReader.read(new InputStreamReader(new FileUtils(filePath).openInputStream(),"UTF-8"));
			Element root = xmlDoc.getRootElement();
			for (Iterator it=root.elementIterator();it.hasNext();) {
				Element el = (Element) it.next();
				// Only "dir" and "item" children of the root are read; elements with other names
				// are skipped.
				if (el.getName() == "dir") {
					entries.put(el.attributeValue("name"), new DirectoryTree(el));
				}
				else if (el.getName() == "item") {
					entries.put(el.attributeValue("name"), new ItemEntry(el.attributeValue("name"),el.attributeValue("for")));
				}
			}
		}
		catch (FileNotFoundException ex) {
		}
		catch (Exception ex) {
			Log.error("目录装载错误:\n"+HgException.getStackTraceMsg(ex));
		}
	}
	
	/**
	 * Builds a subtree from a "dir" element. Unlike the file constructor, it turns every child
	 * that is not "dir" into an item.
	 */
	public DirectoryTree(Element elem) {
		entries = new HashMap();
		this.name = elem.attributeValue("name");
		for (Iterator it=elem.elementIterator();it.hasNext();) {
			Element el = (Element) it.next();
			if (el.getName() == "dir") {
				entries.put(el.attributeValue("name"), new DirectoryTree(el));
			}
			else {
				entries.put(el.attributeValue("name"), new ItemEntry(el.attributeValue("name"),el.attributeValue("for")));
			}
		}
	}
	
	/**
	 * Empty subtree, used by createEntry when a path level does not exist yet.
	 */
	public DirectoryTree() {
		this.entries = new HashMap();
	}

	/**
	 * Returns the children map of the directory named by levels aLevel..end, one level per call.
	 * For example, ["a","b"] at level 0 returns the entries of a/b. A missing level throws with
	 * the path up to that level, such as "a/x".
	 */
	public Map findEntries(SqlConnection con, String[] aNameArray, int aLevel) throws HgException {
		// a level starting with '@' refers to a (remote) schema
		if (aNameArray[aLevel].startsWith("@")) {
			Schema schema = con.getSchema(aNameArray[aLevel].substring(1));
			return schema.findEntries(con, aNameArray, aLevel);
		}
		else {
			Object enObj = entries.get(aNameArray[aLevel]);
			if (enObj != null) {
				if (aLevel < aNameArray.length-1) {
					return ((DirectoryTree) enObj).findEntries(con, aNameArray, aLevel+1);
				}
				else {
					return ((DirectoryTree) enObj).entries;
				}
			}
			else {
				StringBuffer dbuf = new StringBuffer();
				for (int i=0;i<=aLevel;i++) {
					if (i>0) dbuf.append("/");
					dbuf.append(aNameArray[i]);
				}
				throw new HgException("目录'"+dbuf.toString()+"'不存在");
			}
		}
	}
	
	/**
	 * "/a/b" becomes ["a","b"]. A path that is empty after normalizing returns the root's own map.
	 */
	public Map listEntries(SqlConnection con, String aPath) throws HgException {
		aPath = normalizePath(aPath);
		if (aPath.length() > 0) {
			String[] nameArray = aPath.split("/");
			return findEntries(con, nameArray, 0);
		}
		else {
			return entries;
		}
	}
	
	/**
	 * A null aValue creates directories; a non-null aValue makes the last level an item with that
	 * value. Missing intermediate directories are created along the way. For example, "a/b/c" with
	 * "s.t" on an empty tree creates directories a and b and item c. An empty segment, as in
	 * "a//b", throws at the level where it occurs.
	 */
	private void createEntry(SqlConnection con, String[] enArray, int aLevel, String aValue) throws HgException {
		if (enArray[aLevel].length() == 0)
			throw new HgException("第" + (aLevel+1) + "级目录为空");
		if (enArray[aLevel].startsWith("@")) {
			// An '@' segment at the last level only adds an empty local directory under that name.
			if (aLevel == enArray.length-1) {
				if (entries.get(enArray[aLevel]) != null) {
					StringBuffer dbuf = new StringBuffer();
					for (int i=0;i<=aLevel;i++) {
						if (i>0) dbuf.append("/");
						dbuf.append(enArray[i]);
					}
					throw new HgException("目录'"+dbuf.toString()+"'已经存在");
				}
				DirectoryTree dirTree = new DirectoryTree();
				dirTree.name = enArray[aLevel];
				entries.put(dirTree.name, dirTree);
			}
			else {
				// For a deeper path, a local placeholder is added only if none exists. The
				// remaining levels are then sent to the remote schema as a command. For example,
				// ["a","@s","x","y"] at level 1 sends "s create directory x/y".
				DirectoryTree dirTree = null;
				Object oEntry = entries.get(enArray[aLevel]);
				if (oEntry == null) {
					dirTree = new DirectoryTree();
					dirTree.name = enArray[aLevel];
					entries.put(dirTree.name, dirTree);
				}
				StringBuffer dbuf = new StringBuffer();
				for (int i=aLevel+1;i<enArray.length;i++) {
					if (i>aLevel+1) dbuf.append("/");
					dbuf.append(enArray[i]);
				}
				// the rest of the path is created on the remote side
				assertJdbcRemote(con, enArray[aLevel].substring(1));
				con.callFunction(null, enArray[aLevel].substring(1) + " create directory " + dbuf.toString());
			}
		}
		else {
			Object enObj = entries.get(enArray[aLevel]);
			if (enObj == null) {
				if (aValue == null || aLevel < enArray.length-1) {
					DirectoryTree dirTree = new DirectoryTree();
					dirTree.name = enArray[aLevel];
					entries.put(dirTree.name, dirTree);
					if (aLevel < enArray.length-1) {
						dirTree.createEntry(con, enArray, aLevel+1, aValue);
					}
				}
				else {
					ItemEntry itemEntry = new ItemEntry(enArray[aLevel], aValue);
					entries.put(enArray[aLevel], itemEntry);
				}
			}
			else {
				if (aLevel < enArray.length-1) {
					((DirectoryTree) enObj).createEntry(con, enArray, aLevel+1, aValue);
				}
				else {
					StringBuffer dbuf = new StringBuffer();
					for (int i=0;i<=aLevel;i++) {
						if (i>0) dbuf.append("/");
						dbuf.append(enArray[i]);
					}
					throw new HgException("目录'"+dbuf.toString()+"'已经存在");
				}
			}
		}
	}
	
	/**
	 * Removes the entry named by the full path. Dropping a directory drops its whole subtree,
	 * because only its map entry is removed. An '@' segment at the last level is removed locally
	 * with no existence check; a deeper one sends "drop directory" to that schema.
	 */
	private void removeEntryAt(SqlConnection con, String[] enArray, int aLevel) throws HgException {
		if (enArray[aLevel].startsWith("@")) {
			if (aLevel == enArray.length-1) {
				entries.remove(enArray[aLevel]);
			}
			else {
				StringBuffer dbuf = new StringBuffer();
				for (int i=aLevel+1;i<enArray.length;i++) {
					if (i>aLevel+1) dbuf.append("/");
					dbuf.append(enArray[i]);
				}
				assertJdbcRemote(con, enArray[aLevel].substring(1));
				con.callFunction(null, enArray[aLevel].substring(1) + " drop directory " + dbuf.toString());
			}
		}
		else {
			Object enObj = entries.get(enArray[aLevel]);
			if (enObj == null) {
				StringBuffer dbuf = new StringBuffer();
				for (int i=0;i<=aLevel;i++) {
					if (i>0) dbuf.append("/");
					dbuf.append(enArray[i]);
				}
				throw new HgException("目录'"+dbuf.toString()+"'不存在");
			}
			else {
				if (aLevel < enArray.length-1) {
					((DirectoryTree) enObj).removeEntryAt(con, enArray, aLevel+1);
				}
				else {
					entries.remove(enArray[aLevel]);
				}
			}
		}
	}
	
	/**
	 * Renames the last path level within its parent directory. The new name must not already be a
	 * key there. The object's name field is updated before it is reinserted, so later saves write
	 * the new name. For example, "a/b" renamed to "c" becomes "a/c".
	 */
	private void renameEntry(SqlConnection con, String[] fromNames, int aLevel, String newName) throws HgException {
		if (fromNames[aLevel].startsWith("@")) {
			if (aLevel == fromNames.length-1) {
				if (entries.containsKey(newName)) {
					StringBuffer dbuf = new StringBuffer();
					for (int i=0;i<=aLevel;i++) {
						if (i>0) dbuf.append("/");
						dbuf.append(fromNames[i]);
					}
					throw new HgException("对象'"+dbuf.toString()+"'已经存在");
				}
				Object removed = entries.remove(fromNames[aLevel]);
				if (removed instanceof DirectoryTree) {
					((DirectoryTree) removed).name = newName;
				}
				else {
					((ItemEntry) removed).name = newName;
				}
				entries.put(newName, removed);
			}
			else {
				StringBuffer dbuf = new StringBuffer();
				for (int i=aLevel+1;i<fromNames.length;i++) {
					if (i>aLevel+1) dbuf.append("/");
					dbuf.append(fromNames[i]);
				}
				assertJdbcRemote(con, fromNames[aLevel].substring(1));
				// The remote schema renames the path that follows the '@' segment, for example "s
				// alter directory x/y rename z".
				con.callFunction(null, fromNames[aLevel].substring(1) + " alter directory " + dbuf.toString() + " rename " + newName);
			}
		}
		else {
			Object enObj = entries.get(fromNames[aLevel]);
			if (enObj == null) {
				StringBuffer dbuf = new StringBuffer();
				for (int i=0;i<=aLevel;i++) {
					if (i>0) dbuf.append("/");
					dbuf.append(fromNames[i]);
				}
				throw new HgException("目录'"+dbuf.toString()+"'不存在");
			}
			else {
				if (aLevel < fromNames.length-1) {
					((DirectoryTree) enObj).renameEntry(con, fromNames, aLevel+1, newName);
				}
				else {
					if (entries.containsKey(newName)) {
						StringBuffer dbuf = new StringBuffer();
						for (int i=0;i<=aLevel;i++) {
							if (i>0) dbuf.append("/");
							dbuf.append(fromNames[i]);
						}
						throw new HgException("对象'"+dbuf.toString()+"'已经存在");
					}
					else {
						Object removed = entries.remove(fromNames[aLevel]);
						if (removed instanceof DirectoryTree) {
							((DirectoryTree) removed).name = newName;
						}
						else {
							((ItemEntry) removed).name = newName;
						}
						entries.put(newName, removed);
					}
				}
			}
		}
	}
	
	/**
	 * The privilege is checked before anything changes. The file is rewritten only if createEntry
	 * returns without throwing.
	 */
	public void createDirectory(SqlConnection con, String aPath) throws HgException {
		SqlPrivileges.checkNamePrivilege(con, "CREATE_DIRECTORY", aPath);
		String[] enArray = normalizePath(aPath).split("/");
		createEntry(con, enArray, 0, null);
		saveToFile(con);
	}

	/**
	 * Shares removeEntryAt with removeEntry; the two differ only in the privilege they check.
	 */
	public void dropDirectory(SqlConnection con, String aPath) throws HgException {
		SqlPrivileges.checkNamePrivilege(con, "DROP_DIRECTORY", aPath);
		String[] enArray = normalizePath(aPath).split("/");
		removeEntryAt(con, enArray, 0);
		saveToFile(con);
	}
	
	public void renameDirectory(SqlConnection con, String aPath, String aNewName) throws HgException {
		SqlPrivileges.checkNamePrivilege(con, "ALTER_DIRECTORY", aPath);
		String[] enArray = normalizePath(aPath).split("/");
		renameEntry(con, enArray, 0, aNewName);
		saveToFile(con);
	}

	/**
	 * Same path walk as createDirectory, but with a value, so the last level becomes an item
	 * pointing at aFor.
	 */
	public void addEntry(SqlConnection con, String aPath, String aFor) throws HgException {
		SqlPrivileges.checkNamePrivilege(con, "ALTER_DIRECTORY", aPath);
		String[] enArray = normalizePath(aPath).split("/");
		createEntry(con, enArray, 0, aFor);
		saveToFile(con);
	}
	
	public void removeEntry(SqlConnection con, String aPath) throws HgException {
		SqlPrivileges.checkNamePrivilege(con, "ALTER_DIRECTORY", aPath);
		String[] enArray = normalizePath(aPath).split("/");
		removeEntryAt(con, enArray, 0);
		saveToFile(con);
	}

	/**
	 * Writes the whole tree from this object to the path it was loaded from. A write failure
	 * throws after the in-memory change has already been made.
	 */
	private void saveToFile(SqlConnection con) throws HgException {
		// in-memory databases are not persisted
		if (!con.database.location.equals("$RAM")) {
			try {
				XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileUtils(this.filePath).openOutputStream(),"UTF-8"),OutputFormat.createPrettyPrint());
				writer.write(this.toXmlDocument());
				writer.close();
			}
			catch (Exception ex) {
				throw new HgException("保存目录错误\n"+HgException.getStackTraceMsg(ex));
			}
		}
	}
	
	/**
	 * Root element "directory" holds the top-level entries. Children are written in HashMap order,
	 * so file order may differ from load order.
	 */
	private Document toXmlDocument() {
		Document doc = DocumentHelper.createDocument();
		Element elRoot = DocumentHelper.createElement("directory");
		doc.add(elRoot);
		for (Iterator it=entries.keySet().iterator();it.hasNext();) {
			Object obj = entries.get(it.next());
			if (obj instanceof DirectoryTree) {
				elRoot.add(((DirectoryTree) obj).toXmlElement());
			}
			else if (obj instanceof ItemEntry) {
				elRoot.add(((ItemEntry) obj).toXmlElement());
			}
		}
		return doc;
	}

	/**
	 * Writes "dir" with a name attribute, the same shape the element constructor reads back.
	 */
	private Element toXmlElement() {
		Element el = DocumentHelper.createElement("dir");
		el.addAttribute("name",this.name);
		for (Iterator it=entries.keySet().iterator();it.hasNext();) {
			Object obj = entries.get(it.next());
			if (obj instanceof DirectoryTree) {
				el.add(((DirectoryTree) obj).toXmlElement());
			}
			else if (obj instanceof ItemEntry) {
				el.add(((ItemEntry) obj).toXmlElement());
			}
		}
		return el;
	}
	
	/**
	 * A trailing '$' is stripped before lookup and appended to the result. For example, "/a/b$"
	 * with item b for "s.t" returns "s.t$".
	 */
	public String getEntryValue(SqlConnection con, String aPath) throws HgException {
		aPath = normalizePath(aPath);
		String postfix = "";
		if (aPath.endsWith("$")) {
			postfix = "$";
			aPath = aPath.substring(0, aPath.length()-1);
		} 

		String[] enArray = aPath.split("/");
		return lookupEntryValue(con, enArray, 0) + postfix;
	}

	/**
	 * The last level must be an item; a directory there throws. A path that reaches an '@' segment
	 * returns an empty string.
	 */
	private String lookupEntryValue(SqlConnection con, String[] enArray, int aLevel) throws HgException {
		if (enArray[aLevel].startsWith("@")) {
			return "";
		}
		else {
			Object enObj = entries.get(enArray[aLevel]);
			if (enObj != null) {
				if (aLevel < enArray.length-1) {
					return ((DirectoryTree) enObj).lookupEntryValue(con, enArray, aLevel+1);
				}
				else {
					Object obj = entries.get(enArray[aLevel]);
					if (obj == null) {
						throw new HgException("'" + joinPath(enArray,aLevel) + "'不存在");
					}
					if (obj instanceof ItemEntry) {
						return ((ItemEntry) obj).forName;
					}
					else {
						throw new HgException("'" + joinPath(enArray,aLevel) + "'不是目录项");
					}
				}
			}
			else {
				StringBuffer dbuf = new StringBuffer();
				for (int i=0;i<=aLevel;i++) {
					if (i>0) dbuf.append("/");
					dbuf.append(enArray[i]);
				}
				throw new HgException("目录'"+dbuf.toString()+"'不存在");
			}
		}
	}
	
	/**
	 * Strips one leading "//" or "/". Both "//a" and "/a" become "a". "///a" becomes "/a", which
	 * then splits into ["", "a"].
	 */
	private static String normalizePath(String aPath) {
		if (aPath.startsWith("//")) {
			aPath = aPath.substring(2);
		}
		else if (aPath.startsWith("/")) {
			aPath = aPath.substring(1);
		}
		return aPath;
	}

	/**
	 * Joins levels 0..aLevel with "/" for error messages, for example ["a","b","c"] at 1 gives
	 * "a/b".
	 */
	private String joinPath(String[] pathArray, int aLevel) {
		StringBuffer dbuf = new StringBuffer();
		for (int i=0;i<=aLevel;i++) {
			if (i>0) dbuf.append("/");
			dbuf.append(pathArray[i]);
		}
		return dbuf.toString();
	}
	
	/**
	 * A local path is first resolved to its item value. ArgSplitter splits that value into schema
	 * and dataset name. The result has NAME, TYPE and TYPE_NAME columns; codes 12 and 4 are the
	 * java.sql.Types values for VARCHAR and INTEGER.
	 */
	public static RowSet describeColumns(SqlConnection con, String aPath) throws HgException {
		aPath = normalizePath(aPath);
		if (aPath.indexOf("@") < 0) {
			aPath = con.database.directory.getEntryValue(con,aPath);
			SqlDataset dataset = con.getSchema(ArgSplitter.schemaPart(aPath)).getDataset(ArgSplitter.namePart(aPath));
			ArrayList colFields = new ArrayList();
			colFields.add(new Field("NAME",12));
			colFields.add(new Field("TYPE",4));
			colFields.add(new Field("TYPE_NAME",12));
			RowSet colList = new RowSet(colFields);
			// Mapped tables report their mapped column names and types instead of the dataset's
			// own fields.
			if (dataset instanceof MappedTable) {
				ArrayList columns = ((MappedTable) dataset).mapping.columnMappings;
				for (int i=0;i<columns.size();i++) {
					ColumnDef2 cd2 = (ColumnDef2) columns.get(i);
					Row row = colList.add();
					row.set("NAME", cd2.mappedName);
					row.set("TYPE", new Integer(cd2.type));
					row.set("TYPE_NAME", DbTypes.getTypeStr(cd2.type));
				}
			}
			else {
				for (int i=0;i<dataset.fields.size();i++) {
					Field fld = (Field) dataset.fields.get(i);
					Row row = colList.add();
					row.set("NAME", fld.name);
					row.set("TYPE", new Integer(fld.type));
					row.set("TYPE_NAME", DbTypes.getTypeStr(fld.type));
				}
			}
			return colList;
		}
		else {
			return describeRemoteColumns(con, aPath);
		}
	}
	
	private static RowSet describeRemoteColumns(SqlConnection con, String aPath) throws HgException {
		aPath = aPath.substring(aPath.indexOf("@") + 1); 
		if (aPath.indexOf("/") > 0) {
			String sName = aPath.substring(0, aPath.indexOf("/"));
			Schema schema = con.getSchema(sName);
			if (schema instanceof JdbcConnection) {
				JdbcConnection jdbcCon = (JdbcConnection) schema;
				ArrayList colFields = new ArrayList();
				colFields.add(new Field("NAME",12));
				colFields.add(new Field("TYPE",4));
				colFields.add(new Field("TYPE_NAME",12));
				RowSet colList = new RowSet(colFields);
				if (jdbcCon.isHgsqlRemote()) {
					// "/dbo/T" becomes "//dbo/T", the form a remote HGSQL schema takes for its own
					// directory paths.
					aPath = "/" + aPath.substring(aPath.indexOf("/"));
					// empty query, only the column definitions are needed
					RowSet rsreg = (RowSet) con.callFunction(null,sName+" select * from " + aPath + " where 1=2");
					ArrayList rowFields = rsreg.cloneFields();
					
					for (int i=0;i<rowFields.size();i++) {
						Field fld = (Field) rowFields.get(i);
						Row row = colList.add();
						row.set("NAME", fld.name);
						row.set("TYPE", new Integer(fld.type));
						row.set("TYPE_NAME", DbTypes.getTypeStr(fld.type));
					}
					return colList;
				}
				else {
					// For other JDBC schemas, the two remaining levels are the database schema and
					// table, as in ["dbo","T"]. "[null]" passes a null schema pattern, and the
					// null column pattern returns every column.
					String[] part = aPath.substring(aPath.indexOf("/") + 1).split("/");
					ResultSet rs = null;
					try {
						Connection conn = jdbcCon.getConnection(con);
						rs = conn.getMetaData().getColumns(null, (part[0].equals("[null]")) ? null : part[0], part[1], null);
						while (rs.next()) {
							Row row = colList.add();
							row.set("NAME", rs.getString("COLUMN_NAME"));
							row.set("TYPE", new Integer(rs.getInt("DATA_TYPE")));
							row.set("TYPE_NAME", rs.getString("TYPE_NAME"));
						}
						return colList;
					}
					catch (Exception ex) {
						throw new HgException(ex);
					}
					finally {
						try {rs.close();}catch (Exception ex){}
					}
				}
			}
			else {
				throw new HgException("模式'"+schema.name+"'不是JDBC模式");
			}
		}
		else {
			throw new HgException("无效远程目录项引用'"+aPath+"'");
		}
	}

	/**
	 * Every remote directory change calls this first. It fails unless the schema is a JDBC
	 * connection to an HGSQL remote.
	 */
	private void assertJdbcRemote(SqlConnection con, String sName) throws HgException {
		Schema schema = con.getSchema(sName);
		if (schema instanceof JdbcConnection) {
			JdbcConnection jdbcCon = (JdbcConnection) schema;
			if (!jdbcCon.isHgsqlRemote()) {
				throw new HgException("不是HGSQL远程连接，不能执行目录修改");
			}
		}
		else {
			throw new HgException("模式'" + schema.name + "'不是JDBC模式");
		}
	}
}
