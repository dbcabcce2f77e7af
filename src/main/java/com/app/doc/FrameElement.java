/*
 * Report element that expands into a container Box holding one child Box per field of the fetched
 * row set. Direction 0 stacks the children downward and direction 1 stacks them across. expand
 * steps the shared index field through the fields. resolve and getResolved read rowSet at that
 * index, so they give field-specific answers only during expansion; afterwards rowSet is null and
 * "n" yields "0". The total size comes either from the measured container or from the stacked
 * offset, depending on sizeMode and direction.
 */
package com.app.doc;

import com.hg.data.Field;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

import java.util.HashMap;

public class FrameElement extends ReportBase {
   public FrameElement(DocData doc, HashMap attrs) {
      super(doc, attrs);
   }

   public FrameElement(DocData doc) {
      super(doc);
   }

   protected void initDefaults() {
      super.initDefaults();
      elementType = "field";
      sizeMode = "normal";
   }

   public ContainerNode expand(SqlConnection con) throws HgException {
      index = 0;
      Box row = new Box(DocContext.getExtraDataOf(con), saveAttributes());
      bindAttributes(con, row);

      if(direction == 2) {
         row.x = 0;
         row.y = 0;
      }

      int fY = 0;
      fetchRows(con);
      index = 0;
      while(index < rowSet.fieldSize()) {
         Box field = new Box(DocContext.getExtraDataOf(con), saveAttributes());
         // Child names are one-based: name_1, name_2 and so on.
         field.name = name + "_" + (index + 1);
         bindAttributes(con, field);
         appendChildren(con, field);
         field.adjustSize();

         // fY is the running offset. For example, under direction 0, field heights 20 and 30 give
         // y values 0 and 20, and fY ends at 50.
         if(direction == 0) {
            field.y = fY;
            field.x = 0;
            fY += field.height;
         } else if(direction == 1) {
            field.x = fY;
            field.y = 0;
            fY += field.width;
         }

         row.children.add(field);
         index++;
      }
      rowSet = null;
      row.adjustSize();
      // Auto size modes take the measured container size. Otherwise the fixed height or width
      // applies, except height under direction 0 and width under direction 1, where the running offset fY is used.
      if(sizeMode.equals("autoheight") || sizeMode.equals("autosize")) {
         totalHeight = row.height;
      } else if(direction == 0) {
         totalHeight = fY;
      } else {
         totalHeight = height;
      }
      if(sizeMode.equals("autowidth") || sizeMode.equals("autosize")) {
         totalWidth = row.width;
      } else if(direction == 1) {
         totalWidth = fY;
      } else {
         totalWidth = width;
      }
      return row;
   }

   public HashMap saveAttributes() {
      HashMap map = super.saveAttributes();
      map.putAll(attributes);
      return map;
   }

   public Object resolve(SqlConnection con, String tableName) {
      try {
         Field rs = rowSet.fieldAt(index);
         // Only the name column is resolved, to the current field's name. Any other column, or a
         // failed lookup, yields an empty string.
         if(tableName.equalsIgnoreCase("name")) {
            return rs.name;
         }
         return "";
      } catch (Exception e) {
         return "";
      }
   }

   protected Object getResolved(String field) {
      if(field.equals("n"))
         return rowSet != null ? String.valueOf(rowSet.size()) : "0";
      return super.getResolved(field);
   }

   public Object clone() {
      return new FrameElement(context, saveAttributes());
   }
}
