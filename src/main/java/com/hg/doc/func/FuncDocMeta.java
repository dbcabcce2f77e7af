/*
 * Reads a named attribute from the current document state and expands it as a template before
 * returning it.
 */
package com.hg.doc.func;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.hg.sql.DefParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocMeta extends Function
{

    public FuncDocMeta()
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
        state = QueryConfig.currentState(conn, blkExp);
        // When the connection gives no state, a DocData stored on the block under "XDOC" is used
        // instead.
        if(state == null && blkExp != null)
        {
            Object att = blkExp.getAttribute("XDOC");
            if(att instanceof DocData)
                state = (DocData)att;
        }
        // With no state at all, the def argument alone is expanded, so even the fallback passes
        // through the template step.
        return QueryConfig.expandTemplate(conn, state == null ? MapUtil.getString(argVals, "def", "") : state.getAttr(MapUtil.getString(argVals, "obj", ""), MapUtil.getString(argVals, "def", "")));
    }
}
