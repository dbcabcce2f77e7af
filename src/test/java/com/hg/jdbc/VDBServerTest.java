/*
 * Loads HgDriver and, before the class, starts a plain VDBServer in a child JVM working in its own
 * "net" folder; it is destroyed after the class. createInsertSelect is the shared check, also
 * called by HgLocDriverTest, and works on any connection it is given. The net tests connect to
 * $RAM on the plain server. The SSL test starts a second server with security on, in a folder
 * holding a fresh key store and an xdoc.conf. It points this JVM's key store settings at the same
 * file before connecting.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.util.KeyStoreConfig;
import com.hg.util.SysMgr;

/**
 * VDBServer started as its user starts it (java com.hg.virtualdb.VDBServer port=.. security=..,
 * in a working folder), and JDBC clients through HgDriver: plain sockets (jdbc:hg:net:) and SSL
 * sockets (jdbc:hg:nets:) with a key store made for the test.
 */
public class VDBServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // The jdbc:hg:net: and jdbc:hg:nets: connections below rely on this load.
        Class.forName("com.hg.jdbc.HgDriver");
        port = JdbcTestSupport.freePort();
        // The "net" folder keeps this server's working directory apart from the SSL server's
        // "nets" folder.
        server = JdbcTestSupport.startProgram(tmp.newFolder("net"), port, "com.hg.virtualdb.VDBServer",
                "port=" + port, "security=false");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null)
            server.destroy();
    }

    private static Connection connect(String url, String pass) throws SQLException {
        // The user is always hg; only the password varies between tests.
        return DriverManager.getConnection(url, "hg", pass);
    }

    /** create, insert with a PreparedStatement, select; column and database metadata; autocommit. */
    static void createInsertSelect(Connection c, String table) throws SQLException {
        Statement st = c.createStatement();
        // Callers pass distinct table names because a table left in the same $RAM database by an
        // earlier call would make this create clash.
        st.executeUpdate("create table " + table + " (id int, name varchar(20))");
        PreparedStatement ps = c.prepareStatement("insert into " + table + " values (1, 'Ann')");
        assertEquals(1, ps.executeUpdate());
        ps = c.prepareStatement("insert into " + table + " values (2, 'Bob')");
        assertEquals(1, ps.executeUpdate());

        ResultSet rs = st.executeQuery("select id, name from " + table + " order by id");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(2, md.getColumnCount());
        // Unquoted names come back upper-case: id is reported as ID.
        assertEquals("ID", md.getColumnName(1));
        assertEquals("NAME", md.getColumnLabel(2));
        assertEquals(Types.VARCHAR, md.getColumnType(2));
        assertEquals("VARCHAR", md.getColumnTypeName(2));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("Ann", rs.getString("NAME"));
        assertTrue(rs.next());
        assertEquals(2, rs.getInt("ID"));
        assertEquals("Bob", rs.getString(2));
        assertFalse(rs.next());
        rs.close();

        DatabaseMetaData dm = c.getMetaData();
        assertEquals("HGSQL", dm.getDatabaseProductName());
        assertEquals("9.2.9", dm.getDatabaseProductVersion());
        // Lookups use the upper-cased name because that is how the table is stored: net_emp is
        // found as NET_EMP.
        ResultSet tables = dm.getTables(null, null, table.toUpperCase(), null);
        assertTrue(tables.next());
        assertEquals(table.toUpperCase(), tables.getString("TABLE_NAME"));
        assertEquals("TABLE", tables.getString("TABLE_TYPE"));
        assertFalse(tables.next());
        // Of the columns ID and NAME, only NAME matches the pattern N%, so exactly one row is
        // expected.
        ResultSet cols = dm.getColumns(null, null, table.toUpperCase(), "N%");
        assertTrue(cols.next());
        assertEquals("NAME", cols.getString("COLUMN_NAME"));
        assertEquals(Types.VARCHAR, cols.getInt("DATA_TYPE"));
        assertFalse(cols.next());

        // the connection's own row of SYS.V_CONNECTION
        assertTrue(c.getAutoCommit());
        c.setAutoCommit(false);
        assertFalse(c.getAutoCommit());
        // Turning autocommit back on leaves the connection in its default mode for the caller's
        // further statements.
        c.setAutoCommit(true);
    }

    @Test
    public void netClientCreatesInsertsAndSelects() throws Exception {
        // The net URL form is @host:port:database.
        Connection c = connect("jdbc:hg:net:@127.0.0.1:" + port + ":$RAM", "hg");
        try {
            createInsertSelect(c, "net_emp");
            assertEquals("HG NET DRIVER", c.getMetaData().getDriverName());
            // execute() tells a query from an update by its result
            Statement st = c.createStatement();
            // execute() is true for a query. getResultSet then holds the count: 2, from the two
            // rows createInsertSelect inserted.
            assertTrue(st.execute("select count(*) from net_emp"));
            ResultSet rs = st.getResultSet();
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            // After the delete, no result set is present and the update count is 1.
            assertFalse(st.execute("delete from net_emp where id = 1"));
            assertNull(st.getResultSet());
            assertEquals(1, st.getUpdateCount());
        } finally {
            c.close();
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            connect("jdbc:hg:net:@127.0.0.1:" + port + ":$RAM", "wrong");
            fail("a wrong password must be refused");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("用户名或口令错误") >= 0);
        }
    }

    @Test
    public void sqlErrorsAndClosedConnectionsReachTheClient() throws Exception {
        Connection c = connect("jdbc:hg:net:@127.0.0.1:" + port + ":$RAM", "hg");
        try {
            c.createStatement().executeQuery("select * from no_such_table");
            fail("an unknown table must fail");
        } catch (SQLException e) {
            // Only a non-empty message is required, not particular wording.
            assertTrue(e.getMessage().length() > 0);
        }
        c.close();
        // The closed state is reported locally after close().
        assertTrue(c.isClosed());
    }

    @Test
    public void sslClientWithKeyStore() throws Exception {
        File dir = tmp.newFolder("nets");
        // The key store holds one RSA key under alias hg, with store and key password 123456.
        File ks = JdbcTestSupport.makeKeyStore(dir, "hg");
        // startProgram's child reads WEB-INF/conf/xdoc.conf from its working folder, so these
        // settings configure the SSL server.
        JdbcTestSupport.writeConf(dir, "net.ssl.keyStoreURL=" + ks.getPath(), "net.ssl.keyStorePassword=123456",
                "net.ssl.keyStoreServerAlias=hg");
        int sslPort = JdbcTestSupport.freePort();
        // security=true makes this server take SSL sockets on its own free port.
        Process ssl = JdbcTestSupport.startProgram(dir, sslPort, "com.hg.virtualdb.VDBServer", "port=" + sslPort,
                "security=true");
        try {
            // the client's key store settings, as the server's
            SysMgr.setProperty("net.ssl.keyStoreURL", ks.getPath());
            SysMgr.setProperty("net.ssl.keyStorePassword", "123456");
            // Reloading after both properties are set applies the new key store settings in this
            // JVM before the nets connection is made.
            KeyStoreConfig.loadFromProperties();
            // The nets URL carries a further ":hg" part after the database name.
            Connection c = connect("jdbc:hg:nets:@127.0.0.1:" + sslPort + ":$RAM:hg", "hg");
            try {
                createInsertSelect(c, "ssl_emp");
            } finally {
                c.close();
            }
            // JdbcExample, run in that folder, reads the same settings from its xdoc.conf
            String out = JdbcTestSupport.runJdbcExample(dir, "jdbc:hg:nets:@127.0.0.1:" + sslPort + ":$RAM:hg",
                    "hg", "hg");
            assertTrue(out, out.indexOf("ID=1 NAME=hello") >= 0);
            // a plain socket client gets no answer from the SSL server
            try {
                // Any SQLException counts as refusal; the message is not checked.
                connect("jdbc:hg:net:@127.0.0.1:" + sslPort + ":$RAM", "hg");
                fail("a plain client must not get through to the SSL server");
            } catch (SQLException e) {
                // expected
            }
        } finally {
            // Destroying in finally stops the SSL server even when a check above fails.
            ssl.destroy();
        }
    }
}
