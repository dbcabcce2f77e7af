/*
 * Looks up objects by JNDI name and opens JDBC connections from DataSources found that way.
 * lookup2 tries the name as given, then retries it under the java:comp/env context. getConnection2
 * casts the result to DataSource, and any failure, including a wrong type, becomes HgException.
 */
package com.hg.util;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class JndiConnector {

    public static Object lookup2(String name) throws HgException {

        try {
            Context context = new InitialContext();

            try {
                return context.lookup(name);
            } catch (Exception e) {
                context = (Context) context.lookup("java:comp/env");
                return context.lookup(name);
            }

        } catch (Exception e) {
            throw new HgException(e);
        }
    }

    public static Connection getConnection2(String name) throws HgException {

        try {
            DataSource ds = (DataSource) lookup2(name);

            return ds.getConnection();
            
        } catch (Exception e) {
            throw new HgException(e);
        }
    }

}
