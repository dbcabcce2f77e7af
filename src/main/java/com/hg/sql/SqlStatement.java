/*
 * Turns one raw SQL string into a typed statement and runs it. prepare() picks the kind from the
 * leading keyword (case-sensitive, with a trailing space) or from a top-level set operator, then
 * builds and usually prepares a matching sub-statement. execute() prepares on demand, takes the
 * connection lock, and branches on kind. INSERT, DELETE and UPDATE are run here against a
 * directory entry, a connection table or a resolved row set. Every other kind is delegated to the
 * sub-statement, whose result and maxLength are copied back. Text starting with '#' skips all of
 * this and is run through conn.callFunction.
 */
package com.hg.sql;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Class abstracting an SQL statement such as 'SELECT','UPDATE' etc.
 */
public class SqlStatement extends Statement2 {
    /**
     * Set by prepare() when the trimmed text begins with '#'; kind then stays KIND_NONE and
     * subStatement stays null, and execute() takes the callFunction path with the remainder held
     * in cursor.
     */
    private boolean commentOnly = false;
    /**
     * Its concrete class must match kind, because execute() casts it by kind (for example
     * KIND_INSERT to InsertStatement); change both together.
     */
    public Statement2 subStatement;
    public static final int KIND_NONE = 0;
    public static final int KIND_PLAIN = 1;
    public static final int KIND_SELECT = 2;
    public static final int KIND_DELETE = 3;
    public static final int KIND_INSERT = 4;
    public static final int KIND_UPDATE = 5;
    public static final int KIND_CREATE = 6;
    public static final int KIND_DROP = 7;
    public static final int KIND_ALTER = 8;
    public static final int KIND_NEW = 9;
    public static final int KIND_GENERIC = 11;
    public static final int KIND_GRANT = 12;
    public static final int KIND_REVOKE = 13;
    public static final int KIND_COMMENT = 14;
    /**
     * Stays KIND_NONE for empty or comment-only text; execute() then matches no kind branch and
     * leaves result unchanged.
     */
    public int kind = KIND_NONE;
    public String pendingText;
    /**
     * Only read by prepare(): when true, text that matches no keyword is prefixed with "SELECT "
     * instead of going to the expression parser, so it must be set before prepare() runs.
     */
    public boolean implicitSelect = false;

    public Statement2 getSubStatement() {
        return subStatement;
    }

    public int getKind() {
        return kind;
    }

    public SqlStatement(Session session, String text) {
        super(session, text);
    }

    public void prepare() throws HgException {
        // For empty text nothing is parsed, but prepared is still set below, so a later prepare()
        // from execute() or getChildren() is not retried.
        if (text.length() > 0) {
            int i;
            boolean lit = false;
            boolean endLit = false;
            int depth = 0;
            boolean nested = false;
            String sql = text.trim();
            // Checked first, so "#DELETE x" is a comment-only call and not a DELETE.
            if (sql.startsWith("#")) {
                commentOnly = true;
                cursor = sql.substring("#".length());
            } // if
            else if (TransactionStatement.isTransactionCommand(sql)) {
                subStatement = new TransactionStatement(session, sql);
                kind = KIND_NEW;
            } // else if
            else if ((sql.length() > 7) && sql.substring(0, 7).equals("DELETE ")) {
                subStatement = new DeleteStatement(session, sql);
                kind = KIND_DELETE;
                subStatement.prepare();
            } // else if
            else if ((sql.length() > 7) && sql.substring(0, 7).equals("INSERT ")) {
                subStatement = new InsertStatement(session, sql);
                kind = KIND_INSERT;
                subStatement.prepare();
            } // else if
            else if ((sql.length() > 7) && sql.substring(0, 7).equals("UPDATE ")) {
                subStatement = new UpdateStatement(session, sql);
                kind = KIND_UPDATE;
                subStatement.prepare();
            } // else if
            else if ((sql.length() > 7) && sql.substring(0, 7).equals("CREATE ")) {
                subStatement = new CreateStatement(session, sql);
                kind = KIND_CREATE;
                subStatement.prepare();
            } // else if
            else if ((sql.length() > 5) && sql.substring(0, 5).equals("DROP ")) {
                subStatement = new DropStatement(session, sql);
                kind = KIND_DROP;
                subStatement.prepare();
            } // else if
            else if ((sql.length() > 6) && sql.substring(0, 6).equals("ALTER ")) {
                subStatement = new AlterStatement(session, sql);
                kind = KIND_ALTER;
                subStatement.prepare();
            } // else if
            else if ((sql.length() > 8) && sql.substring(0, 8).equals("COMMENT ")) {
                subStatement = new CommentStatement(session, sql);
                kind = KIND_COMMENT;
                subStatement.prepare();
            } // else if
            else if ((sql.length() > 6) && sql.substring(0, 6).equals("GRANT ")) {
                subStatement = new GrantStatement(session, sql);
                kind = KIND_GRANT;
                subStatement.prepare();
            } // else if
            else if ((sql.length() > 7) && sql.substring(0, 7).equals("REVOKE ")) {
                subStatement = new RevokeStatement(session, sql);
                kind = KIND_REVOKE;
                subStatement.prepare();
            } // else if
            else {
                // Look for a top-level UNION, MINUS or INTERSECT, skipping
                // string literals (a doubled quote stays inside the literal)
                // and parenthesized parts.
                for (i = 0; i < sql.length(); i++) {
                    char ch = sql.charAt(i);
                    // This reset runs before the character's own test, so the first character
                    // after a closing quote is already treated as outside the literal.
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
                    else if (!lit && (depth == 0) && ((i + 7 + 4) < sql.length())
                            && (sql.substring(i, i + 7).equals(" UNION ")
                                    || sql.substring(i, i + 7).equals(" MINUS ")
                                    || sql.substring(i, i + 11).equals(" INTERSECT "))) {
                        // The whole text, set operator included, goes to SelectStatement; nested
                        // stops the prefix checks below from building a second sub-statement.
                        subStatement = new SelectStatement(session, sql);
                        kind = KIND_SELECT;
                        subStatement.prepare();
                        nested = true;
                        break;
                    } // else if
                } // for
                // A bare FROM clause becomes a full query: "FROM t WHERE x=1" is prepared as
                // "SELECT * FROM t WHERE x=1".
                if (!nested && (sql.length() > 5) && sql.substring(0, 5).equals("FROM ")) {
                    subStatement = new SelectStatement(session, "SELECT * " + sql);
                    kind = KIND_SELECT;
                    subStatement.prepare();
                } // if
                else if (!nested && (sql.length() > 7) && sql.substring(0, 7).equals("SELECT ")) {
                    subStatement = new SelectStatement(session, sql);
                    kind = KIND_SELECT;
                    subStatement.prepare();
                } // else if
                else if (!nested && (sql.length() > 8) && sql.substring(0, 8).equals("SELECTX ")) {
                    // Same as SELECT but constructed with the extra true argument; the text keeps
                    // its "SELECTX " prefix.
                    subStatement = new SelectStatement(session, sql, true);
                    kind = KIND_SELECT;
                    subStatement.prepare();
                } // else if
                else if (!nested) {
                    if (implicitSelect) {
                        subStatement = new SelectStatement(session, "SELECT " + sql);
                        kind = KIND_SELECT;
                        subStatement.prepare();
                    } // if
                    else {
                        // just leave everything to the expression parser
                        subStatement = new SqlExpression(session, sql);
                        kind = KIND_GENERIC;
                        // maxLength is set on the expression before its prepare() runs, so that
                        // step already sees this value.
                        subStatement.maxLength = 9001;
                        subStatement.prepare();
                    } // else
                } // else if
            } // else
        } // if
        // Reached for every path, including empty text and the '#' and transaction branches.
        prepared = true;
    } // prepare

    /**
     * Executes the statement and stores its result.
     *
     * @param conn The connection the statement is executed in.
     * @throws com.hg.util.HgException If any errors occur.
     */
    public void execute(SqlConnection conn) throws HgException {
        if (!prepared) {
            prepare();
        } // if
        // The lock is taken before any branch, including the comment-only call.
        acquireLock(conn);
        if (!commentOnly) {
            if (getKind() == KIND_INSERT) {
                InsertStatement ins = (InsertStatement) (getSubStatement());
                // A table name starting with "//" is a directory entry; its stored value is split
                // by ArgSplitter into schema and name parts, and the write goes to that table.
                if (ins.getTableName().startsWith("//")) {
                    // remote directory entries are not supported
                    if (ins.getTableName().indexOf("@") >= 0) {
                        throw new HgException("远程目录项不支持插入");
                    } // if
                    String dirEntry = conn.database.directory.getEntryValue(conn, ins.getTableName());
                    // mode 1 writes the single value map from getValueMap(); mode 2 writes the
                    // rows returned by the subquery. Any other mode leaves result unchanged.
                    if (ins.mode == 1) {
                        result = String.valueOf(conn.executeUpdate(ArgSplitter.schemaPart(dirEntry), ArgSplitter.namePart(dirEntry),
                                ins.getValueMap(conn)));
                    } // if
                    else if (ins.mode == 2) {
                        result = String.valueOf(conn.fetchInto(ArgSplitter.schemaPart(dirEntry), ArgSplitter.namePart(dirEntry),
                                ins.executeSubquery(conn)));
                    } // else if
                } // if
                else {
                    // A leading ':' always takes the row-set path. Otherwise the connection table
                    // is written only when checkAccess() returns true. charAt(0) throws on an
                    // empty name.
                    if ((ins.getTableName().charAt(0) != ':') && conn.checkAccess(ins.getOwnerName(), ins.getTableName())) {
                        if (ins.getFieldList() == null) {
                            // Without an explicit column list, the table's own fields are used, so
                            // the value map follows the table's column layout.
                            ins.setFieldList(conn.getSchema(ins.getOwnerName()).getTable(ins.getTableName()).fields);
                        } // if
                        if (ins.mode == 1) {
                            result = String.valueOf(conn.executeUpdate(ins.getOwnerName(), ins.getTableName(), ins.getValueMap(conn)));
                        } // if
                        else if (ins.mode == 2) {
                            result = String
                                    .valueOf(conn.fetchInto(ins.getOwnerName(), ins.getTableName(), ins.executeSubquery(conn)));
                        } // else if
                    } // if
                    else {
                        RowSet rs;
                        // The ':' marker is stripped before resolving, so "t" and ":t" name the
                        // same row set.
                        if (ins.getTableName().charAt(0) != ':') {
                            rs = resolveRowSet(conn, ins.getTableName());
                        } // if
                        else {
                            rs = resolveRowSet(conn, ins.getTableName().substring(1));
                        } // else
                        if (ins.getFieldList() == null) {
                            // Field list copied from the row set when none was given, as is done
                            // with the table fields above.
                            ins.setFieldList(rs.cloneFields());
                        } // if
                        if (ins.mode == 1) {
                            // One new row receives the value map, so the reported count is always
                            // "1".
                            rs.add().setData(ins.getValueMap(conn));
                            result = "1";
                        } // if
                        else if (ins.mode == 2) {
                            // All subquery rows are appended and their count reported; an empty
                            // subquery gives "0".
                            RowSet srs = ins.executeSubquery(conn);
                            rs.addAll(srs);
                            result = String.valueOf(srs.size());
                        } // else if
                    } // else
                } // else
                maxLength = -5;
            } // if
            else if (getKind() == KIND_DELETE) {
                DeleteStatement del = (DeleteStatement) (getSubStatement());
                int cnt = 0;
                maxLength = -5;
                Condition cond = null;
                // cond stays null when the WHERE text is empty, and null is what every executor
                // below receives.
                if (del.getWhereClause().length() > 0) {
                    cond = new Condition(session, del.getWhereClause());
                } // if
                // Same three routes as INSERT: a "//" directory entry, a connection table when
                // access is granted and there is no ':', or a resolved row set.
                if (del.getSchemaName().startsWith("//")) {
                    // remote directory entries are not supported
                    if (del.getSchemaName().indexOf("@") >= 0) {
                        throw new HgException("远程目录项不支持删除");
                    } // if
                    String dirEntry = conn.database.directory.getEntryValue(conn, del.getSchemaName());
                    result = String.valueOf(conn.executeUpdate(ArgSplitter.schemaPart(dirEntry), ArgSplitter.namePart(dirEntry),
                            cond));
                } // if
                else {
                    if ((del.getSchemaName().charAt(0) != ':') && conn.checkAccess(del.getTableName(), del.getSchemaName())) {
                        result = String.valueOf(conn.executeUpdate(del.getTableName(), del.getSchemaName(), cond));
                    } // if
                    else {
                        if (del.getSchemaName().charAt(0) != ':') {
                            // The count returned by deleteRows becomes the result string.
                            cnt = QueryExecutor.deleteRows(conn, resolveRowSet(conn, del.getSchemaName()), cond);
                        } // if
                        else {
                            cnt = QueryExecutor.deleteRows(conn, resolveRowSet(conn, del.getSchemaName().substring(1)), cond);
                        } // else
                        result = String.valueOf(cnt);
                    } // else
                } // else
            } // else if
            else if (getKind() == KIND_UPDATE) {
                UpdateStatement upd = (UpdateStatement) (getSubStatement());
                int cnt = 0;
                maxLength = -5;
                Condition cond = null;
                if (upd.getWhereClause().length() > 0) {
                    cond = new Condition(session, upd.getWhereClause());
                } // if
                // Same three routes as DELETE, with getAssignments() passed alongside the
                // condition.
                if (upd.getOwnerName().startsWith("//")) {
                    // remote directory entries are not supported
                    if (upd.getOwnerName().indexOf("@") >= 0) {
                        throw new HgException("远程目录项不支持修改");
                    } // if
                    String dirEntry = conn.database.directory.getEntryValue(conn, upd.getOwnerName());
                    result = String.valueOf(conn.executeUpdate(ArgSplitter.schemaPart(dirEntry), ArgSplitter.namePart(dirEntry),
                            upd.getAssignments(), cond));
                } // if
                else {
                    if ((upd.getOwnerName().charAt(0) != ':') && conn.checkAccess(upd.getTableName(), upd.getOwnerName())) {
                        result = String
                                .valueOf(conn.executeUpdate(upd.getTableName(), upd.getOwnerName(), upd.getAssignments(), cond));
                    } // if
                    else {
                        if (upd.getOwnerName().charAt(0) != ':') {
                            cnt = QueryExecutor.updateRows(conn, resolveRowSet(conn, upd.getOwnerName()), upd.getAssignments(), cond);
                        } // if
                        else {
                            cnt = QueryExecutor.updateRows(conn, resolveRowSet(conn, upd.getOwnerName().substring(1)),
                                    upd.getAssignments(), cond);
                        } // else
                        result = String.valueOf(cnt);
                    } // else
                } // else
            } // else if
            else if (getKind() == KIND_SELECT) {
                SelectStatement sel = (SelectStatement) (getSubStatement());
                sel.execute(conn);
                // maxLength and result are copied from the SelectStatement, then its result is
                // cleared so it no longer keeps a reference to the old result.
                maxLength = sel.maxLength;
                result = sel.result;
                sel.result = null;
            } // else if
            else if (getKind() == KIND_NEW || getKind() == KIND_CREATE || getKind() == KIND_DROP || getKind() == KIND_ALTER
                    || getKind() == KIND_COMMENT || getKind() == KIND_GRANT || getKind() == KIND_REVOKE || getKind() == KIND_GENERIC) {
                subStatement.execute(conn);
                if (subStatement.result != null) {
                    result = subStatement.result;
                } // if
                else {
                    result = "";
                }
                maxLength = subStatement.maxLength;
            } // else if
        } // if
        else {
            // The text after '#' is passed to callFunction. A non-null RowSet becomes the result.
            // Otherwise a String that parses as an int is kept ("42" stays "42"). Anything else,
            // including null or "abc", gives an empty result. The nested catches turn each failed
            // cast or parse into the next case.
            Object res = conn.callFunction(session, (String) cursor);
            try {
                RowSet rs = (RowSet) Objects.requireNonNull(res);
                maxLength = 9001;
                result = rs;
            } // try
            catch (Exception e) {
                try {
                    Integer.parseInt((String) res);
                    maxLength = -5;
                    result = (String) res;
                } // try
                catch (Exception e2) {
                    maxLength = 12;
                    result = "";
                } // catch
            } // catch
        } // else
    } // execute

    /**
     * Holds at most the direct sub-statement and no deeper level; the list is empty for empty or
     * comment-only text.
     */
    public ArrayList getChildren(SqlConnection conn) throws HgException {
        ArrayList obs = new ArrayList();
        if (!prepared) {
            prepare();
        } // if
        if (subStatement != null) {
            obs.add(subStatement);
        } // if
        return obs;
    } // getChildren

    /**
     * Only the trimmed text is returned, so a '#' prefix is kept, and prepend rewrites such as
     * "SELECT * " are not included.
     */
    public String getSql() {
        return text.trim();
    } // getSql
} // SqlStatement
