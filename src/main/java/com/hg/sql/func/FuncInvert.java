/*
 * Transposes a row set: every source column becomes an output row and every source row becomes an
 * output column, with all values converted to text. Without withname the output columns are named
 * F1, F2 and so on. With withname the first source column supplies the column names and is not
 * copied as data. An argument that is not a RowSet gives an empty row set.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 行列置换  
 * 函述原型: INVERT(rowset[,withname])  
 * 参数说明:   
 * rowset:表  
 * withname:是否用第一列作为名称  
 * 返回值: 一个二维结果集的转置版  
 */
public class FuncInvert extends Function {

    public FuncInvert() {
        minParam = 1;
        defParams.add(new DefParam("rowset", 9001));
        defParams.add(new DefParam("withname", Types.BOOLEAN));
    }

    protected Object calculate(HashMap map) throws HgException {
        this.resDataType = 9001;
        boolean useName = MapUtil.getBoolean(map, "withname", false);
        if (map.get("rowset") instanceof RowSet) {
            RowSet rs = (RowSet)map.get("rowset");
            RowSet oRs;
            if (!useName) {
                ArrayList fields = new ArrayList();
                // There is one output column per source row, so a three-row source gives columns
                // F1, F2 and F3.
                for (int i = 0; i < rs.size(); i++) {
                    fields.add(new Field("F" + (i + 1), Types.VARCHAR));
                }
                oRs = new RowSet(fields);
                for (int i = 0; i < rs.fieldSize(); i++) {
                    Row orow = oRs.add();
                    for (int j = 0; j < rs.size(); j++) {
                        // The indices are swapped between the output cell and the source lookup,
                        // which is what turns rows into columns.
                        orow.set(j, ValueConverter.toText(rs.getCellValue(j, i)));
                    }
                }
                return oRs;
            } else {
                ArrayList fields = new ArrayList();
                if (rs.size() > 0) {
                    for (int i = 0; i < rs.size(); i++) {
                        Object name = rs.getCellValue(i, 0);
                        // Column names are the upper-cased values of the first column. A null
                        // value falls back to F plus the row's 1-based number.
                        fields.add(new Field(name == null ? "F" + (i + 1) : name.toString().toUpperCase(), Types.VARCHAR));
                    }
                }
                oRs = new RowSet(fields);
                // Starting at column 1 skips the name column, so a source with four columns yields
                // three output rows.
                for (int i = 1; i < rs.fieldSize(); i++) {
                    Row orow = oRs.add();
                    for (int j = 0; j < rs.size(); j++) {
                        orow.set(j, ValueConverter.toText(rs.getCellValue(j, i)));
                    }
                }
                return oRs;
            }
        }
        return new RowSet();
    }

}
