/*
 * Describes the columns defined for a directory path. The required path argument gets the same
 * LIST_DIRECTORY privilege check as DIR, and then DirectoryTree.describeColumns builds the
 * returned result. The privilege check comes before describeColumns is called.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.sql.DirectoryTree;
import com.hg.sql.SqlPrivileges;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 返回文件目录定义 
 * 函述原型: DIR_FIELDS(path)  
 * 参数说明:   
 * path:路径  
 * 返回值: 文件结果集  
 */
public class FuncDirFields extends Function {

    public FuncDirFields() {
        minParam = 1;
        maxParam = 1;
        defParams.add(new DefParam("path", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        String path = (String)MapUtil.getString(map, "path", "");
        this.resDataType = 9001;
        SqlPrivileges.checkNamePrivilege(conn, "LIST_DIRECTORY", path);
        return DirectoryTree.describeColumns(conn, path);
    }
}
