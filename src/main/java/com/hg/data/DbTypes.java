/*
 * Converts between java.sql.Types codes and their constant names in both directions by reflection
 * over the public fields of Types.
 */
package com.hg.data;

import java.lang.reflect.Field;
import java.sql.Types;

/**
 * Names of the java.sql.Types codes, e.g. 12 gives "VARCHAR".
 */
public class DbTypes {

  public static String getTypeStr(int type) {
    Field[] fields = Types.class.getFields();
    for (int i = 0; i < fields.length; i++) {
      try {
        // Fields that getInt cannot read as an int throw, and the catch skips them.
        if (fields[i].getInt(null) == type) {
          return fields[i].getName();
        }
      } catch (Exception e) {
        // not an int constant
      }
    }
    // A code that matches no constant comes back as its digits.
    return String.valueOf(type);
  }

  public static int getType(String name) {
    try {
      // The name is upper-cased, so "varchar" finds VARCHAR; any name that is not a field gives
      // -1.
      return Types.class.getField(name.toUpperCase()).getInt(null);
    } catch (Exception e) {
      return -1;
    }
  }
}
