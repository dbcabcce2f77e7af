/*
 * Answers an HTTP request with XML produced by a pluggable XData implementation whose class name
 * is read from the doc.xdata property. handleRequest creates that object, copies the request
 * parameters into params, dispatches on _func to object, model or data, and serializes the result
 * with XmlUtil under the XData's name. Any exception along the way produces a response document
 * with error and cause elements instead. The three fields hold per-call state and are overwritten
 * at the start of each request.
 */
package com.hg.xdoc;

import com.hg.util.HgException;
import com.hg.util.PropertyMap;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * 用于在WEB服务器中接收并处理请求， 并将结果以XML返回给浏览器客户端  <br>
 * XData接口实现类由系统属性doc.xdata指定。<br>
 *
 * 请求语法：jsp?_func=FUNCTION&_id=ID [&params]  <br>
 * FUNCTION:
 * 	<table>
 * 	<tr><td>名称</td><td>功能</td></tr>
 * 	<tr><td>object</td><td>调用XData.object()</td></tr>
 *  <tr><td>model</td><td>根据指定ID获取数据模板结构</td></tr>
 *  <tr><td>data</td><td>根据指定ID返回数据集</td></tr>
 *  </table>
 *
 * @see XData
 */

public class XDataRequestHandler
{
    /**
     * 处理远程请求并返回结果
     * @param  request  浏览器HttpServletRequest
     * @param  response 浏览器HttpServletResponse
     * @throws IOException
     */
    public void handleRequest(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {

        String xdataClass = SysMgr.getProperty("doc.xdata");

        // With an empty class name nothing is written to the response.
        if(xdataClass.length() > 0) {
            try {

                // A fresh XData instance is made on every request through its no-argument
                // constructor.
                xdata = (XData)Class.forName(xdataClass).newInstance();
        		this.request = request;
        		this.params = new PropertyMap();

                Enumeration e = this.request.getParameterNames();
                while(e.hasMoreElements()){
                    String name = (String)e.nextElement();
                    // Each value is passed through URLDecoder with UTF-8 before being stored under
                    // its parameter name.
                    String value = URLDecoder.decode(request.getParameter(name),"UTF-8");
                    this.params.put(name, value);
                }

        		Object outData = null;
        		String cmd = params.getStringOrEmpty("_func");
                String key = "";

            	if(cmd.equals("object")) {
        			outData = xdata.object();
        		} else if(cmd.equals("model")) {
            	    key = params.getStringOrEmpty("_id");
        			outData = xdata.model(key, params.getMap());
        		} else if(cmd.equals("data")) {
            	    key = params.getStringOrEmpty("_id");
        			outData = xdata.data(key, params.getMap());
        		}else{
        			// An unknown or absent _func yields an empty string, which is still serialized
        			// and sent.
        			outData = "";
        		}

                //xml document
                Document doc = XmlUtil.fromObj(outData, xdata.getName());

                // An exception while writing is caught here and does not reach the outer catch, so
                // no error document follows a partial write.
                try
                {
                    response.setContentType("text/xml;charset=UTF-8");
                    XMLWriter xmlWriter = new XMLWriter(response.getWriter());
                    xmlWriter.write(doc);
                    xmlWriter.flush();
                    xmlWriter.close();
                }catch(Exception e1){
                }
            }
            catch(Exception ex){

                // Error reply: the message, or empty text when it is null, goes in error, and the
                // stack trace text from HgException goes in a CDATA cause element beside it under
                // response.
                Document doc = DocumentHelper.createDocument();
                Element el = doc.addElement("response");
                Element el_err = el.addElement("error");
                el_err.setText(ex.getMessage() != null ? ex.getMessage() : "");
                el = el.addElement("cause");
                el.addCDATA(HgException.getStackTraceMsg(ex));

                try{
                    response.setContentType("text/xml;charset=UTF-8");
                    XMLWriter xmlWriter = new XMLWriter(response.getWriter());
                    xmlWriter.write(doc);
                    xmlWriter.flush();
                    xmlWriter.close();
                }catch(Exception e2){
                }
            }
        }
    }

	private XData xdata;
   	private PropertyMap params;
	private HttpServletRequest request;
}
