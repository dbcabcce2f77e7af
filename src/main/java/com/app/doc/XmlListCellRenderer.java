/*
 * One JLabel with the xml icon is reused to paint every list cell; each call sets its text from
 * the value and swaps in selection colours.
 */
package com.app.doc;

import com.sollatec.swing.Resource;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class XmlListCellRenderer extends JLabel implements ListCellRenderer{
  
  public XmlListCellRenderer(){
    super();
    // JLabel is not opaque by default; without this the selection background would not be painted.
    setOpaque(true);   
    setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    setIcon(Resource.getIcon("xml"));
  }
  
  public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean isFocused){
    setText(String.valueOf(value));    
    setBackground(isSelected?list.getSelectionBackground():list.getBackground());
    setForeground(isSelected?Color.WHITE:Color.BLACK);
    return this;
  }
  
}
