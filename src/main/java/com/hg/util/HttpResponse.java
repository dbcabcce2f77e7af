package com.hg.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the body and the Content-Type header of an HTTP connection. For "text/html; charset=GBK"
 * getContentType gives "text/html" and getCharset gives "GBK".
 */
public class HttpResponse {

  private HttpURLConnection connection;

  public HttpResponse(HttpURLConnection connection) {
    this.connection = connection;
  }

  public InputStream getStream() throws IOException {
    // HttpURLConnection throws IOException here for error statuses (400 and above).
    return connection.getInputStream();
  }

  /**
   * The media type without parameters, or null when the reply has no Content-Type.
   */
  public String getContentType() {
    String type = connection.getContentType();
    if (type == null) {
      return null;
    }
    int p = type.indexOf(';');
    // e.g. " text/html ; charset=GBK" gives "text/html".
    return (p >= 0 ? type.substring(0, p) : type).trim();
  }

  /**
   * The charset parameter of Content-Type without quotes, or null when there is none.
   */
  public String getCharset() {
    String type = connection.getContentType();
    if (type == null) {
      return null;
    }
    String[] params = type.split(";");
    // Starts at 1 because params[0] is the media type.
    for (int i = 1; i < params.length; i++) {
      String param = params[i].trim();
      // The parameter name matches case-insensitively; the value keeps its case.
      if (param.toLowerCase().startsWith("charset=")) {
        String charset = param.substring(8).trim();
        // Quotes are stripped only when both ends have one, e.g. "\"UTF-8\"" gives UTF-8; length >
        // 1 keeps a lone quote from failing substring.
        if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
          charset = charset.substring(1, charset.length() - 1);
        }
        return charset;
      }
    }
    return null;
  }
}
