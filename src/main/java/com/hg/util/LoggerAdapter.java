/*
 * Routes LogSink calls to the JDK root logger: info at INFO, the other three at WARNING.
 */
package com.hg.util;

import java.util.logging.Logger;

public class LoggerAdapter implements LogSink {
	
  private Logger logger = Logger.getLogger(""); 
  
  public void debug(String x) {
  	logger.warning(x);
  }
  
  public void error(String x) {
  	logger.warning(x);
  }
  
  public void info(String x) {
  	logger.info(x);
  }
  
  public void warn(String x) {
  	logger.warning(x);
  }	

}
