/*
 * Keeps a list of ints in a ValueList of SQL INTEGER type, so each value goes to the block file as
 * four big-endian bytes and comes back as an Integer that getInt unboxes.
 */
package com.hg.data;

import com.hg.util.HgException;

import java.sql.Types;

/**
 * a storage of int values.
 *
 */
public class IntStorage extends ValueList
{

  public IntStorage()
  {
    super(Types.INTEGER);
  }

  public void addInt(int v) throws HgException
  {
    super.addObj(new Integer(v));
  }

  public void setInt(int index, int v) throws HgException
  {
    super.setObj(index, new Integer(v));
  }

  public int getInt(int index) throws HgException
  {
    return ((Integer)super.getObj(index)).intValue();
  }

  public void addAllInts(IntStorage storage) throws HgException
  {
    super.addAll(storage);
  }

}
