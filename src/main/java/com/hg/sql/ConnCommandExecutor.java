/*
 * Runs a batch of database-management commands against a DatabaseManager. The text is split into
 * statements, and each one is parsed, prepared and then dispatched by its kind. Only CREATE and
 * DROP on DATABASE objects, ALTER (handed to an overridable hook) and SELECT are accepted; any
 * other kind throws. Statements run in order, so a failure stops the rest while the earlier ones
 * stay applied.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.Messages;

public class ConnCommandExecutor extends SqlConnection{

  protected DatabaseManager manager;
  public ConnCommandExecutor(){
  }
  public ConnCommandExecutor(DatabaseManager manager){
    this.manager = manager;
    // The context gets one new DirectoryTree shared by all three of its directory fields, and the
    // session is a user built from three empty strings.
    database = new SqlContext();
    database.directory = database.directories = database.directoryManager = new DirectoryTree();
    session = new User("","","");
  }

  public void execute(String statements) throws HgException{

    String[] sql = ArgSplitter.splitStatements(statements);
    // CREATE/DROP/ALTER DATABASE report an empty result
    this.result = "";
    for(int i = 0;i < sql.length;i++){
      // 解析命令
      SqlStatement stmt = new SqlStatement(null,sql[i]);

      stmt.prepare();

      if(stmt.kind == SqlStatement.KIND_CREATE){
        CreateStatement stmt2 = (CreateStatement)stmt.subStatement;
        if(stmt2.objectType.equals("DATABASE")){
          // 如果create or replace
          if(stmt2.orReplace){
            try{
              // Any failure of this drop is swallowed so that the create below still runs.
              manager.dropDatabase(stmt2.databaseName,false);
            }catch(Exception ex){
            }
          }
          manager.createDatabase(stmt2.databaseName,stmt2.options);
        }else{
          throw new HgException(Messages.format("mgrconn.1",stmt2.objectType));
        }
      }else if(stmt.kind == SqlStatement.KIND_DROP){
        DropStatement stmt2 = (DropStatement)stmt.subStatement;
        if(stmt2.objectType.equals("DATABASE")){
          manager.dropDatabase(stmt2.databaseName,stmt2.fully);
        }else{
          throw new HgException(Messages.format("mgrconn.1",stmt2.objectType));
        }
      }else if(stmt.kind == SqlStatement.KIND_ALTER){
        AlterStatement stmt2 = (AlterStatement)stmt.subStatement;
        handleOther(stmt2);
      }else if(stmt.kind == SqlStatement.KIND_SELECT){
        SelectStatement stmt2 = (SelectStatement)stmt.subStatement;
        stmt2.execute(this);
        this.result = stmt2.result;
        // Each SELECT overwrites result, so with several SELECTs only the last one's result
        // remains. resultCode is never reset by this method, so a batch with no SELECT leaves it
        // as it was.
        resultCode = 9001;
      }else{
        throw new HgException(Messages.getMessage("mgrconn.2"));
      }
    }
  }

  /**
   * Hook for ALTER statements. Here it does nothing, so ALTER is accepted without effect unless a
   * subclass overrides it.
   */
  protected void handleOther(AlterStatement stmt) throws HgException{
  }
}
