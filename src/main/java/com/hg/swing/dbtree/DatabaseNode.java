/*
 * Root node of the database tree. The constructor names the node after the JDBC product, or "JDBC"
 * if the metadata can't be read. getChildren returns one SchemaNode2 per schema from the
 * connection metadata, each wrapped in a DbTreeNode.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.util.HgException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DatabaseNode extends DbNode
{
  public DatabaseNode(DbSession context) {
    super();
    this.session=context;
    try{
      DatabaseMetaData dmd = session.getConnection().getMetaData();
      this.name=dmd.getDatabaseProductName();
    }catch(Exception ex){
      this.name="JDBC";
    }
  }
  public ArrayList getChildren() throws HgException {
    ArrayList ret = new ArrayList();
    ResultSet rs=null;
    try{
      DatabaseMetaData dmd = session.getConnection().getMetaData();
      rs = dmd.getSchemas();
      while(rs.next()){
        ret.add(new DbTreeNode(new SchemaNode2(rs.getString("TABLE_SCHEM"),session)));
      }
      // A database that reports no schemas still gets one child, named after the connection's
      // current catalog.
      if(ret.size()==0){
        ret.add(new DbTreeNode(new SchemaNode2(session.getConnection().getCatalog(),session)));
      }
      return ret;
    }catch(SQLException ex){
      // On an SQL error the user sees a dialog, and the children collected so far are returned.
      com.sollatec.swing.ErrorHandler.showError(ex);
    }finally{
      try{
        if(rs!=null){rs.close();}
      }catch(Exception ex2){

      }
    }
    return ret;
  }
}
