/*
 * Runs a script as a trigger. The script is parsed once into a private Session, and each hook sets
 * the TYPE, NEW and OLD session variables before executing that session on the connection's inner
 * connection. The same Session and its variables persist from one call to the next.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.util.HgException;

public class ScriptTrigger extends Trigger
{
  private Session session;

  public ScriptTrigger(String script, String name) throws HgException
  {
    this.name = name;
    session = new Session(null);
    session.description = new StringBuffer("触发器:").append(name).toString();
    // Parsing here means script errors surface as HgException when the trigger is built, not when
    // it fires.
    session.statements = ArgSplitter.parse(session,script);
  }

  public void beforeInsert(DbConn conn,Row data) throws Exception
  {
    session.variables.put("TYPE","BEFORE_INSERT");
    session.variables.put("NEW",data);
    // OLD is removed because the shared session may still hold the previous update's old row.
    session.variables.remove("OLD");
    session.execute(conn.connection);
  }

  public void afterInsert(DbConn conn,Row data) throws Exception
  {
    session.variables.put("TYPE","AFTER_INSERT");
    session.variables.put("NEW",data);
    session.variables.remove("OLD");
    session.execute(conn.connection);
  }

  public void beforeDelete(DbConn conn,Row data) throws Exception
  {
    session.variables.put("TYPE","BEFORE_DELETE");
    // Delete hooks expose the deleted row under NEW, not under OLD.
    session.variables.put("NEW",data);
    session.variables.remove("OLD");
    session.execute(conn.connection);
  }

  public void afterDelete(DbConn conn,Row data) throws Exception
  {
    session.variables.put("TYPE","AFTER_DELETE");
    session.variables.put("NEW",data);
    session.variables.remove("OLD");
    session.execute(conn.connection);
  }

  public void beforeUpdate(DbConn conn,Row oldData,Row newData) throws Exception
  {
    session.variables.put("TYPE","BEFORE_UPDATE");
    session.variables.put("NEW",newData);
    session.variables.put("OLD",oldData);
    session.execute(conn.connection);
  }

  public void afterUpdate(DbConn conn,Row oldData,Row newData) throws Exception
  {
    session.variables.put("TYPE","AFTER_UPDATE");
    session.variables.put("NEW",newData);
    session.variables.put("OLD",oldData);
    session.execute(conn.connection);
  }
}
