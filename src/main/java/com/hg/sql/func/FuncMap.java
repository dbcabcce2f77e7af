/*
 * Translates a key into a value, either through a two-column row set or through a procedure found
 * on the connection. calculate reads the arguments. When a separator is given, it translates each
 * separated part and joins the results. lookup does a single translation and sets resDataType from
 * the value it finds. A null first argument returns the key unchanged.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.sql.SqlMath;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 按键取映射值 <br>
 * 例如：MAP(rowSet, key, [sep])<br>
 * 数据集的第一列为键，第二列为值；不是数据集时按名称从连接中取映射值<br>
 * 指定分隔符时，键按分隔符拆分后逐个取值，再以分隔符连接<br>
 * 
 */

public class FuncMap extends Function {
    public FuncMap() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new DefParam("rowSet", 9001));
        defParams.add(new DefParam("key", 12));
        defParams.add(new DefParam("sep", 12));
    }

    @SuppressWarnings("unchecked")
    protected Object calculate(HashMap arg) throws HgException {
        Object map = MapUtil.getValue((Map) arg, "rowSet", (Object) null);
        String key = MapUtil.getString(arg, "key", "");
        String sep = MapUtil.getString(arg, "sep", "");
        if (map != null) {
            if (sep.length() > 0) {
                // With sep "," the key "A,B" becomes lookup("A") + "," + lookup("B"). The
                // separator keeps its place between the results.
                String token[] = StringUtil.split(key, sep);
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < token.length; i++) {
                    if (i > 0)
                        buff.append(sep);
                    buff.append(lookup(map, token[i]));
                }
                return buff.toString();
            } else {
                return lookup(map, key);
            }
        } else {
            return key;
        }
    }

    private Object lookup(Object map, String key) throws HgException {
        if (map instanceof RowSet) {
            RowSet rs = (RowSet) map;
            // A row set with fewer than two columns passes the key through unchanged.
            if (rs.fieldSize() > 1) {
                Field keyField = rs.fieldAt(0);
                Field valueFeild = rs.fieldAt(1);
                Object ret = "";
                for (int i = 0; i < rs.size(); i++) {
                    Row row = rs.get(i);
                    // Keys are compared as strings against the first column. The first matching
                    // row wins, so later rows with the same key are never used, and no match
                    // leaves the empty string.
                    if (row.getString(keyField.name, "").equals(key)) {
                        ret = row.get(valueFeild.name, key);
                        break;
                    }
                }
                // 查出值的类型作为函数的返回类型
                this.resDataType = SqlMath.typeOf(ret);
                return ret;
            } else {
                return key;
            }
        } else {
            // Any other object is taken as a procedure name, upper-cased, and that procedure's own
            // lookup does the translation.
            return conn.getProcedure(map.toString().toUpperCase()).lookup(conn, key);
        }
    }
}
