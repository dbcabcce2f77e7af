/*
 * Turns a Java object into a row set that a query can iterate over. calculate first finds the
 * object by name in the shared RamDatabase. If it is not there, it calls a static method written
 * as "class.method()", or uses a non-string argument as the object itself. The object is then
 * unpacked into rows of an OBJ column, with a leading KEY column added for maps. When nothing is
 * found, the result is an empty row set holding only the OBJ column.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.virtualdb.RamDatabase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 取Java对象并转为数据集<br>
 * 例如函数：JOBJ('rs')<br>
 * 第一个参数值为对象名，先从内存库中查找该名称的对象<br>
 * 找不到时若名称为"类名.方法名()"形式，则调用该类中同名且参数个数相符的STATIC方法，其余参数依次作为该方法的参数<br>
 * 第一个参数值不是字符串时直接使用该值<br>
 * Map转为KEY、OBJ两列，集合和数组的每个元素为一行，其他对象为一行<br>
 *
 */
public class FuncJObj extends Function {
    public FuncJObj() {
        minParam = 1;
        defParams.add(new DefParam("name", 2000));
    }

    @SuppressWarnings("unchecked")
    protected Object calculate(HashMap arg) throws HgException {
        Object name = arg.get("name");
        if (name == null) {
            // A missing name is looked up as the empty string.
            name = "";
        }
        Object ret = RamDatabase.getInstance().get(name);
        if (ret == null) {
            if (name instanceof String) {
                String str = (String) name;
                // The dot must come after the first character and the text must end with "()". For
                // example, "a.b.C.list()" gives class "a.b.C" and method "list".
                if (str.length() > 0 && str.indexOf(".") > 0 && str.endsWith("()")) {
                    String clazz = str.substring(0, str.lastIndexOf("."));
                    String method = str.substring(str.lastIndexOf(".") + 1, str.length() - 2);
                    try {
                        // getDeclaredMethods lists the methods the class itself declares, of any
                        // visibility, but no inherited ones. The first method with the right name
                        // and parameter count is used.
                        Method m[] = Class.forName(clazz).getDeclaredMethods();
                        for (int i = 0; i < m.length; i++) {
                            // The parameter count is matched against the number of argument
                            // entries minus one. The values are read from keys F1, F2 and so on,
                            // in order.
                            if (m[i].getName().equals(method) && m[i].getParameterTypes().length == arg.size() - 1) {
                                Object[] param = new Object[arg.size() - 1];
                                for (int p = 0; p < param.length; p++) {
                                    param[p] = arg.get(new StringBuffer("F").append(p + 1).toString());
                                }
                                // Invoking on a null target requires a static method. Errors in
                                // class loading, lookup and invocation are all wrapped in
                                // HgException.
                                ret = m[i].invoke(null, param);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        throw new HgException(e);
                    }
                }
            } else {
                ret = name;
            }
        }
        ArrayList<Field> fields = new ArrayList<Field>();
        // KEY is added before OBJ, so a map's key sits in the first column and its value in the
        // second.
        if (ret instanceof Map) {
            fields.add(new Field("KEY", 2000));
        }
        fields.add(new Field("OBJ", 2000));
        RowSet rs = new RowSet(fields);
        if (ret != null) {
            if (ret instanceof Map) {
                Map map = (Map) ret;
                // Rows follow the iteration order of the map, set or enumeration. An enumeration
                // is used up by its loop.
                for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                    Row row = rs.add();
                    Object key = iter.next();
                    row.set("KEY", key);
                    row.set("OBJ", map.get(key));
                }
            } else if (ret instanceof List) {
                List list = (List) ret;
                for (int i = 0; i < list.size(); i++) {
                    rs.add().set("OBJ", list.get(i));
                }
            } else if (ret instanceof Set) {
                Set set = (Set) ret;
                for (Iterator iter = set.iterator(); iter.hasNext();) {
                    rs.add().set("OBJ", iter.next());
                }
            } else if (ret instanceof Enumeration) {
                Enumeration enu = (Enumeration) ret;
                while (enu.hasMoreElements()) {
                    rs.add().set("OBJ", enu.nextElement());
                }
            } else if (ret instanceof Object[]) {
                Object[] array = (Object[]) ret;
                for (int i = 0; i < array.length; i++) {
                    rs.add().set("OBJ", array[i]);
                }
            } else if (ret instanceof int[]) {
                // Elements of primitive arrays are boxed, so each row holds an object.
                int[] array = (int[]) ret;
                for (int i = 0; i < array.length; i++) {
                    rs.add().set("OBJ", new Integer(array[i]));
                }
            } else if (ret instanceof long[]) {
                long[] array = (long[]) ret;
                for (int i = 0; i < array.length; i++) {
                    rs.add().set("OBJ", new Long(array[i]));
                }
            } else if (ret instanceof double[]) {
                double[] array = (double[]) ret;
                for (int i = 0; i < array.length; i++) {
                    rs.add().set("OBJ", new Double(array[i]));
                }
            } else if (ret instanceof float[]) {
                float[] array = (float[]) ret;
                for (int i = 0; i < array.length; i++) {
                    rs.add().set("OBJ", new Float(array[i]));
                }
            } else if (ret instanceof boolean[]) {
                boolean[] array = (boolean[]) ret;
                for (int i = 0; i < array.length; i++) {
                    rs.add().set("OBJ", new Boolean(array[i]));
                }
            } else {
                // Any other object, such as a String or a single bean, becomes exactly one row.
                rs.add().set("OBJ", ret);
            }
        }
        return rs;
    }
}
