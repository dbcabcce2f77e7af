package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * dom4j helpers: a reader that loads no external entities, attribute text encoding, element names,
 * object to document and document to RowSet conversion.
 */
public class XmlUtil {

   /**
    * SAXReader that loads neither external entities nor an external DTD.
    */
   public static SAXReader createSAXReader()
   {
      SAXReader reader = new SAXReader();
      // All three features share one try. If the parser refuses the first, the later ones are not
      // set.
      try {
         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (SAXException e)
      {
         // a parser without these features reads as it is
      }
      return reader;
   }

   /**
    * Encodes text so that it survives as one line and as an attribute value: &amp; &lt; &gt; and
    * &quot; become entities, and tab, CR and LF become &amp;#9; &amp;#13; &amp;#10;. attDecode
    * reverses it.
    */
   public static String attEncode(String s)
   {
      StringBuffer sb = new StringBuffer();
      // s must not be null.
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\t': sb.append("&#9;"); break;
            case '\r': sb.append("&#13;"); break;
            case '\n': sb.append("&#10;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Turns the entities attEncode writes, &amp;apos; and any decimal or hex character reference
    * back into characters. An unknown '&amp;...;' is kept as it is.
    */
   public static String attDecode(String s)
   {
      StringBuffer sb = new StringBuffer();
      int i = 0;
      while (i < s.length())
      {
         char c = s.charAt(i);
         // end is the next ';' anywhere after the '&'. It is used only when the text between them
         // is a known entity.
         int end = (c == '&') ? s.indexOf(';', i) : -1;
         String decoded = null;

         // "&;" has an empty name and is copied as text.
         if (end > i + 1)
         {
            String name = s.substring(i + 1, end);
            if (name.equals("amp")) decoded = "&";
            else if (name.equals("lt")) decoded = "<";
            else if (name.equals("gt")) decoded = ">";
            else if (name.equals("quot")) decoded = "\"";
            else if (name.equals("apos")) decoded = "'";
            else if (name.startsWith("#"))
            {
               try {
                  // "&#65;" and "&#x41;" both give 'A'. The cast to char keeps only 16 bits, so a
                  // code above 0xFFFF does not come back whole.
                  int code = (name.startsWith("#x") || name.startsWith("#X"))
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                  decoded = String.valueOf((char)code);
               } catch (NumberFormatException e)
               {
                  // An unparsable reference such as "&#xZZ;" is copied unchanged.
                  decoded = null;
               }
            }
         }

         if (decoded != null)
         {
            sb.append(decoded);
            i = end + 1;
         }
         else
         {
            // Only the '&' itself is copied, and scanning resumes after it. So "&&amp;" gives
            // "&&".
            sb.append(c);
            i++;
         }
      }
      return sb.toString();
   }

   /**
    * Makes a name usable as an XML element name (and as a file name): surrounding blanks are
    * dropped, every char other than a letter, digit, '_', '-' or '.' is replaced by replacement,
    * and '_' is put in front when the result does not start with a letter or '_'.
    * E.g. fixName("单价：", "") gives "单价", fixName("1 月", "_") gives "_1_月".
    */
   public static String fixName(String name, String replacement)
   {
      String s = name.trim();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         // Character.isLetterOrDigit accepts CJK characters, so Chinese names keep them.
         if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')
            sb.append(c);
         else
            sb.append(replacement);
      }
      // An empty result stays empty and gets no '_'. A leading digit, '-' or '.' gets a '_' put in
      // front.
      if (sb.length() > 0 && !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_'))
         sb.insert(0, '_');
      return sb.toString();
   }

   public static String fixName(String name)
   {
      return fixName(name, "_");
   }

   public static Document fromObj(Object obj) throws HgException
   {
      return fromObj(obj, "xdata");
   }

   /**
    * Builds a document from a Java value. A Document is returned as it is and an Element is copied
    * into a new document. Anything else goes under a root element named rootName: a Map gives one
    * child per key (a Collection value repeats the key per item), a RowSet one "row" per row with
    * one child per field, a Collection or array one "row" per item, and any other value the root
    * text.
    */
   public static Document fromObj(Object obj, String rootName) throws HgException
   {
      if (obj instanceof Document)
         return (Document)obj;
      if (obj instanceof Element)
         return DocumentHelper.createDocument(((Element)obj).createCopy());

      Document doc = DocumentHelper.createDocument();
      fill(doc.addElement(rootName), obj);
      return doc;
   }

   private static void fill(Element e, Object value) throws HgException
   {
      // null leaves the element empty, as in <x/>.
      if (value == null)
         return;

      if (value instanceof Document)
      {
         e.add(((Document)value).getRootElement().createCopy());
      }
      else if (value instanceof Element)
      {
         e.add(((Element)value).createCopy());
      }
      else if (value instanceof Map)
      {
         Map map = (Map)value;
         for (Iterator it = map.keySet().iterator(); it.hasNext();)
         {
            Object key = it.next();
            Object v = map.get(key);
            // Each item of a Collection value repeats the key. {a=[1, 2]} gives <a>1</a><a>2</a>.
            if (v instanceof Collection)
            {
               for (Iterator items = ((Collection)v).iterator(); items.hasNext();)
                  fill(e.addElement(key.toString()), items.next());
            }
            else
               fill(e.addElement(key.toString()), v);
         }
      }
      else if (value instanceof RowSet)
      {
         RowSet rs = (RowSet)value;
         for (int i = 0; i < rs.size(); i++)
         {
            Row row = rs.get(i);
            Element rowElement = e.addElement("row");
            for (int j = 0; j < rs.fieldSize(); j++)
               fill(rowElement.addElement(rs.fieldAt(j).name), row.get(j));
         }
      }
      else if (value instanceof Collection)
      {
         for (Iterator it = ((Collection)value).iterator(); it.hasNext();)
            fill(e.addElement("row"), it.next());
      }
      else if (value instanceof Object[])
      {
         Object[] items = (Object[])value;
         for (int i = 0; i < items.length; i++)
            fill(e.addElement("row"), items[i]);
      }
      else
      {
         // A plain Date is written in the system date-time format through toText.
         e.setText(ValueConverter.toText(value));
      }
   }

   /**
    * Text of a node with all its descendants' text, e.g. "ab" for &lt;x&gt;a&lt;y&gt;b&lt;/y&gt;&lt;/x&gt;.
    */
   public static String getFullText(Node node)
   {
      return node.getStringValue();
   }

   /**
    * Trims every text node under element in place and removes the ones left empty.
    */
   public static void trimText(Element element)
   {
      // The loop runs over a copy because element.remove changes the live content list.
      List content = new ArrayList(element.content());
      for (int i = 0; i < content.size(); i++)
      {
         Object node = content.get(i);
         if (node instanceof Element)
         {
            trimText((Element)node);
         }
         else if (node instanceof Text)
         {
            Text text = (Text)node;
            String s = text.getText().trim();
            // Text consisting only of blanks is removed. Other text loses its outer blanks, so
            // mixed content such as "a <b/> c" loses the spaces around <b/>.
            if (s.length() == 0)
               element.remove(text);
            else
               text.setText(s);
         }
      }
   }

   /**
    * Reads an XML file or URL (any path FileUtils opens). With an empty encoding the parser
    * detects it.
    */
   public static Document read(String path, String encoding) throws HgException
   {
      try {
         // The stream is closed in the finally block, even when parsing fails.
         InputStream in = new FileUtils(path).openInputStream();
         try {
            SAXReader reader = createSAXReader();
            if (encoding != null && encoding.length() > 0)
               return reader.read(new InputStreamReader(in, encoding));
            else
               return reader.read(in);
         } finally {
            in.close();
         }
      } catch (HgException e)
      {
         // An HgException passes through unchanged and is not wrapped a second time.
         throw e;
      } catch (Exception e)
      {
         throw new HgException("读取XML文件" + path + "错误", e);
      }
   }

   /**
    * Reads the "row" elements of an XML file, e.g. /data/table/row, into a RowSet with the given
    * fields. Each field takes the text of the row's child element of the same name; a missing
    * child gives null.
    */
   public static RowSet toRowSet(String fileName, ArrayList fields) throws HgException
   {
      // "//row" finds row elements at any depth, nested ones included.
      List rows = read(fileName, "").selectNodes("//row");

      RowSet rs = new RowSet(fields);
      for (int i = 0; i < rows.size(); i++)
      {
         Element ele = (Element)rows.get(i);
         Row row = rs.add();
         for (int j = 0; j < fields.size(); j++)
         {
            String name = ((Field)fields.get(j)).name;
            // A missing child gives null. With repeated children only the first one of that name
            // is read.
            row.set(name, ele.elementText(name));
         }
      }
      return rs;
   }

   /**
    * Selects nodes of an XML file or URL with xpath (children of the root element when xpath is
    * empty) and returns one row per node. The fields are the names of the nodes' child elements
    * in order of first appearance; when the nodes have no child elements there is one field named
    * after the first node, holding each node's text.
    */
   public static RowSet xquery(String url, String xpath) throws HgException
   {
      // xpath must not be null. An empty xpath selects the children of the root element.
      List nodes = read(url, "").selectNodes(xpath.length() > 0 ? xpath : "/*/*");

      ArrayList names = new ArrayList();
      // Names are gathered over all nodes, so a child that only some nodes have still becomes a
      // column.
      for (int i = 0; i < nodes.size(); i++)
      {
         if (nodes.get(i) instanceof Element)
         {
            for (Iterator it = ((Element)nodes.get(i)).elementIterator(); it.hasNext();)
            {
               String name = ((Element)it.next()).getName();
               if (!names.contains(name))
                  names.add(name);
            }
         }
      }
      // When no node has child elements, the single column is named after the first node. "//@id"
      // gives a column "id". Text nodes have no name and give "VALUE".
      boolean leaves = names.isEmpty();
      if (leaves && nodes.size() > 0)
      {
         String name = ((Node)nodes.get(0)).getName();
         names.add(name != null ? name : "VALUE");
      }

      ArrayList fields = new ArrayList();
      for (int i = 0; i < names.size(); i++)
         fields.add(new Field((String)names.get(i)));

      RowSet rs = new RowSet(fields);
      for (int i = 0; i < nodes.size(); i++)
      {
         Node node = (Node)nodes.get(i);
         Row row = rs.add();
         if (leaves)
         {
            row.set(0, node.getStringValue());
         }
         else if (node instanceof Element)
         {
            for (Iterator it = ((Element)node).elementIterator(); it.hasNext();)
            {
               Element child = (Element)it.next();
               // When a child name repeats within one node, the last value wins.
               row.set(child.getName(), child.getStringValue());
            }
         }
      }
      return rs;
   }

}
