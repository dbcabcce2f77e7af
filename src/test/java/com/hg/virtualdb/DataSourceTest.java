/*
 * Drives the SqlCmd console in a separate JVM, feeding a SQL script on stdin and reading its
 * merged output, to define schemas over text, XML, Excel, JDBC, HTML, URL, Java and binary sources
 * and to query and change data through them. Input files go under the per-test temporary folder;
 * H2 databases and a local HttpServer supply the other sources. Assertions look for fragments of
 * the printed result tables after runs of spaces are collapsed, and several also reread the files
 * or databases to confirm writes reached them. Tests that start SqlCmd twice rely on the second
 * process finding the definitions the first one stored in the database.
 */
package com.hg.virtualdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Data sources defined from the console (CREATE SCHEMA ... TYPE kind URL ..., CREATE TABLE on
 * it with options), each over files, a database or pages this test makes.
 */
public class DataSourceTest {

    /**
     * A fresh folder per test, which is also the child process's working directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(String script) throws Exception {
        // Starts the java binary of the running JRE with this JVM's class path, so the console
        // sees the same classes and drivers as the test.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "com.hg.virtualdb.SqlCmd");
        pb.directory(tmp.getRoot());
        // stderr is merged into stdout, so error messages land in the same text the assertions
        // search.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        OutputStream in = p.getOutputStream();
        in.write(script.getBytes("UTF-8"));
        // Closing stdin gives the console end of input after the script.
        in.close();
        InputStream out = p.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = out.read(b)) > 0) buf.write(b, 0, n);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // A script whose statements fail still has to exit with 0; errors show up only in the
        // output.
        assertEquals(0, p.exitValue());
        // table cells are padded: fold the padding so rows read "| a | b |"
        return buf.toString().replaceAll(" +", " ");
    }

    private static void assertHas(String out, String text) {
        assertTrue("expected [" + text + "] in:\n" + out, out.indexOf(text) >= 0);
    }

    /**
     * Every input file goes under "files/", which the schemas take as their URL; missing parent
     * folders are created.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), "files/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private String files() {
        return new File(tmp.getRoot(), "files").getPath();
    }

    @Test
    public void textFileQueriedWrittenBackAndKeptAsASourceOfTheDatabase() throws Exception {
        // The third row quotes a name that contains a comma.
        File csv = write("cust.csv", "1,Ann,30\n2,Bob,25\n3,\"Cid, Jr\",41\n");
        // The first connect names no database, so d1 can be created before connecting to it.
        String out = run("connect hg/hg;\ncreate database d1;\nconnect hg/hg@d1;\n"
                + "create schema txt type text url '" + files() + "';\n"
                + "create table txt.cust url 'cust.csv' (id int, name varchar(20), age int);\n"
                + "select name, age from txt.cust where age > 26 order by age desc;\n"
                + "insert into txt.cust values (4, 'Dan', 50);\n"
                + "exit;\n");
        // age > 26 in descending order gives Cid (41) then Ann (30) and then the table border; the
        // quotes are gone from the value.
        assertHas(out, "| Cid, Jr | 41 |\n| Ann | 30 |\n+");
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        // The inserted row is appended to the CSV, and the file ends with it and no newline.
        assertTrue(text, text.endsWith("4,Dan,50"));
        // the next run finds the source and its table again in the database's SYS tables
        out = run("connect hg/hg@d1;\nselect id, name from txt.cust where id >= 3 order by id;\nexit;\n");
        assertHas(out, "| 3 | Cid, Jr |\n| 4 | Dan |");
    }

    @Test
    public void xmlAndExcelFilesAsTables() throws Exception {
        // x.emp is created without a url, and the assertions show it reads and writes EMP.XML in
        // the schema folder.
        write("EMP.XML", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n"
                + "<row><ID>1</ID><NAME>Ann</NAME></row>\n<row><ID>2</ID><NAME>Bob</NAME></row>\n</data>\n");
        // The bad file stops before the closing data tag.
        String bad = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n<row><ID>1</ID><NAME>Ann</NAME></row>\n";
        File badXml = write("BAD.XML", bad);
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.createSheet("books");
        String[][] cells = { { "TITLE", "PRICE" }, { "Java", "30.5" }, { "SQL", "12" } };
        for (int r = 0; r < cells.length; r++) {
            HSSFRow row = sheet.createRow(r);
            row.createCell(0).setCellValue(cells[r][0]);
            // The header row holds text cells; the data rows hold numeric cells.
            if (r == 0) row.createCell(1).setCellValue(cells[r][1]);
            else row.createCell(1).setCellValue(Double.parseDouble(cells[r][1]));
        }
        File xls = new File(files(), "book.xls");
        FileOutputStream fos = new FileOutputStream(xls);
        book.write(fos);
        fos.close();
        // The script carries on after each statement, so the XML, Excel, join and malformed-file
        // cases all report in one run.
        String out = run("connect hg/hg@$RAM;\n"
                + "create schema x type xml url '" + files() + "';\n"
                + "create table x.emp (id int, name varchar(20));\n"
                + "insert into x.emp values (3, 'Cy');\n"
                + "select name from x.emp where id > 1 order by name desc;\n"
                + "create schema xl type excel url '" + files() + "';\n"
                + "create table xl.book url 'book.xls' begin_row 1 (title varchar(20), price double);\n"
                + "select title from xl.book where price > 20;\n"
                + "insert into xl.book values ('XML', 7.25);\n"
                + "select e.name, b.title from x.emp e join xl.book b on e.id = 1 where b.price < 10;\n"
                + "create table x.bad (id int, name varchar(20));\nselect * from x.bad;\ninsert into x.bad values (3, 'Cy');\n"
                + "exit;\n");
        // ids above 1 are Bob (2) and the inserted Cy (3), and descending name order puts Cy
        // first.
        assertHas(out, "| Cy |\n| Bob |\n+");
        // Only Java costs more than 20 (30.5 against 12), so begin_row 1 must start the data below
        // the TITLE/PRICE header.
        assertHas(out, "| Java |\n+");
        // The join keeps employee 1 with each book under 10, and only the inserted XML (7.25)
        // qualifies.
        assertHas(out, "| Ann | XML |");
        // a malformed file is reported, not read as an empty table and overwritten
        assertHas(out, "执行出错：读取XML文件" + badXml.getPath() + "错误");
        // The malformed file must stay byte for byte unchanged after the failed read and insert.
        assertEquals(bad, new String(Files.readAllBytes(badXml.toPath()), "UTF-8"));
        assertHas(new String(Files.readAllBytes(new File(files(), "EMP.XML").toPath()), "UTF-8"), "<NAME>Cy</NAME>");
        FileInputStream fis = new FileInputStream(xls);
        HSSFSheet back = new HSSFWorkbook(fis).getSheetAt(0);
        fis.close();
        assertEquals("TITLE", back.getRow(0).getCell(0).getStringCellValue());
        // The inserted book becomes sheet row 3, after the header and the two data rows.
        assertEquals("XML", back.getRow(3).getCell(0).getStringCellValue());
        assertEquals(7.25, back.getRow(3).getCell(1).getNumericCellValue(), 0);
    }

    @Test
    public void jdbcDatabaseTablesMappedAsASchema() throws Exception {
        // A file-based H2 database keeps its data after the console exits, so the test can read it
        // back here.
        String url = "jdbc:h2:" + new File(tmp.getRoot(), "h2db").getPath();
        Connection c = DriverManager.getConnection(url, "sa", "");
        Statement st = c.createStatement();
        st.execute("create table item (id int primary key, name varchar(20), qty int)");
        st.execute("insert into item values (1, 'bolt', 5), (2, 'nut', 1)");
        c.close();
        String out = run("connect hg/hg@$RAM;\n"
                + "create schema h2 type jdbc driver 'org.h2.Driver' url '" + url + "' user 'sa' password '';\n"
                + "select name from h2.item where qty > 2;\n"
                + "insert into h2.item values (3, 'screw', 7);\n"
                + "update h2.item set qty = 9 where id = 2;\n"
                + "select * from h2.item order by id;\n"
                + "exit;\n");
        // Only bolt has qty above 2.
        assertHas(out, "| bolt |\n+");
        // The listing reflects the insert and the update made through the schema.
        assertHas(out, "| 1 | bolt | 5 |\n| 2 | nut | 9 |\n| 3 | screw | 7 |");
        c = DriverManager.getConnection(url, "sa", "");
        ResultSet rs = c.createStatement().executeQuery("select sum(qty), count(*) from item");
        rs.next();
        // 5 + 9 + 7 = 21 over 3 rows, so both changes reached H2 itself.
        assertEquals(21, rs.getInt(1));
        assertEquals(3, rs.getInt(2));
        c.close();
    }

    @Test
    public void jdbcDeleteOfARowWithEmptyText() throws Exception {
        String url = "jdbc:h2:" + new File(tmp.getRoot(), "h2e").getPath();
        Connection c = DriverManager.getConnection(url, "sa", "");
        c.createStatement().execute("create table tag (id int, note varchar(9))");
        // The note is an empty string, and the delete below must still remove this row.
        c.createStatement().execute("insert into tag values (1, '')");
        c.close();
        run("connect hg/hg@$RAM;\n"
                + "create schema h2 type jdbc driver 'org.h2.Driver' url '" + url + "' user 'sa' password '';\n"
                + "delete from h2.tag where id = 1;\nexit;\n");
        c = DriverManager.getConnection(url, "sa", "");
        ResultSet rs = c.createStatement().executeQuery("select count(*) from tag");
        rs.next();
        // The row is gone from H2.
        assertEquals(0, rs.getInt(1));
        c.close();
    }

    @Test
    public void htmlTableAndUrlSourceFromALocalServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // A path ending in news.xml gets the feed, and any other path gets the HTML page,
                // whose data rows have no closing tr tags.
                String body = ex.getRequestURI().getPath().endsWith("news.xml")
                        ? "<feed><item lang=\"en\"><id>1</id><text>Hello</text></item>"
                          + "<item lang=\"fr\"><id>2</id><text>Salut</text></item></feed>"
                        : "<html><body><p>Prices<table><tr><th>Item</th><th>Cost</th></tr>"
                          + "<tr><td>tea</td><td>2.5</td><tr><td>cake</td><td>4</td><tr><td>water</td><td>0.5</td>"
                          + "</table></body></html>";
                byte[] b = body.getBytes("UTF-8");
                // The length header is the UTF-8 byte count of the body.
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/";
            // row_xpath '//tr[td]' keeps only rows with td cells, which skips the th header, and
            // source gives one expression per column relative to each row.
            String out = run("connect hg/hg@$RAM;\n"
                    + "create schema web type html url '" + base + "';\n"
                    + "create table web.price url 'prices.html' row_xpath '//tr[td]' source 'td[1],td[2]' (item varchar(20), cost double);\n"
                    + "select item, cost from web.price where cost > 1 order by cost desc;\n"
                    + "create schema feed type url url '" + base + "';\n"
                    + "create table feed.news url 'news.xml' row_xpath '//item' source 'id,text,@lang' (id int, title varchar(20), lang varchar(5));\n"
                    + "select title, lang from feed.news where id = 2;\n"
                    + "insert into web.price values ('milk', 1);\n"
                    + "exit;\n");
            // cost > 1 keeps cake and tea, and water (0.5) drops out; doubles print with a
            // decimal, as in 4.0.
            assertHas(out, "| cake | 4.0 |\n| tea | 2.5 |\n+");
            // The @lang source reads the item's attribute rather than a child element.
            assertHas(out, "| Salut | fr |");
            // The insert into the HTML source is refused with a read-only message.
            assertHas(out, "只能读取");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void javaAndFileProceduresFromSql() throws Exception {
        // d2 is created here, so the second run can find both schemas in its stored definitions.
        String out = run("connect hg/hg;\ncreate database d2;\nconnect hg/hg@d2;\n"
                + "create schema j type java;\n"
                + "create table j.props class 'com.hg.virtualdb.SystemPropertyDataSet' (key varchar(100), value varchar(200));\n"
                + "insert into j.props values ('hg.test', 'yes');\n"
                + "select value from j.props where key = 'hg.test';\n"
                + "create schema b type bin url '" + files() + "';\n"
                + "create table b.log (id int, msg varchar(20));\n"
                + "insert into b.log values (1, 'start');\ninsert into b.log values (2, 'stop');\n"
                + "exit;\n");
        assertHas(out, "| yes |");
        // In the new process the bin table still holds both rows from its files, and the Java
        // table is rebuilt from its stored definition.
        out = run("connect hg/hg@d2;\nselect msg from b.log order by id desc;\n"
                + "select count(*) from j.props where key = 'java.version';\nexit;\n");
        assertHas(out, "| stop |\n| start |");
        // The count of rows with key java.version must be 1.
        assertHas(out, "| 1 |");
    }

    @Test
    public void badPathsAndWrongDefinitionsGiveTheEngineMessage() throws Exception {
        // A plain text file with an .xls name, to be read as Excel.
        write("notexcel.xls", "just text\n");
        write("t.html", "<table><tr><td>1</td></tr></table>");
        // Each wrong definition or read prints the engine's error and the script goes on, so all
        // four messages appear in one output.
        String out = run("connect hg/hg@$RAM;\n"
                + "create schema bad type jdbc url 'jdbc:nosuch:x';\n"
                + "create schema xl type excel url '" + files() + "';\n"
                + "create table xl.t url 'notexcel.xls' (a varchar(10));\n"
                + "select * from xl.t;\n"
                + "create schema odd type nosuch url '" + files() + "';\n"
                + "create schema h type html url '" + files() + "';\n"
                + "create table h.t url 't.html' row_xpath '//tr' source 'td[' (a varchar(10));\n"
                + "select * from h.t;\n"
                + "exit;\n");
        assertHas(out, "连接数据库jdbc:nosuch:x失败");
        assertHas(out, "读取Excel文件");
        assertHas(out, "不支持的数据源类型NOSUCH");
        assertHas(out, "读取web数据格式错误");
    }
}
