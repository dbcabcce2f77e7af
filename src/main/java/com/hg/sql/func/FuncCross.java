/*
 * Builds a cross table from a row set: the x expressions become column headers, the y expressions
 * become row headers, and each cell holds the value expressions aggregated over the rows that
 * match both. calculate parses the three expressions into column lists, wraps the x and y lists in
 * ROLLUP(...) and passes them to mergeGroupSets. That method queries once per expanded grouping
 * set and splices the subtotal rows into one ordered result. Header rows are filled from the x
 * groups and one data row is added per y group. Each data row is filled by filtering the input on
 * its y values, grouping by x and matching the results to header columns.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.sql.ColumnDef;
import com.hg.sql.DefParam;
import com.hg.sql.GroupBy;
import com.hg.sql.OrderByClause;
import com.hg.sql.QueryExecutor;
import com.hg.sql.SelectColumns;
import com.hg.sql.Condition;
import com.hg.sql.Session;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncCross extends Function{

    /**
     * Output names of the parsed x expressions, one per x header row; reset on each call to
     * calculate.
     */
    public String[] xItems;
    /**
     * Output names of the parsed y expressions; they label the leading result columns F1 onward.
     */
    public String[] yItems;
    /**
     * Output names of the parsed value expressions; each x group gets this many adjacent result
     * columns.
     */
    public String[] valItems;

    /**
     * Takes the source row set plus up to three expression strings; missing expressions fall back
     * to the defaults read in calculate.
     */
    public FuncCross() {
        minParam = 2;
        maxParam = 4;
        defParams.add(new DefParam("pRowSet",9001));
        defParams.add(new DefParam("xExpStr",12));
        defParams.add(new DefParam("yExpStr",12));
        defParams.add(new DefParam("valExpStr",12));
    }

    public Object calculate(HashMap row) throws HgException{
        RowSet rowSet = (RowSet) row.get("pRowSet");
        String xExp = MapUtil.getString(row, "xExpStr", "");
        String yExp = MapUtil.getString(row, "yExpStr", "");
        // The value expression defaults to count(), so a call with no value argument counts rows
        // per cell.
        String valExp = MapUtil.getString(row, "valExpStr", "count()");
        if (xExp.length() > 0) {
            // Only the first statement of each expression string is used; anything after it is
            // dropped.
            xExp = ArgSplitter.splitStatements(xExp)[0];
        }
        if (yExp.length() > 0) {
            yExp = ArgSplitter.splitStatements(yExp)[0];
        }
        valExp = ArgSplitter.splitStatements(valExp)[0];
        // With neither axis given, x becomes "TMP" so the x branch below still runs.
        if (xExp.length() == 0 && yExp.length() == 0) {
            xExp = "TMP";
        }
        String xRollup = null;
        String[] yCl = null;
        String yRollup = null;
        xItems = new String[0];
        if (xExp.length() > 0) {
          SelectColumns sc = new SelectColumns(blkExp, xExp);
          sc.prepare();
          ArrayList columns = sc.columns;
          xItems = new String[columns.size()];
          // Example: x columns a and b give xRollup "ROLLUP(a,b)" built from each column's SQL,
          // while xItems holds their output names.
          StringBuffer sb = new StringBuffer("ROLLUP(");
          for (int i = 0; i < columns.size(); i++) {
            ColumnDef cd = (ColumnDef) columns.get(i);
            xItems[i] = cd.getName();
            if (i > 0) {
              sb.append(",");
            }
            sb.append(cd.expr.getSql());
          }
          sb.append(")");
          xRollup = sb.toString();
        }
        yItems = new String[0];
        if (yExp.length() > 0) {
            SelectColumns sc = new SelectColumns(blkExp, yExp);
            sc.prepare();
            ArrayList columns = sc.columns;
            yItems = new String[columns.size()];
            // yCl keeps each y column's SQL so data rows can later be filtered with column=value
            // conditions.
            yCl = new String[columns.size()];
            StringBuffer sb = new StringBuffer("ROLLUP(");
            for (int i = 0; i < columns.size(); i++) {
              ColumnDef cd = (ColumnDef) columns.get(i);
              yItems[i] = cd.getName();
              yCl[i] = cd.expr.getSql();
              if (i > 0) {
                sb.append(",");
              }
              sb.append(cd.expr.getSql());
            }
            sb.append(")");
            yRollup = sb.toString();

        }

        SelectColumns sc = new SelectColumns(blkExp, valExp);
        sc.prepare();
        ArrayList columns = sc.columns;
        valItems = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
          ColumnDef cd = (ColumnDef) columns.get(i);
          valItems[i] = cd.getName();
        }

        RowSet rsX = null;
        RowSet rsY = null;
        ArrayList fields = new ArrayList();
        int fNo = 1;
        // The first yItems.length columns hold the y values of each data row.
        if (yExp.length() > 0) {
          for (int i = 0; i < yItems.length; i++) {
            fields.add(new Field("F" + (fNo++), 12));
          }
        }
        RowSet retRs = new RowSet(fields);
        Row r = null;
        if (xExp.length() > 0) {
          // rsX has one row per x group, subtotals included; each of its rows gets valItems.length
          // result columns after the y columns.
          rsX = mergeGroupSets(conn, rowSet, xRollup, xExp, blkExp);
          for (int i = 0; i < rsX.size(); i++) {
            for (int j = 0; j < valItems.length; j++) {
              fields.add(new Field("F" + (fNo++), 12));
            }
          }
          // One header row per x column: row i repeats the i-th x value of group j across that
          // group's value columns and puts the x column's name in the last y column.
          for (int i = 0; i < xItems.length; i++) {
            r = retRs.add();
            if (yExp.length() > 0) {
              r.set(yItems.length - 1, xItems[i]);
            }
            for (int j = 0; j < rsX.size(); j++) {
              for (int k = 0; k < valItems.length; k++) {
                // Group j, value k lands in column yItems.length + j*valItems.length + k + 1; with
                // one y column and two values, group 1 value 0 lands in F4.
                r.set("F" + (j * valItems.length + yItems.length + k + 1),
                      rsX.getCellValue(j, i));
              }
            }
          }
          // A last header row names the value expressions under every x group; r stays on it for
          // the y labels below.
          r = retRs.add();
          for (int i = 0; i < rsX.size(); i++) {
            for (int k = 0; k < valItems.length; k++) {
              r.set("F" + (i * valItems.length + yItems.length + k + 1),
                    valItems[k]);
            }
          }
        }
        else {
          // Without x there is a single column group, so one header row of value names is enough.
          for (int j = 0; j < valItems.length; j++) {
            fields.add(new Field("F" + (fNo++), 12));
          }
          r = retRs.add();
          for (int k = 0; k < valItems.length; k++) {
            r.set("F" + (yItems.length + k + 1),valItems[k]);
          }
        }
        if (yExp.length() > 0) {
          for (int i = 0; i < yItems.length; i++) {
            r.set(i, yItems[i]);
          }
          // One data row per y group, subtotals included, with its y values copied into F1 onward.
          rsY = mergeGroupSets(conn, rowSet, yRollup, yExp, blkExp);
          for (int i = 0; i < rsY.size(); i++) {
            r = retRs.add();
            for (int j = 0; j < yItems.length; j++) {
              r.set("F" + (j + 1),rsY.getCellValue(i, j));
            }
          }
          StringBuffer sb = new StringBuffer();
          int startY;
          // Data rows start after the headers: xItems.length x rows plus the value-name row, or
          // only the value-name row without x.
          if (xExp.length() > 0) {
            startY = 1 + xItems.length;
          } else {
            startY = 1;
          }
          for (int i = startY; i < retRs.size(); i++) {
            r = retRs.get(i);
            sb.setLength(0);
            for (int j = 0; j < yCl.length; j++) {
              String wk = r.getString("F" + (j + 1), "");
              // Empty y cells add no condition, so a row whose y cells are all empty is computed
              // over the whole input.
              if (wk.length() > 0) {
                if (sb.length() > 0) {
                  sb.append(" AND ");
                }
                sb.append(yCl[j]);
                sb.append("=").append(ArgSplitter.quote(wk));
              }
            }
            RowSet rs;
            if (sb.length() > 0) {
              Condition conditionExp = new Condition(blkExp, sb.toString());
              rs = QueryExecutor.filter(conn, rowSet, conditionExp);
            } else {
              rs = rowSet;
            }
            // With x, the filtered rows are grouped by the x rollup and each result row carries x
            // values first, then values; without x the value expressions run over the filtered
            // rows with no grouping.
            if (xExp.length() > 0) {
              rs = mergeGroupSets(conn, rs, xRollup, xExp + "," + valExp, blkExp);
            } else {
              SelectColumns sc2 = new SelectColumns(blkExp, valExp);
              rs = QueryExecutor.executeQuery(conn,  rs, null, sc2, null, null, blkExp);
            }
            for (int j = 0; j < rs.size(); j++) {
              if (xExp.length() > 0) {
                // k walks the first column of each x group; a result row matches when its leading
                // xItems.length cells equal that column's entries in header rows 0 to
                // xItems.length-1, and its values are copied into columns k onward of data row i.
                for (int k = yItems.length; k < fields.size(); k +=
                     valItems.length) {
                  for (int n = 0; n < xItems.length; n++) {
                    if (!retRs.getCellValue(n, k)
                        .equals(rs.getCellValue(j, n))) {
                      break;
                    }
                    if (n == xItems.length - 1) {
                      for (int m = 0; m < valItems.length; m++) {
                        retRs.setCellValue(i, k + m,
                                           rs.getCellValue(j, xItems.length + m));
                      }
                      break;
                    }
                  }
                }
              }
              else {
                // Without x, result values go into the columns right after the y columns.
                for (int k = 0; k < valItems.length; k++) {
                  retRs.setCellValue(i, yItems.length + k,
                                     rs.getCellValue(j, k));

                }
              }
            }
          }
        } else {
          // Without y, one data row follows the headers and is filled by the same header matching,
          // starting at column 0.
          r = retRs.add();
          RowSet rs = mergeGroupSets(conn, rowSet,  xRollup, xExp + "," + valExp, blkExp);
          for (int j = 0; j < rs.size(); j++) {
              for (int k = 0; k < fields.size(); k +=
                   valItems.length) {
                for (int n = 0; n < xItems.length; n++) {
                  if (!retRs.getCellValue(n, k)
                      .equals(rs.getCellValue(j, n))) {
                    break;
                  }
                  if (n == xItems.length - 1) {
                    for (int m = 0; m < valItems.length; m++) {
                      r.set(k + m,
                            rs.getCellValue(j, xItems.length + m));
                    }
                    break;
                  }
                }
              }
          }
        }
        // The result type is the same 9001 code declared for the row set parameter.
        resDataType = 9001;
        return retRs;
    }

    // Runs the query once per expanded grouping set and inserts each set's subtotal rows into the first result.
    private static RowSet mergeGroupSets(SqlConnection conn, RowSet rs,
                                         String grp, String vals,
                                         Session session) throws HgException {

      // GroupBy expands the ROLLUP text into expandedGroups, each an array of grouping column
      // expressions.
      GroupBy gsgb = new GroupBy(session, grp);
      gsgb.prepare();
      RowSet retRowSet = null;
      Row lastRow = null;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < gsgb.expandedGroups.length; i++) {
        // The first set's query, grouped and ordered by its columns, is the base result every
        // later set is spliced into.
        if (i == 0) {
          String[] grpFields = (String[])gsgb.expandedGroups[0];
          sb.setLength(0);
          for (int j = 0; j < grpFields.length; j++) {
            if (j>0) {
              sb.append(",");
            }
            sb.append(grpFields[j]);
          }
          OrderByClause ou;
          // An empty grouping set is queried with no ORDER BY.
          if (sb.length()>0) {
            ou = new OrderByClause(session, sb.toString());
          } else {
            ou = null;
          }
          RowSet rs2 = QueryExecutor.executeQuery(conn, rs, grpFields,
                                                  new SelectColumns(session, vals),
                                                  null,
                                                  ou, session);
          retRowSet = rs2;
        } else {
          String[] grpFields = (String[])gsgb.expandedGroups[i];
          sb.setLength(0);
          for (int j = 0; j < grpFields.length; j++) {
            if (j>0) {
              sb.append(",");
            }
            sb.append(grpFields[j]);
          }
          OrderByClause ou;
          if (sb.length()>0) {
            ou = new OrderByClause(session, sb.toString());
          } else {
            ou = null;
          }
          RowSet rs2 = QueryExecutor.executeQuery(conn, rs, grpFields,
                                                  new SelectColumns(session, vals),
                                                  null,
                                                  ou, session);
          // num is how many leading columns to compare: with three sets, set 1 compares one column
          // and set 2 compares none.
          int num = gsgb.expandedGroups.length - i - 1;
          for (int j = 0; j < retRowSet.size(); j++) {
            if (j!=0) {
              Row curRow = retRowSet.get(j);
              boolean isdif = false;
              // A change in the leading num columns between neighbouring rows marks a group
              // boundary, so the next row of rs2 is inserted there and removed from rs2; the row
              // just passed shifts to j+1 and compares equal to itself next.
              for (int k = 0; k < num; k++) {
                if (!curRow.get(k).equals(lastRow.get(k))) {
                  isdif = true;
                  break;
                }
              }
              if (isdif) {
                retRowSet.add(j, rs2.get(0));
                rs2.remove(0);
              }
              lastRow = curRow;
            } else {
              lastRow = retRowSet.get(0);
            }
            // A single remaining row belongs after the last group and is appended at the end; with
            // num zero no boundary is found, so this is the only place such a set's row is added.
            if (rs2.size() == 1) {
              retRowSet.add(rs2.get(0));
              break;
            }
          }
        }
      }
      return retRowSet;
    }
}
