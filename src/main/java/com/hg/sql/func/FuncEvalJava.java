/*
 * Runs a BeanShell script through ScriptEvaluator and returns its result. calculate builds the
 * script's variable map from two things: a DbConn wrapping the current connection under the name
 * conn, and every argument except the script text itself.
 */
package com.hg.sql.func;

import com.hg.sql.DbConn;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Reflect;
import com.hg.util.ScriptEvaluator;

import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 执行一段BeanShell的脚本.  
 * 
 * 函述原型: EVALJAVA(script,arg..)  
 * 参数说明: script:脚本   
 *   arg:脚本的参数  
 */
public class FuncEvalJava extends Function {

    public FuncEvalJava() {
        minParam = 1;
        defParams.add(new DefParam("script", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        try {
            HashMap map1 = new HashMap();
            map1.put("conn", new DbConn(this.conn));
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                // The script text is left out of the variables, and every other argument is passed
                // under its own key.
                if (!key.equals("script")) {
                    map1.put(key, map.get(key));
                }
            }
            // Called before evaluation. Any exception from here or from the script is rethrown
            // wrapped in HgException.
            Reflect.requireLibrary("bsh");
            return ScriptEvaluator.evaluate(MapUtil.getString(map, "script", ""), map1);
        } catch (Exception ee) {
            throw new HgException(ee);
        }
    }

}
