/*
 * Returns the name of the XML node at a path in the current document. Empty or relative paths are
 * resolved against the current row's path through the inherited getContextXPath.
 */
package com.hg.doc.func;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocXName extends FuncDocXVal
{

    public FuncDocXName()
    {
        minParam = 0;
        // maxParam is narrowed to one, so only xpath may be given.
        maxParam = 1;
        defParams.add(new DefParam("xpath", 12));
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        DocData data;
        data = QueryConfig.currentState(conn, blkExp);
        if(data == null)
            return "";
        String xpath = MapUtil.getString(argVals, "xpath", "");
        // empty path means the current row's path; a leading "." is relative to it
        if(xpath.length() == 0)
            xpath = getContextXPath();
        else
        if(xpath.startsWith("."))
            xpath = (new StringBuffer(String.valueOf(getContextXPath()))).append(xpath.substring(1)).toString();
        // Example: with a row path "/a/b", "./c" becomes "/a/b/c", and "/x" is used unchanged.
        return data.getNodeName(xpath);
    }
}
