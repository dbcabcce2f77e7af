/*
 * Resizable editor element over a HeaderElement model. Outside text editing, property changes
 * apply to the whole element, limited to font attributes the model already holds.
 */
package com.app.doc;

import java.awt.Color;

import com.hg.util.ColorUtil;
import com.hg.util.ValueConverter;

public class ExtraTextElement extends ResizableElement {
   public ExtraTextElement(DocBuilder editor, HeaderElement model) {
      super(editor, model);
   }

   public ExtraTextElement(DocBuilder editor, DocData doc) {
      this(editor, new HeaderElement(doc));
   }

   protected ResizableElement createCopy() {
      return new ExtraTextElement(app, (HeaderElement) model.clone());
   }

   protected String getIconName() {
      return "extele";
   }

   public void applyPropertyAtCaret(String key, Object value) {
      if(!isEditing()) {
         // A font key takes effect only if the model's raw attributes already contain it. A Color
         // value is stored as a hex string.
         if(key.equals("fontName") || key.equals("fontSize") || key.equals("fontColor")) {
            if(((HeaderElement) model).getRawAttributes().containsKey(key)) {
               if(key.equals("fontColor")) {
                  value = ColorUtil.toHex((Color)value);
               }
               setProperty(key, value);
               repaint();
            }
         } else if(key.equals("zoom") && ((HeaderElement) model).getRawAttributes().containsKey("fontSize")) {
            key = "fontSize";
            int size = ValueConverter.toInt(model.getAttribute(key), TextRun2.defaultFontSize) +
                  ValueConverter.toInt(value, 0);
            if(size < 6) {
               size = 6;
            }
            setProperty(key, String.valueOf(size));
            repaint();
         }
      } else {
         super.applyPropertyAtCaret(key, value);
      }
   }
}
