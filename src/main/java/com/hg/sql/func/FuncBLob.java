package com.hg.sql.func;

import com.hg.sql.BlobValue;
import com.hg.sql.DefParam;
import com.hg.sql.LobStore;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * 创建新的大对象，如果给定参数，则向其写入
例:BLOB() 
    BLOB('')
    BLOB('12345')

 */
public class FuncBLob extends Function {
    /**
     * The value argument is optional. Without it, or with an empty string, an empty lob is
     * created.
     */
    public FuncBLob() {
        this.minParam = 0;
        this.maxParam = 1;
        this.defParams.add(new DefParam("value", 12));
    }

    protected Object calculate(HashMap params) throws HgException {
        // Each call allocates a new lob id, and the function returns that lob's id.
        BlobValue lob = new BlobValue(LobStore.newLobId());
        String value = MapUtil.getString(params, "value", "");
        if (value.length() > 0) {
            lob.write(value);
        }
        return lob.lobName;
    }
}
