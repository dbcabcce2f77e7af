/*
 * Returns the content of the node at an XPath in the current document, with def as the fallback
 * and the xml flag passed through. Empty and relative paths are resolved against the $XPATH column
 * of the row being processed, a step subclasses reuse.
 */
package com.hg.doc.func;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class FuncDocXVal extends Function
{

    public FuncDocXVal()
    {
        minParam = 0;
        maxParam = 3;
        defParams.add(new DefParam("xpath", 12));
        defParams.add(new DefParam("def", 12));
        defParams.add(new DefParam("xml", 16));
    }

    /**
     * Reads $XPATH from the current row. With dataStyle 2, the inherited data is a row set indexed
     * by rowIndex; otherwise it is a single row. When there is no data or no such column, the
     * result is an empty string.
     */
    protected String getContextXPath()
        throws HgException
    {
        String xpath = "";
        if(data != null)
        {
            Row row;
            if(dataStyle == 2)
                row = ((RowSet)data).get(rowIndex);
            else
                row = (Row)data;
            xpath = row.getString("$XPATH", "");
        }
        return xpath;
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        // This local hides the inherited data field, which getContextXPath still reads.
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
        return data.getNodeText(xpath, MapUtil.getString(argVals, "def", ""), MapUtil.getBoolean(argVals, "xml", false));
    }
}
