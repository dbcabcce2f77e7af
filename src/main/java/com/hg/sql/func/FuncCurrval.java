/*
 * Returns the current value of the sequence named by the optional argument, which defaults to
 * SYS.ID and is upper-cased. A name with an @ after its first character is passed to the
 * virtual-db JDBC connection after a privilege check. Other names are split into schema and name
 * at the first dot, looked up on the connection and checked for EXECUTE_SEQUENCE before reading.
 */
package com.hg.sql.func;

import com.hg.sql.ArgSplitter;
import com.hg.sql.DefParam;
import com.hg.sql.SequenceDef;
import com.hg.sql.SqlPrivileges;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.util.HashMap;


public class FuncCurrval extends Function {

    public FuncCurrval() {
        minParam = 0;
        maxParam = 1;
        defParams.add(new DefParam("SEQ", 12));
    }

    protected Object calculate(HashMap row) throws HgException {
        resDataType = 12;
        String seqId = MapUtil.getString(row, "SEQ", "SYS.ID").toUpperCase();
        String seqSchema = "";
        // indexOf must be above zero, so a name starting with @ takes the local path.
        if (seqId.indexOf('@') > 0) {
          SqlPrivileges.checkSequencePrivilege(conn, "EXECUTE_SEQUENCE",
                                               ArgSplitter.schemaPart(seqId),
                                               ArgSplitter.namePart(seqId));
          return com.hg.virtualdb.JdbcConnection.currentValue(conn, seqId);
        }
        if (seqId.indexOf(".") >= 0) {
          seqSchema = seqId.substring(0, seqId.indexOf("."));
          seqId = seqId.substring(seqId.indexOf(".") + 1);
        }
        // A name that is empty after the dot, such as "S.", skips the lookup and raises the seq.1
        // error.
        if (seqId.length() > 0) {
          SequenceDef sDef = conn.getSequence(seqSchema, seqId);
          SqlPrivileges.checkSequencePrivilege(conn, "EXECUTE_SEQUENCE",
                                               sDef.schema.name, sDef.name);
          return sDef.currentValue();
        }
        throw new HgException(Messages.getMessage("seq.1"));
    }
}
