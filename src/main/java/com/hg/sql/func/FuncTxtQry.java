/*
 * Implements the SQL txtqry function. It reads text from FileUtils(url).openStream(), using
 * charset when one is given, and cuts it into records on rowSep (default newline) and into columns
 * on colSep (default comma). The first record fixes the columns: buildRowSet creates untyped
 * fields F1 to Fk from it, and fillRow appends every record, that one included, as a row. Any
 * exception is rethrown wrapped in an HgException.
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
 * txtqry文本文件查询，用法：<br>
 * <code>SELECT * FROM txtqry(url, rowSep, colSep, charset)</code>
 */
public class FuncTxtQry extends Function {
	public FuncTxtQry() {
		minParam = 1;
		maxParam = 4;
		
		defParams.add(new DefParam("url", Types.VARCHAR));
		defParams.add(new DefParam("rowSep", Types.VARCHAR));
		defParams.add(new DefParam("colSep", Types.VARCHAR));
		defParams.add(new DefParam("charset", Types.VARCHAR));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String url = MapUtil.getString(params, "url", "");
		String charset = MapUtil.getString(params, "charset", "");
		String rowSep = MapUtil.getString(params, "rowSep", "\n");
		String colSep = MapUtil.getString(params, "colSep", ",");
		RowSet rs = null;
		
		StringBuffer buf = new StringBuffer();
		try {
			InputStreamReader isr;
			if( charset.length() == 0 ) {
				isr = new InputStreamReader(new FileUtils(url).openStream());
			} else {
				isr = new InputStreamReader(new FileUtils(url).openStream(), charset);
			}

			BufferedReader in = new BufferedReader(isr);
			String line = "";
			while( (line = in.readLine()) != null ) {
				// readLine strips line endings, so "\n" is put back to let the default rowSep
				// match and a separator span lines. Text not yet followed by a separator
				// accumulates in buf across lines.
				String str = line + "\n";
				
				int index = str.indexOf(rowSep);
				while( index >= 0 ) {
					buf.append(str.substring(0, index));
					if( rs == null ) {
						rs = buildRowSet(buf, colSep);
					}
					fillRow(rs, buf, colSep);
					buf.setLength(0);
					str = str.substring(index+rowSep.length());
					// For an empty rowSep, indexOf returned 0, so the loop runs once and is then
					// stopped by forcing -1.
					index = rowSep.length() > 0 ? str.indexOf(rowSep) : -1;
				}
				buf.append(str);
			}
			// Trace: "a,b" then "c,d" each become a row, because the re-added newline ends each
			// record, and buf ends empty. Text left after the last separator loses its trailing
			// newline and becomes the final row.
			if( buf.length() > 0 && buf.charAt(buf.length() - 1) == '\n' ) {
				buf.setLength(buf.length() - 1);
			}
			if( buf.length() > 0 ) {
				if( rs == null ) {
					rs = buildRowSet(buf, colSep);
				}
				fillRow(rs, buf, colSep);
			}
			
			in.close();

			// rs is still null when the input held no records.
			return rs;
		} catch(Exception e) {
			throw new HgException("读取文本数据集错误", e);
		}
	}

	/**
	 * Splits buf at every occurrence of colSep, keeping empty pieces and always adding the piece
	 * after the last separator: "a,,b," gives "a", "", "b", "".
	 */
	private String[] splitBuffer(StringBuffer buf, String colSep) {
		ArrayList strs = new ArrayList();
		int beginIndex = 0;
		while( buf.indexOf(colSep, beginIndex) >= 0 ) {
			strs.add(buf.substring(beginIndex, buf.indexOf(colSep, beginIndex)));
			beginIndex = buf.indexOf(colSep, beginIndex) + colSep.length();
		}
		strs.add(buf.substring(beginIndex));
		
		String[] arr = new String[strs.size()];
		for(int i=0; i<arr.length; i++) {
			arr[i] = (String) strs.get(i);
		}
		
		return arr;
	}

	private void fillRow(RowSet rs, StringBuffer buf, String colSep) throws HgException {
		String[] strs = splitBuffer(buf, colSep);

		Row row = rs.add();
		// Records with more values than the first record are cut to its field count, and shorter
		// records leave their remaining fields unset.
		for(int j=0; j<strs.length && j<row.fieldSize(); j++) {
			row.set("F" + (j+1), strs[j]);
		}
	}

	private RowSet buildRowSet(StringBuffer buf, String colSep) {
		String[] strs = splitBuffer(buf, colSep);
		
		ArrayList fields = new ArrayList();
		for(int i=0; i<strs.length; i++) {
			fields.add(new Field("F" + (i+1)));
		}
		return new RowSet(fields);
	}
}
