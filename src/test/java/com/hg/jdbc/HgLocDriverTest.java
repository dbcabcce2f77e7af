/*
 * Exercises the in-process driver through DriverManager. A BeforeClass step first points LOB
 * storage into a class-wide temp folder and loads the driver class. The first test reuses
 * VDBServerTest.createInsertSelect on $RAM, then checks driver metadata and execute() of an
 * update. Others check the refusal messages for a bad password and an unknown database, and
 * rollback of an insert made with autocommit off. The last builds an HgResultSet directly over a
 * one-row RowSet, with no connection.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.data.Field;
import com.hg.data.RowSet;

/**
 * HgLocDriver: the virtual database in the caller's own process (jdbc:hg:loc:<db>).
 */
public class HgLocDriverTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void load() throws Exception {
        // LOB paths are set before any database work, so large-object files land in the temp
        // folder that the rule deletes after the class.
        JdbcTestSupport.lobsIn(tmp.getRoot());
        // The connections below rely on this load having made the driver known to DriverManager.
        Class.forName("com.hg.jdbc.HgLocDriver");
    }

    @Test
    public void createsInsertsAndSelectsInProcess() throws Exception {
        // $RAM is shared by all tests in this JVM, so each test uses its own table name (loc_emp,
        // loc_tx).
        Connection c = DriverManager.getConnection("jdbc:hg:loc:$RAM", "hg", "hg");
        try {
            VDBServerTest.createInsertSelect(c, "loc_emp");
            assertEquals("HG LOC DRIVER", c.getMetaData().getDriverName());
            assertEquals("jdbc:hg:loc:$RAM", c.getMetaData().getURL());
            // The user was given as "hg" but is reported upper-cased.
            assertEquals("HG", c.getMetaData().getUserName());
            // execute() of an update reports its count and no result set
            Statement st = c.createStatement();
            // execute() returns false when its first result is an update count; the count of
            // changed rows is then read separately.
            assertFalse(st.execute("update loc_emp set name = 'Cid' where id = 2"));
            assertEquals(1, st.getUpdateCount());
            ResultSet rs = st.executeQuery("select name from loc_emp where id = 2");
            assertTrue(rs.next());
            assertEquals("Cid", rs.getString(1));
            assertFalse(rs.next());
        } finally {
            c.close();
        }
    }

    @Test
    public void wrongPasswordAndUnknownDatabaseAreRefused() throws Exception {
        try {
            DriverManager.getConnection("jdbc:hg:loc:$RAM", "hg", "wrong");
            fail("a wrong password must be refused");
        } catch (SQLException e) {
            // Only a fragment of the driver's message is matched, so surrounding wording may
            // change.
            assertTrue(e.getMessage(), e.getMessage().indexOf("用户名或口令错误") >= 0);
        }
        try {
            DriverManager.getConnection("jdbc:hg:loc:nodb", "hg", "hg");
            fail("an unknown database must be refused");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("不存在") >= 0);
        }
    }

    @Test
    public void transactionsThroughTheConnection() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:hg:loc:$RAM", "hg", "hg");
        try {
            Statement st = c.createStatement();
            st.executeUpdate("create table loc_tx (id int)");
            // The create table above ran with autocommit on. With autocommit off, the insert stays
            // pending, rollback discards it, and the count reads 0.
            c.setAutoCommit(false);
            st.executeUpdate("insert into loc_tx values (1)");
            c.rollback();
            // Restores autocommit before the query, leaving the connection in its usual mode.
            c.setAutoCommit(true);
            ResultSet rs = st.executeQuery("select count(*) from loc_tx");
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        } finally {
            c.close();
        }
    }

    /** A NULL date read with a Calendar is null, not the calendar's current time */
    @Test
    public void nullDateReadWithACalendarIsNull() throws Exception {
        ArrayList fields = new ArrayList();
        fields.add(new Field("D", Types.TIMESTAMP));
        RowSet rows = new RowSet(fields);
        // add() appends a row. set(0, null) stores NULL in column index 0, which JDBC reads as
        // column 1 or by the label "D".
        rows.add().set(0, null);
        ResultSet rs = new HgResultSet(rows);
        assertTrue(rs.next());
        assertNull(rs.getTimestamp(1, Calendar.getInstance()));
        assertNull(rs.getDate("D", Calendar.getInstance()));
    }
}
