/*
 * Describes one field of a data set: name, set name, SQL type code, sequence and a not-null flag.
 * The map constructor and toMap4 share the F_ keys, and fromRowSet and toRowSet apply them row by
 * row. The type and flag are stored as text, so a type of 4 is written as "4" and parsed back to
 * 4.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class FieldDefinition
{
  public String dsName = "";//数据集名称
  public String name = "";
  public String setName = "";
  public int type = 12;
  public String sequence = "";
  public boolean notNull = false;
  
  public FieldDefinition()
  {
    super();
  }
  
  /**
   * F_TYPE is required and must be an integer string, or Integer.parseInt throws. Sequence and
   * notNull are read through MapUtil with the fallbacks "" and false.
   */
  public FieldDefinition(HashMap fc) {
  	dsName = (String)fc.get("F_DS_NAME");
  	name = (String)fc.get("F_NAME");
  	setName = (String)fc.get("F_SET_NAME");
  	type = Integer.parseInt((String)fc.get("F_TYPE"));
  	sequence = MapUtil.getString(fc,"F_SEQUENCE","");
  	notNull = MapUtil.getBoolean(fc,"F_NOTNULL",false);
  }
  
  public HashMap toMap4(){
	  HashMap r = new HashMap();
	  r.put("F_DS_NAME", this.dsName);
	  r.put("F_NAME", this.name);
	  r.put("F_SET_NAME", this.setName);
	  r.put("F_TYPE", String.valueOf(this.type));
	  r.put("F_SEQUENCE", this.sequence);
	  r.put("F_NOTNULL", String.valueOf(this.notNull));
	  return r;
  }
  
  public static ArrayList fromRowSet(RowSet rs) throws HgException{
	  ArrayList rl = new ArrayList();
	  for (int i=0;i<rs.size();i++){
		  rl.add(new FieldDefinition(rs.get(i).toMap()));
	  }
	  return rl;
  }
  /**
   * All six columns are VARCHAR, matching the text values that toMap4 produces.
   */
  public static RowSet toRowSet(ArrayList rl) throws HgException{
	  ArrayList f=new ArrayList();
	  f.add(new Field("F_DS_NAME",Types.VARCHAR));
	  f.add(new Field("F_NAME",Types.VARCHAR));
	  f.add(new Field("F_SET_NAME",Types.VARCHAR));
	  f.add(new Field("F_TYPE",Types.VARCHAR));
	  f.add(new Field("F_SEQUENCE",Types.VARCHAR));
	  f.add(new Field("F_NOTNULL",Types.VARCHAR));
	  RowSet rs=new RowSet(f);
	  for (int i=0;i<rl.size();i++){
		  FieldDefinition row = (FieldDefinition)rl.get(i);
		  rs.add(new Row(row.toMap4()));
	  }
	  return rs;
  }
  
}
