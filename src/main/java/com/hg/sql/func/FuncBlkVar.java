/*
 * Reads or writes a named variable held by the block expression, which may be a RowSet, a Row or a
 * ValueList. The constructor stores the variable's name, and calculate fetches it by that name on
 * every call and indexes into it with one or two positional arguments, P1 and P2. setVar uses the
 * same P1/P2 naming but evaluates its argument expressions itself before writing. Positions given
 * as Long are 1-based, while other types go through ValueConverter.toIntValue and are used as
 * given.
 */
package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.hg.sql.DefParam;
import com.hg.sql.SqlConnection;
import com.hg.sql.SqlExpression;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * 获取或设置键值对象全局变量值
 * V.VAR 获取全局变量值
 * V.VAR()
 * V.VAR("row","field")
 */
public class FuncBlkVar extends Function {
    public FuncBlkVar(String varName) {
        this.name = varName;

        this.maxParam = 1;
        this.maxParam = 2;
        // P1 and P2 are the names calculate reads from the params map and that setVar rebuilds
        // from this.params.
        this.defParams.add(new DefParam("P1", 12));
        this.defParams.add(new DefParam("P2", 12));
    }

    /**
     * Dispatches on the runtime type of the variable: a RowSet takes a row number and an optional
     * field, while a Row or a ValueList takes one position. Each failure raises an HgException
     * with a message from Messages.
     */
    protected Object calculate(HashMap params) throws HgException {
        int pos = 0;
        int fPos = 0;
        // The variable is fetched by name through blkExp.getThreadVar; a null result ends in the
        // blkvar.5 error.
        Object obj = blkExp.getThreadVar(name);
        if (obj != null) {
            if (obj instanceof RowSet) {
                RowSet bkd = (RowSet)obj;
                Object p1 = params.get("P1");
                Object p2 = params.get("P2");
                if (p1 != null) {
                    // P1 is a 1-based row number, so P1 = 1 selects row 0; a row number at or past
                    // the end returns an empty string instead of failing.
                    pos = ValueConverter.toInt(p1) - 1;
                    if (pos < bkd.size()) {
                        Row row = ((RowSet)obj).get(pos);
                        if (p2 != null) {
                            // A Long P2 is 1-based and checked against fieldSize, so P2 = 2 reads
                            // field index 1 and P2 beyond the field count gives ""; any other type
                            // is converted by toIntValue and used directly as the index, with no
                            // minus one and no check.
                            if (p2 instanceof Long) {
                                fPos = (int)(((Long)p2).longValue() - 1);
                                if (fPos < row.fieldSize()) {
                                    return row.get(fPos);
                                }
                                else {
                                    return "";
                                }
                            }
                            else {
                                fPos = ValueConverter.toIntValue(p2);
                                return row.get(fPos);
                            }
                        }
                        else {
                            // With no P2, the whole Row is returned.
                            return row;
                        }
                    }
                    else {
                        return "";
                    }
                }
                else {
                    // A RowSet variable needs at least P1; without it, blkvar.1 is raised.
                    throw new HgException(Messages.getMessage("blkvar.1"));
                }
            }
            else if (obj instanceof Row) {
                // A Row variable allows exactly one entry in params; otherwise blkvar.2 names the
                // variable.
                if (params.size() != 1) {
                    throw new HgException(Messages.getMessage("blkvar.2",
                        new String[] {
                        name}
                        ));
                }
                Object p1 = params.get("P1");
                if (p1 != null) {
                    if (p1 instanceof Long) {
                        // This uses the same rule as the RowSet field: a Long is 1-based and
                        // bounds-checked, while other types are used as given.
                        fPos = (int)(((Long)p1).longValue() - 1);
                        if (fPos < ((Row)obj).fieldSize()) {
                            return ( (Row)obj).get(fPos);
                        }
                        else {
                            return "";
                        }
                    }
                    else {
                        fPos = ValueConverter.toIntValue(p1);
                        return ( (Row)obj).get(fPos);
                    }
                }
                else {
                    throw new HgException(Messages.getMessage("blkvar.1"));
                }
            }
            else if (obj instanceof ValueList) {
                if (params.size() != 1) {
                    throw new HgException(Messages.getMessage("blkvar.3",
                        new String[] {
                        name}
                        ));
                }
                Object p1 = params.get("P1");
                if (p1 != null) {
                    Object tmp = "";
                    // Only a Long P1 no larger than the list size reads an element, e.g. P1 = 3
                    // reads index 2; any other P1 yields an empty string.
                    if (p1 instanceof Long && ((Long)p1).intValue() <= ((ValueList)obj).size()) {
                        tmp = ((ValueList)obj).getObj( (int)(((Long)p1).longValue() - 1));
                    }
                    return tmp;
                }
                else {
                    throw new HgException(Messages.getMessage("blkvar.1"));
                }
            }
            else {
                // A variable of any other type is rejected with blkvar.4.
                throw new HgException(Messages.getMessage("blkvar.4",
                    new String[] {
                    name}
                    ));
            }
        }
        else {
            throw new HgException(Messages.getMessage("blkvar.5",
                new String[] {
                name}
                ));
        }
    }

    /**
     * Assigns value into the variable instead of reading it. Unlike calculate, it executes its own
     * argument expressions against conn and collects each result before dispatching on the
     * variable's type.
     */
    public void setVar(SqlConnection conn, Object value) throws HgException {
        int fPos = 0;
        Object obj = blkExp.getThreadVar(name);
        if (obj != null) {
            int pos = 0;
            HashMap params = new HashMap();
            // Keys are built as "P" plus (i + 1), so the first argument becomes P1, matching the
            // names used in calculate.
            for (int i = 0; i < this.params.size(); i++) {
                SqlExpression exp = (SqlExpression)this.params.get(i);
                exp.execute(conn);
                params.put(new StringBuffer("P").append(i + 1).toString(),
                           exp.result);
            }
            if (obj instanceof RowSet) {
                Object p1 = params.get("P1");
                Object p2 = params.get("P2");
                if (p1 == null) {
                    throw new HgException(Messages.getMessage("blkvar.1"));
                }
                // The row number is converted with toInt and reduced by one only when indexing;
                // unlike calculate, no bounds check is made before RowSet.get.
                pos = ValueConverter.toInt(p1);
                Row row = ( (RowSet)obj).get(pos - 1);
                if (p2 != null) {
                    // A Long P2 is 1-based, so P2 = 1 sets field 0; other types go through
                    // toIntValue and are used as given.
                    if (p2 instanceof Long) {
                        fPos = (int)(((Long)p2).longValue() - 1);
                        row.set(fPos, value);
                    }
                    else {
                        fPos = ValueConverter.toIntValue(p2);
                        row.set(fPos, value);
                    }
                }
                else {
                    // Without P2, the whole row at that position is replaced, which requires value
                    // to be a Row; otherwise blkvar.6 is raised.
                    if (value instanceof Row) {
                        ( (RowSet)obj).set(pos - 1, (Row)value);
                    }
                    else {
                        throw new HgException(Messages.getMessage("blkvar.6"));
                    }
                }

            }
            else if (obj instanceof Row) {
                // A Row variable takes exactly one argument, the field position; any other count
                // raises blkvar.2.
                if (params.size() != 1) {
                    throw new HgException(Messages.getMessage("blkvar.2",
                        new String[] {
                        name}
                        ));
                }
                Object p1 = params.get("P1");
                if (p1 == null) {
                    throw new HgException(Messages.getMessage("blkvar.1"));
                }

                // A Long position is 1-based here too, so P1 = 3 writes field index 2.
                if (p1 instanceof Long) {
                    pos = (int)(((Long)p1).longValue() - 1);
                    ( (Row)obj).set(pos, value);
                }
                else {
                    fPos = ValueConverter.toIntValue(p1);
                    ( (Row)obj).set(fPos, value);
                }
            }
            else {
                // Any other type, ValueList included, cannot be assigned through setVar and raises
                // blkvar.7.
                throw new HgException(Messages.getMessage("blkvar.7",
                    new String[] {
                    name}
                    ));
            }
        }
        else {
            throw new HgException(Messages.getMessage("blkvar.5",
                new String[] {
                name}
                ));
        }
    }
}
