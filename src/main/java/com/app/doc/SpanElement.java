/*
 * A Box of element type "loop" with a direction and the counters index, totalWidth and
 * totalHeight. The counters are readable through getResolved as Long values under "i",
 * "totalWidth" and "totalHeight". The direction defaults to vertical and round-trips through the
 * "direction" attribute.
 */
package com.app.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

public class SpanElement extends Box {
  public static final int DIR_VERTICAL = 0;
  public static final int DIR_HORIZONTAL = 1;
  public static final int DIR_OTHER = 2;
  public static final int DIR_CIRCULAR = 3;

  public int direction;
  public int index;
  public int totalHeight =0;
  public int totalWidth =0;

  public SpanElement(DocData owner, HashMap atts) {
    super(owner,atts);
  }

  public SpanElement(DocData owner) {
    super(owner);
  }


  protected void assignId(){
    super.assignId();
    this.elementType="loop";
    direction = DIR_VERTICAL;
  }

  public void putAttributes(HashMap atts){
    super.putAttributes(atts);
    // Direction changes only when the key is present: "h" gives horizontal, "v" vertical, "t" or
    // "c" circular, and anything else DIR_OTHER.
    if(atts.containsKey("direction")){
      String s=MapUtil.getString(atts,"direction","h");
      if(s.equals("h"))
        direction=DIR_HORIZONTAL;
      else if(s.equals("v"))
        direction=DIR_VERTICAL;
      else if(s.equals("t")||s.equals("c"))
        direction=DIR_CIRCULAR;
      else
         direction=DIR_OTHER;
    }
  }

  public HashMap getAttributes(){
    HashMap atts=super.getAttributes();
    String s="";

   // Circular is always written as "c", so "t" reads back as "c". DIR_OTHER writes an empty
   // string, which reads back as DIR_OTHER. Generic attributes added afterwards override this
   // entry.
   if(direction == DIR_HORIZONTAL)
     s="h";
   else if(direction == DIR_VERTICAL)
     s="v";
   else if(direction==DIR_CIRCULAR)
     s="c";

    atts.put("direction",s);
    atts.putAll(attributes);
    return atts;
  }

  protected Object getResolved(String key) {
    if(key.equals("i"))
      return new Long(index);
    else if(key.equals("totalWidth"))
      return new Long(totalWidth);
    else if(key.equals("totalHeight"))
      return new Long(totalHeight);
    else
      return super.getResolved(key);
  }

  public Object clone(){
    return new SpanElement(context,getAttributes());
  }
}
