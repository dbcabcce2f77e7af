/*
 * LogSink that prints a level tag, the message and, on the next line, DateUtil.now(). Errors go to
 * standard error; the other levels go to standard output.
 */
package com.hg.util;

/**
 * 控制台日志器
 */

public class ConsoleLogger implements LogSink{
  public void debug(String msg){
    System.out.println("[DEBUG]"+msg+"\n"+DateUtil.now());
  }
  public void error(String msg){
    System.err.println("[ERROR]"+msg+"\n"+DateUtil.now());
  }
  public void info(String msg){
    System.out.println("[INFO]"+msg+"\n"+DateUtil.now());
  }
  public void warn(String msg){
    System.out.println("[WARN]"+msg+"\n"+DateUtil.now());
  }
}
