/*
 * Holds one named field with a kind code, a current value and a default value; the name-only
 * constructors set the value to the name, and parseKind turns a kind name into its code.
 */
package com.hg.data;

/**
 * a field with a kind, a value and a default value.
 * 
 */
public class DataField extends Field
{

  public static final int KIND_NORMAL = 1;
  public static final int KIND_ROW_ATTRIBUTE = 2;
  public static final int KIND_ELE_ATTRIBUTE = 3;

  public int kind = KIND_NORMAL; // 标记该字段用于元素属性
  public String value = "";
  public String defaultValue = "";

  public DataField(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public DataField(String name)
  {
    super(name);
    this.value = name;
  }

  public DataField(String name, int kind)
  {
    super(name, kind);
    this.value = name;
  }

  /**
   * Matching is exact and case-sensitive, so any other text gives KIND_NORMAL; a null argument
   * throws because equals is called on it.
   */
  public static int parseKind(String kindStr)
  {
    if (kindStr.equals("ROW_ATTRIBUTE"))
    {
      return KIND_ROW_ATTRIBUTE;
    }
    else if (kindStr.equals("ELE_ATTRIBUTE"))
    {
      return KIND_ELE_ATTRIBUTE;
    }
    return KIND_NORMAL;
  }
}
