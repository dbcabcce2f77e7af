/*
 * Lays out a cross-tab report as a set of positioned boxes. expand runs FuncCross over fetched
 * rows, using the top, left and statistic expressions, and gets back a grid RowSet. It then takes
 * named child Box templates ("lt", "lgN", "lsN", "tgN", "tsN", "dN"), making default ones where
 * absent, and expands one copy per header, subtotal and value cell. Before each expansion it sets
 * the current row, column and group value, which resolve reads back when template text refers to
 * an item. Attributes round-trip through loadAttributes and saveAttributes, and clone rebuilds
 * from them.
 */
package com.app.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.sql.func.FuncCross;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

public class CheckboxElement extends ReportBase {

  /**
   * Expression strings handed to FuncCross: left groups become rows, top groups become columns,
   * and statItems are the cell values (an empty statItems means "count()").
   */
  public String leftGroupItems, topGroupItems, statItems;

  /**
   * Group item names from the last cross computation; resolve matches an item name against these
   * to choose a rowSet row or column.
   */
  private String[] yItemNames, xItemNames;
  /**
   * Cursor state written by expand just before each unit expansion and read by resolve during it.
   */
  private String currentGroupValue = "";
  private int currentRowIndex = 0, currentColumnIndex = 0;

  public CheckboxElement(DocData model, HashMap attrs) {
    super(model, attrs);
  }

  public CheckboxElement(DocData model) {
    super(model);
  }

  protected void initDefaults() {
    super.initDefaults();
    elementType = "cross";
    leftGroupItems = "";
    topGroupItems = "";
    statItems = "";
  }

  /**
   * Indexes the Box children by name; non-Box children are ignored, and for duplicate names the
   * later child wins.
   */
  private HashMap collectUnitMap() {
    HashMap xjMap = new HashMap();
    for (int i = 0; i < children.size(); ++i) {
      ContainerNode child = (ContainerNode) children.get(i);
      if (child instanceof Box) {
        xjMap.put(child.name, child);
      }
    }
    return xjMap;
  }

  /**
   * Returns the named template if present, otherwise a new 40x20 centred box showing label, or a
   * value expression over the owner's name when label is null; a created box is not put into
   * xjMap.
   */
  public static Box getOrCreateUnit(HashMap xjMap, String unitName, CheckboxElement owner, String label) {
    Box result = (Box) xjMap.get(unitName);
    if (result == null) {
      result = new Box(owner.context);
      result.setAttribute("width", String.valueOf(40));
      result.setAttribute("height", String.valueOf(20));
      if (label != null) {
        Box.setText(result, label);
      } else {
        Box.setText(result, new StringBuffer("{%v('").append(owner.name).append("')%}").toString());
      }
      result.align = "center";
      // Relies on setText leaving a Group as the first child, which is centred as well.
      Group bn = (Group) result.children.get(0);
      bn.align = "center";
    }
    return result;
  }

  public ContainerNode expand(SqlConnection conn) throws HgException {
    FuncCross expCross = new FuncCross();
    HashMap pps = new HashMap();
    pps.put("pRowSet", fetchRows(conn));
    pps.put("xExpStr", topGroupItems);
    pps.put("yExpStr", leftGroupItems);
    pps.put("valExpStr", statItems.length() == 0 ? "count()" : statItems);
    rowSet = (RowSet) expCross.calculate(pps);
    yItemNames = expCross.yItems;
    xItemNames = expCross.xItems;
    HashMap xjMap = collectUnitMap();
    // The corner unit is expanded and sized even when not added, because its width and height give
    // the offsets of the header and data areas.
    Box xj_lt = getOrCreateUnit(xjMap, "lt", this, null);
    // Index i of the lg/ls arrays is the left group level, and level 0's subtotal label differs
    // from deeper levels.
    Box[] xj_lg = new Box[expCross.yItems.length], xj_ls = new Box[expCross.yItems.length];
    for (int i = 0; i < xj_lg.length; ++i) {
      xj_lg[i] = getOrCreateUnit(xjMap, new StringBuffer("lg").append(i + 1).toString(), this, null);
      xj_ls[i] = getOrCreateUnit
          (xjMap, new StringBuffer("ls").append(i + 1).toString(), this, i == 0 ? "合计" : "小计");
    }
    Box[] xj_tg = new Box[expCross.xItems.length], xj_ts = new Box[expCross.xItems.length];
    for (int i = 0; i < xj_tg.length; ++i) {
      xj_tg[i] = getOrCreateUnit(xjMap, new StringBuffer("tg").append(i + 1).toString(), this, null);
      xj_ts[i] = getOrCreateUnit
          (xjMap, new StringBuffer("ts").append(i + 1).toString(), this, i == 0 ? "合计" : "小计");
    }
    Box[] xj_d = new Box[expCross.valItems.length];
    for (int i = 0; i < xj_d.length; ++i) {
      xj_d[i] = getOrCreateUnit(xjMap, new StringBuffer("d").append(i + 1).toString(), this, null);
    }
    Box result = new Box(DocContext.getExtraDataOf(conn), saveAttributes());
    bindAttributes(conn, result);

    Box lt = (Box) xj_lt.expand(conn);
    if (expCross.yItems.length > 0 && expCross.xItems.length > 0) {
      result.children.add(lt);
    }
    lt.x = 0;
    lt.y = 0;
    lt.width = 0;
    // sum is the y position of the next band; it grows by each header row height and then by the
    // data row height.
    int maxRow = 0, sum = 0;
    for (int i = 0; i < xj_lg.length; ++i) {
      lt.width += xj_lg[i].width;
    }
    lt.height = 0;
    for (int i = 0; i < xj_tg.length; ++i) {
      lt.height += xj_tg[i].height;
    }
    String lcv = "";
    int totalDwidth = 0;
    for (int i = 0; i < xj_d.length; ++i) {
      totalDwidth += xj_d[i].width;
    }
    // Per left level, ys counts repeats of the current value beyond its first row, and ycvs holds
    // the value seen in the previous data row.
    int[] ys = new int[expCross.yItems.length];
    String[] ycvs = new String[expCross.yItems.length];
    for (int i = 0; i < ys.length; ++i) {
      ys[i] = 0;
      ycvs[i] = "";
    }
    for (index = 0; index < rowSet.size(); ++index) {
      int y = index;
      currentRowIndex = y;
      Row row = rowSet.get(y);
      // Rows below xItems.length are top header rows; the row at exactly xItems.length is not laid
      // out.
      if (y < expCross.xItems.length) {
        // header rows: top group cells and their subtotal columns
        int x = 0;
        int cx = lt.width;
        String cv = "";

        // Header values start after the left group columns; a run of equal values becomes one box,
        // emitted when the value changes.
        for (int i = expCross.yItems.length; i < row.fieldSize(); ++i) {
          currentColumnIndex = i;
          String scv = row.getString(new StringBuffer("F").append(i + 1).toString());
          if (cv.length() > 0) {
            if (!scv.equals(cv)) {
              currentGroupValue = cv;
              // Steps back so resolve reads the column that ended the run, not the one that broke
              // it.
              currentColumnIndex--;
              Box box = (Box) xj_tg[y].expand(conn);
              currentColumnIndex++;
              // x counts the run's columns beyond the first, so with 2 value items of width 40
              // (totalDwidth 80) and four equal columns, x is 3 and the width is 80*(3/2+1)=160.
              box.width = totalDwidth * (x / expCross.valItems.length + 1);
              box.x = cx;
              box.y = sum;
              cx += box.width;
              result.children.add(box);
              x = 0;
            } else {
              ++x;
            }
          }
          // An empty header value marks a subtotal column; after a real value it gets a box
          // reaching down to the bottom of the header area, and the remaining value columns of
          // that subtotal are skipped.
          if (scv.length() == 0) {
            if (cv.length() > 0) {
              currentGroupValue = "";
              Box box = (Box) xj_ts[y].expand(conn);
              box.height = lt.height - sum;
              box.width = totalDwidth;
              box.x = cx;
              box.y = sum;
              result.children.add(box);
              x = 0;
              i += expCross.valItems.length - 1;
            }
            // The x offset advances by the template's width, not by the expanded box width set
            // above.
            cx += xj_ts[y].width;
          }
          cv = scv;
        }
        sum += xj_tg[y].height;
      } else if (y > expCross.xItems.length) {
        // data rows: left group cells, subtotal rows and value cells
        int x = 0;
        for (int i = 0; i < expCross.yItems.length; ++i) {
          currentColumnIndex = i;
          String scv = row.getString(new StringBuffer("F").append(i + 1).toString());
          if (ycvs[i].length() > 0) {
            if (!scv.equals(ycvs[i])) {
              currentGroupValue = ycvs[i];
              // A left group box is emitted one row late, so resolve reads the last row of the run
              // it covers.
              currentRowIndex--;
              Box box = (Box) xj_lg[i].expand(conn);
              currentRowIndex++;
              box.height = xj_d[0].height * (ys[i] + 1);
              box.x = x;
              // The box covers ys[i]+1 rows, ending at the top of the current row.
              box.y = sum - xj_d[0].height * (ys[i] + 1);
              result.children.add(box);
              ys[i] = 0;
            } else {
              ++ys[i];
            }
          }
          // An empty left value after a real one marks a subtotal row, whose box spans from this
          // level to the right edge of the corner area.
          if (scv.length() == 0 && ycvs[i].length() > 0) {
            currentGroupValue = "";
            Box box = (Box) xj_ls[i].expand(conn);
            box.height = xj_d[0].height;
            box.x = x;
            box.y = sum;
            box.width = lt.width - x;
            result.children.add(box);
            ys[i] = 0;
          }
          ycvs[i] = scv;
          x += xj_lg[i].width;
        }
        int cx = lt.width;
        for (int i = expCross.yItems.length; i < row.fieldSize(); ++i) {
          currentColumnIndex = i;
          currentGroupValue = row.getString(new StringBuffer("F").append(i + 1).toString());
          // Value columns cycle through the d templates, so column i uses d((i - left count) mod
          // value count + 1).
          Box box = (Box) xj_d[(i - expCross.yItems.length) % expCross.valItems.length].expand
              (conn);
          box.x = cx;
          cx += box.width;
          box.y = sum;
          box.height = xj_d[0].height;
          result.children.add(box);
        }
        sum += xj_d[0].height;
      }
    }
    // Cleared so getResolved("n") gives "0" outside an expansion.
    rowSet = null;
    // Autosize is switched on only for this call so the result fits its children, and normal
    // sizing is then restored.
    result.sizeMode = "autosize";
    result.adjustSize();
    result.sizeMode = "normal";

    return result;
  }

  public void loadAttributes(HashMap attrs) {
    super.loadAttributes(attrs);
    leftGroupItems = MapUtil.getString(attrs, "leftGroupItems", leftGroupItems);
    topGroupItems = MapUtil.getString(attrs, "topGroupItems", topGroupItems);
    statItems = MapUtil.getString(attrs, "statItems", statItems);
  }

  public HashMap saveAttributes() {
    HashMap result = super.saveAttributes();
    result.put("leftGroupItems", leftGroupItems);
    result.put("topGroupItems", topGroupItems);
    result.put("statItems", statItems);
    // Entries in attributes are put last and override the three group keys written above.
    result.putAll(attributes);
    return result;
  }

  public Object resolve(SqlConnection conn, String itemName) {
    String result = "";
    // An empty item name means the group value of the cell being expanded.
    if (itemName.length() == 0) {
      result = currentGroupValue;
    } else {
      // Any failure while reading a cell, such as an index out of range, leaves the result as an
      // empty string.
      try {
        for (int i = 0; i < yItemNames.length; ++i) {
          if (itemName.equals(yItemNames[i])) {
            return rowSet.getCellValue(currentRowIndex, i);
          }
        }
        for (int i = 0; i < xItemNames.length; ++i) {
          if (itemName.equals(xItemNames[i])) {
            return rowSet.getCellValue(i, currentColumnIndex);
          }
        }
      } catch (Exception e) {

      }
    }
    return result;
  }

  protected Object getResolved(String key) {
    // "n" is the row count of the current grid and "i" the 1-based loop index of expand.
    if (key.equals("n")) {
      return rowSet != null ? String.valueOf(rowSet.size()) : "0";
    } else if (key.equals("i")) {
      return new Long(index + 1);
    } else {
      return super.getResolved(key);
    }
  }

  public Object clone() {
    // The copy shares the context and is built only from saved attributes, so children and
    // computed layout are not carried over.
    return new CheckboxElement(context, saveAttributes());
  }
}
