/*
 * Returns the rows of a named dictionary: the single VARCHAR argument is upper-cased, looked up as
 * a procedure on the connection, and that procedure's rows are loaded and returned.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/** 
 * 实现从字典的获取值. 
 * 
 * 函数原型: DIC(dicName)  
 * 参数说明:   
 * dicName:字典的名称  
 * 返回值: 字典行  
 */
public class FuncDic extends Function {

    public FuncDic() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("dicName", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        // Upper-casing makes 'city' and 'CITY' reach the lookup as the same name.
        String dicName = (String)MapUtil.getString(map, "dicName", "").toUpperCase();
        this.resDataType = 9001;
        return conn.getProcedure(dicName).loadRows(conn);
    }

}
