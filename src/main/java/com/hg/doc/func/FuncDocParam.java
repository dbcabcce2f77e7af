/*
 * Fetches a named document parameter as text, converts it to a typed value, and records the
 * matching result type code.
 */
package com.hg.doc.func;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.hg.sql.DefParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.util.HashMap;

public class FuncDocParam extends Function
{

    public FuncDocParam()
    {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("obj", 12));
        defParams.add(new DefParam("def", 12));
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        DocData state;
        Object res;
        state = QueryConfig.currentState(conn, blkExp);
        res = "";
        if(state != null)
            res = state.getParameter(MapUtil.getString(argVals, "obj", ""), MapUtil.getString(argVals, "def", ""));
        // With no state, the empty string is converted in the same way as a found value.
        res = ValueConverter.toValue((String) res);
        // resDataType is reset on every call from the converted value's class: one code for
        // Double, one for Long, and the text code for anything else.
        if(res instanceof Double)
            resDataType = 8;
        else
        if(res instanceof Long)
            resDataType = -5;
        else
            resDataType = 12;
        return res;
    }
}
