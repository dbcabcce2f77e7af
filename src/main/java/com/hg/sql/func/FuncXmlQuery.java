package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.XmlUtil;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * Runs the xpath argument against the document at url through XmlUtil.xquery, typing the outcome
 * 9001.
 */
public class FuncXmlQuery extends Function{
    public FuncXmlQuery() {
        minParam = 2;
        // A third argument is accepted but, with two declared parameters, lands under F2 and is
        // not read.
        maxParam = 3;
        defParams.add(new DefParam("url", 12));
        defParams.add(new DefParam("xpath", 12));
    }

    protected Object calculate(HashMap map) throws HgException {
        resDataType = 9001;
        return XmlUtil.xquery(MapUtil.getString(map, "url", ""), MapUtil.getString(map, "xpath", ""));
    }
}
