/*
 * Walks a dotted path from a Java object to a nested value. calculate splits the key on "." and
 * hands each piece to resolvePath, and the result of one step becomes the object of the next, so
 * "a.[k].b" reads property a, then entry k, then property b. resolvePath reads bracketed keys on
 * maps, lists and some arrays, reads "length" on arrays, and otherwise reads public fields and
 * public no-argument methods by reflection. Lookup failures inside resolvePath give null instead
 * of an exception.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 取Java对象属性<br>
 * 例如函数：JATT(obj, 'aa.bb.cc')<br>
 * 第一个参数值为对象，第二个参数值为以"."分隔的属性路径<br>
 * 路径中每一项可为公共字段、无参方法或对应的get方法<br>
 * [key]形式按键或下标取Map、List及数组中的元素，length取数组长度<br>
 * 中途取得的对象为null时返回空字符串<br>
 *
 */
public class FuncJAtt extends Function {
    public FuncJAtt() {
        minParam = 2;
        maxParam = 2;
        defParams.add(new DefParam("obj", 2000));
        defParams.add(new DefParam("key", 12));
    }

    @SuppressWarnings("unchecked")
    protected Object calculate(HashMap arg) throws HgException {
        Object ret = arg.get("obj");
        String key = MapUtil.getString(arg, "key", "");
        // An empty key returns the first argument itself, even when it is null.
        if (key.length() > 0) {
            // The key is split before brackets are read, so a bracketed key can never contain a
            // dot. An empty piece, as in "a..b", resolves to null.
            String[] item = key.split("\\.");
            for (int i = 0; i < item.length; i++) {
                // The null test runs before each step. A null met partway along the path returns
                // "", but a null produced by the last piece is returned as null.
                if (ret == null)
                    return "";
                ret = resolvePath(ret, item[i]);
            }
            return ret;
        } else {
            return ret;
        }
    }

    @SuppressWarnings("unchecked")
    private Object resolvePath(Object obj, String item) {
        Object ret = null;
        if (item.length() > 0) {
            // Map keys are looked up as strings. Lists and Object, int, double and boolean arrays
            // read the text as an index. A bad number or an out-of-range index leaves null, and
            // other array types also give null.
            if (item.startsWith("[") && item.endsWith("]")) {
                String mapKey = item.substring(1, item.length() - 1);
                if (obj instanceof Map) {
                    ret = ((Map) obj).get(mapKey);
                } else {
                    if (obj instanceof List) {
                        try {
                            ret = ((List) obj).get(Integer.parseInt(mapKey));
                        } catch (Exception e) {
                        }
                    } else {
                        if (obj instanceof Object[]) {
                            try {
                                ret = ((Object[]) obj)[Integer.parseInt(mapKey)];
                            } catch (Exception e) {
                            }
                        } else if (obj instanceof int[]) {
                            try {
                                ret = new Integer(((int[]) obj)[Integer.parseInt(mapKey)]);
                            } catch (Exception e) {
                            }
                        } else if (obj instanceof double[]) {
                            try {
                                ret = new Double(((double[]) obj)[Integer.parseInt(mapKey)]);
                            } catch (Exception e) {
                            }
                        } else if (obj instanceof boolean[]) {
                            try {
                                ret = new Boolean(((boolean[]) obj)[Integer.parseInt(mapKey)]);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } else {
                // For any object that is not one of these arrays, "length" yields 0. Because ret
                // is then non-null, the reflection lookup below is skipped.
                if (item.equals("length")) {
                    int len = 0;
                    if (obj instanceof Object[])
                        len = ((Object[]) obj).length;
                    else if (obj instanceof int[])
                        len = ((int[]) obj).length;
                    else if (obj instanceof double[])
                        len = ((double[]) obj).length;
                    else if (obj instanceof boolean[])
                        len = ((boolean[]) obj).length;
                    ret = new Integer(len);
                }
                if (ret == null) {
                    Class clazz = obj.getClass();
                    // Exceptions thrown while reading the field or calling the method are
                    // swallowed by the outer catch, which leaves null.
                    try {
                        Field field = null;
                        try {
                            // getField and getMethod see only public members, inherited ones
                            // included. A field wins over a method with the same name.
                            field = clazz.getField(item);
                        } catch (Exception e) {
                        }
                        if (field != null) {
                            ret = field.get(obj);
                        } else {
                            Method method = null;
                            try {
                                method = clazz.getMethod(item);
                            } catch (Exception e) {
                                // The getter form is tried only when no public no-argument method
                                // has the exact name. For example, "name" becomes getName and
                                // "url" becomes getUrl.
                                if (!item.startsWith("get")) {
                                    String mn = new StringBuffer("get").append(item.substring(0, 1).toUpperCase()).append(item.substring(1)).toString();
                                    try {
                                        method = clazz.getMethod(mn);
                                    } catch (Exception e1) {
                                    }
                                }
                            }
                            if (method != null) {
                                ret = method.invoke(obj);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return ret;
    }
}
