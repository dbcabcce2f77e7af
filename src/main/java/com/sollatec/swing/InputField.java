/*
 * Wraps a DragTextArea in a scroll pane so multi-line text can be read and written as one string.
 */
package com.sollatec.swing;

import javax.swing.JScrollPane;

/**
 * 用户输入框
 */
public class InputField extends JScrollPane{
    
    public DragTextArea textArea=new DragTextArea();
    
    public InputField(String content){
        super();
        textArea.setTabSize(4);
        textArea.setText(content!=null?content:"");
        setViewportView(textArea);
    }
    
    public InputField(){
        this("");
    }
    
    public String getText(){
        return textArea.getText();
    }
    
    public void setText(String text){
        // Turns line wrapping off for PNG data URIs so such long data stays on one line. text must
        // not be null here.
        textArea.setLineWrap(!text.startsWith("data:image/png"));
        textArea.setText(text);
        textArea.setCaretPosition(0); //滚动到开头
    }
    
    

}
