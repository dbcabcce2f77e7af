/*
 * Implements the SQL substrb function, which works like substr but counts positions and lengths in
 * bytes. It takes the bytes from getBytes in the platform default charset and builds the result
 * with new String using that same charset.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * substrb取文本从第n个字节开始，可选共m个字节，用法：<br>
 * <code>SELECT substrb(str, n, m) from ...</code>
 */
public class FuncSubstrB extends Function {
	public FuncSubstrB() {
		minParam = 2;
		maxParam = 3;
		
		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("start", Types.BIGINT));
		defParams.add(new DefParam("count", Types.BIGINT));
	}
	
	protected Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		int start = MapUtil.getInt(params, "start", 0);
		int count = MapUtil.getInt(params, "count", -1);
		byte[] data = str.getBytes();

		// A negative start counts back from the end of the byte array, and a start still below 1
		// is clamped to 1, the same rule as substr.
		if( start < 0 ) start = data.length + start + 1;
		if( start <= 0 ) start = 1;
		resDataType = Types.VARCHAR;
		
		// buf starts out empty, so a start past the last byte falls through and returns "".
		byte[] buf = new byte[0];
		if( count >= 0 ) {
			if( data.length > start - 1 ) {
				// Example: with 10 bytes, start 3 and count 4, 10 > 6, so bytes 2 to 5 are copied.
				// When count reaches the end, the else branch copies data.length - start + 1
				// bytes, which is the rest.
				if( data.length > start - 1 + count ) {
					buf = new byte[count];
					System.arraycopy(data, start - 1, buf, 0, buf.length);
				} else {
					buf = new byte[data.length - start + 1];
					System.arraycopy(data, start - 1, buf, 0, buf.length);
				}
			}
		} else {
			if( data.length > start - 1 ) {
				buf = new byte[data.length - start + 1];
				System.arraycopy(data, start - 1, buf, 0, buf.length);
			}
		}
		return new String(buf);
	}
}
