package com.hg.util;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens JDBC connections. While provider is set (the designer sets it when a project is loaded),
 * every connection is obtained from it instead of DriverManager.
 */
public class DbConnector {

   /**
    * Shared by the whole process; every later connect sees the current value.
    */
   public static ConnectionProvider provider;

   public static Connection connect(String driver, String url, String user, String password) throws HgException
   {
      try {
         if (provider != null)
            return provider.connect(driver, url, user, password);

         // Loading the driver class registers older JDBC drivers with DriverManager.
         Class.forName(driver);
         return DriverManager.getConnection(url, user, password);
      } catch (HgException e) {
         // An HgException from the provider is rethrown as is, not wrapped again.
         throw e;
      } catch (Exception e) {
         throw new HgException(e);
      }
   }

}
