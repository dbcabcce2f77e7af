/*
 * Wraps one stored procedure definition, choosing at construction between an SQL-backed
 * FunctionCall and a Java class loaded by name, then routes getParams, getResultType and invoke to
 * whichever one the kind selected; a kind of "SQL" picks the first, any other kind the second.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;

public class ProcedureDef {
    public Schema schema;
    public String fullName;
    public String name;
    public String kind;
    
    public JavaProcedure javaProcedure;
    public FunctionCall sqlProcedure;
    public ProcedureDef(Schema schema, ProcedureDef2 x, ArrayList params) {
        this.schema = schema;
        if (x != null) {
            this.fullName = x.schemaName + "." + x.name;
            this.name = x.name;
            this.kind = x.kind;
            if (x.kind.equals("SQL")) {
                // A failure here is logged, not thrown, so the object is still built with
                // sqlProcedure left null.
                try {
                    this.sqlProcedure = 
                        new FunctionCall(x.implementation, fullName);
                    sqlProcedure.params = params;
                    sqlProcedure.returnType = x.returnType;
                } catch (HgException ex) {
                    Log.error(Messages.format("proc.1", new String[] { x.name, ex.getStackTraceMsg() }));
                }
            } else {
                // Java过程
                try {
                    // The implementation string is taken as a class name and instantiated through
                    // its no-argument constructor; any failure is logged and leaves javaProcedure
                    // null.
                    Class c = Class.forName(x.implementation);
                    this.javaProcedure = (JavaProcedure)c.newInstance();
                    javaProcedure.name = x.name;
                    javaProcedure.resType = x.returnType;
                    javaProcedure.params = params;
                } catch (Exception ex) {
                    Log.error(Messages.format("proc.2", new String[] { x.name, x.implementation, ex.getMessage() }));
                }                
            }
        }
    }
    public Statement2 getStatement() {
        if (kind.equals("SQL")) {
            return sqlProcedure.getStatement();
        } else {
            // Java procedures supply no statement, so callers get null for them.
            return null;
        }
    }
    public ArrayList getParams() {
        if (kind.equals("SQL")) {
            return sqlProcedure.params;
        } else {
            return javaProcedure.params;
        }
    }
    public int getResultType() {
        if (kind.equals("SQL")) {
            return sqlProcedure.returnType;
        } else {
            return javaProcedure.resType;
        }        
    }
    public Object invoke(SqlConnection sc, HashMap args, Object obj) throws HgException {
        if (kind.equals("SQL")) {
            return sqlProcedure.invoke(sc, args, obj);
        } else {
            try {
                // data is set before eval on every call, and any exception from the Java side,
                // checked or not, comes back wrapped in an HgException.
                javaProcedure.data = obj;
                return javaProcedure.eval(new DbConn(sc), args);
            } catch (Exception ex) {
                throw new HgException(ex);
            }
        }
    }
}
