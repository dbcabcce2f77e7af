/*
 * Base for SQL functions: eval executes each argument expression against data, stores the results
 * in a map under the declared parameter names (or F plus position for extras) and calls the
 * subclass's calculate. If the results are single values, calculate runs once; otherwise data is a
 * RowSet and calculate runs per row, collecting outputs into a ValueList. Subclasses declare
 * parameters in constructors and set resDataType in calculate.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.sql.DefParam;
import com.hg.sql.SqlExpression;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.data.ValueList;

import java.util.ArrayList;
import java.util.HashMap;

public class Function {
    public String name;
    /**
     * 3 means one calculate call; eval switches to 4 for per-row evaluation when dataStyle is 2.
     */
    public int resDataStyle = 3;
    /**
     * Read after the first per-row calculate to type the ValueList, so subclasses must set it
     * there.
     */
    public int resDataType;
    public Session blkExp;
    public ArrayList defParams = new ArrayList();
    public int minParam = -1;
    public int maxParam = -1;
    public SqlConnection conn;
    public ArrayList params = new ArrayList();
    public int dataStyle = 1;
    public Object data;
    public Object result;

    /**
     * Index of the data row being calculated, set before each per-row calculate call.
     */
    protected int rowIndex;

    public Function() {
    }

    public Function(ArrayList exps) {
        this.params = exps;
    }

    public void eval(SqlConnection conn) throws HgException {
        this.conn = conn;
        if (dataStyle == 2) {
            resDataStyle = 4;
        }
        SqlExpression param;
        for (int i = 0; i < params.size(); i++) {
            param = (SqlExpression) params.get(i);
            param.target = data;
            param.precedence = dataStyle;
            if (i < defParams.size()) {
                // Arguments declared with type 9001 are prepared and flagged; a subquery argument
                // runs only its left side and takes that result as its own.
                if (((DefParam) defParams.get(i)).type == 9001) {
                    param.prepare();
                    param.maxLength = 9001;
                    if (param.kind == SqlExpression.KIND_SUBQUERY) {
                        param.left.execute(conn);
                        param.result = param.left.result;
                    } else {
                        param.execute(conn);
                    }
                } else {
                    param.execute(conn);
                }
            } else {
                param.execute(conn);
            }
            // Any argument reporting minLength 3 forces a single calculate call.
            if (param.minLength == 3) {
                resDataStyle = 3;
            }
        }
        // In that mixed case, arguments with minLength 4 are reduced to scalars so every map entry
        // holds one value.
        if (dataStyle == 2
                && resDataStyle == 3) {
            for (int i = 0; i < params.size(); i++) {
                param = (SqlExpression) params.get(i);
                if (param.minLength == 4) {
                    param.reduceToScalar();
                }
            }
        }
        HashMap row = new HashMap();
        if (resDataStyle == 3) {
            for (int i = 0; i < params.size(); i++) {
                param = (SqlExpression) params.get(i);
                if (i < defParams.size()) {
                    row.put(((DefParam) defParams.get(i)).name, param.result);
                } else {
                    row.put("F" + i, param.result);
                }
            }
            result = calculate(row);
        } else {
            // evaluate once per data row and collect the results in a value list
            int rows = ((RowSet) data).size();
            ValueList values = null;
            // Empty data yields an empty untyped ValueList, and calculate is never called.
            if (rows > 0) {
                for (int i = 0; i < rows; i++) {
                    row.clear();
                    for (int k = 0; k < params.size(); k++) {
                        ValueList vl = (ValueList) ((SqlExpression) params.get(k)).result;
                        if (k < defParams.size()) {
                            row.put(((DefParam) defParams.get(k)).name, vl.getObj(i));
                        } else {
                            row.put("F" + k, vl.getObj(i));
                        }
                    }
                    rowIndex = i;
                    Object o = calculate(row);
                    // Created after the first calculate so it uses the resDataType that call set.
                    if (i == 0) {
                        values = new ValueList(resDataType);
                    }
                    values.addObj(i, o);
                }
                result = values;
            } else {
                result = new ValueList();
            }
        }
    }

    protected Object calculate(HashMap map) throws HgException {
        return null;
    }
}
