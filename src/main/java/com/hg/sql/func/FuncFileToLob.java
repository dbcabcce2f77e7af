/*
 * Imports a file's content into a BlobValue identified by the id argument, using
 * BlobValue.importLob, and returns an empty VARCHAR. Both arguments are required.
 */
package com.hg.sql.func;

import com.hg.sql.BlobValue;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 把文件转成第一列的串
 * 函述原型: FILETOLOB(id, file)  
 * 参数说明:   
 *  id: 匹配的ID列的值  
 * file: 转成串的文件名  
 */
public class FuncFileToLob extends Function {

    public FuncFileToLob() {
        minParam = 2;
        maxParam = 2;
        defParams.add(new DefParam("id", Types.VARCHAR));
        defParams.add(new DefParam("file", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        BlobValue b = new BlobValue(MapUtil.getString(map, "id", ""));
        String file = MapUtil.getString(map, "file", "");
        b.importLob(file);
        this.resDataType = Types.VARCHAR;
        // The function's value is always the empty string. Its effect is the import itself.
        return "";
    }

}
