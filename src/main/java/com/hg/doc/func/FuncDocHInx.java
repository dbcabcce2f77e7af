/*
 * Returns the second column of the last record in the connection's document context, or an empty
 * string when that context holds no records.
 */
package com.hg.doc.func;

import com.app.doc.DocContext;
import com.hg.data.Row;
import com.hg.sql.func.Function;
import com.hg.util.HgException;

import java.util.HashMap;
import java.util.List;

public class FuncDocHInx extends Function
{

    public FuncDocHInx()
    {
        minParam = 0;
        maxParam = 0;
    }

    protected Object calculate(HashMap argVals)
        throws HgException
    {
        DocContext ctx;
        List records;
        ctx = DocContext.getContext(conn);
        records = ctx.getRecords();
        // Only the newest record is read; earlier ones are ignored.
        if(records.size() > 0)
            return ((Row)records.get(records.size() - 1)).get(1);
        else
            return "";
    }
}
