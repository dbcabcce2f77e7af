/*
 * Resizable element backed by a ListElement, wrapping plain DocData in one when needed; copies
 * clone the model, and it uses the "for" icon.
 */
package com.app.doc;

/** 
 * for循环
 */ 
public class ForShape extends ResizableElement{
   
  public ForShape(DocBuilder builder,ListElement model){
    super(builder,model); 
  }
  
  public ForShape(DocBuilder builder,DocData model){
    this(builder,new ListElement(model)); 
  }
    
  protected ResizableElement createCopy(){
    return new ForShape(app,(ListElement)model.clone());
  }
   
  protected String getIconName(){
    return "for";
  }
   
}
