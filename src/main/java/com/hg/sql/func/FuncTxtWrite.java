/*
 * Writes a row set through the stream FileUtils opens for url, one line per row holding that row's
 * first column, and returns the row count as a Long. An optional charset selects the encoding.
 */
package com.hg.sql.func;

import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.FileUtils;
import com.hg.util.ValueConverter;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;

public class FuncTxtWrite extends Function {
    public FuncTxtWrite() {
        minParam = 2;
        maxParam = 3;
        defParams.add(new DefParam("url", 12));
        defParams.add(new DefParam("rowset", 9001));
        defParams.add(new DefParam("charset", 12));
    }

    protected Object calculate(HashMap map) throws HgException {
        String url = MapUtil.getString(map, "url", "");
        RowSet rows = ValueConverter.convert(MapUtil.getValue(map, "rowset", ""));
        String charset = MapUtil.getString(map, "charset", "");
        PrintWriter out;
        FileUtils file = new FileUtils(url);
        try {
            // Without a charset argument the OutputStreamWriter uses the platform default
            // encoding.
            if (charset.length() > 0) {
                out = new PrintWriter(new OutputStreamWriter(file.openOutputStream(), charset));
            } else {
                out = new PrintWriter(new OutputStreamWriter(file.openOutputStream()));
            }
            // writes the first column of each row as one line
            for (int i = 0; i < rows.size(); i++) {
                out.println(rows.getCellValue(i, 0));
            }
            // Closing flushes the PrintWriter's buffered text to the stream.
            out.close();
            resDataType = -5;
            return new Long(rows.size());
        } catch (Exception e) {
            // Any failure, including an unsupported charset name, is rethrown as HgException.
            throw new HgException(e);
        }
    }
}
