/*
 * HTTP client for an xdoc-style server, with each operation named by a "_func" query parameter on
 * one base URL. login sets that URL, stores the session cookie and marks the client connected;
 * later calls send the cookie back. XML replies whose root is "response" are turned by
 * parseResponseTo into a String, a List of row Maps or a Map, and a reply reporting failure is
 * raised as an Exception. Calls routed through fetch require a prior login, while register,
 * getRunUrl, openRun, upload and download do not check it.
 */
package com.app.doc;

import com.hg.util.ColorUtil;
import com.hg.util.RowSetXml;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class XdocClient {
    /**
     * Set by login to the given URL plus an "xdoc" segment. While it is still empty, built URLs
     * have no protocol and new URL rejects them.
     */
    private String baseUrl = "";
    /**
     * The raw Set-Cookie value from login, sent back unchanged as the Cookie header.
     */
    private String sessionCookie;
    /**
     * True only between a successful login and the next logout.
     */
    private boolean connected = false;
    /**
     * Told about connection changes by login and logout.
     */
    public XdocListener listener;

    private static String encodeParam(String v) {
        return StringUtil.encode(v);
    }

    private Object sendGet(String u) throws Exception {
        return fetch(u, null);
    }

    /**
     * XML replies are parsed, so a server failure throws. Other bodies are copied to out when out
     * is given and otherwise left unread, returning "".
     */
    private Object fetch(String u, OutputStream out) throws Exception {
        if (isConnected()) {
            Object result = "";
            HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
            conn.addRequestProperty("Cookie", sessionCookie);
            String ct = conn.getContentType();
            if (ct.indexOf("xml") >= 0) {
                result = parseResponseTo(conn.getInputStream(), out);
            } else if (out != null) {
                copyStream(out, conn.getInputStream());
            }
            ct = conn.getContentType();
            conn.disconnect();
            return result;
        } else {
            throw new Exception("未连接");
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns 0 or -1. Neither stream is closed here.
     */
    private void copyStream(OutputStream out, InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        int len = 1;
        while (true) {
            len = in.read(buf);
            if (len <= 0) {
                break;
            }
            out.write(buf, 0, len);
        }
    }

    private Object parseResponse(InputStream is) throws Exception {
        return parseResponseTo(is, null);
    }

    /**
     * For a "response" root with success "true", a missing result gives "". dataType "rowset"
     * gives one map per child element with attDecode-decoded attributes, the first map also
     * holding "$fields$". dataType "map" gives the undecoded attributes of the "value" child. Any
     * other dataType gives the text. Other success values throw with the error text and the cause
     * text as cause. A non-"response" document is written to to, if given.
     */
    private Object parseResponseTo(InputStream is, OutputStream to) throws Exception {
        Object result = null;
        Document doc;
        try {
            doc = XmlUtil.createSAXReader().read(is);
        } catch (DocumentException e) {
            throw new Exception("不能解析服务器返回内容", e);
        }
        Element root = doc.getRootElement();
        if (root.getName().equals("response")) {
            if (root.attributeValue("success").equals("true")) {
                Element e = (Element) root.selectSingleNode("result");
                if (e == null) {
                    return "";
                }
                if (e.attributeValue("dataType").equals("rowset")) {
                    List l = e.elements();
                    ArrayList resultList = new ArrayList();
                    for (int i = 0; i < l.size(); i++) {
                        Element e1 = (Element) l.get(i);
                        HashMap map = new HashMap();
                        if (i == 0) {
                            // For example, fields "a,b" with rows <r a=.. b=../> and <r a=../>
                            // give two maps: {$fields$, a, b} and {a}.
                            map.put("$fields$", e.attributeValue("fields", ""));
                        }
                        List fields = e1.attributes();
                        for (int j = 0; j < fields.size(); j++) {
                            Attribute a = (Attribute) fields.get(j);
                            map.put(a.getName(), XmlUtil.attDecode(a.getValue()));
                        }
                        resultList.add(map);
                    }
                    return resultList;
                } else if (e.attributeValue("dataType").equals("map")) {
                    HashMap map = new HashMap();
                    List fields = e.element("value").attributes();
                    for (int j = 0; j < fields.size(); j++) {
                        Attribute a = (Attribute) fields.get(j);
                        map.put(a.getName(), a.getValue());
                    }
                    return map;
                }
                return e.getText();
            } else {
                Element msg = (Element) root.selectSingleNode("error");
                Element cause = (Element) root.selectSingleNode("cause");
                throw new Exception(msg.getText(), new Exception(cause.getText()));
            }
        } else if (to != null) {
            XMLWriter wr = new XMLWriter(to);
            wr.write(doc);
            wr.close();
        }
        return "";
    }

    public void login(String url, String user, String password) throws Exception {
        try {
            // An earlier session is closed first, and any error from that is ignored.
            if (connected) {
                logout();
            }
        } catch (Exception ex) {
        }
        // Both "base/" and "base" become "base/xdoc".
        if (url.endsWith("/")) {
            baseUrl = new StringBuffer(String.valueOf(url)).append("xdoc").toString();
        } else {
            baseUrl = new StringBuffer(String.valueOf(url)).append("/xdoc").toString();
        }
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        // User name and password travel as query parameters, and this request sends no cookie.
        queryUrl.append("?_func=open&_username=").append(encodeParam(user));
        queryUrl.append("&_userpass=").append(encodeParam(password));
        HttpURLConnection conn = (HttpURLConnection) new URL(queryUrl.toString()).openConnection();
        // A reported failure throws here, before the cookie is stored, so connected stays false.
        parseResponse(conn.getInputStream());
        sessionCookie = conn.getHeaderField("Set-Cookie");
        conn.disconnect();
        connected = true;
        if (listener != null) {
            listener.onConnected(this);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void logout() throws Exception {
        try {
            // A failed close request, including one refused because the client is not connected,
            // is ignored. The flag is cleared and the listener told regardless, while baseUrl is
            // kept.
            sendGet(new StringBuffer(String.valueOf(baseUrl)).append("?_func=close").toString());
        } catch (Exception e) {
        }
        connected = false;
        if (listener != null) {
            listener.onDisconnected(this);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Uses the baseUrl argument rather than the stored one; the server's adduser needs the session
     * cookie like every call but login. Keys go unencoded, and values must be Strings.
     */
    public void register(String baseUrl, Map paramMap) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=adduser");
        for (String k : (Set<String>) paramMap.keySet()) {
            queryUrl.append("&").append(k).append("=").append(encodeParam((String) paramMap.get(k)));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(queryUrl.toString()).openConnection();
        conn.addRequestProperty("Cookie", sessionCookie);
        parseResponseTo(conn.getInputStream(), null);
        conn.disconnect();
    }

    /**
     * Only builds the URL, in the form baseUrl?_func=run&_dir=<cmd>&<key>=<value> with all parts
     * encoded. No request is sent and no cookie is attached.
     */
    public String getRunUrl(String cmd, Map params) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=run&_dir=").append(encodeParam(cmd));
        for (String k : (Set<String>) params.keySet()) {
            queryUrl.append("&").append(encodeParam(k)).append("=").append(encodeParam(params.get(k).toString()));
        }
        return queryUrl.toString();
    }

    public InputStream openRun(String cmd, Map params) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=run&_dir=").append(encodeParam(cmd));
        HttpURLConnection conn = (HttpURLConnection) new URL(queryUrl.toString()).openConnection();
        conn.addRequestProperty("Cookie", sessionCookie);
        conn.setDoOutput(true);
        // Unlike getRunUrl, the parameters are sent in the request body, each as "&key=value", so
        // the body starts with "&".
        OutputStream os = conn.getOutputStream();
        for (String k : (Set<String>) params.keySet()) {
            Object v = params.get(k);
            // Values are converted before encoding. null becomes "". A non-String "_xdata" becomes
            // XML even if it is an Image. Image, Color and String[][] values use their converters,
            // and anything else uses toString.
            if (v == null) {
                v = "";
            }
            if (k.equals("_xdata")) {
                if (!(v instanceof String)) {
                    v = XmlUtil.fromObj(v).asXML();
                }
            } else if (v instanceof Image) {
                v = GraphicsUtil.toDataUri((Image) v);
            } else if (v instanceof Color) {
                v = ColorUtil.toHex((Color) v);
            } else if (v instanceof String[][]) {
                v = RowSetXml.fromMatrix((String[][]) v);
            }
            // getBytes uses the platform default charset.
            os.write(new StringBuffer("&").append(encodeParam(k)).append("=").toString().getBytes());
            os.write(encodeParam(v.toString()).getBytes());
        }
        os.flush();
        os.close();
        // The reply is returned unparsed and the connection left open, so server errors are not
        // detected here.
        return conn.getInputStream();
    }

    public void upload(InputStream fis, String dest) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(new StringBuffer(String.valueOf(baseUrl)).append("?_func=up&_dir=").append(encodeParam(dest)).toString()).openConnection();
        conn.addRequestProperty("Cookie", sessionCookie);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setDoOutput(true);
        OutputStream conn_out = conn.getOutputStream();
        // fis is read to its end but not closed. The reply is then parsed, so a server failure
        // throws.
        copyStream(conn_out, fis);
        conn_out.flush();
        conn_out.close();
        parseResponse(conn.getInputStream());
        conn.disconnect();
    }

    public void download(OutputStream out, String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(new StringBuffer(String.valueOf(baseUrl)).append("?_func=down&_dir=").append(encodeParam(path)).toString()).openConnection();
        conn.addRequestProperty("Cookie", sessionCookie);
        conn.setDoInput(true);
        // The body is copied raw without XML parsing, and out is flushed and closed afterwards.
        copyStream(out, conn.getInputStream());
        out.flush();
        out.close();
        conn.disconnect();
    }

    public List listDirectory(String path) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=dirlist&_dir=").append(encodeParam(path));
        // The cast expects a rowset reply. A reply without a result ("") or with a map would throw
        // ClassCastException.
        return (ArrayList) sendGet(queryUrl.toString());
    }

    public List listDocuments(String path) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=doclist&_dir=").append(encodeParam(path));
        return (ArrayList) sendGet(queryUrl.toString());
    }

    public void removeFile(String path) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=remove&_dir=").append(encodeParam(path));
        sendGet(queryUrl.toString());
    }

    public void copyFile(String srcPath, String destPath) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=copy&_dir=").append(encodeParam(srcPath));
        queryUrl.append("&_tardir=").append(encodeParam(destPath));
        sendGet(queryUrl.toString());
    }

    public void renameFile(String path, String newName) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=rename&_dir=").append(encodeParam(path)).append("&_tarname=").append(encodeParam(newName));
        sendGet(queryUrl.toString());
    }

    public void makeDirectory(String path) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=mkdir&_dir=").append(encodeParam(path));
        sendGet(queryUrl.toString());
    }

    public Properties getEnvironment() throws Exception {
        // Only a non-XML body, or XML whose root is not "response", reaches cap. A "response"
        // reply that does not throw leaves the Properties empty.
        ByteArrayOutputStream cap = new ByteArrayOutputStream();
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=env");
        fetch(queryUrl.toString(), cap);
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(cap.toByteArray()));
        return props;
    }

    public List queryRows(String connsid, String sql) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        // QueryConfig.rowLimit is appended as is. The rows come back as maps, with "$fields$" in
        // the first.
        queryUrl.append("?_func=query&_conn=").append(encodeParam(connsid)).append("&_sql=").append(encodeParam(sql)).append("&_rows=").append(QueryConfig.rowLimit);
        return (ArrayList) sendGet(queryUrl.toString());
    }

    public List listParams(String path) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=params&_dir=").append(encodeParam(path));
        return (ArrayList) sendGet(queryUrl.toString());
    }

    public void shareFile(String path) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=share&_dir=").append(encodeParam(path));
        sendGet(queryUrl.toString());
    }

    public void unshareFile(String path) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=unshare&_dir=").append(encodeParam(path));
        sendGet(queryUrl.toString());
    }

    public List listUsers() throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=userlist");
        return (ArrayList) sendGet(queryUrl.toString());
    }

    public Map getUserInfo() throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=uinfo");
        // Expects a "map" result. A result without one fails the cast.
        return (Map) sendGet(queryUrl.toString());
    }

    public void changePassword(String oldPass, String newPass) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=password");
        queryUrl.append("&oldPassword=").append(encodeParam(oldPass));
        queryUrl.append("&newPassword=").append(encodeParam(newPass));
        // Called for its side effect; a refused change surfaces as the thrown Exception.
        fetch(queryUrl.toString(), null);
    }

    public void setUserInfo(Map paramMap) throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=setuinfo");
        for (String k : (Set<String>) paramMap.keySet()) {
            // Keys and values are both encoded, and values go through toString.
            queryUrl.append("&").append(encodeParam(k)).append("=").append(encodeParam(paramMap.get(k).toString()));
        }
        fetch(queryUrl.toString(), null);
    }

    public String getAbout() throws Exception {
        StringBuffer queryUrl = new StringBuffer(baseUrl);
        queryUrl.append("?_func=about");
        // Expects a plain-text result, which is "" when the reply has no result element.
        return (String) sendGet(queryUrl.toString());
    }

    protected void finalize() throws Throwable {
        try {
            // Logs out on garbage collection if still connected, ignoring errors.
            if (connected) {
                logout();
            }
        } catch (Exception e) {
        }
    }
}
