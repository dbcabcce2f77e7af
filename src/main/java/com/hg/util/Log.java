/*
 * Filters messages by a level threshold and forwards them to a LogSink backend through a static
 * facade. The static initializer picks the java.util.logging adapter, falling back to console
 * output, and registers a LogMessageSink listener. configure can set the threshold from
 * sys.logLevel and switch to log4j by reflection, returning to the initial backend if that fails.
 * Levels run from DEBUG 0 to OFF 4, and a message passes when the threshold is at or below its
 * level, so OFF blocks everything.
 */
package com.hg.util;

import java.lang.reflect.Method;
import java.util.Properties;

public class Log {

   public static final int LEVEL_OFF = 4;
   
   public static final int LEVEL_ERROR = 3;
   
   public static final int LEVEL_WARN = 2;
   
   public static final int LEVEL_INFO = 1;
   
   public static final int LEVEL_DEBUG = 0;
   
   
   private static int logLevel = LEVEL_INFO;
   
   public static LogSink logger;
   
   static {
      initLogger();
      ListenerRegistry.getInstance().addListener(new LogMessageSink());
   }
       
   private static void initLogger()
   {
      try {
         Class.forName("java.util.logging.Logger");
         logger = new LoggerAdapter();
      } catch (Exception e)
      {  
    	  
         logger = new ConsoleLogger();
      }
      
   }
   
   public static void configure(Properties prop) {
	   
	    try {
	      
	    	
	    	// An unrecognised sys.logLevel value leaves the current threshold unchanged.
	    	if (prop.containsKey("sys.logLevel")) {
	    		
	    		String ll = prop.getProperty("sys.logLevel");
	    		
    		    if (ll.equalsIgnoreCase("error"))
    		       logLevel = LEVEL_ERROR;
    		    else if (ll.equalsIgnoreCase("debug"))
     		       logLevel = LEVEL_DEBUG;
    		    else if (ll.equalsIgnoreCase("warn"))
     		       logLevel = LEVEL_WARN;
    		    else if (ll.equalsIgnoreCase("info"))
     		       logLevel = LEVEL_INFO;
    		    else if (ll.equalsIgnoreCase("off"))  
    		    	logLevel = LEVEL_OFF;
	    	}
	    	
	        java.lang.Class clazz = Class.forName("org.apache.log4j.PropertyConfigurator");
	        
	        Object obj = clazz.newInstance();
	        
	        Method method = clazz.getMethod("configure", new Class[]{Properties.class});
	        
	        String key = "log4j.appender.A1.File";
	        
	        if (prop.containsKey(key)) {
	        	
	        	// Rewrites the caller's Properties in place, so log4j receives the file path
	        	// resolved through SysMgr.getRealPath.
	        	prop.put(key, SysMgr.getRealPath(prop.getProperty(key)));
	        	
	        }
	        
	        method.invoke(obj, new Object[]{prop}); 
	        
	        logger = new Log4jLogger();
	        
	     } catch (Exception e)
	     {
	    	 
	         // Any level already set above stays in effect after this fallback.
	         initLogger();   
	     }

	}
   
	public static void debug(String msg) {
		
		if (logLevel <= LEVEL_DEBUG) logger.debug(msg);
		
	}
   
	
	public static void error(String msg) {
	
		if (logLevel <= LEVEL_ERROR) logger.error(msg);
		
	}
	
	
	public static void info(String msg) {
		
		if (logLevel <= LEVEL_INFO) logger.info(msg);
		
	}
	
	
	public static void log(String msg) {
		
		info(msg);
		
	}
	
	
	public static void warn(String msg) {
		
		if (logLevel <= LEVEL_WARN) logger.warn(msg);
		
	}

}
