/*
 * Holds a row range written as "start, count" and cuts a RowSet down to it. prepare splits the
 * text into two SqlExpressions and must run first. applyRange then executes both expressions and
 * copies the selected rows into a new RowSet.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;

/**
 * This class specifies a range of rows.
 */
public class RowLimit extends Statement2 {

    /**
     * Null value specifications.
     */
    public String[] nullValues;
    /**
     * The start offset and the row count expressions. With a single argument, the start is the
     * literal 0.
     */
    private SqlExpression first, second;

    /**
     * Constructor with limit text.
     *
     * @param text Text that specifies the range.
     */
    public RowLimit(Session scope, String text) {
        super(scope, text);
    }

    public void prepare() throws HgException {
        String s = text.trim();
        if (s.length() > 0) {
            ArrayList args = new ArrayList();
            boolean string = false;
            boolean quote = false;
            int parentheses = 0;
            int start = 0;
            // Splits on commas that lie outside quotes and parentheses. A quote opens a string,
            // and a later quote only marks a possible end. The string closes when the next
            // character is not a quote, so '' inside a string stays part of it.
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch != '\'' && quote) {
                    quote = false;
                    string = false;
                }
                if (ch == '\'') {
                    if (!string) {
                        string = true;
                    } else if (quote) {
                        quote = false;
                    } else {
                        quote = true;
                    }
                } else if (!string && ch == '(') {
                    parentheses++;
                } else if (!string && ch == ')') {
                    parentheses--;
                } else if (!string && parentheses == 0 && ch == ',') {
                    args.add(s.substring(start, i).trim());
                    start = i + 1;
                }
            }
            if (start < s.length()) {
                args.add(s.substring(start).trim());
            }
            // Only the first two arguments are used, and any further ones are ignored.
            if (args.size() == 1) {
                first = new SqlExpression(session, "0");
                second = new SqlExpression(session, (String) args.get(0));
            } else if (args.size() > 1) {
                first = new SqlExpression(session, (String) args.get(0));
                second = new SqlExpression(session, (String) args.get(1));
            }
            first.prepare();
            second.prepare();
        }
        prepared = true;
    }

    public void execute(SqlConnection con) throws HgException {
        super.execute(con);
        first.execute(con);
        second.execute(con);
    }

    /**
     * Applies the ranges on a RowSet.
     *
     * @param con Connection.
     * @param rowset Original RowSet.
     * @return Result RowSet.
     */
    public RowSet applyRange(SqlConnection con, RowSet rowset) throws HgException {
        execute(con);
        int s = ValueConverter.toInt(first.result);
        int e = ValueConverter.toInt(second.result);
        // A negative count selects the rows just before the start. For "10, -3", start becomes 7
        // and count 3, which gives rows 7 to 9.
        if (e < 0) {
            s += e;
            e = Math.abs(e);
        }
        // A negative start counts back from the end and stops at 0. With 20 rows, "0, -3" gives
        // start -3, which becomes 17, so rows 17 to 19 are returned.
        if (s < 0) {
            s = Math.max(0, rowset.size() + s);
        }
        RowSet ret;
        if (s < rowset.size()) {
            ret = rowset.createRowSet();
            for (int i = s; i < s + e && i < rowset.size(); i++) {
                ret.addObj(rowset.getData(i));
            }
        } else {
            rowset.clear();
            ret = rowset;
        }
        return ret;
    }
}
