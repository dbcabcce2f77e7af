/*
 * Parses a DROP statement's text into an object type, an object name and an optional schema
 * qualifier, then carries out the drop against the connection's database. prepare fills the public
 * fields from the text. execute prepares on demand through the base class, then dispatches on
 * objectType to a privilege check followed by the matching drop call. Only SCHEMA, TABLE and
 * DATABASE read a trailing FULLY word, and DATABASE is parsed but always rejected at execute time.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

public class DropStatement extends Statement2 {
	/**
	 * Set by prepare to the matched keyword; execute compares it with equals, which works because
	 * the base execute always prepares first and prepare throws rather than leaving it null.
	 */
	public String objectType;
	public String databaseName;
	/**
	 * Qualifier taken from before the first dot for qualified types, or the empty string when the
	 * name has none; for SCHEMA it holds the dropped schema's own name instead.
	 */
	public String schemaName;
	public String roleName;
	public String userName;
	public String tableName;
	public String viewName;
	public String sequenceName;
	public String procedureName;
	public String triggerName;
	public String indexName;
	public String synonymName;
	public String directoryName;
	public String dictionaryName;
	public String entityName;
	/**
	 * Set only while parsing DATABASE, SCHEMA and TABLE; execute passes it on to dropSchema and
	 * dropTable.
	 */
	public boolean fully = false;
	

	public DropStatement(Session session,String sql) {
		super(session,sql);
	}

	/**
	 * Keywords are matched case-sensitively, in upper case, and must be followed by a space. Each
	 * branch cuts off its keyword by length, trims, and stores the rest. An unrecognised keyword
	 * throws parser.2 with the remaining text, and prepared stays false.
	 */
	public void prepare() throws HgException {
		// skip the leading "DROP"
		String s=text.substring(4).trim();
		
		if(s.length()>8&&s.startsWith("DATABASE ")) {
			objectType="DATABASE";
			s=s.substring(8).trim();

			// Example "sales FULLY" has length 11, so the name is cut to the first 5 characters,
			// "sales", and fully becomes true; without the suffix the whole remainder, spaces
			// included, is the name.
			if(s.trim().endsWith(" FULLY")) {
				databaseName=s.trim().substring(0,s.length()-6).trim();
				fully=true;
			} else {
				databaseName=s.trim();
			}
		} else if(s.length()>6&&s.startsWith("SCHEMA ")) {
			objectType="SCHEMA";
			s=s.substring(6).trim();
			
			// The name is everything before the first space. The flag is set only when the rest is
			// exactly FULLY; any other trailing text is ignored.
			if(s.indexOf(' ')>0) {
				if(s.substring(s.indexOf(' ')).trim().equals("FULLY")) {
					fully=true;
				}
				s=s.substring(0,s.indexOf(' ')).trim();
			}
			
			schemaName=s;
		} else if(s.length()>4&&s.startsWith("USER ")) {
			objectType="USER";
			s=s.substring(4).trim();

			userName=s;
		} else if(s.length()>4&&s.startsWith("ROLE ")) {
			objectType="ROLE";
			s=s.substring(4).trim();
			roleName=s;
		} else if(s.length()>5&&s.startsWith("TABLE ")) {
			objectType="TABLE";
			s=s.substring(5).trim();

			if(s.indexOf(' ')>0) {
				if(s.substring(s.indexOf(' ')).trim().equals("FULLY")) {
					fully=true;
				}
				s=s.substring(0,s.indexOf(' ')).trim();
			}
			
			// Splits at the first dot, whose index must be above 0, so a name that starts with a
			// dot stays unqualified. Example "hr.emp FULLY" gives fully true, schema "hr" and
			// table "emp".
			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				tableName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				tableName=s;
			}
		} else if(s.length()>4&&s.startsWith("VIEW ")) {
			objectType="VIEW";
			// Unlike TABLE, the remainder is not checked for FULLY, so a trailing word stays part
			// of the name; the same holds for every qualified type below.
			s=s.substring(5).trim();

			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				viewName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				viewName=s;
			}
		} else if(s.length()>8&&s.startsWith("SEQUENCE ")) {
			objectType="SEQUENCE";
			s=s.substring(9).trim();

			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				sequenceName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				sequenceName=s;
			}
		} else if(s.length()>6&&s.startsWith("ENTITY ")) {
			objectType="ENTITY";
			s=s.substring(6).trim();

			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				entityName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				entityName=s;
			}
		} else if(s.length()>7&&s.startsWith("SYNONYM ")) {
			objectType="SYNONYM";
			s=s.substring(8).trim();

			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				synonymName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				synonymName=s;
			}
		} else if(s.length()>9&&s.startsWith("PROCEDURE ")) {
			objectType="PROCEDURE";
			s=s.substring(10).trim();

			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				procedureName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				procedureName=s;
			}
		} else if(s.length()>7&&s.startsWith("TRIGGER ")) {
			objectType="TRIGGER";
			s=s.substring(8).trim();
			
			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				triggerName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				triggerName=s;
			}
		} else if(s.length()>5&&s.startsWith("INDEX ")) {
			objectType="INDEX";
			s=s.substring(5).trim();
			
			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				indexName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				indexName=s;
			}
		} else if(s.length()>10&&s.startsWith("DICTIONARY ")) {
			objectType="DICTIONARY";
			s=s.substring(10).trim();
			
			if(s.indexOf(".")>0) {
				schemaName=s.substring(0,s.indexOf("."));
				dictionaryName=s.substring(s.indexOf(".")+1);
			} else {
				schemaName="";
				dictionaryName=s;
			}
		} else if(s.length()>9&&s.startsWith("DIRECTORY ")) {
			objectType="DIRECTORY";
			// The directory name is taken whole with no schema split, as for USER and ROLE.
			s=s.substring(9).trim();
			
			directoryName=s;
		} else {
			throw new HgException(Messages.format("parser.2",new String[] {s}));
		}

		prepared=true;
	}

	/**
	 * The base execute runs first, which prepares if needed and may wait on the scheduler lock.
	 * Each branch runs its privilege check before its drop call, so if the check throws the
	 * database is left unchanged.
	 */
	public void execute(SqlConnection connection) throws HgException {
		super.execute(connection);
		
		if(objectType.equals("DATABASE")) {
			// A database is dropped on the management connection (ConnCommandExecutor), not from inside one.
			throw new HgException(Messages.format("mgrconn.3",databaseName));
		} else if(objectType.equals("SCHEMA")) {
			// Here schemaName names the dropped schema itself and is looked up as written, without
			// resolveName.
			SqlPrivileges.checkSchemaPrivilege(connection,"DROP_SCHEMA",connection.database.getSchema(schemaName));
			connection.database.dropSchema(schemaName,fully);
		} else if(objectType.equals("USER")) {
			SqlPrivileges.checkUserPrivilege(connection,"DROP_USER",connection.database.getUser(userName));
			connection.database.dropUser(userName);
		} else if(objectType.equals("ROLE")) {
			SqlPrivileges.checkRolePrivilege(connection,"DROP_ROLE",connection.database.getRole(roleName));
			connection.database.dropRole(roleName);
		} else if(objectType.equals("TABLE")) {
			// An empty or unqualified schema name goes through resolveName. The drop then uses the
			// resolved Schema's own name, whereas the other types pass the resolved string again.
			Schema schema=connection.database.getSchema(connection.resolveName(schemaName));

			SqlPrivileges.checkTablePrivilege(connection,"DROP_TABLE",schema.getTable(tableName));
			connection.database.dropTable(schema.name,tableName,fully);
		} else if(objectType.equals("VIEW")) {
			SqlPrivileges.checkViewPrivilege(connection,"DROP_VIEW",connection.database.getSchema(connection.resolveName(schemaName)).getView(viewName));
			connection.database.dropView(connection.resolveName(schemaName),viewName);
		} else if(objectType.equals("SEQUENCE")) {
			// The sequence and procedure checks take schema and object names from the looked-up
			// definition rather than from the parsed text.
			SequenceDef sequence=connection.database.getSchema(connection.resolveName(schemaName)).getSequence(sequenceName);
			
			SqlPrivileges.checkSequencePrivilege(connection,"DROP_SEQUENCE",sequence.schema.name,sequence.name);
			connection.database.dropSequence(connection.resolveName(schemaName),sequenceName);
		} else if(objectType.equals("PROCEDURE")) {
			ProcedureDef procedure=connection.database.getSchema(connection.resolveName(schemaName)).getProcedure(procedureName);
			
			SqlPrivileges.checkProcedurePrivilege(connection,"DROP_PROCEDURE",procedure.schema.name,procedure.name);
			connection.database.dropProcedure(connection.resolveName(schemaName),procedureName);
		} else if(objectType.equals("TRIGGER")) {
			SqlPrivileges.checkTriggerPrivilege(connection,"DROP_TRIGGER",connection.database.getSchema(connection.resolveName(schemaName)).getTrigger(triggerName));
			connection.database.dropTrigger(connection.resolveName(schemaName),triggerName);
		} else if(objectType.equals("INDEX")) {
			SqlPrivileges.checkIndexPrivilege(connection,"DROP_INDEX",connection.database.getSchema(connection.resolveName(schemaName)).getIndex(indexName));
			connection.database.dropIndex(connection.resolveName(schemaName),indexName);
		} else if(objectType.equals("SYNONYM")) {
			SqlPrivileges.checkSynonymPrivilege(connection,"DROP_SYNONYM",connection.database.getSchema(connection.resolveName(schemaName)).getSynonym(synonymName));
			connection.database.dropSynonym(connection.resolveName(schemaName),synonymName);
		} else if(objectType.equals("DIRECTORY")) {
			// No SqlPrivileges check is made here; the connection is handed to the directory
			// manager instead.
			connection.database.directoryManager.dropDirectory(connection,directoryName);
		} else if(objectType.equals("DICTIONARY")) {
			SqlPrivileges.checkDictionaryPrivilege(connection,"DROP_DICTIONARY",connection.resolveName(schemaName),dictionaryName);
			connection.database.dropDictionary(connection.resolveName(schemaName),dictionaryName);
		} else if(objectType.equals("ENTITY")) {
			SqlPrivileges.checkEntityPrivilege(connection,"ENTITY",connection.resolveName(schemaName),entityName);
			connection.database.dropEntity(connection.resolveName(schemaName),entityName);
		}
	}
}
