/*
 * Implements the SQL translate function. Each character of str found in str1 becomes the character
 * at the same position in str2. A character whose position in str1 is past the end of str2 is
 * deleted, and other characters are copied unchanged. An empty str2 returns str untouched.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * translate字符转换，用法：<br>
 * <code>SELECT translate(str, str1, str2) from ...</code>
 */
public class FuncTranslate extends Function {
	public FuncTranslate() {
		minParam = 2;
		maxParam = 3;
		
		defParams.add(new DefParam("str", Types.VARCHAR));
		defParams.add(new DefParam("str1", Types.VARCHAR));
		defParams.add(new DefParam("str2", Types.VARCHAR));
	}
	
	public Object calculate(HashMap params) throws HgException {
		String str = MapUtil.getString(params, "str", "");
		String str1 = MapUtil.getString(params, "str1", "");
		String str2 = MapUtil.getString(params, "str2", "");
		resDataType = Types.VARCHAR;

		if( str2.length() > 0 ) {
			StringBuffer buf = new StringBuffer();
			for(int i=0; i<str.length(); i++) {
				char c = str.charAt(i);
				boolean matched = false;
				for(int j=0; j<str1.length(); j++) {
					// With duplicate characters in str1, the first occurrence wins. Example:
					// translate("abc", "ab", "x") maps a to x, deletes b and keeps c, giving "xc".
					if( c == str1.charAt(j) ) {
						if( j < str2.length() ) buf.append(str2.charAt(j));
						matched = true;
						break;
					}
				}
				if( ! matched ) buf.append(c);
			}
			return buf.toString();
		} else {
			return str;
		}
	}
}
