/*
 * Stores values of one SQL type code, converting each added value with ValueConverter and using a
 * fixed binary layout per type in the block file. readValue, writeValue and skipValues branch on
 * the same type codes, so values must be read back under the type they were written with. Codes
 * not handled fall through to length-prefixed strings, and type 9002 stores an IntStorage as a
 * count followed by its ints.
 */
package com.hg.data;

import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Date;
import java.sql.Types;

/**
 * a storage that store a series of object only with 1 data type.
 * 
 */
public class ValueList extends Storage
{

  private int type = Types.VARCHAR;

  public int getType()
  {
    return type;
  }

  public ValueList(int type)
  {
    this.type = type;
  }

  public ValueList()
  {
    this.type = Types.VARCHAR;
  }

  /**
   * setObj and addObj call this, so the cache holds the converted object.
   */
  protected Object convert(Object obj)
  {
    return ValueConverter.convertToType(obj, type);
  }

  /**
   * Appends each element of storage in order; reading it may reload the source's window.
   */
  public void addAll(ValueList storage) throws HgException
  {
    for (int i = 0; i < storage.size(); i++)
    {
      this.addObj(storage.getObj(i));
    }
  }

  protected Object readValue() throws HgException
  {
    if (type == Types.BOOLEAN)
    {
      Boolean v;
      v = Boolean.valueOf(readBoolean());
      return v;
    }
    else if (type == Types.SMALLINT)
    {
      Short v;
      v = Short.valueOf(readShort());
      return v;
    }
    else if (type == Types.INTEGER)
    {
      Integer v;
      v = Integer.valueOf(readInt());
      return v;
    }
    else if (type == Types.BIGINT)
    {
      Long v;
      v = Long.valueOf(readLong());
      return v;
    }
    else if (type == Types.FLOAT)
    {
      Float v;
      v = Float.valueOf(readFloat());
      return v;
    }
    else if (type == Types.DATE)
    {
      java.util.Date v;
      v = readDate();
      return v;
    }
    else if (type == Types.DOUBLE)
    {
      Double v;
      v = Double.valueOf(readDouble());
      return v;
    }
    else if (type == 9002) // a list of ints
    {
      IntStorage storage;
      // An int count is read first, then that many ints into a new IntStorage.
      int size = readInt();
      storage = new IntStorage();
      for (int j = 0; j < size; j++)
      {
        storage.addInt(readInt());
      }
      return storage;
    }
    else
    {
      String v;
      v = readString();
      return v;
    }

  }

  protected void writeValue(Object obj) throws HgException
  {
    if (type == Types.BOOLEAN)
    {
      writeBoolean(((Boolean)obj).booleanValue());
    }
    else if (type == Types.SMALLINT)
    {
      writeShort(((Short)obj).shortValue());
    }
    else if (type == Types.INTEGER)
    {
      writeInt(((Integer)obj).intValue());
    }
    else if (type == Types.BIGINT)
    {
      writeLong(((Long)obj).longValue());
    }
    else if (type == Types.DATE)
    {
      writeDate(((Date)obj));
    }
    else if (type == Types.FLOAT)
    {
      writeFloat(((Float)obj).floatValue());
    }
    else if (type == Types.DOUBLE)
    {
      writeDouble(((Double)obj).doubleValue());
    }
    else if (type == 9002)
    {
      IntStorage storage = (IntStorage)obj;
      writeInt(storage.size());
      for (int j = 0; j < storage.size(); j++)
      {
        writeInt(storage.getInt(j));
      }
    }
    else
    {
      // Every other type is stored as its toString text.
      writeString(obj.toString());
    }
  }

  /**
   * Fixed-width types skip count times their width; for example, 3 BIGINT values skip 24 bytes.
   * List and string types must read each length prefix and skip its payload one record at a time.
   */
  protected void skipValues(int count) throws HgException
  {
    if (type == Types.BOOLEAN)
    {
      skipBytes(count); // 8*num / 8 = num
    }
    else if (type == Types.SMALLINT)
    {
      skipBytes(count * 2); // 16 * num / 8 = 2 * num
    }
    else if (type == Types.INTEGER || type == Types.FLOAT)
    {
      skipBytes(count * 4); // 32 * num / 8 = 4 * num
    }
    else if (type == Types.BIGINT || type == Types.DATE
        || type == Types.DOUBLE)
    {
      skipBytes(count * 8); // 64 * num / 8 = 8 * num
    }
    else if (type == 9002)
    {
      for (int j = 0; j < count; j++)
      {
        skipBytes(readInt() * 4); // 32 * num / 8 = 4 * num
      }
    }
    else
    {
      for (int j = 0; j < count; j++)
      {
        skipBytes(readInt());
      }
    }
  }

}
