/*
 * Runs templates through XDoc.run and compares the span texts collected by texts with the rows the
 * data should give. The first test fills a table in the built-in in-memory database through an
 * SqlConnection and drops it afterwards. The second declares an H2 connection inside the document.
 * The rest need no data and check conditions, failing tags and linked sub-documents.
 */
package com.hg.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.hg.sql.SqlConnection;
import com.hg.virtualdb.DatabaseManager;

/**
 * Data-bound documents run through XDoc.run: the template functions and elements read rows from
 * the SQL engine's built-in database or from a connection the document declares.
 */
public class XDocRunTest {

    /** the texts of the result's text runs, in document order */
    private static List texts(XDoc doc) {
        List l = new ArrayList();
        // The pattern matches only spans with plain text content, so a span holding nested markup
        // is skipped, and escaped entities come back as written.
        Matcher m = Pattern.compile("<span[^>]*>([^<]*)</span>").matcher(doc.toXml());
        while (m.find()) l.add(m.group(1));
        return l;
    }

    /**
     * Q with an empty connection name queries the built-in database that holds run_emp. V reads a
     * column, named in upper case, from the current row of the named list or group.
     */
    private static final String REPORT = "<xdoc>"
            + "<param name='title' value='Default'/>"
            + "<body>"
            + "<para><span>Report {%P('title')%}</span></para>"
            + "<para><span>count {%Q('', 'select count(*) from run_emp')%}</span></para>"
            // a list loop: one row box per record
            + "<list name='emps' sql='select name from run_emp order by id' width='300' height='20'>"
            + "<rect name='c' width='200' height='20'><para><span>{%V('emps','NAME')%}</span></para></rect>"
            + "</list>"
            // a group report: header, details and footer per department
            + "<group name='bydept' sql='select dept, name, salary from run_emp' groupItems='dept'"
            + " statItems='sum(salary)' y='100'>"
            + "<rect name='gh1' height='20'><para><span>Dept {%V('bydept','DEPT')%}</span></para></rect>"
            + "<rect name='d' height='20'><para><span>{%V('bydept','NAME')%}</span></para></rect>"
            + "<rect name='gf1' height='20'><para><span>Total {%V('bydept','SUM(SALARY)')%}</span></para></rect>"
            + "</group>"
            + "<if condition=\"{%P('show')%}\"><para><span>shown</span></para></if>"
            + "</body></xdoc>";

    @Test
    public void listGroupReportConditionParameterAndQueryGiveTheInsertedRows() throws Exception {
        SqlConnection c = DatabaseManager.getInstance().getConnection("$ram", "hg", "hg");
        c.execute("create table run_emp (id int primary key, name varchar(20), dept varchar(10), salary int)");
        try {
            c.execute("insert into run_emp values (1, 'Ann', 'RD', 100)");
            c.execute("insert into run_emp values (2, 'Bob', 'RD', 200)");
            c.execute("insert into run_emp values (3, 'Cid', 'Sales', 150)");
            // The rows are committed before any run reads them.
            c.commit();

            HashMap params = new HashMap();
            params.put("title", "Staff");
            params.put("show", "true");
            // The expected order is the title and the count 3, then the list rows by id. Next
            // comes one group per department with its rows and salary sum (RD 100 + 200 = 300,
            // Sales 150), and last the if's text, since show is "true".
            assertEquals(Arrays.asList(new String[] {"Report Staff", "count 3",
                    "Ann", "Bob", "Cid",
                    "Dept RD", "Ann", "Bob", "Total 300", "Dept Sales", "Cid", "Total 150",
                    "shown"}), texts(new XDoc(REPORT).run(params)));

            // a false condition drops its content; a parameter not given takes the declared value
            params = new HashMap();
            params.put("show", "false");
            List out = texts(new XDoc(REPORT).run(params));
            assertEquals("Report Default", out.get(0));
            assertTrue(out.toString(), !out.contains("shown"));
        } finally {
            // Dropping the table in finally lets a rerun create it again.
            c.execute("drop table run_emp");
            c.close();
        }
    }

    @Test
    public void queryAndListOverAConnectionTheDocumentDeclares() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive across connections, so a
        // connection opened from the conn element's url finds the table created here.
        String url = "jdbc:h2:mem:xdocrun;DB_CLOSE_DELAY=-1";
        Connection h2 = DriverManager.getConnection(url, "sa", "");
        try {
            Statement st = h2.createStatement();
            st.execute("create table t (id int, v varchar(10))");
            st.execute("insert into t values (1, 'one'), (2, 'two')");
            String xml = "<xdoc><conn name='h2' driver='org.h2.Driver' url='" + url + "' user='sa'/><body>"
                    + "<para><span>n={%Q('h2', 'select count(*) from t')%}</span></para>"
                    + "<list name='l' conn='h2' sql='select v from t order by id'>"
                    + "<rect name='c'><para><span>{%V('l','V')%}</span></para></rect></list>"
                    + "</body></xdoc>";
            // The count of the two rows comes first, then one rect per row in id order.
            assertEquals(Arrays.asList(new String[] {"n=2", "one", "two"}),
                    texts(new XDoc(xml).run(new HashMap())));
        } finally {
            h2.close();
        }
    }

    /** an if's condition is a comparison the engine evaluates, in the API's and the designer's forms */
    @Test
    public void ifWithAComparisonKeepsItsChildrenOnlyWhenItHolds() throws Exception {
        String xml = "<xdoc><param name='flag' value='no'/><body>"
                + "<if condition=\"{%P('flag')='yes'%}\"><para><span>a</span></para></if>"
                + "<if condition=\"{%$p.flag='yes'%}\"><para><span>b</span></para></if>"
                + "<if condition='{%1=1%}'><para><span>c</span></para></if>"
                + "<if condition='{%1=2%}'><para><span>d</span></para></if>"
                + "</body></xdoc>";
        HashMap params = new HashMap();
        params.put("flag", "yes");
        // With flag "yes" both forms of the comparison hold; 1=1 holds and 1=2 does not. With no
        // parameters, flag takes its declared "no", which leaves only c.
        assertEquals(Arrays.asList(new String[] {"a", "b", "c"}), texts(new XDoc(xml).run(params)));
        assertEquals(Arrays.asList(new String[] {"c"}), texts(new XDoc(xml).run(new HashMap())));
    }

    @Test
    public void aFailingTemplateTagStaysInTheTextWithTheEnginesMessage() throws Exception {
        String xml = "<xdoc><body><para><span>a{%NO_SUCH_FN(1)%}b</span></para></body></xdoc>";
        String out = (String) texts(new XDoc(xml).run(new HashMap())).get(0);
        assertTrue(out, out.startsWith("a{%NO_SUCH_FN(1)/*") && out.endsWith("*/%}b"));
        // Being longer than the tag with an empty comment shows the message is not empty.
        assertTrue(out, out.length() > "a{%NO_SUCH_FN(1)/**/%}b".length());
    }

    /** a linked sub-document, written as the designer links one: a cdoc with no children */
    @Test
    public void linkedSubDocumentWithoutChildrenRunsWithItsParameters() throws Exception {
        File sub = File.createTempFile("sub", ".xdoc");
        sub.deleteOnExit();
        Files.write(sub.toPath(), "<xdoc><param name='who' value='World'/><body><para><span>Hello {%P('who')%}</span></para></body></xdoc>"
                .getBytes("UTF-8"));
        // A cdoc with a src and no children is run as a link, and param 'who=Ann' overrides the
        // sub-document's declared default World.
        String xml = "<xdoc><body><cdoc src='" + sub.getPath() + "' param='who=Ann' width='300' height='60'/></body></xdoc>";
        assertEquals(Arrays.asList(new String[] {"Hello Ann"}), texts(new XDoc(xml).run(new HashMap())));
    }
}
