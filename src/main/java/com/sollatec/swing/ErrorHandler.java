/*
 * Wraps JOptionPane dialogs for messages, errors, delete confirmation, HTML text and choice or
 * text input. Each method builds its components, shows a modal dialog and maps the pressed button
 * back to a result. Null, -1 or Integer.MIN_VALUE mark a cancel. showMessageAt replaces a null
 * parent with Icons.getOwnerFrame, and showError and confirmDelete always use it; the other
 * methods pass their component straight to JOptionPane. Error dialogs can open a stack-trace text
 * dialog or a mailto link through FileUtil.openInBrowser.
 */
package com.sollatec.swing;

import com.hg.util.HgException;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import com.hg.util.FileUtil;
import com.hg.util.ValueConverter;

/**
 * 显示消息和输入对话框的简便方法封装.
 */

public class ErrorHandler {
    
    /**
     * 显示OK消息
     * @param m
     */
    public static void showMessage(String m){
        showMessageAt(null,m);
    }
    
    /**
     * 显示消息
     * @param c
     * @param m
     */
    public static void showMessageAt(Component c,String m){
        JOptionPane.showMessageDialog((c!=null)?c:Icons.getOwnerFrame(),m);
    }
    
    public static void showError(Throwable ex){
        showErrorIn(Icons.getOwnerFrame(),ex);
    }
    
    private static String urlEncode(String s){
        // Falls back to the raw string if the GBK charset is missing, so the mail link is still
        // built, just unencoded.
        try{return URLEncoder.encode(s,"GBK");}catch(UnsupportedEncodingException ex){return s;}
    }
    
    /**
     * 显示异常消息
     */
    public static void showErrorIn(Component c,Throwable ex){
        String msg=ex.getMessage();
        // Because an options array is given, the result is the index of the pressed button: 0 for
        // the first, 1 for details, 2 for report, and -1 when the dialog is closed. 0 and -1 do
        // nothing further.
        int dialogType=JOptionPane.showOptionDialog(c,msg,"错误",JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.ERROR_MESSAGE,
        null,
        new Object[]{"确定","详细...","报告"},null);
        // NO_OPTION equals 1, so this branch handles the second (details) button and shows the
        // full stack trace.
        if(dialogType==JOptionPane.NO_OPTION){
            TextDialog.showMessage2(HgException.getStackTraceMsg(ex));
            return ;
        }else if(dialogType==2){
            //报告: 以邮件方式发送错误信息
            StringBuffer ms=new StringBuffer();
            // The body is a fixed version string, a CRLF and the exception message, encoded as one
            // GBK string before it goes into the link.
            ms.append("9.2.9").append("\r\n").append(msg);
            String body=urlEncode(ms.toString());
            ms.setLength(0);
            // Subject and body are encoded separately because each becomes its own query parameter
            // of the mailto URL.
            ms.append("mailto:bugs@mail.example");
            ms.append("?subject=").append(urlEncode("错误报告"));
            ms.append("&body=").append(body);
            FileUtil.openInBrowser(ms.toString());
        }
    }
    
    public static boolean confirmDelete(){
        int maybe=JOptionPane.showConfirmDialog(Icons.getOwnerFrame(),
        "确实要删除吗?","删除",JOptionPane.YES_NO_OPTION);
        // Closing the dialog returns CLOSED_OPTION, so only an explicit yes returns true.
        if(maybe==JOptionPane.YES_OPTION){
            return true;
        }
        return false;
    }
    
    /**
     * 显示HTML标记的文档
     */
    public static void showHtml(Component c,String sHtml){
        showHtmlDialog(c,sHtml,(Icon)null);
    }
    public static void showHtmlDialog(Component c,String sHtml,Icon icon){
        JEditorPane textPane=new JEditorPane();
        textPane.setBorder(BorderFactory.createEtchedBorder());
        textPane.setContentType("text/html");
        // Activated links open in the external browser instead of navigating inside the read-only
        // pane.
        textPane.addHyperlinkListener(new HyperlinkListener(){
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED){
                    FileUtil.openInBrowser(e.getURL().toString());
                }
            }
        });
        textPane.setEditable(false);
        textPane.setText(sHtml);
        TextPopupMenu.install(textPane);
        int maybe=JOptionPane.showOptionDialog(c,textPane,"关于",JOptionPane.YES_NO_OPTION,
        JOptionPane.INFORMATION_MESSAGE,icon,new Object[]{"JDK环境","确定"},null);
        // OK_OPTION is 0, the index of the first custom option. So this branch runs for the
        // environment button, not the confirm button, and lists every system property as key=value
        // lines.
        if(maybe==JOptionPane.OK_OPTION){
            Properties ps=System.getProperties();
            StringBuffer sb=new StringBuffer();
            Enumeration keys=ps.keys();
            while(keys.hasMoreElements()){
                String key=(String)keys.nextElement();
                String val=(String)ps.get(key);
                sb.append(key).append("=").append(val).append("\n");
            }
            TextDialog.showTitledMessage("JDK环境",sb.toString());
        }
    }
    
    /**
     * 选择其中一个.
     * @param radioItems, 每个Radio框的内容
     * @param defaultChoice in [0,len(radioItems))
     */
    public static int chooseRadio(Component c,String prompt,String[] radioItems,int defaultChoice){
        ButtonGroup bg=new ButtonGroup();
        JRadioButton[] radios=new JRadioButton[radioItems.length];
        for(int i=0;i<radios.length;i++){
            radios[i]=new JRadioButton(radioItems[i]);
            bg.add(radios[i]);
        }
        // An out-of-range default selects the first radio, so one radio is always selected when
        // the dialog opens. For example, a default of 5 with three items selects item 0.
        if(defaultChoice>=0 && defaultChoice<radios.length){
            radios[defaultChoice].setSelected(true);
        }else{
            radios[0].setSelected(true);
        }
        int maybe=JOptionPane.showConfirmDialog(c,radios,prompt,JOptionPane.OK_CANCEL_OPTION);
        // Cancel or closing the dialog returns -1.
        if(maybe==JOptionPane.OK_OPTION){
            for(int i=0;i<radioItems.length;i++){
                if(radios[i].isSelected()){
                    return i;
                }
            }
            return -1;
        }else{
            return -1;
        }
    }

    /**
     * 选择其中几个,
     * @param list 
     * @return 返回选中者在list中的下标
     */
    public static int[] chooseCheckboxes(Component c,String prompt,String[] list){
        JCheckBox[] cks=new JCheckBox[list.length];
        for(int i=0;i<list.length;i++){
            cks[i]=new JCheckBox(list[i]);
        }
        // Selected indexes are collected as a comma-joined string and parsed back. For example,
        // ticking the first and third boxes yields "0,2" and then the array {0, 2}. Cancel gives
        // null, while OK with nothing ticked gives an empty array, so callers can tell the two
        // apart.
        StringBuffer result=new StringBuffer();
        int maybe=JOptionPane.showConfirmDialog(c,cks,prompt,JOptionPane.OK_CANCEL_OPTION);
        if(maybe==JOptionPane.OK_OPTION){
            for(int i=0;i<list.length;i++){
                if(cks[i].isSelected()){
                    if(result.length()>0) result.append(",");
                    result.append(String.valueOf(i));
                }
            }
            if(result.length()==0) return new int[0];
            String[] sa=result.toString().split(",");
            int[] ia=new int[sa.length];
            for(int i=0;i<ia.length;i++){
                ia[i]=Integer.parseInt(sa[i]);
            }
            return ia;
        }else{
            //用户取消了
            return null;
        }
    }
    

        public static String inputText(Component c,String prompt){
            return inputTextWithDefault(c,prompt,"");
        }
        
        /**
         * 用户输入一行文本
         * @param c
         * @param prompt 在输入框之前的说明
         * @param def 输入框的初始内容
         * @return 取消按钮返回null
         */
        public static String inputTextWithDefault(Component c,String prompt,String def){
            return inputTextWithListener(c,prompt,def,/*listener*/null);
        }

        /**
         * 用户输入一行文本，可以按上下键选择记录
         * @param c
         * @param prompt 在输入框之前的说明
         * @param def 输入框的初始内容
         * @param listener 按键监听器
         * @return 取消按钮返回null
         */
        public static String inputTextWithListener(Component c,String prompt,String def,KeyListener listener){
            // SearchField supplies the text popup menu; the listener, when given, receives the
            // field's key events.
            SearchField input=new SearchField(def);
            if(listener!=null) input.addKeyListener(listener);
            int dialogType=JOptionPane.showConfirmDialog(c,input,
                    new StringBuffer("请输入").append(prompt).toString(),
                    JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
            if(dialogType==JOptionPane.OK_OPTION){
                return input.getText();
            }else return null;
        }
        
        /**
         * 要求用户输入一个整数
         */
        public static int inputInt(Component c,String title,int def){
            JSpinner input=new JSpinner();
            // The spinner's default number model has no bounds, so def is shown as given.
            input.setValue(new Integer(def));
            Object[] message={input};
            String[] options={"确定","取消"};
            int dialogType=JOptionPane.showOptionDialog(c,message,title,
            JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,
            null,options,options[0]);
            // The first option has index 0, which equals OK_OPTION. Any other outcome returns
            // Integer.MIN_VALUE as the cancel marker.
            if(dialogType==JOptionPane.OK_OPTION){
                String num=((JSpinner)message[0]).getValue().toString();
                if(num!=null) return ValueConverter.toInt(num);
            }
            return Integer.MIN_VALUE;
        }
}
