/*
 * Starts a document server in a separate process on a free port, then builds a DocManager inside a
 * visible JFrame on the Swing event thread, logs it in as hg and uploads rep.xdoc before any test
 * runs. All tests share that one server, manager and connection, so a test that changes the
 * account password puts it back to hg in a finally block. Helpers walk the Swing component tree to
 * reach the folder tree, the document table, the toolbar and the search field. Tests drive dialogs
 * and buttons through invokeAndWait, then check the outcome over the connection. Teardown disposes
 * every frame and destroys the server process.
 */
package com.app.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.doc.dialog.ChangePasswordDialog;
import com.hg.doc.dialog.RunDocDialog;
import com.hg.doc.dialog.UserManagerFrame;
import com.hg.example.XDocClientExample;
import com.hg.jdbc.JdbcTestSupport;
import com.hg.jpdprint.JpdFrame;
import com.sollatec.swing.SearchField;

/**
 * The document manager (DocManager, as main builds it) and the remote clients against the
 * document server in Jetty, set up as in DocServerTest.
 */
public class DocManagerTest {

    /**
     * As a class rule the folder exists before start runs and is deleted after the class; it is
     * handed to the server and also receives the rep.jpd and rep.txt outputs.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Declares parameter who with default World and prints Hi followed by P('who'), so running it
     * with who=Bob yields "Hi Bob"; a download must return these exact bytes.
     */
    private static final String REP = "<xdoc><param name='who' value='World'/><body><para><span>Hi {%P('who')%}"
            + "</span></para></body></xdoc>";

    private static Process jetty;
    private static String url;
    private static JFrame frame;
    private static DocManager manager;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh free port each run keeps the server from colliding with anything already
        // listening.
        int port = JdbcTestSupport.freePort();
        jetty = DocServerTest.startServer(tmp, port);
        url = "http://127.0.0.1:" + port + "/xdoc";

        // invokeAndWait blocks until the frame is shown and the login has finished, so the upload
        // below runs against a connected manager.
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            manager = new DocManager();
            frame.getContentPane().add(manager);
            frame.setJMenuBar(manager.menuBar);
            frame.setBounds(0, 0, 800, 600);
            frame.setVisible(true);
            manager.login(url, "hg", "hg");
        });
        // The upload runs on the test thread after login; the root document rep.xdoc is later
        // listed, searched, downloaded and run by several tests.
        manager.loadFromStream(new ByteArrayInputStream(REP.getBytes("UTF-8")), "rep.xdoc");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Disposes every frame, including any JpdFrame or designer frame a test left open.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames())
                f.dispose();
        });
        // jetty stays null if startServer threw before assigning it.
        if (jetty != null)
            jetty.destroy();
    }

    /**
     * Depth-first search in component order that tests each child before descending into it, so it
     * returns the first match or null when none exists.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    private static List<String> folders() {
        // Takes the first child of the tree's root and returns the display names of its direct
        // children.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) manager.tree.getModel()
                .getRoot()).getChildAt(0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < root.getChildCount(); i++)
            names.add(root.getChildAt(i).toString());
        return names;
    }

    /** The folder's view: its file toolbar and the table of its documents. */
    private static List<String> documents() throws Exception {
        // The current node's view must show its file toolbar with a positive preferred height;
        // column 1 of its table holds the document names.
        Container view = (Container) manager.getCurrentNode().getView();
        assertTrue("file toolbar shown", find(view, JToolBar.class).getPreferredSize().height > 0);
        JTable table = find(view, JTable.class);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < table.getRowCount(); i++)
            names.add(String.valueOf(table.getValueAt(i, 1)));
        return names;
    }

    @Test(timeout = 60000)
    public void loginBrowseUploadDownloadAndFolders() throws Exception {
        // A successful login in start is expected to have saved the server URL under
        // docClient.url.
        assertTrue(manager.connection.isConnected());
        assertEquals(url, AppSettings.getString("docClient.url"));
        // Creates a folder and puts a document in it, then reloads the tree on the event thread so
        // the folder appears.
        manager.connection.makeDirectory("reports");
        manager.loadFromStream(new ByteArrayInputStream("<xdoc/>".getBytes("UTF-8")), "reports/a.xdoc");
        SwingUtilities.invokeAndWait(() -> manager.reloadTree());
        assertTrue(folders().contains("reports"));
        assertTrue(documents().contains("rep.xdoc"));
        Container view = (Container) manager.getCurrentNode().getView();
        // Searching "REP" in upper case must select the rep.xdoc row, so the match ignores case;
        // postActionEvent fires the field's action as Enter would.
        SwingUtilities.invokeAndWait(() -> {
            SearchField search = find(view, SearchField.class);
            search.setText("REP");
            search.postActionEvent();
        });
        JTable table = find(view, JTable.class);
        assertEquals("rep.xdoc", table.getValueAt(table.getSelectedRow(), 1));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.connection.download(out, "rep.xdoc");
        assertEquals(REP, out.toString("UTF-8"));

        // After the rename the top level must hold exactly [old], and after the removal it must be
        // empty, so no other folders may exist there.
        manager.connection.renameFile("reports", "old");
        SwingUtilities.invokeAndWait(() -> manager.reloadTree());
        assertEquals("[old]", folders().toString());
        manager.connection.removeFile("old");
        SwingUtilities.invokeAndWait(() -> manager.reloadTree());
        assertEquals("[]", folders().toString());
    }

    @Test(timeout = 60000)
    public void runWithAParameterOpensTheJpdInJpdFrame() throws Exception {
        File out = new File(tmp.getRoot(), "rep.jpd");
        // $$filePath names the output file; confirm runs the document with who=Bob, which opens a
        // JpdFrame.
        SwingUtilities.invokeAndWait(() -> {
            try {
                RunDocDialog run = new RunDocDialog(manager, "rep.xdoc");
                run.setValue("who", "Bob");
                run.setValue("$$filePath", out.getPath());
                run.confirm();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Picks a showing JpdFrame; the run must produce one page whose source contains "Hi Bob"
        // after position 0.
        JpdFrame jpd = null;
        for (Frame f : Frame.getFrames())
            if (f instanceof JpdFrame && f.isShowing())
                jpd = (JpdFrame) f;
        assertEquals(1, jpd.viewer.getPageCount());
        assertTrue(new String(jpd.viewer.getSource().readAllBytes(), "UTF-8").indexOf("Hi Bob") > 0);
        SwingUtilities.invokeAndWait(jpd::dispose);
    }

    @Test(timeout = 60000)
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        // Both newPassword fields carry the same value; the manager then logs in again with hg2
        // inside the same event-thread task.
        SwingUtilities.invokeAndWait(() -> {
            ChangePasswordDialog dialog = new ChangePasswordDialog(manager.connection);
            dialog.setValue("oldPassword", "hg");
            dialog.setValue("newPassword", "hg2");
            dialog.setValue("newPassword2", "hg2");
            dialog.confirm();
            manager.login(url, "hg", "hg2");
        });
        try {
            assertTrue(manager.connection.isConnected());
            try {
                // A fresh client using the old password must be rejected with the server's login
                // error message.
                new XdocClient().login(url, "hg", "hg");
                fail("old password accepted");
            } catch (Exception e) {
                assertEquals("用户名或口令错误", e.getMessage());
            }
        } finally {
            // Restoring hg keeps later tests and the designer's saved-settings login working.
            manager.connection.changePassword("hg2", "hg");
        }
    }

    @Test(timeout = 60000)
    public void designerOpensFromTheManager() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Clicks the first item of the second menu, then looks for a showing JFrame whose
            // content holds a DocBuilder.
            JMenu tools = manager.menuBar.getMenu(1);
            tools.getItem(0).doClick();
        });
        Frame designer = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f instanceof JFrame && find(((JFrame) f).getContentPane(), DocBuilder.class) != null)
                designer = f;
        assertTrue(designer != null);
    }

    /** The designer's 服务器 view: 编辑 opens a server document in the designer, 保存 uploads it back. */
    @Test(timeout = 60000)
    public void editInTheDesignerAndSaveBackToTheServer() throws Exception {
        // Uploads a separate copy, edit.xdoc, so the editing does not alter rep.xdoc.
        manager.loadFromStream(new ByteArrayInputStream(REP.getBytes("UTF-8")), "edit.xdoc");
        // the designer's login takes the saved settings (changePassword... may have saved hg2)
        AppSettings.setString("docClient.password", "hg");
        // DesignerSupport.builder must be set before its onEdt and type helpers are used.
        SwingUtilities.invokeAndWait(DocBuilder::openEmpty);
        DocBuilder builder = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f instanceof JFrame && find(((JFrame) f).getContentPane(), DocBuilder.class) != null)
                builder = find(((JFrame) f).getContentPane(), DocBuilder.class);
        DesignerSupport.builder = builder;
        SwingUtilities.invokeAndWait(builder::connectServer);
        Container view = (Container) builder.serverPanel.getCurrentNode().getView();
        JTable table = find(view, JTable.class);
        // Selects the row whose name column equals edit.xdoc so the toolbar action works on that
        // document.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < table.getRowCount(); i++)
                if (table.getValueAt(i, 1).equals("edit.xdoc"))
                    table.setRowSelectionInterval(i, i);
        });
        // invokeLater lets the test thread keep running and poll while the click is handled.
        for (Component c : find(view, JToolBar.class).getComponents())
            if (c instanceof JButton && "编辑".equals(((JButton) c).getToolTipText()))
                SwingUtilities.invokeLater(((JButton) c)::doClick);
        String path = "";
        // Polls up to 100 times at 100 ms, about ten seconds, reading the open document's path on
        // the event thread until it ends with edit.xdoc.
        for (int i = 0; i < 100 && !path.endsWith("edit.xdoc"); i++) {
            Thread.sleep(100);
            path = DesignerSupport.onEdt(() -> DesignerSupport.builder.getCurrentView().getDefaultDocument().path);
        }
        // A server document opened in the designer has ElementFactory.serverPrefix in front of its
        // name.
        assertEquals(ElementFactory.serverPrefix + "edit.xdoc", path);
        // Types Z and saves; the downloaded text must contain Z before "Hi ", and (?s) lets the
        // dots match across line breaks.
        DesignerSupport.type("Z");
        SwingUtilities.invokeAndWait(() -> DesignerSupport.builder.saveDocument(false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.connection.download(out, "edit.xdoc");
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").matches("(?s).*Z.*Hi .*"));
    }

    /** The user manager's list holds the server's accounts, shown by name. */
    @Test(timeout = 60000)
    public void userManagerListsTheServersUsers() throws Exception {
        List<String> names = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            // Renders each list element with the list's own cell renderer and reads the label
            // text; the server must show exactly one account, as HG.
            UserManagerFrame users = new UserManagerFrame(manager);
            JList list = find(users.getContentPane(), JList.class);
            for (int i = 0; i < list.getModel().getSize(); i++)
                names.add(((JLabel) list.getCellRenderer().getListCellRendererComponent(list,
                        list.getModel().getElementAt(i), i, false, false)).getText());
            users.dispose();
        });
        assertEquals("[HG]", names.toString());
    }

    @Test(timeout = 60000)
    public void xdocClientExampleRunsADocumentToAFile() throws Exception {
        File out = new File(tmp.getRoot(), "rep.txt");
        // Arguments are the URL, user, password, document path with a leading slash, output file
        // and a name=value parameter; the trimmed output must be "Hi Ann".
        XDocClientExample.main(new String[] { url, "hg", "hg", "/rep.xdoc", out.getPath(), "who=Ann" });
        assertEquals("Hi Ann", new String(Files.readAllBytes(out.toPath()), "UTF-8").trim());
    }

    /** What the login dialog shows comes from these; adding a user is the server's adduser. */
    @Test(timeout = 60000)
    public void wrongPasswordUnreachableServerAndAddingAUser() throws Exception {
        XdocClient client = new XdocClient();
        try {
            client.login(url, "hg", "wrong");
            fail("wrong password accepted");
        } catch (Exception e) {
            assertEquals("用户名或口令错误", e.getMessage());
        }
        // A rejected login leaves the client disconnected.
        assertFalse(client.isConnected());
        try {
            // A newly chosen free port has nothing listening on it, so the login must fail with
            // ConnectException.
            client.login("http://127.0.0.1:" + JdbcTestSupport.freePort(), "hg", "hg");
            fail("no server there");
        } catch (ConnectException e) {
            // LoginDialog turns this into 与服务器连接失败，请检查服务器URL是否正确。
        }
        // The account is sent as a map with name, password and type "1"; the test passes if
        // register throws nothing.
        HashMap user = new HashMap();
        user.put("name", "ann");
        user.put("password", "pw");
        user.put("type", "1");
        manager.connection.register(manager.connection.getBaseUrl(), user);
    }
}
