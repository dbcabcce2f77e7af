/*
 * Holds a set of named parameters, each a QueryResult tagged with a type code, and converts them
 * to and from XML. The code maps 12 to a string, 9000 to a Row and 9001 to a RowSet. The typed
 * setters put entries into the shared params map by name, so setting the same name again replaces
 * the earlier entry. buildParamsXml writes the map as a <params> element with one <param> child
 * per entry, whose type attribute says which of the three shapes follows. fromXml clears the map
 * and rebuilds it from the first <params> under the document root, turning text back into values
 * through ValueConverter and each field's numeric type.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class BaseResult {

   /**
    * Maps parameter name to QueryResult. It is a raw HashMap, so the order of <param> elements
    * written by buildParamsXml is not fixed.
    */
   public HashMap params = new HashMap();
   
   
   public void setString(String paramName, String value)
   {
      params.put(paramName, new QueryResult(paramName, 12, value));
   }
   
   public void setRow(String paramName, Row row)
   {
      params.put(paramName, new QueryResult(paramName, 9000, row));
   }
   
   public void setRowSet(String paramName, RowSet rowSet)
   {
      params.put(paramName, new QueryResult(paramName, 9001, rowSet));
   }

  
   
   public void remove(String paramName)
   {
      params.remove(paramName);
   }

   
   public QueryResult getParam(String paramName)
   {
      return (QueryResult )params.get(paramName);
   }
   
   public String getStringValue(String paramName)
   {
      QueryResult qr = (QueryResult)params.get(paramName);
      // A missing name yields an empty string, not null; a stored Row or RowSet under this name
      // throws ClassCastException on the cast.
      return qr != null ? (String)qr.value : "";
   }
   
   public int getInt(String paramName)
   {
      // Since a missing name gives "", an absent parameter fails here with NumberFormatException
      // just as a non-numeric one does.
      return Integer.parseInt( getStringValue(paramName));
   }
   
   
   public Row getRow(String paramName)
   {
      QueryResult qr = (QueryResult)params.get(paramName);
      // Returns null for a missing name, unlike getStringValue, which returns an empty string.
      return qr != null ? (Row )qr.value : null ;
      
   }
   
   
   public RowSet getRowSet(String paramName)
   {
      QueryResult qr = (QueryResult)params.get(paramName);
      return qr != null ? (RowSet )qr.value : null ;
      
      
   }
   
   
  
   /**
    * Returns a detached <params> element for the caller to attach, as Request.toXml does. A Row
    * becomes one <field> per column carrying name, numeric type and text. A RowSet writes its
    * column names and types once under <fields>, then one <row> per record under <rows>. Cells
    * inside each <row> carry only a name and text, in header order.
    */
   protected Element buildParamsXml() throws HgException
   {
      QueryResult qr;
      Element result = DocumentHelper.createElement("params");
      
      java.util.Iterator it = params.keySet().iterator();
      
      while (it.hasNext())
      {   
         qr  = (QueryResult)params.get((String)it.next());   
         
         Element param = DocumentHelper.createElement("param");
         param.addAttribute("name", qr.name);
      
         // An entry whose code is none of 12, 9000 or 9001 still produces a <param>, with only its
         // name attribute.
         if (qr.type == 12)
         {
            param.addAttribute("type", "string");
            param.setText((String)qr.value);
         }   
         else if (qr.type == 9000)
         {
            param.addAttribute("type", "row");
            Row row = (Row)qr.value;
            
            for (int i=0; i < row.fieldSize(); i++) {
               Field f = row.fieldAt(i);
               Element field = DocumentHelper.createElement("field");
               field.addAttribute("name", f.name);
               field.addAttribute("type", String.valueOf(f.type));
               field.setText( row.getString(f.name));
           
               param.add(field);
            }
         }
         else if (qr.type == 9001)
         {
           param.addAttribute("type", "rowset");
           RowSet rowSet = (RowSet)qr.value;
           
           Element fieldsE = DocumentHelper.createElement("fields");
           param.add(fieldsE);
           for (int i=0; i < rowSet.fieldSize(); i++) {
              
              
              DocumentHelper.createElement("field");
              
              Field f = rowSet.fieldAt(i);
              Element field = DocumentHelper.createElement("field");
              field.addAttribute("name", f.name);
              field.addAttribute("type", String.valueOf(f.type));
               
              fieldsE.add(field);
              
           }
           
           Element rows = DocumentHelper.createElement("rows");
           param.add(rows);
           
           // For a RowSet with columns A and B and three records, this gives three <row> elements,
           // each holding two <field> cells named A and B.
           for (int i=0; i < rowSet.size(); i++) {
              Row row = rowSet.get(i);
              
              Element rowE = DocumentHelper.createElement("row");
              rows.add(rowE);
              
              for (int j=0; j < rowSet.fieldSize(); j++) {
                 
                 DocumentHelper.createElement("field");
              
                 Field f = rowSet.fieldAt(j);
                 Element field = DocumentHelper.createElement("field");
                 field.addAttribute("name", f.name);
                 // A missing cell value is written as an empty string through the default
                 // argument.
                 field.setText( row.getString(f.name, ""));
              
                 rowE.add(field);
              }
           }
         }
         
         
         result.add(param);
      }
      
      return result;
   }
   
   
   /**
    * Builds a SAXReader with external general entities, external parameter entities and external
    * DTD loading switched off. A parser that rejects any of these features is reported as
    * DocumentException.
    */
   private static Document parseXml(String text) throws DocumentException
   {
      SAXReader reader = new SAXReader();
      try {
         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (SAXException e) {
         throw new DocumentException(e.getMessage(), e);
      }
      return reader.read(new StringReader(text));
   }
   
   public void fromXml(String xml) throws HgException
   {
      // Clearing first means parameters absent from the new XML are dropped. A parse failure
      // leaves the map empty.
      params.clear();
   
      // Declared outside the loop, so a <param> whose type matches no branch leaves qr holding the
      // previous parameter, and the put below re-stores that same entry.
      QueryResult qr = null;
      
      try {
         Document doc = parseXml(xml);
         Element root = doc.getRootElement();
        
         // only the first <params> element is read
         Iterator i = root.elementIterator("params");
         if (i.hasNext()) {
           
            Element params = (Element)i.next();
            
            for (Iterator j = params.elementIterator("param"); j.hasNext();) {
               Element p = (Element)j.next();
               
               // The type attribute must be present; attributeValue returns null when it is
               // absent, and equals on null throws NullPointerException, which the
               // DocumentException handler does not catch.
               if (p.attributeValue("type").equals("string"))
               {
                  qr = new QueryResult( p.attributeValue("name"), 12, p.getText());
               }
               else if (p.attributeValue("type").equals("row"))
               {   
                  ArrayList fields = new ArrayList();
                  HashMap map = new HashMap();
                  
                  for (Iterator k = p.elementIterator("field"); k.hasNext();) {
                     
                     Element field = (Element)k.next();
                    
                     Field f = new Field();
                     f.name = field.attributeValue("name");
                     // The type attribute must be a decimal integer, or Integer.parseInt throws
                     // NumberFormatException.
                     f.type = Integer.parseInt(field.attributeValue("type"));
                     
                     fields.add(f);
                     // Values are collected by field name and set on the Row in one call after its
                     // field list is built.
                     map.put(f.name, ValueConverter.toValue(field.getText(), f.type));
                     
                  }
                  
                  Row row = new Row(fields);
                  row.setData(map);
                   
                   qr = new QueryResult( p.attributeValue("name"), 9000, row);
               }
               else if (p.attributeValue("type").equals("rowset"))
               {
                  ArrayList fields = new ArrayList();
                  
                  // A rowset <param> needs both a <fields> and a <rows> child; element() returns
                  // null for a missing one.
                  for (Iterator k = p.element("fields").elementIterator("field"); k.hasNext();) {
                     
                     Element field = (Element)k.next();
                    
                     Field f = new Field();
                     f.name = field.attributeValue("name");
                     f.type = Integer.parseInt(field.attributeValue("type"));
                     
                     fields.add(f);
                     
                     
                  }
                  
                  RowSet rowSet = new RowSet(fields);

                  Row row;
                  
                  for (Iterator k = p.element("rows").elementIterator("row"); k.hasNext();) {
                  
                     Element ele = (Element)k.next();
                  
                     row = rowSet.add();
                     int pos = 0;
                     
                     // Cells take their type from the header by position, while their value is
                     // stored under their own name attribute. For example, the second cell in a
                     // row is converted with the second header field's type. A row with more cells
                     // than header fields throws IndexOutOfBoundsException.
                     for (Iterator m = ele.elementIterator("field"); m.hasNext();) {
                        Element rowCell = (Element)m.next();
                        row.set(rowCell.attributeValue("name"), ValueConverter.toValue( 
                                 rowCell.getText(), ((Field)fields.get(pos++)).type)); 
                     }
                  }
                  
                  qr = new QueryResult( p.attributeValue("name"), 9001, rowSet);
      
               }
                  
                  
               if (qr != null)  
                  this.params.put(qr.name, qr);
                 
            }   
         } 
         
      } catch (DocumentException e)
      {
         // Only XML parse errors are translated here; conversion or cast errors propagate
         // unchanged.
         throw new HgException("XML文本格式错误", e);
      }   
         
      
   }
   
}
