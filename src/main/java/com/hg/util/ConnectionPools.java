/*
 * Keeps one process-wide registry of named ConnectionPool objects, plus a thread that trims idle
 * connections from them. getInstance lazily creates the single instance, which loads pool
 * definitions from the file named by sys.dbPool (default dbPool.xml) and starts the thread.
 * loadFromConfig and loadFromXml close and discard every existing pool before registering new ones
 * built from Record values. Callers get connections by pool name, and the synchronized pools map
 * is shared between them and the trimming thread.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConnectionPools extends Thread {

   
   /**
    * Set on the first getInstance call and reused afterwards.
    */
   private static ConnectionPools instance;
   
   public Map pools = Collections.synchronizedMap(new HashMap());
   
   public static ConnectionPools getInstance()
   {
      if (instance == null)  
         instance = new ConnectionPools( HgConfig.getConf("sys.dbPool", "dbPool.xml"));
      
      return instance;
   }
   
   private ConnectionPools(String filePath) {
      
	  // A load failure here is discarded, so the instance can start with no pools; errors only
	  // surface through init or direct loadFromConfig calls.
	  if ((filePath != null) && (filePath.length() > 0))
       try {
	      loadFromConfig(filePath);
       } catch (HgException e)
       {
    	   
       }
       
       
      // The first getInstance call therefore also starts the trimming loop in run.
      this.start();
   }
    
   public void closeAll() throws HgException
   {
     // Iterating a synchronized map's key set requires holding the map's lock. Each pool is closed
     // before the map is emptied.
     synchronized(pools) {
         
        Iterator it = pools.keySet().iterator();
        String key;
        
        while (it.hasNext())
        {
           key = (String)it.next();
           
           ((ConnectionPool)pools.get(key)).closeAll();
           
        }
        
        
           pools.clear();
           
    
     }
   
   }
   
   public void addPool(Record pool)
   {
      // A pool already registered under this name is replaced in the map; unlike removePool, this
      // does not close the replaced pool.
      pools.put(pool.name, new ConnectionPool(pool));   
   }
   
   public void removePool(String name)
   {
       ConnectionPool cp =  (ConnectionPool)pools.get(name);
       if (cp != null) {
          pools.remove(name);
          cp.closeAll();
          
       }
   }
   
   
   /**
    * An unknown pool name returns null rather than throwing.
    */
   public PooledConnection getConnection(String connName) throws HgException
   {
       if (pools.containsKey(connName))
       {
          return  ((ConnectionPool)pools.get(connName)).getConnection();
          
       } 
       else return null ;

   }
   
   // Every 5 minutes, trims idle connections in all pools
   public void run() 
   {
    
	  // The loop never exits. Because the sleep is inside the try, an exception in one pass is
	  // logged and the next pass starts at once, without waiting.
	  String k;
	   
      for (;;)
      {   
         try{   
            
            for (Iterator it = pools.keySet().iterator(); it.hasNext();)
            {
                k = (String)it.next(); 
                ((ConnectionPool)pools.get(k)).removeExcessIdle();
            }
               
            Thread.sleep(300000);
            
         
         } catch (Exception e)
         {
        	 
        	Log.error( HgException.getStackTraceMsg( e));
            
         }   
         
      }
      
   }
   
   /**
    * On a fresh process, getInstance has already loaded the file once, so this second load closes
    * those pools and rebuilds them.
    */
   public static void init()
   {
      try {
	      getInstance().loadFromConfig(HgConfig.getConf("sys.dbPool", "dbPool.xml"));
      } catch (HgException e)
      {
	    Log.error("初始化数据库连接池错误:" + e.getStackTraceMsg());
      } 
   }
   
   /**
    * Comma-separated pool names from the last loadFromConfig. loadFromXml does not update it.
    */
   private String poolNames = "";
   
   public void loadFromConfig(String fileName) throws HgException
   {
      closeAll();      
      
      ArrayList fields = new ArrayList();
      fields.add( new Field("NAME"));
      fields.add( new Field("DRIVER"));
      fields.add( new Field("URL"));
      fields.add( new Field("USER"));
      fields.add( new Field("PASSWORD"));
      fields.add( new Field("MAXCONN"));
      fields.add( new Field("MINCONN"));
      
      // Reads the file into rows with these seven columns; for two rows named main and report,
      // poolNames becomes "main,report".
      RowSet rs = XmlUtil.toRowSet(fileName, fields);
      StringBuffer sb = new StringBuffer();
      
      for (int i=0; i < rs.size(); i++)
      {
         Row row = rs.get(i);
         
         // Record takes MINCONN before MAXCONN, the reverse of the column order above.
         Record r = new Record(row.getString("NAME"), row.getString("DRIVER"), 
               row.getString("URL"), row.getString("USER"), row.getString("PASSWORD"), 
               row.getInt("MINCONN"), row.getInt("MAXCONN"));
  
         if (sb.length() > 0) sb.append(",");
         sb.append(r.name);
         
         addPool( r);
      }
  
      poolNames = sb.toString();
     
   }      
   

   /**
    * Each /data/table/row element supplies one pool, with column values in child elements. Any
    * error is logged rather than thrown, so pools added before the failure stay registered.
    */
   public void loadFromXml(InputStream is) throws HgException
   {
      closeAll();
      
      try {
         
         SAXReader reader = new SAXReader();
         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         Document dom = reader.read(is);   //document表示整个xml文档对象

         List list = dom.selectNodes("/data/table/row");
         for (int i=0; i < list.size(); i++)
         {
            Element ele = (Element)list.get(i);  //ele表示一个row对象
            
            Record p = new Record(ele.elementText("NAME"), ele.elementText("DRIVER"), 
                  ele.elementText("URL"), ele.elementText("USER"), ele.elementText("PASSWORD"),
                  ValueConverter.toInt(ele.elementText("MINCONN")), ValueConverter.toInt(ele.elementText("MAXCONN")));
            
           addPool(p);
         }
      } catch (Exception e)
      {
         Log.error("初始化连接池错误:" + HgException.getStackMsg( e));
      }   
   }

   public String getPoolNames() {
      return poolNames;
   }


}
