package com.hg.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import com.hg.util.SysMgr;

/**
 * A JDBC client of the virtual database. The URL is the first argument (default: the database
 * in this process, jdbc:hg:loc:$RAM), user and password the next two (default hg / hg).
 * For a server: jdbc:hg:net:@localhost:1980:$RAM (VDBServer), jdbc:hg:http:@localhost/xdoc:8080:$RAM
 * (JdbcServlet under mvn jetty:run); over SSL jdbc:hg:nets:@localhost:1980:$RAM:hg, with the key
 * store set in WEB-INF/conf/xdoc.conf under the working folder; around a real driver
 * jdbc:hg:proxy:org.h2.Driver:jdbc:h2:mem:test.
 */
public class JdbcExample {
    public static void main(String[] args) throws Exception {
        // Without arguments the client uses the database inside this process, so no server has to
        // run.
        String url = args.length > 0 ? args[0] : "jdbc:hg:loc:$RAM";
        String user = args.length > 1 ? args[1] : "hg";
        String password = args.length > 2 ? args[2] : "hg";
        // the settings first: the nets client reads its key store from them
        SysMgr.init();
        // the drivers register themselves when loaded
        Class.forName("com.hg.jdbc.HgDriver");
        Class.forName("com.hg.jdbc.HgLocDriver");
        Class.forName("com.hg.jdbc.HgProxyDriver");

        Connection conn = DriverManager.getConnection(url, user, password);
        try {
            Statement st = conn.createStatement();
            // The name differs between runs, so a database that keeps its tables does not already
            // hold it: a clock ending in ...1234567 gives example_34567. The suffix repeats every
            // 100 seconds.
            String table = "example_" + System.currentTimeMillis() % 100000;
            st.executeUpdate("create table " + table + " (id int, name varchar(20))");
            PreparedStatement ps = conn.prepareStatement("insert into " + table + " values (1, 'hello')");
            ps.executeUpdate();
            ResultSet rs = st.executeQuery("select id, name from " + table);
            while (rs.next()) {
                // Columns are read by position, 1 and 2, in the order of the select list.
                System.out.println(rs.getMetaData().getColumnName(1) + "=" + rs.getInt(1) + " "
                        + rs.getMetaData().getColumnName(2) + "=" + rs.getString(2));
            }
            rs.close();
            System.out.println(conn.getMetaData().getDatabaseProductName() + " "
                    + conn.getMetaData().getDatabaseProductVersion() + " via " + conn.getMetaData().getDriverName());
        } finally {
            // Closed even when a statement fails; the table created above stays in the database.
            conn.close();
        }
    }
}
