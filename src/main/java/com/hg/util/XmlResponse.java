package com.hg.util;

import com.hg.data.RowSet;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reply of the database servers: a success flag, the error texts and named values (strings or
 * RowSets, kept in BaseResult's params). toXml() gives
 * <pre>
 * &lt;response success="true"&gt;&lt;error&gt;..&lt;/error&gt;&lt;cause&gt;..&lt;/cause&gt;&lt;params&gt;..&lt;/params&gt;&lt;/response&gt;
 * </pre>
 * and the String constructor reads that text back. error and cause are written only when set.
 */
public class XmlResponse extends BaseResult {

   public boolean success = false;

   public String errMsg;

   public String causeMsg;

   /**
    * A value as getEntry returns it: data is the String or RowSet stored under the name.
    */
   public static class Entry {
      public Object data;

      Entry(Object data)
      {
         this.data = data;
      }
   }

   public XmlResponse()
   {
   }

   public XmlResponse(String xml) throws HgException
   {
      try {
         // This reads only the flag and the messages. fromXml reads the params from the same text
         // afterwards, so malformed XML is reported here first.
         Element root = XmlUtil.createSAXReader().read(new StringReader(xml)).getRootElement();

         // Anything other than exactly "true" gives false, and that includes a missing attribute.
         success = "true".equals(root.attributeValue("success"));
         // elementText gives null for an absent element. This matches toXml, which writes error
         // and cause only when they are non-null.
         errMsg = root.elementText("error");
         causeMsg = root.elementText("cause");
      } catch (DocumentException e)
      {
         throw new HgException("XML文本格式错误", e);
      }

      fromXml(xml);
   }

   public String toXml() throws HgException
   {
      Document doc = DocumentHelper.createDocument();
      Element root = doc.addElement("response");
      root.addAttribute("success", String.valueOf(success));

      if (errMsg != null)
         root.addElement("error").setText(errMsg);
      if (causeMsg != null)
         root.addElement("cause").setText(causeMsg);

      root.add(buildParamsXml());

      return doc.asXML();
   }

   public void set(String name, String value)
   {
      setString(name, value);
   }

   public void set(String name, RowSet value)
   {
      setRowSet(name, value);
   }

   public void put(String name, String value)
   {
      setString(name, value);
   }

   public void put(String name, RowSet value)
   {
      setRowSet(name, value);
   }

   public void addValue(String name, String value)
   {
      setString(name, value);
   }

   /**
    * The string stored under name, "" when there is none.
    */
   public String getString(String name)
   {
      return getStringValue(name);
   }

   public String getValue(String name)
   {
      return getString(name);
   }

   /**
    * The value stored under name as a QueryResult: type 12 for a string, 9001 for a RowSet; null
    * when there is none.
    */
   public QueryResult getQueryResult(String name)
   {
      return getParam(name);
   }

   /**
    * The value stored under name, or null when there is none.
    */
   public Entry getEntry(String name)
   {
      QueryResult qr = getParam(name);
      // Wraps only the stored value. An unknown name gives null, not an empty Entry.
      return qr != null ? new Entry(qr.value) : null;
   }

}
