package com.hg.data;

import com.hg.util.FileUtils;
import com.hg.util.HgException;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * a list of rows over one field list, paged to a file like any Storage. <br>
 * each record is the Object[] data of a row.
 * 
 */
public class RowSet extends Storage
{

  // type tags written before each value
  private static final short TAG_NULL = 0;
  /**
   * These tags are stored in the data files, so a value must never change or be reused for another
   * class.
   */
  private static final short TAG_STRING = 1;
  private static final short TAG_INTEGER = 2;
  private static final short TAG_LONG = 3;
  private static final short TAG_SHORT = 4;
  private static final short TAG_DOUBLE = 5;
  private static final short TAG_FLOAT = 6;
  private static final short TAG_DECIMAL = 7;
  private static final short TAG_BOOLEAN = 8;
  private static final short TAG_DATE = 9;
  private static final short TAG_SQL_DATE = 10;
  private static final short TAG_TIMESTAMP = 11;
  private static final short TAG_TIME = 12;
  private static final short TAG_BYTES = 13;
  private static final short TAG_INTS = 14;
  private static final short TAG_OBJECT = 15;

  /**
   * the alias of the table the rows come from, "" when there is none
   */
  public String alise = "";
  /**
   * 1-based number of the group this set holds, set while group expressions are evaluated
   */
  public int rowno;

  private ArrayList fields;
  /**
   * Values of any other class are kept here and only their position is written to the file, so
   * they survive paging but not writeData/readData.
   */
  private ArrayList objects = new ArrayList();
  /**
   * Keyed by identity, so one instance always gets one id, while equal but distinct objects each
   * take a new slot. Slots are freed only by clear.
   */
  private IdentityHashMap objectIds = new IdentityHashMap();

  public RowSet()
  {
    this(new ArrayList());
  }

  /**
   * The list is kept, not copied: fields added to it later belong to this set too.
   */
  public RowSet(ArrayList fields)
  {
    // A null list gives an empty one, so fields is never null.
    this.fields = fields != null ? fields : new ArrayList();
  }

  public RowSet(List fields)
  {
    // A list that is not an ArrayList is copied, so later changes to it do not reach this set.
    this(fields instanceof ArrayList ? (ArrayList)fields : new ArrayList(fields));
  }

  /**
   * A set stored under filePath (filePath + ".dat", ".lbk" and ".fbk"), loading the rows saved
   * there by writeData. A path without saved rows gives an empty set.
   */
  public RowSet(ArrayList fields, String filePath) throws HgException
  {
    this(fields);
    basePathOverride = filePath;
    File dataFile = new File(filePath + ".dat");
    // Only a local path with an existing data file is opened here.
    if (FileUtils.isLocalPath(filePath) && dataFile.exists())
    {
      try
      {
        file = new RandomAccessFile(dataFile, "rw");
      } catch (Exception e)
      {
        throw new HgException(e);
      }
    }
    readData();
  }

  /**
   * Appends an empty row and returns it. Values set on the row are stored in this set.
   */
  public Row add() throws HgException
  {
    Object[] data = Row.emptyData(fields.size());
    addObj(data);
    // The row's index is the last position, after the record was appended.
    return new Row(fields, data, this, size() - 1);
  }

  /**
   * Inserts an empty row at index, or appends it when index is past the end, and returns it.
   */
  public Row add(int index) throws HgException
  {
    // Only an index past the end is clamped; a negative index goes to addObj unchanged.
    if (index > size())
    {
      index = size();
    }
    Object[] data = Row.emptyData(fields.size());
    addObj(index, data);
    return new Row(fields, data, this, index);
  }

  /**
   * Appends a copy of the row's values and returns the stored row, so the given row can be
   * reused. See add(int, Row) for rows over other fields.
   */
  public Row add(Row row) throws HgException
  {
    return add(size(), row);
  }

  /**
   * Inserts a copy of the row's values at index. When the row's fields line up with this set's
   * fields by name, values are copied by position and missing trailing ones are filled with "";
   * otherwise each field of this set takes the value of the row's field with the same name.
   */
  public Row add(int index, Row row) throws HgException
  {
    if (index > size())
    {
      index = size();
    }
    // Copied, so the caller's row keeps its own array and can be changed without touching the
    // stored record.
    Object[] data = copyData(row);
    addObj(index, data);
    return new Row(fields, data, this, index);
  }

  /**
   * Appends copies of all rows of the other set.
   */
  public void addAll(RowSet rows) throws HgException
  {
    // The mapping is worked out once and used for every row of the other set.
    int[] map = mapFields(rows.fields);
    for (int i = 0, n = rows.size(); i < n; i++)
    {
      addObj(copyData(rows.getData(i), map));
    }
  }

  /**
   * The row at index. It holds the stored data, and values set on it are stored.
   */
  public Row get(int index) throws HgException
  {
    return new Row(fields, getData(index), this, index);
  }

  public Object[] getData(int index) throws HgException
  {
    return (Object[])getObj(index);
  }

  /**
   * Replaces the row at index with a copy of the row's values, matched as in add(int, Row).
   */
  public void set(int index, Row row) throws HgException
  {
    setObj(index, copyData(row));
  }

  public Object getCellValue(int row, int col) throws HgException
  {
    Object[] data = getData(row);
    // A record shorter than the field list gives null for the missing columns.
    return col < data.length ? data[col] : null;
  }

  public void setCellValue(int row, int col, Object value) throws HgException
  {
    Object[] data = getData(row);
    if (col >= data.length)
    {
      // The record grows to at least the field count, with the new values set to "".
      Object[] grown = Row.emptyData(Math.max(col + 1, fields.size()));
      System.arraycopy(data, 0, grown, 0, data.length);
      data = grown;
    }
    data[col] = value;
    // Written back through setObj, so the change survives paging.
    setObj(row, data);
  }

  /**
   * Removes all rows and deletes the data file. The fields are kept.
   */
  public void clear() throws HgException
  {
    super.clear();
    // Object slots are emptied with the rows, so ids start again at 0.
    objects.clear();
    objectIds.clear();
  }

  /**
   * A new empty row over this set's fields. It is not added.
   */
  public Row createRow()
  {
    return new Row(fields);
  }

  /**
   * A new empty set sharing this set's fields and alias.
   */
  public RowSet createRowSet()
  {
    RowSet rows = new RowSet(fields);
    rows.alise = alise;
    return rows;
  }

  public ArrayList cloneFields()
  {
    ArrayList list = new ArrayList();
    for (int i = 0; i < fields.size(); i++)
    {
      list.add(((Field)fields.get(i)).clone());
    }
    return list;
  }

  /**
   * Copies of the fields with names qualified by the alias, "COL" becoming "A.COL". Names already
   * starting with the alias and a dot, and all names when there is no alias, stay as they are.
   */
  public ArrayList cloneFieldsWithAlise()
  {
    ArrayList list = cloneFields();
    if (alise != null && alise.length() > 0)
    {
      String prefix = alise + ".";
      for (int i = 0; i < list.size(); i++)
      {
        Field field = (Field)list.get(i);
        // The prefix includes the dot, so with alias "A" the name "AB.COL" still becomes
        // "A.AB.COL". The match ignores case.
        if (!field.name.regionMatches(true, 0, prefix, 0, prefix.length()))
        {
          field.name = prefix + field.name;
        }
      }
    }
    return list;
  }

  public Field fieldAt(int i)
  {
    return (Field)fields.get(i);
  }

  /**
   * Position of the field a name refers to, matched as in Row.getField; -1 when there is none.
   */
  public int fieldIndex(String name)
  {
    return Row.indexOf(fields, name);
  }

  public int fieldSize()
  {
    return fields.size();
  }

  /**
   * The field itself, not a copy, or null. Names are matched as in Row.getField.
   */
  public Field getField(String name)
  {
    int i = fieldIndex(name);
    return i >= 0 ? (Field)fields.get(i) : null;
  }

  private Object[] copyData(Row row)
  {
    return copyData(row.data, mapFields(row.fields));
  }

  /**
   * null when values can be copied by position: same list, or names that agree position by
   * position (ignoring case or alias). Otherwise the source position of each field of this set,
   * -1 where the source has no such field.
   */
  private int[] mapFields(ArrayList from)
  {
    if (from == null || from == fields)
    {
      return null;
    }
    boolean aligned = true;
    // Only the positions both lists share are compared. A shorter source still counts as aligned,
    // and its missing trailing values stay "". "A.COL" and "COL" agree through their short names.
    for (int i = 0; i < from.size() && i < fields.size(); i++)
    {
      Field a = (Field)from.get(i);
      Field b = (Field)fields.get(i);
      if (a.name == null || b.name == null || !a.name.equalsIgnoreCase(b.name)
          && !a.getShortName().equalsIgnoreCase(b.getShortName()))
      {
        aligned = false;
        break;
      }
    }
    if (aligned)
    {
      return null;
    }
    int[] map = new int[fields.size()];
    for (int i = 0; i < map.length; i++)
    {
      // -1 marks a field the source lacks; it keeps the "" from emptyData.
      map[i] = Row.indexOf(from, ((Field)fields.get(i)).name);
    }
    return map;
  }

  /**
   * A new array with one value per field of this set, or as many as given when this set has no
   * fields. Values are shared, not copied.
   */
  private Object[] copyData(Object[] from, int[] map)
  {
    // A set without fields takes the source length, so no values are lost.
    int length = fields.size() > 0 ? fields.size() : from.length;
    Object[] data = Row.emptyData(length);
    if (map == null)
    {
      // Source values past this set's field count are dropped.
      System.arraycopy(from, 0, data, 0, Math.min(length, from.length));
    }
    else
    {
      for (int i = 0; i < map.length; i++)
      {
        if (map[i] >= 0 && map[i] < from.length)
        {
          data[i] = from[map[i]];
        }
      }
    }
    return data;
  }

  protected void writeValue(Object obj) throws HgException
  {
    Object[] data = (Object[])obj;
    // The length is written first so that readValue can size the array.
    writeInt(data.length);
    for (int i = 0; i < data.length; i++)
    {
      writeCell(data[i]);
    }
  }

  protected Object readValue() throws HgException
  {
    Object[] data = new Object[readInt()];
    for (int i = 0; i < data.length; i++)
    {
      data[i] = readCell();
    }
    return data;
  }

  /**
   * Records hold tagged values of varying width, so each one is read to find its end.
   */
  protected void skipValues(int count) throws HgException
  {
    // Records differ in width, so each one must be read in full to find where the next one starts.
    for (int j = 0; j < count; j++)
    {
      readValue();
    }
  }

  /**
   * A type tag, then the value. The class of the value is kept, so it reads back as the same
   * class.
   */
  private void writeCell(Object v) throws HgException
  {
    if (v == null)
    {
      writeShort(TAG_NULL);
    }
    else if (v instanceof String)
    {
      writeShort(TAG_STRING);
      writeString((String)v);
    }
    else if (v instanceof Integer)
    {
      writeShort(TAG_INTEGER);
      writeInt(((Integer)v).intValue());
    }
    else if (v instanceof Long)
    {
      writeShort(TAG_LONG);
      writeLong(((Long)v).longValue());
    }
    else if (v instanceof Short)
    {
      writeShort(TAG_SHORT);
      writeShort(((Short)v).shortValue());
    }
    else if (v instanceof Double)
    {
      writeShort(TAG_DOUBLE);
      writeDouble(((Double)v).doubleValue());
    }
    else if (v instanceof Float)
    {
      writeShort(TAG_FLOAT);
      writeFloat(((Float)v).floatValue());
    }
    else if (v instanceof BigDecimal)
    {
      writeShort(TAG_DECIMAL);
      writeString(v.toString());
    }
    else if (v instanceof Boolean)
    {
      writeShort(TAG_BOOLEAN);
      writeBoolean(((Boolean)v).booleanValue());
    }
    else if (v instanceof Timestamp)
    {
      // Timestamp extends java.util.Date, so it must be tested before the date branches. The nanos
      // are written separately because getTime holds only milliseconds.
      writeShort(TAG_TIMESTAMP);
      writeLong(((Timestamp)v).getTime());
      writeInt(((Timestamp)v).getNanos());
    }
    else if (v instanceof java.sql.Date)
    {
      // java.sql.Date and Time also extend java.util.Date. The plain Date branch below needs the
      // exact class, so any other subclass becomes a kept object.
      writeShort(TAG_SQL_DATE);
      writeDate((Date)v);
    }
    else if (v instanceof Time)
    {
      writeShort(TAG_TIME);
      writeDate((Date)v);
    }
    else if (v.getClass() == Date.class)
    {
      writeShort(TAG_DATE);
      writeDate((Date)v);
    }
    else if (v instanceof byte[])
    {
      // Storage writes no single bytes, so they go four to an int.
      byte[] bytes = (byte[])v;
      // The length goes first, so the zero padding in the last int is dropped on reading. Five
      // bytes take two ints: the second holds byte 4 in its top byte, followed by three zero
      // bytes.
      writeShort(TAG_BYTES);
      writeInt(bytes.length);
      for (int i = 0; i < bytes.length; i += 4)
      {
        int packed = 0;
        for (int k = i; k < i + 4; k++)
        {
          // Packed big-endian: the first byte ends up in the highest 8 bits.
          packed = (packed << 8) | (k < bytes.length ? bytes[k] & 0xff : 0);
        }
        writeInt(packed);
      }
    }
    else if (v.getClass() == IntStorage.class)
    {
      IntStorage ints = (IntStorage)v;
      writeShort(TAG_INTS);
      writeInt(ints.size());
      for (int i = 0; i < ints.size(); i++)
      {
        writeInt(ints.getInt(i));
      }
    }
    else
    {
      Integer id = (Integer)objectIds.get(v);
      if (id == null)
      {
        // The id is the object's position in objects, which is what readCell looks up.
        id = Integer.valueOf(objects.size());
        objects.add(v);
        objectIds.put(v, id);
      }
      writeShort(TAG_OBJECT);
      writeInt(id.intValue());
    }
  }

  private Object readCell() throws HgException
  {
    short tag = readShort();
    switch (tag)
    {
    case TAG_NULL:
      return null;
    case TAG_STRING:
      return readString();
    case TAG_INTEGER:
      return Integer.valueOf(readInt());
    case TAG_LONG:
      return Long.valueOf(readLong());
    case TAG_SHORT:
      return Short.valueOf(readShort());
    case TAG_DOUBLE:
      return Double.valueOf(readDouble());
    case TAG_FLOAT:
      return Float.valueOf(readFloat());
    case TAG_DECIMAL:
      return new BigDecimal(readString());
    case TAG_BOOLEAN:
      return Boolean.valueOf(readBoolean());
    case TAG_DATE:
      return new Date(readLong());
    case TAG_SQL_DATE:
      return new java.sql.Date(readLong());
    case TAG_TIMESTAMP:
      Timestamp ts = new Timestamp(readLong());
      // setNanos replaces the fraction taken from the milliseconds, so the nanos read back
      // exactly.
      ts.setNanos(readInt());
      return ts;
    case TAG_TIME:
      return new Time(readLong());
    case TAG_BYTES:
      byte[] bytes = new byte[readInt()];
      for (int i = 0; i < bytes.length; i += 4)
      {
        int packed = readInt();
        for (int k = i; k < i + 4; k++)
        {
          if (k < bytes.length)
          {
            // The shift is 24 for the first byte of a group and 0 for the fourth, which reverses
            // the packing in writeCell.
            bytes[k] = (byte)(packed >>> (8 * (3 - (k - i))));
          }
        }
      }
      return bytes;
    case TAG_INTS:
      IntStorage ints = new IntStorage();
      int count = readInt();
      for (int i = 0; i < count; i++)
      {
        ints.addInt(readInt());
      }
      return ints;
    case TAG_OBJECT:
      // A file saved by another set refers to objects this set never held.
      int id = readInt();
      return id < objects.size() ? objects.get(id) : null;
    default:
      // An unknown tag throws instead of guessing the width of the value.
      throw new HgException("\u672a\u77e5\u7684\u6570\u636e\u7c7b\u578b: " + tag);
    }
  }
}
