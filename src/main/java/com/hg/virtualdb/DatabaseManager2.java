/*
 * Holds the catalog and live objects of one database and keeps the two in step. Most DDL methods
 * change the in-memory maps and schemas, then write matching rows into the SYS XML tables. The
 * constructor's load rebuilds the same objects from those rows. load runs in a fixed order (system
 * tables and views, data sources, roles, users, user-role links, sequences, then tables, views,
 * procedures and triggers, with foreign keys last) because later steps look up what earlier ones
 * built. Schemas named by users, sequences or tables are created on demand as memory schemas, and
 * the loading flag stops data-source callbacks from recording rows a second time.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.MappedField;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.sql.CheckConstraint;
import com.hg.sql.CommentManager;
import com.hg.sql.Condition;
import com.hg.sql.Constraint;
import com.hg.sql.DefParam;
import com.hg.sql.DirectoryTree;
import com.hg.sql.ForeignKey;
import com.hg.sql.IndexCandidate;
import com.hg.sql.ProcedureDef;
import com.hg.sql.ProcedureDef2;
import com.hg.sql.Role;
import com.hg.sql.Schema;
import com.hg.sql.ScriptTrigger;
import com.hg.sql.SequenceDef;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlContext;
import com.hg.sql.SqlDataset;
import com.hg.sql.SynonymDef;
import com.hg.sql.Trigger;
import com.hg.sql.UniqueConstraint;
import com.hg.sql.User;
import com.hg.sql.ViewTable;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.MapUtil;
import com.hg.util.SysMgr;
import com.hg.util.ValueConverter;

import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One database of the built-in server. Its catalog lives in the XML tables of schema SYS under
 * the data path (T_USER, T_ROLE, T_USER_ROLE, T_VIEW_DATASET, T_VIEW_DATASET_FIELD, T_SEQUENCE,
 * T_RAM_DATASOURCE, COMMENT); user tables are kept in files beside them when the data path is a
 * local directory, otherwise in memory.
 */
public class DatabaseManager2 extends SqlContext {

  /**
   * dbName and the inherited name, id and location all take the constructor's name.
   */
  public String dbName;
  /**
   * dataPath is the URL as given. basePath is that URL resolved by SysMgr.getRealPath, and it is
   * the root for the SYS files and the local table files.
   */
  public String dataPath;
  public String homeUrl = "";
  public String basePath;
  public String defaultLabel = "";
  public Schema sysDb;
  /**
   * users and roles are keyed by upper-cased name, so every lookup below upper-cases its argument
   * first.
   */
  public HashMap users = new HashMap();
  public HashMap roles = new HashMap();
  public HashMap connections = new HashMap();
  /** set while load rebuilds the tables of data sources, which are already recorded */
  private boolean loading;

  /**
   * The constructor loads the whole catalog, so a failure reading the SYS tables surfaces here as
   * an HgException. A data source that fails to open does not: load logs it and goes on.
   */
  public DatabaseManager2(String name, String url) throws HgException {
    this.name = name;
    this.dbName = name;
    this.id = name;
    this.location = name;
    this.dataPath = url;
    this.basePath = SysMgr.getRealPath(url);
    load();
  }

  // ---------------------------------------------------------------- loading

  private static ArrayList fields(String[] names) {
    ArrayList list = new ArrayList();
    for (int i = 0; i < names.length; i++) {
      // Every catalog column is VARCHAR. Numbers and flags in SYS are stored as text and converted
      // when read.
      list.add(new Field(names[i], Types.VARCHAR));
    }
    return list;
  }

  private void addSysTable(String table, String[] cols) {
    // Each SYS table is the file basePath/SYS/<table>.XML. The object is not kept here; later code
    // reaches it by name through sysDb.getTable.
    new XmlDataTable(table, sysDb, FileUtils.withTrailingSlash(basePath) + "SYS/" + table + ".XML", fields(cols));
  }

  /**
   * The system views of SYS, built in code: V_<type>_SCHEMA, V_<type>_TABLE and
   * V_<type>_TABLE_COLUMN for each schema type, V_VIEW, V_VIEW_COLUMN, V_CONNECTION and CACHE_SQL.
   */
  private void addSystemViews() {
    // Ten types give 30 views. JDBC uses TableListTable and ColumnListTable in place of the
    // dataset list tables.
    String[] types = new String[] {"BIN", "EXCEL", "HTML", "JAVA", "JDBC", "RAM", "SYS", "TXT", "URL", "XML"};
    for (int i = 0; i < types.length; i++) {
      addSysView("V_" + types[i] + "_SCHEMA", new SchemaListTable(this, types[i]));
      if (types[i].equals("JDBC")) {
        addSysView("V_JDBC_TABLE", new TableListTable(this));
        addSysView("V_JDBC_TABLE_COLUMN", new ColumnListTable(this));
      } else {
        addSysView("V_" + types[i] + "_TABLE", new DatasetListTable(this, types[i]));
        addSysView("V_" + types[i] + "_TABLE_COLUMN", new DatasetColumnListTable(this, types[i]));
      }
    }
    addSysView("V_VIEW", new ViewListTable(this));
    addSysView("V_VIEW_COLUMN", new ViewColumnListTable(this));
    addSysView("V_CONNECTION", new ConnectionListTable(this));
    addSysView("CACHE_SQL", new SqlCacheTable(this));
  }

  private void addSysView(String name, ViewTable view) {
    // tableName and viewName both take the registered name. The view goes into schemaObjects
    // rather than tables, next to user views.
    view.tableName = name;
    view.viewName = name;
    view.schema = sysDb;
    sysDb.schemaObjects.put(name, view);
  }

  private RowSet sysRows(String table) throws HgException {
    // Reads all rows of a SYS table, using an empty condition.
    return sysDb.getTable(table).selectWhere(null, "", null);
  }

  private void load() throws HgException {
    // SYS is registered before anything else because every later step reads its tables through
    // sysDb.
    sysDb = new Schema("SYS");
    sysDb.type = "SYS";
    schemas.put("SYS", sysDb);
    addSysTable("T_USER", new String[] {"F_NAME", "F_PASS", "F_DS_NAME", "F_PRIVILEGES"});
    addSysTable("T_ROLE", new String[] {"F_NAME", "F_PRIVILEGES"});
    addSysTable("T_USER_ROLE", new String[] {"F_USER", "F_ROLE"});
    addSysTable("T_VIEW_DATASET", new String[] {"F_DS_NAME", "F_NAME", "F_TYPE", "F_SQL"});
    addSysTable("T_VIEW_DATASET_FIELD", new String[] {"F_DS_NAME", "F_SET_NAME", "F_NAME", "F_TYPE", "F_SEQUENCE", "F_NOTNULL", "F_ORDER"});
    addSysTable("T_SEQUENCE", new String[] {"F_DS_NAME", "F_NAME", "F_VALUE", "F_STEP"});
    addSysTable("T_RAM_DATASOURCE", new String[] {"F_NAME", "F_LOAD_TYPE", "F_URL", "F_CHARSET", "F_DRIVER", "F_USER", "F_PASS", "F_SCHEMA"});
    addSysTable("COMMENT", new String[] {"F_TYPE", "F_NAME", "F_COMMENT"});
    addSystemViews();
    // Comments and the directory tree are built only after SYS and its views exist. The directory
    // lives in SYS/DIRECTORY.XML and is shared by three inherited fields.
    comments = new CommentManager(sysDb);
    directory = new DirectoryTree(FileUtils.withTrailingSlash(basePath) + "SYS/DIRECTORY.XML");
    directories = directory;
    directoryManager = directory;

    // PUBLIC always exists after load as a memory schema, unless a data source of that name
    // replaces it just below.
    addSchema("PUBLIC");
    // Data sources load before users, sequences and tables. Their addSchema calls then reuse a
    // source of the same name instead of making a memory schema.
    RowSet rs = sysRows("T_RAM_DATASOURCE");
    for (int i = 0; i < rs.size(); i++) {
      Row r = rs.get(i);
      DataSourceConfig cfg = new DataSourceConfig();
      cfg.name = r.getString("F_NAME", "");
      cfg.loadType = r.getString("F_LOAD_TYPE", "");
      cfg.url = r.getString("F_URL", "");
      cfg.driver = r.getString("F_DRIVER", "");
      cfg.user = r.getString("F_USER", "");
      cfg.password = r.getString("F_PASS", "");
      cfg.schema = r.getString("F_SCHEMA", "");
      // A source that cannot be opened (a database that is down) is logged and left out.
      try {
        // F_CHARSET is passed separately from the config, and newSource applies it only to
        // file-based sources.
        schemas.put(cfg.name, newSource(cfg, r.getString("F_CHARSET", "")));
      } catch (HgException e) {
        Log.error("数据源" + cfg.name + "启动失败: " + e.getMessage());
      }
    }
    rs = sysRows("T_ROLE");
    for (int i = 0; i < rs.size(); i++) {
      // Role names are upper-cased on load to match the keys that getRole and findRole use.
      Role role = new Role(rs.get(i).getString("F_NAME", "").toUpperCase());
      decodePrivileges(rs.get(i).getString("F_PRIVILEGES", ""), role.privileges);
      roles.put(role.name, role);
    }
    // A DBA role always exists after load, even if T_ROLE lacks it; it is not written to T_ROLE
    // here.
    if (!roles.containsKey("DBA")) {
      roles.put("DBA", new Role("DBA"));
    }
    rs = sysRows("T_USER");
    for (int i = 0; i < rs.size(); i++) {
      Row r = rs.get(i);
      String dsName = r.getString("F_DS_NAME", "");
      // An empty F_DS_NAME is passed as null, which leaves the default schema to the User
      // constructor. A schema name that is given is upper-cased.
      User user = new User(r.getString("F_NAME", "").toUpperCase(), r.getString("F_PASS", ""),
          dsName.length() > 0 ? dsName.toUpperCase() : null);
      decodePrivileges(r.getString("F_PRIVILEGES", ""), user.privileges);
      users.put(user.name, user);
      // Each user's default schema is made to exist, as a memory schema if nothing else has that
      // name.
      addSchema(user.defaultSchema);
    }
    // Links are read after both users and roles. A row naming an unknown user or role is skipped,
    // and a repeated link is added only once.
    rs = sysRows("T_USER_ROLE");
    for (int i = 0; i < rs.size(); i++) {
      User user = (User) users.get(rs.get(i).getString("F_USER", "").toUpperCase());
      Role role = (Role) roles.get(rs.get(i).getString("F_ROLE", "").toUpperCase());
      if (user != null && role != null && !user.roles.contains(role)) {
        user.roles.add(role);
      }
    }
    rs = sysRows("T_SEQUENCE");
    for (int i = 0; i < rs.size(); i++) {
      Row r = rs.get(i);
      // A sequence's schema is created on demand. The step comes back from F_STEP (default 1) and
      // the current value from F_VALUE (default 0); the start value is not stored.
      Schema sch = addSchema(r.getString("F_DS_NAME", ""));
      SequenceDef seq = newSequence(sch, r.getString("F_NAME", ""));
      seq.step = ValueConverter.toLong(r.getString("F_STEP", "1"), 1);
      seq.value = ValueConverter.toLong(r.getString("F_VALUE", "0"), 0);
      sch.sequences.put(seq.name, seq);
    }
    // All field rows are read once and scanned for each dataset. A column belongs to a dataset
    // when both F_DS_NAME and F_SET_NAME match, and the columns keep the order in which fieldRows
    // returns them.
    RowSet fieldRows = sysRows("T_VIEW_DATASET_FIELD");
    ArrayList pending = new ArrayList();
    rs = sysRows("T_VIEW_DATASET");
    for (int i = 0; i < rs.size(); i++) {
      Row r = rs.get(i);
      String schemaName = r.getString("F_DS_NAME", "");
      String tableName = r.getString("F_NAME", "");
      Schema sch = addSchema(schemaName);
      ArrayList cols = new ArrayList();
      for (int j = 0; j < fieldRows.size(); j++) {
        Row f = fieldRows.get(j);
        if (f.getString("F_DS_NAME", "").equals(schemaName) && f.getString("F_SET_NAME", "").equals(tableName)) {
          // F_TYPE is the java.sql.Types code as text. A missing or unreadable code gives VARCHAR
          // (12).
          Field field = new Field(f.getString("F_NAME", ""), ValueConverter.toInt(f.getString("F_TYPE", ""), Types.VARCHAR));
          field.seq = f.getString("F_SEQUENCE", "");
          field.notnull = ValueConverter.toBoolean(f.getString("F_NOTNULL", "false"), false);
          cols.add(field);
        }
      }
      String type = r.getString("F_TYPE", "");
      // createProcedure records the type as "<kind> PROCEDURE". The substring drops the 10
      // characters of " PROCEDURE", so "JAVA PROCEDURE" yields the kind JAVA.
      if (type.endsWith(" PROCEDURE")) {
        // the last field, without a name, holds the return type
        Field ret = (Field) cols.remove(cols.size() - 1);
        addProcedure(sch, tableName, type.substring(0, type.length() - 10), r.getString("F_SQL", ""), cols, ret.type);
      } else if (type.equals("TRIGGER")) {
        // the one field names the table
        addTrigger(sch, tableName, ((Field) cols.get(0)).name, r.getString("F_SQL", ""));
      } else if (type.equals("VIEW")) {
        sch.schemaObjects.put(tableName, new ViewTable(tableName, sch, r.getString("F_SQL", ""), cols, "0"));
      } else if (type.length() > 0 && !type.equals("TABLE")) {
        // a table of a data source: the schema builds it, the options come back from F_SQL
        loading = true;
        // The flag is up while createTable runs because the schema calls back into recordDataset,
        // which must not insert a second T_VIEW_DATASET row for a table already recorded. finally
        // clears the flag even when creation fails.
        try {
          sch.createTable(this, tableName, cols);
        } finally {
          loading = false;
        }
        HashMap options = new HashMap();
        // Table options are stored in F_SQL in the same KEY=value-per-line form as privileges, so
        // decodePrivileges reads them back.
        decodePrivileges(r.getString("F_SQL", ""), options);
        applyOptions(sch.getDataset(tableName), options);
      } else {
        // A plain table, or one with no F_TYPE, is rebuilt as a file or memory table. Its F_SQL,
        // when present, is the column definition text kept by createTable and is parsed for
        // constraints afterwards.
        newTable(sch, tableName, cols);
        if (r.getString("F_SQL", "").length() > 0) {
          pending.add(new Object[] {sch, tableName, r.getString("F_SQL", "")});
        }
      }
    }
    // constraints last, when every parent table is there
    for (int i = 0; i < pending.size(); i++) {
      Object[] p = (Object[]) pending.get(i);
      Schema sch = (Schema) p[0];
      SqlDataset table = sch.getDataset((String) p[1]);
      // Constraints are parsed from the stored column text, using the table's own name and fields,
      // and then attached.
      attachConstraints(sch, table, Constraint.parseDefinitions((String) p[2], table.tableName, table.fields));
    }
  }

  /**
   * A line with no '=', or one starting with '=', is skipped. The value is everything after the
   * first '=', so "SELECT=A=1" maps SELECT to "A=1". A later line with the same code replaces an
   * earlier one.
   */
  private static void decodePrivileges(String text, HashMap privileges) {
    // One "CODE=condition" per line.
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++) {
      int n = lines[i].indexOf("=");
      if (n > 0) {
        privileges.put(lines[i].substring(0, n), lines[i].substring(n + 1));
      }
    }
  }

  /**
   * Reverses decodePrivileges, in the map's iteration order; an empty map gives "". A value
   * containing a newline would read back as two lines, which is why createTable flattens option
   * values.
   */
  private static String encodePrivileges(HashMap privileges) {
    StringBuffer sb = new StringBuffer();
    Iterator it = privileges.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append(key).append("=").append(privileges.get(key));
    }
    return sb.toString();
  }

  private Schema addSchema(String schemaName) {
    // Only a missing name creates a schema, and it is always a memory RamDataSource. An existing
    // schema of any kind is returned as it is, and an empty name is registered like any other.
    Schema sch = (Schema) schemas.get(schemaName);
    if (sch == null) {
      sch = new RamDataSource(schemaName);
      schemas.put(schemaName, sch);
    }
    return sch;
  }

  /**
   * Builds the schema of a data source from its definition (TYPE of CREATE SCHEMA, kept in
   * F_LOAD_TYPE of T_RAM_DATASOURCE): RAM tables in memory or under the data path; XML, EXCEL,
   * TEXT, HTML, URL and BIN tables in files under the URL (a folder or a web address); JAVA tables
   * read from JDataSet classes; JDBC the tables of another database.
   */
  private Schema newSource(DataSourceConfig cfg, String charset) throws HgException {
    // A missing or empty load type means RAM. Other types are upper-cased, so "xml" works.
    String kind = cfg.loadType == null || cfg.loadType.length() == 0 ? "RAM" : cfg.loadType.toUpperCase();
    FileProc proc;
    // RAM, JDBC and JAVA sources return early, so the charset set at the end applies only to the
    // file-based kinds.
    if (kind.equals("RAM")) {
      return new RamDataSource(cfg.name);
    } else if (kind.equals("JDBC")) {
      try {
        if (cfg.driver.length() > 0) {
          // The driver class is loaded only when one is named. Any failure in loading or
          // connecting becomes an HgException carrying the URL, which load logs and createSchema
          // passes on.
          Class.forName(cfg.driver);
        }
        return new JdbcConnection(cfg.name, DriverManager.getConnection(cfg.url, cfg.user, cfg.password));
      } catch (Exception e) {
        throw new HgException("连接数据库" + cfg.url + "失败: " + e.getMessage(), e);
      }
    } else if (kind.equals("JAVA")) {
      return new JavaProc(cfg.name);
    } else if (kind.equals("XML")) {
      proc = new XmlDataSet(cfg.name, cfg.url, this);
    } else if (kind.equals("EXCEL")) {
      proc = new ExcelDataSet(cfg.name, cfg.url, this);
    } else if (kind.equals("HTML")) {
      proc = new HtmlTable(cfg.name, cfg.url, this);
    } else if (kind.equals("BIN")) {
      proc = new BinProc(cfg.name, cfg.url, this);
    } else if (kind.equals("TEXT") || kind.equals("URL")) {
      proc = new FileProc(cfg.name, cfg.url, this);
      // text sources take the type name of their system views (V_TXT_SCHEMA...)
      proc.type = kind.equals("TEXT") ? "TXT" : kind;
    } else {
      // An unknown type throws before anything is registered.
      throw new HgException("不支持的数据源类型" + kind);
    }
    proc.charset = charset;
    return proc;
  }

  /**
   * Table options of CREATE TABLE on a data source: URL (the file, relative to the schema's URL)
   * and CHARSET of file tables; FIELD_SEP and ROW_SEP of text files (\t, \n written as such);
   * SHEET_INDEX, BEGIN_ROW and BEGIN_COLUMN of Excel sheets; ROW_XPATH (the row nodes) and SOURCE
   * (per column, comma separated: a child path, "@attr" or "path/@attr") of HTML and URL pages;
   * CLASS and INIT of Java tables.
   */
  private static void applyOptions(SqlDataset table, HashMap options) {
    // The FileTable test stands apart from the chain below, so a file-type table can take URL and
    // CHARSET as well as its own options. Each option missing from the map keeps the table's
    // current value.
    if (table instanceof FileTable) {
      FileTable ft = (FileTable) table;
      ft.fileName = MapUtil.getString(options, "URL", ft.fileName);
      ft.charset = MapUtil.getString(options, "CHARSET", ft.charset);
    }
    if (table instanceof TextDataSet) {
      TextDataSet t = (TextDataSet) table;
      t.fieldSeparator = TextDataSet.unescape(MapUtil.getString(options, "FIELD_SEP", t.fieldSeparator));
      t.recordSeparator = TextDataSet.unescape(MapUtil.getString(options, "ROW_SEP", t.recordSeparator));
    } else if (table instanceof ExcelTable) {
      ExcelTable t = (ExcelTable) table;
      // A missing option arrives as "", which toInt cannot read, so the current value acts as the
      // default.
      t.sheetIndex = ValueConverter.toInt(MapUtil.getString(options, "SHEET_INDEX", ""), t.sheetIndex);
      t.beginRow = ValueConverter.toInt(MapUtil.getString(options, "BEGIN_ROW", ""), t.beginRow);
      t.beginColumn = ValueConverter.toInt(MapUtil.getString(options, "BEGIN_COLUMN", ""), t.beginColumn);
    } else if (table instanceof XmlWebDataSet) {
      XmlWebDataSet t = (XmlWebDataSet) table;
      t.rowPath = MapUtil.getString(options, "ROW_XPATH", t.rowPath);
      // SOURCE entries match fields by position: the third entry goes to the third field. Blank
      // entries leave a field as it is, and entries beyond the last field are ignored.
      String[] sources = MapUtil.getString(options, "SOURCE", "").split(",");
      for (int i = 0; i < sources.length && i < t.fields.size(); i++) {
        if (sources[i].trim().length() > 0) {
          ((MappedField) t.fields.get(i)).setSource(sources[i].trim());
        }
      }
    } else if (table instanceof JavaTable) {
      JavaTable t = (JavaTable) table;
      // Unlike the other options, CLASS is read without a default, so leaving it out sets
      // className to null.
      t.className = (String) options.get("CLASS");
      t.init = MapUtil.getString(options, "INIT", t.init);
    }
  }

  private boolean isLocal() {
    // An empty data path always means memory tables, whatever basePath resolves to.
    return dataPath.length() > 0 && FileUtils.isLocalPath(basePath);
  }

  /**
   * Builds the storage of a table: a file table under the data path, or a memory table.
   */
  private SqlDataset newTable(Schema sch, String tableName, ArrayList cols) {
    // File tables live at basePath/<schema>/<table>, one per table, with no extension added here.
    if (isLocal()) {
      return new TempTable(tableName, sch,
          FileUtils.withTrailingSlash(basePath) + sch.name + "/" + tableName, cols);
    }
    return new RamTable(tableName, sch, cols);
  }

  private SequenceDef newSequence(Schema sch, String seqName) {
    // Each change to the sequence is written through at once to its T_SEQUENCE row, matched by
    // schema and name. Only F_VALUE is updated; the step stays as recorded.
    return new SequenceDef(sch, seqName, new SequenceDef.Listener() {
      public void changed(SequenceDef seq) throws HgException {
        HashMap values = new HashMap();
        values.put("F_VALUE", String.valueOf(seq.value));
        sysDb.getTable("T_SEQUENCE").updateRows(null, values, sysWhere("F_DS_NAME", seq.schema.name, "F_NAME", seq.name));
      }
    });
  }

  /** column, value pairs, all to match */
  private static Condition sysWhere(String... pairs) {
    StringBuffer sb = new StringBuffer();
    // Pairs are joined with AND and single quotes are doubled, so ("F_NAME", "O'K") gives
    // F_NAME='O''K'. A trailing element without a partner is ignored.
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      sb.append(i > 0 ? " AND " : "").append(pairs[i]).append("='").append(pairs[i + 1].replace("'", "''")).append("'");
    }
    return new Condition(null, sb.toString());
  }

  private void sysInsert(String table, String[] pairs) throws HgException {
    HashMap values = new HashMap();
    // Name/value pairs become one row; a repeated name keeps its last value.
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      values.put(pairs[i], pairs[i + 1]);
    }
    sysDb.getTable(table).insertRow(null, values);
  }

  // ---------------------------------------------------------------- sessions

  public SqlConnection login(String user, String password) throws HgException {
    // User names match regardless of case, but passwords must match exactly. An unknown user and a
    // wrong password give the same error.
    User u = (User) users.get(user.toUpperCase());
    if (u == null || !u.password.equals(password)) {
      throw new HgException("用户名或口令错误");
    }
    SqlConnection conn = new SqlConnection(this, u);
    // Each connection is kept in the inherited sessions map under its connId, and V_CONNECTION
    // lists that map.
    sessions.put(conn.connId, conn);
    return conn;
  }

  public Schema getSchema(String schemaName) throws HgException {
    return super.getSchema(schemaName);
  }

  public User getUser(String userName) throws HgException {
    // Returns null for an unknown user; findUser is the form that throws.
    return (User) users.get(userName.toUpperCase());
  }

  public Role getRole(String roleName) throws HgException {
    return (Role) roles.get(roleName.toUpperCase());
  }

  public User findUser(String userName) throws HgException {
    User u = getUser(userName);
    if (u == null) {
      throw new HgException("用户" + userName + "不存在");
    }
    return u;
  }

  public Role findRole(String roleName) throws HgException {
    Role r = getRole(roleName);
    if (r == null) {
      throw new HgException("角色" + roleName + "不存在");
    }
    return r;
  }

  // ---------------------------------------------------------------- schemas, users, roles

  public void createSchema(String schemaName, HashMap options) throws HgException {
    // Schema names are taken as given, not upper-cased like user and role names.
    if (schemas.containsKey(schemaName)) {
      throw new HgException("模式" + schemaName + "已经存在");
    }
    DataSourceConfig cfg = new DataSourceConfig();
    cfg.name = schemaName;
    // Option values arrive quoted and are unquoted here. TYPE defaults to RAM.
    cfg.loadType = ArgSplitter.unquote(MapUtil.getString(options, "TYPE", "RAM")).toUpperCase();
    cfg.url = ArgSplitter.unquote(MapUtil.getString(options, "URL", ""));
    cfg.driver = ArgSplitter.unquote(MapUtil.getString(options, "DRIVER", ""));
    cfg.user = ArgSplitter.unquote(MapUtil.getString(options, "USER", ""));
    cfg.password = ArgSplitter.unquote(MapUtil.getString(options, "PASSWORD", ""));
    cfg.schema = ArgSplitter.unquote(MapUtil.getString(options, "SCHEMA", ""));
    String charset = ArgSplitter.unquote(MapUtil.getString(options, "CHARSET", ""));
    // The source is opened before anything is recorded, so a failing source leaves neither a
    // schema nor a T_RAM_DATASOURCE row.
    schemas.put(schemaName, newSource(cfg, charset));
    HashMap row = cfg.toMap();
    row.put("F_CHARSET", charset);
    sysDb.getTable("T_RAM_DATASOURCE").insertRow(null, row);
  }

  public void alterSchema(String schemaName, HashMap options) throws HgException {
    Schema sch = getSchema(schemaName);
    // Only READONLY changes, and only in memory; nothing is written to SYS.
    sch.readOnly = MapUtil.getBoolean(options, "READONLY", sch.readOnly);
  }

  public void dropSchema(String schemaName, boolean fully) throws HgException {
    Schema sch = getSchema(schemaName);
    // Keys are copied to arrays first because each drop method removes its entry from the same map
    // while the loop runs.
    Object[] names = sch.tables.keySet().toArray();
    for (int i = 0; i < names.length; i++) {
      dropTable(schemaName, (String) names[i], fully);
    }
    names = sch.schemaObjects.keySet().toArray();
    for (int i = 0; i < names.length; i++) {
      dropView(schemaName, (String) names[i]);
    }
    names = sch.sequences.keySet().toArray();
    for (int i = 0; i < names.length; i++) {
      dropSequence(schemaName, (String) names[i]);
    }
    names = sch.procedures.keySet().toArray();
    for (int i = 0; i < names.length; i++) {
      dropProcedure(schemaName, (String) names[i]);
    }
    // The schema's data-source row and map entry go last, after all its objects have been dropped.
    sysDb.getTable("T_RAM_DATASOURCE").deleteRows(null, sysWhere("F_NAME", schemaName));
    schemas.remove(schemaName);
  }

  public void createUser(String userName, HashMap options) throws HgException {
    userName = userName.toUpperCase();
    if (users.containsKey(userName)) {
      throw new HgException("用户" + userName + "已经存在");
    }
    // PASSWORD wins over IDENTIFIED, and with neither the password is empty. The schema defaults
    // to the user name and is created as a memory schema if missing.
    String password = ArgSplitter.unquote(MapUtil.getString(options, "PASSWORD", MapUtil.getString(options, "IDENTIFIED", "")));
    String schemaName = MapUtil.getString(options, "SCHEMA", userName);
    User u = new User(userName, password, schemaName);
    users.put(userName, u);
    addSchema(schemaName);
    sysInsert("T_USER", new String[] {"F_NAME", userName, "F_PASS", password, "F_DS_NAME", schemaName, "F_PRIVILEGES", ""});
  }

  public void alterUser(String userName, HashMap options) throws HgException {
    User u = findUser(userName);
    // Options left out keep the current password and schema. The new schema is made to exist
    // before the row is saved.
    u.password = ArgSplitter.unquote(MapUtil.getString(options, "PASSWORD", MapUtil.getString(options, "IDENTIFIED", u.password)));
    u.defaultSchema = MapUtil.getString(options, "SCHEMA", u.defaultSchema);
    addSchema(u.defaultSchema);
    saveUser(u);
  }

  /**
   * saveUser and saveRole rewrite the stored row from memory, with privileges encoded one per
   * line.
   */
  private void saveUser(User u) throws HgException {
    HashMap values = new HashMap();
    values.put("F_PASS", u.password);
    values.put("F_DS_NAME", u.defaultSchema);
    values.put("F_PRIVILEGES", encodePrivileges(u.privileges));
    sysDb.getTable("T_USER").updateRows(null, values, sysWhere("F_NAME", u.name));
  }

  private void saveRole(Role r) throws HgException {
    HashMap values = new HashMap();
    values.put("F_PRIVILEGES", encodePrivileges(r.privileges));
    sysDb.getTable("T_ROLE").updateRows(null, values, sysWhere("F_NAME", r.name));
  }

  public void dropUser(String userName) throws HgException {
    User u = findUser(userName);
    // The user's role links go too, but its schema and any open connections are left as they are.
    users.remove(u.name);
    sysDb.getTable("T_USER").deleteRows(null, sysWhere("F_NAME", u.name));
    sysDb.getTable("T_USER_ROLE").deleteRows(null, sysWhere("F_USER", u.name));
  }

  public void createRole(String roleName) throws HgException {
    // Role names are upper-cased, so creating role a after role A fails as a duplicate.
    roleName = roleName.toUpperCase();
    if (roles.containsKey(roleName)) {
      throw new HgException("角色" + roleName + "已经存在");
    }
    roles.put(roleName, new Role(roleName));
    sysInsert("T_ROLE", new String[] {"F_NAME", roleName, "F_PRIVILEGES", ""});
  }

  public void dropRole(String roleName) throws HgException {
    Role r = findRole(roleName);
    roles.remove(r.name);
    // Every user loses the role in memory before the T_ROLE row and the link rows are deleted.
    Iterator it = users.values().iterator();
    while (it.hasNext()) {
      ((User) it.next()).roles.remove(r);
    }
    sysDb.getTable("T_ROLE").deleteRows(null, sysWhere("F_NAME", r.name));
    sysDb.getTable("T_USER_ROLE").deleteRows(null, sysWhere("F_ROLE", r.name));
  }

  public void grantRoles(String[] userNames, String[] roleNames) throws HgException {
    // An unknown user or role throws partway through, and pairs handled before that stay granted
    // and recorded. A link the user already holds is skipped, so no duplicate T_USER_ROLE row is
    // written.
    for (int i = 0; i < userNames.length; i++) {
      User u = findUser(userNames[i]);
      for (int j = 0; j < roleNames.length; j++) {
        Role r = findRole(roleNames[j]);
        if (!u.roles.contains(r)) {
          u.roles.add(r);
          sysInsert("T_USER_ROLE", new String[] {"F_USER", u.name, "F_ROLE", r.name});
        }
      }
    }
  }

  private static void grant(HashMap privileges, String rights, String condition, boolean append) {
    // rights is a comma list whose codes are trimmed and upper-cased. With append and an old
    // condition A=1, granting B=2 stores (A=1) OR (B=2). An empty or missing old condition is
    // simply replaced.
    String[] codes = rights.split(",");
    for (int i = 0; i < codes.length; i++) {
      String code = codes[i].trim().toUpperCase();
      String old = (String) privileges.get(code);
      // APPEND widens an existing grant; otherwise the new condition replaces it.
      if (append && old != null && old.length() > 0) {
        privileges.put(code, "(" + old + ") OR (" + condition + ")");
      } else {
        privileges.put(code, condition);
      }
    }
  }

  /**
   * Each role is saved right after its change, so a later unknown role leaves the earlier ones
   * changed.
   */
  public void grantRights(String[] roleNames, String rights, String condition, boolean append) throws HgException {
    for (int i = 0; i < roleNames.length; i++) {
      Role r = findRole(roleNames[i]);
      grant(r.privileges, rights, condition, append);
      saveRole(r);
    }
  }

  public void grantRightsToUsers(String[] userNames, String rights, String condition, boolean append) throws HgException {
    for (int i = 0; i < userNames.length; i++) {
      User u = findUser(userNames[i]);
      grant(u.privileges, rights, condition, append);
      saveUser(u);
    }
  }

  public void revokeRolesFromUsers(String[] userNames, String[] roleNames) throws HgException {
    for (int i = 0; i < userNames.length; i++) {
      User u = findUser(userNames[i]);
      for (int j = 0; j < roleNames.length; j++) {
        Role r = findRole(roleNames[j]);
        u.roles.remove(r);
        sysDb.getTable("T_USER_ROLE").deleteRows(null, sysWhere("F_USER", u.name, "F_ROLE", r.name));
      }
    }
  }

  public void revokePrivilegesFromRoles(String[] roleNames, String[] privileges) throws HgException {
    for (int i = 0; i < roleNames.length; i++) {
      Role r = findRole(roleNames[i]);
      for (int j = 0; j < privileges.length; j++) {
        // Codes are upper-cased to match how grant stores them; a code that is not held is
        // ignored.
        r.privileges.remove(privileges[j].toUpperCase());
      }
      saveRole(r);
    }
  }

  public void revokePrivilegesFromUsers(String[] userNames, String[] privileges) throws HgException {
    for (int i = 0; i < userNames.length; i++) {
      User u = findUser(userNames[i]);
      for (int j = 0; j < privileges.length; j++) {
        u.privileges.remove(privileges[j].toUpperCase());
      }
      saveUser(u);
    }
  }

  // ---------------------------------------------------------------- tables

  private void recordFields(String schemaName, String tableName, ArrayList cols) throws HgException {
    // All field rows of the dataset are deleted and rewritten, with F_ORDER set to each column's
    // index. Callers therefore pass the full column list, not only the changed columns.
    sysDb.getTable("T_VIEW_DATASET_FIELD").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_SET_NAME", tableName));
    for (int i = 0; i < cols.size(); i++) {
      Field f = (Field) cols.get(i);
      sysInsert("T_VIEW_DATASET_FIELD", new String[] {"F_DS_NAME", schemaName, "F_SET_NAME", tableName,
          "F_NAME", f.name, "F_TYPE", String.valueOf(f.type), "F_SEQUENCE", f.seq != null ? f.seq : "",
          "F_NOTNULL", String.valueOf(f.notnull), "F_ORDER", String.valueOf(i)});
    }
  }

  private void recordDataset(String schemaName, String tableName, String type, String sql, ArrayList cols)
      throws HgException {
    // While load rebuilds a data-source table, the schema's callback lands here. Returning early
    // keeps the existing catalog rows from being duplicated.
    if (loading) {
      return;
    }
    sysInsert("T_VIEW_DATASET", new String[] {"F_DS_NAME", schemaName, "F_NAME", tableName, "F_TYPE", type, "F_SQL", sql});
    recordFields(schemaName, tableName, cols);
  }

  public void createTable(String schemaName, String tableName, ArrayList columns, HashMap options) throws HgException {
    Schema sch = getSchema(schemaName);
    // A name already taken by a table or by any schema object, view or system view, is refused.
    if (sch.tables.containsKey(tableName) || sch.schemaObjects.containsKey(tableName)) {
      throw new HgException("表" + schemaName + "." + tableName + "已经存在");
    }
    // With COLUMNS on a JDBC schema, the statement runs in the other database and nothing is
    // recorded in SYS.
    if (sch instanceof JdbcConnection && options.get("COLUMNS") != null) {
      // made in the database itself, with the columns as written; the schema finds it there
      ((JdbcConnection) sch).execute(null, "CREATE TABLE " + tableName + " (" + options.get("COLUMNS") + ")");
      return;
    }
    // The schema builds the table and calls back one of the create...Dataset methods below. That
    // callback inserts the T_VIEW_DATASET row that the updates here then fill in.
    sch.createTable(this, tableName, columns);
    if (!(sch instanceof RamDataSource) && sch.tables.get(tableName) != null) {
      // a table of a data source: its options go to the table and into F_SQL
      HashMap tableOptions = new HashMap();
      Iterator it = options.keySet().iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        if (!key.equals("COLUMNS")) {
          // Values are unquoted and newlines flattened to spaces, so each option stays on one line
          // of the F_SQL text that load decodes.
          tableOptions.put(key, ArgSplitter.unquote(String.valueOf(options.get(key))).replace('\n', ' '));
        }
      }
      applyOptions(sch.getDataset(tableName), tableOptions);
      HashMap values = new HashMap();
      values.put("F_SQL", encodePrivileges(tableOptions));
      sysDb.getTable("T_VIEW_DATASET").updateRows(null, values, sysWhere("F_DS_NAME", schemaName, "F_NAME", tableName));
      return;
    }
    // CreateStatement attaches the constraints; the column text is kept so load attaches them again
    String defs = MapUtil.getString(options, "COLUMNS", "");
    // For a memory table, F_SQL keeps the raw column definitions, and load parses them again with
    // Constraint.parseDefinitions.
    if (defs.length() > 0) {
      HashMap values = new HashMap();
      values.put("F_SQL", defs);
      sysDb.getTable("T_VIEW_DATASET").updateRows(null, values, sysWhere("F_DS_NAME", schemaName, "F_NAME", tableName));
    }
  }

  /**
   * Hangs constraints read back from SYS on a loaded table; a foreign key is also registered as a
   * rule of its parent table, and without a parent column list refers to the parent's first unique
   * key.
   */
  private void attachConstraints(Schema sch, SqlDataset table, ArrayList constraints) throws HgException {
    for (int i = 0; i < constraints.size(); i++) {
      Object c = constraints.get(i);
      if (c instanceof UniqueConstraint) {
        ((UniqueConstraint) c).table = table;
        // A unique constraint is added after it is pointed at its table. The first one added is
        // the key that a later foreign key without columns falls back on.
        table.uniqueConstraints.add(c);
      } else if (c instanceof CheckConstraint) {
        table.checkConstraints.add(c);
      } else if (c instanceof ForeignKey) {
        ForeignKey fk = (ForeignKey) c;
        // An unqualified reference resolves in the child table's own schema.
        String parentSchema = ArgSplitter.schemaPart(fk.refTable);
        fk.parentTable = getSchema(parentSchema.length() > 0 ? parentSchema : sch.name)
            .getDataset(ArgSplitter.namePart(fk.refTable));
        fk.childTable = table;
        if (fk.localColumns == null) {
          fk.localColumns = fk.parentTable.uniqueConstraints.size() > 0
              ? ((UniqueConstraint) fk.parentTable.uniqueConstraints.get(0)).keyColumns : fk.refColumns;
        }
        table.foreignKeys.add(fk);
        // The key is added both to the child's foreignKeys and to the parent's rules; dropTable
        // later removes it from the parent.
        fk.parentTable.rules.add(fk);
      }
    }
  }

  /**
   * Called by RamDataSource.createTable once the memory table exists: a database with a local
   * data path swaps it for a file table, and the definition is recorded in SYS.
   */
  public void createRamDataset(String tableName, String schemaName, ArrayList fields) throws HgException {
    // The table is recorded as type TABLE with an empty F_SQL, which createTable may then fill
    // with the column text.
    Schema sch = getSchema(schemaName);
    if (isLocal()) {
      newTable(sch, tableName, fields);
    }
    recordDataset(schemaName, tableName, "TABLE", "", fields);
  }

  public void createXmlDatasetDefault(String tableName, Schema schema, ArrayList fields) throws HgException {
    // These callbacks record a data-source table under its type name. load's data-source branch
    // picks up any type other than TABLE, VIEW, TRIGGER or a procedure.
    recordDataset(schema.name, tableName, "XML", "", fields);
  }

  public void createExcelDatasetDefault(String tableName, Schema schema, ArrayList fields) throws HgException {
    recordDataset(schema.name, tableName, "EXCEL", "", fields);
  }

  public void createJavaDataset(String tableName, String schemaName, ArrayList fields, HashMap headers) throws HgException {
    recordDataset(schemaName, tableName, "JAVA", "", fields);
  }

  public void createFileDataset(String tableName, Schema schema, ArrayList fields) throws HgException {
    // The schema's own type is used, for example TXT or URL for text sources.
    recordDataset(schema.name, tableName, schema.type, "", fields);
  }

  public void global(String tableName, String schemaName, ArrayList fields, HashMap headers) throws HgException {
    // Records the table with type BIN.
    recordDataset(schemaName, tableName, "BIN", "", fields);
  }

  public void dropTable(String schemaName, String tableName, boolean fully) throws HgException {
    Schema sch = getSchema(schemaName);
    SqlDataset table = sch.getDataset(tableName);
    // The table leaves the schema first. Its foreign keys are then taken off their parents' rules,
    // and its triggers' SYS rows are deleted.
    sch.tables.remove(tableName);
    for (int i = 0; i < table.foreignKeys.size(); i++) {
      ((ForeignKey) table.foreignKeys.get(i)).parentTable.rules.remove(table.foreignKeys.get(i));
    }
    for (int i = 0; i < table.triggers.size(); i++) {
      forgetTrigger(schemaName, (Trigger) table.triggers.get(i));
    }
    sysDb.getTable("T_VIEW_DATASET").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_NAME", tableName));
    sysDb.getTable("T_VIEW_DATASET_FIELD").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_SET_NAME", tableName));
    // initialize drops the stored rows of a file table.
    table.initialize();
  }

  public void reloadTable(String schemaName, String tableName) throws HgException {
    // Only the cached rows are dropped; the definition and the SYS rows stay.
    getSchema(schemaName).getDataset(tableName).invalidateCache();
  }

  public void setTableOptions(String schemaName, String tableName, HashMap options) throws HgException {
    SqlDataset table = getSchema(schemaName).getDataset(tableName);
    // Both options change only the in-memory table and are not recorded.
    table.readOnly = MapUtil.getBoolean(options, "READONLY", table.readOnly);
    table.description = MapUtil.getString(options, "DESCRIPTION", table.description);
  }

  public void addColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
    SqlDataset table = getSchema(schemaName).getDataset(tableName);
    table.addFields(columns);
    // The whole field list is rewritten after the change.
    recordFields(schemaName, tableName, table.fields);
  }

  public void dropColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
    SqlDataset table = getSchema(schemaName).getDataset(tableName);
    table.dropFields(columns);
    recordFields(schemaName, tableName, table.fields);
  }

  public void modifyColumns(String schemaName, String tableName, ArrayList columns) throws HgException {
    SqlDataset table = getSchema(schemaName).getDataset(tableName);
    for (int i = 0; i < columns.size(); i++) {
      Field f = (Field) columns.get(i);
      for (int j = 0; j < table.fields.size(); j++) {
        Field old = (Field) table.fields.get(j);
        // Columns match by exact, case-sensitive name, and unmatched names are ignored. Type,
        // not-null and sequence are copied onto the existing Field, and the cache is invalidated
        // before the new definitions are recorded.
        if (old.name.equals(f.name)) {
          old.type = f.type;
          old.notnull = f.notnull;
          old.seq = f.seq;
        }
      }
    }
    table.invalidateCache();
    recordFields(schemaName, tableName, table.fields);
  }

  public void addSystemColumns(SqlDataset table, ArrayList columns) throws HgException {
    // System columns change the table only; unlike addColumns, nothing is written to SYS.
    table.addFields(columns);
  }

  public void dropSystemColumns(SqlDataset table, ArrayList columns) throws HgException {
    table.dropFields(columns);
  }

  public void setConstraintsEnabled(SqlDataset table, String[] constraintNames, boolean enabled) throws HgException {
    ArrayList all = new ArrayList();
    all.addAll(table.uniqueConstraints);
    all.addAll(table.foreignKeys);
    all.addAll(table.checkConstraints);
    for (int i = 0; i < all.size(); i++) {
      Constraint c = (Constraint) all.get(i);
      for (int j = 0; j < constraintNames.length; j++) {
        // Names are trimmed and matched ignoring case across unique, foreign-key and check
        // constraints. The change is in memory only, and unknown names are ignored.
        if (c.name.equalsIgnoreCase(constraintNames[j].trim())) {
          c.enabled = enabled;
        }
      }
    }
  }

  // ---------------------------------------------------------------- views, sequences, synonyms

  public void createView(String schemaName, String viewName, ArrayList columns, HashMap options) throws HgException {
    Schema sch = getSchema(schemaName);
    String sql = MapUtil.getString(options, "SQL", "");
    // The view replaces any schema object of the same name in memory and is recorded with its SQL
    // and columns.
    sch.schemaObjects.put(viewName, new ViewTable(viewName, sch, sql, columns, "0"));
    recordDataset(schemaName, viewName, "VIEW", sql, columns);
  }

  public void alterView(String schemaName, String viewName, HashMap options) throws HgException {
    ViewTable view = getSchema(schemaName).getView(viewName);
    // Only the SQL can change; the column list stays as created.
    if (options.get("SQL") != null) {
      view.sql = (String) options.get("SQL");
      HashMap values = new HashMap();
      values.put("F_SQL", view.sql);
      sysDb.getTable("T_VIEW_DATASET").updateRows(null, values, sysWhere("F_DS_NAME", schemaName, "F_NAME", viewName));
    }
  }

  public void dropView(String schemaName, String viewName) throws HgException {
    Schema sch = getSchema(schemaName);
    sch.getView(viewName);
    sch.schemaObjects.remove(viewName);
    // Views keep rows in both catalog tables, so both are cleared.
    sysDb.getTable("T_VIEW_DATASET").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_NAME", viewName));
    sysDb.getTable("T_VIEW_DATASET_FIELD").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_SET_NAME", viewName));
  }

  public void createSequence(String schemaName, String sequenceName, HashMap options) throws HgException {
    Schema sch = getSchema(schemaName);
    if (sch.sequences.containsKey(sequenceName)) {
      throw new HgException("序列" + schemaName + "." + sequenceName + "已经存在");
    }
    SequenceDef seq = newSequence(sch, sequenceName);
    seq.step = ValueConverter.toLong(MapUtil.getString(options, "INCREMENT", "1"), 1);
    seq.start = ValueConverter.toLong(MapUtil.getString(options, "START", "1"), 1);
    // The stored value sits one step below the start: START 10 with INCREMENT 5 stores 5. Both
    // options default to 1, which gives a stored 0.
    seq.value = seq.start - seq.step;
    sch.sequences.put(sequenceName, seq);
    sysInsert("T_SEQUENCE", new String[] {"F_DS_NAME", schemaName, "F_NAME", sequenceName,
        "F_VALUE", String.valueOf(seq.value), "F_STEP", String.valueOf(seq.step)});
  }

  public void dropSequence(String schemaName, String sequenceName) throws HgException {
    Schema sch = getSchema(schemaName);
    sch.getSequence(sequenceName);
    sch.sequences.remove(sequenceName);
    sysDb.getTable("T_SEQUENCE").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_NAME", sequenceName));
  }

  public void createSynonym(String schemaName, SynonymDef synonym) throws HgException {
    // Synonyms live in memory only. None is written to SYS, so none comes back on load.
    getSchema(schemaName).synonyms.put(synonym.synonymName, synonym);
  }

  public void dropSynonym(String schemaName, String synonymName) throws HgException {
    Schema sch = getSchema(schemaName);
    sch.getSynonym(synonymName);
    sch.synonyms.remove(synonymName);
  }

  // ---------------------------------------------------------------- procedures

  /**
   * params are the Fields of the parameter list, options TYPE (SQL or JAVA), SOURCE (body or class
   * name) and RETURN (type code). Recorded in T_VIEW_DATASET as type "<kind> PROCEDURE" with the
   * source, the parameters and then an unnamed field of the return type in T_VIEW_DATASET_FIELD.
   */
  public void createProcedure(String schemaName, String procedureName, ArrayList params, HashMap options) throws HgException {
    Schema sch = getSchema(schemaName);
    if (sch.procedures.containsKey(procedureName)) {
      throw new HgException("过程" + schemaName + "." + procedureName + "已经存在");
    }
    String kind = MapUtil.getString(options, "TYPE", "SQL");
    String source = MapUtil.getString(options, "SOURCE", "");
    // RETURN is a java.sql.Types code, default 12 (VARCHAR); an unreadable code also gives 12.
    int returnType = ValueConverter.toInt(MapUtil.getString(options, "RETURN", "12"), 12);
    ArrayList cols = new ArrayList();
    if (params != null) {
      cols.addAll(params);
    }
    // The procedure is built from the parameters alone. The unnamed return field is appended only
    // for recording, and load strips it off again.
    addProcedure(sch, procedureName, kind, source, cols, returnType);
    cols.add(new Field("", returnType));
    recordDataset(schemaName, procedureName, kind + " PROCEDURE", source, cols);
  }

  private void addProcedure(Schema sch, String procedureName, String kind, String source, ArrayList params, int returnType) {
    // ProcedureDef2 carries the definition, and each parameter Field becomes a DefParam of its
    // name and type. The schema stores the ProcedureDef that wraps them.
    ProcedureDef2 x = new ProcedureDef2();
    x.schemaName = sch.name;
    x.name = procedureName;
    x.kind = kind;
    x.implementation = source;
    x.returnType = returnType;
    ArrayList defs = new ArrayList();
    for (int i = 0; i < params.size(); i++) {
      Field f = (Field) params.get(i);
      defs.add(new DefParam(f.name, f.type));
    }
    sch.procedures.put(procedureName, new ProcedureDef(sch, x, defs));
  }

  public void dropProcedure(String schemaName, String procedureName) throws HgException {
    Schema sch = getSchema(schemaName);
    sch.getProcedure(procedureName);
    sch.procedures.remove(procedureName);
    sysDb.getTable("T_VIEW_DATASET").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_NAME", procedureName));
    sysDb.getTable("T_VIEW_DATASET_FIELD").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_SET_NAME", procedureName));
  }

  // ---------------------------------------------------------------- triggers, indexes

  /**
   * Recorded in T_VIEW_DATASET as type TRIGGER with the source, and its table as the one field in
   * T_VIEW_DATASET_FIELD.
   */
  public void createTrigger(String schemaName, String triggerName, HashMap options) throws HgException {
    // SOURCE takes precedence over SQL, and FOR names the table.
    String source = MapUtil.getString(options, "SOURCE", MapUtil.getString(options, "SQL", ""));
    String tableName = addTrigger(getSchema(schemaName), triggerName, MapUtil.getString(options, "FOR", ""), source);
    // The name stored is the dataset's own tableName, which load reads back as the trigger's one
    // field.
    recordDataset(schemaName, triggerName, "TRIGGER", source, fields(new String[] {tableName}));
  }

  private String addTrigger(Schema sch, String triggerName, String tableName, String source) throws HgException {
    SqlDataset table = sch.getDataset(tableName);
    // The trigger is added to its table's trigger list with its schema and table names set.
    Trigger trigger = new ScriptTrigger(source, triggerName);
    trigger.schema = sch.name;
    trigger.table = table.tableName;
    table.triggers.add(trigger);
    return table.tableName;
  }

  public void dropTrigger(String schemaName, String triggerName) throws HgException {
    Schema sch = getSchema(schemaName);
    Trigger trigger = sch.getTrigger(triggerName);
    // The trigger is removed from its table before its catalog rows are deleted.
    sch.getDataset(trigger.table).removeTrigger(triggerName);
    forgetTrigger(schemaName, trigger);
  }

  private void forgetTrigger(String schemaName, Trigger trigger) throws HgException {
    // Matching F_TYPE TRIGGER keeps a table or view of the same name from being deleted. The field
    // row is matched by the trigger's table name.
    sysDb.getTable("T_VIEW_DATASET").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_NAME", trigger.name, "F_TYPE", "TRIGGER"));
    sysDb.getTable("T_VIEW_DATASET_FIELD").deleteRows(null, sysWhere("F_DS_NAME", schemaName, "F_SET_NAME", trigger.name, "F_NAME", trigger.table));
  }

  public void createIndex(String schemaName, String indexName, ArrayList columns, HashMap options) throws HgException {
    Schema sch = getSchema(schemaName);
    IndexCandidate index = new IndexCandidate();
    index.name = indexName;
    index.schema = schemaName;
    index.tableName = MapUtil.getString(options, "TABLE", "");
    index.table = sch.getDataset(index.tableName);
    // A null column list is allowed and gives an index without columns. A Field gives its name and
    // anything else its string form, either way upper-cased.
    for (int i = 0; columns != null && i < columns.size(); i++) {
      Object c = columns.get(i);
      index.columnNames.add((c instanceof Field ? ((Field) c).name : String.valueOf(c)).toUpperCase());
    }
    // Indexes are registered on the table and in the schema but not recorded in SYS, so load does
    // not restore them.
    index.table.indexes.add(index);
    sch.indexes.put(indexName, index);
  }

  public void dropIndex(String schemaName, String indexName) throws HgException {
    Schema sch = getSchema(schemaName);
    IndexCandidate index = sch.getIndex(indexName);
    // Both registrations, on the table and in the schema, are removed.
    index.table.removeIndex(indexName);
    sch.indexes.remove(indexName);
  }
}
