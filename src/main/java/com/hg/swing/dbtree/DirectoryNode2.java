/*
 * Directory node whose children come from the session's dir(...) query, sorted by name. Rows of
 * TYPE "DIR" become DirectoryNode2 children and all other rows become DirectoryNode children.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.DbSession;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;

public class DirectoryNode2 extends DbNode
{
  private String basePath;

  public DirectoryNode2(String name,String parentPath, DbSession context) {
    this.name=name;
    // The path always ends in "/" so children can append their name. For example, parent "//" and
    // name "a" give "//a/". A null parent marks the root, whose path is "//" whatever its name.
    if(parentPath!=null){
      this.basePath=parentPath+name+"/";
    }else{
      this.basePath="//";
    }
    this.session = context;
  }

  public ArrayList getChildren() throws HgException {
    RowSet rs = session.query("select * from dir('"+basePath+"') order by name");
    ArrayList ret = new ArrayList();
    for(int i=0;i<rs.size();i++)
    {
      Row r = rs.get(i);
      if(r.getString("TYPE").equals("DIR"))
      {
        ret.add(new DbTreeNode(
            new DirectoryNode2(r.getString("NAME"), basePath,session)));
      }
      else
      {
        ret.add(new DbTreeNode(
            new DirectoryNode(session,r.getString("NAME"), basePath)));
      }
    }
    return ret;
  }
}
