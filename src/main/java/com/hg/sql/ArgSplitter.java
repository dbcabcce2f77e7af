package com.hg.sql;

/**
 * Splits and quotes the pieces of SQL text.
 */
public class ArgSplitter
{
  /**
   * A value as an SQL literal: NULL, or the text in single quotes with inner quotes doubled.
   */
  public static String toSqlValue(String value)
  {
    if (value == null)
    {
      return "NULL";
    }
    return "'" + value.replace("'", "''") + "'";
  }
}
