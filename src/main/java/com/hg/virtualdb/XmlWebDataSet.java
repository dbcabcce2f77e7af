/*
 * Reads a virtual table from an XML or HTML source. readRowSet opens the table's stream, parses it
 * with HtmlUtil using the table's charset, and turns each node matched by rowPath into one row.
 * Each mapped field takes its value from the row node or a child node and is converted to the
 * column's type. A missing source gives an empty table, and a parse or conversion error surfaces
 * as an HgException.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.MappedField;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Schema;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.HtmlUtil;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/***************
 * 虚拟表,xml解析
 */
public class XmlWebDataSet extends FileTable {

  /**
   * Path evaluated against the parsed document to pick the row nodes; each match becomes one row.
   */
  public String rowPath = "row";

  public XmlWebDataSet(String tn_, Schema ds_) {
    super(tn_, ds_);
  }

  public XmlWebDataSet(String tn_, Schema ds_, ArrayList dfs) {
    super(tn_, ds_, dfs);
  }

  protected RowSet readRowSet(SqlConnection conn)
      throws HgException {
    // The row set gets its own copy of the field list, so later additions to the table's list do
    // not change this result's columns.
    RowSet rs = new RowSet((ArrayList) fields.clone());
    InputStream inStream;
    try {
    	// Only FileNotFoundException is turned into an empty result; other exceptions from
    	// openStream propagate to the caller.
    	inStream = openStream(conn);
    } catch (java.io.FileNotFoundException fe){
    	return rs;
    }
    try {
      for (Element row : (List<Element>)HtmlUtil.parseHtml(conn,inStream,getCharset()).selectNodes(rowPath)) {
        Row rd = (Row) rs.add();
        for (int i = 0; i < fields.size(); i++) {
          // The value stays empty when no child node matches the field's path.
          String v = "";
          MappedField fd = (MappedField) fields.get(i);
          Field t = (Field) rs.fieldAt(i);
          
          // 2: 行节点属性, 1: 子节点文本, 3: 子节点属性
          if (fd.sourceKind == 2) {
            v = row.attributeValue((String) fd.attributeName);
          } else if (fd.sourceKind == 1) {
            List len = row.selectNodes((String)fd.path);
            if (len.size() > 0) {
              v = XmlUtil.getFullText((Element) len.get(0));
            }
          } else if (fd.sourceKind == 3) {
        	  List len = row.selectNodes((String)fd.path);
        	  if (len.size() > 0) {
        		  v = ((Element) len.get(0)).attributeValue(fd.attributeName);
        	  }
          }
          rd.set(t.name, ValueConverter.convert(v, t.type));
        }
      }
    } catch (Exception e) {
      throw new HgException("读取web数据格式错误",e);
    } finally {
      try {
        if (inStream != null) {
          inStream.close();
        }
      } catch (java.io.IOException ce) {
      }
    }
    return rs;
  }
}
