/*
 * A checked exception for the system, with helpers that turn any Throwable into text: either the
 * full printed stack trace or only the chain of messages.
 */
package com.hg.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 系统异常类. A wrapped cause lends its message when none is given.
 */
public class HgException extends Exception
{
  public HgException(String message)
  {
    super(message);
  }

  public HgException(Throwable cause)
  {
    // A cause without a message lends its toString, class name included.
    super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
  }

  public HgException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * 取本异常的堆栈信息
   */
  public String getStackTraceMsg()
  {
    return getStackTraceMsg(this);
  }

  /**
   * 取异常的堆栈信息
   */
  public static String getStackTraceMsg(Throwable e)
  {
    StringWriter out = new StringWriter();
    e.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  /**
   * 取异常及其起因的消息, 每条一行, 不含堆栈
   */
  public static String getStackMsg(Throwable e)
  {
    StringBuffer sb = new StringBuffer();
    String last = null;
    // Walks the cause chain and skips a message equal to the one just before it. So
    // HgException(cause) around an exception with message "x" gives "x" only once.
    for (Throwable t = e; t != null; t = t.getCause())
    {
      String msg = t.getMessage() != null ? t.getMessage() : t.toString();
      if (!msg.equals(last))
      {
        if (sb.length() > 0) sb.append('\n');
        sb.append(msg);
      }
      last = msg;
    }
    return sb.toString();
  }
}
