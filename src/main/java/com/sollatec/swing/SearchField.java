/*
 * A single-line text field that installs the shared text popup menu and enables dragging its text;
 * columns default to 0.
 */
package com.sollatec.swing;

import javax.swing.JTextField;

/**
      * 单行文本输入框(有右键菜单)
      */
public class SearchField extends JTextField{
    public SearchField(String text,int columns){      
        super(text,columns);
        TextPopupMenu.install(this);
        setDragEnabled(true);
    }
    
    public SearchField(){
        this("",0);
    }
    
    public SearchField(String text){
        this(text,0);
    }
}
