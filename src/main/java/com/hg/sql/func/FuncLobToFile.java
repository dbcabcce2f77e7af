/*
 * Exports the stored content of a LOB to a file path chosen by the caller, and returns an empty
 * string.
 */
package com.hg.sql.func;

import com.hg.sql.BlobValue;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 把CLOB从数据库存储目录拷贝到用户制定的路径<br>
 * 例如 LOBTOFILE(clobId, fileName)
 * 
 */
@SuppressWarnings("unchecked")
public class FuncLobToFile extends Function {
    public FuncLobToFile() {
        minParam = 2;
        maxParam = 2;
        defParams.add(new DefParam("id", 12));
        defParams.add(new DefParam("file", 12));
    }

    protected Object calculate(HashMap arg) throws HgException {
        BlobValue lob = new BlobValue(MapUtil.getString(arg, "id", ""));
        // A missing id or file argument is passed as an empty string; BlobValue.exportLob decides
        // what that does.
        lob.exportLob(MapUtil.getString(arg, "file", ""));
        resDataType = 12;
        return "";
    }
}
