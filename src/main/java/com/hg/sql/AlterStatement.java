/*
 * Turns the text of an ALTER statement into a kind, an action code and target fields, and then
 * applies it to the connection's database. prepare() reads the text after its first five
 * characters and fills the public fields: kind, action, the schema and object names, columns,
 * options and the directory fields. execute() reads those same fields and dispatches on kind, then
 * on action. For every kind it handles except SESSION and DIRECTORY, a privilege check comes
 * before the database call. prepare() must run before execute(), because execute() calls
 * kind.equals and kind stays null until prepare() sets it.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AlterStatement extends Statement2 {
  
  /**
   * Action codes stored in action. A code only has meaning together with kind: execute() checks
   * the table codes only under TABLE, the entity codes only under ENTITY, and so on.
   */
  public static final int ACTION_TABLE_SET = 1;
  public static final int ACTION_TABLE_ADD_COLUMN = 2;
  public static final int ACTION_TABLE_DROP_COLUMN = 3;
  public static final int ACTION_TABLE_MODIFY_COLUMN = 4;
  public static final int ACTION_TABLE_RELOAD = 5;
  public static final int ACTION_TABLE_ENABLE_CONSTRAINT = 6;
  public static final int ACTION_TABLE_DISABLE_CONSTRAINT = 7;
  public static final int ACTION_SYSTEM_KILL_SESSION = 8;
  public static final int ACTION_DIRECTORY_RENAME = 9;
  public static final int ACTION_DIRECTORY_ADD = 10;
  public static final int ACTION_DIRECTORY_DROP = 11;
  public static final int ACTION_SERVER_START = 12;
  public static final int ACTION_SERVER_STOP = 13;
  public static final int ACTION_UNUSED_14 = 14;
  public static final int ACTION_ENTITY_SET = 15;
  public static final int ACTION_ENTITY_ADD_ATTRIBUTE = 16;
  public static final int ACTION_ENTITY_DROP_ATTRIBUTE = 17;
  public static final int ACTION_ENTITY_MODIFY_ATTRIBUTE = 18;
  public static final int ACTION_ENTITY_ADD_RELATION = 19;
  public static final int ACTION_ENTITY_RELATION_LIST = 20;

  
  /**
   * Stays 0 for the kinds whose branch in prepare() never assigns it: DATABASE, SCHEMA, USER,
   * VIEW, DICTIONARY and SESSION.
   */
  public int action;
  /**
   * Set by prepare() to one of the literal keywords it matched. execute() compares it with equals,
   * so the spelling here must match the strings tested there.
   */
  public String kind;
  public String databaseName;
  public String schemaName;
  public String userName;
  public String tableName;
  public String entityName;
  public String viewName;
  public String dictionaryName;
  public String sessionToKill;
  /**
   * Fields parsed from the column or attribute list. For MODIFY, each Field's name holds "old,"
   * followed by the parsed new name. Null for actions that parse no list.
   */
  public ArrayList columns;
  /**
   * Holds key/value pairs from a SET list and the RELOAD marker. Entity relation actions also
   * store TAR_ENTITY and TAR_ON as Strings and TAR_ENTITYS as a String[]; execute() casts each of
   * these back.
   */
  public HashMap options = new HashMap();
  public String[] constraintNames;
  
  /**
   * Set to the empty string when the statement starts with ADD or DROP and names no path.
   * execute() then uses itemName alone as the entry path.
   */
  public String directoryPath;
  public String newDirectoryName;
  public String itemName;
  /**
   * Only assigned for ACTION_DIRECTORY_ADD, from the text after " FOR ".
   */
  public String forTarget;

  public AlterStatement(Session session, String text) {
    super(session, text);
  }

  /**
   * Fills options from a list of alternating keys and values, with an optional leading SET. An
   * empty input throws parse.1. Input that is empty once SET is removed throws alter.1.
   */
  private void parseOptions(String text)
    throws HgException {
    if (text.length() > 0) {
     // Table and entity SET actions pass text that still starts with "SET ", so the keyword is
     // removed here before the pairs are split.
     if(text.startsWith("SET ")) text = text.substring(4).trim();
      if (text.length() > 0) {
        // options
        String[] arr = ArgSplitter.splitOptions(text);
        // Steps two at a time: even slots are keys and odd slots are values. For example, tokens A
        // 1 B give A="1" and B="", because the unpaired last key gets an empty value. A repeated
        // key keeps its last value.
        for(int i=0;i<arr.length;i++,i++) {
          if(i+1<arr.length)
            options.put(arr[i], arr[i+1]);
          else
            options.put(arr[i], "");
        }
      }
      else {
        // no options specified
        throw new HgException(Messages.get("alter.1"));
      }
    }
    else {
      // no options specified
      throw new HgException(Messages.format("parse.1",new String[]{"SET"}));
    }
  }

  public void prepare()
    throws HgException {
    // Skips the first five characters, the ALTER keyword, so each branch below tests the keyword
    // that follows it.
    String upperText = text.substring(5).trim();
    // Each branch checks a length, then a keyword that ends in a space. It cuts the keyword with
    // an offset one shorter than the keyword-plus-space, and the trim() removes the space that is
    // left.
    if (upperText.length() > 8 &&
        upperText.startsWith("DATABASE ")) {
      // 'ALTER DATABASE' mode
      kind = "DATABASE";
      String text2 = upperText.substring(8).trim();
      // A database name must be followed by a space and an option list. A bare name throws
      // alter.2.
      if (text2.indexOf(' ') > 0) {
        // database name
        databaseName = text2.substring(0, text2.indexOf(' '));
        parseOptions(text2.substring(text2.indexOf(' ')).trim());                
      }
      else
        throw new HgException(Messages.get("alter.2"));
    }
    else if (upperText.length() > 6 &&
            upperText.startsWith("SERVER ")){
      // 'ALTER SERVER' Mode
      kind = "SERVER";
      String text2 = upperText.substring(7).trim();
      // A bare START sets only the action. START followed by more text also parses that text as
      // options.
      if(text2.equals("START")) {
        action = AlterStatement.ACTION_SERVER_START;
      }
      else if(text2.startsWith("START ")) {
        action = AlterStatement.ACTION_SERVER_START;
        // Offset 5 removes "START" and leaves the option text for parseOptions.
        parseOptions(text2.substring(5).trim());
      }
      else if(text2.equals("STOP")) {
        action = AlterStatement.ACTION_SERVER_STOP;
      }else
      throw new HgException(Messages.get("alter.2"));
    }
    else if(upperText.length()>6 &&
        upperText.startsWith("SYSTEM ")) {
      // 'ALTER SYSTEM' mode
      kind = "SYSTEM";
      String text2 = upperText.substring(6).trim();
      if(text2.startsWith("KILL ")) {
        action = ACTION_SYSTEM_KILL_SESSION;
        // Removes KILL and then an optional SESSION keyword. Whatever remains is taken as the
        // session id, which execute() uses as the key into the database's sessions map.
        text2 = text2.substring(4).trim();
        if(text2.startsWith("SESSION "))
          text2 = text2.substring(7).trim();
        sessionToKill = text2;
      }
      else
        throw new HgException(Messages.get("alter.3"));
    }
    else if(upperText.length()>6 &&
        upperText.startsWith("SCHEMA ")) {
      // 'ALTER SCHEMA' mode
      kind = "SCHEMA";
      String text2 = upperText.substring(6).trim();
      if(text2.indexOf(' ')>0) {
        // schema name
        schemaName = text2.substring(0,text2.indexOf(' '));
        parseOptions(text2.substring(text2.indexOf(' ')).trim());
      }
      else
        throw new HgException(Messages.get("alter.2"));
    }
    else if(upperText.length()>4 &&
        upperText.startsWith("USER ")) {
      // "ALTER USER' mode
      kind = "USER";
      String text2 = upperText.substring(4).trim();
      if(text2.indexOf(' ')>0) {
        // user name
        userName = text2.substring(0,text2.indexOf(' '));
        parseOptions(text2.substring(text2.indexOf(' ')).trim());
      }
      else
        throw new HgException(Messages.get("alter.2"));
    }
    else if(upperText.length()>4 &&
        upperText.startsWith("VIEW ")) {
      // 'ALTER VIEW'
      kind = "VIEW";
      String text2 = upperText.substring(4).trim();
      if(text2.indexOf(' ')>0) {
        // view name
        String viewName2 = text2.substring(0,text2.indexOf(" ")).trim();
        text2 = text2.substring(text2.indexOf(" ")).trim();
        // A qualified name is split at its first dot, so "s.v" gives schema "s" and view "v". An
        // unqualified name leaves schemaName as "", which execute() passes through
        // conn.resolveName.
        if (viewName2.indexOf(".") > 0) {
          schemaName = viewName2.substring(0, viewName2.indexOf("."));
          this.viewName = viewName2.substring(viewName2.indexOf(".") + 1);
        }
        else {
          schemaName="";
          this.viewName = viewName2;
        }
        parseOptions(text2);
      }
      else
        throw new HgException(Messages.get("alter.2"));
    }
    else if(upperText.length()>10 &&
        upperText.startsWith("DICTIONARY ")) {
      // 'ALTER DICTIONARY'
      kind = "DICTIONARY";
      String text2 = upperText.substring(10).trim();
      if(text2.indexOf(' ')>0) {
        // dictionary name
        String dictName = text2.substring(0,text2.indexOf(" ")).trim();
        text2 = text2.substring(text2.indexOf(" ")).trim();
        if (dictName.indexOf(".") > 0) {
          schemaName = dictName.substring(0, dictName.indexOf("."));
          this.dictionaryName = dictName.substring(dictName.indexOf(".") + 1);
        }
        else {
          schemaName="";
          this.dictionaryName = dictName;
        }
        // A bare RELOAD is stored as an option key with an empty value instead of being parsed as
        // a SET list.
        if(text2.equals("RELOAD"))
          options.put("RELOAD","");
        else
          parseOptions(text2);        
      }
      else
        throw new HgException(Messages.get("alter.2"));
    }
    else if (upperText.length() > 7 && 
        upperText.startsWith("SESSION ")){
      // 'ALTER SESSION' mode
      // set options
      kind = "SESSION";
      // Everything after SESSION is treated as options. execute() only reads AUTOCOMMIT from them.
      parseOptions(upperText.substring(7).trim());
    }
    else if (upperText.length() > 5 && 
        upperText.startsWith("TABLE ")) {
      // 'ALTER TABLE' mode
      kind = "TABLE";
      String text2 = upperText.substring(5).trim();
      // table name
      String tableName2 = text2.substring(0,text2.indexOf(" ")).trim();
      text2 = text2.substring(text2.indexOf(" ")).trim();
      if (tableName2.indexOf(".") > 0) {
        schemaName = tableName2.substring(0, tableName2.indexOf("."));
        tableName = tableName2.substring(tableName2.indexOf(".") + 1);
      }
      else {
        schemaName="";
        tableName = tableName2;
      }
      if (text2.startsWith("SET ")) {
        // set table options
        action = ACTION_TABLE_SET;
        // text2 still begins with "SET ", which parseOptions strips itself.
        parseOptions(text2);
      }
      else if (text2.startsWith("ADD ")) {
        // 'ADD'
        action = ACTION_TABLE_ADD_COLUMN;
        text2 = text2.substring(4);
        // The COLUMN keyword is optional, so "ADD c INT" and "ADD COLUMN c INT" parse the same
        // way.
        if (text2.startsWith("COLUMN "))
          text2 = text2.substring(7);
        // List of columns
        columns = ArgSplitter.parseColumns(text2);
      }
      else if (text2.startsWith("DROP ")) {
        // 'DROP'
        action = ACTION_TABLE_DROP_COLUMN;
        text2 = text2.substring(5);
        if (text2.startsWith("COLUMN "))
          text2 = text2.substring(7);
        // List of columns
        columns = ArgSplitter.parseColumns(text2);
      }
      else if (text2.startsWith("MODIFY ")) {
        // 'MODIFY'
        action = ACTION_TABLE_MODIFY_COLUMN;
        text2 = text2.substring(7);
        if(text2.startsWith("COLUMN "))
          text2 = text2.substring(7);
        // List of columns
        String[] arr = ArgSplitter.split(text2,',');
        int ix1 = -1, ix2 = -1;
        columns = new ArrayList();
        Field cd;
        for(int i=0;i<arr.length;i++) {
          String s = arr[i].trim();
          // Requiring ix2>0 also rejects a part that starts with " TO " and so has no old name.
          ix2 = s.indexOf(" TO ");
          if(ix2>0) {
            String cname = s.substring(0,ix2).trim();
            cd = ArgSplitter.parseColumn(s.substring(ix2+4));
            cd.name = cname+","+cd.name;
            columns.add(cd);
          }
          else 
            throw new HgException(Messages.format("parser.1",new String[]{"TO"}));
        }
      }
      else if(text2.equals("RELOAD")) {
        action = ACTION_TABLE_RELOAD;
      }
      else if(text2.startsWith("ENABLE ")) {
        action = ACTION_TABLE_ENABLE_CONSTRAINT;
        text2 = text2.substring(7).trim();
        if(text2.startsWith("CONSTRAINT ")) {
          text2 = text2.substring(11).trim();
        }
        // Constraint names are split on commas exactly as written, after the optional CONSTRAINT
        // keyword has been removed.
        constraintNames = text2.split(",");
      }
      else if(text2.startsWith("DISABLE ")) {
        action = ACTION_TABLE_DISABLE_CONSTRAINT;
        text2 = text2.substring(8).trim();
        if(text2.startsWith("CONSTRAINT ")) {
          text2 = text2.substring(11).trim();
        }
        constraintNames = text2.split(",");
      }
      else
        throw new HgException(Messages.get("alter.4"));
    }
    else if (upperText.length() > 6 && 
        upperText.startsWith("ENTITY ")) {
      // 'ALTER ENTITY' mode
      kind = "ENTITY";
      String text2 = upperText.substring(6).trim();
      // entity name
      String entName = text2.substring(0,text2.indexOf(" ")).trim();
      text2 = text2.substring(text2.indexOf(" ")).trim();
      if (entName.indexOf(".") > 0) {
        schemaName = entName.substring(0, entName.indexOf("."));
        entityName = entName.substring(entName.indexOf(".") + 1);
      }
      else {
        schemaName = "";
        entityName = entName;
      }
      if (text2.startsWith("SET ")) {
        // set entity options
        action = ACTION_ENTITY_SET;
        parseOptions(text2);
      }
      else if(text2.startsWith("ADD ")) {
        // 'ADD'
        text2 = text2.substring(4);
        // For example, "ADD RELATION B ON x=y" stores TAR_ENTITY="B" and TAR_ON="x=y". A target
        // with no " ON " after it throws parser.1.
        if(text2.startsWith("RELATION ")) {
            action = ACTION_ENTITY_ADD_RELATION;
            String trg = text2.substring(9).trim();
            if(trg.indexOf(" ON ")<=0)
              throw new HgException(Messages.formatArg("parser.1","ON"));
              options.put("TAR_ENTITY", trg.substring(0, trg.indexOf(" ON ")));
              options.put("TAR_ON", trg.substring(trg.indexOf(" ON ")+4));
        }
        else {
          if(text2.startsWith("ATTRIBUTE "))
            text2 = text2.substring(10);
          columns = ArgSplitter.parseColumns(text2);
          action = ACTION_ENTITY_ADD_ATTRIBUTE;
        }
      }
      else if (text2.startsWith("DROP ")) {
        // 'DROP'
        text2 = text2.substring(5);
        if(text2.startsWith("RELATION ")) {
          action = ACTION_ENTITY_RELATION_LIST;
          String trgs = text2.substring(9).trim();
          // Unlike the other option values, this is a String[] of the names split on commas.
          options.put("TAR_ENTITYS", trgs.split(","));
        }
        else {
          if(text2.startsWith("ATTRIBUTE "))
            text2 = text2.substring(10);
          columns = ArgSplitter.parseColumns(text2);
          action = ACTION_ENTITY_DROP_ATTRIBUTE;
        }
      }
      else if (text2.startsWith("MODIFY ")) {
        // 'MODIFY'
        action = ACTION_ENTITY_MODIFY_ATTRIBUTE;
        text2 = text2.substring(7);
        if(text2.startsWith("ATTRIBUTE "))
          text2 = text2.substring(10);
        // List of columns
        String[] arr = ArgSplitter.split(text2,',');
        int ix1 = -1, ix2 = -1;
        columns = new ArrayList();
        Field cd;
        for(int i=0;i<arr.length;i++) {
          String s = arr[i].trim();
          // Parsed the same way as table MODIFY, so each Field name becomes "old,new".
          ix2 = s.indexOf(" TO ");
          if(ix2>0) {
            String cname = s.substring(0,ix2).trim();
            cd = ArgSplitter.parseColumn(s.substring(ix2+4));
            cd.name = cname+","+cd.name;
            columns.add(cd);
          }
          else 
            throw new HgException(Messages.format("parser.1",new String[]{"TO"}));
        }
      }
      else
        throw new HgException(Messages.get("alter.4"));
    }
    else if(upperText.length()>9 &&
            upperText.startsWith("DIRECTORY ")) {
      kind = "DIRECTORY";
      String text2 = upperText.substring(9).trim();
      // The infix forms are tested before the leading ADD and DROP forms. So "a/b ADD x" takes
      // path "a/b", while "ADD x" falls through to the empty-path branch.
      if(text2.indexOf(" RENAME ")>0) {
        action = ACTION_DIRECTORY_RENAME;
        directoryPath = text2.substring(0,text2.indexOf(" RENAME ")).trim();
        newDirectoryName = text2.substring(text2.indexOf(" RENAME ")+8).trim();
      }
      else if (text2.indexOf(" ADD ")>0) {
        action = ACTION_DIRECTORY_ADD;
        directoryPath = text2.substring(0,text2.indexOf(" ADD ")).trim();
        itemName = text2.substring(text2.indexOf(" ADD ")+5).trim();
      }
      else if(text2.indexOf(" DROP ")>0) {
        action = ACTION_DIRECTORY_DROP;
        directoryPath = text2.substring(0,text2.indexOf(" DROP ")).trim();
        itemName = text2.substring(text2.indexOf(" DROP ")+6).trim();
      }
      else if(text2.startsWith("ADD ")) {
        action = ACTION_DIRECTORY_ADD;
        directoryPath="";
        itemName = text2.substring(4).trim();
      }
      else if(text2.startsWith("DROP ")) {
        action = ACTION_DIRECTORY_DROP;
        directoryPath = "";
        itemName = text2.substring(5).trim();
      }  
       
      // An optional ITEM keyword before the item name is dropped for both ADD and DROP.
      if(itemName!=null && itemName.startsWith("ITEM "))
          itemName = itemName.substring(5).trim();
      // ADD needs a FOR clause. "a ADD ITEM x FOR y" gives directoryPath "a", itemName "x" and
      // forTarget "y". Without " FOR ", parser.1 is thrown.
      if(action==ACTION_DIRECTORY_ADD) {
        if(itemName.indexOf(" FOR ")>0) {
          forTarget = itemName.substring(itemName.indexOf(" FOR ")+5).trim();
          itemName = itemName.substring(0,itemName.indexOf(" FOR ")).trim();
        }
        else {
          throw new HgException(Messages.format("parser.1",new String[]{"FOR"}));
        }        
      }
    } 
    else
      throw new HgException(Messages.format("parser.2",new String[]{upperText}));
    
    // Only reached when no branch has thrown, so a failed parse leaves prepared unset.
    prepared = true;
  }
  
  /**
   * Runs the superclass step first, then picks the handler by kind and action as set by prepare().
   */
  public void execute(SqlConnection conn) 
    throws HgException {
    
    super.execute(conn);
    
    if(kind.equals("SYSTEM")) {
      if(action==ACTION_SYSTEM_KILL_SESSION) {
        // check kill session privilege
        SqlPrivileges.checkKillSessionPrivilege(conn, sessionToKill);
        // kill session
        SqlConnection conn2 = (SqlConnection)conn.database.sessions.get(sessionToKill);
        // An id that is not a key in the sessions map throws obj.1 after the privilege check has
        // passed.
        if(conn2==null)
          throw new HgException(Messages.format("obj.1",new String[]{sessionToKill}));
        conn2.close();
        // killing the own session detaches this connection from its database
        if(conn2.connId.equals(conn.connId))
          conn.database = null;
      }
    }
    else if(kind.equals("SCHEMA")) {
      SqlPrivileges.checkSchemaPrivilege(conn, "ALTER_SCHEMA", conn.database.findSchema(conn.resolveName(schemaName)));
      conn.database.alterSchema(schemaName,options);
    }
    else if(kind.equals("USER")) {
      // check alter user privilege
      SqlPrivileges.checkUserPrivilege(conn, "ALTER_USER", conn.database.getUser(userName));
      conn.database.alterUser(userName,options);
    }
    else if(kind.equals("VIEW")){
      Schema sch = conn.database.findSchema(conn.resolveName(schemaName));

      // check alter view privilege
      SqlPrivileges.checkViewPrivilege(conn, "ALTER_VIEW", sch.getView(viewName));
      // Passes the found schema's own name, so an empty schemaName reaches alterView already
      // resolved.
      conn.database.alterView(sch.name,viewName,options);
    }
    else if(kind.equals("DICTIONARY")) {
      // check Alter dictionary privilege
      SqlPrivileges.checkDictionaryPrivilege(conn, "ALTER_DICTIONARY", conn.resolveName(schemaName), dictionaryName);
      conn.database.alterDictionary(conn.resolveName(schemaName), dictionaryName, options);
    }
    else if(kind.equals("SESSION")){
      // AUTOCOMMIT must be present. Its value is then read by MapUtil.getBoolean with false as the
      // default.
      if(options.get("AUTOCOMMIT")==null)
        throw new HgException(Messages.get("alter.5"));
      conn.setAutoCommit(MapUtil.getBoolean(options,"AUTOCOMMIT",false));
    }
    else if (kind.equals("TABLE")) {
      // columns2 stays empty unless prepare() parsed a column list. The ADD and DROP branches give
      // columns to the regular call and the result of extractSystemColumns to the system-column
      // call, and each call runs only when its list is non-empty.
      ArrayList columns2 = new ArrayList();
      if(columns!=null)
        columns2 = ArgSplitter.extractSystemColumns(columns);
      
      // check alter table privilege
      Schema sch = conn.database.findSchema(conn.resolveName(schemaName));
      // The privilege check runs before any table action, including RELOAD and the constraint
      // actions.
      SqlPrivileges.checkTablePrivilege(conn, "ALTER_TABLE", sch.getTable(tableName));
      
      // Options are written first, and the table is then reloaded, in that order.
      if(action==ACTION_TABLE_SET) {

        // set table options
        conn.database.setTableOptions(conn.resolveName(schemaName),tableName,options);
        
        // reload the table
        conn.database.reloadTable(conn.resolveName(schemaName),tableName);
        
      }
      else if(action==ACTION_TABLE_ADD_COLUMN) {
        // add columns
        if(columns.size()>0)
          conn.database.addColumns(conn.resolveName(schemaName),tableName,columns);
        // add system columns
        if(columns2.size()>0)
          conn.database.addSystemColumns(sch.getTable(tableName),columns2);
      }
      else if(action==ACTION_TABLE_DROP_COLUMN) {
        // drop columns 
        if(columns.size()>0)
          conn.database.dropColumns(conn.resolveName(schemaName),tableName,columns);
        // drop system columns
        if(columns2.size()>0)
          conn.database.dropSystemColumns(sch.getTable(tableName),columns2);
      }
      else if(action==ACTION_TABLE_MODIFY_COLUMN) {
        // modify columns
        conn.database.modifyColumns(conn.resolveName(schemaName),tableName, columns);
      }
      else if(action==ACTION_TABLE_RELOAD) {
        // reload the table
        conn.database.reloadTable(conn.resolveName(schemaName), tableName);        
      }
      else if(action==ACTION_TABLE_ENABLE_CONSTRAINT) {
        // As with the other table actions, the schema name is passed through resolveName.
        conn.database.setConstraintsEnabled(conn.database.findSchema(conn.resolveName(schemaName)).getDataset(tableName),
              constraintNames, true);
      }
      else if(action==ACTION_TABLE_DISABLE_CONSTRAINT) {
        // Same call as ENABLE, with false as the flag.
        conn.database.setConstraintsEnabled(conn.database.findSchema(conn.resolveName(schemaName)).getDataset(tableName),
              constraintNames, false);
      }
    }
    else if(kind.equals("ENTITY")) {
      // check alter entity privilege
      SqlPrivileges.checkEntityPrivilege(conn, "ALTER_TABLE", conn.resolveName(schemaName), entityName);
      
      // The privilege check above uses "ALTER_TABLE" for entities too. Each action then passes the
      // resolved schema name.
      if(action==ACTION_ENTITY_SET) {
        // set entity options
        conn.database.setEntityOptions(conn.resolveName(schemaName),  entityName, options);
      }
      else if(action==ACTION_ENTITY_ADD_ATTRIBUTE) {
        // add columns
        conn.database.addAttributes(conn.resolveName(schemaName),  entityName, columns);
      }
      else if(action==ACTION_ENTITY_DROP_ATTRIBUTE) {
        // drop columns 
        conn.database.dropAttributes(conn.resolveName(schemaName),  entityName, columns);
      }
      else if(action==ACTION_ENTITY_MODIFY_ATTRIBUTE) {
        // modify columns
        conn.database.modifyAttributes(conn.resolveName(schemaName), entityName, columns);
      }
      else if(action==ACTION_ENTITY_ADD_RELATION) {
        // add entity relations
        conn.database.addRelation(conn.resolveName(schemaName),  entityName,
              (String)options.get("TAR_ENTITY"),
              (String)options.get("TAR_ON"));
      }
      else if(action==ACTION_ENTITY_RELATION_LIST) {
        // drop entity relations
        conn.database.dropRelations(conn.resolveName(schemaName),  entityName, 
              (String[])options.get("TAR_ENTITYS"));
      }

    }
    else if(kind.equals("DIRECTORY")) {
      // ADD and DROP join a non-empty directoryPath and itemName with "/". For example, "a" and
      // "x" give "a/x", while an empty path passes "x" alone.
      if(action==AlterStatement.ACTION_DIRECTORY_RENAME) {
        conn.database.directories.renameDirectory(conn, directoryPath, newDirectoryName);
      }
      else if(action==AlterStatement.ACTION_DIRECTORY_ADD) {
        conn.database.directories.addEntry(conn, directoryPath.length()>0?(directoryPath+"/"+itemName):itemName, forTarget);
      }
      else if(action==AlterStatement.ACTION_DIRECTORY_DROP) {
        conn.database.directories.removeEntry(conn, directoryPath.length()>0?(directoryPath+"/"+itemName):itemName);
      }
    }
  }
}
