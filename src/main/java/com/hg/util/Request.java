/*
 * Extends BaseResult with a connection name and a command, serialised together as a <request>
 * document containing <conn>, <cmd> and <params>. The string constructor parses the text once to
 * read conn and cmd. It then hands the same text to fromXml, which parses it again to load the
 * parameters. toXml builds the same shape in reverse, so its output can be passed back to that
 * constructor.
 */
package com.hg.util;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class Request extends BaseResult  {
   
   public String connName = "";
   
   public String cmd = "";
   
   public Request()
   {
   }
   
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
   
   
   public Request(String request) throws HgException
   {
      try {
         Document doc = parseXml(request);
         Element root = doc.getRootElement();
         
         // Both <conn> and <cmd> must exist under the root; a missing one makes element() return
         // null, and the resulting NullPointerException is not turned into HgException.
         connName = root.element("conn").getText();
         cmd =root.element("cmd").getText();
   
         fromXml(request);
      }
      catch (DocumentException e)
      {
         throw new HgException("XML文本格式错误");
      }   
      
   }
   
   public String toXml() throws HgException
   {
      Document doc = DocumentHelper.createDocument();
      Element request = DocumentHelper.createElement("request");
     
      doc.add(request);
      Element conn = DocumentHelper.createElement("conn");
      conn.setText(connName);
      request.add(conn);
      
      Element cmdElement = DocumentHelper.createElement("cmd");
      cmdElement.setText(cmd);
      request.add(cmdElement);
      
      request.add(buildParamsXml());
      
      return doc.asXML();
   }    

   public void addParam(String paramName, String value)
   {
      setString(paramName, value);
   }

   /**
    * Returns exactly what toXml returns.
    */
   public String toText() throws HgException
   {
      return toXml();
   }

}
