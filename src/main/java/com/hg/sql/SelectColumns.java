package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * Class abstracting the select columns part of an SQL SELECT statement. For
 * example: 'name, id', 'orderperm.* name, id OrdId' etc.
 */
public class SelectColumns extends Statement2 {
    public ArrayList columns;
    private boolean hasFunction;

    public boolean isHasFunction() {
        return hasFunction;
    }

    public SelectColumns(Session session, String text) {
        super(session, text);
        columns = new ArrayList();
        hasFunction = false;
    } // SelectColumns

    /**
     * Splits on commas only at depth 0 and outside literals, using the same quote rule as
     * SqlStatement, so "f(a,b), 'x,y'" yields two items. A trailing comma adds no item, but ",,"
     * adds an empty item, which parseItem turns into ''. Empty text throws.
     */
    public void prepare() throws HgException {
        int i, start;
        boolean lit = false;
        boolean endLit = false;
        int depth = 0;
        String sql = text.trim();
        if (sql.length() > 0) {
            start = 0;
            for (i = 0; i < sql.length(); i++) {
                char ch = sql.charAt(i);
                if ((ch != '\'') && endLit) {
                    lit = false;
                    endLit = false;
                } // if
                if (ch == '\'') {
                    if (!lit) {
                        lit = true;
                    } // if
                    else {
                        if (endLit) {
                            endLit = false;
                        } // if
                        else {
                            endLit = true;
                        } // else
                    } // else
                } // if
                else if (!lit && (ch == '(')) {
                    depth++;
                } // else if
                else if (!lit && (ch == ')')) {
                    depth--;
                } // else if
                else if (!lit && (depth == 0) && (ch == ',')) {
                    columns.add(parseItem(sql.substring(start, i)));
                    start = i + 1;
                } // else if
            } // for i
            if (start < sql.length()) {
                columns.add(parseItem(sql.substring(start)));
            } // if
            prepared = true;
        } // if
        else {
            throw new HgException("选择项不能为空");
        } // else
    } // prepare

    /**
     * Splits an item into expression and alias at the first top-level space that is not next to an
     * operator, so "a + b total" keeps "a + b" whole and aliases it "total". A leading "AS " on
     * the alias is dropped.
     */
    public ColumnDef parseItem(String item) throws HgException {
        int i;
        boolean lit = false;
        boolean endLit = false;
        int depth = 0;
        String sql = item.trim();
        ColumnDef col = new ColumnDef();
        if (sql.length() > 0) {
            String pre = "";
            for (i = 0; i < sql.length(); i++) {
                char ch = sql.charAt(i);
                if ((ch != '\'') && endLit) {
                    lit = false;
                    endLit = false;
                } // if
                if (ch == '\'') {
                    if (!lit) {
                        lit = true;
                    } // if
                    else {
                        if (endLit) {
                            endLit = false;
                        } // if
                        else {
                            endLit = true;
                        } // else
                    } // else
                } // if
                else if (!lit && (ch == '(')) {
                    depth++;
                } // else if
                else if (!lit && (ch == ')')) {
                    depth--;
                } // else if
                else if (!lit && (depth == 0) && (ch == ' ')) {
                    pre = sql.substring(0, i).trim();
                    // make sure we are not breaking out of an expression
                    if (!pre.endsWith("+") && !pre.endsWith("-") && !pre.endsWith("*") && !pre.endsWith("/") && !pre.endsWith("|")) {
                        pre = sql.substring(i).trim();
                        if (!pre.startsWith("+") && !pre.startsWith("-") && !pre.startsWith("*") && !pre.startsWith("/")
                                && !pre.startsWith("|")) {
                            col.expr = new SqlExpression(session, sql.substring(0, i).trim());
                            col.expr.prepare();
                            // hasFunction is set when the expression is not a subquery and hasAggregate()
                            // holds.
                            if ((col.expr.kind != SqlExpression.KIND_SUBQUERY) && col.expr.hasAggregate()) {
                                hasFunction = true;
                            } // if
                            col.alias = sql.substring(i).trim();
                            if ((col.alias.length() > 3) && col.alias.substring(0, 3).equalsIgnoreCase("AS ")) {
                                col.alias = col.alias.substring(3).trim();
                            } // if
                            break;
                        } // if
                    } // if
                } // else if
            } // for i
            // No separator was found, so the whole item is the expression and the alias is empty.
            if (col.expr == null) {
                col.expr = new SqlExpression(session, sql);
                col.expr.prepare();
                if ((col.expr.kind != SqlExpression.KIND_SUBQUERY) && col.expr.hasAggregate()) {
                    hasFunction = true;
                } // if
                col.alias = "";
            } // if
        } // if
        else {
            // An empty item becomes the empty string literal.
            col.expr = new SqlExpression(session, "''");
            col.expr.prepare();
            col.alias = "";
        } // else
        return col;
    } // parseItem

    public void setChildren(ArrayList obs) throws HgException {
        if (!prepared) {
            prepare();
        } // if
        // TODO what about nested selects in any of the column expressions?
        // is this where we have to look for correlating columns?
        for (int j = 0; j < columns.size(); j++) {
            ColumnDef col = (ColumnDef) (columns.get(j));
            // Any column text containing "*" is recorded once as a raw string instead of being
            // descended into, so "t.*", "*" and also "a*b" are all kept as whole text.
            if (col.expr.text.indexOf("*") >= 0) {
                if (!obs.contains(col.expr.text)) {
                    obs.add(col.expr.text);
                } // if
            } // if
            else {
                col.expr.setChildren(obs);
            } // else
        } // for j
    } // setChildren
} // SelectColumns
