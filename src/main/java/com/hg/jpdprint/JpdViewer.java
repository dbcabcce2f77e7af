/*
 * A Swing component that keeps a list of JPD page documents and shows the current one in a
 * document view or a slide view, with an optional navigation side panel. It also handles opening,
 * saving, printing, link actions and form-item access for that document. Documents come from
 * numbered resource folders, either in the running jar or in a zip stream opened later, and
 * showDocument2 makes one of them current. rebuildLayout lays the component out again whenever the
 * view type or the toolbar and navigation flags change. Viewer settings are stored as one fixed
 * sequence of values that writeState writes and readConfig reads back, so both must keep the same
 * order.
 */
package com.hg.jpdprint;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * JPD 文档查看组件，可在应用程序或 Applet 中显示、打印和保存 JPD 文档
 */

public class JpdViewer extends JComponent implements HyperlinkListener {
    /**
     * All documents of the loaded package, as PageDocument objects. Both views and the navigator
     * are built over this same list, and showDocument2 and open clear and refill it in place
     * rather than replacing it.
     */
    private ArrayList documents;
    /**
     * Holds TYPE_DOC or TYPE_SLIDE only; setType turns TYPE_IMG into TYPE_SLIDE before storing it.
     */
    private int viewType = TYPE_DOC;
    /**
     * Created on first use by getNavigator and kept across layout rebuilds.
     */
    private NavigationPanel navigator;
    /**
     * 目前正在查看的文档
     */
    protected PageDocument document;
    /**
     * Created on the first layout that shows navigation and reused afterwards, so its divider
     * position survives hiding and showing the side panel.
     */
    private JSplitPane splitPane;
    // the side panel's width, as JpdGraphics.viewerConfig writes it; a JPD's viewer.cfg sets its own
    private int dividerLocation = 200;
    /**
     * Added at the bottom on every layout rebuild; setStatus only changes its text.
     */
    private JLabel statusLabel = new JLabel();
    /**
     * Each view is created on first use by getView, or earlier by updateItemVisibility, and then
     * kept, so switching type reuses the same objects.
     */
    private ViewerToolbar docView;
    private Document2 slideView;

    /**
     * Passed to the slide view's setAnimateEnabled and setAspectRatioEnabled by applyToolbarFlags;
     * setType clears both for TYPE_IMG, and the state file stores them.
     */
    private boolean toolBarOn = true;
    private boolean navBarOn = true;

    public void setStatus(String text) {
        statusLabel.setText(text);
    }

    /**
     * 重新设置 JPD 查看器用户界面布局，包括各部分是否显示，初始调用或重新布局时调用此方法
     */
    protected void rebuildLayout() {
        // Starts from an empty container each time, so components from the previous layout are not
        // added a second time.
        removeAll();
        if (getView().isToolBarSelected()) add(getView().getToolBar(), "North");
        if (getView().isNavigationSelected()) {
            if (splitPane == null) {
                splitPane = new JSplitPane();
                // The stored divider location is applied here only when the split pane is first
                // made; later values arrive through readConfig.
                splitPane.setDividerLocation(dividerLocation);
            }

            // The navigator and the view panel are set again on every rebuild because the view may
            // have changed type since the split pane was made.
            splitPane.setLeftComponent(getNavigator());
            splitPane.setRightComponent(getView().createPanel());
            splitPane.setOneTouchExpandable(true);
            add(splitPane, "Center");
        } else add(getView().createPanel(), "Center");
        add(statusLabel, "South");
        // Hiding and then showing the component again makes the container lay out and repaint its
        // new children.
        setVisible(false);
        setVisible(true);

        // Gives keyboard focus to the active view after the change: the slide panel, or the page
        // view inside the document view.
        if (viewType == TYPE_SLIDE) getView().createPanel().requestFocus();
        else ((ViewerToolbar) getView()).pageView.requestFocus();
    }

    /**
     * Keeps the navigator on the current document and shows the document again only when the
     * navigator holds a different one.
     */
    private NavigationPanel getNavigator() {
        if (navigator == null) {
            navigator = new NavigationPanel(documents, this);
            if (document != null) navigator.showDocument(document);
        }

        if (document != null && !document.equals(navigator.getDocument())) {
            navigator.showDocument(document);
        }

        return navigator;
    }

    /**
     * 返回当前视图：文档视图或演示视图
     *
     * @return BoxNode 对象
     */
    protected BoxNode getView() {
        // A new slide view gets the stored animation and aspect-ratio flags as soon as it is
        // created.
        BoxNode view;
        if (viewType == TYPE_SLIDE) {
            if (this.slideView == null) {
                this.slideView = new Document2(this, documents);
                applyToolbarFlags();
            }
            view = slideView;
        } else {
            if (docView == null) docView = new ViewerToolbar(this, documents);
            view = docView;
        }
        return view;
    }

    public String getTitle() {
        return getView().getTitle();
    }

    /**
     * 在本查看器中显示指定的文档
     *
     * @param document 需要显示的 JPD 文档
     */
    protected void showDocument2(PageDocument document) {
        // The state of the outgoing document is saved before the switch. The state file is named
        // after the docId, so a document with an empty docId gets no file of its own.
        if (this.document != null && this.document.docId.length() > 0) {
            writeState();
        }

        this.document = document;
        // A document that is not in the current list replaces the whole list, so the navigator and
        // the views then show only it.
        if (!documents.contains(this.document)) {
            documents.clear();
            documents.add(this.document);
        }
        getView().setDocument(document);
        if (getView().isNavigationSelected()) getNavigator().showDocument(document);

        // Hides a fixed run of toolbar components when the document has a single page. These are
        // seven slide-toolbar components from index 5 and eight document-toolbar components from
        // index 11, each shifted by one in an applet, as in updateItemVisibility. For example, a
        // one-page document outside an applet hides document-toolbar components 11 to 18.
        for (int i = 0; i < 8; i++) {
            if (slideView != null && i < 7) {
                slideView.toolBar.getComponent((applet != null ? 6 : 5) + i).setVisible(this.document.pageCount > 1);
            }
            if (docView != null) {
                docView.toolBar.getComponent((applet != null ? 12 : 11) + i).setVisible(this.document.pageCount > 1);
            }
        }

        // Restores the saved view and form state of the newly shown document, on top of any
        // settings applied before.
        readState();
    }

    // 运行于 Applet 时的宿主
    protected JApplet applet;

    /**
     * 缺省构造函数
     */
    public JpdViewer() {
        // No applet host, so getParameter returns an empty string for every key.
        this(null);
    }

    /**
     * 构造函数
     *
     * @param applet 如果运行于浏览器中的JApplet，则传入，以便与应用程序交互
     */
    public JpdViewer(JApplet applet) {
        // F1-F4 对应的视图命令
        int[] shortcuts = new int[]{15, 12, 13, 14};
        // The four keys pair by index with the codes in shortcuts, so both arrays must keep the
        // same length and order.
        KeyStroke[] keys = new KeyStroke[]{
                KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)
        };
        ActionMap action = getActionMap();
        InputMap keymap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The input map turns a key stroke into an Integer key, and the action map holds a
        // ViewerCommandListener under the same key. WHEN_IN_FOCUSED_WINDOW lets the keys fire
        // wherever the focus is inside the window.
        for (int i = 0; i < shortcuts.length; i++) {
            action.put(new Integer(shortcuts[i]), new ViewerCommandListener(this, shortcuts[i]));
            keymap.put(keys[i], new Integer(shortcuts[i]));
        }
        // For Ctrl+O, Ctrl+S and Ctrl+P, an Integer made from each listener's hashCode is the key
        // shared by both maps.
        action.put(new Integer(openAction.hashCode()), openAction);
        keymap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK), new Integer(openAction.hashCode()));
        action.put(new Integer(saveAction.hashCode()), saveAction);
        keymap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK), new Integer(saveAction.hashCode()));
        action.put(new Integer(printAction.hashCode()), printAction);
        keymap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK), new Integer(printAction.hashCode()));

        // The applet and the document list must be set before rebuildLayout, because the views are
        // built over documents and the toolbar index offsets depend on applet.
        this.applet = applet;
        this.documents = new ArrayList();

        // 加载 jar 中 com/hg/jpd 目录下的所有文档
        int ix = 0;
        // Probes the numbered folders 0, 1, 2 and so on, and stops at the first index that has no
        // info resource, so a gap hides all later folders.
        while (Resource.class.getResource("/com/hg/jpd/" + ix + "/info") != null) {
            documents.add(new PageDocument(ix + ""));
            ix++;
        }
        // With no bundled documents, a document named 0 is still added so that documents.get(0)
        // below has an element.
        if (documents.size() == 0) documents.add(new PageDocument("0"));

        setLayout(new BorderLayout());
        // The layout is built before any document is shown, so document is still null here and
        // getNavigator does not show one yet.
        this.rebuildLayout();
        this.showDocument2((PageDocument) documents.get(0));
        // the jar's settings need the document shown; the user's saved state goes over them
        readConfig(Resource.class.getResourceAsStream("/com/hg/jpd/viewer.cfg"));
        readState();
        this.setPreferredSize(new Dimension(200, 200));
    }

    /**
     * Reads values in the order writeState writes them: view type, toolbar and navigation
     * visibility, the two slide flags, zoom, three ints for the view's onEvent, and the divider
     * location. Any failure is swallowed, including the null stream that comes from a missing
     * viewer.cfg. Values read before the failure stay applied and the rest are left unchanged.
     */
    private void readConfig(InputStream is) {
        /* 查看器设置 */
        try {
            DataInputStream ds = new DataInputStream(is);
            setType(ds.readInt());
            setBarVisible(ds.readBoolean());
            setNavVisible(ds.readBoolean());
            toolBarOn = ds.readBoolean();
            navBarOn = ds.readBoolean();
            // The slide flags are read after setType, which may have cleared them for TYPE_IMG, so
            // the stored values win and are pushed to the slide view here.
            if (viewType == TYPE_SLIDE) applyToolbarFlags();

            int zoom = ds.readInt();
            // Zoom is always read but is applied only in the document view; writeState stores 0 in
            // slide view.
            if (viewType == TYPE_DOC) ((ViewerToolbar) getView()).setZoomPercent(zoom);
            // The three ints are the first three getRgb values saved by writeState. onEvent takes
            // the page index as its first argument, as navTo shows.
            getView().onEvent(ds.readInt(), ds.readInt(), ds.readInt());
            this.dividerLocation = ds.readInt();

            // Applied at once only if the split pane already exists; otherwise rebuildLayout uses
            // the stored value when it creates the pane.
            if (splitPane != null) splitPane.setDividerLocation(dividerLocation);
        } catch (Exception ex) {
        }
    }

    /**
     * Needs slideView to exist; every caller creates it just before this call.
     */
    private void applyToolbarFlags() {
        slideView.setAnimateEnabled(toolBarOn);
        slideView.setAspectRatioEnabled(navBarOn);
    }

    /**
     * The layout is rebuilt only when the value actually changes. The flag belongs to the current
     * view, so each view keeps its own setting.
     */
    public void setBarVisible(boolean value) {
        if (getView().isToolBarSelected() != value) {
            getView().setToolBarSelected(value);
            rebuildLayout();
        }
    }

    public boolean isBarVisible() {
        return getView().isToolBarSelected();
    }

    /**
     * Same pattern as setBarVisible, applied to the navigation panel of the current view.
     */
    public void setNavVisible(boolean value) {
        if (getView().isNavigationSelected() != value) {
            getView().setNavigationSelected(value);
            rebuildLayout();
        }
    }

    /**
     * 文档视图
     */
    public static final int TYPE_DOC = 0;
    /**
     * 演示视图
     */
    public static final int TYPE_SLIDE = 1;
    /**
     * 图片方式，以演示视图显示
     */
    public static final int TYPE_IMG = 2;

    /**
     * A call with the current type does nothing. TYPE_IMG becomes TYPE_SLIDE with both slide flags
     * cleared: setType(2) from the document view leaves viewType at 1 and toolBarOn and navBarOn
     * false. The cleared flags reach the slide view when getView creates it or when
     * applyToolbarFlags runs later.
     */
    public void setType(int value) {
        if (viewType != value) {
            if (value == TYPE_IMG) {
                value = TYPE_SLIDE;
                toolBarOn = false;
                navBarOn = false;
            }
            viewType = value;
            // The new view receives the current document before the layout is rebuilt around it.
            if (document != null) getView().setDocument(document);
            rebuildLayout();
        }
    }

    public void changeType() {
        // Keeps the page: the first getRgb value of the old view is passed as the page index to
        // the new view after the switch.
        int pageIx = getView().getRgb()[0];
        setType(viewType == TYPE_SLIDE ? TYPE_DOC : TYPE_SLIDE);
        getView().onEvent(pageIx, 0, 0);
    }

    public void setFrame(JFrame frame) {
        getView().attachFrame(frame);
    }

    /*-----------------------------工具栏命令------------------------------*/

    protected ViewerCommandListener openAction = new ViewerCommandListener(this, 22);
    /**
     * These listeners, like openAction above, are set by field initializers, which run before the
     * constructor body, so the constructor can bind their keys.
     */
    protected ViewerCommandListener saveAction = new ViewerCommandListener(this, 16);
    protected ViewerCommandListener printAction = new ViewerCommandListener(this, 3);

    /**
     * 打印当前文档，调用打印对话框
     */
    public void print() {
        // If the form items fail validation, printing stops before any dialog is shown.
        if (!validateItems()) return;
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

        DocFlavor.SERVICE_FORMATTED printFmt = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        // Every service that accepts a Printable is offered in the dialog, with the default
        // service preselected. When there is no default service, nothing is printed and no message
        // appears.
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(printFmt, attributes);
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();

        if (service != null) {
            attributes.add(new JobName(document.title, Locale.getDefault()));
            // 页面尺寸单位为 pt，除以 72 得到英寸
            MediaSizeName sizeName = MediaSize.findMedia(document.pageWidth / 72f, document.pageHeight / 72f, MediaSize.INCH);
            // For example, a 595 x 842 pt page is about 8.26 x 11.69 inches, which findMedia
            // matches to the closest known size; a null result leaves the size out.
            if (sizeName != null) attributes.add(sizeName);
            // A page wider than it is tall requests landscape, and the printable area is given
            // with width and height swapped, in portrait terms: 842 x 595 pt gives an area about
            // 8.26 inches wide and 11.69 high.
            if (document.pageWidth > document.pageHeight) {
                attributes.add(OrientationRequested.LANDSCAPE);
                attributes.add(new MediaPrintableArea(0, 0, document.pageHeight / 72f, document.pageWidth / 72f, MediaSize.INCH));
            } else {
                attributes.add(OrientationRequested.PORTRAIT);
                attributes.add(new MediaPrintableArea(0, 0, document.pageWidth / 72f, document.pageHeight / 72f, MediaSize.INCH));
            }

            // A null result means the user cancelled the dialog.
            PrintService printer = ServiceUI.printDialog(
                    null, 200, 200, printers, service,
                    printFmt, attributes);

            if (printer != null) {
                // Document items are deactivated while the job runs and reactivated afterwards.
                // Errors are caught in between, so reactivation also happens after a failure.
                setBusy(false);
                try {
                    DocPrintJob printJob = printer.createPrintJob();
                    HashDocAttributeSet docSet = new HashDocAttributeSet();
                    // The document itself is the Printable data, so the print system calls back
                    // into it for each page.
                    Doc theDoc = new SimpleDoc(document, printFmt, docSet);
                    printJob.print(theDoc, attributes);
                } catch (Exception ex) {
                    showError(ex);
                }
                setBusy(true);
            }
        }
    }

    /**
     * 不显示对话框，在指定打印机上打印当前文档
     *
     * @param printer 打印机名称，为空时使用默认打印机
     */
    public void print(String printer) {
        // Unlike print(), this skips form validation and shows no dialog.
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

        DocFlavor.SERVICE_FORMATTED printFmt = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(printFmt, attributes);
        // A null or empty name selects the default printer. Any other name must equal a service
        // name exactly.
        PrintService service = printer == null || printer.length() == 0 ?
                PrintServiceLookup.lookupDefaultPrintService() : null;

        if (service == null) {
            for (int i = 0; i < printers.length; i++) {
                if (printers[i].getName().equals(printer)) {
                    service = printers[i];
                    break;
                }
            }
        }

        if (service != null) {
            // The job attributes are built the same way as in print(), so a change to one method
            // should be repeated in the other.
            attributes.add(new JobName(document.title, Locale.getDefault()));
            // 页面尺寸单位为 pt，除以 72 得到英寸
            MediaSizeName sizeName = MediaSize.findMedia(document.pageWidth / 72f, document.pageHeight / 72f, MediaSize.INCH);
            if (sizeName != null) attributes.add(sizeName);
            if (document.pageWidth > document.pageHeight) {
                attributes.add(OrientationRequested.LANDSCAPE);
                attributes.add(new MediaPrintableArea(0, 0, document.pageHeight / 72f, document.pageWidth / 72f, MediaSize.INCH));
            } else {
                attributes.add(OrientationRequested.PORTRAIT);
                attributes.add(new MediaPrintableArea(0, 0, document.pageWidth / 72f, document.pageHeight / 72f, MediaSize.INCH));
            }

            PrintService p = service;

            if (p != null) {
                setBusy(false);
                try {
                    DocPrintJob printJob = p.createPrintJob();
                    HashDocAttributeSet docSet = new HashDocAttributeSet();
                    Doc theDoc = new SimpleDoc(document, printFmt, docSet);
                    printJob.print(theDoc, attributes);
                } catch (Exception ex) {
                    showError(ex);
                }
                setBusy(true);
            }
        } else {
            // Reached when no service was found; the message includes the requested name exactly
            // as it was passed in.
            showError(new Exception("打印服务" + printer + "不存在"));
        }
    }

    /**
     * Passes the flag to setAllActive; both print methods call this with false before the job and
     * true after it.
     */
    private void setBusy(boolean b) {
        document.setAllActive(b);
    }

    private String getParameter(String key) {
        return getParameterOr(key, "");
    }

    /**
     * When applet is null, every parameter returns the alternative. getParameter then returns an
     * empty string, so the xdoc server branches of open and save are not taken.
     */
    private String getParameterOr(String key, String alternative) {
        String v = null;
        if (applet != null) v = applet.getParameter(key);
        return v != null ? v : alternative;
    }

    /**
     * Last path chosen or opened. It is the starting folder of the file dialogs and is updated by
     * open and the save commands, even when opening fails.
     */
    protected String currentFile = "";

    /**
     * 显示打开文件对话框，让用户选择打开文件
     */
    public void open() {
        // With an xdoc server configured, the filter comes from the readFormat parameter, and an
        // empty value means no filter; otherwise the built-in list is used.
        UrlFileChooser dlg = new UrlFileChooser();
        dlg.setFileOrUrl(currentFile);
        dlg.setDialogTitle(Resource.getString("Open"));

        String readFormat, xdocServer;
        // 配置了 xdoc 服务器时使用其读取格式
        if ((xdocServer = getParameter("xdocServer")).length() > 0) {
            readFormat = getParameter("readFormat");
        } else {
            readFormat = "jar,jpd";
            // xdat is offered only when the current document has form data, because such a file
            // only loads values into it.
            if (document.hasData) readFormat = "xdat," + readFormat;
        }

        if (readFormat.length() > 0) dlg.setFileFilter(new FileExtensionFilter(readFormat.split(",")));

        if (dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // With a server configured, the chosen path goes through openXDoc, which may convert
            // it; otherwise it is opened directly.
            if (xdocServer.length() > 0) {
                openXDoc(xdocServer, dlg.getChosenPath());
            } else {
                open(dlg.getChosenPath());
            }
        }
    }

    // 支持本地文件和 URL
    private InputStream openSource(String jpd) throws Exception {
        // An existing local path is used first; anything else is treated as a URL. A missing local
        // file therefore ends in a MalformedURLException or an IO error rather than a
        // file-not-found error.
        InputStream is;
        File f = new File(jpd);
        if (f.exists()) {
            is = new java.io.FileInputStream(f);
        } else {
            is = new java.net.URL(jpd).openStream();
        }
        return is;
    }

    /**
     * 功能与open方法类似，增加了后台xdoc转换服务功能，服务将其他格式的文档转换为jpd格式
     *
     * @param xdocServer xdoc转换调用地址
     * @param jpd        jpd文件地址
     */
    public void openXDoc(String xdocServer, String jpd) {
        if (xdocServer.length() > 0) {
            try {
                // The name is the text after the last slash or platform separator, and its text
                // after the last dot is the format, defaulting to xdoc. For example, a path ending
                // in reports/plan.txt gives the name plan.txt and the suffix txt.
                String name = jpd.substring(Math.max(jpd.lastIndexOf("/"), jpd.lastIndexOf(File.separator)) + 1);
                String suffix = name.indexOf(".") >= 0 ? name.substring(name.lastIndexOf(".") + 1) : "xdoc";
                // JPD and jar packages need no conversion and are opened directly.
                if (suffix.equals("jpd") || suffix.equals("jar")) {
                    open(jpd);
                } else {
                    HttpURLConnection conn;
                    // A local file is uploaded as the request body, with its format in _xformat.
                    // Otherwise the server receives the URL-encoded address and fetches the file
                    // itself. In both cases open(InputStream) reads the response as a JPD zip.
                    if (new File(jpd).exists()) {
                        String target = xdocServer + "/xdoc?_func=to&_format=jpd&_xformat=" + suffix;
                        conn = (HttpURLConnection) new java.net.URL(target).openConnection();
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        StreamUtil.copy(openSource(jpd), os);
                        os.flush();
                        os.close();
                    } else {
                        String target = xdocServer + "/xdoc?_func=to&_format=jpd&_url=" + java.net.URLEncoder.encode(jpd, "utf-8");
                        conn = (HttpURLConnection) new java.net.URL(target).openConnection();
                    }
                    open(conn.getInputStream());
                    conn.disconnect();
                }
            } catch (Exception ex) {
                showError(ex);
            }
        }
    }

    /**
     * 打开文件命令
     *
     * @param jpd 被打开的JPD文件全名或URL地址
     */
    public void open(String jpd) {
        // The path is recorded before loading, so even a failed open becomes the start of the next
        // dialog.
        this.currentFile = jpd;
        // An xdat file only loads form values into the current document; the document list is left
        // unchanged.
        if (jpd.toLowerCase().endsWith(".xdat")) { // 只是打开数据文件
            try {
                InputStream is = openSource(jpd);
                document.loadXml(is);
                is.close();
            } catch (Exception ex) {
                // Errors are shown only while the viewer is visible, so a hidden viewer fails
                // silently.
                if (isVisible()) showError(ex);
            }
            return;
        }

        // The list is emptied before reading, and it stays empty if the source cannot be opened.
        // open(InputStream) empties it again before refilling it.
        documents.clear();
        try {
            InputStream is = openSource(jpd);
            open(is);
            is.close();
        } catch (Exception ex) {
            if (isVisible()) showError(ex);
        }
    }

    public InputStream getSource() {
        return document.getSource();
    }

    public void open(InputStream is) throws java.io.IOException {
        // Every matching entry is read into memory first, because each document is built only
        // after all entries of its folder have been collected.
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        HashMap fileMap = new HashMap();
        ZipEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
            // Keeps only entries under com/hg/jpd/, except class and gif files. The keys drop that
            // prefix, so com/hg/jpd/0/info is stored as 0/info.
            if (!entry.getName().startsWith("com/hg/jpd/") || entry.getName().endsWith(".class") || entry.getName().endsWith(".gif")) {
                continue;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamUtil.copy(zis, bos);
            fileMap.put(entry.getName().substring("com/hg/jpd/".length()), new ByteArrayInputStream(bos.toByteArray()));
        }
        zis.close();

        int i = 0;
        documents.clear();
        // Builds one document for each consecutive index from 0 and stops at the first index with
        // no info entry. For index 1, the key 1/info becomes info in that document's map. A key
        // starting with 10/ does not match 1/, because its second character is not a slash.
        while (fileMap.containsKey(i + "/" + "info")) {
            Iterator iter = fileMap.keySet().iterator();
            HashMap docMap = new HashMap();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (key.startsWith(i + "/")) {
                    docMap.put(key.substring(("" + i).length() + 1), fileMap.get(key));
                }
            }
            PageDocument document = new PageDocument(docMap);
            documents.add(document);
            i++;
        }

        // The first document is shown, and then the package's viewer.cfg and the saved state are
        // applied over it. A missing viewer.cfg gives a null stream, which readConfig ignores.
        if (documents.size() > 0) {
            showDocument2((PageDocument) documents.get(0));
            readConfig((InputStream) fileMap.get("viewer.cfg"));
            readState();
        } else {
            // A placeholder document is added so the list is not left empty, and then the error is
            // raised.
            documents.add(new PageDocument("0"));
            throw new java.io.IOException(Resource.getString("NotJpd"));
        }

        // Tells the hosting page that a package was opened. Outside an applet, openLink ignores
        // javascript addresses, so this call has no effect there.
        go("js:onJpdOpen();");
    }

    /**
     * @return int 当前页面宽度，单位为 pt
     */
    public int getPageWidth() {
        return document.pageWidth;
    }

    /**
     * @return int 当前页面高度，单位同上
     */
    public int getPageHeight() {
        return document.pageHeight;
    }

    /**
     * @return int 文档总页数
     */
    public int getPageCount() {
        return document.pageCount;
    }

    /**
     * @param pageIx 页号
     * @return Canvas 本文档的第 pageIx 页
     */
    public Canvas canvas(int pageIx) {
        // Reuses a canvas the document already holds, or has the document create one. In both
        // cases the canvas gets this viewer as its back-reference.
        Canvas canvas = document.getCanvas(pageIx);

        if (canvas == null) {
            canvas = document.createCanvas(pageIx);
        }

        canvas.viewer = this;
        return canvas;
    }

    /*--------------------------------保存命令---------------------------------*/

    /**
     * 保存本文件命令
     */
    public void save() {
        // 配置了 xdoc 服务器时通过其转换格式
        String xdocServer = getParameter("xdocServer");

        // The server branch needs both a configured server and a source stream from the document;
        // otherwise saveAs handles the request.
        if (xdocServer.length() > 0 && document.getSource() != null) {
            JFileChooser dlg = new JFileChooser(currentFile);
            dlg.setDialogTitle(Resource.getString("Save"));
            String writeFormat = getParameter("writeFormat");
            if (writeFormat.length() > 0) {
                String[] formats = writeFormat.split(",");
                for (int i = 0; i < formats.length; i++) {
                    dlg.addChoosableFileFilter(new FileExtensionFilter(new String[]{formats[i]}));
                }
                dlg.addChoosableFileFilter(new FileExtensionFilter(new String[]{formats[0]}));
            }

            if (dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                currentFile = dlg.getSelectedFile().getPath();
                String name = dlg.getSelectedFile().getName();
                // The suffix comes from a dot in the typed name, else from the first extension of
                // the selected filter, else xdoc. For example, typing report with a pdf filter
                // selected saves report.pdf through the server.
                String suffix = name.indexOf(".") >= 0 ? name.substring(name.lastIndexOf(".") + 1)
                        : dlg.getSelectedFile().getName().indexOf(".") < 0 && dlg.getFileFilter() instanceof FileExtensionFilter
                        ? ((FileExtensionFilter) dlg.getFileFilter()).getExtensions()[0] : "xdoc";
                if (name.indexOf(".") < 0) currentFile += "." + suffix;
                try {
                    // xdoc copies the document's source stream unchanged, and jpd and jar are
                    // exported locally at the current view scale. Any other suffix is converted by
                    // posting the source to the server and writing its reply to the file.
                    if (suffix.equals("xdoc")) {
                        InputStream is = document.getSource();
                        FileOutputStream os = new FileOutputStream(currentFile);
                        StreamUtil.copy(is, os);
                        is.close();
                        os.close();
                    } else if (suffix.equals("jpd") || suffix.equals("jar")) {
                        Point2D scale = getView().getScale();
                        document.export(new FileOutputStream(currentFile), suffix, scale.getX(), scale.getY());
                    } else {
                        // ?_func=to&_format=pdf
                        HttpURLConnection conn = (HttpURLConnection)
                                new java.net.URL(xdocServer + "/xdoc?_func=to&_format=" + suffix).openConnection();
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        StreamUtil.copy(document.getSource(), os);
                        os.flush();
                        os.close();
                        InputStream is = conn.getInputStream();
                        FileOutputStream fos;
                        fos = new FileOutputStream(currentFile);
                        StreamUtil.copy(is, fos);
                        conn.disconnect();
                        is.close();
                        fos.close();
                    }
                } catch (Exception ex) {
                    showError(ex);
                }
            }
        } else {
            saveAs();
        }
    }

    private void saveAs() {
        // Returns without saving when validation fails.
        if (!validateItems()) return;

        // A non-empty summary that is not an act: command is run as a go() link instead of opening
        // a file dialog. A single-line summary gets two line breaks and get appended, so go() sees
        // an empty target and the get method and sends the form values as a query string. For
        // example, submit.jsp becomes hrefPrefix plus submit.jsp?, followed by the query.
        if (document.summary.length() > 0 && !document.summary.startsWith("act:")) {
            String go = document.summary;
            if (go.indexOf("\n") < 0) go += "\n\nget";
            go(go);
        } else {
            JFileChooser dlg = new JFileChooser(currentFile);
            dlg.setDialogTitle(Resource.getString("Save"));
            String writeFormat = "jar,jpd,txt,htm,png,jpg,gif";
            if (document.hasData) writeFormat = "xdat," + writeFormat;
            dlg.setFileFilter(new FileExtensionFilter(writeFormat.split(",")));
            dlg.setSelectedFile(new File(document.title));
            if (dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                String path = dlg.getSelectedFile().getPath();
                currentFile = path;

                String suffix;  //扩展名
                //设置扩展名
                String name = dlg.getSelectedFile().getName();
                // Only a dot after the first character counts as an extension, so a name such as
                // .png gets the default suffix. The default is xdat when the document has form
                // data and jar otherwise, and it is added to the path only; currentFile keeps the
                // name without it.
                if (name.indexOf(".") > 0) {
                    suffix = name.substring(name.lastIndexOf(".") + 1);
                } else {
                    suffix = document.hasData ? "xdat" : "jar";
                    path += "." + suffix;
                }

                // 多页文档以图片格式输出时保存为 zip
                if (!suffix.equals("jar") && !suffix.equals("jpd") && !suffix.equals("txt") &&
                        !suffix.equals("htm") && !suffix.equals("html") && !suffix.equals("xdat")) {
                    // For suffixes outside this list, a multi-page document is written to a path
                    // with .zip added, while export still receives the original suffix: pages.png
                    // with three pages becomes pages.png.zip.
                    if (document.pageCount > 1) path += ".zip";
                }

                try {
                    // The view's scale is passed as the horizontal and vertical export factors.
                    Point2D scale = getView().getScale();
                    document.export(new FileOutputStream(path), suffix, scale.getX(), scale.getY());
                } catch (Exception ex) {
                    showError(ex);
                }
            }
        }
    }

    /**
     * 按指定格式（如 jar、jpd、txt、htm、png、jpg、gif、xdat）将当前文档写入输出流
     *
     * @param os     需要写入的输出流
     * @param format 输出格式
     * @throws Exception 可能的错误，一般为IO错误
     */
    public void save(OutputStream os, String format) throws Exception {
        // Exports at scale 1 in both directions.
        save(os, format, 1, 1);
    }

    /**
     * 同 save(OutputStream os, String format)，此处增加水平和垂直缩放比例
     *
     * @param os     需要写入的输出流
     * @param format 输出格式
     * @param sx     水平缩放比例
     * @param sy     垂直缩放比例
     * @throws Exception 可能的错误，一般为IO错误
     */
    public void save(OutputStream os, String format, double sx, double sy) throws Exception {
        document.export(os, format, sx, sy);
    }

    /**
     * 转移到指定位置
     *
     * @param pageIx 被转移到的页码
     * @param x      位置参数
     * @param y      位置参数
     */
    public void navTo(int pageIx, int x, int y) {
        // Passes the page and position straight to the current view; go() converts its 1-based
        // link values before calling this.
        getView().onEvent(pageIx, x, y);
    }

    /**
     * @param bookmarkPath 从父节点到子节点组成的书签路径
     */
    public void navTo(String[] bookmarkPath) {
        // Creates the navigator if needed, even when the navigation panel is hidden.
        getNavigator().selectBookmarkPath(bookmarkPath);
    }

    public void about() {
        StringBuffer buff = new StringBuffer();
        buff.append("<html><b>").append(Resource.getString("JPD Viewer")).append(" 9.2.9</b><br>");
        buff.append("<a href=\"http://www.viewer.example\">http://www.viewer.example</a><br>");
        buff.append("<a href=\"mailto:info@viewer.example\">info@viewer.example</a></html>");

        JEditorPane area = new JEditorPane();
        area.setContentType("text/html");
        // The viewer listens for link clicks in this dialog, so they go through go() like document
        // links.
        area.addHyperlinkListener(this);
        area.setEditable(false);
        area.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        area.setText(buff.toString());
        JOptionPane.showMessageDialog(this, area, Resource.getString("About"), JOptionPane.INFORMATION_MESSAGE);
    }

    private void openLink(String url, String target) {
        // An empty target means a new window.
        if (target.length() == 0) target = "_blank";

        if (applet != null) {
            try {
                // 相对地址按文档基址补全
                if (url.indexOf(":") < 0) {
                    String codeBase = applet.getDocumentBase().toString();
                    // For an address that starts with a slash, the document base is kept up to the
                    // first slash found from index 9 on, which skips the slashes after the scheme,
                    // so the address replaces everything after the host. Any other relative
                    // address replaces only the last path segment of the base.
                    if (url.startsWith("/")) {
                        url = codeBase.substring(0, codeBase.indexOf("/", 9)) + url;
                    } else {
                        url = codeBase.substring(0, codeBase.lastIndexOf("/") + 1) + url;
                    }
                }

                // javascript addresses are shown without a target so they run in the current page;
                // a malformed address is dropped without a message.
                if (url.startsWith("javascript:")) applet.getAppletContext().showDocument(new URL(url));
                else applet.getAppletContext().showDocument(new URL(url), target);
            } catch (MalformedURLException ex) {
            } catch (Throwable ex) {
                showError(ex);
            }
        } else {
            // 用系统浏览器打开
            if (!url.startsWith("javascript:")) {
                // java.awt.Desktop is reached by reflection. If that class is missing or browsing
                // fails, the rundll32 command is tried next, and if that also fails the first
                // error is shown.
                try {
                    java.net.URI uri = new java.net.URI(url);
                    Class desktopClass = Class.forName("java.awt.Desktop");
                    Object desktop = desktopClass.getDeclaredMethod("getDesktop").invoke(null);
                    Class openClass = desktop.getClass();
                    openClass.getMethod("browse", new Class[]{java.net.URI.class}).invoke(desktop, uri);
                } catch (Throwable ex) {
                    try {
                        Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
                    } catch (Exception ex1) {
                        showError(ex);
                    }
                }
            }
        }
    }

    /**
     * 执行链接或动作：
     * javascript: 或 js: 调用页面脚本；data:&lt;文件名&gt;;base64,&lt;数据&gt; 将数据保存到文件；
     * #&lt;页号&gt;[,&lt;x&gt;[,&lt;y&gt;]] 转到指定位置；#: 开头的不处理；
     * act:print、act:open、act:opendata、act:save、act:savedata、act:reset 执行对应命令；
     * 其他按行依次为地址、目标窗口、提交方式(get/post/其他)、字符集，打开链接
     *
     * @param go 链接或动作描述
     */
    public void go(String go) {
        // Empty input does nothing. Prefixes are tested in a fixed order: javascript:, data with a
        // base64 marker, js:, #:, #, and then multi-line links. #: must therefore stay before #.
        if (go.length() == 0) return;

        String target = "";
        if (go.indexOf("javascript:") == 0) {
            // The script is wrapped in try/catch so that a script error stays inside the page.
            openLink("javascript:try{" + go.substring("javascript:".length()) + "}catch(err){}", target);
        } else if (go.startsWith("data:") && go.indexOf(";base64,") > 0) {
            int base64Ix = go.indexOf(";base64,");
            // The file name between data: and the marker is URL-decoded for the save dialog, and a
            // decoding failure keeps it as it was. The text after the eight-character ;base64,
            // marker is passed to StreamUtil.decode and written to the chosen file.
            String file = go.substring("data:".length(), base64Ix);
            try {
                file = java.net.URLDecoder.decode(file, "UTF-8");
            } catch (Exception ex) {
            }
            JFileChooser jfc = new JFileChooser();
            jfc.setSelectedFile(new File(file));
            jfc.setDialogTitle(Resource.getString("Save"));
            if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(jfc.getSelectedFile().getPath());
                    StreamUtil.copy(new java.io.ByteArrayInputStream(StreamUtil.decode(go.substring(base64Ix + 8))), fos);
                } catch (Exception ex) {
                    showError(ex);
                } finally {
                    // The stream is flushed and closed even when writing failed; errors on close
                    // are ignored.
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } else if (go.indexOf("js:") == 0) {
            openLink("javascript:try{" + go.substring("js:".length()) + "}catch(err){}", target);
        } else if (go.indexOf("#:") == 0) {
            // 不处理
        } else if (go.indexOf("#") == 0) {
            // Link numbers are 1-based and are converted to 0-based: #3,10,20 calls navTo(2, 9,
            // 19). A missing or non-numeric first value gives page -1, because parseIntOrZero
            // returns 0.
            int pageIx = 0, x = 0, y = 0;
            String[] link = go.substring(1).split(",");
            if (link.length > 0) pageIx = parseIntOrZero(link[0]) - 1;
            if (link.length > 1) x = parseIntOrZero(link[1]) - 1;
            if (link.length > 2) y = parseIntOrZero(link[2]) - 1;
            this.navTo(pageIx, x, y);
        } else {
            // The lines are address, target, method and charset; the charset defaults to UTF-8.
            String[] s = go.split("\n");
            String encode = "UTF-8"; //utf-8 default
            if (s.length > 3) encode = s[3];

            // act: commands compare only the first line, so any further lines are ignored for
            // them.
            if (s[0].equals("act:print")) {
                print();
            } else if (s[0].equals("act:open") || s[0].equals("act:opendata")) {
                open();
            } else if (s[0].equals("act:save") || s[0].equals("act:savedata")) {
                save();
            } else if (s[0].equals("act:reset")) {
                clearItemsValue();
            } else {
                // Method 0 is a plain link, used when there are two lines or fewer. get is 1 and
                // post is 2; any other third line is 3 and is passed to toUrlParam.
                int method = 0;

                if (s.length > 1) target = s[1];
                if (s.length > 2) {
                    if (s[2].equals("get")) method = 1;
                    else if (s[2].equals("post")) method = 2;
                    else method = 3;
                }

                // Addresses without a colon are treated as relative and get hrefPrefix in front.
                if (s[0].indexOf(":") < 0) s[0] = hrefPrefix + s[0];
                if (method == 0) {
                    openLink(s[0], target);
                } else if (document.isValid()) {
                    StringBuffer buffer = new StringBuffer(s[0]);
                    if (go.indexOf("?") < 0) buffer.append("?");
                    if (method == 3) {
                        buffer.append(document.toUrlParam(s[2], encode));
                    } else {
                        buffer.append(document.toQueryString(encode));
                    }
                    openLink(buffer.toString(), target);
                }
            }
        }
    }

    private int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * 传入画布,打印指定页
     *
     * @param g    画布
     * @param page 打印页号
     * @param wid  画布宽度
     * @param hei  画布高度
     * @return int(PAGE_EXISTS,NO_SUCH_PAGE)
     */
    public int print(Graphics g, int page, int wid, int hei) {
        return print(g, page, 0, 0, wid, hei);
    }

    /**
     * 传入画布,打印指定页
     *
     * @param g    画布
     * @param page 打印页号
     * @param x    画布X轴位置
     * @param y    画布Y轴位置
     * @param wid  画布宽度
     * @param hei  画布高度
     * @return int(PAGE_EXISTS,NO_SUCH_PAGE)
     */
    public int print(Graphics g, int page, int x, int y, int wid, int hei) {
        try {
            // g.create clips to the given rectangle and moves the origin to its corner, leaving
            // the caller's Graphics untouched. The scale below maps the page size in points onto
            // the area: a 595 x 842 page drawn into 297 x 421 is scaled by about 0.5 in both
            // directions.
            g = g.create(x, y, wid, hei);

            // 计算当前缩放值
            if (wid != document.pageWidth || hei != document.pageHeight) {
                ((Graphics2D) g).scale((double) wid / document.pageWidth, (double) hei / document.pageHeight);
            }
            // The result comes from the document; a PrinterException is reported as NO_SUCH_PAGE.
            return document.print(g, null, page);
        } catch (java.awt.print.PrinterException ex) {
            return java.awt.print.Printable.NO_SUCH_PAGE;
        }
    }

    /*-------------------------------Item-------------------------------*/

    /**
     * @param name 表单项名称
     * @return Item 对应的表单项
     */
    public Item getItem(String name) {
        return document.findItem(name);
    }

    /**
     * 返回本文档所有表单项
     *
     * @return List of Item
     */
    public List getItems() {
        return document.getAllItems();
    }

    /**
     * 根据名称设置项目
     *
     * @param name 表单项名称
     * @param item 需要被设置的项
     */
    public void setItem(String name, Item item) {
        // Only an existing item is replaced. Its component is removed from its parent before the
        // document swaps in the new item, and an unknown name does nothing.
        Item old = getItem(name);

        if (old != null) {
            Container parent = old.getComp().getParent();
            if (parent != null) parent.remove(old.getComp());
            document.replaceItem(name, item);
        }
    }

    /**
     * 根据名称获得表单项值
     *
     * @param name 表单项名称
     * @return String 表单项值
     */
    public String getItemValue(String name) {
        return document.getValue(name);
    }

    /**
     * @param name 表单项名称
     * @param text 设置的表单项值
     */
    public void setItemValue(String name, String text) {
        document.setItemValue(name, text);
    }

    /**
     * @return Map 以各表单项名字为key的表单项值
     */
    public Map getItemValues() {
        return document.getValues();
    }

    /**
     * @param values 以表单项名字为key的表单项值
     */
    public void setItemValues(Map values) {
        document.setValues(values);
    }

    /**
     * 清除所有表单项值
     */
    public void clearItemsValue() {
        document.clearValues();
    }

    /**
     * 校验所有数据项
     *
     * @return boolean 校验通过返回true
     */
    public boolean validateItems() {
        return document.isValid();
    }

    /**
     * 启用或禁用所有输入项
     *
     * @param value 是否启用所有项
     */
    public void setItemsEnable(boolean value) {
        document.setAllEnabled(value);
    }

    /**
     * 启用或禁用指定数据项
     *
     * @param item  表单项名称
     * @param value 是否启用
     */
    public void setItemEnable(String item, boolean value) {
        document.setItemEnabled(item, value);
    }

    /**
     * 显示或隐藏指定数据项
     *
     * @param item  表单项名称
     * @param value 是否显示
     */
    public void setItemVisible(String item, boolean value) {
        document.setItemVisible(item, value);
    }

    /**
     * 以UTF-8字符集返回xml格式数据
     *
     * @return String XML 格式串
     * @throws Exception 可能的IO错误
     */
    public String getXmlData() throws Exception {
        return document.toXml("UTF-8");
    }

    /**
     * 同 getXmlData
     */
    public String getXData() throws Exception {
        return getXmlData();
    }

    /**
     * 设置表单项值
     *
     * @param xml 其格式与 getXmlData方法返回的字符串格式相同
     */
    public void setXmlData(String xml) {
        // The XML text is converted to UTF-8 bytes, the same charset getXmlData uses.
        document.loadXml(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * 同 setXmlData
     */
    public void setXData(String xml) {
        setXmlData(xml);
    }

    /**
     * 从指定URL读入XML格式数据，其格式与 getXmlData方法返回的字符串格式相同
     *
     * @param url 用于获得数据的URL地址
     */
    public void readXmlData(String url) {
        try {
            // Errors are shown in a dialog here, whereas readState ignores them.
            document.loadXml(new URL(url).openStream());
        } catch (Exception ex) {
            showError(ex);
        }
    }

    protected void showError(Throwable ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(), UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
    }

    // 超链接点击事件
    public void hyperlinkUpdate(HyperlinkEvent event) {
        // Only activation events are handled; other hyperlink events are ignored.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) go(event.getURL().toString());
    }

    private String hrefPrefix = "";

    /**
     * @return String 相对链接地址的前缀
     */
    public String getHrefPrefix() {
        return hrefPrefix;
    }

    /**
     * @param hrefPrefix 相对链接地址的前缀
     */
    public void setHrefPrefix(String hrefPrefix) {
        this.hrefPrefix = hrefPrefix;
        // Adds a trailing slash so relative addresses join cleanly: docs becomes docs/, and an
        // empty prefix stays empty.
        if (this.hrefPrefix.length() > 0 && !this.hrefPrefix.endsWith("/")) this.hrefPrefix += "/";
    }

    /**
     * State lives in the system temp folder, in a file named after the document's docId. If the
     * file's canonical path falls outside that folder, IllegalArgumentException is thrown.
     * readState and writeState swallow it, so such a document has no saved state.
     */
    private File getStateFile() {
        String path = System.getProperty("java.io.tmpdir");
        // A separator is added only when the temp path does not already end with one.
        if (!path.endsWith("/") && !path.endsWith("\\")) path += "/";
        File f = new File(path + document.docId);
        try {
            String base = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            if (!f.getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException(document.docId);
            }
        } catch (java.io.IOException ex) {
            throw new IllegalArgumentException(document.docId);
        }
        return f;
    }

    /**
     * Loads view settings from the state file through readConfig, then form values from the
     * matching .xdat file when the document has data. Any error is ignored.
     */
    public void readState() {
        try {
            File f = getStateFile();
            if (f.exists()) readConfig(new java.io.FileInputStream(f));
            if (document.hasData) {
                if ((f = new File(f.getPath() + ".xdat")).exists()) {
                    document.loadXml(new java.io.FileInputStream(f));
                }
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Writes the values in exactly the order readConfig reads them. Changing one side without the
     * other would shift every later value.
     */
    public void writeState() {
        try {
            File f = getStateFile();

            DataOutputStream ds = new DataOutputStream(new FileOutputStream(f));
            ds.writeInt(viewType);
            ds.writeBoolean(getView().isToolBarSelected());
            ds.writeBoolean(getView().isNavigationSelected());
            ds.writeBoolean(toolBarOn);
            ds.writeBoolean(navBarOn);
            // In slide view 0 is stored as the zoom, which readConfig ignores for that view type.
            if (viewType == TYPE_DOC) ds.writeInt(((ViewerToolbar) getView()).getZoomPercent());
            else ds.writeInt(0);

            int[] rgb = getView().getRgb();
            ds.writeInt(rgb[0]);
            ds.writeInt(rgb[1]);
            ds.writeInt(rgb[2]);

            // The divider position is read from the live split pane, so a position the user
            // dragged to is saved.
            if (splitPane != null) dividerLocation = splitPane.getDividerLocation();
            ds.writeInt(dividerLocation);
            ds.close();

            // Form values go into a separate .xdat file next to the state file.
            if (document.hasData) document.export(new FileOutputStream(new File(f.getPath() + ".xdat")), "xdat", 1, 1);
        } catch (Throwable ex) {
        }
    }

    /*------------------------------工具栏权限控制----------------------------------*/

    private boolean openEnabled = true;
    /**
     * Permission flags for open, save and print; each setter applies them again to both views
     * through updateItemVisibility.
     */
    private boolean saveEnabled = true;
    private boolean printEnabled = true;

    public boolean isOpenEnable() {
        return openEnabled;
    }

    public void setOpenEnable(boolean enabled) {
        openEnabled = enabled;
        updateItemVisibility();
    }

    public boolean isSaveEnable() {
        return saveEnabled;
    }

    public void setSaveEnable(boolean enabled) {
        saveEnabled = enabled;
        updateItemVisibility();
    }

    public boolean isPrintEnable() {
        return printEnabled;
    }

    public void setPrintEnable(boolean enabled) {
        printEnabled = enabled;
        updateItemVisibility();
    }

    private void updateItemVisibility() {
        // 初始化工具栏用户界面
        if (this.slideView == null) {
            // Both views are created here even if they are not shown yet, so both sets of toolbars
            // and menus reflect the flags.
            this.slideView = new Document2(this, documents);
            applyToolbarFlags();
        }
        if (this.docView == null) docView = new ViewerToolbar(this, documents);

        // 工具栏
        int ix = applet != null ? 1 : 0;
        // The first three toolbar components, shifted by one in an applet, follow the open, save
        // and print flags in that order.
        slideView.toolBar.getComponent(ix++).setVisible(openEnabled);
        slideView.toolBar.getComponent(ix++).setVisible(saveEnabled);
        slideView.toolBar.getComponent(ix++).setVisible(printEnabled);
        ix = applet != null ? 1 : 0;
        docView.toolBar.getComponent(ix++).setVisible(openEnabled);
        docView.toolBar.getComponent(ix++).setVisible(saveEnabled);
        docView.toolBar.getComponent(ix++).setVisible(printEnabled);

        // slideView.canvas.controlPanel
        ix = 12;
        // In the slide popup menu, items 12 to 14 follow the three flags, and item 15 stays
        // visible while at least one of them is on.
        slideView.canvas.popupMenu.getComponent(ix++).setVisible(openEnabled);
        slideView.canvas.popupMenu.getComponent(ix++).setVisible(saveEnabled);
        slideView.canvas.popupMenu.getComponent(ix++).setVisible(printEnabled);
        slideView.canvas.popupMenu.getComponent(ix++).setVisible(openEnabled || saveEnabled || printEnabled);

        // docView.pageView.popupMenu
        ix = 4;
        // The document popup menu uses items 4 to 7 in the same way.
        docView.pageView.popupMenu.getComponent(ix++).setVisible(openEnabled);
        docView.pageView.popupMenu.getComponent(ix++).setVisible(saveEnabled);
        docView.pageView.popupMenu.getComponent(ix++).setVisible(printEnabled);
        docView.pageView.popupMenu.getComponent(ix++).setVisible(openEnabled || saveEnabled || printEnabled);
    }

}
