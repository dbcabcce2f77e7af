/*
 * Turns the text of a CREATE statement into a typed description and then builds the object it
 * names. prepare() must run first: it strips CREATE and an optional OR REPLACE, picks the branch
 * from the next keyword, and fills objectType, the matching name fields, schemaName, columns and
 * the shared options map. For CREATE TABLE, parseTableColumns, addConstraint, spaceBrackets and
 * inBrackets also split inline and table constraints into the constraints list. execute() then
 * optionally drops the old object, runs the privilege check for the type and calls the matching
 * database create method. After a table is created, attachConstraints hangs the collected
 * constraints on it.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;

/**
  A CreateStatement supports CREATE TABLE, VIEW, SCHEMA, USER, ROLE, SEQUENCE, SYNONYM,
  DIRECTORY, DICTIONARY, ENTITY, SQL PROCEDURE,TRIGGER,INDEX, DATABASE.
*/
public class CreateStatement extends Statement2 {
	/**
	 * Set by prepare to the keyword that chose the branch; execute dispatches on this same string.
	 */
	public String objectType; // TABLE, VIEW, etc
	public String databaseName; // only used for CREATE DATABASE
	public String schemaName;
	public String userName; // only used for CREATE USER
	public String roleName; // only used for CREATE ROLE
	public String tableName; // only used for CREATE TABLE
	public String viewName; // only used for CREATE VIEW
	public String sequenceName; // only used for CREATE SEQUENCE
	public String procedureName; // only used for CREATE PROCEDURE
	public String synonymName; // only used for CREATE SYNONYM
	public String triggerName; // only used for CREATE TRIGGER
	public String indexName; // only used for CREATE INDEX
	public String directoryPath; // only used for CREATE DIRECTORY
	public String dictionaryName; // only used for CREATE DICTIONARY
	public String entityName; // only used for CREATE ENTITY
	/**
	 * For TABLE this holds Field objects, and for INDEX plain column-name strings. For VIEW it
	 * stays null when no column list is given, which execute uses as the signal to derive the
	 * fields from the view's query.
	 */
	public ArrayList columns; // column list for TABLE, ENTITY, VIEW, INDEX and PROCEDURE
	/**
	 * Holds the raw text after the first " AS " in CREATE TABLE. execute runs it as a SELECT to
	 * copy in rows; it is not trimmed on the left side.
	 */
	public String asName; // only used for CREATE TABLE
	/** different attribute depending on the type. */
	public HashMap options;
	/** true for CREATE OR REPLACE. */
	public boolean orReplace;
	/** constraints of CREATE TABLE: String[] {PRIMARY|UNIQUE|CHECK|FOREIGN, name, columns, condition or parent table, parent columns, ON DELETE action} */
	public ArrayList constraints = new ArrayList();
/**
 * Only an empty option map and the OR REPLACE flag are set here; every other field stays unset
 * until prepare parses the text.
 */
public CreateStatement(Session session, String text) {
	super(session,text);
	options = new HashMap();
	orReplace = false;
}
/**
  Parse the current statement. Format is:
  <pre style=indent:8>
  CREATE [OR REPLACE] { DATABASE name {option value} [RESTORE]
                      | SCHEMA name {option value}
                      | USER name {option value}
                      | ROLE name
                      | VIEW name {option value} [(columns)] AS select
                      | TRIGGER name {option value} AS source
                      | INDEX name ON table (columns)
                      | SEQUENCE name {option value}
                      | SYNONYM name {option value}
                      | TABLE name {option value} [(columns)] [AS select]
                      | ENTITY name {option value} [(columns)]
                      | PROCEDURE name [(columns)] [RETURN type {option value}] AS source
                      | DIRECTORY path
                      | DICTIONARY name {option value} AS sql
                      }
  </pre>
*/
public
void prepare()
	throws HgException {
	String t = text.substring(6).trim(); // skip "CREATE"
	if (t.startsWith("OR ")) {
		String t1 = t.substring(3).trim();
		// REPLACE must be followed by a space, so "OR REPLACEX" or a bare "OR" is rejected.
		if (!t1.startsWith("REPLACE ")) {
			throw new HgException(Messages.getMessage("parser.1",new String[]{"REPLACE"}));
		}
		t = t1.substring(7).trim();
		orReplace = true;
	}
	// The length test requires at least one character after the keyword and its space; each branch
	// below repeats the same guard.
	if (t.length() > "DATABASE ".length() && t.startsWith("DATABASE ")) {
		objectType = "DATABASE";
		t = t.substring(8).trim();
		// " RESTORE" is 8 characters, so only a trailing RESTORE word is cut off before the name
		// and options are split.
		boolean doRestore = t.endsWith(" RESTORE");
		if (doRestore) { t = t.substring(0,t.length()-8); }
		String[] words = ArgSplitter.split(t);
		if (words.length > 0) {
			databaseName = words[0];
			ArgSplitter.checkName(databaseName);
			// Words after the name are read as key/value pairs, stepping by two. With words [db,
			// PATH, x, FOO], PATH maps to x and the unpaired FOO is dropped.
			for (int i=1; i+1<words.length; ++i,++i) {
				options.put(words[i],words[i+1]);
			}
		}
		// RESTORE is always stored, as a boxed Boolean, so it is present even when false.
		options.put("RESTORE",doRestore);
	}
	else if (t.length() > "SCHEMA ".length() && t.startsWith("SCHEMA ")) {
		objectType = "SCHEMA";
		String[] words = ArgSplitter.split(t.substring(6).trim());
		if (words.length > 0) {
			schemaName = words[0];
			ArgSplitter.checkName(schemaName);
			for (int i=1; i+1<words.length; ++i,++i) {
				options.put(words[i],words[i+1]);
			}
		}
	}
	else if (t.length() > "USER ".length() && t.startsWith("USER ")) {
		objectType = "USER";
		String[] words = ArgSplitter.split(t.substring(4).trim());
		if (words.length > 0) {
			userName = words[0];
			ArgSplitter.checkName(userName);
			for (int i=1; i+1<words.length; ++i,++i) {
				options.put(words[i],words[i+1]);
			}
		}
	}
	else if (t.length() > "ROLE ".length() && t.startsWith("ROLE ")) {
		objectType = "ROLE";
		// The rest of the text becomes the role name as is, with no checkName call and no option
		// words.
		roleName = t.substring(4).trim().trim();
	}
	else if (t.length() > "VIEW ".length() && t.startsWith("VIEW ")) {
		objectType = "VIEW";
		t = t.substring(4).trim();

		String t1; // name and options part
		// The first " AS " splits the name and options from the query, so everything after it is
		// taken as the view's SQL.
		int n = t.indexOf(" AS ");
		if (n < 0) { throw new HgException(Messages.getMessage("parser.1",new String[]{"AS"})); }
		else { t1 = t.substring(0,n).trim(); t = t.substring(n+4).trim(); }
		// A parenthesis at position 0 would mean an empty name, so only p > 0 counts. The last
		// character is assumed to be ')'. For "V (A,B)", p is 2, columnsText is "A,B" and t1 is "V
		// ".
		if (indexOfOpenParen(t1) > 0) {
			int p = indexOfOpenParen(t1);
			String columnsText = t1.substring(p+1,t1.length()-1);
			columns = ArgSplitter.parseColumns(columnsText);
			t1 = t1.substring(0,p);
		}
		String[] words = ArgSplitter.split(t1);
		String name = words[0];

		if (name.length() == 0) throw new HgException(Messages.getMessage("create.1"));
		if (t.length() == 0) throw new HgException(Messages.getMessage("create.2"));
		// A schema-qualified name is split at the first dot. "S.V" gives schema S and view V. A
		// leading dot or no dot leaves schemaName empty, and execute then omits the prefix when
		// building DROP.
		if (name.indexOf(".") > 0) {
			schemaName = name.substring(0,name.indexOf("."));
			viewName = name.substring(name.indexOf(".")+1);
		}
		else {
			schemaName = "";
			viewName = name;
		}
		ArgSplitter.checkName(viewName);
		// SQL is put before the option pairs, so an option word literally named SQL would
		// overwrite the view query.
		options.put("SQL",t);
		for (int i=1; i+1<words.length; ++i,++i) {
			options.put(words[i],words[i+1]);
		}
	}
	else if (t.length() > "TRIGGER ".length() && t.startsWith("TRIGGER ")) {
		objectType = "TRIGGER";
		t = t.substring(7).trim();
		String t1;
		int n = t.indexOf(" AS ");
		if (n < 0) { throw new HgException(Messages.getMessage("parser.1",new String[]{"AS"})); }
		else { t1 = t.substring(0,n).trim(); t = t.substring(n+4).trim(); }
		String[] words = ArgSplitter.split(t1);
		if (words.length > 0) {
			String name = words[0]; // trigger name
			if (name.indexOf(".") > 0) {
				schemaName = name.substring(0,name.indexOf("."));
				triggerName = name.substring(name.indexOf(".")+1);
			}
			else {
				schemaName = "";
				triggerName = name;
			}
			ArgSplitter.checkName(triggerName);
			for (int i=1; i+1<words.length; ++i,++i) {
				options.put(words[i],words[i+1]);
			}
		}
		// With a TYPE option of JAVA, the trigger body is unquoted before it is stored as SOURCE;
		// any other type keeps the text after AS verbatim.
		if (MapUtil.getString(options,"TYPE","SQL").equals("JAVA")) {
			options.put("SOURCE", ArgSplitter.unquote(t));
		}
		else {
			options.put("SOURCE", t);
		}
	}
	else if (t.length() > "INDEX ".length() && t.startsWith("INDEX ")) {
		objectType = "INDEX";
		t = t.substring(5).trim();
		String t1;
		// The text after " ON " must read table(columns). "IX ON T(A,B)" gives t1 "IX", then
		// "T(A,B" once the ')' is cut, TABLE "T" and the column text "A,B".
		int n = t.indexOf(" ON ");
		if (n < 0) { throw new HgException(Messages.getMessage("parser.1",new String[]{"ON"})); }
		else { t1 = t.substring(0,n).trim(); t = t.substring(n+4).trim(); }
		if (!t.endsWith(")")) { throw new HgException(Messages.getMessage("create.3")); }
		t = t.substring(0,t.length()-1);
		// A '(' at index 0 or no '(' at all means there is no table name before the column list.
		if (t.indexOf('(') <= 0) { throw new HgException(Messages.getMessage("create.5")); }
		options.put("TABLE", t.substring(0,t.indexOf('(')).trim());
		if (t.substring(t.indexOf('(')+1).trim().length() <= 0) { throw new HgException(Messages.getMessage("create.4")); }
		// Use the SelectColumns parser to parse the column names.
		SelectColumns scp = new SelectColumns(null,t.substring(t.indexOf('(')+1));
		// Index columns are parsed as a select list with no session, and only their names are
		// kept. Words after the index name are not read as options.
		scp.prepare();
		columns = new ArrayList();
		for (int i=0; i<scp.columns.size(); ++i) {
			ColumnDef col = (ColumnDef)scp.columns.get(i);
			columns.add(col.getName());
		}
		String[] words = ArgSplitter.split(t1);
		if (words.length > 0) {
			String name = words[0];
			if (name.indexOf(".") > 0) {
				schemaName = name.substring(0,name.indexOf("."));
				indexName = name.substring(name.indexOf(".")+1);
			}
			else {
				schemaName = "";
				indexName = name;
			}
			ArgSplitter.checkName(indexName);
		}
	}
	else if (t.length() > "SEQUENCE ".length() && t.startsWith("SEQUENCE ")) {
		objectType = "SEQUENCE";
		// Sequence words after the name go into options unchanged, to be passed to createSequence.
		String[] words = ArgSplitter.split(t.substring(8).trim());
		if (words.length > 0) {
			String name = words[0];
			if (name.indexOf(".") > 0) {
				schemaName = name.substring(0,name.indexOf("."));
				sequenceName = name.substring(name.indexOf(".")+1);
			}
			else {
				schemaName = "";
				sequenceName = name;
			}
			ArgSplitter.checkName(sequenceName);
			for (int i=1; i+1<words.length; ++i,++i) {
				options.put(words[i],words[i+1]);
			}
		}
	}
	else if (t.length() > "SYNONYM ".length() && t.startsWith("SYNONYM ")) {
		objectType = "SYNONYM";
		// A FOR option here gives the synonym's target, which execute reads back with "" as the
		// fallback.
		String[] words = ArgSplitter.split(t.substring(7).trim());
		if (words.length > 0) {
			String name = words[0];
			if (name.indexOf(".") > 0) {
				schemaName = name.substring(0,name.indexOf("."));
				synonymName = name.substring(name.indexOf(".")+1);
			}
			else {
				schemaName = "";
				synonymName = name;
			}
			ArgSplitter.checkName(synonymName);
			for (int i=1; i+1<words.length; ++i,++i) {
				options.put(words[i],words[i+1]);
			}
		}
	}
	else if (t.length() > "TABLE ".length() && t.startsWith("TABLE ")) {
		objectType = "TABLE";
		t = t.substring(5).trim();
		// The first " AS " marks CREATE TABLE ... AS select. The part before it keeps the name,
		// the options and an optional column list.
		if (t.indexOf(" AS ") >= 0) { asName = t.substring(t.indexOf(" AS ")+4); t = t.substring(0,t.indexOf(" AS ")).trim(); }
		int p = indexOfOpenParen(t);
		String columnsText = ""; columns = new ArrayList();
		String t1;
		if (p > 0) {
			t1 = t.substring(0,p).trim();
			columnsText = t.substring(p+1,t.length()-1);
			// parseTableColumns also appends to the constraints field, and the raw column text is
			// kept as the COLUMNS option.
			columns = parseTableColumns(columnsText);
			options.put("COLUMNS", columnsText);
		}
		else { t1 = t; }
		String[] words = ArgSplitter.split(t1);
		String name = words[0];
		if (name.indexOf(".") > 0) {
			schemaName = name.substring(0,name.indexOf("."));
			tableName = name.substring(name.indexOf(".")+1);
		}
		else {
			schemaName = "";
			tableName = name;
		}
		ArgSplitter.checkName(tableName);
		for (int i=1; i+1<words.length; ++i,++i) {
			options.put(words[i],words[i+1]);
		}
	}
	else if (t.length() > "ENTITY ".length() && t.startsWith("ENTITY ")) {
		objectType = "ENTITY";
		t = t.substring(6).trim();
		int p = indexOfOpenParen(t);
		String columnsText = ""; columns = new ArrayList();
		String t1;
		if (p > 0) {
			t1 = t.substring(0,p).trim();
			columnsText = t.substring(p+1,t.length()-1);
			columns = ArgSplitter.parseColumns(columnsText);
		}
		else { t1 = t; }
		String[] words = ArgSplitter.split(t1);
		String name = words[0];
		if (name.indexOf(".") > 0) {
			schemaName = name.substring(0,name.indexOf("."));
			entityName = name.substring(name.indexOf(".")+1);
		}
		else {
			schemaName = "";
			entityName = name;
		}
		ArgSplitter.checkName(entityName);
		for (int i=1; i+1<words.length; ++i,++i) {
			options.put(words[i],words[i+1]);
		}
	}
	else if (t.length() > "PROCEDURE ".length() && t.startsWith("PROCEDURE ")) {
		objectType = "PROCEDURE";
		t = t.substring(9).trim();

		String t1, columnsText="";
		if (t.indexOf(" AS ") < 0) { throw new HgException(Messages.getMessage("create.6")); }
		else { t1 = t.substring(t.indexOf(" AS ")+4).trim(); t = t.substring(0,t.indexOf(" AS ")); }

		// When there is no RETURN clause, " RETURN VARCHAR" is appended, so the head always
		// contains one. Options are read only after RETURN. "P TYPE JAVA AS x" yields name P with
		// TYPE ignored, while "P RETURN INT TYPE JAVA AS x" sets TYPE.
		if (t.indexOf(" RETURN ") < 0) { t += " RETURN VARCHAR"; }
		String returnClause = t.substring(t.indexOf(" RETURN "));
		t = t.substring(0,t.indexOf(" RETURN ")).trim();
		String[] words = ArgSplitter.split(returnClause);
		if (words.length > 0) {
			for (int i=0; i+1<words.length; ++i,++i) {
				if (words[i].equals("RETURN")) {
					// The return type is parsed as if it were a column named P, and only its
					// numeric type code is stored as a string under RETURN.
					Field field = ArgSplitter.parseField("P "+words[i+1]);
					options.put("RETURN",String.valueOf(field.type));
				}
				else {
					options.put(words[i],words[i+1]);
				}
			}
		}

		// Parameters are taken from the head left after the return clause is removed, for example
		// "P(A INT)" gives the parameters "A INT".
		int p = indexOfOpenParen(t);
		columns = new ArrayList();
		String t2; // name part
		if (p > 0) {
			t2 = t.substring(0,p).trim();
			columnsText = t.substring(p+1,t.length()-1);
			columns = ArgSplitter.parseColumns(columnsText);
		}
		else { t2 = t; }
		words = ArgSplitter.split(t2);
		String name = words[0];
		if (name.indexOf(".") > 0) {
			schemaName = name.substring(0,name.indexOf("."));
			procedureName = name.substring(name.indexOf(".")+1);
		}
		else {
			schemaName = "";
			procedureName = name;
		}
		ArgSplitter.checkName(procedureName);

		// TYPE comes from the return-clause options, so a JAVA body is unquoted before it is
		// stored as SOURCE.
		if (MapUtil.getString(options,"TYPE","SQL").equals("JAVA")) {
			options.put("SOURCE", ArgSplitter.unquote(t1));
		}
		else {
			options.put("SOURCE", t1);
		}
	}
	else if (t.length() > "DIRECTORY ".length() && t.startsWith("DIRECTORY ")) {
		objectType = "DIRECTORY";
		// The path is whatever follows the keyword after trimming, with no name check.
		directoryPath = t.substring(9).trim();
	}
	else if (t.length() > "DICTIONARY ".length() && t.startsWith("DICTIONARY ")) {
		objectType = "DICTIONARY";
		t = t.substring(10).trim();
		String t1;
		int n = t.indexOf(" AS ");
		if (n < 0) { throw new HgException(Messages.getMessage("parser.1",new String[]{"AS"})); }
		else { t1 = t.substring(0,n).trim(); t = t.substring(n+4).trim(); }
		// Like VIEW, but there is no column list; the query after AS is required and stored as
		// SQL.
		String[] words = ArgSplitter.split(t1);
		String name = words[0];
		if (name.length() == 0) { throw new HgException(Messages.getMessage("create.7")); }
		if (t.length() == 0) { throw new HgException(Messages.getMessage("create.8")); }
		if (name.indexOf(".") > 0) {
			schemaName = name.substring(0,name.indexOf("."));
			dictionaryName = name.substring(name.indexOf(".")+1);
		}
		else {
			schemaName = "";
			dictionaryName = name;
		}
		ArgSplitter.checkName(dictionaryName);
		options.put("SQL",t);
		for (int i=1; i+1<words.length; ++i,++i) {
			options.put(words[i],words[i+1]);
		}
	}
	else {
		// An unknown object keyword reports the remaining text, starting at that keyword.
		throw new HgException(Messages.getMessage("parser.2",new String[]{t}));
	}
	// The flag is set only after a branch finishes without throwing.
	prepared = true;
}
/**
  Execute the current statement. For OR REPLACE the existing object is dropped first.
 */
public
void execute(SqlConnection conn)
	throws HgException {
	super.execute(conn);
	// For OR REPLACE, a DROP for the same kind of object is built and run through the connection
	// before any privilege check for the create. Schema-level objects get a "schema." prefix only
	// when a schema was given.
	if (orReplace) {
		String cmd = "DROP "+objectType+" ";
		if (objectType.equals("SCHEMA")) { cmd += schemaName; }
		else if (objectType.equals("USER")) { cmd += userName; }
		else if (objectType.equals("ROLE")) { cmd += roleName; }
		else if (objectType.equals("TABLE")) {
			if (schemaName.length() > 0) { cmd += schemaName+"."; }
			cmd += tableName;
		}
		else if (objectType.equals("VIEW")) {
			if (schemaName.length() > 0) { cmd += schemaName+"."; }
			cmd += viewName;
		}
		else if (objectType.equals("SEQUENCE")) {
			if (schemaName.length() > 0) { cmd += schemaName+"."; }
			cmd += sequenceName;
		}
		else if (objectType.equals("PROCEDURE")) {
			if (schemaName.length() > 0) { cmd += schemaName+"."; }
			cmd += procedureName;
		}
		else if (objectType.equals("TRIGGER")) {
			if (schemaName.length() > 0) { cmd += schemaName+"."; }
			cmd += triggerName;
		}
		else if (objectType.equals("INDEX")) {
			if (schemaName.length() > 0) { cmd += schemaName+"."; }
			cmd += indexName;
		}
		else if (objectType.equals("SYNONYM")) {
			if (schemaName.length() > 0) { cmd += schemaName+"."; }
			cmd += synonymName;
		}
		else if (objectType.equals("DICTIONARY")) {
			if (schemaName.length() > 0) { cmd += schemaName+"."; }
			cmd += dictionaryName;
		}
		// Every exception from the DROP is swallowed, so replacing an object that does not yet
		// exist still goes on to create it.
		try { conn.execute(cmd); } catch(Exception ex) {}
	}
	if (objectType.equals("SCHEMA")) {
		Schema schema = new Schema(schemaName);
		// The schema's TYPE option, with XML as the fallback, is set on the check object so the
		// privilege check sees it.
		schema.xmlType = MapUtil.getString(options,"TYPE","XML");
		SqlPrivileges.checkSchemaPrivilege(conn, "CREATE_SCHEMA", schema);
		conn.database.createSchema(schemaName, options);
	}
	else if (objectType.equals("USER")) {
		SqlPrivileges.checkUserPrivilege(conn, "CREATE_USER", new User(userName,null,null));
		conn.database.createUser(userName, options);
	}
	else if (objectType.equals("ROLE")) {
		SqlPrivileges.checkRolePrivilege(conn, "CREATE_ROLE", new Role(roleName));
		conn.database.createRole(roleName);
	}
	else if (objectType.equals("TABLE")) {
		// This dataset exists only to carry the table name and schema into the privilege check.
		SqlDataset sd = new SqlDataset();
		sd.tableName = tableName;
		sd.schema = conn.getSchema(schemaName);
		SqlPrivileges.checkTablePrivilege(conn, "CREATE_TABLE", sd);
		if (asName != null && asName.length() > 0) {
			SelectStatement stmt = new SelectStatement(this.session,asName);
			stmt.execute(conn);
			RowSet srs = (RowSet)stmt.result;
			// With no column list given, the columns are cloned from the SELECT result and each is
			// renamed to its short name.
			if (columns.size() == 0) {
				columns = srs.cloneFields();
				for (int i=0; i<columns.size(); ++i) {
					Field field = (Field)columns.get(i);
					field.name = field.getShortName();
				}
			}
			// The result rows are projected onto the table's columns before the table exists. The
			// table is then created, filled and committed in that order, since fetchInto and
			// getTable need the new table.
			RowSet trs = QueryExecutor.selectFields(srs,columns);
			conn.database.createTable(conn.resolveName(schemaName), tableName, columns, options);
			conn.fetchInto(conn.resolveName(schemaName), tableName, trs);
			conn.getSchema(schemaName).getTable(tableName).commitRows(conn);
		}
		else conn.database.createTable(conn.resolveName(schemaName), tableName, columns, options);
		// Constraints are attached only after creation, because attachConstraints looks the table
		// up in the schema.
		attachConstraints(conn);
	}
	else if (objectType.equals("ENTITY")) {
		SqlPrivileges.checkEntityPrivilege(conn, "CREATE_TABLE", conn.resolveName(schemaName), entityName);
		conn.database.createEntity(conn.resolveName(schemaName), entityName, columns, options);
	}
	else if (objectType.equals("VIEW")) {
		String sql = (String)options.get("SQL");
		SqlPrivileges.checkViewPrivilege(conn, "CREATE_VIEW",
			       new ViewTable(viewName,conn.getSchema(schemaName),sql,null,"0"));
		// With no column list, the view's SQL is run once and its result fields become the view
		// columns.
		if (columns == null) {
			RowSet rs = conn.query(sql);
			columns = rs.cloneFields();
		}
		conn.database.createView(conn.resolveName(schemaName), viewName, columns, options);
	}
	else if (objectType.equals("SEQUENCE")) {
		// Built only to supply a schema name to the privilege check; the sequence itself is made
		// by createSequence.
		SequenceDef sequenceDef = new SequenceDef(conn.getSchema(schemaName),null,null);
		sequenceDef.name = sequenceName;
		SqlPrivileges.checkSequencePrivilege(conn, "CREATE_SEQUENCE", sequenceDef.schema.name, sequenceDef.name);
		conn.database.createSequence(conn.resolveName(schemaName), sequenceName, options);
	}
	else if (objectType.equals("PROCEDURE")) {
		ProcedureDef procedureDef = new ProcedureDef(conn.getSchema(schemaName),null,null);
		procedureDef.name = procedureName;
		procedureDef.kind = MapUtil.getString(options,"TYPE","SQL");
		SqlPrivileges.checkProcedurePrivilege(conn, "CREATE_PROCEDURE", procedureDef.schema.name, procedureDef.name);
		conn.database.createProcedure(conn.resolveName(schemaName), procedureName, columns, options);
	}
	else if (objectType.equals("TRIGGER")) {
		Trigger triggerDef = new Trigger();
		triggerDef.name = triggerName;
		triggerDef.schema = schemaName;
		// The trigger's table comes from its FOR option, or "" when that option is absent.
		triggerDef.table = MapUtil.getString(options, "FOR","");
		SqlPrivileges.checkTriggerPrivilege(conn, "CREATE_TRIGGER", triggerDef);
		conn.database.createTrigger(conn.resolveName(schemaName), triggerName, options);
	}
	else if (objectType.equals("INDEX")) {
		IndexCandidate indexCandidate = new IndexCandidate();
		indexCandidate.name = indexName;
		indexCandidate.schema = schemaName;
		// TABLE was put into options by prepare from the text before the column list.
		indexCandidate.tableName = MapUtil.getString(options, "TABLE","");
		SqlPrivileges.checkIndexPrivilege(conn, "CREATE_INDEX", indexCandidate);
		conn.database.createIndex(conn.resolveName(schemaName), indexName, columns, options);
	}
	else if (objectType.equals("SYNONYM")) {
		SynonymDef synonymDef = new SynonymDef(synonymName,schemaName,MapUtil.getString(options,"FOR",""));
		SqlPrivileges.checkSynonymPrivilege(conn, "CREATE_SYNONYM", synonymDef);
		conn.database.createSynonym(conn.resolveName(schemaName), synonymDef);
	}
	else if (objectType.equals("DICTIONARY")) {
		SqlPrivileges.checkDictionaryPrivilege(conn, "CREATE_DICTIONARY", conn.resolveName(schemaName), dictionaryName);
		conn.database.createDictionary(conn.resolveName(schemaName), dictionaryName, options);
	}
	else if (objectType.equals("DIRECTORY")) {
		// There is no privilege call in this branch; the connection is handed to createDirectory.
		conn.database.directories.createDirectory(conn, directoryPath);
	}
}
/** Returns the index of the first '(' outside single quotes, or -1. */
private static
int indexOfOpenParen(String s) {
	// A quote seen inside quotes sets after. If the next character is also a quote, the pair '' is
	// an escaped quote and the string goes on; any other character ends the string. In "'a''b'(x",
	// the '(' at index 6 is found.
	int n = -1;
	boolean inQuotes = false, after = false;
	for (int i=0; i<s.length(); ++i) {
		char ch = s.charAt(i);
		if (ch != '\'' && after) { inQuotes=false; after=false; }
		if (ch=='\'') {
			if (!inQuotes) inQuotes = true;
			else if (after) after = false;
			else after = true;
		}
		else if (!inQuotes && ch=='(') { n = i; break; }
	}
	return n;
}

/**
  Splits the column list of CREATE TABLE into columns and constraints. Table constraints:
  [CONSTRAINT name] PRIMARY KEY (cols) | UNIQUE (cols) | CHECK (condition)
  | FOREIGN KEY (cols) REFERENCES table [(cols)] [ON DELETE CASCADE | ON DELETE SET NULL];
  column constraints: PRIMARY KEY, UNIQUE, CHECK (condition), REFERENCES table [(cols)].
*/
private
ArrayList parseTableColumns(String columnsText) throws HgException {
	ArrayList result = new ArrayList();
	// Each comma-separated item is either a column definition or a table constraint; empty items
	// are skipped.
	String[] items = ArgSplitter.split(columnsText, ',');
	for (int i=0; i<items.length; ++i) {
		if (items[i].length() == 0) continue;
		// spaceBrackets makes "KEY(A)" split into "KEY" and "(A)", so addConstraint can read
		// bracketed words by position.
		String[] w = ArgSplitter.split(spaceBrackets(items[i]));
		int k = 0;
		String name = "";
		// A CONSTRAINT prefix is honoured only when at least one word follows its name.
		if (w[0].equals("CONSTRAINT") && w.length > 2) { name = w[1]; k = 2; }
		if (w[k].equals("PRIMARY") || w[k].equals("UNIQUE") || w[k].equals("CHECK") || w[k].equals("FOREIGN")) {
			addConstraint(name, w, k, null);
		}
		else {
			// The column itself is parsed from the original item text. The loop then looks for
			// inline constraints after the first word, and addConstraint returns the last word it
			// used, so those words are skipped. "ID INT PRIMARY KEY" records PRIMARY with columns
			// "ID" and leaves j at 3.
			Field field = ArgSplitter.parseColumn(items[i]);
			result.add(field);
			for (int j=1; j<w.length; ++j) {
				if (w[j].equals("PRIMARY") || w[j].equals("UNIQUE") || w[j].equals("CHECK") || w[j].equals("REFERENCES")) {
					j = addConstraint("", w, j, field.name);
				}
			}
		}
	}
	// primary key columns are NOT NULL
	for (int i=0; i<constraints.size(); ++i) {
		String[] c = (String[])constraints.get(i);
		if (c[0].equals("PRIMARY")) {
			String[] keys = ArgSplitter.split(c[2], ',');
			for (int j=0; j<result.size(); ++j) {
				Field field = (Field)result.get(j);
				for (int m=0; m<keys.length; ++m) {
					if (field.name.equals(keys[m])) field.notnull = true;
				}
			}
		}
	}
	return result;
}

/**
  Reads one constraint starting at w[k]; column is the column of a column constraint (null for a
  table constraint). Returns the index of the last word read.
*/
private
int addConstraint(String name, String[] w, int k, String column) throws HgException {
	// Slots are kind, name, columns, then either the check condition or the parent table, then the
	// parent columns and the ON DELETE action; unused slots stay "".
	String[] c = new String[] { "", name, column == null ? "" : column, "", "", "" };
	if (w[k].equals("PRIMARY") || w[k].equals("UNIQUE")) {
		c[0] = w[k];
		// The word after PRIMARY is skipped without checking that it is KEY.
		if (w[k].equals("PRIMARY")) ++k; // KEY
		// A column constraint already has its column in slot 2. A table constraint must be
		// followed by a bracketed word: for [PRIMARY, KEY, (A,B)] this gives "A,B" and returns 2.
		if (column == null) {
			if (k+1 >= w.length) throw new HgException(Messages.getMessage("parser.1",new String[]{"("}));
			c[2] = inBrackets(w[++k]);
		}
	}
	else if (w[k].equals("CHECK")) {
		c[0] = "CHECK";
		if (k+1 >= w.length) throw new HgException(Messages.getMessage("parser.1",new String[]{"("}));
		c[3] = inBrackets(w[++k]);
	}
	else {
		c[0] = "FOREIGN";
		// Both FOREIGN KEY (cols) REFERENCES and an inline REFERENCES end here with k on the
		// REFERENCES word.
		if (w[k].equals("FOREIGN")) {
			// FOREIGN KEY (cols) REFERENCES
			if (k+3 >= w.length || !w[k+3].equals("REFERENCES")) throw new HgException(Messages.getMessage("parser.1",new String[]{"REFERENCES"}));
			c[2] = inBrackets(w[k+2]);
			k += 3;
		}
		if (k+1 >= w.length) throw new HgException(Messages.getMessage("parser.1",new String[]{"REFERENCES"}));
		c[3] = w[++k];
		// FOREIGN KEY (A) REFERENCES P(ID) ON DELETE SET NULL stores A, then P, then ID, then SET
		// NULL and returns 9. An action other than CASCADE or SET NULL leaves the action slot
		// empty.
		if (k+1 < w.length && w[k+1].startsWith("(")) c[4] = inBrackets(w[++k]);
		if (k+2 < w.length && w[k+1].equals("ON") && w[k+2].equals("DELETE")) {
			k += 2;
			if (k+1 < w.length && w[k+1].equals("CASCADE")) { c[5] = "CASCADE"; ++k; }
			else if (k+2 < w.length && w[k+1].equals("SET") && w[k+2].equals("NULL")) { c[5] = "SET NULL"; k += 2; }
		}
	}
	constraints.add(c);
	return k;
}

/**
  Puts a space before every '(' outside quotes, so that "REFERENCES T(A)" reads as three words.
*/
private static
String spaceBrackets(String s) {
	StringBuffer sb = new StringBuffer();
	boolean quoted = false;
	for (int i=0; i<s.length(); ++i) {
		char ch = s.charAt(i);
		// Each quote flips the state, so a doubled quote inside a string flips twice and brackets
		// inside quotes are left alone.
		if (ch == '\'') quoted = !quoted;
		if (!quoted && ch == '(') sb.append(' ');
		sb.append(ch);
	}
	return sb.toString();
}

/**
 * Strips the outer brackets of one word, so "(A,B)" gives "A,B"; a word that is not bracketed on
 * both ends raises the "(" parser error.
 */
private static
String inBrackets(String s) throws HgException {
	if (!s.startsWith("(") || !s.endsWith(")")) {
		throw new HgException(Messages.getMessage("parser.1",new String[]{"("}));
	}
	return s.substring(1,s.length()-1).trim();
}

/**
  Attaches the parsed constraints to the new table. A foreign key is also registered on its
  parent table, which cascades deletes and key updates to the rows that refer to it (ON DELETE
  SET NULL clears them instead).
*/
private
void attachConstraints(SqlConnection conn) throws HgException {
	// A table with no parsed constraints needs no lookup.
	if (constraints.size() == 0) return;
	SqlDataset table = conn.getSchema(schemaName).getTable(tableName);
	for (int i=0; i<constraints.size(); ++i) {
		String[] c = (String[])constraints.get(i);
		// Unnamed constraints are named from the table, the kind and their 1-based position in the
		// list, for example T_PRIMARY1 or T_FOREIGN2.
		String name = c[1].length() > 0 ? c[1] : tableName + "_" + c[0] + (i+1);
		String[] cols = ArgSplitter.split(c[2], ',');
		if (c[0].equals("CHECK")) {
			table.checkConstraints.add(new CheckConstraint(name, c[3], true));
		}
		else if (c[0].equals("FOREIGN")) {
			ForeignKey fk = new ForeignKey(name, true);
			fk.parentTable = conn.getTable(ArgSplitter.schemaPart(c[3]), ArgSplitter.namePart(c[3]));
			fk.childTable = table;
			// refColumns are the columns of the referring table, localColumns those of the parent
			fk.refColumns = cols;
			// When REFERENCES gives no parent columns, the parent side uses the same names as the
			// child columns.
			fk.localColumns = c[4].length() > 0 ? ArgSplitter.split(c[4], ',') : cols;
			// Cascade is on unless SET NULL was given, which includes the case where there is no
			// ON DELETE clause.
			fk.cascade = !c[5].equals("SET NULL");
			table.foreignKeys.add(fk);
			// The foreign key is also put on the parent's rules, so the parent sees it when its
			// rows change.
			fk.parentTable.rules.add(fk);
		}
		else {
			// This branch handles both PRIMARY and UNIQUE, each stored as a unique constraint over
			// the listed columns.
			UniqueConstraint uc = new UniqueConstraint(name, cols, true);
			uc.table = table;
			table.uniqueConstraints.add(uc);
		}
	}
}
}
