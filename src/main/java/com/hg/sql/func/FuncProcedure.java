package com.hg.sql.func;

import com.hg.sql.ProcedureDef;
import com.hg.sql.Statement2;
import com.hg.util.HgException;

import java.util.HashMap;

/**
 * 存储过程调用: the arguments are bound to the procedure's parameters by position and the
 * procedure runs on the data the call is evaluated on.
 */
public class FuncProcedure extends Function {
    private ProcedureDef procDef;

    public FuncProcedure(ProcedureDef procDef) {
        this.procDef = procDef;
        this.name = procDef.fullName;
        // Parameter definitions and result type come from the procedure, so argument binding
        // follows its declaration.
        this.defParams = procDef.getParams();
        this.resDataType = procDef.getResultType();
    }

    /**
     * The procedure body (SQL procedures only), null for Java procedures.
     */
    public Statement2 getContextExpression() {
        return procDef.getStatement();
    }

    protected Object calculate(HashMap map) throws HgException {
        // map holds the bound arguments; data is passed on as the call received it.
        return procDef.invoke(conn, map, data);
    }
}
