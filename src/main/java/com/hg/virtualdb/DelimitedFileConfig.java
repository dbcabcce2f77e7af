/*
 * Holds the settings for a delimited-text data set: field and row separators, location, character
 * set and table name, tied to a data set name. The map constructor and toMap2 share the six F_
 * keys, and fromRowSet and toRowSet apply them to every row. Renaming a key in only one place
 * breaks the round trip between objects and row sets.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class DelimitedFileConfig
{
  public String dsName = "";//数据集名称
  public String fieldSeparator = "";//字段分隔符
  public String url = "";//url路径
  public String charset = "";//字符编码
  public String name = "";//表名
  public String rowSeparator = "";//换行符
  public DelimitedFileConfig() {
    super();
  }
  
  /**
   * Fields are copied by key; a missing key leaves the field null instead of the empty default.
   */
  public DelimitedFileConfig(HashMap r) {
	  this.dsName = (String)r.get("F_DS_NAME");
	  this.fieldSeparator = (String)r.get("F_FIELD_SEP");
	  this.url = (String)r.get("F_URL");
	  this.charset = (String)r.get("F_CHARSET");
	  this.name = (String)r.get("F_NAME");
	  this.rowSeparator = (String)r.get("F_ROW_SEP");
  }
  
  public HashMap toMap2(){
	  HashMap r = new HashMap();
	  r.put("F_DS_NAME", this.dsName);
	  r.put("F_FIELD_SEP", this.fieldSeparator);
	  r.put("F_URL", this.url);
	  r.put("F_CHARSET", this.charset);
	  r.put("F_NAME", this.name);
	  r.put("F_ROW_SEP", this.rowSeparator);
	  return r;
  }
  
  public static ArrayList fromRowSet(RowSet rs) throws HgException{
	  ArrayList rl = new ArrayList();
	  for (int i=0;i<rs.size();i++){
		  rl.add(new DelimitedFileConfig(rs.get(i).toMap()));
	  }
	  return rl;
  }
  /**
   * Declares all six columns as VARCHAR in the order given, then adds one row per config; an empty
   * list yields a row set with columns and no rows.
   */
  public static RowSet toRowSet(ArrayList rl) throws HgException{
	  ArrayList f=new ArrayList();
	  f.add(new Field("F_DS_NAME",Types.VARCHAR));
	  f.add(new Field("F_FIELD_SEP",Types.VARCHAR));
	  f.add(new Field("F_URL",Types.VARCHAR));
	  f.add(new Field("F_CHARSET",Types.VARCHAR));
	  f.add(new Field("F_NAME",Types.VARCHAR));
	  f.add(new Field("F_ROW_SEP",Types.VARCHAR));
	  RowSet rs=new RowSet(f);
	  for (int i=0;i<rl.size();i++){
		  DelimitedFileConfig row = (DelimitedFileConfig)rl.get(i);
		  rs.add(new Row(row.toMap2()));
	  }
	  return rs;
  }
}
