/*
 * Deletes the stored content of the LOB with the given id. It returns an empty string, so the call
 * is made for its side effect.
 */
package com.hg.sql.func;

import com.hg.sql.BlobValue;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 清空CLOB的值<br>
 * 例如 LOBCLEAR(clobid)
 * 
 */
@SuppressWarnings("unchecked")
public class FuncLobClear extends Function {
    public FuncLobClear() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("id", 12));
    }

    protected Object calculate(HashMap arg) throws HgException {
        // A missing id is passed on as an empty string.
        BlobValue lob = new BlobValue(MapUtil.getString(arg, "id", ""));
        lob.deleteLob();
        resDataType = 12;
        return "";
    }
}
