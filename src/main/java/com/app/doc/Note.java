/*
 * A Box whose outline is drawn from the path string kept in its "path" attribute. When the path is
 * empty it falls back to the inherited shape.
 */
package com.app.doc;

import com.hg.util.MapUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class Note extends Box{

    public String path;

    protected ContainerNode createCopy(DocData document) {
        return new Note(document, this.getAttributes());
    }

    public Note(DocData owner, HashMap atts) {
        super(owner,atts);
    }

    public Note(DocData owner) {
        super(owner);
    }

    protected void assignId(){
        super.assignId();
        this.elementType="path";
        path="";
    }

    public void putAttributes(HashMap atts){
        super.putAttributes(atts);
        path=MapUtil.getString(atts,"path",path);

    }
    public HashMap getAttributes(){
        HashMap atts=super.getAttributes();
        atts.put("path",path);
        // The generic attributes map is added last, so any "path" entry in it overrides the field.
        atts.putAll(attributes);
        return atts;
    }

    public Object clone(){
        return new Note(context,getAttributes());
    }

    protected Shape createShape(Graphics2D g) {
    if(path.length()>0){
      // The parsed path is scaled to the box's width and height, then shifted so its bounds start
      // at 0,0. For example, bounds 50 by 20 at (10,10) in a 100 by 40 box scale by 2 to bounds at
      // (20,20), then move to (0,0).
      Shape shape = GraphicsUtil.parsePath(path);
      // resize the path.
      Rectangle2D rc = shape.getBounds2D();
      AffineTransform transform = new AffineTransform();
      transform.scale(this.width / rc.getWidth(), this.height / rc.getHeight());
      shape = transform.createTransformedShape(shape);
      // move the path to origin point.
      rc = shape.getBounds2D();

      transform = new AffineTransform();
      transform.translate( -rc.getX(), -rc.getY());
      shape = transform.createTransformedShape(shape);
      return shape;
    }else
       return super.createShape(g);
  }
}
