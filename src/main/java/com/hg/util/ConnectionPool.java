package com.hg.util;

import java.util.ArrayList;

/**
 * Pool of JDBC connections for one Record of dbPool.xml. The Record fields are used as: name the
 * pool name, title the driver, path the url, author the user, version the password, flags the
 * minimum and index the maximum connection count (0 means no maximum).
 * <p>Each physical connection is handed out wrapped in a PooledConnection. Closing the wrapper
 * only marks it returned, so getConnection looks for a wrapper that is no longer open before
 * opening a new connection.
 */
public class ConnectionPool {

   private Record record;

   /** One ExpiringValue per physical connection; its value is the PooledConnection. */
   private ArrayList entries = new ArrayList();

   public ConnectionPool(Record record)
   {
      this.record = record;
   }

   public synchronized PooledConnection getConnection() throws HgException
   {
      // The first returned wrapper in list order is reused, so older connections are handed out
      // first.
      for (int i = 0; i < entries.size(); i++)
      {
         ExpiringValue entry = (ExpiringValue)entries.get(i);
         PooledConnection conn = (PooledConnection)entry.value;

         if (!conn.isOpen())
         {
            // All under the pool lock, so two callers never take the same wrapper.
            conn.setOpen(true);
            // The idle time of a connection counts from its last hand-out.
            entry.touch();
            return conn;
         }
      }

      // The limit counts every physical connection, in use or idle, e.g. index 5 with 5 entries in
      // use throws.
      if ((record.index > 0) && (entries.size() >= record.index))
         throw new HgException("连接池" + record.name + "的连接数已达上限" + record.index);

      // Connecting happens while the pool lock is held, so other callers wait for it.
      PooledConnection conn = new PooledConnection(
            DbConnector.connect(record.title, record.path, record.author, record.version));
      // Added only after connect succeeds; a failed connect leaves the count unchanged.
      entries.add(newEntry(conn));

      return conn;
   }

   /**
    * Closes idle connections that have not been handed out for the ExpiringValue timeout (30
    * minutes), as long as more than the minimum count remain. Connections in use are never
    * touched.
    */
   public synchronized void removeExcessIdle()
   {
      // Walks from the end so removing index i doesn't shift entries still to visit, and stops
      // once only flags connections remain.
      for (int i = entries.size() - 1; (i >= 0) && (entries.size() > record.flags); i--)
      {
         ExpiringValue entry = (ExpiringValue)entries.get(i);

         // A handed-out connection is kept however long it has been out.
         if (!((PooledConnection)entry.value).isOpen() && entry.isExpired())
         {
            entries.remove(i);
            release(entry);
         }
      }
   }

   /**
    * Closes every physical connection, including those still handed out.
    */
   public synchronized void closeAll()
   {
      for (int i = 0; i < entries.size(); i++)
         release((ExpiringValue)entries.get(i));

      entries.clear();
   }

   private static ExpiringValue newEntry(PooledConnection conn)
   {
      return new ExpiringValue(conn) {
         // Closes the physical connection, not the wrapper, whose close only marks it returned.
         public void release() throws Exception
         {
            ((PooledConnection)value).getDelegate().close();
         }
      };
   }

   /**
    * Errors are logged so one failing close doesn't stop the rest.
    */
   private void release(ExpiringValue entry)
   {
      try {
         entry.release();
      } catch (Exception e)
      {
         Log.error("关闭连接池" + record.name + "的连接错误:" + HgException.getStackMsg(e));
      }
   }

}
