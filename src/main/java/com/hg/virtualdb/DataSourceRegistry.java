package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.sql.SqlDataset;
import com.hg.util.HgException;
import com.hg.util.SysMgr;

import java.sql.Types;
import java.util.ArrayList;

/**
 * The list of configured databases (F_NAME, F_URL, F_CHARSET), kept in the XML file named by
 * db.sources, by default ${HOME}conf/T_DATASOURCE.XML.
 */
public class DataSourceRegistry {
  public SqlDataset sqlContext;

  public DataSourceRegistry() {
    ArrayList fields = new ArrayList();
    fields.add(new Field("F_NAME", Types.VARCHAR));
    fields.add(new Field("F_URL", Types.VARCHAR));
    fields.add(new Field("F_CHARSET", Types.VARCHAR));
    // The table belongs to no schema (null). ${HOME} in the path is resolved through
    // SysMgr.getRealPath.
    sqlContext = new XmlDataTable("T_DATASOURCE", null,
        SysMgr.getRealPath(SysMgr.getProperty("db.sources", "${HOME}conf/T_DATASOURCE.XML")), fields);
  }

  public ArrayList getDataSources() throws HgException {
    // Every row of the file becomes one UrlSourceRecord.
    return UrlSourceRecord.fromRowSet(sqlContext.selectWhere(null, "", null));
  }
}
