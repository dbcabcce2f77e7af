/*
 * roundTrip creates a table with a short clob and an empty blob, overwrites both through their
 * writer streams, then reads them back by stream, by length and by slice before truncating the
 * blob. The in-process test and the network test both call it, each with its own table name. The
 * network test needs the VDBServer started in a separate JVM in @BeforeClass. Lob positions in
 * these calls start at 0: getSubString(0, 4) returns the first four characters.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CLOB and BLOB values written and read back through HgClob, HgBlob and their streams, in
 * process (HgLocDriver) and over the network (HgDriver to VDBServer).
 */
public class LobTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Process server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        JdbcTestSupport.lobsIn(tmp.getRoot());
        Class.forName("com.hg.jdbc.HgLocDriver");
        Class.forName("com.hg.jdbc.HgDriver");
        port = JdbcTestSupport.freePort();
        // VDBServer runs in its own JVM from a folder of its own and listens on the free port.
        server = JdbcTestSupport.startProgram(tmp.newFolder("server"), port, "com.hg.virtualdb.VDBServer",
                "port=" + port);
    }

    @AfterClass
    public static void stop() {
        if (server != null)
            server.destroy();
    }

    /** More than one 4096 chunk, with quotes and Chinese text. */
    private static String text() {
        StringBuilder sb = new StringBuilder();
        // The loop stops at the first length of 6000 or more. The result is the same on every
        // call, so text() is called again to get the expected value.
        for (int i = 0; sb.length() < 6000; i++)
            sb.append("line ").append(i).append(": it's 文本\n");
        return sb.toString();
    }

    private static byte[] bytes() {
        byte[] b = new byte[5000];
        // The cast wraps past 127, so the data includes negative bytes: i = 20 gives 140, stored
        // as -116.
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (i * 7);
        return b;
    }

    static void roundTrip(Connection c, String table) throws Exception {
        Statement st = c.createStatement();
        st.executeUpdate("create table " + table + " (id int, body clob, data blob)");
        // clob('head') makes a 4-character clob and blob() an empty blob, which the streams then
        // overwrite.
        st.executeUpdate("insert into " + table + " values (1, clob('head'), blob())");

        ResultSet rs = st.executeQuery("select body, data from " + table);
        assertTrue(rs.next());
        Clob clob = rs.getClob(1);
        assertEquals("head", clob.getSubString(0, 4));
        assertEquals(4, clob.length());
        // Writing over 6000 characters from 0 covers all of "head", which the later length check
        // against text() confirms.
        Writer w = clob.setCharacterStream(0);
        w.write(text());
        w.close();
        Blob blob = rs.getBlob("DATA");
        OutputStream out = blob.setBinaryStream(0);
        // The first 10 bytes, a flush, then the other 4990: a flush in mid-stream must not end the
        // value.
        out.write(bytes(), 0, 10);
        out.flush();
        out.write(bytes(), 10, bytes().length - 10);
        out.close();
        rs.close();

        rs = st.executeQuery("select body, data from " + table);
        assertTrue(rs.next());
        assertEquals(text().length(), rs.getClob(1).length());
        Reader r = rs.getClob(1).getCharacterStream();
        StringBuilder sb = new StringBuilder();
        // Characters are read one at a time until read returns -1.
        for (int ch = r.read(); ch >= 0; ch = r.read())
            sb.append((char) ch);
        assertEquals(text(), sb.toString());
        Blob back = rs.getBlob(2);
        assertEquals(bytes().length, back.length());
        InputStream in = back.getBinaryStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read())
            buf.write(b);
        assertArrayEquals(bytes(), buf.toByteArray());
        // getBytes(3, 2) returns the bytes at offsets 3 and 4.
        assertArrayEquals(new byte[] { bytes()[3], bytes()[4] }, back.getBytes(3, 2));

        // After truncate(3) only the first three bytes remain.
        back.truncate(3);
        assertEquals(3, back.length());
        rs.close();
    }

    @Test
    public void lobsInProcess() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:hg:loc:$RAM", "hg", "hg");
        try {
            roundTrip(c, "loc_doc");
            // a new large object from the connection
            Clob clob = c.createClob();
            // setString at 0 fills the new empty clob.
            clob.setString(0, "abc");
            assertEquals("abc", clob.getSubString(0, 3));
        } finally {
            c.close();
        }
    }

    /** A stream opened at a position writes there and keeps what lies before it. */
    @Test
    public void streamsWriteAtTheirPosition() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:hg:loc:$RAM", "hg", "hg");
        try {
            Statement st = c.createStatement();
            st.executeUpdate("create table pos_doc (body clob, data blob)");
            st.executeUpdate("insert into pos_doc values (clob('head'), blob())");
            ResultSet rs = st.executeQuery("select body, data from pos_doc");
            assertTrue(rs.next());
            Clob clob = rs.getClob(1);
            // Offset 4 is just past "head", so "tail" is appended, giving "headtail".
            Writer w = clob.setCharacterStream(4);
            w.write("tail");
            w.close();
            // The ASCII stream at offset 2 replaces only that one character, so "d" and the rest
            // stay: "heXdtail".
            OutputStream a = clob.setAsciiStream(2);
            a.write("X".getBytes());
            a.close();
            assertEquals("heXdtail", clob.getSubString(0, 8));
            Blob blob = rs.getBlob(2);
            blob.setBytes(0, new byte[] { 1, 2, 3 });
            // setBytes wrote 1, 2, 3, and the stream opened at offset 1 replaces only the 2,
            // giving 1, 9, 3.
            OutputStream out = blob.setBinaryStream(1);
            out.write(9);
            out.close();
            assertArrayEquals(new byte[] { 1, 9, 3 }, blob.getBytes(0, 3));
        } finally {
            c.close();
        }
    }

    @Test
    public void lobsOverTheNetwork() throws Exception {
        // The host and port follow @, then the instance name.
        Connection c = DriverManager.getConnection("jdbc:hg:net:@127.0.0.1:" + port + ":$RAM", "hg", "hg");
        try {
            roundTrip(c, "net_doc");
        } finally {
            c.close();
        }
    }
}
