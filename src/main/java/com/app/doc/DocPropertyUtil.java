/*
 * Turns a row of property values into strings and runs them against a document through
 * QueryConfig. An XDocRequest slot is held for the duration and released in the finally block.
 */
package com.app.doc;

import java.awt.Color;
import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import com.hg.util.ColorUtil;
import com.hg.util.RowSetXml;

public class DocPropertyUtil {
   private static final String xdataKey = "_xdata";

   public static DocData applyProperties(DocData doc, Map row) throws Exception {
      XDocRequest request = null;
      try {
         Map rowStr = new HashMap();
         request = new XDocRequest(null, null);
         for (Object key : row.keySet()) {
            // The _xdata entry passes through unconverted, and only when it is non-null. Every
            // other key is stored as a string.
            if(key.equals(DocPropertyUtil.xdataKey)) {
               if(row.get(DocPropertyUtil.xdataKey) != null) {
                  rowStr.put(DocPropertyUtil.xdataKey, row.get(DocPropertyUtil.xdataKey));
               }
               continue;
            }
            Object value = row.get(key);
            // Images become data URIs, colors become hex strings and string matrices become
            // RowSetXml output before the toString below. A null value is stored as an empty
            // string.
            if(value instanceof Image) {
               value = GraphicsUtil.toDataUri((Image) value);
            } else if(value instanceof Color) {
               value = ColorUtil.toHex((Color) value);
            } else if(value instanceof String[][]) {
               value = RowSetXml.fromMatrix((String[][]) value);
            }

            rowStr.put(key, value != null ? value.toString() : "");

         }
         return QueryConfig.execute(null, doc, rowStr);
      } finally {
         if(request != null) {
            request.releaseSlot();
         }
      }
   }
}
