/*
 * Keeps per-connection document state (the root and extra DocData, heading lists, records and a
 * SqlQueryProcessor built on the root data) and makes it reachable from any code holding the
 * SqlConnection by storing it in the connection's statementCache under one fixed key. Constructing
 * a context registers it at once, so a later construction on the same connection replaces the
 * earlier one. The static getters return whatever is registered, and removeContext drops it.
 */
package com.app.doc;

import com.hg.sql.Session;
import com.hg.sql.SqlConnection;

import java.util.List;

public class DocContext {
    private SqlConnection connection;
    private DocData rootData;
    private DocData extraData;
    /**
     * Built once in the constructor from the root data passed there; setRootData later does not
     * rebuild it, so it keeps working on the original root.
     */
    private SqlQueryProcessor processor;
    private List headings;
    private List headingList;
    private List records;

    public DocContext(SqlConnection connection, DocData rootData) {
        this(connection, rootData, null);
    }

    private DocContext(SqlConnection conn, DocData rootData, DocData extraData) {
        this.connection = conn;
        connection.statementCache.put(CONTEXT_KEY, this);
        this.rootData = rootData;
        this.extraData = extraData;
        processor = new SqlQueryProcessor(conn, rootData);
    }

    public Session getProcessor() {
        return processor;
    }

    public SqlConnection getConnection() {
        return connection;
    }

    public DocData getExtraData() {
        return extraData;
    }

    public DocData getRootData() {
        return rootData;
    }

    public void setRootData(DocData rootData) {
        this.rootData = rootData;
    }

    public void setExtraData(DocData extraData) {
        this.extraData = extraData;
    }

    public List getHeadings() {
        return headings;
    }

    public void setHeadings(List headings) {
        this.headings = headings;
    }

    public void setHeadingList(List headingList) {
        this.headingList = headingList;
    }

    public void setRecords(List records) {
        this.records = records;
    }

    public List getRecords() {
        return records;
    }

    public List getHeadingList() {
        return headingList;
    }

    private static final String CONTEXT_KEY = "$context$";

    /**
     * Returns null when no context has been created or set for this connection, or after
     * removeContext.
     */
    public static DocContext getContext(SqlConnection connection) {
        return (DocContext) connection.statementCache.get(CONTEXT_KEY);
    }

    /**
     * Needs a registered context: with none, getContext yields null and this call throws
     * NullPointerException.
     */
    public static DocData getExtraDataOf(SqlConnection connection) {
        return getContext(connection).getExtraData();
    }

    public static DocData getRootDataOf(SqlConnection connection) {
        return getContext(connection).getRootData();
    }

    public static void createContext(SqlConnection connection, DocData rootData,
                                  DocData extraData) {
        new DocContext(connection, rootData, extraData);
    }

    public static void removeContext(SqlConnection connection) {
        connection.statementCache.remove(CONTEXT_KEY);
    }
    public static void setContext(SqlConnection connection, DocContext context) {
        connection.statementCache.put(CONTEXT_KEY, context);
    }
}
