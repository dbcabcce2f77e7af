/*
 * Serves HTTP requests for a document server: service reads the _func parameter, checks the user
 * and then runs one function, such as file management, sessions, database queries, xdata storage,
 * parameter forms or document rendering. Static state is set once by initialize and shared by
 * every request: the root path, the document cache, the default format, the xdata store or
 * directory, and the listener class name. Each instance holds one request's state in its fields.
 * Documents go from loadDocument, or from DocCache rendering, through QueryConfig.execute to
 * writeDocument, which sends them to the browser, mail, a printer, a temp file or a URL. Other
 * functions reply through writeResponse as XML or JSON, and most paths use docCache, so initialize
 * has to run before service.
 */
package com.app.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.sollatec.swing.FontFactory;
import com.hg.util.ConnectionPools;
import com.hg.util.DateUtil;
import com.hg.util.DbConnector;
import com.hg.util.FileUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgConfig;
import com.hg.util.HgException;
import com.hg.util.JndiConnector;
import com.hg.util.Log;
import com.hg.util.MailUtil;
import com.hg.util.MapUtil;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.TempFile;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;
import com.hg.virtualdb.DatabaseManager;
import com.hg.xdoc.ServerListener;
import com.hg.xdoc.XDataStore;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * The instance fields request, response, params and user belong to one call of service, so an
 * instance must not handle two requests at the same time.
 */
public class DocServlet {
    /**
     * Write formats listed in the jpd viewer page; the same list is the default of the
     * doc.fpdWriteFormat property used by the form page and the flash page.
     */
    private static final String writeFormats = "pdf,docx,xls,fpd,xdoc,txt,htm,png";
    /**
     * Set to true before the rest of setup runs, so any later call to initialize returns at once.
     */
    private static boolean initialized = false;
    /**
     * Empty means no listener; initialize clears it when the class cannot be loaded or does not
     * implement ServerListener, so service only instantiates names that passed that check.
     */
    private static String serverListenerClass;
    protected static DocCache docCache;
    /**
     * Only used when xdataStore is null; it always ends with a slash, so ids are appended to it
     * directly.
     */
    private static String xdataDir;
    /**
     * Optional pluggable store for xdata, created by reflection from the doc.xdataStore property.
     */
    private static XDataStore xdataStore;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private XDocRequest params;
    /**
     * Root of the document tree, with a trailing slash; checkFileExists and downloadFile cut this
     * prefix off absolute paths to get paths relative to the root.
     */
    public static String rootPath = "";
    /**
     * Format used when a request has no _format; resolveFormat maps the default "java" to the
     * cached format "jpd".
     */
    private static String defaultFormat = "java";
    /**
     * Directory names left out of directory-only listings.
     */
    private static final String[] hiddenDirs = new String[]{"WEB-INF", "META-INF", "_lib"};
    /**
     * Filled by the static initializer; each entry begins with a dot and is matched with endsWith
     * against lowercased file names.
     */
    private static String[] allowedExtensions = null;
    /**
     * Set by authenticate; stays null for the "open" function, which logs in instead.
     */
    private UserAccount user;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs setup once: reads the configuration, prepares the font, user and cache directories,
     * picks how xdata is stored and checks the listener class. Failures in the optional parts are
     * logged and setup goes on.
     */
    public static void initialize() {
        if (!initialized) {
            initialized = true;
            ElementFactory.serverMode = true;
            Log.info("XDocServer9.2.9初始化开始");
            Log.info("系统目录:" + SysMgr.homePath);
            // SysMgr.init has to come before the property and path lookups below, which all read
            // its configuration.
            SysMgr.init();

            try {
                // Errors from the database manager are only logged, so the server still starts
                // without it.
                DatabaseManager.getInstance();
            } catch (HgException e) {
                Log.error(e.getStackTraceMsg());
            }

            // withTrailingSlash lets later code build paths by plain concatenation, as in rootPath
            // + "font".
            rootPath = FileUtils.withTrailingSlash(SysMgr.getConfPath("doc.path"));
            FontFactory.setFontDirectory(rootPath + "font");
            UserAccount.setBaseDir(rootPath);
            defaultFormat = SysMgr.getProperty("doc.defFormat", defaultFormat);
            // The render cache gets the document root and its own directory, taken from
            // doc.cachePath or its default.
            docCache = new DocCache(rootPath, FileUtils.withTrailingSlash(SysMgr.getConfPath("doc.cachePath", "${HOME}WEB-INF/cache")));
            String className = SysMgr.getProperty("doc.xdataStore", "");
            if (!"".equals(className)) {
                try {
                    // The class needs a public no-argument constructor; Throwable is caught so
                    // that a missing class or a linkage error leaves xdataStore null and the disk
                    // fallback below is used.
                    xdataStore = (XDataStore)Class.forName(className).newInstance();
                } catch (Throwable e) {
                    Log.error("XDataStore实例化错误\n" + HgException.getStackTraceMsg(e));
                }
            }

            // without an external store, xdata is kept as files on disk
            if (xdataStore == null) {
                xdataDir = FileUtils.withTrailingSlash(SysMgr.getConfPath("doc.xdataPath", "${HOME}WEB-INF/xdata"));

                try {
                    if (!(new File(xdataDir)).exists()) {
                        (new File(xdataDir)).mkdirs();
                    }
                } catch (Exception e) {
                    Log.error(HgException.getStackTraceMsg(e));
                }
            }

            // Caching is on unless doc.cacheEnable converts to false.
            docCache.setEnabled(ValueConverter.toBoolean(SysMgr.getProperty("doc.cacheEnable", "true")));
            serverListenerClass = SysMgr.getProperty("doc.serverListener", "");
            if (serverListenerClass.length() > 0) {
                try {
                    // This instance only proves the class can be loaded and has the right type;
                    // service creates a new listener for every request.
                    Object obj = Class.forName(serverListenerClass).newInstance();
                    if (!(obj instanceof ServerListener)) {
                        Log.warn("监听类" + serverListenerClass + "必须实现com.hg.doc.ServerListener接口");
                        serverListenerClass = "";
                    }
                } catch (Exception e) {
                    Log.warn("监听类" + serverListenerClass + "实例化失败:" + e.getMessage());
                    serverListenerClass = "";
                }
            }

            // The comparison is exact, so only the string "true" (the default) turns on copying of
            // the library jars.
            if (SysMgr.getProperty("doc.onlineBuilder", "true").equals("true")) {
                // The applet page refers to jars under _lib/, so this directory is filled from
                // WEB-INF/lib.
                String destPath = SysMgr.homePath + "_lib";
                (new File(destPath)).mkdirs();
                copyLibJars(destPath);
            }

            Log.info("XDocServer初始化完成");
        }

    }

    /**
     * Copies every .jar file and the xdoc.ttf font from WEB-INF/lib into destPath; a file is
     * skipped when a copy of the same length already exists, and copy errors are ignored so one
     * bad file does not stop the rest.
     */
    private static void copyLibJars(String destPath) {
        File[] files = (new File(SysMgr.homePath + "WEB-INF/lib")).listFiles();

        for(int i = 0; i < files.length; ++i) {
            if (files[i].isFile() && (files[i].getName().toLowerCase().endsWith(".jar") || files[i].getName().equals("xdoc.ttf"))) {
                File dest = new File(destPath + "/" + files[i].getName());
                if (!dest.exists() || files[i].length() != dest.length()) {
                    try {
                        FileUtil.copyFile(files[i].getPath(), dest.getPath());
                    } catch (HgException e) {
                    }
                }
            }
        }

    }

    /**
     * Entry point for one request. It stores the request and response, finds the function, serves
     * "down" and "builder" at once, and for the rest wraps the dispatch with the listener's
     * before, onException and after calls.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        this.request = request;
        this.response = response;
        String func;
        try {
            // The encoding must be set before the first getParameter call, because the servlet
            // container decodes parameters only once.
            request.setCharacterEncoding("UTF-8");
            func = request.getParameter("_func");
        } catch (Exception e) {
            this.handleError(e);
            return;
        }

        // A request without _func renders the document, like "run".
        if (func == null) {
            func = "run";
        }

        String tmpId = request.getParameter("_tmpid");
        // Function names are matched without regard to case, since the name is lowercased here.
        String action = func.toLowerCase();
        // Downloads of a rendered temp or cache file are handled before the listener and
        // authenticate run; openFileStream returns null after answering 304, and then no body is
        // written.
        if ("down".equals(action) && tmpId != null) {
            response.setContentType("application/x-msdownload");

            try {
                InputStream is = this.openFileStream(tmpId);
                if (is != null) {
                    OutputStream os = this.response.getOutputStream();
                    StreamUtils.copy(is, os);
                    is.close();
                    os.close();
                }

                return;
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }

        // The designer page is also written before the listener and authenticate run.
        if ("builder".equals(action)) {
            response.setContentType("text/html;charset=UTF-8");
            this.writeAppletPage(this.response.getOutputStream());
            return;
        }

        ServerListener listener = null;
        if (serverListenerClass.length() > 0) {
            try {
                // A new listener is created for each request, so listener objects do not share
                // state between requests.
                listener = (ServerListener)Class.forName(serverListenerClass).newInstance();
            } catch (Exception e) {
                Log.warn("监听类" + serverListenerClass + "实例化失败:" + e.getMessage());
            }
        }

        try {
            if (listener != null) {
                listener.before(request, response);
            }

            // XDocRequest is built inside the try, so its errors are reported through handleError,
            // and the finally block only releases a slot once it exists.
            this.params = new XDocRequest(request, response);
            // authenticate runs before any function and sets this.user, which the "user",
            // "password" and "setuinfo" branches read.
            this.authenticate(action);
            if (action.equals("open")) {
                this.login();
            } else if (action.equals("close")) {
                this.closeDocument();
            } else if (action.equals("up")) {
                this.uploadFile();
            } else if (action.equals("down")) {
                this.downloadFile();
            } else if (action.equals("run")) {
                this.runDocument();
            } else if (action.equals("pdoc")) {
                this.buildFormPage();
            } else if (!action.equals("to") && !action.equals("viewer")) {
                if (action.equals("mkdir")) {
                    this.makeDir();
                } else if (action.equals("remove")) {
                    this.removeFile();
                } else if (action.equals("rename")) {
                    this.renameFile();
                } else if (action.equals("copy")) {
                    this.copyFile();
                } else if (action.equals("dirlist")) {
                    this.listDirectory(true);
                } else if (!action.equals("doclist") && !action.equals("filelist")) {
                    if (action.equals("params")) {
                        this.sendParams();
                    } else if (action.equals("env")) {
                        this.sendEnvironment();
                    } else if (action.equals("query")) {
                        this.runQuery();
                    } else if (action.equals("userlist")) {
                        this.writeResponse(UserAccount.listNames());
                    } else if (action.equals("adduser")) {
                        this.sendOk();
                    } else if (action.equals("deluser")) {
                        this.sendOk();
                    } else if (action.equals("edituser")) {
                        this.sendOk();
                    } else if (action.equals("user") || action.equals("uinfo")) {
                        this.writeResponse(this.user.toMap());
                    } else if (!action.equals("password") && !action.equals("setuinfo")) {
                        if (action.equals("grant")) {
                            this.sendOk();
                        } else if (action.equals("privilege")) {
                            this.writeResponse("");
                        } else if (action.equals("upxdata")) {
                            this.saveXdata();
                        } else if (action.equals("downxdata")) {
                            this.loadXdata();
                        } else {
                            // Any name not matched above, other than "about", is rejected with an
                            // error.
                            if (!action.equals("about")) {
                                throw new HgException("无效func:" + action);
                            }

                            this.sendAbout();
                        }
                    } else {
                        this.user.changePassword((Map)this.getParamMap());
                        this.sendOk();
                    }
                } else {
                    this.listDirectory(false);
                }
            } else {
                this.renderDocument();
            }
        } catch (Exception e) {
            // The listener sees the exception before the error is written as the response.
            if (listener != null) {
                listener.onException(e);
            }

            this.handleError(e);
        } finally {
            // The slot is released and after() is called on every path, including errors.
            if (this.params != null) {
                this.params.releaseSlot();
            }

            if (listener != null) {
                listener.after();
            }

        }

    }

    /**
     * Stores the _xdata text under the id _id, either through xdataStore or as a UTF-8 file inside
     * xdataDir.
     */
    private void saveXdata() throws Exception {
        String id = this.params.getParam("_id");
        String xdata = this.params.getParam("_xdata");
        if (xdataStore != null) {
            // With an external store no response body is written here.
            xdataStore.write(id, xdata);
        } else {
            FileOutputStream os = null;

            try {
                File file = new File(xdataDir + id);
                // Rejects ids that lead outside xdataDir after resolving, for example "../other".
                checkInside(xdataDir, file);
                os = new FileOutputStream(file);
                os.write(xdata.getBytes("UTF-8"));
                this.writeResponse("保存成功");
            } catch (Exception e) {
                // Errors are written as an error response here instead of being thrown to service.
                this.handleError(e);
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                    }
                }

            }
        }

    }

    /**
     * Sends the xdata stored under _id, from xdataStore or from a file in xdataDir, as the raw
     * response body.
     */
    private void loadXdata() throws Exception {
        String id = this.params.getParam("_id");
        ServletOutputStream os;
        if (xdataStore != null) {
            // The store's string is sent as UTF-8.
            String s = xdataStore.read(id);
            os = this.response.getOutputStream();
            os.write(s.getBytes("UTF-8"));
            os.flush();
            os.close();
        } else {
            FileInputStream fin = null;

            try {
                File file = new File(xdataDir + id);
                checkInside(xdataDir, file);
                fin = new FileInputStream(file);
                // A missing file sends an empty body with no XML wrapper; any other error sends an
                // empty string result through writeResponse.
                StreamUtils.copy(fin, this.response.getOutputStream(), true);
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                this.writeResponse("");
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                    }
                }

            }

        }
    }

    /**
     * Throws unless the file's canonical path lies strictly under base. The trailing separator
     * makes a base of /data/x reject /data/x2/f, and a path equal to the base itself also fails
     * because it lacks that separator.
     */
    private static void checkInside(String base, File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links, so "x/../../f" is compared by
        // where it really points.
        String dir = new File(base).getCanonicalPath();
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }

        if (!file.getCanonicalPath().startsWith(dir)) {
            throw new IOException("无效的路径");
        }
    }

    private void sendOk() throws Exception {
        this.writeResponse("ok");
    }

    private void sendAbout() throws Exception {
        this.writeResponse(XDocRequest.getServerInfo());
    }

    private void closeDocument() throws Exception {
        this.writeResponse(this.params.logout());
    }

    /**
     * Reports an exception as a failed response; if even that cannot be written, the stack trace
     * is printed instead.
     */
    private void handleError(Exception ex) {
        try {
            this.writeResponse(ex);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the _dir tree into _tardir, both resolved against the user directory. The same path
     * is a no-op that still answers "ok".
     */
    private void copyFile() throws Exception {
        String srcPath = this.getDirPath();
        String tarPath = this.resolveRootPath(this.params.getParam("_tardir"));
        File srcDir = new File(srcPath);
        File tarDir = new File(tarPath);
        if (!srcDir.getPath().equals(tarDir.getPath())) {
            // Walks up from the target; for example, with source /u/a and target /u/a/b/c the walk
            // reaches /u/a/b, whose parent is /u/a, and throws. The comparison uses the paths as
            // given, not canonical paths.
            while(tarDir.getParentFile() != null) {
                if (tarDir.getParentFile().getPath().equals(srcDir.getPath())) {
                    throw new Exception("目标不能是源的子目录");
                }

                tarDir = tarDir.getParentFile();
            }

            FileUtil.copyTree(srcPath, tarPath);
        }

        this.writeResponse("ok");
    }

    /**
     * Runs _sql on the connection named by _conn and returns a row set, with _rows as the row
     * limit; special prefixes in _sql return database metadata instead.
     */
    private void runQuery() throws Exception {
        String conn = this.params.getParam("_conn", "");
        String sql = this.params.getParam("_sql", "");
        int rows = this.params.getIntParam("_rows", 0);
        if (conn.length() > 0) {
            QueryRunner rq = null;
            String[] arr;
            // "JDBC:" is followed by newline-separated values passed in order to
            // DbConnector.connect; at least two lines are needed, else rq stays null and the JNDI
            // lookup below is tried.
            if (conn.startsWith("JDBC:")) {
                arr = conn.substring(5).split("\n");
                if (arr.length > 1) {
                    rq = new QueryRunner(DbConnector.connect(arr[0], arr[1], arr.length > 2 ? arr[2] : "", arr.length > 3 ? arr[3] : ""));
                }
            } else {
                // Other names are looked up as registered data sources first.
                rq = DataSourceRegistry.findDataSource(conn);
            }

            if (rq == null) {
                try {
                    // Last fallback is a JNDI lookup; its failure is ignored, so an unknown name
                    // ends in the invalid connection error below.
                    rq = new QueryRunner(JndiConnector.getConnection2(conn));
                } catch (Exception e) {
                }
            }

            if (rq != null) {
                // rowLimit is a static field shared by all requests, so it is set only for this
                // query and restored in finally.
                int old = QueryConfig.rowLimit;

                try {
                    QueryConfig.rowLimit = rows;
                    ResultSet rs = null;
                    // "schema:", "table:" and "column:" query database metadata instead of running SQL
                    if (sql.startsWith("schema:")) {
                        rs = rq.getConnection().getMetaData().getSchemas();
                    } else if (sql.startsWith("table:")) {
                        // The text after "table:" is passed as the schema pattern, with no table
                        // name pattern.
                        rs = rq.getConnection().getMetaData().getTables(null, sql.substring(6), null, null);
                    } else if (sql.startsWith("column:")) {
                        // "column:" expects "schema,table", for example "column:S1,T1" gives
                        // columns of table T1 in schema S1.
                        arr = sql.substring(7).split(",");
                        rs = rq.getConnection().getMetaData().getColumns(null, arr[0], arr[1], null);
                    }

                    if (rs != null) {
                        try {
                            this.writeResponse(QueryRunner.toRowSet(rs));
                        } finally {
                            try {
                                rs.close();
                            } catch (Exception e) {
                            }

                        }
                    } else {
                        this.writeResponse(rq.query(sql));
                    }
                } finally {
                    // Closing rq and restoring the limit happen even when the query or the writing
                    // fails.
                    rq.close();
                    QueryConfig.rowLimit = old;
                }

            } else {
                throw new HgException("无效的数据库连接：" + conn);
            }
        } else {
            throw new HgException("数据库连接不能为空");
        }
    }

    /**
     * Sends the configured connection names and font families as a Java properties document; write
     * errors are ignored.
     */
    private void sendEnvironment() {
        Properties env = new Properties();
        String value = SysMgr.getProperty("doc.dbConns", "");
        // Pool names are added after the configured names, for example "a,b" and "p1" give
        // "a,b,p1"; the comma is added only when both parts are non-empty.
        String pool = ConnectionPools.getInstance().getPoolNames();
        if (pool.length() > 0) {
            if (value.length() > 0) {
                value = value + ",";
            }

            value = value + pool;
        }

        env.setProperty("doc.dbConns", value);
        env.setProperty("doc.sFont", FontFactory.getFamilyNamesString());

        try {
            this.response.setContentType("application/x-msdownload");
            ServletOutputStream os = this.response.getOutputStream();
            env.store(os, "");
            os.close();
        } catch (Exception e) {
        }

    }

    /**
     * Lists the document's declared parameters as a row set with name, caption, default value,
     * input type and resolved options.
     */
    private void sendParams() throws Exception {
        DocData doc = this.loadDocument();
        ArrayList cls = new ArrayList();
        cls.add(new Field("NAME"));
        cls.add(new Field("CAPTION"));
        cls.add(new Field("VALUE"));
        cls.add(new Field("INPUT_TYPE"));
        cls.add(new Field("OPTION"));
        RowSet rst = new RowSet(cls);
        ArrayList ary = doc.defaults;

        for(int i = 0; i < ary.size(); ++i) {
            ParamItem variable = (ParamItem)ary.get(i);
            Row row = rst.add();
            row.set("NAME", variable.key);
            // An empty or missing caption falls back to the parameter key.
            row.set("CAPTION", variable.caption != null && variable.caption.length() > 0 ? variable.caption : variable.key);
            row.set("VALUE", variable.title);
            row.set("INPUT_TYPE", variable.type);

            try {
                // Options that fail to resolve are sent as an empty string, so one bad option list
                // does not fail the whole reply.
                row.set("OPTION", ElementFactory.resolveOptions(doc, variable.options));
            } catch (HgException e) {
                row.set("OPTION", "");
            }
        }

        this.writeResponse(rst);
    }

    /**
     * Lists the _dir directory as a row set: subdirectories only when dirOnly is true, else files
     * with an allowed extension. A missing path gives an empty row set.
     */
    private void listDirectory(boolean dirOnly) throws Exception {
        ArrayList cls = new ArrayList();
        cls.add(new Field("NAME"));
        if (!dirOnly) {
            cls.add(new Field("SIZE"));
            cls.add(new Field("DATE"));
        }

        cls.add(new Field("SHARE"));
        RowSet rst = new RowSet(cls);
        String dir = this.getDirPath();
        File f = new File(dir);
        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();

            for(int i = 0; i < files.length; ++i) {
                if (dirOnly) {
                    // Only directories not named in hiddenDirs are listed.
                    if (files[i].isDirectory()) {
                        boolean isHid = false;

                        for(int j = 0; j < hiddenDirs.length; ++j) {
                            if (files[i].getName().equals(hiddenDirs[j])) {
                                isHid = true;
                                break;
                            }
                        }

                        if (!isHid) {
                            rst.add().set("NAME", files[i].getName());
                        }
                    }
                } else {
                    String name = files[i].getName().toLowerCase();
                    if (files[i].isFile()) {
                        // A file is listed once, at the first matching extension.
                        for(int j = 0; j < allowedExtensions.length; ++j) {
                            if (name.endsWith(allowedExtensions[j])) {
                                Row row = rst.add();
                                row.set("NAME", files[i].getName());
                                // Size is whole kilobytes, cut down, so a 1500-byte file shows
                                // "1KB" and anything under 1024 bytes shows "0KB".
                                row.set("SIZE", String.valueOf(files[i].length() / 1024L) + "KB");
                                row.set("DATE", DateUtil.formatDateTime(new Date(files[i].lastModified())));
                                break;
                            }
                        }
                    }
                }
            }
        }

        this.writeResponse(rst);
    }

    /**
     * Checks _username and _userpass and on success stores the user in a session with a new
     * generated id; wrong credentials raise an error.
     */
    private void login() throws Exception {
        if (UserAccount.authenticate(this.request, this.params.getParam("_username"), this.params.getParam("_userpass"))) {
            this.params.setSession(StringUtil.generateId(), UserAccount.getUser(this.params.getParam("_username")));
            this.writeResponse("ok");
        } else {
            throw new HgException("用户名或口令错误");
        }
    }

    /**
     * Streams the requested document file with an ETag. An empty path returns without writing
     * anything, and every failure is wrapped in HgException.
     */
    private void downloadFile() throws HgException, FileNotFoundException {
        try {
            String path = this.getFilePath();
            if (path.length() <= 0) {
                return;
            }

            this.checkFileExists(path);
            // The file must exist and have an allowed extension before it is sent.
            this.validateFileType();
            File file = new File(path);
            // answer 304 when the client already holds this version of the file
            String matchTag = this.request.getHeader("If-None-Match");
            // The tag is the URL-encoded path relative to rootPath, a space and the modification
            // time, for example "a.xdoc 1234"; any change to the file changes the tag.
            String newTag = URLEncoder.encode(file.getPath().substring(rootPath.length()), "UTF-8") + " " + file.lastModified();
            if (newTag.equals(matchTag)) {
                // The client already holds this version, so only the 304 status is sent.
                this.response.setStatus(304);
            } else {
                this.response.addHeader("Etag", newTag);
                if (path.toLowerCase().endsWith("xdoc")) {
                    this.response.setContentType("application/xdoc");
                } else {
                    this.response.setContentType("application/x-msdownload");
                }

                InputStream is = (new FileUtils(path)).openInputStream();
                OutputStream os = this.response.getOutputStream();
                StreamUtils.copy(is, os);
                is.close();
                os.close();
            }

            return;
        } catch (Exception e) {
            throw new HgException(e);
        }
    }

    /**
     * Creates the _dir directory under the user directory and answers "ok" whether or not mkdir
     * succeeded.
     */
    private void makeDir() throws Exception {
        String path = "";

        try {
            path = this.getDirPath();
        } catch (Exception e) {
        }

        (new File(path)).mkdir();
        this.writeResponse("ok");
    }

    /**
     * Deletes the _dir directory when _dir is given, else the requested file; an empty path is
     * refused as the root.
     */
    private void removeFile() throws Exception {
        String dir;
        if (this.params.getParam("_dir").length() > 0) {
            try {
                dir = this.getDirPath();
            } catch (Exception e) {
                dir = "";
            }
        } else {
            dir = this.getFilePath();
        }

        if (dir.length() > 0) {
            this.deleteRecursive(new File(dir));
            this.writeResponse("ok");
        } else {
            throw new HgException("根目录不允许删除");
        }
    }

    /**
     * Deletes depth first: children first, then the directory itself. Files are deleted only when
     * they have an allowed extension, so a directory holding other files is left in place because
     * it is not empty. Every visited path is removed from the cache.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();

            for(int i = 0; i < files.length; ++i) {
                this.deleteRecursive(files[i]);
            }

            file.delete();
        } else {
            String name = file.getName().toLowerCase();

            for(int i = 0; i < allowedExtensions.length; ++i) {
                if (name.endsWith(allowedExtensions[i])) {
                    file.delete();
                    // Font files may be among the deleted files, so the font factory is told about
                    // each deleted path.
                    FontFactory.onFontFileChanged(file.getPath());
                    break;
                }
            }
        }

        docCache.invalidate(file.getPath());
    }

    /**
     * Renames the _dir directory or the requested file to _tarname in the same parent directory; a
     * path that does not exist only answers "ok".
     */
    private void renameFile() throws Exception {
        String path;
        if (this.params.getParam("_dir").length() > 0) {
            path = this.getDirPath();
        } else {
            path = this.getFilePath();
        }

        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                file.renameTo(new File(file.getParent() + "/" + this.params.getParam("_tarname")));
            } else {
                // Both the old name and the new name must have an allowed extension, so a file
                // cannot be renamed to a type that listings and downloads reject.
                this.validateExtension(file.getName().toLowerCase());
                this.validateExtension(this.params.getParam("_tarname"));
                file.renameTo(new File(file.getParent() + "/" + this.params.getParam("_tarname")));
                // The font factory is told about the old path; the cache entry for that path is
                // dropped below.
                FontFactory.onFontFileChanged(file.getPath());
            }

            docCache.invalidate(path);
        }

        this.writeResponse("ok");
    }

    /**
     * Plain concatenation with no separator added, so the user directory is expected to end with
     * one and dir to be relative.
     */
    private String resolveRootPath(String dir) throws Exception {
        return UserAccount.getUserDir() + dir;
    }

    /**
     * Turns _dir into a path under the user directory: URL-decodes it (keeping the raw value if
     * decoding fails), turns backslashes into slashes and drops one trailing slash, for example
     * "a%2Fb/" becomes "a/b".
     */
    private String getDirPath() throws Exception {
        String dir = this.params.getParam("_dir");

        try {
            dir = URLDecoder.decode(dir, "UTF-8");
        } catch (Exception e) {
        }

        dir = dir.replace('\\', '/');
        if (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }

        return this.resolveRootPath(dir);
    }

    /**
     * Finds the document's relative path. A request URI with a dot gives the path after the
     * context path, for example "/app/rep/a.xdoc" with context "/app" gives "rep/a.xdoc";
     * otherwise _dir is used, then _url if it has no colon, so URLs with a scheme are not taken as
     * local paths.
     */
    private String getRequestDocPath() {
        String path;
        String uri;
        if ((uri = this.request.getRequestURI()).indexOf(".") > 0) {
            path = uri.substring(this.request.getContextPath().length() + 1);

            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            path = this.params.getParam("_dir");
            if (path.length() == 0) {
                String url = this.params.getParam("_url");
                if (url.indexOf(":") < 0) {
                    path = url;
                }
            }
        }

        // A trailing ".x" is removed, so "a.xdoc.x" is served as "a.xdoc".
        if (path.endsWith(".x")) {
            path = path.substring(0, path.length() - 2);
        }

        path = path.replace('\\', '/');
        return path;
    }

    /**
     * Returns the absolute path of the requested document, or an empty string when the request
     * names none; callers treat empty as "no file".
     */
    private String getFilePath() throws Exception {
        String path;
        if ((path = this.getRequestDocPath()).length() > 0) {
            path = this.resolveRootPath(path);
        }

        return path;
    }

    /**
     * Lowercases the whole path before the check, because validateExtension compares
     * case-sensitively.
     */
    private void validateFileType() throws Exception {
        this.validateExtension(this.getFilePath().toLowerCase());
    }

    /**
     * Throws unless the name ends with one of allowedExtensions; the match is case-sensitive.
     */
    private void validateExtension(String name) throws HgException {
        boolean found = false;

        for(int i = 0; i < allowedExtensions.length; ++i) {
            if (name.endsWith(allowedExtensions[i])) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new HgException("无效的文件类型");
        }
    }

    /**
     * Writes the requested file from one of three sources, in this order: base64 in _data, XML
     * text in _xdoc, or the raw request body. A request without a file path fails the type check
     * first.
     */
    private void uploadFile() throws Exception {
        this.validateFileType();
        String path = this.getFilePath();
        FileUtils file = new FileUtils(path);
        OutputStream os = file.openOutputStream();

        try {
            String xdoc = this.params.getParam("_xdoc");
            String data = this.params.getParam("_data");
            if (data.length() > 0) {
                os.write(StringUtil.decodeBase64(data));
            } else if (xdoc.length() > 0) {
                // _xdoc is parsed and written back out, so it is only accepted for .xdoc targets.
                if (!path.endsWith(".xdoc")) {
                    throw new HgException("_xdoc参数只对xdoc文件有效!");
                }

                DocXml.write(DocXml.parse(xdoc), os);
            } else {
                InputStream is = this.request.getInputStream();
                StreamUtils.copy(is, os);
                is.close();
            }

            os.close();
            // The cache entry is dropped and the font factory told, so later renders and font
            // lookups see the new content.
            docCache.invalidate(path);
            FontFactory.onFontFileChanged(path);
            this.writeResponse("ok");
            return;
        } catch (Exception e) {
            throw new HgException(e);
        } finally {
            // os is also closed here so the stream is released when writing fails.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }

        }
    }

    private String getServerBaseUrl() {
        StringBuffer s = new StringBuffer();
        String protocol = this.request.getProtocol();
        if (protocol.indexOf("/") > 0) {
            protocol = protocol.substring(0, protocol.indexOf("/")).toLowerCase();
        }

        s.append(protocol).append("://").append(this.request.getServerName()).append(":").append(this.request.getServerPort()).append(this.request.getContextPath());
        return s.toString();
    }

    /**
     * Loads the document from the first source present: the file path, _url, _xdoc, _data, a POST
     * body, and finally the built-in about.xdoc page.
     */
    private DocData loadDocument() throws Exception {
        String path = this.getFilePath();
        if (path.length() > 0) {
            this.checkFileExists(path);
            if (docCache.isEnabled()) {
                // With caching on, the parsed document comes from the cache instead of being read
                // from disk again.
                return docCache.loadDocument(path);
            }

            return DocumentIO.readFile(path);
        } else {

            String xdoc;
            if ((xdoc = this.params.getParam("_url")).length() > 0) {
                try {
                    // URLs with the file: scheme, and values that name an existing local file, are
                    // refused.
                    if (!xdoc.toLowerCase().startsWith("file:") && !(new File(xdoc)).exists()) {
                        return ElementFactory.loadDoc(xdoc, this.params.getParam("_xformat", ""));
                    } else {
                        throw new HgException("不允许直接访问文件系统");
                    }
                } catch (Exception e) {
                    throw new HgException(e);
                }
            } else if ((xdoc = this.params.getParam("_xdoc")).length() > 0) {
                String format = this.params.getParam("_xformat", "xdoc");
                // Inline text starting with "<" in the xdoc format is parsed as document XML; htm
                // or html goes through the stream reader; any other format is parsed as text.
                if (format.equals("xdoc") && xdoc.startsWith("<")) {
                    return DocXml.parse(xdoc);
                } else if (!format.equals("htm") && !format.equals("html")) {
                    return ElementFactory.parseText(xdoc, format);
                } else {
                    try {
                        // getBytes() uses the platform default charset, so the HTML is read back
                        // with that encoding.
                        return DocumentIO.readStream(new ByteArrayInputStream(xdoc.getBytes()), format);
                    } catch (Exception e) {
                        throw new HgException(e);
                    }
                }
            } else if ((xdoc = this.params.getParam("_data")).length() > 0) {
                try {
                    // accepts raw base64 or a data URI whose type after the dot names the format
                    String prefix = ";base64,";
                    // A data URI such as "data:application/x.pdf;base64,<payload>" gives type
                    // "pdf" (the text after the first dot) and keeps only the payload; plain
                    // base64 keeps type empty. An explicit _xformat overrides the type.
                    int pos = xdoc.indexOf(prefix);
                    String type = "";
                    if (xdoc.startsWith("data:") && pos > 0) {
                        String ts = xdoc.substring("data:".length(), pos);
                        if (ts.indexOf(".") > 0) {
                            type = ts.substring(ts.indexOf(".") + 1);
                        }

                        xdoc = xdoc.substring(pos + prefix.length());
                    }

                    return DocumentIO.readStream(new ByteArrayInputStream(StringUtil.decodeBase64(xdoc)), this.params.getParam("_xformat", type));
                } catch (Exception e) {
                    throw new HgException(e);
                }
            } else {
                if (this.request.getMethod().toUpperCase().endsWith("POST")) {
                    try {
                        InputStream is = this.request.getInputStream();
                        DocData doc = DocumentIO.readStream(is, this.params.getParam("_xformat", "xdoc"));
                        is.close();
                        return doc;
                    } catch (Exception e) {
                        // A POST body that cannot be read becomes an error document that is shown
                        // to the user instead of being thrown.
                        return ElementFactory.errorDocument(e);
                    }
                } else {

                    try {
                        // With no source at all, the bundled about page is run through
                        // QueryConfig.execute with no parameters.
                        return QueryConfig.execute(null, DocXml.parseStream(ResourceLoader.openResource("about.xdoc")), new HashMap());
                    } catch (Exception e) {
                        return ElementFactory.errorDocument(e);
                    }
                }
            }
        }
    }

    /**
     * Renders the document for the "to" and "viewer" functions: reopens an earlier temp or cache
     * render when _tmpid is given, otherwise renders the file through the cache or loads it
     * directly. Any failure is turned into an error document and written like a normal one.
     */
    private void renderDocument() throws HgException {
        DocData doc = null;
        File tmp = null;
        String docId = this.params.getParam("_tmpid");

        try {
            if (docId.length() > 0) {
                String page = this.request.getParameter("_page");
                if (page != null) {
                    // _page picks the entry "<page>.xdoc" out of a zipped render.
                    doc = DocXml.parseStream(this.extractZipEntry(this.openFileStream(docId), page + ".xdoc"));
                } else {
                    doc = DocXml.parseStream(this.openFileStream(docId));
                }
            } else {
                String path;
                if ((path = this.getFilePath()).length() > 0) {
                    this.checkFileExists(path);
                    String type = this.params.getParam("_totype").toLowerCase();
                    // Printing ("pnt") always loads the document fresh instead of using a cached
                    // render.
                    if (docCache.isEnabled() && !type.equals("pnt")) {
                        Map params = this.getParamMap();
                        params.put("_func", "to");
                        params.put("_format", this.resolveFormat());
                        Object[] keys = params.keySet().toArray();

                        // only system parameters (leading "_") take part in the cache key
                        for(int i = 0; i < keys.length; ++i) {
                            if (!((String)keys[i]).startsWith("_")) {
                                params.remove(keys[i]);
                            }
                        }

                        this.removeSystemParams(params);
                        tmp = docCache.renderFile(path, params);
                        if (type.equals("mail")) {
                            // Mail delivery also needs the document itself for the default subject
                            // and body.
                            doc = docCache.loadDocument(path);
                        }
                    } else {
                        doc = this.loadDocument();
                    }
                } else {
                    doc = this.loadDocument();
                }
            }
        } catch (Exception e) {
            doc = ElementFactory.errorDocument(e);
        }

        this.writeDocument(doc, tmp);
    }

    /**
     * The error message carries the path relative to rootPath.
     */
    private void checkFileExists(String path) throws FileNotFoundException {
        if (!(new File(path)).exists()) {
            throw new FileNotFoundException(path.substring(rootPath.length()));
        }
    }

    /**
     * Maps a requested format to the format of the cached render: "java" and "applet" become
     * "jpd", "flash" becomes "swf.zip", "flash.png" becomes "png.zip", "web" becomes "xdoc.zip",
     * and others stay as they are. writeDocument does the same mapping, and the two must match
     * because this value is part of the cache key.
     */
    private String resolveFormat() {
        String format;
        if ((format = this.params.getParam("_format", "")).length() == 0) {
            format = defaultFormat;
        }

        if (!format.equals("java") && !format.equals("applet")) {
            if (format.startsWith("flash")) {
                if (format.equals("flash")) {
                    format = format + ".swf";
                }

                // substring(6) drops the "flash." prefix.
                format = format.substring(6) + ".zip";
            } else if (format.equals("web")) {
                format = "xdoc.zip";
            }
        } else {
            format = "jpd";
        }

        return format;
    }

    /**
     * Builds and sends a parameter input form for the document: an optional title, a thumbnail, a
     * two-column sheet of captions and input fields, and a run button that posts back to the
     * document.
     */
    private void buildFormPage() throws Exception {
        DocData doc = this.loadDocument();
        DocData pdoc = new DocData();
        pdoc.getPageContext().setAllMargins(40);
        pdoc.renderMode = "autosize";
        String title = QueryConfig.expandTemplate(null, doc.getAttr("title"));
        Group g;
        TextRun2 t;
        if (title.length() > 0) {
            g = new Group(pdoc);
            g.minHeight = 20;
            pdoc.sections.add(g);
            t = g.getTextRun();
            t.align = "center";
            t.text = title;
            // Font style 1 is Font.BOLD, so the title is bold 24 point and centred.
            t.font = new Font("", 1, 24);
        }

        g = new Group(pdoc);
        BufferedImage bi = doc.getThumbnail();
        ImageNode img;
        if (bi != null) {
            // The thumbnail is scaled to fit 150 before it is embedded as a data URI.
            bi = GraphicsUtil.scaleToFit(bi, 150);
            img = new ImageNode(pdoc);
            img.source = GraphicsUtil.toDataUri((Image)bi);
            img.width = bi.getWidth();
            img.height = bi.getHeight();
            img.align = "center";
            g.children.add(img);
            g.getTextRun().text = "  ";
        }

        pdoc.sections.add(g);
        Sheet s = new Sheet(pdoc);
        g.children.add(s);
        s.width = 320;
        s.height = 0;
        s.columnWidths = "100,220";
        Color bgcolor = new Color(240, 240, 240);
        // The parameter list is cloned so that adding the _format item does not change the
        // document's own defaults.
        ArrayList items = (ArrayList)doc.defaults.clone();
        ParamItem pi = new ParamItem();
        pi.key = "_format";
        pi.caption = "格式";
        String[] ary = SysMgr.getProperty("doc.fpdWriteFormat", "pdf,docx,xls,fpd,xdoc,txt,htm,png").split(",");
        // The format choices start with an empty entry, then flash and java, then the configured
        // write formats.
        StringBuffer sb = new StringBuffer("\nflash\njava");

        for(int i = 0; i < ary.length; ++i) {
            sb.append("\n").append(ary[i]);
        }

        pi.options = sb.toString();
        pi.type = "combo";
        items.add(pi);

        // one row per parameter: caption cell on the left, input field on the right
        for(int i = 0; i < items.size(); ++i) {
            ParamItem p = (ParamItem)items.get(i);
            Cell c = new Cell(s.context);
            c.fillColor = bgcolor;
            c.sizeMode = "autosize";
            c.gridRow = i;
            c.gridCol = 0;
            s.children.add(c);
            g = new Group(s.context);
            g.align = "right";
            c.children.add(g);
            t = new TextRun2(s.context);
            g.children.add(t);
            t.text = p.caption != null && p.caption.length() > 0 ? p.caption : p.key;
            TextAreaElement f = new TextAreaElement(s.context);
            f.gridRow = i;
            f.gridCol = 1;
            f.name = p.key;
            // A value already present in the request is shown instead of the parameter's default.
            f.value = this.params.getParam(p.key, p.title);
            f.type = p.type;
            if (i > 0) {
                s.rowHeights = s.rowHeights + ",";
            }

            if (!f.type.equals("textarea") && !f.type.equals("list") && !f.type.equals("image")) {
                s.height += 24;
                s.rowHeights = s.rowHeights + 24;
            } else {
                s.height += 80;
                s.rowHeights = s.rowHeights + 80;
                f.height = 80;
            }

            try {
                // Options that fail to resolve leave the field without options.
                f.option = ElementFactory.resolveOptions(doc, p.options);
            } catch (HgException e) {
            }

            s.children.add(new Cell(f));
        }

        String path;
        if ((path = this.getRequestDocPath()).length() == 0) {
            path = this.params.getParam("_url");
        }

        if (path.length() > 0) {
            g = new Group(pdoc);
            g.minHeight = 10;
            g.align = "center";
            pdoc.sections.add(g);
            TextAreaElement b = new TextAreaElement(pdoc);
            b.type = "button";
            b.fillColor = bgcolor;
            b.height = 24;
            b.value = "运行";
            // The button option has three lines: the target URL with the encoded document path,
            // the _target value, and "post".
            b.option = this.getServerBaseUrl() + "/xdoc?_url=" + StringUtil.encodeUrl(path) + "\n" + this.params.getParam("_target", "") + "\npost";
            g.children.add(b);
        }

        this.writeDocument(pdoc, null);
    }

    /**
     * Runs the document for the "run" function. With caching on and a file path, the cache's
     * document type picks the route: "static" renders like "to", "param" and "form" render through
     * the cache with all request parameters, and other types execute with parameters without the
     * cache.
     */
    private void runDocument() throws Exception {
        String path = this.getFilePath();
        if (docCache.isEnabled() && path.length() > 0) {
            this.checkFileExists(path);
            String type = docCache.getDocType(path);
            if (!type.equals("param") && !type.equals("form")) {
                if (type.equals("static")) {
                    this.renderDocument();
                } else {
                    this.renderWithParams();
                }
            } else {
                // Unlike renderDocument, non-underscore parameters stay in the key, so each set of
                // parameter values gets its own cached file.
                Map params = this.getParamMap();
                params.put("_func", "run");
                params.put("_format", this.resolveFormat());
                this.removeSystemParams(params);
                String type1 = this.params.getParam("_totype").toLowerCase();
                if (type1.equals("mail")) {
                    // Mail renders the requested format as the attachment, plus an xdoc render
                    // that is parsed for the subject and body.
                    File xfile = docCache.renderFile(path, params);
                    params.put("_format", "xdoc");
                    File tmp = docCache.renderFile(path, params);
                    this.writeDocument(DocXml.parseStream(new FileInputStream(tmp)), xfile);
                } else if (type1.equals("pnt")) {
                    // Printing needs a document object, so the xdoc render is parsed.
                    params.put("_format", "xdoc");
                    this.writeDocument(DocXml.parseStream(new FileInputStream(docCache.renderFile(path, params))), null);
                } else {
                    this.writeDocument(null, docCache.renderFile(path, params));
                }
            }

        } else {
            this.renderWithParams();
        }
    }

    /**
     * Removes the delivery parameters, so where the output is sent does not change the cache key.
     */
    private void removeSystemParams(Map params) {
        params.remove("_totype");
        params.remove("_mailto");
        params.remove("_subject");
        params.remove("_content");
    }

    /**
     * Executes the document with the request parameters; an HgException becomes an error document,
     * while other exceptions reach service.
     */
    private void renderWithParams() throws Exception {
        DocData doc;
        try {
            doc = QueryConfig.execute(null, this.loadDocument(), this.getParamMap());
        } catch (HgException e) {
            doc = ElementFactory.errorDocument(e);
        }

        this.writeDocument(doc, null);
    }

    private HashMap getParamMap() {
        HashMap params = this.params.getParams();
        String localhost = this.getServerBaseUrl();
        params.put("_xuri", localhost + "/" + this.getRequestDocPath());
        return params;
    }

    /**
     * Sets the content type for the format and a Content-Disposition filename. Viewer formats
     * ("htm", "dhtm", "pnt", "java", "applet", "flash", "web") are sent as UTF-8 HTML, and unknown
     * formats become "application/<format>".
     */
    private void setContentType(String format, String fileName) {
        if (!format.equals("htm") && !format.equals("dhtm") && !format.equals("pnt") && !format.equals("java") && !format.equals("applet") && !format.startsWith("flash") && !format.equals("web")) {
            if (format.endsWith("mht")) {
                this.response.setContentType("message/rfc822");
            } else if (format.equals("txt")) {
                // An optional _charset is passed on for text output.
                String charset = this.params.getParam("_charset");
                if (charset.length() > 0) {
                    this.response.setContentType("text/plain;charset=" + charset);
                } else {
                    this.response.setContentType("text/plain");
                }
            } else if (format.equals("pdf")) {
                this.response.setContentType("application/pdf");
            } else if (format.equals("ps")) {
                this.response.setContentType("application/postscript");
            } else if (format.equals("xls")) {
                this.response.setContentType("application/vnd.ms-excel");
            } else if (format.equals("doc")) {
                this.response.setContentType("application/vnd.msword");
            } else if (format.equals("rtf")) {
                this.response.setContentType("application/rtf");
            } else if (format.equals("ppt")) {
                this.response.setContentType("application/vnd.ms-powerpoint");
            } else if (format.equals("jpg")) {
                this.response.setContentType("image/jpeg");
            } else if (!format.equals("png") && !format.equals("b.png")) {
                if (format.equals("svg")) {
                    this.response.setContentType("image/svg+xml");
                } else if (format.equals("bmp")) {
                    this.response.setContentType("image/bmp");
                } else if (format.equals("swf")) {
                    this.response.setContentType("application/x-shockwave-flash");
                } else if (format.equals("emf")) {
                    this.response.setContentType("application/x-emf");
                } else if (format.equals("xdoc")) {
                    this.response.setContentType("application/xdoc");
                } else {
                    this.response.setContentType("application/" + format);
                }
            } else {
                this.response.setContentType("image/png");
            }
        } else {
            this.response.setContentType("text/html;charset=UTF-8");
        }

        // The file name is the URL-encoded name and the format, for example "report" and "pdf"
        // give "filename=report.pdf".
        this.response.setHeader("Content-Disposition", "filename=" + StringUtil.encodeUrl(fileName) + "." + format);
    }

    /**
     * Sends a document, or an already rendered file tmp, to the place named by _totype: mail,
     * printer (pnt), temp file (tmp), url, or by default the response. Either doc or tmp is
     * expected to be set. Mail and printer answer "ok", tmp answers the new id, and the default
     * path sends no XML reply.
     */
    private void writeDocument(DocData doc, File tmp) throws HgException {
        try {
            String type = this.params.getParam("_totype").toLowerCase();
            String format = this.params.getParam("_format", "");
            String paper = this.params.getParam("_paper");
            // _paper replaces the page style, and _scale (default 1.0) sets the document scale;
            // both apply only when a document object exists.
            if (doc != null && paper.length() > 0) {
                doc.setPageContext(ElementFactory.getPageStyle(paper));
            }

            if (format.length() == 0) {
                format = defaultFormat;
            }

            if (doc != null) {
                doc.scale = this.params.getDoubleParam("_scale", 1.0D);
            }

            String docId = "ok";
            String mailTo;
            String title;
            String content;
            String attach;
            OutputStream os;
            if (type.equals("mail")) {
                mailTo = this.params.getParam("_mailto");
                if (mailTo.length() <= 0) {
                    throw new HgException("收件人参数_mailto不能为空");
                }

                // Subject and body default to the document's title and description attributes.
                title = this.params.getParam("_subject", doc != null ? doc.getAttr("title") : "");
                content = this.params.getParam("_content", doc != null ? doc.getAttr("description") : "");
                attach = TempFile.newTempPath(format);
                os = new FileOutputStream(attach);
                if (tmp != null) {
                    StreamUtils.copy(new FileInputStream(tmp), os, true);
                } else {
                    DocumentIO.writeFormat(doc, os, format, this.getParamMap());
                    os.close();
                }

                try {
                    MailUtil.sendMail("noreply@server.example", mailTo, title, content, new String[]{attach});
                } finally {
                    (new File(attach)).delete();
                }
            } else if (type.equals("pnt")) {
                DocumentIO.printDocument(doc, this.params.getParam("_pnt"));
            } else if (type.equals("tmp")) {
                docId = this.renderToCache(doc, tmp, format, this.getParamMap());
            } else if (type.equals("url")) {
                mailTo = this.params.getParam("_urlto");
                if (mailTo.startsWith("ftp://")) {
                    os = (new FileUtils(mailTo)).openOutputStream();
                    this.renderToStream(doc, tmp, os, format, this.getParamMap());
                    os.close();
                } else {
                    if (!mailTo.startsWith("http://")) {
                        throw new HgException("无效的目标URL");
                    }

                    HttpURLConnection urlConn = (HttpURLConnection)(new URL(mailTo)).openConnection();
                    urlConn.setDoOutput(true);
                    os = urlConn.getOutputStream();
                    this.renderToStream(doc, tmp, os, format, this.getParamMap());
                    os.flush();
                    os.close();
                    urlConn.disconnect();
                }
            } else {
                // A pre-rendered file without a document is named "xdoc".
                title = doc != null ? doc.getTitle() : "xdoc";
                this.setContentType(format, this.params.getParam("_filename", title));
                os = this.response.getOutputStream();
                if (!format.equals("java") && !format.equals("applet")) {
                    // Same mapping as resolveFormat: the render goes to the cache or a temp file,
                    // and an HTML page then loads it by id.
                    if (format.startsWith("flash")) {
                        if (format.equals("flash")) {
                            format = format + ".swf";
                        }

                        Map params = this.getParamMap();
                        docId = this.renderToCache(doc, tmp, format.substring(6) + ".zip", params);
                        this.writeFlashPage(os, docId, params, title);
                    } else if (format.equals("web")) {
                        Map params = this.getParamMap();
                        docId = this.renderToCache(doc, tmp, "xdoc.zip", params);
                        this.writeViewerPage(os, docId, params);
                    } else if (tmp != null) {
                        content = this.request.getHeader("If-None-Match");
                        // Cached renders get an ETag from their path relative to the cache and
                        // their modification time, as in downloadFile.
                        String newTag = this.relativePath(tmp) + " " + tmp.lastModified();
                        if (newTag.equals(content)) {
                            this.response.setStatus(304);
                        } else {
                            this.response.addHeader("Etag", newTag);
                            StreamUtils.copy(new FileInputStream(tmp), os);
                        }
                    } else {
                        DocumentIO.writeFormat(doc, os, format, this.getParamMap());
                    }
                } else {
                    Map params = this.getParamMap();
                    docId = this.renderToCache(doc, tmp, "jpd", params);
                    this.writeJpdPage(os, docId, params, title);
                }

                os.flush();
                os.close();
                // The body was already written, so no id reply follows.
                docId = null;
            }

            if (docId != null) {
                this.writeResponse(docId);
            }

        } catch (Exception e) {
            throw new HgException(e);
        }
    }

    /**
     * Path relative to the cache directory, URL-encoded; used in ETags and in "cache:" ids, and
     * openFileStream decodes it back.
     */
    private String relativePath(File file) throws UnsupportedEncodingException {
        return StringUtil.encodeUrl(file.getPath().substring(docCache.getCachePath().length()));
    }

    /**
     * Returns an id that openFileStream can reopen: an existing cache file gives the encoded
     * "cache:" prefix plus its relative path, starting with "cache%3A"; otherwise the document is
     * written to a new temp file and its name is returned.
     */
    private String renderToCache(DocData doc, File tmp, String format, Map params) throws Exception {
        String docId;
        if (tmp != null) {
            docId = StringUtil.encodeUrl("cache:") + this.relativePath(tmp);
        } else {
            File file = TempFile.createFile();
            FileOutputStream os = new FileOutputStream(file);
            DocumentIO.writeFormat(doc, os, format, params);
            os.close();
            docId = file.getName();
        }

        return docId;
    }

    /**
     * Opens a file named by an id from renderToCache. Cache ids are resolved inside the cache
     * directory and answered with an ETag, returning null after a 304; other ids are opened as
     * temp files.
     */
    private FileInputStream openFileStream(String docId) throws Exception {
        // Ids may arrive with the colon still encoded or already decoded; both forms are turned
        // into the plain "cache:" prefix.
        if (docId.startsWith("cache%3A")) {
            docId = "cache:" + docId.substring("cache%3A".length());
        }

        // "cache:" ids point into the render cache, other ids name temp files
        if (docId.startsWith("cache:")) {
            File file = new File(docCache.getCachePath() + URLDecoder.decode(docId.substring("cache:".length()), "UTF-8"));
            // The decoded relative path must stay inside the cache directory.
            checkInside(docCache.getCachePath(), file);
            String matchTag = this.request.getHeader("If-None-Match");
            String newTag = this.relativePath(file) + " " + file.lastModified();
            if (newTag.equals(matchTag)) {
                this.response.setStatus(304);
                return null;
            } else {
                this.response.addHeader("Etag", newTag);
                return new FileInputStream(file);
            }
        } else {
            return TempFile.open(docId);
        }
    }

    /**
     * With no document, the pre-rendered file is copied as it is, so format is ignored.
     */
    private void renderToStream(DocData doc, File tmp, OutputStream os, String format, Map params) throws Exception {
        if (doc == null) {
            StreamUtils.copy(new FileInputStream(tmp), os);
        } else {
            DocumentIO.writeFormat(doc, os, format, params);
        }

    }

    /**
     * Writes the HTML page that embeds the designer applet, as an object tag with an embed
     * fallback. The request's _url, _turl, _format and _run are passed on.
     */
    private void writeAppletPage(OutputStream os) throws IOException {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.println("<html>");
        writer.println("<head>");
        writer.println("<title>XDOC设计器9.2.9</title>");
        writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
        writer.println("<meta name=\"Generator\" content=\"XDOC 9.2.9\">");
        writer.println("<meta name=\"DateTime\" content=\"" + DateUtil.currentDateTime() + "\">");
        writer.println("</head>");
        writer.println("<body style=\"margin:0; overflow:hidden;\">");
        writer.println("<object id=\"xdoc\" classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" codebase=\"" + SysMgr.getProperty("doc.jreDownURL", "http://java.sun.com/update/1.6.0/jinstall-6u26-windows-i586.cab#Version=6,0,0,3") + "\" width=\"100%\" height=\"100%\">");
        writer.println("<param name=\"type\" value=\"application/x-java-applet\">");
        writer.println("<param name=\"code\" value=\"com.hg.xdoc.XDocApplet.class\">");
        String url = this.request.getParameter("_url");
        String turl = this.request.getParameter("_turl");
        String format = this.request.getParameter("_format");
        if (url != null && url.length() > 0) {
            writer.println("<param name=\"url\" value=\"" + url + "\">");
        }

        if (turl != null && turl.length() > 0) {
            writer.println("<param name=\"turl\" value=\"" + turl + "\">");
        }

        if (format != null && format.length() > 0) {
            writer.println("<param name=\"format\" value=\"" + format + "\">");
        }

        if ("true".equals(this.request.getParameter("_run"))) {
            writer.println("<param name=\"run\" value=\"true\">");
        }

        StringBuffer sb = new StringBuffer();
        String[] jar = new String[]{"xdoc.jar"};

        int i;
        for(i = 0; i < jar.length; ++i) {
            if (i > 0) {
                sb.append(",");
            }

            // The archive list starts with "_lib/xdoc.jar" and adds each non-empty doc.downJar
            // entry, so "a.jar,b.jar" gives "_lib/xdoc.jar,_lib/a.jar,_lib/b.jar".
            sb.append("_lib/").append(jar[i]);
        }

        jar = SysMgr.getProperty("doc.downJar", "").split(",");

        for(i = 0; i < jar.length; ++i) {
            if (jar[i].length() > 0) {
                sb.append(",").append("_lib/").append(jar[i]);
            }
        }

        HashMap params = new HashMap();
        jar = new String[]{"doc.xImgFilter", "doc.xImgLib", "doc.xShapeLib", "doc.xFormat", "doc.xDataSelector"};

        for(i = 0; i < jar.length; ++i) {
            params.put(jar[i], SysMgr.getProperty(jar[i], ""));
        }

        try {
            ByteArrayOutputStream os1 = new ByteArrayOutputStream();
            // The extele.xml configuration is passed base64-encoded as doc.sextele; if it cannot
            // be read, the parameter is left out.
            StreamUtils.copy(HgConfig.getConfIn("doc.extele", "extele.xml"), os1);
            params.put("doc.sextele", StringUtil.encodeBase64(os1.toByteArray()));
        } catch (Exception e) {
        }

        Iterator it = params.keySet().iterator();

        while(it.hasNext()) {
            String code = (String)it.next();
            writer.println("<param name=\"" + code + "\" value=\"" + params.get(code) + "\">");
        }

        writer.println("<param name=\"archive\" value=\"" + sb.toString() + "\">");
        String lpath = this.getServerBaseUrl();
        writer.println("<param name=\"serverUrl\" value=\"" + lpath + "\">");
        String lookAndFeel = SysMgr.getProperty("sys.lookAndFeel", "");
        writer.println("<param name=\"lookAndFeel\" value=\"" + lookAndFeel + "\">");
        writer.println("<param name=\"scriptable\" value=\"true\">");
        writer.println("<comment>");
        writer.println("<embed type=\"application/x-java-applet\" code=\"com.hg.xdoc.XDocApplet.class\"");
        // The same parameters are written again as attributes of the embed fallback.
        it = params.keySet().iterator();

        String code;
        while(it.hasNext()) {
            code = (String)it.next();
            writer.println(code + "=\"" + params.get(code) + "\"");
        }

        writer.println("archive=\"" + sb.toString() + "\"");
        writer.println("lookAndFeel=\"" + lookAndFeel + "\"");
        if (url != null && url.length() > 0) {
            writer.println("url=\"" + url + "\"");
        }

        if (turl != null && turl.length() > 0) {
            writer.println("turl=\"" + turl + "\"");
        }

        if (format != null && format.length() > 0) {
            writer.println("format=\"" + format + "\"");
        }

        if ("true".equals(this.request.getParameter("_run"))) {
            writer.println("run=\"true\"");
        }

        writer.println("width=\"100%\" height=\"100%\" scriptable=\"true\" serverUrl=\"" + lpath + "\" pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
        writer.println("</embed>");
        writer.println("</comment>");
        writer.println("</object>");
        writer.println("</body>");
        writer.println("</html>");
        writer.flush();
        writer.close();
    }

    /**
     * Opens the page with an HTML-escaped title and the body; callers close body and html
     * themselves.
     */
    private void writeHtmlHeader(PrintWriter writer, String title) {
        writer.println("<html>");
        writer.println("<head>");
        writer.println("<title>" + StringUtil.escapeHtml(title) + "</title>");
        writer.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
        writer.println("<meta name=\"Generator\" content=\"XDOC 9.2.9\">");
        writer.println("<meta name=\"DateTime\" content=\"" + DateUtil.currentDateTime() + "\">");
        writer.println("</head>");
        writer.println("<body style=\"margin:0; overflow:hidden;\">");
    }

    /**
     * Writes a page that shows a jpd render in the viewer applet. The writer is flushed but not
     * closed, because writeDocument closes the stream.
     */
    private void writeJpdPage(OutputStream os, String docId, Map params, String title) throws UnsupportedEncodingException, FileNotFoundException, HgException {
        String baseUrl = this.getServerBaseUrl();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
        // _head set to false leaves out the html, head and body tags, so the output can be placed
        // in another page.
        boolean full = MapUtil.getBoolean(params, "_head", true);
        if (full) {
            this.writeHtmlHeader(writer, title);
        }

        // _jpdid sets the object's element id (default "jpd"); the embed uses the same id with
        // "2", and the print script looks for the embed first.
        String cid = MapUtil.getString(params, "_jpdid", "jpd");
        if (MapUtil.getBoolean(params, "_print", false)) {
            writer.println("<script>");
            writer.println("function onJpdOpen() {");
            writer.println("    var vjpd = document.getElementById(\"" + cid + "2\");");
            writer.println("    if (vjpd == null) {");
            writer.println("        vjpd = document.getElementById(\"" + cid + "\");");
            writer.println("    }");
            writer.println("    vjpd.viewer.print();");
            writer.println("}");
            writer.println("</script>");
        }

        String lookAndFeel = SysMgr.getProperty("sys.lookAndFeel", "");
        writer.println("<object id=\"" + cid + "\" classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" codebase=\"" + SysMgr.getProperty("doc.jreDownURL", "http://java.sun.com/update/1.6.0/jinstall-6u26-windows-i586.cab#Version=6,0,0,3") + "\" width=\"100%\" height=\"100%\">");
        writer.println("<param name=\"type\" value=\"application/x-java-applet\">");
        writer.println("<param name=\"code\" value=\"com.hg.jpd.JpdApplet.class\">");
        writer.println("<param name=\"archive\" value=\"" + baseUrl + "/jpd.jar\">");
        if (docId.length() > 0) {
            StringBuffer sb = new StringBuffer(baseUrl);
            // The object loads the render through "/xdoc", while the embed below uses the current
            // servlet path.
            sb.append("/xdoc?_func=down&_tmpid=").append(docId);
            writer.println("<param name=\"url\" value=\"" + sb.toString() + "\">");
        }

        writer.println("<param name=\"lookAndFeel\" value=\"" + lookAndFeel + "\">");
        writer.println("<param name=\"scriptable\" value=\"true\">");
        writer.println("<param name=\"xdocServer\" value=\"" + baseUrl + "\">");
        writer.println("<param name=\"readFormat\" value=\"" + String.join(",", ElementFactory.getReadFormats()) + "\">");
        writer.println("<param name=\"writeFormat\" value=\"" + writeFormats + "\">");
        writer.println("<comment>");
        writer.println("<embed id=\"" + cid + "2\" type=\"application/x-java-applet\" code=\"com.hg.jpd.JpdApplet.class\"");
        writer.println("archive=\"" + baseUrl + "/jpd.jar\"");
        if (docId.length() > 0) {
            StringBuffer sb = new StringBuffer(baseUrl);
            sb.append("/").append(StringUtil.encodeUrl(this.request.getServletPath().substring(1))).append("?_func=down&_tmpid=").append(docId);
            writer.println("url=\"" + sb.toString() + "\"");
        }

        writer.println("lookAndFeel=\"" + lookAndFeel + "\"");
        writer.println("xdocServer=\"" + baseUrl + "\"");
        writer.println("readFormat=\"" + String.join(",", ElementFactory.getReadFormats()) + "\"");
        writer.println("writeFormat=\"" + writeFormats + "\"");
        writer.println("width=\"100%\" height=\"100%\" scriptable=\"true\" pluginspage=\"http://java.sun.com/products/plugin/index.html#download\">");
        writer.println("</embed>");
        writer.println("</comment>");
        writer.println("</object>");
        if (full) {
            writer.println("</body>");
            writer.println("</html>");
        }

        writer.flush();
    }

    /**
     * Writes a page that shows the render in the "flash" viewer. Its movie URL carries the server
     * URL, display options, the download URL and the format lists as query parameters.
     */
    private void writeFlashPage(OutputStream os, String docId, Map params, String title) throws UnsupportedEncodingException, FileNotFoundException, HgException {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
        boolean full = MapUtil.getBoolean(params, "_head", true);
        if (full) {
            this.writeHtmlHeader(writer, title);
        }

        String cid = MapUtil.getString(params, "_fpdid", "fpd");
        writer.println("<script>");
        writer.println("function getFpd() {");
        writer.println("    var vfpd = document.getElementById(\"" + cid + "2\");");
        writer.println("    if (vfpd == null) {");
        writer.println("        vfpd = document.getElementById(\"" + cid + "\");");
        writer.println("    }");
        writer.println("    return vfpd;");
        writer.println("}");
        writer.println("</script>");
        StringBuffer bs = new StringBuffer(this.getServerBaseUrl() + "/fpd.swf");
        bs.append("?xdocServer=").append(StringUtil.encodeUrl(this.getServerBaseUrl()));
        // Options are added only when they differ from the default; for example _bar=false and
        // _vscale=80 add "&bar=false&scale=80".
        if (!MapUtil.getBoolean(params, "_bar", true)) {
            bs.append("&bar=false");
        }

        if (MapUtil.getInt(params, "_vscale", 0) != 0) {
            bs.append("&scale=").append(MapUtil.getInt(params, "_vscale", 0));
        }

        if (MapUtil.getBoolean(params, "_print", false)) {
            bs.append("&print=true");
        }

        if (params.containsKey("_action")) {
            bs.append("&action=").append(MapUtil.getString(params, "_action", ""));
        }

        if (params.containsKey("_data")) {
            bs.append("&data=").append(MapUtil.getString(params, "_data", ""));
        }

        if (docId.length() > 0) {
            bs.append("&url=");
            StringBuffer s = new StringBuffer(this.getServerBaseUrl());
            s.append("/xdoc?_func=down&_tmpid=").append(docId);
            // The download URL is encoded as a whole because it is itself the value of the url
            // parameter.
            bs.append(StringUtil.encodeUrl(s.toString()));
        }

        bs.append("&readFormat=").append(StringUtil.encodeUrl(String.join(",", ElementFactory.getReadFormats())));
        bs.append("&writeFormat=").append(StringUtil.encodeUrl(SysMgr.getProperty("doc.fpdWriteFormat", "pdf,docx,xls,fpd,xdoc,txt,htm,png")));
        writer.println("<object id=\"" + cid + "\" classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"" + SysMgr.getProperty("doc.flashDownURL", "http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab") + "\" width=\"100%\" height=\"100%\">");
        writer.println("<param name=\"movie\" value=\"" + bs.toString() + "\">");
        writer.println("<param name=\"quality\" value=\"high\">");
        writer.println("<param name=\"bgcolor\" value=\"#869ca7\">");
        writer.println("<param name=\"allowScriptAccess\" value=\"always\">");
        writer.println("<param name=\"allowFullScreen\" value=\"true\">");
        writer.println("<comment>");
        writer.println("<embed id=\"" + cid + "_\" src=\"" + bs.toString() + "\" quality=\"high\" bgcolor=\"#869ca7\"");
        writer.println("width=\"100%\" height=\"100%\" name=\"" + cid + "\" align=\"middle\"");
        writer.println("play=\"true\" loop=\"false\" allowScriptAccess=\"always\" allowFullScreen=\"true\" type=\"application/x-shockwave-flash\"");
        writer.println("pluginspage=\"http://www.adobe.com/go/getflashplayer\">");
        writer.println("</embed>");
        writer.println("</comment>");
        writer.println("</object>");
        if (full) {
            writer.println("</body>");
            writer.println("</html>");
        }

        writer.flush();
    }

    /**
     * Reads the first non-directory entry named entryName fully into memory; if no entry matches,
     * an empty stream is returned, not an error.
     */
    private InputStream extractZipEntry(InputStream in, String entryName) throws IOException {
        ZipInputStream zis = new ZipInputStream(in);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ZipEntry ze;

        while((ze = zis.getNextEntry()) != null) {
            if (!ze.isDirectory() && ze.getName().equals(entryName)) {
                StreamUtils.copy(zis, os);
                break;
            }
        }

        return new ByteArrayInputStream(os.toByteArray());
    }

    /**
     * Reads meta.xml from the zipped "web" render, turns it into a map, stores it as the request
     * attribute "meta" and forwards to the viewer JSP (doc.webViewer, default /viewer.jsp).
     */
    private void writeViewerPage(OutputStream os, String docId, Map params) throws HgException {
        try {
            this.response.setContentType("text/html;charset=UTF-8");
            InputStream in = this.extractZipEntry(this.openFileStream(docId), "meta.xml");
            Document doc = XmlUtil.createSAXReader().read(in);
            Element e = doc.getRootElement();
            HashMap metas = new HashMap();
            Iterator it = e.elementIterator();

            while(it.hasNext()) {
                Element p = (Element)it.next();
                String cmd = p.getName();
                // The page element gives the page size and count; outline becomes a nested list.
                if (cmd.equals("page")) {
                    metas.put("pageWidth", p.attributeValue("width"));
                    metas.put("pageHeight", p.attributeValue("height"));
                    metas.put("pageCount", p.attributeValue("count"));
                } else if (cmd.equals("outline")) {
                    metas.put(cmd, this.elementsToList(p));
                } else if (!cmd.equals("hrefs") && !cmd.equals("toolTips") && !cmd.equals("inputs")) {
                    metas.put(cmd, p.getText());
                } else {
                    // each child element becomes a map of its attributes
                    List nodes = p.elements();
                    List list = new ArrayList();

                    for(int i = 0; i < nodes.size(); ++i) {
                        Element n = (Element)nodes.get(i);
                        Map attrs = new HashMap();
                        Iterator at = n.attributeIterator();

                        while(at.hasNext()) {
                            Attribute o = (Attribute)at.next();
                            attrs.put(o.getName(), o.getValue());
                        }

                        list.add(attrs);
                    }

                    metas.put(cmd, list);
                }
            }

            // The viewer gets the id of the zip and the requested scale as well.
            metas.put("id", docId);
            metas.put("scale", String.valueOf(this.params.getDoubleParam("_scale", 1.0D)));
            this.request.setAttribute("meta", metas);
            this.request.getRequestDispatcher(SysMgr.getProperty("doc.webViewer", "/viewer.jsp")).forward(this.request, this.response);
        } catch (Exception ex) {
            throw new HgException(ex);
        }
    }

    /**
     * Maps each child to its label, page, x and y attributes (null when absent); children that
     * have their own children get them under "cnode", nested the same way.
     */
    private Object elementsToList(Element p) {
        List nodes = p.elements();
        List list = new ArrayList();
        String[] name = new String[]{"label", "page", "x", "y"};

        for(int i = 0; i < nodes.size(); ++i) {
            Element n = (Element)nodes.get(i);
            Map attrs = new HashMap();

            for(int j = 0; j < name.length; ++j) {
                attrs.put(name[j], n.attributeValue(name[j]));
            }

            list.add(attrs);
            if (n.elementIterator().hasNext()) {
                attrs.put("cnode", this.elementsToList(n));
            }
        }

        return list;
    }

    /**
     * Writes a result as JSON when _resformat is "json", otherwise as XML; IO errors while writing
     * are ignored.
     */
    private void writeResponse(Object ret) throws Exception {
        try {
            if ("json".equals(this.request.getParameter("_resformat"))) {
                this.response.setContentType("text/html;charset=UTF-8");
                PrintWriter pw = this.response.getWriter();
                this.writeJsonResponse(pw, ret);
                pw.flush();
                pw.close();
            } else {
                this.response.setContentType("text/xml;charset=UTF-8");
                PrintWriter pw = this.response.getWriter();
                this.writeXmlResponse(pw, ret);
                pw.flush();
                pw.close();
            }
        } catch (IOException e) {
        }

    }

    /**
     * Wraps the result in a response element whose success attribute is false only for exceptions.
     * For example, "ok" gives a response with a result element of dataType "string" holding "ok"
     * as CDATA. Row sets become rows of attributes named by the field names, and maps become the
     * attributes of one value element.
     */
    private void writeXmlResponse(PrintWriter pw, Object ret) throws Exception {
        Document doc = DocumentHelper.createDocument();
        Element e = doc.addElement("response");
        e.addAttribute("success", String.valueOf(!(ret instanceof Exception)));
        Element result;
        if (ret instanceof Exception) {
            result = e.addElement("error");
            result.setText(((Exception)ret).getMessage() != null ? ((Exception)ret).getMessage() : "");
            e.addElement("cause").addCDATA(HgException.getStackTraceMsg((Exception)ret));
        } else if (ret instanceof RowSet) {
            result = e.addElement("result");
            result.addAttribute("dataType", "rowset");
            RowSet rst = (RowSet)ret;
            StringBuffer sb = new StringBuffer();

            for(int i = 0; i < rst.fieldSize(); ++i) {
                if (i > 0) {
                    sb.append(",");
                }

                sb.append(rst.fieldAt(i).name);
            }

            result.addAttribute("fields", sb.toString());

            for(int i = 0; i < rst.size(); ++i) {
                Row r = rst.get(i);
                Element row = result.addElement("row");

                for(int j = 0; j < rst.fieldSize(); ++j) {
                    row.addAttribute(rst.fieldAt(j).name, XmlUtil.attEncode(ValueConverter.toText(r.get(j))));
                }
            }
        } else if (ret instanceof Map) {
            result = e.addElement("result");
            result.addAttribute("dataType", "map");
            Map maps = (Map)ret;
            Element el = result.addElement("value");
            Iterator it = maps.keySet().iterator();

            while(it.hasNext()) {
                Object key = it.next();
                el.addAttribute(key.toString(), XmlUtil.attEncode(ValueConverter.toText(maps.get(key))));
            }
        } else {
            result = e.addElement("result");
            result.addAttribute("dataType", "string");
            result.addCDATA(ret.toString());
        }

        XMLWriter writer = new XMLWriter(pw);
        writer.write(doc);
        writer.flush();
        writer.close();
    }

    /**
     * Builds an object literal whose keys are not quoted. For example, "ok" gives
     * {success:true,result:{dataType:"string",value:"ok"}}, and an exception gives
     * {success:false,error:...,cause:...}.
     */
    private void writeJsonResponse(PrintWriter pw, Object ret) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("{success:").append(!(ret instanceof Exception));
        int i;
        StringBuffer s;
        RowSet rst;
        if (ret instanceof Exception) {
            s = sb.append(",error:").append(toJsonString(((Exception)ret).getMessage()));
            s.append(",cause:").append(toJsonString(HgException.getStackTraceMsg((Exception)ret))).append("}");
        } else if (ret instanceof RowSet) {
            sb.append(",result:{dataType:\"rowset\"");
            s = sb.append(",fields:\"");
            rst = (RowSet)ret;

            for(i = 0; i < rst.fieldSize(); ++i) {
                if (i > 0) {
                    s.append(",");
                }

                s.append(rst.fieldAt(i).name);
            }

            s.append("\",value:[");

            for(i = 0; i < rst.size(); ++i) {
                if (i > 0) {
                    s.append(",");
                }

                s.append("{");
                Row r = rst.get(i);

                for(int j = 0; j < rst.fieldSize(); ++j) {
                    if (j > 0) {
                        s.append(",");
                    }

                    s.append(rst.fieldAt(j).name).append(":").append(toJsonString(ValueConverter.toText(r.get(j))));
                }

                s.append("}");
            }

            s.append("]}}");
        } else if (ret instanceof Map) {
            sb.append(",result:{dataType:\"map\"");
            s = sb.append(",value:{");
            Map maps = (Map)ret;
            boolean first = true;

            for(Iterator it = maps.keySet().iterator(); it.hasNext(); first = false) {
                Object key = it.next();
                if (!first) {
                    s.append(",");
                }

                // Map values are cast to String.
                s.append(toJsonString(key.toString())).append(":").append(toJsonString((String)maps.get(key)));
            }

            s.append("}}}");
        } else {
            s = sb.append(",result:{dataType:\"string\"");
            s.append(",value:").append(toJsonString(ret.toString())).append("}}");
        }

        pw.print(sb.toString());
    }

    /**
     * Quotes a string and escapes backslash, double quote, newline, carriage return and tab, for
     * example a"b gives "a\"b"; other characters, including other control characters, pass through
     * unchanged, and null becomes "".
     */
    private static String toJsonString(String src) {
        if (src == null) {
            src = "";
        }

        StringBuffer sb = new StringBuffer("\"");

        for(int i = 0; i < src.length(); ++i) {
            char ch = src.charAt(i);
            if (ch == '\\') {
                sb.append("\\\\");
            } else if (ch == '"') {
                sb.append("\\\"");
            } else if (ch == '\n') {
                sb.append("\\n");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch == '\t') {
                sb.append("\\t");
            } else {
                sb.append(ch);
            }
        }

        sb.append("\"");
        return sb.toString();
    }

    // every function except login needs a session, a forwarded request or valid credentials
    private void authenticate(String func) throws Exception {
        // The session user is tried first, then a forwarded request, then the request's
        // credentials; the last two look the user up by _username.
        if (!func.equals("open")) {
            if (this.params.getSessionId() != null && this.params.getSession() != null) {
                this.user = this.params.getSession();
            } else if (isForwarded(this.request) || UserAccount.authenticate(this.request, this.params.getParam("_username"), this.params.getParam("_userpass"))) {
                this.user = UserAccount.getUser(this.params.getParam("_username"));
            }

            if (this.user == null) {
                throw new Exception("用户名或密码错误");
            }
        }

    }

    /**
     * Returns true when any request attribute name starts with "javax.servlet.forward", which the
     * container sets on requests passed on with RequestDispatcher.forward.
     */
    private static boolean isForwarded(HttpServletRequest request) {
        Enumeration e = request.getAttributeNames();

        String s;
        do {
            if (!e.hasMoreElements()) {
                return false;
            }

            s = String.valueOf(e.nextElement());
        } while(!s.startsWith("javax.servlet.forward"));

        return true;
    }

    /**
     * Loads a document given relative to rootPath through the cache, whether or not caching is
     * enabled.
     */
    public static DocData loadCachedDoc(String path) throws Exception {
        return docCache.loadDocument(rootPath + path);
    }

    /**
     * Opens a file given relative to rootPath; the caller closes the stream.
     */
    public static InputStream openFile(String path) throws Exception {
        return new FileInputStream(rootPath + path);
    }

    // allowed file extensions: the document formats plus fonts
    static {
        // Each document extension gets a leading dot and ".ttf" is added last, so extensions
        // {"xdoc","pdf"} would give {".xdoc", ".pdf", ".ttf"}.
        String[] ary1 = ElementFactory.getExtensions();
        String[] ary2 = new String[]{".ttf"};
        allowedExtensions = new String[ary1.length + ary2.length];

        int i;
        for(i = 0; i < ary1.length; ++i) {
            allowedExtensions[i] = "." + ary1[i];
        }

        for(i = 0; i < ary2.length; ++i) {
            allowedExtensions[ary1.length + i] = ary2[i];
        }

    }
}
