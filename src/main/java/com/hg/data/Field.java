package com.hg.data;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * a column of a row or a row set: its name, sql type and constraints.
 * 
 */
public class Field implements Cloneable
{

  /**
   * The column name. Fields taken from an aliased row set carry the alias as a prefix, e.g.
   * "A.COL".
   */
  public String name;
  /**
   * A java.sql.Types code, or one of the engine's own codes such as 9002 for a list of ints.
   */
  public int type = Types.VARCHAR;
  public boolean notnull = false;
  /**
   * name of the sequence that fills an empty value, optionally "schema.sequence"
   */
  public String seq;

  public Field()
  {
  }

  public Field(String name)
  {
    this.name = name;
  }

  public Field(String name, int type)
  {
    this.name = name;
    this.type = type;
  }

  /**
   * Every part before the last must be an identifier followed by a dot, and identifiers may not
   * start with a digit, so "2.5" is not taken as qualified. (?U) lets \w match non-ASCII letters.
   */
  private static final Pattern QUALIFIED = Pattern.compile("(?U)(?:[^\\W\\d]\\w*\\.)+([^\\W\\d]\\w*)");

  /**
   * A qualified column name without its qualifier, so "A.COL" and "S.T.COL" give "COL"; any other
   * name, such as "ABS(-2.5)" or "SUM(O.AMOUNT)", is returned as it is.
   */
  public String getShortName()
  {
    if (name == null)
    {
      return null;
    }
    Matcher m = QUALIFIED.matcher(name);
    // matches() needs the whole name to fit, so a qualified name inside a call such as
    // "SUM(O.AMOUNT)" is left whole.
    return m.matches() ? m.group(1) : name;
  }

  /**
   * A shallow copy of the same class, so subclasses keep their own members.
   */
  public Object clone()
  {
    try
    {
      // The name and seq strings are shared with the copy; assigning a new name to the copy leaves
      // this field unchanged.
      return super.clone();
    } catch (CloneNotSupportedException e)
    {
      // Cannot happen, the class is Cloneable.
      throw new InternalError(e.toString());
    }
  }
}
