/*
 * Parses and runs one FROM-clause source: a table, a sub-select, a function call, or a join tree
 * built from such sources. prepare reads the text from its right end, turning a top-level comma
 * into a cross join and a top-level JOIN keyword into a typed join, each with new TableRef
 * children prepared recursively, so chains become left-deep trees. Otherwise the text becomes a
 * table name, a nested SelectStatement or a FunctionCall2, with an optional alias. After parsing,
 * addCondition, setChildren and resolveFields attach filters and narrow the fetched columns.
 * execute then builds the RowSet in result and clears the child results it has joined.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.ValueConverter;

import java.util.ArrayList;

public class TableRef extends Statement2 {

  /**
   * Children of a join node; for a sub-select or function source only left is set, holding the
   * SelectStatement or FunctionCall2 to run.
   */
  public Statement2 left;
  public Statement2 right;
  /**
   * Join descriptor for join nodes: dataType holds the join type (a JOIN_ constant, or 5 for LINE)
   * and condition holds the ON clause.
   */
  public TypedValue join;

  /**
   * Schema part of a plain table reference, set by prepare through ArgSplitter.schemaPart; it
   * stays empty for other kinds.
   */
  public String tableName = "";

  public String source = "";
  /**
   * Defaults to the source text itself, and is cleared for a sub-select or function written
   * without an alias.
   */
  public String alias = "";

  // 1 = sub select, 2 = table, 3 = join, 4 = function
  protected int kind = 0;

  /**
   * Join types stored in join.dataType; JOIN_RIGHT's value 3 is also reused as the kind value that
   * marks a join node.
   */
  public static final int JOIN_CROSS = 0;
  public static final int JOIN_INNER = 1;
  public static final int JOIN_LEFT = 2;
  public static final int JOIN_RIGHT = 3;
  public static final int JOIN_FULL = 4;

  /**
   * Filter text set by addCondition on non-join sources, compiled into a fresh Condition on each
   * execute and setChildren call.
   */
  private String condition = "";
  /**
   * Columns to fetch, filled by resolveFields in schema order; it stays null when no narrowing
   * applies and is then passed as null to the row queries.
   */
  private ArrayList selectedFields;

  public TableRef(Session session, String cmd) {
    super(session, cmd);
  }

  public void prepare() throws HgException {
    String input = text.trim();
    String el;
    boolean nested = false;
    boolean quote = false;
    // Because the scan runs right to left, a ')' lowers this depth and its '(' raises it back, so
    // zero means top level.
    int inArrays = 0;
    boolean joined = false;

    if (input.length() > 0) {

      // Loop all charactars
      for (int i = input.length() - 1; i > -1; i--) {
        char ch = input.charAt(i);

        // A quote inside a string sets quote, and if the next char scanned is not another quote
        // the string ends here; a doubled quote leaves the string open.
        if (ch != '\'' && quote) {
          nested = false;
          quote = false;
        }

        if (ch == '\'') {
          if (!nested) {
            nested = true;
          } else if (quote) {
            quote = false;
          } else {
            quote = true;
          }
        } else if (!nested && ch == '(') {
          inArrays++;
        } else if (!nested && ch == ')') {
          inArrays--;
        }

        // a top-level comma is an implicit cross join
        if (!nested && inArrays == 0 && ch == ',') {
          // Scanning from the right splits at the last top-level comma, so 'A, B, C' becomes left
          // 'A, B' and right ' C', and the left side recursively yields a left-deep chain of cross
          // joins.
          left = new TableRef(session, input.substring(0, i));
          right = new TableRef(session, input.substring(i + 1));
          left.prepare();
          right.prepare();
          kind = JOIN_RIGHT;
          join = new TypedValue(session);
          join.dataType = JOIN_CROSS;
          joined = true;
          break;
        }

      }

      if (!joined) {
        for (int i = input.length() - 1; i > -1; i--) {
          char ch = input.charAt(i);

          if (ch != '\'' && quote) {
            nested = false;
            quote = false;
          }

          if (ch == '\'') {
            if (!nested) {
              nested = true;
            } else if (quote) {
              quote = false;
            } else {
              quote = true;
            }
          } else if (!nested && ch == '(') {
            inArrays++;
          } else if (!nested && ch == ')') {
            inArrays--;
          }

          if (!nested && inArrays == 0) {

            // The four chars before i are compared, so the ON condition is the text from i on; 'A
            // JOIN B ON A.x = B.x' yields condition 'A.x = B.x' and input shrinks to 'A JOIN B',
            // with i set to its length so the JOIN test next sees its tail.
            if (i - 4 > -1) {
              el = input.substring(i - 4, i);
              if (el.equals(" ON ")) {
                join = new TypedValue(session);
                join.condition = new Condition(session, input.substring(i));
                input = input.substring(0, i - 4);
                i = i - 4;
              }
            }

            if (i - 6 > -1) {
              el = input.substring(i - 6, i);
              // Only the rightmost top-level JOIN splits here: the text after it is the right
              // source, and everything before it, earlier joins and ON clauses included, becomes
              // the left TableRef.
              if (el.equals(" JOIN ")) {
                right = new TableRef(session, input.substring(i));
                input = input.substring(0, i - 6).trim();

                i = input.length();
                if (join == null)
                  join = new TypedValue(session);

                // A trailing OUTER is dropped, so 'LEFT OUTER JOIN' is handled as 'LEFT JOIN'.
                if (i - 6 > 0 && input.substring(i - 6).equals(" OUTER")) {
                  input = input.substring(0, i - 6).trim();
                  i = input.length();
                }

                // The word before JOIN picks the join type and is cut off the left text; with no
                // known word, a bare JOIN is an inner join and the whole text is the left source.
                if (i - 6 > 0 && input.substring(i - 6).equals(" CROSS")) {
                  join.dataType = JOIN_CROSS;
                  left = new TableRef(session, input.substring(0, i - 6));
                } else if (i - 5 > 0
                    && input.substring(i - 5).equals(" FULL")) {
                  join.dataType = JOIN_FULL;
                  left = new TableRef(session, input.substring(0, i - 5));
                } else if (i - 5 > 0
                    && input.substring(i - 5).equals(" LINE")) {
                  // LINE sets join type 5, which execute runs through QueryExecutor.zipRows.
                  join.dataType = 5;
                  left = new TableRef(session, input.substring(0, i - 5));
                } else if (i - 5 > 0
                    && input.substring(i - 5).equals(" LEFT")) {
                  join.dataType = JOIN_LEFT;
                  left = new TableRef(session, input.substring(0, i - 5));
                } else if (i - 6 > 0
                    && input.substring(i - 6).equals(" RIGHT")) {
                  join.dataType = JOIN_RIGHT;
                  left = new TableRef(session, input.substring(0, i - 6));
                } else if (i - 6 > 0
                    && input.substring(i - 6).equals(" INNER")) {
                  join.dataType = JOIN_INNER;
                  left = new TableRef(session, input.substring(0, i - 6));
                } else {
                  join.dataType = JOIN_INNER;
                  left = new TableRef(session, input);
                }

                left.prepare();
                right.prepare();
                // kind marks a join node whatever the join type.
                kind = JOIN_RIGHT;
                joined = true;

                break;
              }
            }

          }
        }
      }

      // A single source: '//' references split on spaces, '$' references stay whole, and others go
      // through ArgSplitter.split to get source and alias.
      if (!joined) {

        String list[];

        if (input.startsWith("//")) {
          list = input.split(" ");
        } else if (input.startsWith("$")) {
          list = new String[] { input };
        } else {
          list = ArgSplitter.split(input);
        }

        source = list[0];

        // 'orders' keeps alias 'orders', while 'orders o' and 'orders AS o' both give 'o'.
        if (list.length == 1)
          alias = list[0];
        else if (list.length == 2)
          alias = list[1];
        else if (list[1].equals("AS"))
          alias = list[2];
        else
          alias = list[1];

        el = list[0].trim();

        if (el.startsWith("(")) {
          kind = 1;

          // Strips each enclosing pair of parentheses, taking the last char to be the matching
          // ')'.
          while (el.startsWith("(")) {
            el = el.substring(1, el.length() - 1).trim();
          }

          if (el.startsWith("SELECT ") || el.startsWith("SELECTX ")
              || el.startsWith("#")) {

            left = new SelectStatement(session, el, el
                .startsWith("SELECTX "));

            // With no alias written, alias would be the whole parenthesised text, so it is
            // cleared.
            if (list.length == 1)
              alias = "";

          } else {
            throw new HgException(Messages.get("from.1"));
          }
        } else if (el.indexOf("(") > 0) {
          // A '(' after the first char marks a function call used as a row source.
          kind = 4;

          left = new FunctionCall2(session, el);

          if (list.length == 1)
            alias = "";

        } else {

          kind = 2;
          tableName = ArgSplitter.schemaPart(list[0]);
          source = ArgSplitter.namePart(list[0]);
        }
      }

    }

    prepared = true;
  }

  public void execute(SqlConnection conn) throws HgException {
    super.execute(conn);

    maxLength = 9001;

    Condition where = null;

    // The Condition is rebuilt from the stored text on each run, so text given later by
    // addCondition takes effect.
    if (condition.length() > 0)
      where = new Condition(session, condition);

    if (kind == 2) {

      // '//' sources without '@' are looked up in the database directory, whose entry value names
      // the schema and table; with '@' they are fetched through fetchRemote.
      if (source.startsWith("//")) {

        if (source.indexOf("@") < 0) {

          String ref = conn.database.directory.getEntryValue(conn, source);

          result = conn.queryRows(ArgSplitter.schemaPart(ref), ArgSplitter
              .namePart(ref), selectedFields, alias, where);
        } else {
          result = QueryExecutor.aliasRowsWithColumns(conn, fetchRemote(conn, source),
              selectedFields, alias, where);
        }

      } else if (source.charAt(0) == ':' || !conn.checkAccess(tableName,
          source)) {

        // Sources marked with a leading ':' or failing checkAccess are read through resolveRowSet
        // instead of queryRows, with the ':' removed first.
        if (source.charAt(0) == ':') {
          result = QueryExecutor.aliasRowsWithColumns(conn,
              resolveRowSet(conn, source.substring(1)), selectedFields,
              alias, where);
        } else {
          result = QueryExecutor.aliasRowsWithColumns(conn,
              resolveRowSet(conn, source), selectedFields, alias, where);
        }
      } else {
        result = conn.queryRows(tableName, source, selectedFields,
            alias, where);
      }

    } else if (kind == 1 || kind == 4) {// sub/function

      // The child's result is converted to a RowSet, given this alias and filtered, and the
      // child's reference is then dropped.
      left.execute(conn);
      result = ValueConverter.convert(left.result);
      ((RowSet) result).alise = alias;

      if (where != null)
        result = QueryExecutor.filter(conn, (RowSet) result,
            where);

      left.result = null;

    } else if (kind == JOIN_RIGHT) {// join von ...
      // Both children run first; each join type maps to one QueryExecutor call, and the cross join
      // ignores the condition.
      left.execute(conn);
      right.execute(conn);
      RowSet r = null;
      if (join.dataType == JOIN_INNER) {
        r = QueryExecutor.nestedLoopJoin(conn, (RowSet) left.result,
            (RowSet) right.result, join.condition);
      } else if (join.dataType == JOIN_LEFT) {
        r = QueryExecutor.leftJoin(conn, (RowSet) left.result,
            (RowSet) right.result, join.condition);
      } else if (join.dataType == JOIN_RIGHT) {
        r = QueryExecutor.rightJoin(conn, (RowSet) left.result,
            (RowSet) right.result, join.condition);
      } else if (join.dataType == JOIN_FULL) {
        r = QueryExecutor.fullOuterJoin(conn, (RowSet) left.result,
            (RowSet) right.result, join.condition);
      } else if (join.dataType == JOIN_CROSS) {
        r = QueryExecutor.crossJoin((RowSet) left.result,
            (RowSet) right.result);
      } else if (join.dataType == 5) {
        r = QueryExecutor.zipRows((RowSet) left.result,
            (RowSet) right.result, join.condition);
      }
      // Child results are cleared so only this node keeps the joined RowSet.
      left.result = null;
      right.result = null;
      result = r;

    }

  }

  private RowSet fetchRemote(SqlConnection conn, String ref)
      throws HgException {
    // The text after the first '@' must hold a '/' after its first char; '//t@remote/tab' gives
    // schema 'remote', and the full 'remote/tab' is passed to fetchRows.
    ref = ref.substring(ref.indexOf("@") + 1);
    if (ref.indexOf("/") > 0) {

      return conn.getSchema(ref.substring(0,
          ref.indexOf("/"))).fetchRows(conn, ref);

    } else {
      throw new HgException(Messages.format("from.2",
          new String[] { ref }));
    }
  }

  /**
   * Depends on kind, so it must follow prepare to reach a join. A cross join becomes an inner join
   * on cond, while other joins AND it onto the existing ON text, so 'a.id = b.id' plus 'b.x > 1'
   * gives 'a.id = b.id AND (b.x > 1)'. Non-join sources replace any earlier condition.
   */
  public void addCondition(String cond) {
    if (kind == JOIN_RIGHT) {
      if (join.dataType == JOIN_CROSS) {
        join.dataType = JOIN_INNER;
        join.condition = new Condition(join.session, cond);
      } else {

        String c = join.condition.text;

        if (c.length() > 0) {
          cond = c + " AND (" + cond + ")";
        }

        join.condition = new Condition(join.session, cond);
      }

    } else {
      condition = cond;
    }
  }

  /**
   * Prepares lazily, then passes fields to a temporary Condition built from the filter text and to
   * sub-selects and join parts; table and function sources pass them nowhere else.
   */
  public void setChildren(ArrayList fields) throws HgException {

    if (!prepared) {
      prepare();
    }

    if (condition.length() > 0) {
      Condition c = new Condition(session, condition);
      c.setChildren(fields);
    }

    if (kind == 1) {
      left.setChildren(fields);
    } else if (kind == JOIN_RIGHT) {
      left.setChildren(fields);
      right.setChildren(fields);
      if (join != null) {
        join.setChildren(fields);
      }
    }
  }

  /**
   * Narrows the columns a table source fetches to those named in requested; join nodes forward the
   * same list to both children, and sub-selects and functions are left alone.
   */
  public void resolveFields(SqlConnection conn, ArrayList requested)
      throws HgException {

    // Cleared first so a selection from an earlier call never survives.
    if (selectedFields != null) {
      selectedFields = null;
    }

    ArrayList schemaFields;

    if (kind == 2) {

      // With an empty directory, or any request for '*' or 'alias.*', the method returns with
      // selectedFields null and nothing is narrowed.
      if (conn.database.directory.entries.size() == 0) {
        return;
      }

      for (int i = 0; i < requested.size(); i++) {
        String field = (String) requested.get(i);

        if (field.equals("*")
            || field.equals(alias + ".*")
            || (alias + ".*").endsWith(field)) {
          return;
        }
      }

      try {

        // Remote '//...@' sources, ':' sources and tables failing checkAccess are not narrowed.
        if (source.startsWith("//")) {

          if (source.indexOf("@") >= 0) { // Fremdverbindung noch nicht
            return;
          }

          String ref = conn.database.directory.getEntryValue(conn, source);

          schemaFields = conn.getSchema(ArgSplitter.schemaPart(ref))
              .getTable(ArgSplitter.namePart(ref)).fields;

        } else if (source.charAt(0) == ':' || !conn.checkAccess(tableName, source)) {

          return;
        } else {

          schemaFields = conn.getSchema(tableName).getTable(source).fields;
        }

      } catch (Exception e) {
        // may not find an existing relation, so fall back to the row set

        if (source.charAt(0) != ':')
          schemaFields = resolveRowSet(conn, source).cloneFields();
        else
          schemaFields = resolveRowSet(conn, source
              .substring(1)).cloneFields();

      }

      // Keeps each schema field matched by plain or alias-qualified name, once and in schema
      // order; alias 'o' with requested 'o.id' and 'total' over fields id, name, total gives id
      // and total.
      for (int i = 0; i < schemaFields.size(); i++) {
        Field schemaField = (Field) schemaFields.get(i);
        for (int r = 0; r < requested.size(); r++) {

          if (((String) requested.get(r)).equals(schemaField.name)
              || ((String) requested.get(r)).equals(alias + "."
                  + schemaField.name)) {

            if (selectedFields == null)
              selectedFields = new ArrayList();
            selectedFields.add(schemaField);
            break;
          }
        }
      }

    } else if (kind == JOIN_RIGHT) {

      ((TableRef) left).resolveFields(conn, requested);
      ((TableRef) right).resolveFields(conn, requested);
    }
  }

}
