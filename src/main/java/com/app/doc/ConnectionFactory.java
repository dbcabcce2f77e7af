/*
 * Supplies JDBC connections for a shared XdocClient. Rather than opening a database link itself,
 * it packs the four connection arguments into one text and wraps it in a DocConnection.
 */
package com.app.doc;

import com.hg.util.ConnectionProvider;

import java.sql.Connection;

/**
 * Creates JDBC connections that go through an XdocClient.
 * 
 */
public class ConnectionFactory implements ConnectionProvider {
    /**
     * Client handed to every DocConnection this factory creates.
     */
    private XdocClient client;

    /**
     * Creates ConnectionFactory object.
     */
    public ConnectionFactory(XdocClient client) {
        this.client = client;
    }

    /**
     * @see com.hg.util.ConnectionProvider#connect(java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String)
     */
    public Connection connect(String connectionUrl, String driverClass,
            String user, String password) throws Exception {
        // The text is "JDBC:" followed by URL, driver, user and password in that order, with a
        // newline after each but the last; for example u, d, a, p gives "JDBC:u\nd\na\np".
        StringBuffer sb = new StringBuffer("JDBC:");
        sb.append(connectionUrl).append("\n");
        sb.append(driverClass).append("\n");
        sb.append(user).append("\n");
        sb.append(password);
        return new DocConnection(client, sb.toString());
    }

}
