/*
 * Base for modal mail dialogs owned by the frame around a given component. It provides a check
 * that reports an empty form field.
 */
package com.app.doc;

import java.awt.Component;

import javax.swing.JOptionPane;

import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.Icons;

public class BaseMailDialog extends BaseDialog {
   public static final int MODE_FIXED = 0, MODE_AUTO = 1;

   public int width = 0;

   public BaseMailDialog(Component owner) {
      super(JOptionPane.getFrameForComponent(owner));
      Icons.applyWindowIcon(this);
      setModal(true);
   }

   /**
    * Returns true when the field is empty, after showing a message with the field's label and
    * focusing that field, so callers can return early.
    */
   protected boolean isFieldEmpty(String fieldName) {
      if(getText2(fieldName).length() == 0) {
         JOptionPane.showMessageDialog(this,
               findField(fieldName).label + "不能为空");
         findField(fieldName).component.requestFocus();
         return true;
      }
      return false;
   }
}
