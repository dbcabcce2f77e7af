/*
 * Chart map area that also carries a link, an attribute map and a list of items.
 */
package com.app.doc;

import com.sollatec.swing.ChartMapArea;

import java.awt.Shape;
import java.util.List;
import java.util.Map;

public class RectItem extends ChartMapArea {
  public String link;
  public Map attributes;
  public List items;
  public RectItem(String _id,
                     Shape _shape, int _level) {
    super(_id,_shape,_level);
  }
}
