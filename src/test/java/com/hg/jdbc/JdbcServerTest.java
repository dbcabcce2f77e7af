/*
 * Starts JdbcServer in a child JVM on a free port before the class and destroys it after. Each
 * send call opens a fresh socket, writes one Request text framed by DataIO, reads one framed reply
 * into an XmlResponse, and closes the socket. Server-side state is reached only through the
 * connection id returned by the conn command. The first test walks that id through execute, query,
 * fetch_rows, hello and close_conn. The second checks error messages for an unknown driver class
 * and a missing table.
 */
package com.hg.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hg.data.RowSet;
import com.hg.util.DataIO;
import com.hg.util.Request;
import com.hg.util.XmlResponse;

/**
 * JdbcServer started as its user starts it (java com.hg.jdbc.JdbcServer port=..): a client sends
 * the driver, url, user and password of a real database (H2 in memory, inside the server) and
 * then SQL, one request per socket, framed by DataIO.
 */
public class JdbcServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Process server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = JdbcTestSupport.freePort();
        // startProgram returns only once the port accepts a connection; the child's output goes to
        // server.log in the temp folder.
        server = JdbcTestSupport.startProgram(tmp.getRoot(), port, "com.hg.jdbc.JdbcServer", "port=" + port);
    }

    @AfterClass
    public static void stop() {
        // server is null when start failed, and then there is nothing to stop.
        if (server != null)
            server.destroy();
    }

    /**
     * params are name/value pairs in order. An odd count runs past the array end at params[i + 1].
     */
    private static XmlResponse send(String connId, String cmd, String... params) throws Exception {
        Request req = new Request();
        req.connName = connId;
        req.cmd = cmd;
        for (int i = 0; i < params.length; i += 2)
            req.addParam(params[i], params[i + 1]);
        Socket s = new Socket("127.0.0.1", port);
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataIO.write(req.toText(), out);
            // The reply is read only after the flushed request has been sent whole.
            out.flush();
            return new XmlResponse(DataIO.read(new DataInputStream(s.getInputStream())));
        } finally {
            s.close();
        }
    }

    @Test
    public void servesARealDatabase() throws Exception {
        // conn is sent with an empty connection id. The reply carries the new connid and the
        // database product name.
        XmlResponse res = send("", "conn", "driver", "org.h2.Driver", "url", "jdbc:h2:mem:served", "user", "sa",
                "pass", "");
        assertTrue(res.errMsg, res.success);
        String id = res.getString("connid");
        assertEquals("H2", res.getString("dbname"));

        assertTrue(send(id, "execute", "sql", "create table fruit (id int, name varchar(10))").success);
        res = send(id, "execute", "sql", "insert into fruit values (1, 'apple'), (2, 'pear')");
        // Results come back as strings. For this two-row insert the test expects res_type "-5" and
        // res "2", the row count.
        assertEquals("-5", res.getString("res_type"));
        assertEquals("2", res.getString("res"));

        // The query reply carries the row count, the column descriptions and a resid, not the rows
        // themselves.
        res = send(id, "query", "sql", "select id, name from fruit order by id");
        assertTrue(res.errMsg, res.success);
        assertEquals("2", res.getString("count"));
        RowSet fields = res.getRowSet("fields");
        assertEquals("NAME", fields.get(1).getString("fname"));
        // ftype holds the java.sql.Types code as a decimal string.
        assertEquals(String.valueOf(java.sql.Types.VARCHAR), fields.get(1).getString("ftype"));
        // Offset 1 with count 10 over the two rows apple and pear skips apple and yields only
        // pear. Offsets therefore count from 0.
        RowSet rows = send(id, "fetch_rows", "resid", res.getString("resid"), "offset", "1", "count", "10")
                .getRowSet("rowset");
        assertEquals(1, rows.size());
        assertEquals("pear", rows.get(0).getString("NAME"));

        // hello reports "true" while the id is open and "false" after close_conn. A later query on
        // the id fails with the server's invalid-connection message.
        assertEquals("true", send(id, "hello").getString("ok"));
        assertTrue(send(id, "close_conn").success);
        assertEquals("false", send(id, "hello").getString("ok"));
        res = send(id, "query", "sql", "select 1");
        assertFalse(res.success);
        assertEquals("无效连接", res.errMsg);
    }

    @Test
    public void badDriverAndBadSqlAreReported() throws Exception {
        // The unknown class name appears in the error message.
        XmlResponse res = send("", "conn", "driver", "no.such.Driver", "url", "jdbc:none", "user", "", "pass", "");
        assertFalse(res.success);
        assertTrue(res.errMsg, res.errMsg.indexOf("no.such.Driver") >= 0);

        // The bad-SQL check needs a working connection first, so a second H2 database is opened.
        String id = send("", "conn", "driver", "org.h2.Driver", "url", "jdbc:h2:mem:bad", "user", "sa", "pass", "")
                .getString("connid");
        res = send(id, "execute", "sql", "select * from missing_table");
        assertFalse(res.success);
        // Upper-casing the message makes the match independent of how the database spells the
        // table.
        assertTrue(res.errMsg, res.errMsg.toUpperCase().indexOf("MISSING_TABLE") >= 0);
        // close_conn releases the server-side connection this test opened.
        send(id, "close_conn");
    }
}
