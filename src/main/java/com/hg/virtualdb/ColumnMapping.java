/*
 * Holds one column-mapping record and converts it to and from a HashMap keyed by F_ column names
 * and a RowSet. fromRowSet turns each row's map into an object through the map constructor, and
 * toRowSet goes the other way through toMap5. The five key names must match in both places for
 * values to survive a round trip.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class ColumnMapping
{
  public String name = "";
  public String dsName = "";//数据集名称
  public String setName = "";
  public String type = "";
  public String source = "";
  
  public ColumnMapping() {
    super();
  }
  
  /**
   * A key absent from the map leaves its field null rather than the empty default.
   */
  public ColumnMapping(HashMap r) {
	  this.dsName = (String)r.get("F_DS_NAME");
	  this.name = (String)r.get("F_NAME");
	  this.setName = (String)r.get("F_SET_NAME");
	  this.type = (String)r.get("F_TYPE");
	  this.source = (String)r.get("F_SOURCE");
  }
  
  public HashMap toMap5(){
	  HashMap r = new HashMap();
	  r.put("F_DS_NAME", this.dsName);
	  r.put("F_NAME", this.name);
	  r.put("F_SET_NAME", this.setName);
	  r.put("F_TYPE", this.type);
	  r.put("F_SOURCE", this.source);
	  return r;
  }
  
  public static ArrayList fromRowSet(RowSet rs) throws HgException{
	  ArrayList rl = new ArrayList();
	  for (int i=0;i<rs.size();i++){
		  rl.add(new ColumnMapping(rs.get(i).toMap()));
	  }
	  return rl;
  }
  /**
   * Field order here fixes the column order of the result; all five columns are declared VARCHAR.
   */
  public static RowSet toRowSet(ArrayList rl) throws HgException{
	  ArrayList f=new ArrayList();
	  f.add(new Field("F_DS_NAME",Types.VARCHAR));
	  f.add(new Field("F_NAME",Types.VARCHAR));
	  f.add(new Field("F_SET_NAME",Types.VARCHAR));
	  f.add(new Field("F_TYPE",Types.VARCHAR));
	  f.add(new Field("F_SOURCE",Types.VARCHAR));
	  RowSet rs=new RowSet(f);
	  for (int i=0;i<rl.size();i++){
		  ColumnMapping row = (ColumnMapping)rl.get(i);
		  rs.add(new Row(row.toMap5()));
	  }
	  return rs;
  }
}
