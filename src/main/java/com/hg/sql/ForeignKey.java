/*
 * Enforces a foreign-key link between a parent and a child SqlDataset by building equality WHERE
 * strings from paired column names and quoted row values. checkRow verifies that a child row's key
 * exists in the parent. onDelete and onUpdate carry parent changes to the children, either
 * cascading them or blanking the child key columns. isChanged and isReferenceChanged tell callers
 * whether the child-side or parent-side key values differ between two versions of a row. checkRow,
 * onDelete and onUpdate return at once when enabled is false.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * Links child rows through refColumns to parent rows through localColumns; both arrays must be the
 * same length and are paired by index.
 */
public class ForeignKey extends Constraint
{

  public SqlDataset parentTable;
  public SqlDataset childTable;

  public String[] localColumns;
  public String[] refColumns;
  /**
   * When true, parent deletes and key updates are applied to the children; when false, the
   * children's key columns are set to empty strings instead.
   */
  public boolean cascade = true;
  /** the parent table's name as written ("schema.table" or "table"), kept until parentTable is set */
  public String refTable;

  public ForeignKey(String name,boolean valid)
  {
    super(name,valid);
  }

  /**
   * Builds the parent lookup from a child row: parent localColumns[i] must equal the child's
   * refColumns[i] value, and the pairs are joined with AND. For localColumns {ID} and refColumns
   * {DEPT_ID} with DEPT_ID 7, it yields ID= followed by ArgSplitter's quoting of 7.
   */
  private String buildRefWhere(Row row)
  {
    StringBuffer where = new StringBuffer();
    for (int i = 0; i < localColumns.length; i++)
    {
      if (i > 0)
      {
        where.append(" AND ");
      }
      where.append(localColumns[i]).append("=").append(ArgSplitter.quote(
        row.getString(refColumns[i])));
    }
    return where.toString();
  }

  /**
   * Mirror of buildRefWhere: from a parent row it selects the children whose refColumns[i] equal
   * the parent's localColumns[i] values.
   */
  private String buildLocalWhere(Row row)
  {
    StringBuffer where = new StringBuffer();
    for (int i = 0; i < localColumns.length; i++)
    {
      if (i > 0)
      {
        where.append(" AND ");
      }
      where.append(refColumns[i]).append("=").append(ArgSplitter.quote(
        row.getString(localColumns[i])));
    }
    return where.toString();
  }

  public void checkRow(SqlConnection conn,Row row) throws HgException
  {
    // 如果不生效，直接跳出
    if (!enabled)
      return;
    // a row whose key columns are all empty refers to nothing
    boolean empty = true;
    // With an empty refColumns array the loop never runs and empty stays true, so the row is
    // accepted.
    for (int i = 0; i < refColumns.length; i++)
    {
      empty = empty && row.getString(refColumns[i]).length() == 0;
    }
    if (empty)
      return;

    // 取出要引用的列是否存在
    RowSet rs = parentTable.selectWhere(conn,"",new Condition(null,buildRefWhere(row)));

    // Any number of matching parent rows above zero satisfies the key.
    if (rs.size() == 0){
      throw new HgException(Messages.format("fk.1",new String[]
             {
             name, StringUtil.join(refColumns, ","),
             parentTable.getQualifiedName(),
             StringUtil.join(localColumns, ",")}));
    }
  }

  private void cascadeDelete(SqlConnection conn,Row row) throws HgException
  {
    childTable.deleteRows(conn,new Condition(null,buildLocalWhere(row)));
  }

  /**
   * Rewrites each child's refColumns to the parent's new localColumns values, finding the children
   * by the parent's old values. The old values are needed because the new ones would no longer
   * match those children.
   */
  private void cascadeUpdate(SqlConnection conn,Row oldRow,Row newRow) throws HgException
  {
    HashMap set = new HashMap();
    for (int i = 0; i < localColumns.length; i++)
    {
      set.put(refColumns[i],newRow.getString(localColumns[i]));
    }

    childTable.updateRows(conn,set,new Condition(null,buildLocalWhere(oldRow)),true);
  }

  private void nullifyChildren(SqlConnection conn,Row row) throws HgException
  {
    HashMap set = new HashMap();
    for (int i = 0; i < localColumns.length; i++)
    {
      set.put(refColumns[i],"");
    }

    // Without cascade, matching child columns are set to empty strings rather than null; as in
    // cascadeUpdate the children are not checked against the parent again.
    childTable.updateRows(conn,set,new Condition(null,buildLocalWhere(row)),true);
  }

  public void onDelete(SqlConnection conn,Row row) throws HgException
  {
    if (!enabled)
      return;

    if (cascade)
    {
      cascadeDelete(conn,row);
    }
    else
    {
      nullifyChildren(conn,row);
    }
  }

  /**
   * This method does not compare oldRow with newRow itself; isReferenceChanged does that for the
   * parent-side columns.
   */
  public void onUpdate(SqlConnection conn,Row oldRow,Row newRow) throws HgException
  {
    if (!enabled)
      return;

    if (cascade)
    {
      cascadeUpdate(conn,oldRow,newRow);
    }
    else
    {
      nullifyChildren(conn,oldRow);
    }
  }

  public boolean isChanged(Row oldRow,Row newRow)
  {
    // Compares the child-side key values as strings and returns true at the first column that
    // differs; it returns false when all match or the array is empty.
    for (int i = 0; i < refColumns.length; i++)
    {
      if (!oldRow.getString(refColumns[i]).equals(newRow.getString(refColumns[i])))
      {
        return true;
      }
    }
    return false;
  }

  public boolean isReferenceChanged(Row oldRow,Row newRow)
  {
    // Same comparison, on the parent-side key columns.
    for (int i = 0; i < localColumns.length; i++)
    {
      if (!oldRow.getString(localColumns[i]).equals(newRow.getString(localColumns[i])))
      {
        return true;
      }
    }
    return false;
  }

}
