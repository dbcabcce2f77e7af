package com.hg.util;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.io.DOMReader;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * HTML helpers: a page read into a dom4j document, entity text to plain text.
 */
public class HtmlUtil {

  /**
   * Cleans the page (tag names in lower case, missing end tags closed, an html/body envelope
   * around it) and returns it as a dom4j document. An empty charset reads UTF-8.
   */
  public static Document parseHtml(Object conn, InputStream in, String charset) throws HgException {
    try {
      HtmlCleaner cleaner = new HtmlCleaner();
      TagNode node = cleaner.clean(in, charset == null || charset.length() == 0 ? "UTF-8" : charset);
      return new DOMReader().read(new DomSerializer(new CleanerProperties(), true).createDOM(node));
    } catch (Exception e) {
      // The cause is kept with the fixed message.
      throw new HgException("解析HTML错误", e);
    } finally {
      try {
        // The stream is closed on success and on failure; the caller must not read it afterwards.
        in.close();
      } catch (Exception e) {
        // already read
      }
    }
  }

  /**
   * Replaces the common character entities (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;nbsp;
   * &amp;#n;) by their characters.
   */
  public static String htmlToText(String html) {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    // html must not be null.
    while (i < html.length()) {
      char c = html.charAt(i);
      // An entity needs its ';' within ten characters of the '&'; a lone '&' in text is copied as
      // is.
      int end = c == '&' ? html.indexOf(';', i) : -1;
      if (end > i && end - i <= 10) {
        String ent = html.substring(i + 1, end);
        String rep = null;
        if (ent.equals("lt")) rep = "<";
        else if (ent.equals("gt")) rep = ">";
        else if (ent.equals("amp")) rep = "&";
        else if (ent.equals("quot")) rep = "\"";
        else if (ent.equals("apos")) rep = "'";
        else if (ent.equals("nbsp")) rep = " ";
        else if (ent.startsWith("#x") || ent.startsWith("#X")) {
          try { rep = String.valueOf((char) Integer.parseInt(ent.substring(2), 16)); } catch (NumberFormatException e) { }
        } else if (ent.startsWith("#")) {
          // An unparsable number leaves rep null and the text is copied unchanged.
          try { rep = String.valueOf((char) Integer.parseInt(ent.substring(1))); } catch (NumberFormatException e) { }
        }
        if (rep != null) {
          sb.append(rep);
          // Scanning resumes after the ';' and output is not rescanned, so "&amp;lt;" gives
          // "&lt;", not "<".
          i = end + 1;
          continue;
        }
      }
      // Unknown names such as "&copy;" are copied literally, one character at a time.
      sb.append(c);
      i++;
    }
    return sb.toString();
  }
}
