/*
 * Copies a LOB's stored content to a target id and returns that id. When no target is given,
 * LobStore creates a new id.
 */
package com.hg.sql.func;

import com.hg.sql.BlobValue;
import com.hg.sql.DefParam;
import com.hg.sql.LobStore;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.io.File;
import java.util.HashMap;

/**
 * 复制一个CLOB ID为一个新的CLOB ID<br>
 * 例如 LOBCOPY(clobid, [tarId])
 * 参数1为源clobid，参数2为目标clobid，省略时生成新的clobid，返回目标clobid
 * 
 */
@SuppressWarnings("unchecked")
public class FuncLobCopy extends Function {
    public FuncLobCopy() {
        minParam = 1;
        maxParam = 2;
        defParams.add(new DefParam("id", 12));
        defParams.add(new DefParam("tarId", 12));
    }

    protected Object calculate(HashMap arg) throws HgException {
        String id = MapUtil.getString(arg, "id", "");
        if (id.length() == 0) {
            // Only the source id is required. An empty source id fails with the lobcopy.1 message.
            throw new HgException(Messages.getString("lobcopy.1"));
        } else {
            String tarId = MapUtil.getString(arg, "tarId", "");
            if (tarId.length() == 0) {
                tarId = LobStore.newLobId();
            }
            // The source's storage path is checked on disk. If it is absent, the code instead
            // tries to delete the target's storage path.
            if (new File(new BlobValue(id).getDirectory()).exists()) {
                FileUtil.copyFile(new BlobValue(id).getDirectory(), new BlobValue(tarId).getDirectory());
            } else {
                new File(new BlobValue(tarId).getDirectory()).delete();
            }
            // The target id is returned in both branches, including one freshly created above.
            return tarId;
        }
    }
}
