/*
 * Runs an SQL statement for the current document and returns the result as a row set, as XML, or
 * as CSV text. The named connection is opened through the document state, and when that gives
 * nothing, the function's own connection runs the query.
 */
package com.hg.doc.func;

import com.app.doc.DocData;
import com.app.doc.QueryConfig;
import com.app.doc.QueryRunner;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.RowSetXml;

import java.util.HashMap;

public class FuncDocQry extends Function
{

    public FuncDocQry()
    {
        minParam = 2;
        maxParam = 3;
        defParams.add(new DefParam("conn", 12));
        defParams.add(new DefParam("sql", 12));
        defParams.add(new DefParam("format", 12));
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        DocData state;
        QueryRunner query;
        RowSet rs;
        state = QueryConfig.currentState(conn, blkExp);
        // With no state, an empty row set is returned whatever format was asked for.
        if(state == null)
            return new RowSet();
        query = state.openConnection(conn, MapUtil.getString(argVals, "conn", ""));
        String sql = MapUtil.getString(argVals, "sql", "");
        String format = MapUtil.getString(argVals, "format", "");
        try
        {
            if(query != null)
                rs = query.query(sql);
            else
                rs = conn.query(sql);
        }
        catch(Exception qe)
        {
            // Any exception from the query becomes an empty result, so an error looks the same as
            // no rows.
            rs = new RowSet();
        }
        // Format matching ignores case. Any value other than xml or txt returns the row set
        // itself.
        if(format.equalsIgnoreCase("xml"))
            return RowSetXml.toXml(rs);
        if(format.equalsIgnoreCase("txt"))
            return RowSetXml.toCsv(rs);
        else
            return rs;
    }
}
