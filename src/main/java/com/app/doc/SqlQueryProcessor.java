package com.app.doc;

import com.hg.sql.Session;
import com.hg.sql.SqlConnection;

/**
 * The statement block a document's expressions run in. The DOC_* functions reach the document
 * through it (QueryConfig.currentState) when their connection carries no document context; its
 * variables hold the page values (PAGENO, PAGECOUNT, HEADING).
 */
public class SqlQueryProcessor extends Session {
    private DocData data;

    public SqlQueryProcessor(SqlConnection conn, DocData data) {
        super(null);
        this.data = data;
    }

    public DocData getData() {
        return data;
    }
}
