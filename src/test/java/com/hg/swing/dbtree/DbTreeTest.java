/*
 * Opens the built-in $RAM database once per class through the local JDBC driver, creates a table
 * and a view, and wraps the connection in a QueryRunner session that every tree and dialog here
 * queries. Tests build a DbTree or a TableSelectionDialog on that session, expand nodes by label
 * as a user would (expansion loads children), and compare child labels and column lists written as
 * name:type pairs. The last test also defines a text-file schema and a JDBC schema over an
 * in-memory H2 database and checks they appear under their source types. All tests share the one
 * connection and the objects created on it.
 */
package com.hg.swing.dbtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.data.Field;
import com.hg.sql.LobStore;
import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.app.doc.QueryRunner;
import com.sollatec.swing.DbSession;

/**
 * The database trees and the table selection dialog browse the built-in database ($RAM) through
 * the session the designer hands them: queries over a JDBC connection (com.app.doc.QueryRunner),
 * here the in-process driver jdbc:hg:loc:. The trees read the SYS system views.
 */
public class DbTreeTest {

    /**
     * A class rule, so one folder serves the LOB directory and the text source for every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Connection conn;

    private static DbSession session;

    @BeforeClass
    public static void open() throws Exception {
        // db.lob is pointed at a fresh folder before LobStore.initLobRootPath runs.
        SysMgr.setProperty("db.lob", tmp.newFolder("lob").getPath());
        LobStore.initLobRootPath();
        // Loading the driver class makes it available to DriverManager for jdbc:hg:loc: URLs.
        Class.forName("com.hg.jdbc.HgLocDriver");
        conn = DriverManager.getConnection("jdbc:hg:loc:$RAM", "hg", "hg");
        exec("create table tree_emp (id int primary key, name varchar(20) not null)");
        exec("create view tree_v as select id, name from tree_emp");
        session = new QueryRunner(conn);
    }

    @AfterClass
    public static void close() throws Exception {
        conn.close();
    }

    private static void exec(String sql) throws SQLException {
        Statement st = conn.createStatement();
        st.execute(sql);
        st.close();
    }

    /**
     * The labels of a node's children in order, as shown by toString.
     */
    private static ArrayList names(DbTreeNode node) {
        ArrayList l = new ArrayList();
        for (int i = 0; i < node.getChildCount(); i++) l.add(node.getChildAt(i).toString());
        return l;
    }

    /** Expands the named child of node as a user does, which loads its children. */
    private static DbTreeNode open(JTree tree, DbTreeNode node, String name) {
        // Matches by label and expands the first hit; a miss fails with the labels that were
        // present.
        for (int i = 0; i < node.getChildCount(); i++) {
            DbTreeNode child = (DbTreeNode) node.getChildAt(i);
            if (child.toString().equals(name)) {
                tree.expandPath(new TreePath(child.getPath()));
                return child;
            }
        }
        throw new AssertionError(name + " not in " + names(node));
    }

    private static String columns(DbTreeNode leaf) throws HgException {
        // Column types are java.sql.Types codes, so "ID:-5,NAME:12" means ID is reported as BIGINT
        // though declared int, and NAME as VARCHAR.
        ArrayList fields = ((ObjectNode) leaf.getUserObject()).getColumns2();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.get(i);
            sb.append(i > 0 ? "," : "").append(f.name).append(":").append(f.type);
        }
        return sb.toString();
    }

    /**
     * Starts at the CENTER component of the content pane's BorderLayout and descends through first
     * children, unwrapping a JViewport to its view, until it reaches the JTree.
     */
    private static JTree treeOf(TableSelectionDialog d) {
        Container c = (Container) ((BorderLayout) d.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        while (!(c instanceof JTree)) {
            Component[] cs = c.getComponents();
            c = (Container) cs[0];
            if (c instanceof javax.swing.JViewport) c = (Container) ((javax.swing.JViewport) c).getView();
        }
        return (JTree) c;
    }

    @Test(timeout = 60000)
    public void treeListsSchemaTypesSchemasTablesAndColumns() throws Exception {
        DbTree tree = new DbTree(session);
        DbTreeNode root = (DbTreeNode) tree.getModel().getRoot();
        // The root lists seven source types in alphabetical order, then SYS last.
        assertEquals("[BIN模式, EXCEL模式, HTML模式, JDBC模式, RAM模式, TXT模式, XML模式, SYS]", names(root).toString());
        DbTreeNode ram = open(tree, root, "RAM模式");
        assertTrue(names(ram).toString(), names(ram).contains("HG") && names(ram).contains("PUBLIC"));
        DbTreeNode hg = open(tree, ram, "HG");
        assertTrue(names(hg).toString(), names(hg).contains("TREE_EMP"));
        // Object names come back upper-cased under schema HG, and a table is a leaf, so no
        // expansion is needed before reading its columns.
        DbTreeNode emp = (DbTreeNode) hg.getChildAt(names(hg).indexOf("TREE_EMP"));
        assertTrue(emp.isLeaf());
        assertEquals("ID:-5,NAME:12", columns(emp));
        DbTreeNode sys = open(tree, root, "SYS");
        assertTrue(names(sys).toString(), names(sys).contains("T_USER") && names(sys).contains("T_VIEW_DATASET"));
        // Under SYS the system tables are listed directly; T_ROLE has two VARCHAR columns.
        assertEquals("F_NAME:12,F_PRIVILEGES:12", columns((DbTreeNode) sys.getChildAt(names(sys).indexOf("T_ROLE"))));
    }

    @Test(timeout = 60000)
    public void selectionDialogsReturnTheChosenTableOrView() throws Exception {
        TableSelectionDialog tables = new TableSelectionDialog(session);
        JTree tree = treeOf(tables);
        DbTreeNode hg = open(tree, open(tree, (DbTreeNode) tree.getModel().getRoot(), "RAM模式"), "HG");
        // Selecting a tree path is enough for the dialog to report that table as its choice,
        // qualified as schema.name.
        tree.setSelectionPath(new TreePath(((DbTreeNode) hg.getChildAt(names(hg).indexOf("TREE_EMP"))).getPath()));
        assertEquals("HG.TREE_EMP", tables.getSelectedObject().getQualifiedName());
        tables.dispose();

        // tables and views: each schema holds a group of tables and one of views
        TableSelectionDialog both = new TableSelectionDialog(session, false);
        assertEquals("表/视图选择", both.getTitle());
        tree = treeOf(both);
        hg = open(tree, open(tree, (DbTreeNode) tree.getModel().getRoot(), "RAM模式"), "HG");
        assertEquals("[表, 视图]", names(hg).toString());
        DbTreeNode views = open(tree, hg, "视图");
        DbTreeNode v = (DbTreeNode) views.getChildAt(names(views).indexOf("TREE_V"));
        tree.setSelectionPath(new TreePath(v.getPath()));
        ArrayList chosen = both.getSelectedObjects();
        assertEquals(1, chosen.size());
        assertEquals("HG.TREE_V", ((ObjectNode) chosen.get(0)).getQualifiedName());
        // The regex strips each ":code" (negative ones included), so only the view's column names
        // are compared.
        assertEquals("ID,NAME", columns(v).replaceAll(":-?\\d+", ""));
        both.dispose();
    }

    @Test(timeout = 60000)
    public void textAndJdbcSourcesAppearUnderTheirTypes() throws Exception {
        // Backslashes become slashes and a trailing slash is added, so the URL names the folder in
        // the same form on every platform.
        exec("create schema tree_txt type text url '" + tmp.newFolder("txt").getPath().replace('\\', '/') + "/'");
        exec("create table tree_txt.notes url 'notes.csv' (id int, body varchar(20))");
        // a table of another database is listed before anything reads it
        String url = "jdbc:h2:mem:dbtree;DB_CLOSE_DELAY=-1";
        Connection h2 = DriverManager.getConnection(url, "sa", "");
        try {
            // remote_t exists only in H2; the tree must find it through the JDBC schema defined
            // next.
            h2.createStatement().execute("create table remote_t (code varchar(5) not null, qty int)");
            exec("create schema tree_jdbc type jdbc driver 'org.h2.Driver' url '" + url + "' user 'sa' password ''");
            DbTree tree = new DbTree(session);
            DbTreeNode root = (DbTreeNode) tree.getModel().getRoot();
            DbTreeNode txt = open(tree, open(tree, root, "TXT模式"), "TREE_TXT");
            assertEquals("[NOTES]", names(txt).toString());
            DbTreeNode jdbc = open(tree, open(tree, root, "JDBC模式"), "TREE_JDBC");
            assertEquals("[REMOTE_T]", names(jdbc).toString());
            DbTreeNode remote = (DbTreeNode) jdbc.getChildAt(0);
            assertNotNull(remote);
            // The remote columns are reported as VARCHAR (12) and INTEGER (4).
            assertEquals("CODE:12,QTY:4", columns(remote));
        } finally {
            h2.close();
        }
    }
}
