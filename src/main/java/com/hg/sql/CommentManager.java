/*
 * Stores and looks up free-text comments on database objects, keyed by an object type and a name,
 * in a COMMENT table with F_TYPE, F_NAME and F_COMMENT columns. Reads go through one CommentSet
 * per type, created on first use. Writes check the type and the caller's privilege, then insert,
 * update or delete a row and flush that type's CommentSet.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.HashMap;

public class CommentManager {

    /**
     * Maps a type string to its CommentSet. An entry is added by the first getComment call for
     * that type.
     */
    private HashMap handlers = new HashMap();
    private Schema database;
    /**
     * Every entry ends with a comma, so checkType can search for the type followed by a comma.
     */
    private static String typeList;

    static {
        StringBuffer buff = new StringBuffer();
        buff.append("SCHEMA").append(",");
        buff.append("USER").append(",");
        buff.append("ROLE").append(",");

        buff.append("TABLE").append(",");
        buff.append("TABLE_COLUMN").append(",");
        buff.append("KEY_CHECK").append(",");
        buff.append("KEY_UNIQUE").append(",");
        buff.append("KEY_PRIMARY").append(",");
        buff.append("KEY_FOREIGN").append(",");

        buff.append("VIEW").append(",");
        buff.append("VIEW_COLUMN").append(",");

        buff.append("PROCEDURE").append(",");
        buff.append("PROC_PARAM").append(",");

        buff.append("TRIGGER").append(",");

        buff.append("INDEX").append(",");
        buff.append("SEQUENCE").append(",");
        buff.append("SYNONYM").append(",");
        buff.append("DICTIONARY").append(",");
        buff.append("DIRECTORY").append(",");

        typeList = buff.toString();
    }

    public CommentManager(Schema database) {
        this.database = database;
    }

    /**
     * The type is checked before a CommentSet is created, so handlers only gains keys that
     * checkType accepted.
     */
    public String getComment(SqlConnection con, String type, String name) throws HgException {
        checkType(type);
        if (handlers.get(type) == null) {
            handlers.put(type, new CommentSet(database, type));
        }
        return ((CommentSet) handlers.get(type)).get(name);
    }

    public void setComment(SqlConnection con, String type, String name, String comment) throws HgException {
        checkType(type);
        SqlPrivileges.checkCommentPrivilege(con, type, name);
        // An empty comment means removal. Otherwise the existing row is updated when getComment
        // returns text, and a new row is inserted when it does not.
        if (comment.length() > 0) {
            if (getComment(con, type, name).length() > 0) {
                HashMap data = new HashMap();
                data.put("F_COMMENT", comment);
                database.updateRow(null, "COMMENT", data, new StringBuffer("F_TYPE='").append(type).append("' AND F_NAME='").append(escapeQuotes(name)).append("'").toString());
            } else {
                HashMap data = new HashMap();
                data.put("F_TYPE", type);
                data.put("F_NAME", name);
                data.put("F_COMMENT", comment);
                database.insertRow(null, "COMMENT", data);
            }
        } else {
            // The row is deleted only when a comment exists, so clearing an absent comment writes
            // nothing.
            if (getComment(con, type, name).length() > 0) {
                database.deleteRows(null, "COMMENT", new StringBuffer("F_TYPE='").append(type).append("' AND F_NAME='").append(escapeQuotes(name)).append("'").toString());
            }
        }
        ((CommentSet) handlers.get(type)).flush();
    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL literal.
     */
    private static String escapeQuotes(String value) {
        // Example: a'b becomes a''b, and null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    private static void checkType(String type) throws HgException {
        // "VIEW" matches through "VIEW,". A miss raises the comment.1 message with the type.
        if (typeList.indexOf(new StringBuffer().append(type).append(",").toString()) < 0) {
            throw new HgException(Messages.format("comment.1", new String[] {type}));
        }
    }
}
