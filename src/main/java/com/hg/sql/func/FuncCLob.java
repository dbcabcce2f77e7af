package com.hg.sql.func;

import com.hg.sql.ClobValue;
import com.hg.sql.DefParam;
import com.hg.sql.LobStore;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 创建新的大文本对象，如果给定参数，则向其写入
例:CLOB() 
    CLOB('')
    CLOB('12345')

 */
public class FuncCLob extends Function {
    /**
     * The value argument is optional. Without it, or with an empty string, an empty text lob is
     * created.
     */
    public FuncCLob() {
        this.minParam = 0;
        this.maxParam = 1;
        this.defParams.add(new DefParam("value", 12));
    }

    protected Object calculate(HashMap params) throws HgException {
        // Each call allocates a new lob id, and the function returns that lob's id.
        ClobValue lob = new ClobValue(LobStore.newLobId());
        String value = MapUtil.getString(params, "value", "");
        if (value.length() > 0) {
            lob.write(value);
        }
        return lob.lobName;
    }
}
