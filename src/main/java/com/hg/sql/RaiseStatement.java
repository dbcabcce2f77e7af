/*
 * Evaluates an optional message expression inherited from ReturnStatement and throws an
 * HgException with its text, or with an empty message when there is none.
 */
package com.hg.sql;

import com.hg.util.HgException;

public class RaiseStatement extends ReturnStatement {

    public RaiseStatement(Session session, String text) {
        super(session, text);
    }

    public void execute(SqlConnection conn) throws HgException {
        if (!prepared)
            prepare();
        acquireLock(conn);
        String msg = "";
        if (valueExpr != null) {
            valueExpr.execute(conn);
            // The message is the result's toString.
            msg = valueExpr.result.toString();
        }
        // Throwing is this statement's only effect; execute never returns normally.
        throw new HgException(msg);
    }

    public void prepare() throws HgException {
        if (valueExpr != null) {
            valueExpr.prepare();
        }
        prepared = true;
    }

    public String getSql() {
        if (valueExpr == null)
            return "RAISE";
        return "RAISE " + valueExpr.getSql();
    }

}
