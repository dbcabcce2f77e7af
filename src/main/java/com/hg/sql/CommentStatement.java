/*
 * Parses a statement of the form ON object column IS 'text' into three fields during prepare, then
 * stores them through the database's comment registry on execute.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

public class CommentStatement extends Statement2 {
    public String objectName;
    public String columnName;
    public String comment;
    public CommentStatement(Session session, String sql) {
        super(session, sql);
    }
    public void prepare() throws HgException {
        // For "COMMENT ON T1 C1 IS 'x'" the steps give objectName "T1", columnName "C1" and the
        // unquoted 'x'; with no column, "T1 'x'" fails at the second check.
        String sql = this.text.substring(7).trim();
        if (sql.startsWith("ON ")) {
            sql = sql.substring(3).trim();
        }
        if (sql.indexOf(" ") > 0) {
            objectName = sql.substring(0, sql.indexOf(" "));
            sql = sql.substring(sql.indexOf(" ")).trim();
        } else {
            throw new HgException(Messages.getString("comment.3"));
        }
        if (sql.indexOf(" ") > 0) {
            columnName = sql.substring(0, sql.indexOf(" "));
            sql = sql.substring(sql.indexOf(" ")).trim();
        } else {
            throw new HgException(Messages.getString("comment.2"));
        }
        if (sql.startsWith("IS ") || sql.startsWith("AS ")) {
            sql = sql.substring(3).trim();            
        }
        comment = ArgSplitter.unquote(sql);
        this.prepared = true;
    }   
    
    public void execute(SqlConnection sc) throws HgException {
        // The base execute runs before the comment is stored.
        super.execute(sc);
        sc.database.comments.setComment(sc, objectName, columnName, comment);
    }
    
}
