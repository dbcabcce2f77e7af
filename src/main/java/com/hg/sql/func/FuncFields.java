/*
 * Describes the columns of a row set or a single row. calculate takes the field list from the
 * argument and returns a new two-column row set with one row per field. Each row holds the field's
 * name and its type as text from DbTypes.getTypeStr.
 */
package com.hg.sql.func;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 返回一个结果集或行的字段集.  
 * 函述原型: FIELDS(rowset)  
 * 参数说明: rowset:结果集或行  
 * 返回值: 二维表结果集  
 */
public class FuncFields extends Function {

    public FuncFields() {
        this.maxParam = 1;
        this.maxParam = 1;
        defParams.add(new DefParam("ROWSET", 9001));
        this.resDataType = 9001;
    }

    public Object calculate(HashMap map) throws HgException {
        Object obj = map.get("ROWSET");

        ArrayList fields = null;
        // Anything other than a RowSet or a Row, including null, is rejected with the same
        // fields.1 message.
        if (obj != null) {
            if (obj instanceof RowSet) {
                fields = ((RowSet)obj).cloneFields();
            } else if (obj instanceof Row) {
                fields = ((Row)obj).cloneFields();
            } else {
                throw new HgException(Messages.getMessage("fields.1"));
            }
        } else {
            throw new HgException(Messages.getMessage("fields.1"));
        }

        ArrayList rsFields = new ArrayList();
        rsFields.add(new Field("NAME"));
        rsFields.add(new Field("TYPE"));
        RowSet rs = new RowSet(rsFields);
        // A source with three columns yields three rows in the source's column order. A source
        // with no columns yields an empty row set.
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field)fields.get(i);
            Row r = rs.add();
            r.set("NAME", f.name);
            r.set("TYPE", DbTypes.getTypeStr(f.type));
        }
        return rs;
    }

}
