/*
 * Resizable element backed by a LineElement, wrapping plain DocData in one when needed; copies
 * clone the model.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.hg.util.ValueConverter;

import java.awt.event.MouseEvent;

/** 
 * 多边形 
 */ 
public class PolygonShape extends ResizableElement{
   
  public PolygonShape(DocBuilder builder,LineElement model){
    super(builder,model); 
  }
  
  public PolygonShape(DocBuilder builder,DocData model){
    this(builder,new LineElement(model));
  } 
  
  protected ResizableElement createCopy(){
    return new PolygonShape(app,(LineElement)model.clone());
  }
  
  protected String getIconName(){
    // Only a four-sided polygon gets the polygon icon; others return null.
    return ((LineElement)model).sides.equals("4")?"polygon":null;
  }
  
  /**
   * Outside edit mode a double-click asks for the side count, pre-filled from the points attribute
   * or 3, and stores it only when it is at least 3; in edit mode the base handling runs.
   */
  protected void onDoubleClick(MouseEvent e){
    if(!isEditing()){
      int count=ErrorHandler.inputInt(app,"边数",ValueConverter.toInt(model.getAttribute("points"),3));
      if(count>=3){ 
        setProperty("points",String.valueOf(count));
      }
    }else{
      super.onDoubleClick(e);
    }  
  }
   
}
