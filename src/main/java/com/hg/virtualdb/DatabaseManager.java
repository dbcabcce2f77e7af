/*
 * Keeps a registry of data sources, keyed by name, and hands out connections to them through a
 * singleton that is created on first use. getInstance runs init once. init reads the configured
 * records from DataSourceRegistry, wraps each one in a DatabaseManager2 stored in sourceMap, and
 * adds the built-in $RAM source last. getConnection finds a source by its upper-cased name and
 * logs into it, or logs into this manager itself when the name is empty. createDatabase and
 * dropDatabase change sourceMap and the registry's stored rows together, so they depend on init
 * having set dbConfig.
 */
package com.hg.virtualdb;

import com.hg.sql.Condition;
import com.hg.sql.SqlConnection;
import com.hg.util.FileUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.ListenerRegistry;
import com.hg.util.Log;
import com.hg.util.MapUtil;
import com.hg.util.SysMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseManager extends com.hg.sql.DatabaseManager {
  /**
   * Set by init; createDatabase and dropDatabase write and delete rows through its sqlContext.
   */
  private DataSourceRegistry dbConfig;

  /**
   * Records read from the registry by init; reloadSource matches against it by exact name.
   */
  public ArrayList sourceList;

  /**
   * Maps a source name to its DatabaseManager2; init clears it and fills it again.
   */
  public HashMap sourceMap = new HashMap();

  private static DatabaseManager instance;

  private DatabaseManager() {
  }

  public SqlConnection getConnection(String dbName, String user, String password)
      throws HgException {

    // An empty name selects this manager rather than a named source.
    if (dbName.length() > 0) {
      // Names are upper-cased only here, so "sales" finds only an entry stored under "SALES".
      DatabaseManager2 dt = (DatabaseManager2) sourceMap.get(dbName.
          toUpperCase());
      if (dt != null) {
        return dt.login(user, password);
      }
      throw new HgException("数据库" + dbName + "不存在");
    }
    else {
      return login(user, password);
    }
  }

  public com.hg.sql.ConnCommandExecutor login(String user, String password) throws
      HgException {
    // The user check ignores case, the password check does not. Each falls back to "hg" when
    // db.user or db.password is unset.
    if (user.equalsIgnoreCase(SysMgr.getProperty("db.user", "hg")) &&
        password.equals(SysMgr.getProperty("db.password", "hg"))) {
      // Each successful login returns a new VirtualDatabaseTable bound to this manager.
      return new VirtualDatabaseTable(this);
    }
    throw new HgException("用户名或口令错误");
  }

  public void init() throws HgException {
    ListenerRegistry.fireEvent("XSQL初始化开始");

    // sourceMap is cleared before refilling, so a repeated call rebuilds the map instead of adding
    // to it.
    this.dbConfig = new DataSourceRegistry();
    this.sourceList = this.dbConfig.getDataSources();
    sourceMap.clear();
    for (int i = 0; i < sourceList.size(); i++) {
      registerSource( (UrlSourceRecord) this.sourceList.get(i));
    }

    // $RAM is put after the configured sources, so it replaces any configured source with the same
    // name; isReady depends on this being the last step.
    addRamSource();

    ListenerRegistry.fireEvent("XSQL初始化完成");
  }

  private void addRamSource() throws HgException {
    DatabaseManager2 dt = new DatabaseManager2("$RAM", "class://com.hg.virtualdb.VDBServer/");
    dt.sysDb.modified = true;
    dt.dataPath = "";
    sourceMap.put(dt.name, dt);
  }

  /**
   * 创建SOURCE对象
   * @param info UrlSourceRecord
   */
  private void registerSource(UrlSourceRecord info) {
    // Errors from building one source are logged, not thrown, so one bad record does not stop init
    // from registering the rest.
    try {
      DatabaseManager2 dt = new DatabaseManager2(info.name, info.url);
      dt.homeUrl = info.charset;
      sourceMap.put(info.name, dt);
    }
    catch (Exception e) {
      Log.error("启动失败\n" + HgException.getStackTraceMsg(e));
    }
  }

  public void release() {
  }

  public void createDatabase(String name, HashMap param) throws HgException {
    DatabaseManager2 dt = (DatabaseManager2) sourceMap.get(name);
    if (dt == null) {
      UrlSourceRecord info = new UrlSourceRecord();
      info.name = name;
      // Defaults: URL becomes "${HOME}" plus the name (DEMO gives "${HOME}DEMO"), and charset
      // becomes empty.
      info.url = MapUtil.getString(param, "URL", "${HOME}" + name);
      info.charset = MapUtil.getString(param, "CHARSET", "");
      boolean restore = MapUtil.getBoolean(param, "RESTORE", false);
      // Unless RESTORE is true, the seven system table XML files are copied from the class path
      // home into a SYS folder under the new directory.
      if (!restore) {
        String homePath = "class://com.hg.virtualdb.VDBServer/";

        String dir = FileUtils.withTrailingSlash(SysMgr.getRealPath(info.url));
        File f = new File(dir + "SYS");
        if (!f.exists()) {
          f.mkdirs();
        }

        copyConfigFile(homePath, dir, "T_ROLE.XML");
        copyConfigFile(homePath, dir, "T_USER.XML");
        copyConfigFile(homePath, dir, "T_USER_ROLE.XML");
        copyConfigFile(homePath, dir, "T_VIEW_DATASET.XML");
        copyConfigFile(homePath, dir, "T_VIEW_DATASET_FIELD.XML");
        copyConfigFile(homePath, dir, "T_SEQUENCE.XML");
        copyConfigFile(homePath, dir, "T_RAM_DATASOURCE.XML");
      }

      //创建对象
      dt = new DatabaseManager2(name, info.url);
      // The new source is stored both as a registry row and in sourceMap.
      dbConfig.sqlContext.insertRow(null, info.toMap());
      sourceMap.put(info.name, dt);
    }
    else {
      throw new HgException("数据库" + name + "已经存在");
    }
  }

  private void copyConfigFile(String srcPath, String desPath, String fileName) throws HgException {
    // Both paths get "SYS/" appended directly, so srcPath and desPath must end with a slash.
    FileUtil.copyPath(srcPath + "SYS/" + fileName, desPath + "SYS/" + fileName);
  }

  public void dropDatabase(String name, boolean delFile) throws HgException {
    DatabaseManager2 dt = (DatabaseManager2) sourceMap.get(name);
    if (dt != null) {
      // The built-in $RAM source cannot be dropped.
      if (dt.name.equals("$RAM")) {
        throw new HgException("不能删除内置数据库$RAM");
      }
      // The name is embedded in the condition text with its single quotes doubled, so a'b matches
      // F_NAME='a''b'.
      dbConfig.sqlContext.deleteRows(null,
                                     new Condition(null, "F_NAME='" + quoteLiteral(name) + "'"));
      if (delFile) {
        // With delFile set, the whole tree under the source's dataPath is deleted before the entry
        // leaves sourceMap.
        String fn = SysMgr.getRealPath(dt.dataPath);
        FileUtil.deleteRecursive(fn);
      }
      sourceMap.remove(name);
    }
    else {
      throw new HgException("数据库" + name + "不存在");
    }
  }

  private static String quoteLiteral(String value) {
    // A null value gives an empty string; for example, it''s stays it''''s.
    return value == null ? "" : value.replace("'", "''");
  }

  public void reloadSource(String name, HashMap param) throws HgException {
    // $RAM passes this check even when it is missing from sourceMap, so reloading it adds it back.
    if (!sourceMap.containsKey(name) && !name.equals("$RAM")) {
      throw new HgException("数据库" + name + "不存在");
    }
    // Without a RELOAD key the call changes nothing. Otherwise each sourceList record with that
    // name is registered again, which replaces its map entry.
    if (param.containsKey("RELOAD")) {
      if (!name.equals("$RAM")) {
        for (int i = 0; i < sourceList.size(); i++) {
          UrlSourceRecord info = (UrlSourceRecord) sourceList.get(i);
          if (info.name.equals(name)) {
            registerSource(info);
          }
        }
      }
      else {
        addRamSource();
      }
    }
  }

  /**
   * synchronized so that concurrent first callers build and initialise only one instance;
   * SysMgr.init runs before the manager is constructed.
   */
  public static synchronized DatabaseManager getInstance() throws HgException {
    if (instance == null) {
      SysMgr.init(); //初始化系统
      instance = new DatabaseManager();
      instance.init();
    }
    return instance;
  }

  /**
   * True once init has run to its end: the built-in $RAM source is added last.
   */
  public boolean isReady() {
    return sourceMap.containsKey("$RAM");
  }

}
