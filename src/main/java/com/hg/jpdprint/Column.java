/*
 * Holds one column's metadata (SQL type code, name, size, scale and precision, all set by the
 * constructor) plus a values list that the constructor leaves unassigned.
 */
package com.hg.jpdprint;

import java.util.ArrayList;

public class Column{
    public String name;
    public int sqlType = 0;
    public int size;
    public int scale;
    public int precision;
    public ArrayList values;
    public Column(int sqlType,String name,int size,int scale,int precision){
      this.sqlType = sqlType;
      this.name = name;
      this.size = size;
      this.scale = scale;
      this.precision = precision;
    }
  }
