package com.hg.xdoc;

import com.app.doc.XdocClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * xdoc客户端类
 * 用于执行模板并返回指定格式的内容。
 *
 * 使用方法:
 *
 *  首先获得XDocClient的对象 - xclient
 *  调用xclient.about()可获得版本信息
 *  调用xclient.open(String uri)打开文件
 *  调用xclient.run()可获得xdoc内容
 *  调用xclient.close()可关闭文件
 *
 * @see XDoc
 *
 */
public class XDocClient {
    /**
     * Every call on this client goes to this one engine, which is created in the constructor and
     * never replaced.
     */
    private XdocClient engine;

    /**
     * 初始化
     */
    public XDocClient() {
        engine = new XdocClient();
    }

    /**
     * 初始化并打开文件
     *
     * @param bdbURI 文件所在路径(文件或URL)
     */
    public XDocClient(String bdbURI) throws Exception {
        // Opens with an empty user and password, the same as open(String).
        this(bdbURI, "", "");
    }

    /**
     * 初始化并打开文件
     *
     * @param bdbURI    文件所在路径(文件或URL)
     * @param user      用户名
     * @param password  用户密码
     */
    public XDocClient(String bdbURI, String user, String password) throws Exception {
        this();
        open(bdbURI, user, password);
    }

    /**
     * 打开文件
     *
     * @param bdbURI    文件所在路径(文件或URL)
     * @param user      用户名
     * @param password  用户密码
     */
    public void open(String bdbURI, String user, String password) throws Exception {
        engine.login(bdbURI, user, password);
    }

    /**
     * 打开文件,相当于open(bdbURI, "", "");
     *
     * @param bdbURI  文件所在路径(文件或URL)
     */
    public void open(String bdbURI) throws Exception {
        engine.login(bdbURI, "", "");
    }

    /**
     * 是否打开了文件
     *
     * @return 已打开返回true,否则返回false
     */
    public boolean isOpen() {
        return engine.isConnected();
    }

    /**
     * 运行并输出运行结果
     *
     * @param xuri 模板标识
     */
    public InputStream run(String xuri) throws Exception {
        // Uses a new map on each call, so the "_format" entry written later stays out of any
        // caller's map.
        return run(xuri, new HashMap());
    }

    /**
     * 运行并输出运行结果,输出类型取自参数_format
     *
     * @param xuri   模板标识
     * @param params 参数
     */
    public InputStream run(String xuri, Map params) throws Exception {
        // The format is read from the "_format" entry. A null params map throws, and a non-String
        // value there fails the cast.
        return run(xuri, params, (String) params.get("_format"));
    }

    /**
     * 运行并根据输出类型输出运行结果
     *
     * @param xuri   模板标识
     * @param format 输出类型
     */
    public InputStream run(String xuri, String format) throws Exception {
        return run(xuri, new HashMap(), format);
    }

    /**
     * 运行并根据输出类型输出运行结果
     *
     * @param xuri   模板标识
     * @param in     输入xml格式的内容(\<xdata>\</xdata>)
     * @param format 输出类型
     */
    public InputStream run(String xuri, String in, String format)
            throws Exception {
        HashMap map = new HashMap();
        // The XML input goes to the engine under the "_xdata" key, beside "_format".
        map.put("_xdata", in);

        return run(xuri, map, format);
    }

    /**
     * 运行并根据输出类型输出运行结果
     *
     * @param xuri   模板标识
     * @param params 参数
     * @param format 输出类型
     */
    public InputStream run(String xuri, Map params, String format)
            throws Exception {
        // A null or empty format falls back to "xdoc". The format used is written back into
        // params, so the caller's map is changed and "_format" always holds the value that was
        // sent.
        if ((format == null) || (format.length() == 0)) {
            format = "xdoc"; //默认为xdoc格式
        }

        params.put("_format", format);

        return engine.openRun(xuri, params);
    }

    /**
     * 关闭文件
     */
    public void close() throws Exception {
        engine.logout();
    }

    public String about() throws Exception {
        return engine.getAbout();
    }
}
