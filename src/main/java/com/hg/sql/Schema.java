/*
 * Holds the named objects of one schema in separate maps and resolves names against them, throwing
 * an HgException with a localized message when a name is absent. The row helpers turn a where
 * string into a Condition, resolve the table through getTable and hand the work to the dataset.
 * Transactions are tracked per connection in stateFlags. begin moves a connection with pending
 * changes into the prepared state and syncs every table, commit commits each table and returns the
 * flag to idle, and rollback undoes rows only when the flag is not idle.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Schema {
    public static final String PUBLIC_SCHEMA = "PUBLIC";
    
	public String name;
	public String type = "base";
	public String xmlType = "";
	public boolean readOnly = false;
	public String remarks = "";
    /**
     * Holds datasets keyed by tableName, filled by addDataset; it is the only map the transaction
     * methods walk.
     */
    public HashMap tables = new HashMap();
    /**
     * Searched after tables by getTable, getTrigger and findColumn, while getView casts its
     * entries to ViewTable.
     */
    public HashMap schemaObjects = new HashMap();
	public HashMap indexes = new HashMap();
	public HashMap procedures = new HashMap();
	public HashMap synonyms = new HashMap();
	public HashMap lookups = new HashMap();
	public HashMap sequences = new HashMap();
	/**
	 * Entries here shadow same-named entries in tables and schemaObjects, since getTable looks
	 * here first.
	 */
	public HashMap cachedTables = new HashMap();
	
	public boolean modified = false;
	// 每个连接的事务状态：0 表示空闲，1 表示已准备
	private HashMap stateFlags = new HashMap();
	
	public HashMap getTables() {
		return tables;
	}
	public ProcedureDef getProcedure(String name) throws HgException {
		if (procedures.get(name) != null) {
			return (ProcedureDef)procedures.get(name);
		} else {
		    throw new HgException(Messages.format("ds.1", new String[] {this.name, name}));
		}
	}
	/**
	 * This removes from cachedTables, so getTable no longer returns an entry cached under that name.
	 */
	public void removeCachedTable(String name) {
		cachedTables.remove(name);
	}
	public Schema() {
		name = "";
	}
	public Schema(String name) {
		this.name = name;
	}
	public RowSet query(SqlConnection sc, String tableName, String columnList) throws HgException {
		return query(sc,tableName, columnList, "");
	}
	public RowSet query(SqlConnection sc, String tableName, String columnList, String whereSyntax) throws HgException {
		// An empty where string becomes a null Condition rather than a parsed one; the same holds
		// for deleteRows and updateRow taking strings.
		Condition whereCondition = 
			whereSyntax.length() > 0 ? new Condition(null,whereSyntax) : null;
		return queryFiltered(sc, tableName, null, columnList, whereCondition);
	}
	public RowSet queryFiltered(
	    SqlConnection sc,
	    String tableName,
	    ArrayList filtColumns, 
	    String resultColumns, 
	    Condition whereCond)  throws HgException {
        // The "$" check must come first: "ORDERS$" reads getTable("ORDERS") through queryRows,
        // while "ORDERS$@" does not end in "$", falls to the next branch and reads the table named
        // "ORDERS@"; any other name goes through select2.
        if (tableName.endsWith("$")) {
            return getTable(tableName.substring(0,tableName.length() - 1)).
                queryRows(sc, filtColumns, resultColumns, whereCond);
        } else
        if (tableName.endsWith("$@")) {
            return getTable(
                    tableName.substring(0,tableName.length() - 2) + "@").
                queryRows(sc, filtColumns, resultColumns, whereCond);
        } else {
            return getTable(tableName).select2(sc,
                    filtColumns, resultColumns, whereCond);
        }
	}
	
	public int insertRow(SqlConnection sc, String tableName, HashMap assigns) throws HgException {
	    return getTable(tableName).insertRow(sc, assigns);
	}
    public void insertRows(SqlConnection sc, String tableName, RowSet rows) throws HgException {
        getTable(tableName).insertRows(sc, rows);
    }
	public int deleteRows(SqlConnection sc, String tableName, Condition whereCondition)
		throws HgException {
		return getTable(tableName).deleteRows(sc, whereCondition);
	}
	public int updateRowsWhere(SqlConnection sc, String tableName, HashMap assigns, Condition whereCondition)
		throws HgException {
		return getTable(tableName).updateRows(sc, assigns, whereCondition);
	}
	public SqlDataset getTable(String tableName) throws HgException {
	    // A trailing "$" is dropped, so "T$" and "T" resolve alike; the first non-null result of
	    // cachedTables, tables and schemaObjects wins.
	    if (tableName.endsWith("$")) {
	        tableName = tableName.substring(0, tableName.length() - 1);
	    }
	    SqlDataset t = (SqlDataset)cachedTables.get(tableName);
	    if (t == null) {
	        t = (SqlDataset)getTables().get(tableName);
	    }
	    if (t == null) {
	        t = (SqlDataset)schemaObjects.get(tableName);
	    }
		if (t != null) {
			return t;
		} else {
	        throw new HgException(Messages.format("ds.2", new String[] {name, tableName}));
		}
	}
	public IndexCandidate getIndex(String indexName) throws HgException {
		IndexCandidate x = (IndexCandidate)indexes.get(indexName);
		if (x != null) {
			return x;
		} else {
	        throw new HgException(Messages.format("ds.3", new String[]{name, indexName}));
		}
	}
	public void addDataset(SqlDataset table) {
		tables.put(table.tableName, table);
	}
	public void dropTable(String tableName) {
	}
	/**
	 * A schema that keeps no tables of its own (SYS, JDBC without a column list) refuses; the
	 * kinds of data source make theirs.
	 */
	public void createTable(SqlContext sqlCon, String tableName,  ArrayList cs) throws HgException {
	    throw new HgException("模式" + name + "中不能这样创建表" + tableName);
	}
	public ViewTable getView(String name) throws HgException {
		if (schemaObjects.get(name) != null) {
			return (ViewTable)schemaObjects.get(name);
		} else {
	        throw new HgException(Messages.format("ds.4", new String[] { this.name, name }));
		}
	}
	public SqlDataset getDataset(String name) throws HgException {
		// Unlike getTable, only tables is searched here, so cached tables and schema objects are
		// reported as missing.
		if (tables.get(name) != null) {
			return (SqlDataset)tables.get(name);
		} else {
	        throw new HgException(Messages.format("ds.5", new String[] { this.name, name }));
		}
	}
	public SynonymDef getSynonym(String name) throws HgException {
		if (synonyms.get(name) != null) {
			return (SynonymDef)synonyms.get(name);
		} else {
	        throw new HgException(Messages.format("ds.6", new String[] { this.name, name }));
		}
	}
	public Trigger getTrigger(String name) throws HgException {
		Trigger cs = null;
		boolean found = false;
		// Tables are scanned before schemaObjects, each in HashMap iteration order, so with two
		// triggers of one name the one returned depends on that order; the inner break leaves only
		// the trigger loop, and found stops the outer one.
		Iterator y = tables.keySet().iterator();
		while (y.hasNext()) {
			SqlDataset st = (SqlDataset)tables.get(y.next());
			for (int i = 0; i < st.triggers.size(); i++) {
				cs = (Trigger)st.triggers.get(i);
				if (cs.name.equals(name)) {
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		if (!found) {
			y = schemaObjects.keySet().iterator();
			while (y.hasNext()) {
				SqlDataset st = (SqlDataset)schemaObjects.get(y.next());
				for (int i = 0; i < st.triggers.size(); i++) {
					cs =(Trigger) st.triggers.get(i);
					if (cs.name.equals(name)) {
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
		}
		if (found) {
			return cs;
		} else {
	        throw new HgException(Messages.format("ds.7", new String[] { this.name, name }));
		}
	}
	/**
	 * Matches name against the IndexCandidate entries in each dataset's indexes list, searching
	 * tables and then schemaObjects the same way getTrigger does.
	 */
	public IndexCandidate findColumn(String name) throws HgException {
		IndexCandidate cx = null;
		boolean found = false;
		Iterator y = tables.keySet().iterator();
		while (y.hasNext()) {
			SqlDataset st = (SqlDataset)tables.get(y.next());
			for (int i = 0; i < st.indexes.size(); i++) {
				cx = (IndexCandidate)st.indexes.get(i);
				if (cx.name.equals(name)) {
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		if (!found) {
			y = schemaObjects.keySet().iterator();
			while (y.hasNext()) {
				SqlDataset st = (SqlDataset)schemaObjects.get(y.next());
				for (int i = 0; i < st.indexes.size(); i++) {
					cx = (IndexCandidate)st.indexes.get(i);
					if (cx.name.equals(name)) {
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
		}
		if (found) {
			return cx;
		} else {
	        throw new HgException(Messages.format("ds.8", new String[] { this.name, name }));
		}
	}
	public int deleteRows(SqlConnection sc, String tableName, String whereSyntax)
			throws HgException {
		Condition whereCondition = 
			whereSyntax.length() > 0 ? new Condition(null,whereSyntax) : null;
		return deleteRows(sc, tableName, whereCondition);	
	}
	public int updateRow(SqlConnection sc, String tableName, HashMap assigns, String whereSyntax)
			throws HgException {
			Condition whereCondition = 
				whereSyntax.length() > 0 ? new Condition(null,whereSyntax) : null;
			return updateRowsWhere(sc, tableName, assigns, whereCondition);	
		}
	protected int getState(SqlConnection sc) {
		// The key comes from the connection together with this schema's name, and a connection
		// never set reads as 0.
		Integer x = (Integer)stateFlags.get(SqlConnection.getConnId(sc, name));
		if (x != null) {
			return x.intValue();
		} else {
			return 0;
		}
	}
	protected void setState(SqlConnection sc, int state) {
		stateFlags.put(SqlConnection.getConnId(sc, name),new Integer(state));
	}

	public boolean hasPendingChanges(SqlConnection sc) throws HgException {
		// Only tables is checked; the first dataset reporting pending changes for this connection
		// ends the scan with true.
		Iterator y = tables.keySet().iterator();
		while (y.hasNext()) {
			SqlDataset dataTable = (SqlDataset)tables.get(y.next());
			if (dataTable.hasPendingChanges(sc)) {
				return true;
			}
		}
		return false;
	}
	public void begin(SqlConnection sc) throws HgException {
		int currentState = getState(sc);
		// From state 1 this rolls back, which resets the flag to 0, but currentState still holds
		// 1, so the method then returns without syncing; any state other than 0 or 1 leaves
		// everything untouched.
		if (currentState == 1) {
			rollback(sc);
		}
		if (currentState == 0) {
			// With nothing pending the flag stays 0; otherwise it is set to 1 before each table
			// syncs its rows for this connection.
			if (!hasPendingChanges(sc)) {
				return;
			} else {
				setState(sc, 1);
				Iterator y = tables.keySet().iterator();
				while (y.hasNext()) {
					SqlDataset dataTable = (SqlDataset)tables.get(y.next());
					dataTable.syncRows(sc);
				}
			}
		} else {
			return;
		}		
	}
	public void rollback(SqlConnection sc) throws HgException {
		// Rows are rolled back only while the flag is non-zero, so a second rollback in a row does
		// nothing.
		if (getState(sc) != 0) {
			Iterator y = tables.keySet().iterator();
			while (y.hasNext()) {
				SqlDataset dataTable = (SqlDataset)tables.get(y.next());
				dataTable.rollbackRows(sc);
			}
			setState(sc, 0);
		} else {
			return;
		}
	}
	public void commit(SqlConnection sc) throws HgException {
		// A failure in begin rolls back the rows and clears the flag before the exception is
		// rethrown, so no table commits in that case.
		try {
			begin(sc);
		} catch (HgException x) {
			rollback(sc);
			throw x;
		}
		Iterator y = tables.keySet().iterator();
		while (y.hasNext()) {
			SqlDataset dataTable = (SqlDataset)tables.get(y.next());
			dataTable.commitRows(sc);
		}
		// The flag returns to 0 only after every table has committed; an exception from commitRows
		// leaves it as it was.
		setState(sc, 0);
		                
	}
	public void rollbackAll(SqlConnection sc) throws HgException {
		// After the flagged rollback every table reloads its rows, whatever the state was.
		rollback(sc);
		Iterator y = tables.keySet().iterator();
		while (y.hasNext()) {
			SqlDataset dataTable = (SqlDataset)tables.get(y.next());
			dataTable.reloadRows(sc);
		}
	}
	/**
	 * commitTable and endTable act on one table and leave the connection's state flag unchanged.
	 */
	public void commitTable(SqlConnection sc, String tableName) throws HgException {
        getTable(tableName).commitRows(sc);
	}
	public void endTable(SqlConnection sc, String tableName)  throws HgException {
		getTable(tableName).reloadRows(sc);
	}
	public SequenceDef getSequence(String localName) throws HgException {
	    if (sequences.get(localName) != null) {
	        return (SequenceDef)sequences.get(localName);
	    } else {
	        throw new HgException(Messages.format("ds.9", new String[] { name, localName }));
	    }
	}
	public RowSet queryJdbc(SqlConnection sc, String sql) throws HgException {
	    throw new HgException(Messages.format("fjdbc", new String[] { name }));
	}
	public Map execJdbc(SqlConnection sc, String[] sqls, int flags) throws HgException {
	    throw new HgException("模式'" + name + "'不是JDBC模式");
	}
	
	/**
	 * Throws the same message as getTable when no table, view or object of that name exists.
	 */
	public void verify(String tableName) throws HgException {
		getTable(tableName);
	}
	public CachedLookup getLookup(String name) throws HgException {
		if (lookups.get(name) != null) {
			return (CachedLookup)lookups.get(name);
		} else {
		    throw new HgException(Messages.format("ds.1", new String[] {this.name, name}));
		}
	}
	public Map findEntries(SqlConnection sc, String[] names, int level) throws HgException {
		// Entries from schemaObjects are put after tables, so on a shared key the schemaObjects
		// entry is the one returned; the map is new on each call but holds the same objects.
		HashMap result = new HashMap();
		Iterator y = tables.keySet().iterator();
		while (y.hasNext()) {
			String key = (String)y.next();
			result.put(key, tables.get(key));
		}
		y = schemaObjects.keySet().iterator();
		while (y.hasNext()) {
			String key = (String)y.next();
			result.put(key, schemaObjects.get(key));
		}
		return result;
	}
	
	/**
	 * Rows of a remote path ("schema/path"); plain schemas hold no remote data and refuse, as
	 * queryJdbc does.
	 */
	public RowSet fetchRows(SqlConnection sc, String path) throws HgException {
	    throw new HgException(Messages.format("fjdbc", new String[] { name }));
	}
}
