/*
 * Holds a URL-based source: name, URL and character set. The map constructor and toMap3 share the
 * keys F_NAME, F_URL and F_CHARSET. fromRowSet and toRowSet apply them to each row to move a list
 * of configs in and out of a RowSet.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class UrlSourceConfig
{
  public String name = "";
  public String url = "";
  public String charset = "";
  
  public UrlSourceConfig() {
    super();
  }
  
  /**
   * Missing keys leave fields null rather than the empty default.
   */
  public UrlSourceConfig(HashMap r) {
	  this.name = (String)r.get("F_NAME");
	  this.url = (String)r.get("F_URL");
	  this.charset = (String)r.get("F_CHARSET");
  }
  
  public HashMap toMap3(){
	  HashMap r = new HashMap();
	  r.put("F_NAME", this.name);
	  r.put("F_URL", this.url);
	  r.put("F_CHARSET", this.charset);
	  return r;
  }
  
  public static ArrayList fromRowSet(RowSet rs) throws HgException{
	  ArrayList rl = new ArrayList();
	  for ( int i=0;i<rs.size();i++ ){
		  rl.add(new UrlSourceConfig(rs.get(i).toMap()));
	  }
	  return rl;
  }
  /**
   * All three columns are VARCHAR, and rows are added in list order.
   */
  public static RowSet toRowSet(ArrayList rl) throws HgException{
	  ArrayList f=new ArrayList();
	  f.add(new Field("F_NAME",Types.VARCHAR));
	  f.add(new Field("F_URL",Types.VARCHAR));
	  f.add(new Field("F_CHARSET",Types.VARCHAR));
	  RowSet rs=new RowSet(f);
	  for (int i=0;i<rl.size();i++){
		  UrlSourceConfig row = (UrlSourceConfig)rl.get(i);
		  rs.add(new Row(row.toMap3()));
	  }
	  return rs;
  }
}
