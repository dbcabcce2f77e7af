/*
 * Implements the SQL txtread function. It reads text from FileUtils(url).openStream() and decodes
 * it with charset when given, or with the platform default otherwise. It returns a row set with a
 * single VARCHAR column TXT and one row for each line, with line endings removed by readLine.
 * Errors are wrapped in an HgException, and the reader is closed in finally.
 */
package com.hg.sql.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DefParam;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * txtread文本文件读取，用法：<br>
 * <code>SELECT * FROM txtread(url, charset)</code>
 */
public class FuncTxtRead extends Function {
	public FuncTxtRead() {
		minParam = 1;
		maxParam = 2;
		
		defParams.add(new DefParam("url", Types.VARCHAR));
		defParams.add(new DefParam("charset", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String url = MapUtil.getString(params, "url", "");
		String charset = MapUtil.getString(params, "charset", "");
		FileUtils fu = new FileUtils(url);

		BufferedReader in = null;
		try {
			// An empty charset argument selects the platform default decoding.
			if( charset.length() > 0 ) {
				in = new BufferedReader(new InputStreamReader(fu.openStream(), charset));
			} else {
				in = new BufferedReader(new InputStreamReader(fu.openStream()));
			}
			
			ArrayList fields = new ArrayList();
			fields.add(new Field("TXT", Types.VARCHAR));
			RowSet txt = new RowSet(fields);

			String txtLine = "";
			while( (txtLine = in.readLine()) != null ) {
				Row row = txt.add();
				// Index 0 is the only field, TXT.
				row.set(0, txtLine);
			}
			
			resDataType = 9001;
			return txt;
		} catch(Exception e) {
			throw new HgException(e);
		} finally {
			// A failure while closing is swallowed, so it cannot replace the returned row set or
			// the exception already being thrown.
			if( in != null ) {
				try {
					in.close();
				} catch(Exception e) {
				}
			}
		}
	}
}
