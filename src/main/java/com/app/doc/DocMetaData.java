/*
 * Answers JDBC metadata lookups by sending short prefixed query strings to the owning connection
 * and returning its result sets.
 */
package com.app.doc;

import com.hg.jdbc.BaseMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;

class DocMetaData extends BaseMetaData {
    public DocMetaData(DocConnection owner) {
        super(owner);
    }

    /**
     * Only the schema is sent, so "main" gives "table:main", and a null schema gives "table:null".
     * The catalog, table pattern and types are ignored.
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return connection.executeQuery(new StringBuffer("table:"+schemaPattern).toString());
    }

    public ResultSet getSchemas() throws SQLException {
        return connection.executeQuery("schema:");
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // The schema and table are sent as "column:schema,table", and the column pattern is
        // ignored.
        return connection.executeQuery(new StringBuffer("column:"+schemaPattern+","+tableNamePattern).toString());
    }

    public String getDatabaseProductName() throws SQLException {
        return ((DocConnection) connection).sourceKey;
    }
}
