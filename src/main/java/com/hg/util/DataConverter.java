/*
 * Converts between a JSON-like text format and nested Map, List and String values, and turns those
 * values into dom4j XML. parseValue picks parseMap, parseList or unquote by the first character,
 * and the two parsers call back into parseValue for each nested value. formatMap and formatValue
 * write the reverse, escaping with quoteString. Non-map list items are written wrapped as
 * {String:...}, and parseValue unwraps a map whose only key is String, so such items survive a
 * round trip.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;


@SuppressWarnings("unchecked")
public class DataConverter {

  public static Document parseDocument(String x) {
    return toDocument(parseValue(x));
  }
  
  private static Document toDocument(Object value) {
    Document doc;
    
    if (value instanceof Map) doc = mapToDocument((Map)value);
    else if (value instanceof List) doc = listToDocument((List)value);
    else {
      // A scalar becomes a single String element holding its text.
      doc = DocumentHelper.createDocument();
      doc.addElement("String").setText(value.toString());
    }
    return doc;
  }
  
  private static Document listToDocument(List value) {
    Document doc = DocumentHelper.createDocument();
    // Each list element becomes a row under an xdata root; rows for non-map elements stay empty.
    Element root = doc.addElement("xdata");
    List list = value;          
    
    for (int i = 0; i < list.size(); i++) {
      
      Element row = root.addElement("row");
      Object o = list.get(i);
      if (o instanceof Map) fillElement(row, (Map)o);  
    }
    return doc;
  } 
  
  private static Document mapToDocument(Map broken) {
    Document doc = DocumentHelper.createDocument();
    Element root = doc.addElement("Object");
    
    // For example {"user":{"id":"1"}} fills Object with one user child, so user becomes the
    // document root; a map with two scalar keys keeps the Object root.
    fillElement(root, broken);
    // a single non-list child becomes the root itself
    if (!root.attributeIterator().hasNext() && root.elements() != null &&
        root.elements().size() == 1 && broken.size() > 0 &&
        !(broken.get(broken.keySet().iterator().next()) instanceof List))
      doc.setRootElement((Element)root.elements().get(0));
    return doc;
  }
  
  /**
   * Each map value becomes a child named by its key: maps recurse, each map inside a list yields
   * its own repeated child, so {"r":[{"a":"1"},{"a":"2"}]} gives two r children, non-map list
   * items are skipped, and other values become text from toString.
   */
  private static void fillElement(Element e, Map broken) {
    Iterator it = broken.keySet().iterator();
    while (it.hasNext()) {
      String key = (String)it.next();
      Object value = broken.get(key);
      
      if (value instanceof Map) {
        fillElement(e.addElement(key), (Map)value);
      } else if (value instanceof List) {
        List children = (List)value;
        
        for (int i = 0; i < children.size(); i++) {
        if (children.get(i) instanceof Map) 
          fillElement(e.addElement(key), (Map)children.get(i));    
        }   
      } else {
          Element c = e.addElement(key);
          String s = value.toString();
          
          c.setText(s);
      }
    }
  }
  
  /**
   * Scans the body once, tracking quote state and the depths of square and curly brackets; commas
   * and colons split only at depth zero outside quotes. A value ends at a top-level comma or at
   * the bracket that closes a nested value. Input not wrapped in braces gives an empty map.
   */
  public static Map parseMap(String x) {
    String p = x.trim(), key = "";
    
    if (p.startsWith("{") && p.endsWith("}")) {
      p = p.substring(1, p.length() - 1);
    } else {
      return new HashMap();
    }
    Map broken = new HashMap();
    boolean qua = false;
    StringBuffer s = new StringBuffer();
    int braB = 0;
    int braS = 0;
    boolean key0 = true;
    boolean v = false;
    
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      // Characters are collected before being classified, so delimiters land in s and are trimmed
      // off when a key or value ends.
      if (key0 || v) s.append(c);
      if (qua) {
        // The backslash and the escaped character are both kept for unquote to decode, and an
        // escaped quote does not end the string.
        if (c == '\\') {
          if (i + 1 < p.length())
          s.append(p.charAt(++i));
        } else if (c == '"') {
          qua = false;                    
        }
      } else {
        if (c == '"') {
          qua = true; 
        } else if (c == ',') {
          if (braB == 0 && braS == 0) {
            if (key.length() > 0) {
              s.setLength(s.length() - 1);
              broken.put(key, parseValue(s.toString()));
            }
            key = "";
            s.setLength(0);
            key0 = true;
          }                    
        } else if (c == ':') {
          if (key0) {
            // Drops the colon; the key is unquoted, so keys may be quoted or bare.
            s.setLength(s.length() - 1);
            key = unquote(s.toString());
            s.setLength(0);
            key0 = false;
            v = true;
          }
        } else if (c == '[') {            
          if (braB == 0 && braS == 0) v = true; 
          braS++;       
        } else if (c == ']') {
          braS--;
          // The closing bracket stays in s for the nested parse; clearing the key stops the comma
          // that follows from storing the value again.
          if (braB == 0 && braS == 0) {
            if (key.length() > 0) {
              broken.put(key, parseValue(s.toString()));
            }
            key = "";
            s.setLength(0);
            v = false;
          }
        } else if (c == '{') {            
          if (braB == 0 && braS == 0) v = true; 
          braB++;   
        } else if (c == '}') {
          braB--;
          if (braB == 0 && braS == 0) {
            if (key.length() > 0) {
              broken.put(key, parseValue(s.toString()));
            }
            key = "";
            s.setLength(0);
            v = false;
          }
        }
      }
    }   
    // A final scalar with no trailing comma is stored here, unquoted but not parsed further.
    // Tracing {"a":"x","b":[{"c":1}]}: a is stored as x at the comma, b as a one-map list at its
    // closing bracket, and s ends empty.
    if (s.length() > 0) broken.put(key, unquote(s.toString()));
    return broken;
  }
  
  /**
   * Collects only bracketed or braced elements at depth zero, so [1,{"a":"b"}] yields a
   * one-element list; input not wrapped in square brackets gives an empty list.
   */
  private static List parseList(String p) {
    List broken = new ArrayList();
    if (p.startsWith("[") && p.endsWith("]")) {
      p = p.substring(1, p.length() - 1);
    } else {
      return new ArrayList();
    }
    int braB = 0, braS = 0;
    boolean qua = false, v = false;
    StringBuffer s = new StringBuffer();
    
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (qua) {
        if (c == '\\') {
          if (i + 1 < p.length()) {
            i++;
            // Inside a collected element the escape pair is kept for the nested parse; otherwise
            // it is skipped. Either way an escaped quote never ends the string.
            if (v) {
              s.append(c).append(p.charAt(i));
              continue;
            }
          }
        } else if (c == '"') {
          qua = false;
        }
      } else {
        if (c == '"') {
          qua = true;
        } else if (c == '[') {
          if (braB == 0 && braS == 0) v = true;
          braS++;
        } else if (c == ']') {
          braS--;
          if (braB == 0 && braS == 0) {
            s.append(c);
            broken.add(parseValue(s.toString()));
            s.setLength(0);
            v = false;
          }
        } else if (c == '{') {          
          if (braB == 0 && braS == 0) v = true;
          braB++;
        } else if (c == '}') {
          braB--;
          if (braB == 0 && braS == 0) {
            s.append(c);
            broken.add(parseValue(s.toString()));
            s.setLength(0);
            v = false;
          }
        }
      }
      if (v) s.append(c);
    }
    return broken;
  }
  
  private static Object parseValue(String s) {
    String t = s.trim();
    // Anything not starting with a square or curly bracket is treated as a scalar string.
    if (t.startsWith("[")) return parseList(t);
    else if (t.startsWith("{")) {
      Map m = parseMap(t);
      // a lone "String" key wraps a plain value
      if (m.size() == 1 && m.keySet().iterator().next().equals("String")) {
        return m.get(m.keySet().iterator().next());
      } else {
        return m;
      }
    }
    return unquote(t);
  }
  
  public static String formatMap(Map m) {
    StringBuffer s = new StringBuffer();
    Iterator p = m.keySet().iterator();
    
    s.append("{");
    for (boolean b = true; p.hasNext(); b = false) {
      if (!b) s.append(",");
      String key = (String)p.next();
      s.append(quoteString(key)).append(":");
      s.append(formatValue(m.get(key)));
    }
    s.append("}");
    
    return s.toString();
  }
  
  private static String formatValue(Object value) {
    if (value == null) value = "";
    // Strings, boxed numbers and other java.lang types are quoted, so 5 reads back as "5".
    if (value instanceof String || 
    	value.getClass().isPrimitive() ||
    	value.getClass().getName().startsWith("java.lang")) 
      return quoteString(value.toString());
    else if (value instanceof List) {
      StringBuffer s = new StringBuffer("[");
      List c = (List)value;
      
      for (int i = 0; i < c.size(); i++) {
        if (i > 0) s.append(",");
        Object p = c.get(i);
        // Map items are written as objects; other items are wrapped so that parseList, which keeps
        // only bracketed elements, still reads them.
        if (p instanceof Map) s.append(formatValue(c.get(i)));
        else s.append("{String:").append(formatValue(c.get(i))).append("}");
      }
      s.append("]");
      return s.toString();
    } else if (value instanceof Map) {
      return formatMap((Map)value);
    } else {
      return quoteString(value.toString());
    }
  }
  
  /**
   * Escapes backslash, slash, newline, return, tab and both quote kinds inside double quotes, e.g.
   * a/b becomes "a\/b".
   */
  public static String quoteString(String s) {
    StringBuffer sb = new StringBuffer();
    sb.append("\"");
    for (int i = 0; i < s.length(); i = i + 1) {
      char c = s.charAt(i);
      if (c == '\\') sb.append("\\\\");
      else if (c == '/') sb.append("\\/");
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else if (c == '\t') sb.append("\\t");
      else if (c == '\'') sb.append("\\\'");
      else if (c == '\"') sb.append("\\\"");
      else sb.append(c);
    }
    sb.append("\"");
    return sb.toString();
  }
  
  /**
   * Strips one pair of surrounding quotes; \n, \r and \t become control characters, and any other
   * escaped character stands for itself, e.g. \/ gives /. Unquoted text is only trimmed.
   */
  public static String unquote(String s) {
    s = s.trim();
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      s = s.substring(1, s.length() - 1);
    } else {
      return s;
    }
    
    StringBuffer sb = new StringBuffer();
    
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        c = s.charAt(++i);
        if (c == 'n') c = '\n';
        else if (c == 'r') c = '\r';
        else if (c == 't') c = '\t';
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
}
