/*
 * Shows a message label across the center with an optional row of status regions packed on the
 * right, each addressed by its array index.
 */
package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * 一个标签和若干关联的小按扭
 */
public class StatusBar extends JPanel{
    private StatusRegion label;
    private StatusRegion[] buttons;
  
    /**
     * 一个标签和多个关联按扭
     */
    public StatusBar(StatusRegion[] buttons){
        super(new BorderLayout());
        this.buttons=buttons;
        this.label=new StatusRegion("",0);
        add(label,"Center");
        JPanel panel=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        if(buttons!=null){
            for(int i=0;i<buttons.length;i++){
                panel.add(buttons[i]);
            }
        }
        add(panel,"East");
    }
    
    public StatusBar(){
        this(null);
    }
    
    public void setMessage(String message){
        label.setText(message);
        // The tooltip shows the full message when the label is too narrow for it.
        label.setToolTipText(message);
    }
    
    public void setText(int buttonIndex,String message){
        // A null array or an index past the end is ignored.
        if(buttons==null || buttons.length<=buttonIndex) return;
        buttons[buttonIndex].setText(message);
    }
}
