/*
 * Drives the document designer through its own windows, buttons and trees to check its data
 * features end to end: data sources, the data-component wizard, the navigator, the data tab,
 * conditions and the run view. A static setUp fills table EMP in the $RAM engine once and opens
 * one DocBuilder in a frame, which every test shares; @Before gives each test a new document
 * holding connection db1, so tests do not see each other's edits. Actions that open a window are
 * posted with later, and waitFor then polls on the EDT until that window or state appears. Each
 * test checks the designer's XML (designXml), the run's XML (run) or the run's model (runDoc).
 */
package com.app.doc;

import static com.app.doc.DesignerSupport.edt;
import static com.app.doc.DesignerSupport.later;
import static com.app.doc.DesignerSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hg.doc.tree2.LazyNode;
import com.hg.swing.xml.XmlNode;
import com.hg.util.SysMgr;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.QueryDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The designer's data side, driven as a user drives it: data sources in the parameter tree and
 * the data tab, the data-component wizard, the navigator, conditions and the run view (运行).
 * Test data: table EMP in the built-in engine ($RAM, user hg/hg), an XML file.
 */
public class DesignerDataTest {
    /**
     * The one window for all tests; tearDown disposes it after the last test.
     */
    private static JFrame frame;
    /**
     * One builder serves every test, which is why newDocument resets it with a new document
     * instead of building a new one.
     */
    private static DocBuilder app;

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs before the driver is loaded and before any designer object is built.
        SysMgr.init();
        // Loading the driver class is the usual way to register it with DriverManager before the
        // URL below is opened.
        Class.forName("com.hg.jdbc.HgLocDriver");
        Connection c = DriverManager.getConnection("jdbc:hg:loc:$RAM", "hg", "hg");
        Statement s = c.createStatement();
        // The EMP data behind most asserts: RD has Alice 100 and Bob 200 (sum 300), HR has Carl
        // 300 and Dora 400 (sum 700), QA has Eve 500; the grand total is 1500.
        s.execute("create table emp (id int primary key, name varchar(20), dept varchar(10), sal int)");
        // Each string is one VALUES list, spliced into the insert below.
        String[] rows = { "1,'Alice','RD',100", "2,'Bob','RD',200", "3,'Carl','HR',300",
            "4,'Dora','HR',400", "5,'Eve','QA',500" };
        for (int i = 0; i < rows.length; i++)
            s.execute("insert into emp values (" + rows[i] + ")");
        // The rows stay in $RAM after this connection closes; connection db1 opens the same URL
        // with the same user and reads them.
        c.close();
        // The frame and the builder are built on the event thread; app.frame is set before the
        // builder is added to the frame.
        edt(new Runnable() {
            public void run() {
                frame = new JFrame();
                app = new DocBuilder();
                app.frame = frame;
                frame.getContentPane().add(app);
                frame.setBounds(0, 0, 1400, 900);
                // The frame must be showing, because waitFor, showing and the wizard lookup all
                // test isShowing.
                frame.setVisible(true);
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        edt(new Runnable() {
            public void run() {
                // Disposed on the event thread, like every other Swing call in this class.
                frame.dispose();
            }
        });
    }

    /** each test starts in the design view with a new document holding connection db1 */
    @Before
    public void newDocument() throws Exception {
        // An error dialog left open by an earlier test is closed first, so it cannot be matched by
        // this test's closeDialog or answer.
        closeErrors();
        edt(new Runnable() {
            public void run() {
                // The design view is chosen before the document is created; every test starts from
                // there.
                toggle("设计(D)").doClick();
                // Replaces the shared builder's document, so items left by the previous test are
                // gone.
                app.createInitialDocument();
            }
        });
        // Opens the connection dialog from the dbconns section of the parameter tree.
        final ConnectionDialog conn = (ConnectionDialog) addInTree("dbconns", ConnectionDialog.class);
        edt(new Runnable() {
            public void run() {
                conn.setValue("name", "db1");
                conn.setValue("driver", "com.hg.jdbc.HgLocDriver");
                conn.setValue("url", "jdbc:hg:loc:$RAM");
                conn.setValue("user", "hg");
                conn.setValue("password", "hg");
                // The dialog keeps these values under the name db1, which later tests use as
                // conn="db1" and pick in the wizard's combo box.
                conn.confirm();
            }
        });
        // The test starts only once the dialog has closed; without this wait the next later call
        // could run while it is still open.
        waitHidden(conn);
    }

    /** core path: JDBC source -> list report by the wizard -> 运行 shows the rows -> a parameter filters */
    @Test
    public void listReportRunsAndParameterFilters() throws Exception {
        // Opens the dialog that adds a parameter to the document.
        final ParamDialog param = (ParamDialog) addInTree("params", ParamDialog.class);
        edt(new Runnable() {
            public void run() {
                // Key "d" is the name the wizard's SQL reads through P('d').
                param.setValue("key", "d");
                param.setValue("caption", "部门");
                param.setValue("title", "RD");
                param.confirm();
            }
        });
        // Waits for the parameter dialog to close before the wizard opens.
        waitHidden(param);
        // The {%P('d')%} expression puts the run's parameter value into the WHERE clause, so the
        // rows shown depend on what run answers.
        LayoutWizard layout = wizard("select name, dept, sal from emp where dept='{%P('d')%}'", "卡片/普通列表");
        // Picks the list layout with a title row in the wizard's layout combo box.
        choose(layout, "列表带标题");
        finish();
        String xml = designXml();
        // The wizard must have made a list element bound to connection db1.
        assertTrue(xml, xml.indexOf("<list") > 0 && xml.indexOf("conn=\"db1\"") > 0);
        // The field reference has the form {%x<number>.NAME%}; the number varies, so it is matched
        // with \d+.
        assertTrue(xml, xml.matches("(?s).*\\{%x\\d+\\.NAME%\\}.*"));

        // Answers every field of the parameter dialog with HR, so only Carl (300) and Dora (400)
        // qualify and Alice (RD) must not appear.
        String out = run("HR");
        assertTrue(out, out.indexOf(">Carl<") > 0 && out.indexOf(">Dora<") > 0);
        assertFalse(out, out.indexOf(">Alice<") > 0);
        assertTrue(out, out.indexOf(">300<") > 0);
    }

    /**
     * a data set (数据集) over a CSV file, its query written beside the database tree; a list over
     * the data set by the wizard; the navigator lists its fields and dragging one binds an element
     */
    @Test
    public void dataSetOverCsvShowsFieldsInNavigator() throws Exception {
        // A two-line CSV without a header row; the query below names its columns through txtqry's
        // F1, F2, F3.
        File f = File.createTempFile("emp", ".csv");
        f.deleteOnExit();
        FileOutputStream o = new FileOutputStream(f);
        o.write("1,Xena,10\n2,Yuri,20\n".getBytes("UTF-8"));
        o.close();
        final DataSetDialog ds = (DataSetDialog) addInTree("rowsets", DataSetDialog.class);
        final QueryDialog query = openQueryOf(ds);
        final List tables = new ArrayList();
        // F2 and F3 are the second and third columns, so the line "1,Xena,10" gives NAME Xena and
        // SAL 10.
        final String sql = "select F2 NAME, F3 SAL from txtqry('" + f.getPath() + "')";
        edt(new Runnable() {
            public void run() {
                try {
                    // The first JTree inside the query dialog is its database tree.
                    JTree db = (JTree) find(query, JTree.class, null);
                    com.hg.swing.dbtree.DbTreeNode n = (com.hg.swing.dbtree.DbTreeNode) db.getModel().getRoot();
                    // Labels walked down from the root to reach the tables of the built-in engine.
                    String[] path = { "RAM模式", "HG", "表" };
                    for (int k = 0; k < path.length; k++) {
                        // Each level is loaded before its children are read; when a label is not
                        // found, n stays at the current node.
                        n.load();
                        for (int i = 0; i < n.getChildCount(); i++)
                            if (n.getChildAt(i).toString().equals(path[k])) {
                                n = (com.hg.swing.dbtree.DbTreeNode) n.getChildAt(i);
                                break;
                            }
                    }
                    // The last node reached is loaded so its children, the table names, can be
                    // listed.
                    n.load();
                    for (int i = 0; i < n.getChildCount(); i++)
                        tables.add(n.getChildAt(i).toString());
                } catch (Exception e) {
                    // Runnable.run cannot throw a checked exception, so the failure is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
                // The SQL is set only after the tree is read, then the query dialog is confirmed
                // with it.
                query.setSql(sql);
                query.confirm();
            }
        });
        // EMP is listed because setUp created it in the same engine.
        assertTrue(tables.toString(), tables.contains("EMP"));
        edt(new Runnable() {
            public void run() {
                ds.confirm();
            }
        });
        waitHidden(ds);
        // A null SQL makes the wizard use the data set ds1 instead of a database source.
        wizard(null, "卡片/普通列表");
        finish();
        // The list must read from the data set, not from a connection.
        assertTrue(designXml(), designXml().indexOf("rowset=\"ds1\"") > 0);
        edt(new Runnable() {
            public void run() {
                // The navigator tab is selected so its tree is built and showing.
                tab("数据向导").setSelectedIndex(tab("数据向导").indexOfTab("数据向导"));
            }
        });
        // The navigator tree lives in libPanel; the first JTree found there is used.
        final JTree tree = (JTree) find(app.libPanel, JTree.class, null);
        final List labels = new ArrayList();
        edt(new Runnable() {
            public void run() {
                try {
                    // The first child of 内容 is taken to be the list the wizard just made.
                    LazyNode content = child((LazyNode) tree.getModel().getRoot(), "内容");
                    LazyNode list = (LazyNode) content.getChildAt(0);
                    // The list's node is loaded so that its 字段 child exists.
                    list.ensureLoaded();
                    LazyNode fields = child(list, "字段");
                    for (int i = 0; i < fields.getChildCount(); i++)
                        labels.add(fields.getChildAt(i).toString());
                    // The predefined current-date item, three levels down from the root.
                    LazyNode today = child(child(child((LazyNode) tree.getModel().getRoot(), "预定义"), "日期时间"), "当前日期");
                    // Two rows are selected, the first field (NAME) and the date item, so one drop
                    // places both of them.
                    tree.setSelectionPaths(new TreePath[] { new TreePath(((LazyNode) fields.getChildAt(0)).getPath()),
                        new TreePath(today.getPath()) });
                    // A private Clipboard receives the Transferable that the tree's
                    // TransferHandler builds, without touching the system clipboard.
                    Clipboard clip = new Clipboard("drag");
                    tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
                    // The drop goes onto the current page canvas at (300, 700).
                    app.getCurrentView().dropTransferable(clip.getContents(null), new Point(300, 700));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The navigator lists the field names given by the query's aliases, in query order.
        assertEquals("[NAME, SAL]", labels.toString());
        String xml = designXml();
        // The dropped field becomes a rect holding a para holding a span with the NAME reference.
        assertTrue(xml, xml.matches("(?s).*<rect [^>]*>\\s*<para[^>]*>\\s*<span[^>]*>\\{%x\\d+\\.NAME%\\}</span>.*"));
        String out = run(null);
        assertTrue(out, out.indexOf(">Xena<") > 0 && out.indexOf(">Yuri<") > 0);
        // The date item runs to today's date written as yyyy-MM-dd, for example 2-digit month and
        // day.
        assertTrue(out, out.indexOf(">" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + "<") > 0);
    }

    /** an XML file through the data tab: its nodes show in the tree; a node dragged in runs to its value */
    @Test
    public void xmlFileSourceShowsNodesAndRuns() throws Exception {
        // Opens the XML as a file in the data tab; the import ends with a message holding 导入完毕,
        // which is closed next.
        String path = importFile("xml", "<emps><emp><name>Xena</name><sal>10</sal></emp><emp><name>Yuri</name><sal>20</sal></emp></emps>"
            .getBytes("UTF-8"));
        closeDialog("导入完毕");
        final JTree tree = app.dataPanel.dataTree.tree;
        // The data tab's tree is set by the import; a null tree means the file did not load.
        assertNotNull("the data tab shows no tree", tree);
        edt(new Runnable() {
            public void run() {
                XmlNode root = (XmlNode) tree.getModel().getRoot();
                // Rows count from the tree's root as 0; expanding row 1 brings its children into
                // view, so row 2 is its first child.
                tree.expandRow(1);
                tree.setSelectionRow(2); // emp[1]/name
                Clipboard clip = new Clipboard("drag");
                tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
                app.getCurrentView().dropTransferable(clip.getContents(null), new Point(300, 700));
            }
        });
        String xml = designXml();
        // The dropped node becomes an xv expression over the node's path.
        assertTrue(xml, xml.indexOf("{%xv('emp[1]/name')%}") > 0);
        // A non-null value makes runDoc wait for the parameter dialog and fill each field with the
        // file's path.
        String out = run(path);
        assertTrue(out, out.indexOf(">Xena<") > 0);
    }

    /**
     * text, CSV, Excel and HTML files through the data tab: each reads into rows of fields (the
     * first row names them); the row dragged as a list, its fields into it, runs to each row once
     */
    @Test
    public void textCsvExcelHtmlFilesShowRowsAndRun() throws Exception {
        // The first line names the fields; the other two lines are the rows.
        String csv = "NAME,SAL\nXena,10\nYuri,20\n";
        // The same table as an Excel sheet, built with POI so the test needs no file of its own.
        org.apache.poi.hssf.usermodel.HSSFWorkbook wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
        org.apache.poi.hssf.usermodel.HSSFSheet sheet = wb.createSheet("emp");
        String[] lines = csv.split("\n");
        // Each CSV line becomes one sheet row, each comma-separated value one string cell, so row
        // 0 holds NAME and SAL.
        for (int r = 0; r < lines.length; r++) {
            org.apache.poi.hssf.usermodel.HSSFRow row = sheet.createRow(r);
            for (int c = 0; c < 2; c++)
                row.createCell(c).setCellValue(new org.apache.poi.hssf.usermodel.HSSFRichTextString(lines[r].split(",")[c]));
        }
        java.io.ByteArrayOutputStream xls = new java.io.ByteArrayOutputStream();
        // The workbook is written to memory; its bytes are imported like the other files.
        wb.write(xls);
        // An HTML page whose table has a header row of th cells and two data rows, with other text
        // before the table.
        String html = "<html><body><p>staff</p><table><tr><th>NAME</th><th>SAL</th></tr><tr><td>Xena</td><td>10</td></tr>"
            + "<tr><td>Yuri</td><td>20</td></tr></table></body></html>";
        // Pairs of file extension and content; importFile uses the extension to name the file.
        Object[][] files = { { "txt", csv.getBytes("UTF-8") }, { "csv", csv.getBytes("UTF-8") },
            { "xls", xls.toByteArray() }, { "html", html.getBytes("UTF-8") } };
        String path = null;
        // Each file is imported in turn and must give the same tree; path ends up holding the last
        // one, the HTML file.
        for (int i = 0; i < files.length; i++) {
            path = importFile(files[i][0].toString(), (byte[]) files[i][1]);
            // From the second import on, the designer asks before replacing the data already
            // loaded; the question is answered yes.
            if (i > 0)
                answer("导入将覆盖现有的", javax.swing.JOptionPane.YES_OPTION);
            closeDialog("导入完毕");
            final List labels = new ArrayList();
            edt(new Runnable() {
                public void run() {
                    JTree tree = app.dataPanel.dataTree.tree;
                    for (int r = 0; r < tree.getRowCount(); r++)
                        labels.add(tree.getPathForRow(r).getLastPathComponent().toString());
                }
            });
            // Each format must give the root data and two row nodes, so the header line became
            // field names and not a row.
            assertEquals(files[i][0].toString(), "[data, row, row]", labels.toString());
        }
        // row dragged as 列表, its fields into the list: each row shows once
        dragRows(new int[] { 1 }, "list", app.getCurrentView());
        // Expanding row 1 shows the first row's fields as rows 2 and 3.
        edt(new Runnable() {
            public void run() {
                app.dataPanel.dataTree.tree.expandRow(1);
            }
        });
        // Those two fields are dropped as text into the list just made, the first TableItemEditor
        // found.
        dragRows(new int[] { 2, 3 }, "txt", element(null));
        String out = run(path);
        // The run repeats the list once per row, so each name must appear exactly once: for
        // example "a>Xena<b".split(">Xena<") gives 2 pieces, so 1 occurrence.
        assertEquals(out, 1, out.split(">Xena<").length - 1);
        assertEquals(out, 1, out.split(">Yuri<").length - 1);
    }

    /** a temporary file of the extension holding content, opened in the data tab (打开 > 文件); its path */
    private static String importFile(String ext, byte[] content) throws Exception {
        // The file is marked for deletion when the JVM exits.
        File f = File.createTempFile("emp", "." + ext);
        f.deleteOnExit();
        FileOutputStream o = new FileOutputStream(f);
        o.write(content);
        o.close();
        final String path = f.getPath();
        // Posted with later because the import may show dialogs that the caller must wait for and
        // answer.
        later(new Runnable() {
            public void run() {
                app.dataPanel.setAddressText(path);
                // The import reads the path just typed into the data tab's address field.
                DataImporter.importFile(app.dataPanel);
            }
        });
        // Callers pass this path back to run as the parameter answer.
        return path;
    }

    /** drags the data tree's rows, as drag type (txt, list...), onto canvas */
    private static void dragRows(final int[] rows, final String type, final DocCanvas canvas) throws Exception {
        edt(new Runnable() {
            public void run() {
                app.splitMain.setDividerLocation(300); // the side panel, folded at first
                // The data tab must be selected for its tree and buttons to be showing.
                tab("数据").setSelectedIndex(tab("数据").indexOfTab("数据"));
                // The layout is updated after the divider moved, before the buttons are searched.
                frame.validate();
                ((JToggleButton) find(app.dataPanel, JToggleButton.class, new Match() {
                    public boolean ok(Component c) {
                        return type.equals(c.getName());
                    }
                })).setSelected(true);
                JTree tree = app.dataPanel.dataTree.tree;
                // The rows are selected together and travel in one Transferable.
                tree.setSelectionRows(rows);
                Clipboard clip = new Clipboard("drag");
                tree.getTransferHandler().exportToClipboard(tree, clip, TransferHandler.COPY);
                // The drop point (30, 30) is near the top left of the target canvas.
                canvas.dropTransferable(clip.getContents(null), new Point(30, 30));
            }
        });
    }

    /**
     * the XDATA服务 tab against the project's own /xdata: 连接 lists the server's objects by type;
     * the chosen object's data is asked by its id and its rows show
     */
    /** the chooser takes a list of items */
    @Test
    public void dataChooserTakesItems() throws Exception {
        edt(new Runnable() {
            public void run() {
                // The test passes when setItems accepts a list holding one ComboItem without
                // throwing.
                app.dataPanel.getPicker().setItems(java.util.Arrays.asList(new com.sollatec.swing.ComboItem("a", "alpha")));
            }
        });
    }

    @Test
    public void xdataServiceListsObjectsAndImportsTheirData() throws Exception {
        // The server started below gets its own temporary folder, deleted in the finally block.
        org.junit.rules.TemporaryFolder tmp = new org.junit.rules.TemporaryFolder();
        tmp.create();
        // A free port keeps the server from clashing with anything already listening.
        int port = com.hg.jdbc.JdbcTestSupport.freePort();
        // DocServerTest starts the server as a separate process; jetty.destroy ends it.
        Process jetty = DocServerTest.startServer(tmp, port);
        try {
            // importData opens the data chooser, so it is posted with later and the dialog is
            // awaited.
            later(new Runnable() {
                public void run() {
                    app.dataPanel.importData();
                }
            });
            final DataChooserDialog d = (DataChooserDialog) waitFor(DataChooserDialog.class);
            // The server's /xdoc address; the objects are read from its /xdata path below it.
            final String url = "http://127.0.0.1:" + port + "/xdoc";
            edt(new Runnable() {
                public void run() {
                    javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane) find(d, javax.swing.JTabbedPane.class, null);
                    // The chooser's XDATA服务 tab is selected, given the server address, and then
                    // connected.
                    tabs.setSelectedIndex(tabs.indexOfTab("XDATA服务"));
                    d.setPluginValue(url);
                    button(d, "连接").doClick();
                }
            });
            final List labels = new ArrayList();
            edt(new Runnable() {
                public void run() {
                    JTree tree = (JTree) find(d, JTree.class, null);
                    // Row 1 is expanded so the server's objects show in the tree.
                    tree.expandRow(1);
                    for (int r = 0; r < tree.getRowCount(); r++)
                        labels.add(tree.getPathForRow(r).getLastPathComponent().toString());
                    // Row 2 is the object 系统属性[props]; the 数据 button asks for its data.
                    tree.setSelectionRow(2);
                    button(d, "数据").doClick();
                }
            });
            // The tree must show the root XDATA, then list, then the one object with its id props
            // in brackets.
            assertEquals("[XDATA, list, 系统属性[props]]", labels.toString());
            later(new Runnable() {
                public void run() {
                    d.confirm();
                }
            });
            // The import asks whether to take the reference data; yes is answered.
            answer("是否导入参考数据", javax.swing.JOptionPane.YES_OPTION);
            closeDialog("导入完毕");
            String address = app.dataPanel.getAddressText();
            // The data is fetched by the object's id, props, through _func=data; more parameters
            // follow the last &.
            assertTrue(address, address.startsWith(url + "/xdata?_func=data&_id=props&"));
            String data = app.dataPanel.document.document.asXML();
            // The data holds the server's system properties, so a row named java.vm.version must
            // be there.
            assertTrue(data, data.indexOf("<NAME>java.vm.version</NAME>") > 0);

            // the object's 模型 names its fields as its data does: NAME and VALUE under a row
            later(new Runnable() {
                public void run() {
                    app.dataPanel.importData();
                }
            });
            final DataChooserDialog m = (DataChooserDialog) waitFor(DataChooserDialog.class);
            edt(new Runnable() {
                public void run() {
                    ((JTree) find(m, JTree.class, null)).setSelectionRow(2);
                    button(m, "模型").doClick();
                }
            });
            later(new Runnable() {
                public void run() {
                    m.confirm();
                }
            });
            answer("是否导入参考数据", javax.swing.JOptionPane.YES_OPTION);
            // The data tab already holds the props data, so the import asks to replace it; yes is
            // answered.
            answer("导入将覆盖现有的", javax.swing.JOptionPane.YES_OPTION);
            closeDialog("导入完毕");
            final List model = new ArrayList();
            edt(new Runnable() {
                public void run() {
                    JTree tree = app.dataPanel.dataTree.tree;
                    tree.expandRow(1);
                    for (int r = 0; r < tree.getRowCount(); r++)
                        model.add(tree.getPathForRow(r).getLastPathComponent().toString());
                }
            });
            // The model's tree starts with example and then one row.
            assertEquals(model.toString(), "[example, row]", model.subList(0, 2).toString());
            // Four rows in all once row 1 is expanded: example, row and the two fields NAME and
            // VALUE.
            assertTrue(model.toString(), model.size() == 4 && model.contains("NAME") && model.contains("VALUE"));
        } finally {
            // The server process and its folder go even when an assert above fails.
            jetty.destroy();
            tmp.delete();
        }
    }

    /** group report by the wizard: DEPT groups with their rows and sums */
    @Test
    public void groupReportGroupsAndSums() throws Exception {
        LayoutWizard layout = wizard("select name, dept, sal from emp", "分组明细表");
        // DEPT is marked as the grouping field in the wizard's 字段 table.
        setCell(layout, "DEPT", "分组", "true");
        // SAL is given the sum statistic, shown in the table as 求和.
        setCell(layout, "SAL", "统计", new ComboItem("sum", "求和"));
        finish();
        String xml = designXml();
        // The group list keeps its grouping field and its sum as attributes.
        assertTrue(xml, xml.indexOf("groupItems=\"DEPT\"") > 0 && xml.indexOf("statItems=\"sum(SAL)") > 0);
        // The group header is named gh1 and the detail d.
        assertTrue(xml, xml.indexOf("name=\"gh1\"") > 0 && xml.indexOf("name=\"d\"") > 0);
        String out = run(null);
        // In the run, the HR header comes before Carl, and HR's sum 700 (300 + 400) after him.
        int hr = out.indexOf(">HR<"), carl = out.indexOf(">Carl<"), sum = out.indexOf(">700<");
        assertTrue(out, hr > 0 && carl > hr && sum > carl);
        // The grand total 1500 comes after the HR sum.
        assertTrue(out, out.indexOf(">1500<") > sum);
    }

    /** 分组明细表(表格): the detail query selects the checked fields only, not the unchecked 序号 */
    @Test
    public void groupTableDetailSelectsTheCheckedFields() throws Exception {
        final File f = File.createTempFile("emp", ".csv");
        f.deleteOnExit();
        // One CSV line without a header row: NAME Xena, DEPT RD, SAL 10.
        java.nio.file.Files.write(f.toPath(), "Xena,RD,10\n".getBytes("UTF-8"));
        final DataSetDialog ds = (DataSetDialog) addInTree("rowsets", DataSetDialog.class);
        final QueryDialog query = openQueryOf(ds);
        edt(new Runnable() {
            public void run() {
                query.setSql("select F1 NAME, F2 DEPT, F3 SAL from txtqry('" + f.getPath() + "')");
                query.confirm();
            }
        });
        edt(new Runnable() {
            public void run() {
                ds.confirm();
            }
        });
        waitHidden(ds);
        // A sheet of one cell on the current document, wrapped in a TableCanvas, is the wizard's
        // target instead of the page.
        final TableCanvas table = onEdt(() -> {
            Sheet sheet = new Sheet(app.getCurrentView().getDefaultDocument());
            sheet.setGridSize(1, 1);
            return new TableCanvas(app, sheet);
        });
        // The wizard is built directly with the group-table type rather than through the
        // data-source wizard.
        final LayoutWizard layout = onEdt(() -> new LayoutWizard(app, LayoutWizard.TYPE_GROUP_TABLE));
        edt(new Runnable() {
            public void run() {
                // Loads the target table and the data set ds1 into the wizard, so its 字段 table
                // lists NAME, DEPT and SAL.
                layout.loadTarget(table, "ds1");
            }
        });
        setCell(layout, "DEPT", "分组", "true");
        edt(new Runnable() {
            public void run() {
                // Applying the layout writes the group and detail cells into the table.
                layout.applyLayout();
            }
        });
        // The detail cell (column 1) selects only NAME and SAL and filters by the DEPT value of
        // the group cell (column 0), referenced by that cell's name.
        assertEquals("select NAME,SAL from s('ds1') where DEPT=v('" + table.cells[0][0].name + "','DEPT')", table.cells[0][1].sql);
    }

    /** cross table by the wizard: DEPT down the side, the sum of SAL per department */
    @Test
    public void crossTableSums() throws Exception {
        LayoutWizard layout = wizard("select name, dept, sal from emp", "交叉表");
        // DEPT is marked as the left grouping field.
        setCell(layout, "DEPT", "左分组", "true");
        setCell(layout, "SAL", "统计", new ComboItem("sum", "求和"));
        finish();
        String out = run(null);
        // Each department appears down the side with its sum: HR 700, QA 500.
        assertTrue(out, out.indexOf(">HR<") > 0 && out.indexOf(">700<") > 0 && out.indexOf(">QA<") > 0);
        // The total over all departments, 1500, appears as well.
        assertTrue(out, out.indexOf(">1500<") > 0);
    }

    /** chart over a query: the run carries the query's rows and draws them */
    @Test
    public void chartShowsQueryValues() throws Exception {
        // The chart's query gives one total per department, such as HR 700.
        wizard("select dept, sum(sal) total from emp group by dept", "图表");
        finish();
        // The run's model is needed here, not only its XML, to paint the chart.
        DocData result = runDoc(null);
        String out = DocXml.toXml(result);
        assertTrue(out, out.indexOf("HR") > 0 && out.indexOf("700") > 0);
        // The first Picture2 in the run's model is taken as the chart.
        Picture2 chart = (Picture2) find(result, Picture2.class);
        // The chart is painted into a white image of its own size.
        BufferedImage img = new BufferedImage(chart.width, chart.height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        chart.paintContent(g);
        g.dispose();
        // More than three distinct colours means the chart drew more than its background.
        assertTrue("the chart draws nothing", colours(img) > 3);
    }

    /** a condition (条件属性: 显示 by DEPT) hides the cells of the HR rows */
    @Test
    public void conditionHidesRows() throws Exception {
        LayoutWizard layout = wizard("select name, dept, sal from emp", "卡片/普通列表");
        // Picks the list layout without a title row.
        choose(layout, "列表无标题");
        finish();
        edt(new Runnable() {
            public void run() {
                // The DEPT element is focused, so the condition dialog edits its condition.
                app.setFocusedItem(element("_DEPT"));
            }
        });
        later(new Runnable() {
            public void run() {
                // The dialog is shown with later because setVisible may not return until the
                // dialog closes.
                new ConditionDialog(app).setVisible(true);
            }
        });
        final ConditionDialog dlg = (ConditionDialog) waitFor(ConditionDialog.class);
        edt(new Runnable() {
            public void run() {
                // The first combo box lists the attributes the condition can set; 显示 is chosen.
                JComboBox att = (JComboBox) find(dlg, JComboBox.class, null);
                for (int i = 0; i < att.getItemCount(); i++)
                    if (att.getItemAt(i).toString().equals("显示"))
                        att.setSelectedIndex(i);
                JTable t = (JTable) find(dlg, JTable.class, null);
                // Row 0 of the condition table: when the value is HR, the attribute is set to
                // false.
                t.setValueAt("HR", 0, 0);
                t.setValueAt("false", 0, 1);
                dlg.confirm();
            }
        });
        DocData result = runDoc(null);
        String out = DocXml.toXml(result);
        // A cell with visible="false" must hold the text HR.
        assertTrue(out, out.matches("(?s).*visible=\"false\"[^>]*>\\s*<para[^>]*>\\s*<span[^>]*>HR<.*"));
        // No hidden cell may hold RD; the condition acts only on its value.
        assertFalse(out, out.matches("(?s).*visible=\"false\"[^>]*>\\s*<para[^>]*>\\s*<span[^>]*>RD<.*"));
        Box hidden = null;
        List all = new ArrayList();
        collect(result, all);
        // The last box with visible "false" in the run's model is kept for painting.
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof Box && "false".equals(((Box) all.get(i)).visible))
                hidden = (Box) all.get(i);
        BufferedImage img = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 400, 100);
        // Moved to the origin so its painting falls inside the 400 x 100 image.
        hidden.x = 0;
        hidden.y = 0;
        hidden.paint(g);
        g.dispose();
        // Only the white background may remain, so the image must hold exactly one colour.
        assertEquals("a hidden cell still draws", 1, colours(img));
    }

    /** a wrong statement and an unreachable source show their message; the designer goes on */
    @Test
    public void wrongSqlAndUnreachableSourceShowMessages() throws Exception {
        wizard("select name from emp", "卡片/普通列表");
        finish();
        final ResizableElement list = element(null);
        edt(new Runnable() {
            public void run() {
                // A query on a table that does not exist.
                list.setProperty("sql", "select * from nosuch");
            }
        });
        // The error dialog must hold the table's name.
        runFailsWith("NOSUCH", "NOSUCH");

        final ConnectionDialog conn = (ConnectionDialog) addInTree("dbconns", ConnectionDialog.class);
        edt(new Runnable() {
            public void run() {
                conn.setValue("name", "db2");
                // A second connection to port 1 on the local host, where the run cannot connect.
                conn.setValue("driver", "com.hg.jdbc.HgDriver");
                conn.setValue("url", "jdbc:hg:net:@localhost:1:$RAM");
                conn.confirm();
                list.setProperty("sql", "select * from emp");
                // The list is moved onto the unreachable connection.
                list.setProperty("conn", "db2");
            }
        });
        // The message must name the refused connection.
        runFailsWith("Connection", "Connection refused");
        // the designer goes on: the same list runs again against db1
        edt(new Runnable() {
            public void run() {
                // Back on db1, the same list must run as before.
                list.setProperty("conn", "db1");
            }
        });
        // Eve is the one QA row, so she appears only when all rows are read.
        assertTrue(run(null).indexOf(">Eve<") > 0);
    }

    /** 运行 shows a dialog that holds part and also text, and the designer is back in 设计 */
    private static void runFailsWith(String part, String text) throws Exception {
        // Posted with later because the run shows an error dialog, which closeDialog then finds
        // and closes.
        later(new Runnable() {
            public void run() {
                toggle("运行(R)").doClick();
            }
        });
        // The dialog is found by part; its whole text must also hold text.
        assertTrue(closeDialog(part).indexOf(text) >= 0);
        // After the error the designer must switch itself back to the design view.
        waitFor(new Check() {
            public boolean ok() {
                return toggle("设计(D)").isSelected();
            }
        });
    }

    // ---- helpers: the user's steps -------------------------------------------------------------

    /** selects the section node (params, dbconns, rowsets) and presses 添加; returns its dialog */
    private static Window addInTree(final String key, Class dialog) throws Exception {
        // Posted with later because the add action opens the section's dialog, which waitFor then
        // returns.
        later(new Runnable() {
            public void run() {
                JTree tree = (JTree) find(app.paramPanel, JTree.class, null);
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
                // Each child of the tree's root is a section node; the one whose key matches is
                // selected.
                for (int i = 0; i < root.getChildCount(); i++)
                    if (((DocNode) root.getChildAt(i)).key.equals(key))
                        tree.setSelectionPath(new TreePath(((DocNode) root.getChildAt(i)).getPath()));
                ((javax.swing.Action) app.paramPanel.actions.get("add")).actionPerformed(null);
            }
        });
        return waitFor(dialog);
    }

    /** names the new data set ds1 and opens its query window */
    private static QueryDialog openQueryOf(final DataSetDialog ds) throws Exception {
        // The data set is named ds1 first; the wizard and the asserts use that name.
        later(new Runnable() {
            public void run() {
                ds.setValue("name", "ds1");
                try {
                    // openQueryWindow opens the query dialog; the checked exception is rethrown
                    // unchecked.
                    ds.openQueryWindow();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return (QueryDialog) waitFor(QueryDialog.class);
    }

    /** 数据组件向导 with a 数据库 source (db1) and this SQL (null: the data set ds1); stops at 布局选项 */
    private static LayoutWizard wizard(final String sql, final String type) throws Exception {
        // showDataWizard opens the wizard, so it is posted with later.
        later(new Runnable() {
            public void run() {
                app.showDataWizard();
            }
        });
        final DataSourceWizard w = (DataSourceWizard) waitFor(DataSourceWizard.class);
        edt(new Runnable() {
            public void run() {
                // With the data set, there is no SQL page: the source, then the layout type, then
                // 下一步.
                if (sql == null) { // the document's data set ds1
                    button(w, "数据集").doClick();
                    button(w, "下一步").doClick();
                    button(w, type).doClick();
                    button(w, "下一步").doClick();
                    return;
                }
                button(w, "数据库").doClick();
                button(w, "下一步").doClick();
                ((JComboBox) find(w, JComboBox.class, new Match() {
                    public boolean ok(Component c) {
                        return c.isShowing();
                    }
                })).setSelectedItem("db1");
                ((TextEditor) find(w, TextEditor.class, null)).setText(sql);
                button(w, "下一步").doClick();
                // Two 下一步 clicks reach the layout type page; a third after the type reaches 布局选项.
                button(w, "下一步").doClick();
                button(w, type).doClick();
                button(w, "下一步").doClick();
            }
        });
        // The builder caches up to seven layout wizards; the one whose content panel is showing is
        // the page just reached.
        for (int i = 0; i < 7; i++) {
            LayoutWizard l = app.getCompCache(i);
            if (l != null && l.getContentPanel().isShowing())
                return l;
        }
        // Null means no layout wizard was showing.
        return null;
    }

    private static void finish() throws Exception {
        // The wizard the builder currently holds, finished with 完成.
        final DataSourceWizard w = app.getDataWizard();
        edt(new Runnable() {
            public void run() {
                button(w, "完成").doClick();
            }
        });
        // The test goes on only once the wizard has closed and its element is on the page.
        waitHidden(w);
    }

    /** picks a 布局类型 of the card layout */
    private static void choose(final LayoutWizard layout, final String item) throws Exception {
        edt(new Runnable() {
            public void run() {
                ((JComboBox) find(layout.getContentPanel(), JComboBox.class, null)).setSelectedItem(item);
            }
        });
    }

    /** sets a cell of the 字段 table: the field's row, the column by its title */
    private static void setCell(final LayoutWizard layout, final String field, final String column,
        final Object value) throws Exception {
        edt(new Runnable() {
            public void run() {
                // The first JTable of the layout page is the 字段 table.
                JTable t = (JTable) find(layout.getContentPanel(), JTable.class, null);
                int col = -1, row = -1;
                // The column is found by its title; with no match it stays -1.
                for (int i = 0; i < t.getModel().getColumnCount(); i++)
                    if (t.getModel().getColumnName(i).equals(column))
                        col = i;
                // A table of more than four columns keeps the field name in column 2, else in
                // column 0; column 1 is checked too, and the last matching row wins.
                for (int i = 0; i < t.getModel().getRowCount(); i++)
                    if (field.equals(t.getModel().getValueAt(i, t.getModel().getColumnCount() > 4 ? 2 : 0))
                        || field.equals(t.getModel().getValueAt(i, 1)))
                        row = i;
                // The value goes straight to the model, as an editor would after editing;
                // Boolean-like cells take the string "true".
                t.getModel().setValueAt(value, row, col);
            }
        });
    }

    /** 运行: answers the parameter dialog (when value is not null) and returns the run's document */
    private static DocData runDoc(final String value) throws Exception {
        // An array so the anonymous Check below can hand the panel back.
        final SheetPanel[] sheet = new SheetPanel[1];
        later(new Runnable() {
            public void run() {
                // Clicking 运行 may open the parameter dialog, so it is posted with later.
                toggle("运行(R)").doClick();
            }
        });
        if (value != null) {
            final DataEntryDialog d = (DataEntryDialog) waitFor(DataEntryDialog.class);
            edt(new Runnable() {
                public void run() {
                    // Every field of the parameter dialog gets the same value.
                    for (int i = 0; i < d.fields.size(); i++)
                        d.setValue(((com.sollatec.swing.FormField) d.fields.get(i)).name, value);
                    d.confirm();
                }
            });
        }
        // The run is done when a showing SheetPanel holds a document with content and no progress
        // dialog is showing.
        waitFor(new Check() {
            public boolean ok() {
                sheet[0] = (SheetPanel) find(app, SheetPanel.class, null);
                return sheet[0] != null && sheet[0].isShowing() && sheet[0].getDocument() != null
                    && sheet[0].getDocument().sections.size() + sheet[0].getDocument().bodyElements.size() > 0
                    && showing(com.sollatec.swing.ProgressDialog.class) == null;
            }
        });
        return sheet[0].getDocument();
    }

    private static String run(String value) throws Exception {
        // The run's document as XML, which the tests search for ">value<" text.
        return DocXml.toXml(runDoc(value));
    }

    private static String designXml() throws Exception {
        final String[] xml = new String[1];
        edt(new Runnable() {
            public void run() {
                // The canvas is synced into its document first, so the XML holds the latest edits.
                xml[0] = DocXml.toXml(app.getCurrentView().syncDocument());
            }
        });
        return xml[0];
    }

    /** the page's element whose name ends with suffix (null: the first data element) */
    private static ResizableElement element(String suffix) {
        // All elements of the page, in the order collectViews gives them.
        List all = new ArrayList();
        collectViews(app.getCurrentView(), all);
        for (int i = 0; i < all.size(); i++) {
            ResizableElement e = (ResizableElement) all.get(i);
            // With no suffix the first TableItemEditor is taken; otherwise the first element whose
            // model's name ends with suffix.
            if (suffix == null ? e instanceof TableItemEditor : e.model.name.endsWith(suffix))
                return e;
        }
        return null;
    }

    private static void collectViews(DocCanvas c, List out) {
        // Root floating items are added and then searched into, depth first.
        for (int i = 0; i < c.floatingItemsRoot.size(); i++) {
            out.add(c.floatingItemsRoot.get(i));
            collectViews((DocCanvas) c.floatingItemsRoot.get(i), out);
        }
        for (int i = 0; i < c.floatingItems.size(); i++) {
            // Each item block's ResizableElement items are added and searched the same way.
            ItemBlock b = (ItemBlock) c.floatingItems.get(i);
            for (int j = 0; j < b.items.size(); j++)
                if (b.items.get(j) instanceof ResizableElement) {
                    out.add(b.items.get(j));
                    collectViews((DocCanvas) b.items.get(j), out);
                }
        }
    }

    // ---- helpers: Swing -----------------------------------------------------------------------

    interface Check {
        boolean ok();
    }

    interface Match {
        boolean ok(Component c);
    }

    private static void waitFor(Check c) throws Exception {
        // 200 tries 50 ms apart: about ten seconds before the test fails with "timed out".
        for (int i = 0; i < 200; i++) {
            // An array and a final copy let the Runnable hand its result back.
            final boolean[] ok = new boolean[1];
            final Check check = c;
            edt(new Runnable() {
                public void run() {
                    ok[0] = check.ok();
                }
            });
            // The flag is read right after edt returns.
            if (ok[0])
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static Window waitFor(final Class type) throws Exception {
        final Window[] w = new Window[1];
        waitFor(new Check() {
            public boolean ok() {
                // Each try looks for a showing window of the type.
                w[0] = showing(type);
                return w[0] != null;
            }
        });
        return w[0];
    }

    private static void waitHidden(final Window w) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                // Done once the window is no longer showing.
                return !w.isShowing();
            }
        });
    }

    /** a showing window of this type */
    private static Window showing(Class type) {
        // The first window of the type that is showing, in the order Window.getWindows gives them.
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++)
            if (type.isInstance(ws[i]) && ws[i].isShowing())
                return ws[i];
        return null;
    }

    /** closes the showing message dialog whose text holds part; returns its text */
    private static String closeDialog(final String part) throws Exception {
        final String[] text = new String[1];
        waitFor(new Check() {
            public boolean ok() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++)
                    if (ws[i] instanceof JDialog && ws[i].isShowing()) {
                        // All label and text area text in the dialog, one line per component.
                        String t = texts(ws[i]);
                        if (t.indexOf(part) >= 0) {
                            text[0] = t;
                            // The matching dialog is disposed, so the same message cannot be found
                            // twice.
                            ws[i].dispose();
                            return true;
                        }
                    }
                return false;
            }
        });
        return text[0];
    }

    /** answers the showing question whose text holds part with option (JOptionPane.YES_OPTION...) */
    private static void answer(final String part, final int option) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++)
                    if (ws[i] instanceof JDialog && ws[i].isShowing() && texts(ws[i]).indexOf(part) >= 0) {
                        ((javax.swing.JOptionPane) find(ws[i], javax.swing.JOptionPane.class, null)).setValue(Integer.valueOf(option));
                        return true;
                    }
                return false;
            }
        });
    }

    private static void closeErrors() throws Exception {
        edt(new Runnable() {
            public void run() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++)
                    if (ws[i] instanceof JDialog && ws[i].isShowing()
                        && "错误".equals(((JDialog) ws[i]).getTitle()))
                        ws[i].dispose();
            }
        });
    }

    private static String texts(Container c) {
        StringBuffer sb = new StringBuffer();
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            // Labels and text areas add their text; every container is also searched, so nested
            // panels count.
            if (cs[i] instanceof javax.swing.JLabel)
                sb.append(((javax.swing.JLabel) cs[i]).getText()).append('\n');
            if (cs[i] instanceof javax.swing.JTextArea)
                sb.append(((javax.swing.JTextArea) cs[i]).getText()).append('\n');
            if (cs[i] instanceof Container)
                sb.append(texts((Container) cs[i]));
        }
        return sb.toString();
    }

    private static Component find(Container c, Class type, Match check) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            // The component is checked before its children, so the first match in depth-first
            // order is returned.
            if (type.isInstance(cs[i]) && (check == null || check.ok(cs[i])))
                return cs[i];
            if (cs[i] instanceof Container) {
                Component f = find((Container) cs[i], type, check);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    private static AbstractButton button(Container c, final String text) {
        // Matches the button's text exactly.
        return (AbstractButton) find(c, AbstractButton.class, new Match() {
            public boolean ok(Component b) {
                return text.equals(((AbstractButton) b).getText());
            }
        });
    }

    private static JToggleButton toggle(String text) {
        // The view toggles are found by text anywhere in the builder.
        return (JToggleButton) button(app, text);
    }

    private static javax.swing.JTabbedPane tab(final String title) {
        // The first tabbed pane that has a tab with this title.
        return (javax.swing.JTabbedPane) find(app, javax.swing.JTabbedPane.class, new Match() {
            public boolean ok(Component t) {
                return ((javax.swing.JTabbedPane) t).indexOfTab(title) >= 0;
            }
        });
    }

    private static LazyNode child(LazyNode parent, String label) throws Exception {
        // Children are loaded before they are read, and the child found is loaded too before it is
        // returned.
        parent.ensureLoaded();
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i).toString().equals(label)) {
                ((LazyNode) parent.getChildAt(i)).ensureLoaded();
                return (LazyNode) parent.getChildAt(i);
            }
        // A missing label fails the test and names the node searched.
        throw new AssertionError("no node " + label + " under " + parent);
    }

    // ---- helpers: the run's model ---------------------------------------------------------------

    private static void collect(DocData doc, List out) {
        // Sections first, then body elements, each with all nested nodes.
        for (int i = 0; i < doc.sections.size(); i++)
            collect((ContainerNode) doc.sections.get(i), out);
        for (int i = 0; i < doc.bodyElements.size(); i++)
            collect((ContainerNode) doc.bodyElements.get(i), out);
    }

    private static void collect(ContainerNode n, List out) {
        // Each node is added before its children, so the list is in document order.
        out.add(n);
        for (int i = 0; i < n.children.size(); i++)
            if (n.children.get(i) instanceof ContainerNode)
                collect((ContainerNode) n.children.get(i), out);
    }

    private static ContainerNode find(DocData doc, Class type) {
        List all = new ArrayList();
        collect(doc, all);
        // The first node of the type in document order; null when there is none.
        for (int i = 0; i < all.size(); i++)
            if (type.isInstance(all.get(i)))
                return (ContainerNode) all.get(i);
        return null;
    }

    private static int colours(BufferedImage img) {
        // Counts distinct RGB values: 1 means an untouched white image.
        java.util.HashSet set = new java.util.HashSet();
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                set.add(Integer.valueOf(img.getRGB(x, y)));
        return set.size();
    }
}
