/*
 * Holds the location of a spreadsheet data set: its URL, table name, sheet index, and the row and
 * column where data begins. Numeric settings travel as strings in maps: toMap6 writes them with
 * String.valueOf, and the map constructor reads them back with Integer.parseInt. fromRowSet and
 * toRowSet use these two conversions to move a list through a RowSet.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class ExcelSourceConfig
{
  public String dsName = "";//数据集名称
  public String name = "" ;
  public String url = "";
  public int sheetIndex = 0;
  public int beginRow = 0;
  public int beginColumn = 0;
  
  public ExcelSourceConfig() {
    super();
  }
  
  /**
   * Each numeric key must hold a decimal string; for example "2" gives sheetIndex 2. A missing or
   * non-numeric value makes Integer.parseInt throw NumberFormatException, which stops fromRowSet
   * for the whole row set.
   */
  public ExcelSourceConfig(HashMap r) {
	  this.dsName = (String)r.get("F_DS_NAME");
	  this.url = (String)r.get("F_URL");
	  this.name = (String)r.get("F_NAME");
	  this.sheetIndex = Integer.parseInt((String)r.get("F_SHEET_INDEX"));
	  this.beginRow = Integer.parseInt((String)r.get("F_BEGIN_ROW"));
	  this.beginColumn = Integer.parseInt((String)r.get("F_BEGIN_COLUMN"));
  }
  
  public HashMap toMap6(){
	  HashMap r = new HashMap();
	  r.put("F_DS_NAME", this.dsName);
	  r.put("F_URL", this.url);
	  r.put("F_NAME", this.name);
	  r.put("F_SHEET_INDEX", String.valueOf(this.sheetIndex));
	  r.put("F_BEGIN_ROW", String.valueOf(this.beginRow));
	  r.put("F_BEGIN_COLUMN", String.valueOf(this.beginColumn));
	  return r;
  }
  
  public static ArrayList fromRowSet(RowSet rs) throws HgException{
	  ArrayList rl = new ArrayList();
	  for (int i=0;i<rs.size();i++){
		  rl.add(new ExcelSourceConfig(rs.get(i).toMap()));
	  }
	  return rl;
  }
  /**
   * The three position columns are declared INTEGER, although toMap6 supplies their values as
   * strings.
   */
  public static RowSet toRowSet(ArrayList rl) throws HgException{
	  ArrayList f=new ArrayList();
	  f.add(new Field("F_DS_NAME",Types.VARCHAR));
	  f.add(new Field("F_URL",Types.VARCHAR));
	  f.add(new Field("F_NAME",Types.VARCHAR));
	  f.add(new Field("F_SHEET_INDEX",Types.INTEGER));
	  f.add(new Field("F_BEGIN_ROW",Types.INTEGER));
	  f.add(new Field("F_BEGIN_COLUMN",Types.INTEGER));
	  RowSet rs=new RowSet(f);
	  for (int i=0;i<rl.size();i++){
		  ExcelSourceConfig row = (ExcelSourceConfig)rl.get(i);
		  rs.add(new Row(row.toMap6()));
	  }
	  return rs;
  }

}
