/*
 * URL-encodes the str argument with URLEncoder, using the charset argument or the UTF-8 default
 * given to MapUtil.
 */
package com.hg.sql.func;

import com.hg.sql.DefParam;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class FuncUrlEncode extends Function {
    public FuncUrlEncode() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("str", 12));
        defParams.add(new DefParam("charset", 12));
    }

    protected Object calculate(HashMap map) throws HgException {
        try {
            return URLEncoder.encode(MapUtil.getString(map, "str", ""), MapUtil.getString(map, "charset", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return MapUtil.getString(map, "str", "");
        }
    }
}
