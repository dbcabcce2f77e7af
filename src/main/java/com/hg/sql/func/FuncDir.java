/*
 * Lists one directory level as a row set with NAME, TYPE, FOR and COMMENT columns. After a
 * LIST_DIRECTORY privilege check on the path, calculate asks the database directory for the
 * entries under that path and writes one row per entry. It fills COMMENT from the database
 * comments store, keyed by the entry's full path. The path may be omitted, in which case it is
 * empty.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.sql.DirectoryTree;
import com.hg.sql.ItemEntry;
import com.hg.sql.SqlPrivileges;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 返回文件目录  
 * 函述原型: DIR(path)  
 * 参数说明:   
 * path:路径  
 * 返回值: 文件结果集  
 */
public class FuncDir extends Function {

    public FuncDir() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new DefParam("path", Types.VARCHAR));
    }

    protected Object calculate(HashMap map) throws HgException {
        String path = (String)MapUtil.getString(map, "path", "");
        // The privilege check runs before anything is read from the directory.
        SqlPrivileges.checkNamePrivilege(conn, "LIST_DIRECTORY", path);

        ArrayList fields = new ArrayList();
        fields.add(new Field("NAME", Types.VARCHAR));
        fields.add(new Field("TYPE", Types.VARCHAR));
        fields.add(new Field("FOR", Types.VARCHAR));
        fields.add(new Field("COMMENT", Types.VARCHAR));
        RowSet rs = new RowSet(fields);

        Map entries = conn.database.directory.listEntries(conn, path);
        Iterator iter = entries.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            Object obj = (Object)entries.get(name);
            Row r = rs.add();
            // Subdirectories are DirectoryTree values and get TYPE DIR with an empty FOR. Every
            // other entry is cast to ItemEntry, and its forName fills FOR.
            if (obj instanceof DirectoryTree) {
                r.set("NAME", name);
                r.set("TYPE", "DIR");
                r.set("FOR", "");
            } else {
                r.set("NAME", name);
                r.set("TYPE", "ITEM");
                r.set("FOR", ((ItemEntry)obj).forName);
            }
            // The comment key is the full path: path 'a/b' with name 'c' gives 'a/b/c', and with
            // an empty path the key is just the name.
            String s = path.length() > 0 ? new StringBuffer(path).append("/").append(name).toString() : name;
            r.set("COMMENT", conn.database.comments.getComment(conn, "DIRECTORY", s));
        }
        this.resDataType = 9001;
        return rs;
    }

}
