/*
 * Value helpers for comparison and aggregate code. compare orders two values numerically for the
 * INTEGER, BIGINT and DOUBLE type codes and as text otherwise, and max and min build on it. add,
 * divide and average convert through ValueConverter, while typeOf maps a Java value to a type
 * code.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.Date;

public class SqlMath
{
  // 按照给定类型比较两个值的大小
  public static int compare(Object o1,Object o2,int printType) throws HgException
  {
    int ret = 0;
    // Numeric codes compare as doubles, so 10 is greater than 9. Other codes compare text, where
    // 10 sorts before 9 and null counts as an empty string.
    if (printType == Types.INTEGER || printType == Types.BIGINT || printType == Types.DOUBLE)
    {
      double d1 = ValueConverter.toDouble(o1);
      double d2 = ValueConverter.toDouble(o2);
      if (d1 > d2)
      {
        ret = 1;
      }
      else if (d1 < d2)
        ret = -1;
      else
        ret = 0;
    }
    else
    {
      if (o1 == null)
        o1 = "";
      if (o2 == null)
        o2 = "";

      ret = ValueConverter.toText(o1).compareTo(ValueConverter.toText(o2));
    }

    return ret;
  }

  // 按照给定类型进行相加
  public static Object add(Object o1,Object o2,int printType)
  {
    Object result;

    // INTEGER and BIGINT sum as long, for example 2 and 3 give Long 5; every other code, DOUBLE
    // included, sums as double.
    if (printType == Types.INTEGER || printType == Types.BIGINT)
    {
      // 整型相加
      result = new Long(ValueConverter.toLong(o1) + ValueConverter.toLong(o2));
    }
    else
    {
      // 浮点数相加
      result = new Double(ValueConverter.toDouble(o1) + ValueConverter.toDouble(o2));
    }

    return result;
  }

  // 两个数求商
  public static Object divide(Object o1,Object o2) throws HgException
  {
    // Plain double division, so a zero divisor yields Infinity or NaN rather than an exception.
    return new Double(ValueConverter.toDouble(o1) / ValueConverter.toDouble(o2));
  }

  // 两个数求平均
  public static Object average(Object o1,Object o2)
  {
    // Mean of exactly two values, for example 3 and 4 give 3.5.
    return new Double((ValueConverter.toDouble(o1) + ValueConverter.toDouble(o2)) / 2);
  }

  // 两个数求最大
  public static Object max(Object o1,Object o2,int printType) throws HgException
  {
    Object max;

    int diff = compare(o1,o2,printType);
    // On a tie o2 is returned.
    if (diff > 0)
    {
      max = o1;
    }
    else
    {
      max = o2;
    }
    return max;
  }

  // 两个数求最小
  public static Object min(Object o1,Object o2,int printType) throws HgException
  {
    Object min;

    int diff = compare(o1,o2,printType);
    // On a tie o2 is returned, as in max.
    if (diff < 0)
    {
      min = o1;
    }
    else
    {
      min = o2;
    }
    return min;
  }

  public static int typeOf(Object value) {
    // Unmatched classes and null stay VARCHAR. Date here is java.util.Date, so its subclasses also
    // map to DATE.
    int type = Types.VARCHAR;
    if (value instanceof Boolean)
      type = Types.BOOLEAN;
    else if (value instanceof Integer)
      type = Types.INTEGER;
    else if (value instanceof Long)
    {
      type = Types.BIGINT;
    }
    else if (value instanceof Double)
    {
      type = Types.DOUBLE;
    }
    else if (value instanceof Date)
    {
      type = Types.DATE;
    }
    else if (value instanceof Row)
    {
      type = 9000;
    }
    else if (value instanceof RowSet) {
      type = 9001;
    }
    return type;
  }
}
