package com.hg.util;

import java.sql.Connection;

/**
 * A source of JDBC connections that DbConnector uses in place of DriverManager while it is set.
 */
public interface ConnectionProvider {
    /**
     * DbConnector wraps any exception other than HgException into one.
     */
    Connection connect(String driver, String url, String user, String password) throws Exception;
}
