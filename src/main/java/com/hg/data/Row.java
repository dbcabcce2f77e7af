package com.hg.data;

import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * a record: one value for each field of a field list.
 * 
 */
public class Row
{

  /**
   * The values in field order. A row taken from a RowSet holds the array that the set stores.
   */
  public Object[] data;
  /**
   * 1-based number of the row, set by the code that evaluates conditions over it.
   */
  public int rowno;

  /**
   * This list can be shared with a RowSet and grow after the row is made, so data may be shorter
   * than fields.
   */
  ArrayList fields;
  /**
   * The set this row was added to or read from, null for a free row. Changes made through set()
   * are written back to it at index.
   */
  private RowSet owner;
  private int index;

  /**
   * An empty row over the given list, which is kept, not copied. Every value starts as "".
   */
  public Row(ArrayList fields)
  {
    this.fields = fields;
    // Values start as "" rather than null, so get returns "" for a field that was never set.
    this.data = emptyData(fields.size());
  }

  /**
   * One VARCHAR field for each key of the map, in the map's iteration order, holding the key's
   * value.
   */
  public Row(HashMap map)
  {
    this.fields = new ArrayList();
    // Fields and data are filled in the same loop, so position i of one always matches position i
    // of the other.
    this.data = new Object[map.size()];
    int i = 0;
    for (Iterator it = map.keySet().iterator(); it.hasNext();)
    {
      Object key = it.next();
      fields.add(new Field(String.valueOf(key)));
      data[i++] = map.get(key);
    }
  }

  /**
   * A row bound to the record at index of owner.
   */
  Row(ArrayList fields, Object[] data, RowSet owner, int index)
  {
    this.fields = fields;
    this.data = data;
    this.owner = owner;
    this.index = index;
  }

  /**
   * Sets the values of the fields named by the keys of the map. Keys that name no field are
   * ignored, and fields without a key keep their values.
   */
  public void setData(HashMap map) throws HgException
  {
    for (Iterator it = map.keySet().iterator(); it.hasNext();)
    {
      Object key = it.next();
      int i = indexOf(fields, String.valueOf(key));
      if (i >= 0)
      {
        // The field list may have grown since the row was made.
        ensureLength(i + 1);
        data[i] = map.get(key);
      }
    }
    // A single write-back after all keys are set, not one for each key.
    store();
  }

  /**
   * The value at a field position, null past the end of the data.
   */
  public Object get(int i)
  {
    // This also covers the -1 that indexOf returns for an unknown name.
    if (i < 0 || i >= data.length)
    {
      return null;
    }
    return data[i];
  }

  /**
   * The value of a field, null when no field has that name. See getField for how names are
   * matched.
   */
  public Object get(String name)
  {
    return get(indexOf(fields, name));
  }

  /**
   * The value of a field, or defaultValue when the field is missing or its value is null.
   */
  public Object get(String name, Object defaultValue)
  {
    Object value = get(name);
    return value != null ? value : defaultValue;
  }

  /**
   * The value as text; a missing field or a null value gives "".
   */
  public String getString(String name)
  {
    return ValueConverter.toText(get(name));
  }

  /**
   * The value as text, or defaultValue when the field is missing or its value is null.
   */
  public String getString(String name, String defaultValue)
  {
    Object value = get(name);
    return value != null ? ValueConverter.toText(value) : defaultValue;
  }

  public int getInt(String name)
  {
    return ValueConverter.toInt(get(name));
  }

  /**
   * The field with that name, or null. A name matches, ignoring case, the field's whole name
   * first, then a qualified field name ending in "." + name ("COL" finds "A.COL"), then the last
   * part of a qualified name ("A.COL" finds "COL").
   */
  public Field getField(String name)
  {
    int i = indexOf(fields, name);
    return i >= 0 ? (Field)fields.get(i) : null;
  }

  public void set(int i, Object value) throws HgException
  {
    // i must not be negative. ensureLength does nothing for a negative i, and the assignment then
    // throws.
    ensureLength(i + 1);
    data[i] = value;
    store();
  }

  /**
   * Sets the value of a field matched as in getField. A name that matches no field is ignored.
   */
  public void set(String name, Object value) throws HgException
  {
    int i = indexOf(fields, name);
    if (i >= 0)
    {
      set(i, value);
    }
  }

  public Field fieldAt(int i)
  {
    return (Field)fields.get(i);
  }

  public int fieldSize()
  {
    return fields.size();
  }

  /**
   * The complete name of the field at i, alias prefix included.
   */
  public String fullFieldNameAt(int i)
  {
    return fieldAt(i).name;
  }

  /**
   * Copies of the fields, so changing them leaves this row's fields alone.
   */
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
   * Field names mapped to their values.
   */
  public HashMap toMap()
  {
    HashMap map = new HashMap();
    for (int i = 0; i < fields.size(); i++)
    {
      map.put(fieldAt(i).name, get(i));
    }
    return map;
  }

  /**
   * Sets every value back to "".
   */
  public void clear() throws HgException
  {
    // The longer of the data and the field list is kept, so values past the last field are
    // blanked, not dropped.
    data = emptyData(Math.max(data.length, fields.size()));
    store();
  }

  /**
   * True when both rows hold equal values in the same order. Field names are not compared.
   */
  public boolean equals(Row row)
  {
    // This overloads Object.equals rather than overriding it, so hash-based collections still
    // compare rows by identity.
    if (row == null || row.data.length != data.length)
    {
      return false;
    }
    for (int i = 0; i < data.length; i++)
    {
      if (data[i] == null ? row.data[i] != null : !data[i].equals(row.data[i]))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * "NAME=value, ..." for every field.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    // Values beyond the field list are shown under their position number.
    for (int i = 0; i < Math.max(data.length, fields.size()); i++)
    {
      if (i > 0)
      {
        buf.append(", ");
      }
      buf.append(i < fields.size() ? fieldAt(i).name : String.valueOf(i)).append("=")
          .append(get(i));
    }
    return buf.toString();
  }

  /**
   * Writes the data back to the owning set, which keeps a record changed even after the set has
   * paged it out.
   */
  private void store() throws HgException
  {
    if (owner != null)
    {
      // The whole array is written at this row's index. The index is fixed when the row is made,
      // so an insertion before it in the set is not tracked.
      owner.setObj(index, data);
    }
  }

  /**
   * Fields can be added to a list after rows were made from it, so the data grows on demand.
   */
  private void ensureLength(int length)
  {
    if (data.length < length)
    {
      // The new tail is filled with "", the same as a new row.
      Object[] grown = emptyData(length);
      System.arraycopy(data, 0, grown, 0, data.length);
      data = grown;
    }
  }

  static Object[] emptyData(int length)
  {
    Object[] values = new Object[length];
    for (int i = 0; i < length; i++)
    {
      values[i] = "";
    }
    return values;
  }

  /**
   * Position of the field a name refers to, -1 when there is none. Tried in turn, ignoring case:
   * the whole name, a field name ending in "." + name, and a name ending in "." + field name.
   */
  static int indexOf(ArrayList fields, String name)
  {
    if (name == null)
    {
      return -1;
    }
    for (int i = 0; i < fields.size(); i++)
    {
      // Exact names are tried first, so given fields "A.COL" and "COL", the name "COL" finds the
      // second one.
      if (name.equalsIgnoreCase(((Field)fields.get(i)).name))
      {
        return i;
      }
    }
    for (int i = 0; i < fields.size(); i++)
    {
      // A field named "A.COL" is found by "COL".
      if (endsWithPart(((Field)fields.get(i)).name, name))
      {
        return i;
      }
    }
    for (int i = 0; i < fields.size(); i++)
    {
      // The name "A.COL" finds a field named "COL". In every pass the first match in list order
      // wins.
      if (endsWithPart(name, ((Field)fields.get(i)).name))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * True when s ends with "." + part, ignoring case.
   */
  private static boolean endsWithPart(String s, String part)
  {
    if (s == null || part == null)
    {
      return false;
    }
    // start must be above 0 and preceded by a dot, so a part equal to all of s never matches here;
    // that case belongs to the exact pass. For "A.COL" and "COL", start is 2 and the dot is at 1.
    int start = s.length() - part.length();
    return start > 0 && s.charAt(start - 1) == '.'
        && s.regionMatches(true, start, part, 0, part.length());
  }
}
