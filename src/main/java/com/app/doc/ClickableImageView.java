/*
 * Resizable element built around an ImageNode model; copies are built around a clone of that node,
 * and double-click either keeps the base editing behaviour or sets the url property to the image
 * library's selected file embedded as a data URI.
 */
package com.app.doc;

import java.awt.event.MouseEvent;

/**
 * Image element whose double-click, outside content editing, fills the image from the image library.
 */
public class ClickableImageView extends ResizableElement {

    public ClickableImageView(DocBuilder editor, ImageNode node) {
        super(editor,node);
    }

    public ClickableImageView(DocBuilder editor, DocData doc) {
        this(editor, new ImageNode(doc));
    }

    protected ResizableElement createCopy() {
        return new ClickableImageView(app, (ImageNode) ((ImageNode) model).
                                  clone());
    }


    protected String getIconName() {
        // The icon name is given only while the node has no image; once an image is set it returns
        // null.
        return ((ImageNode)model).image == null ? "img" : null;
    }

    protected void onDoubleClick(MouseEvent evt) {
       if(!isEditing()){
          String path=app.getImageLib().getSelectedFile();
          if(path!=null){
            setProperty("url", GraphicsUtil.embedFileAsDataUri(path));
          }
       }else{
         super.onDoubleClick(evt);
       }
    }
}
