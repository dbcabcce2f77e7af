/*
 * Schema node that lists its children through JDBC metadata instead of a query. Each table name
 * becomes a JdbcColumnNode child.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.util.HgException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SchemaNode2 extends SchemaNode
{
  public SchemaNode2(String name, DbSession context) {
    super(name, "",1,
          context);
  }

  public ArrayList getChildren() throws HgException {
    ArrayList ret = new ArrayList();

    ResultSet rs=null;
    try{
      DatabaseMetaData dmd = session.getConnection().getMetaData();
      // Null catalog, table pattern and types ask for every table-like object. The schema name is
      // passed as the schema pattern exactly as given.
      rs = dmd.getTables(null, name, null, null);
      while(rs.next()){
        ret.add(new DbTreeNode(new JdbcColumnNode(session,this,rs.getString("TABLE_NAME"))));
      }
      return ret;
    }catch(SQLException ex){

    }finally{
      // The result set is closed on every path, and errors from close are ignored.
      try{
        if(rs!=null){rs.close();}
      }catch(Exception ex2){

      }
    }
    return ret;
  }
}
