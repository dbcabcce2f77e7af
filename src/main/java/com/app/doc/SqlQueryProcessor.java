package com.app.doc;

import com.hg.sql.Session;
import com.hg.sql.SqlConnection;
import com.hg.util.ValueConverter;

/**
 * The statement block a document's expressions run in. The DOC_* functions reach the document
 * through it (QueryConfig.currentState) when their connection carries no document context; its
 * variables hold the page values (PAGENO, PAGECOUNT, HEADING).
 */
public class SqlQueryProcessor extends Session {
    private DocData data;
    private SqlConnection conn;

    public SqlQueryProcessor(SqlConnection conn, DocData data) {
        super(null);
        this.conn = conn;
        this.data = data;
    }

    /**
     * A dotted name that no block defines is the short form the designer writes for the DOC
     * functions: $p.x is P('x'), $m.x M('x'), $a.e.x A('e','x'), $s.x S('x'), e.x V('e','x') and
     * .x V('','x'), the current row; a plain name e is V('e').
     */
    public Object getVariable(String name) {
        Object v = super.getVariable(name);
        // A variable defined by a block takes precedence; without a document nothing else is
        // tried.
        if (v != null || data == null)
            return v;
        int p = name.indexOf('.');
        String head = p < 0 ? name : name.substring(0, p);
        // With no dot, rest is "", so a plain name e becomes lookupValue(conn, e, "", null).
        String rest = p < 0 ? "" : name.substring(p + 1);
        try {
            if (head.equalsIgnoreCase("$p"))
                return ValueConverter.toValue(data.getParameter(rest, ""));
            if (head.equalsIgnoreCase("$m"))
                return QueryConfig.expandTemplate(conn, data.getAttr(rest, ""));
            // $a needs a dot after its element name; without one the name falls through to
            // lookupValue with head "$a".
            if (head.equalsIgnoreCase("$a") && rest.indexOf('.') > 0)
                return data.lookup(rest.substring(0, rest.indexOf('.')), rest.substring(rest.indexOf('.') + 1), "");
            if (head.equalsIgnoreCase("$s"))
                return data.getRowSet(conn, rest.endsWith(".true") ? rest.substring(0, rest.length() - 5) : rest,
                    rest.endsWith(".true"));
            return data.lookupValue(conn, head, rest, null);
        } catch (Exception e) {
            // Any failure reads as an undefined variable.
            return null;
        }
    }

    public DocData getData() {
        return data;
    }
}
