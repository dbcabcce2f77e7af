package com.hg.util;

import org.apache.log4j.Logger;

/**
 * Sends each level to the same level of the log4j root logger. Log creates it only after log4j has
 * been configured.
 */
public class Log4jLogger implements LogSink {

  /**
   * The root logger is looked up when the sink is constructed.
   */
  private Logger logger = Logger.getRootLogger();

  public void debug(String x) {
  	logger.debug(x);
  }

  public void error(String x) {
  	logger.error(x);
  }

  public void info(String x) {
  	logger.info(x);
  }

  public void warn(String x) {
  	logger.warn(x);
  }

}
