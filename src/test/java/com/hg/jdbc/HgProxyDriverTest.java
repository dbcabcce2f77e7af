/*
 * Loads the proxy driver once, then connects through URLs that embed the H2 driver class and a
 * real in-memory H2 URL. The first test seeds a table over a direct H2 connection, writes and
 * reads through the proxy, and confirms over the direct connection that proxy writes reached H2.
 * The second opens and closes two proxy connections in turn. The third runs JdbcExample in a child
 * JVM on a proxy URL. Because proxy sessions change the HG user of the shared $RAM database, an
 * AfterClass step sets its default schema back.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.hg.virtualdb.DatabaseManager;
import com.hg.virtualdb.DatabaseManager2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HgProxyDriver: jdbc:hg:proxy:<driverClass>:<realUrl> wraps a real driver, here H2 in memory.
 */
public class HgProxyDriverTest {

    @BeforeClass
    public static void load() throws Exception {
        Class.forName("com.hg.jdbc.HgProxyDriver");
    }

    /**
     * The proxy runs its sessions in the built-in $RAM database as user HG, whose default schema
     * it points at the real database: give $RAM back to the other tests of this JVM.
     */
    @AfterClass
    public static void restoreRam() throws Exception {
        // The cast relies on $RAM being held in the manager's sourceMap as a DatabaseManager2.
        DatabaseManager2 ram = (DatabaseManager2) DatabaseManager.getInstance().sourceMap.get("$RAM");
        ram.getUser("HG").defaultSchema = "HG";
    }

    @Test
    public void statementsReachTheRealDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps this H2 in-memory database alive after connections close. This
        // lets the direct connection read back what the proxy wrote.
        String h2 = "jdbc:h2:mem:proxytest;DB_CLOSE_DELAY=-1";
        Connection real = DriverManager.getConnection(h2, "sa", "");
        Statement rst = real.createStatement();
        rst.execute("create table city (id int primary key, name varchar(20))");
        rst.execute("insert into city values (1, 'Rome')");

        // The proxy URL is the prefix, the driver class, a colon, then the real URL unchanged.
        Connection c = DriverManager.getConnection("jdbc:hg:proxy:org.h2.Driver:" + h2, "sa", "");
        try {
            Statement st = c.createStatement();
            assertEquals(1, st.executeUpdate("insert into city values (2, 'Oslo')"));
            ResultSet rs = st.executeQuery("select name from city order by id");
            assertTrue(rs.next());
            assertEquals("Rome", rs.getString(1));
            assertTrue(rs.next());
            // Lookup by label uses the upper-case name H2 gives an unquoted column.
            assertEquals("Oslo", rs.getString("NAME"));
            assertFalse(rs.next());
            // CREATE TABLE makes the table in H2; without a column list it is refused
            st.executeUpdate("create table town (id int, name varchar(20))");
            assertEquals(1, st.executeUpdate("insert into town values (1, 'Bree')"));
            // Reading town through the direct connection rst shows the proxy's CREATE TABLE made a
            // real H2 table.
            rs = rst.executeQuery("select name from town");
            assertTrue(rs.next());
            assertEquals("Bree", rs.getString(1));
            try {
                st.executeUpdate("create table town2 as select * from town");
                fail("a table without columns cannot be made in the real database");
            } catch (SQLException e) {
                // The refusal names the table in upper case, as H2 stores unquoted names.
                assertTrue(e.getMessage(), e.getMessage().indexOf("TOWN2") >= 0);
            }
        } finally {
            c.close();
        }
        // the row is in H2 itself
        ResultSet rs = rst.executeQuery("select count(*) from city");
        rs.next();
        // 2 = the seeded Rome row plus the Oslo row inserted through the proxy.
        assertEquals(2, rs.getInt(1));
        real.close();
    }

    @Test
    public void theNextConnectionWorksAfterOneIsClosed() throws Exception {
        for (int i = 0; i < 2; i++) {
            // This URL has no DB_CLOSE_DELAY, so H2 drops the in-memory database "again" when its
            // last connection closes. The second pass can then create the table anew, and that
            // only works if the new proxy connection is usable.
            Connection c = DriverManager.getConnection("jdbc:hg:proxy:org.h2.Driver:jdbc:h2:mem:again", "sa", "");
            try {
                Statement st = c.createStatement();
                st.executeUpdate("create table again (id int)");
                assertEquals(1, st.executeUpdate("insert into again values (" + i + ")"));
            } finally {
                c.close();
            }
        }
    }

    @Test
    public void jdbcExampleRunsOnTheProxyUrl() throws Exception {
        // The child works in the current directory; its output must contain the row line checked
        // below.
        String out = JdbcTestSupport.runJdbcExample(new File("."), "jdbc:hg:proxy:org.h2.Driver:jdbc:h2:mem:test",
                "sa", "");
        assertTrue(out, out.indexOf("ID=1 NAME=hello") >= 0);
    }
}
