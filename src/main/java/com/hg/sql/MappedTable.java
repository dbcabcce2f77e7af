/*
 * Serves a table whose rows live in another dataset, named by the mapping's targetName. Reads go
 * through a TableRef on the target, are filtered with a condition remapped to source names, and
 * are projected with a "source mapped" list so that rows come back under the mapped names. Writes
 * translate row keys and conditions with mapping.getColumnMap() and then call the same operation
 * on the target. The target is looked up again on each call from the connection's schemas.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class implements mapped tables. A mapped table just relays operations
 * to the other SQL object specified by its mapping and converts field names
 * before the operation.
 * */
public class MappedTable extends SqlDataset {
  /**
   * Supplies the target name, the column mappings and the map from mapped names to source names
   * that every operation uses.
   */
  public TableMapping mapping; 

  public MappedTable(TableMapping mapping, Schema sch) 
    throws HgException {
    tableName = mapping.name;
    this.mapping = mapping;
    this.schema = sch;
  }
  
  public RowSet select2(SqlConnection _conn, ArrayList columns, String alias, 
    Condition cnd) throws HgException {
    // An empty targetName yields a RowSet built from the mapping's fields, holding no rows.
    if(mapping.targetName.length()>0) {
      TableRef tref = new TableRef(null,mapping.targetName);
      tref.alias = alias;
      tref.execute(_conn);
      StringBuffer sb = new StringBuffer();
      // A null column list selects every mapping in mapping order, for example "srcA a,srcB b".
      if(columns==null) {
        // all columns
        for(int i=0;i<mapping.columnMappings.size();i++) {
          if(i>0) sb.append(",");
          sb.append(((ColumnDef2)mapping.columnMappings.get(i)).sourceName)
          .append(" ").append(((ColumnDef2)mapping.columnMappings.get(i)).mappedName);
        }
      }
      else {
        // Only requested fields whose name equals a mappedName are included. Fields with no
        // mapping are left out without an error.
        for(int i=0;i<columns.size();i++) {
          Field fld = (Field)columns.get(i);
          int j=0;
          for(;j<mapping.columnMappings.size();j++) {
            if(((ColumnDef2)mapping.columnMappings.get(j)).mappedName.equals(fld.name)) {
              if(sb.length()>0)
                sb.append(",");
              sb.append(((ColumnDef2)mapping.columnMappings.get(j)).sourceName)
                .append(" ").append(((ColumnDef2)mapping.columnMappings.get(j)).mappedName);              
              break;
            }
          }
          
        }
        
      }
      // When no requested column matched, this placeholder keeps the projection text from being
      // empty.
      if(sb.length()==0)
        sb.append("'' NULL");
      // Rows are filtered on the target before renaming, so the condition's names are first
      // remapped to the target's source names.
      Condition cnd2 = cnd==null ? null :
          (Condition)remapNames(_conn, cnd, mapping.getColumnMap());
      // Filtering runs first, on the target's source names; the projection then renames the
      // columns.
      return QueryExecutor.project(_conn,
          QueryExecutor.filter(_conn, (RowSet)tref.result,cnd2),
          new SelectColumns(null,sb.toString()));
    }
    else {
      RowSet rs = new RowSet(mapping.getFields());
      rs.alise = alias;
      return rs;
    }
  }
  
  /**
   * Row keys with no mapping are dropped before the insert. Returns 1 whatever the target's
   * insertRow returns.
   */
  public synchronized int insertRow(SqlConnection _conn, HashMap row) 
    throws HgException {
    HashMap row2 = new HashMap();
    HashMap h = mapping.getColumnMap();
    for(Iterator it=row.keySet().iterator();it.hasNext();) {
      String key = (String)it.next();
      if(h.containsKey(key))
        row2.put(h.get(key), row.get(key));
    }
    resolveTarget(_conn).insertRow(_conn, row2);
    return 1;
  }
  
  public synchronized void insertRows(SqlConnection _conn, RowSet rs) 
    throws HgException {
    // The new rows use the target's field layout, so keys are set under source names.
    RowSet rs2 = new RowSet(resolveTarget(_conn).fields);
    
    HashMap h = mapping.getColumnMap();
    
    for(int i=0;i<rs.size();i++) {
      Row row = (Row)rs.get(i);
      Row row2 = rs2.add();
      for(int j=0;j<rs.fieldSize();j++) {
        if(h.containsKey(rs.fieldAt(j).name))
          row2.set((String)h.get(rs.fieldAt(j).name),
              row.get(rs.fieldAt(j).name));
      }
    }
    
    resolveTarget(_conn).insertRows(_conn, rs2);
  }
  
  /**
   * Translates both the new values and the condition to source names before delegating, and
   * returns the target's count.
   */
  public synchronized int updateRows(SqlConnection _conn, HashMap record,
      Condition condition) throws HgException {

    // reverse the mapping
    HashMap row2 = new HashMap();
    HashMap h = mapping.getColumnMap();
    for(Iterator it=record.keySet().iterator();it.hasNext();) {
      String key = (String)it.next();
      if(h.containsKey(key))
        row2.put(h.get(key), record.get(key));
    }
    
    // reverse the condition
    return resolveTarget(_conn).updateRows(_conn, row2, 
        (Condition)remapNames(_conn, condition, h));
  }
  
  /**
   * Walks the statement tree, renaming column expressions whose cursor is a key of h to the mapped
   * source name. It changes the tree in place and returns the same object, so the caller's
   * condition is altered. Expression nodes are renamed but not searched further, and every other
   * child is walked recursively.
   */
  private Statement2 remapNames(SqlConnection conn, 
      Statement2 stmt, HashMap h) throws HgException {
    ArrayList children = stmt.getChildren(conn);
    for(int i=0;i<children.size();i++) {
      Statement2 child = (Statement2)children.get(i);
      if(child instanceof SqlExpression) {
        // name found
        if(((SqlExpression)child).kind==SqlExpression.KIND_COLUMN &&
            h.containsKey(((SqlExpression)child).cursor)) {
          ((SqlExpression)child).setSource((String)h.get(((SqlExpression)child).cursor));
        }
      }
      else
        remapNames(conn, child, h);
    }
    return stmt; 
  }
  
  public synchronized int deleteRows(SqlConnection _conn, Condition condition) 
    throws HgException {
    // The condition is remapped in place before the target deletes.
    return resolveTarget(_conn).deleteRows(_conn, 
        (Condition)remapNames(_conn, condition, mapping.getColumnMap()));
  }

  private SqlDataset resolveTarget(SqlConnection _conn) 
    throws HgException {
    // Splits targetName into its schema part and name part and looks the dataset up through the
    // connection on each call.
    return _conn.getSchema(ArgSplitter.schemaPart(mapping.targetName)).getDataset(ArgSplitter.namePart(mapping.targetName));
  }
}
