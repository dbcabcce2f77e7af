/*
 * Converts RowSet tables to and from XML and CSV text. toXmlWithFormat writes a <data> root with
 * one <col> per field name and one <row> of positional <col> values per row. parseXml reads that
 * layout back, and also an <xdata> layout whose rows name their values by element name; fromString
 * picks XML or CSV by a leading "<". rowsToXml renders rows as attribute-bearing elements and
 * nests cells that hold "<xml>" documents. wrapAsXmlRowSet packs that output into a one-cell
 * RowSet with the single field "XML", which rowsToXml recognizes and returns unchanged.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class RowSetXml {
    /**
     * 将myrowset转换为xml
     * @param myrowset
     * @return xml字符串
     */
    public static String toXml(RowSet myrowset) throws HgException {
        return toXmlWithFormat(myrowset, true);
    }

    public static String toXmlWithFormat(RowSet myrowset, boolean pretty) throws HgException {
        try {
            org.dom4j.Document mydoc = org.dom4j.DocumentHelper.
                                       createDocument();
            org.dom4j.Element mydata = org.dom4j.DocumentHelper.createElement(
                    "data");
            org.dom4j.Element mycol;
            mydoc.add(mydata);
            Field col;
            Row myrow;
            org.dom4j.Element myrow1;

            for (int i = 0; i < myrowset.fieldSize(); i++) {
                col = myrowset.fieldAt(i);
                mydata.addElement("col").setText(col.name);
            }

            for (int i = 0; i < myrowset.size(); i++) {
                myrow = myrowset.get(i);
                myrow1 = DocumentHelper.createElement("row");

                for (int j = 0; j < myrowset.fieldSize(); j++) {
                    col = myrowset.fieldAt(j);
                    mycol = myrow1.addElement("col");
                    // A missing cell is read with the default "". Values are written in field
                    // order, so parseXml can restore them by position.
                    mycol.setText(ValueConverter.toText(myrow.get(col.name, "")));
                }

                mydata.add(myrow1);
            }

            StringWriter sw = new StringWriter();

            XMLWriter writer;
            if(pretty) {
                OutputFormat myfm = OutputFormat.createPrettyPrint();
                // Pretty printing trims element text by default; turning that off keeps leading
                // and trailing spaces in cell values.
                myfm.setTrimText(false);
                writer = new XMLWriter(sw, myfm);
            } else {
                writer = new XMLWriter(sw);
            }
            writer.write(mydoc);
            writer.close();

            return sw.toString();
        } catch (Exception e) {
            throw new HgException(e);
        }
    }
    /**
     * 从源内容中获取RowSet
     * @param srcString 必须是字符串形式
     * @return 返回处理好的RowSet
     */
    public static RowSet fromString(String srcString) {
    	try {
	    	// The input is not trimmed, so whitespace before "<" sends XML text to the CSV parser.
	    	// An HgException from either parser yields an empty RowSet.
	    	if (srcString.startsWith("<")) {
	    		return parseXml(srcString);
	    	} else {
	    		return parseCsv(srcString);
	    	}
    	} catch (HgException ex) {
    		return new RowSet();
    	}
    }

    /**
     * 解析xml文本，不加载外部实体
     * @param text String
     * @return Document
     */
    private static Document parseText(String text) throws Exception {
        // The SAX features for external general entities, external parameter entities and external
        // DTD loading are set to false before reading. If the parser does not know a feature,
        // setFeature throws, and callers treat that as a parse failure.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(text));
    }

    /**
     * 将xml内容转换为RowSet
     * @param srcString String
     * @return RowSet
     */
    public static RowSet parseXml(String srcString) throws HgException {
        try {
            Document mydoc = parseText(srcString);
            List mylist1 = null, mylist2 = null, mylist3 = null;
            Element element;
            Element mydata = null;
            ArrayList myfieldlist = new ArrayList();
            RowSet myrowset = null;
            Row myrow = null;

            mydata = mydoc.getRootElement();
            // In <xdata>, the first row's child element names become the fields, and each row sets
            // values by element name. For example, <xdata><row><id>1</id><n>a</n></row></xdata>
            // gives fields id and n and one row.
            if (mydata.getName().equals("xdata")) {
                mylist3 = mydata.elements("row");
                if (mylist3.size() > 0) {
                    for (int mi = 0; mi < mylist3.size(); mi++) {
                        mylist2 = ( (Element) mylist3.get(mi)).elements();
                        if (mi == 0) { //根据列名创建rowset
                            for (int j = 0; j < mylist2.size(); j++) {
                                myfieldlist.add(new Field( ( (Element) mylist2.get(j)).
                                        getName()));
                            }
                            myrowset = new RowSet(myfieldlist);
                        }
                        myrow = myrowset.add();
                        for (int j = 0; j < mylist2.size(); j++) {
                            element = (Element) mylist2.get(j);
                            myrow.set(element.getName(), element.getText());
                        }
                    }
                }
            } else {
                // Any other root name is accepted. <col> texts give the field names, and each
                // <row>'s children fill cells by position whatever their tags are. With no <col>,
                // no RowSet is built, and an empty one is returned even if rows exist.
                mylist1 = mydata.elements("col");
                if (mylist1.size() > 0) {
                    for (int i = 0; i < mylist1.size(); i++) {
                        element = (Element) mylist1.get(i);
                        myfieldlist.add(new Field(element.getText()));
                    }
                    myrowset = new RowSet(myfieldlist);
                    mylist3 = mydata.elements("row");
                    for (int mi = 0; mi < mylist3.size(); mi++) {
                        mylist2 = ( (Element) mylist3.get(mi)).elements();
                        myrow = myrowset.add();
                        for (int j = 0; j < mylist2.size(); j++) {
                            myrow.set(j, ( (Element) mylist2.get(j)).getText());
                        }
                    }
                }
            }

            return myrowset != null ? myrowset : new RowSet();
        } catch (Exception e) {
            throw new HgException(e);
        }
    }

    /**
     * 将csv内容转换为RowSet
     * @param srcString String
     * @return RowSet
     */
    public static RowSet parseCsv(String srcString) throws HgException {
        // The first CSV record is the header, and later records fill cells by position. Values
        // beyond the header's width are dropped, so a three-value record under a two-field header
        // keeps only its first two values.
        if (srcString.length() > 0) {
            List csvlines = StringUtil.parseCsv(srcString);

            ArrayList myfieldlist = new ArrayList();
            List fields = (List)csvlines.get(0);
            for (int i=0; i<fields.size(); i++) {
              myfieldlist.add(new Field((String)fields.get(i)));
            }
            RowSet myrowset = new RowSet(myfieldlist);

            List cols;
            for (int i=1; i<csvlines.size(); i++) {
              Row myrow = myrowset.add();
              cols = (List)csvlines.get(i);
              for (int j=0; j<cols.size() && j<myrowset.fieldSize(); j++) {
                myrow.set(j, cols.get(j));
              }
            }

            return myrowset;
        } else {
            return new RowSet();
        }
    }

    public static String toCsv(RowSet myrowset) throws HgException {
      StringBuffer buffer = new StringBuffer();

      Row myrow;
      Field myfield;

      for (int i = 0; i < myrowset.fieldSize(); i++) {
        myfield = myrowset.fieldAt(i);
        if (i>0) {
          buffer.append(",");
        }
        // Names and values all pass through quoteCsv. Each row is preceded by "\n", so the text
        // has no trailing newline.
        buffer.append(StringUtil.quoteCsv(myfield.name));
      }

      for (int i = 0; i < myrowset.size(); i++) {
        myrow = myrowset.get(i);
        buffer.append("\n");

        for (int j = 0; j < myrowset.fieldSize(); j++) {
          if (j>0) {
            buffer.append(",");
          }
          buffer.append(StringUtil.quoteCsv(ValueConverter.toText(myrow.get(myrowset.fieldAt(j).name))));
        }
      }

      return buffer.toString();
    }

    /**
     * 将rows转换为xml
     * @param group
     * @return xml字符串
     */
    public static String rowsToXml(RowSet group) throws HgException {
        //只有一个属性叫XML的特殊rowset，作为xml处理
        if (group.fieldSize() == 1 && group.fieldAt(0).name.equals("XML")) {
        	// A single row returns its cell unparsed, so the output of wrapAsXmlRowSet maps back
        	// to the exact XML string it wrapped.
        	if (group.size() == 1) {
        		return (String)group.getCellValue(0, 0);
        	}
            // For several rows, the children of each "<xml>" value are merged under one <xml>
            // root, and each other value goes to the xml attribute of a row element of its own.
            Element mydata = DocumentHelper.createElement("xml");

            for (int i = 0; i < group.size(); i++) {
                String innerXml = group.getCellValue(i, 0).toString();
                if (innerXml.startsWith("<xml>")) {
                    try {
                        List children = parseText(innerXml).getRootElement().elements();
                        for (int j=0; j<children.size(); j++) {
                            Element cell = (Element)children.get(j);
                            // dom4j refuses to add a node that still has a parent, so each child
                            // is cut loose from its parsed document first.
                            cell.setParent(null);
                            mydata.add(cell);
                        }
                    } catch (Exception ex) {
                    	mydata.addElement("row").addAttribute("xml", escapeNewlines(innerXml));
                    }
                } else {
                	mydata.addElement("row").addAttribute("xml", escapeNewlines(innerXml));
                }
            }

            return mydata.asXML();
        }

        Element mydata = DocumentHelper.createElement("xml");

        String alise;

        // The RowSet alias names each row element, with "@" turned into ".", so "a@b" gives <a.b>
        // elements; an empty alias gives <row>.
        if (group.alise.length() > 0) {
            alise = group.alise;

            if (alise.indexOf("@")>=0) {
            	alise  = StringUtil.replace(alise, "@", ".");
            }
        } else {
            alise = "row";
        }

        Row myrow;
        Field col;
        org.dom4j.Element myrow1;
        String cellValue;
        for (int i = 0; i < group.size(); i++) {
            myrow = group.get(i);
            myrow1 = mydata.addElement(alise);

            for (int j = 0; j < group.fieldSize(); j++) {
                col = group.fieldAt(j);
                cellValue = myrow.get(j).toString();
                // A cell starting with "<xml>" that parses is nested with its root renamed to the
                // field's short name, so "<xml><p/></xml>" in field f becomes <f><p/></f>. Any
                // other value, including XML that fails to parse, becomes an attribute.
                if (cellValue.startsWith("<xml>")) {
                    try {
                        Element root = parseText(cellValue).getRootElement();
                        root.setName(col.getShortName());
                        myrow1.add(root);
                    } catch (Exception ex) {
                    	myrow1.addAttribute(col.getShortName(), escapeNewlines(cellValue));
                    }
                } else {
                	myrow1.addAttribute(col.getShortName(), escapeNewlines(cellValue));
                }
            }
        }

        return mydata.asXML();
    }

    /**
     * A raw line feed in an attribute value would be normalized to a space by XML parsing, so it
     * is written as the two chars backslash and n.
     */
    private static String escapeNewlines(String cellValue) {
        if (cellValue.indexOf("\n")>=0) {
        	cellValue = StringUtil.replace(cellValue, "\n", "\\n");
        }
        return cellValue;
    }

    public static RowSet wrapAsXmlRowSet(RowSet rows) throws HgException {
        ArrayList list = new ArrayList();
        list.add(new Field("XML"));
        RowSet group = new RowSet(list);
        Row row = group.add();
        row.set(0, rowsToXml(rows));
        return group;
    }

    /**
     * 将一个二维数组转为XML格式
     * @param matrix String[][]
     * @return String
     */
    public static String fromMatrix(String[][] matrix) {
        // Row 0 holds the field names, and later rows fill cells by position up to the header's
        // width. For example, {{"a","b"},{"1"}} gives one row with a="1" and b unset. An empty
        // matrix or header, or any failure, yields "".
        if (matrix.length > 0 && matrix[0].length > 0) {
            ArrayList list = new ArrayList();
            for (int i=0; i<matrix[0].length; i++) {
                list.add(new Field(matrix[0][i]));
            }
            RowSet myrowset = new RowSet(list);

            try {
                Row myrow;
                for (int i = 1; i < matrix.length; i++) {
                    myrow = myrowset.add();
                    for (int j = 0; j < matrix[0].length && j<matrix[i].length; j++) {
                        myrow.set(j, matrix[i][j]);
                    }
                }

                return toXml(myrowset);
            } catch (Exception ex) {
                return "";
            }
        } else {
            return "";
        }
    }

}
