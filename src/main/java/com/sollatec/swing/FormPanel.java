/*
 * Collects FormFields in a list and lays them out as label-and-input pairs in a GridBagLayout,
 * either on itself or on a new panel. Fields are only placed when layoutFields or createPanel
 * runs. Each layout rebuilds the grid from scratch and, when checkable, gives each visible field a
 * new check box. Values are read and written by field name through findField, which returns the
 * first field with that name.
 */
package com.sollatec.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 表单信息输入面板
 */
public class FormPanel extends JPanel{
    public ArrayList fields=new ArrayList();
    /**
     * Number of label-and-input pairs per grid row.
     */
    protected int columns=1;
    protected boolean expanded=false;
    protected boolean checkable=false;
    
    /**
     * Swing keeps a component in one container at a time, so laying the fields out here moves them
     * out of any panel laid out earlier.
     */
    protected JPanel createPanel(){
        JPanel panel=new JPanel();
        layoutInto(panel);
        return panel;
    }
    
    /**
     * 取得字段的值
     */
    public String getValue(String fieldName){
        FormField field=findField(fieldName);
        if(field!=null)
            return field.getValue3();
        else
            return "";
    }
    
    /**
     * 取得CHECK框的选中状态
     */
    public boolean isChecked(String fieldName){
        FormField field=findField(fieldName);
        // Requires an existing field and a layout done while checkable was set; otherwise the call
        // fails with a NullPointerException.
        return field.checkBox.isSelected();
    }
    
    /**
     * 设置值,但除CHECK框外
     */
    public void setValue(String fieldName,String value){
        FormField field=findField(fieldName);
        if(field!=null)
            field.setValue2(value);
    }
    
    public FormField findField(String fieldName){
        for(int i=0;i<fields.size();i++){
            FormField field=(FormField)fields.get(i);
            if(field.name.equals(fieldName)){
                return field;
            }
        }
        return null;
    }
    
    /**
     * 加入一个输入框
     */
    public void addField(FormField field){
        fields.add(field);
    }
    
    /*
     * 重新布置布局
     * 如果加入或删除了输入框,应该调用一次本方法.
     */
    public void layoutFields(){
        layoutInto(this);
    }
    
    /**
     * 布局到指定的panel里
     * @param panel
     */
    private void layoutInto(JPanel panel){
        // removeAll lets the method run again after fields change without leaving old labels or
        // check boxes behind.
        panel.removeAll();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc=new GridBagConstraints();
        gbc.fill=GridBagConstraints.HORIZONTAL;
        gbc.anchor=GridBagConstraints.EAST;
        
        // The constraints object is reused across fields, so each value a field needs is set again
        // every time. A hidden field is skipped but still uses its index, leaving its grid cell
        // empty.
        for(int i=0;i<fields.size();i++){
            FormField field=(FormField)fields.get(i);
            //行或列0,1,2,...
            if(field.component.isVisible()){
                gbc.gridwidth=1; 
                gbc.gridheight=1;            
                // Each field uses two grid columns: label, then component (three when checkable,
                // the check box last). E.g. columns=2, i=3 gives row 1, gridx 2, and gridx 3 for
                // the component.
                gbc.gridy=Integer.parseInt(String.valueOf(Math.round(Math.ceil(i/columns))));
                gbc.gridx=(i % columns)*(checkable?3:2);
                field.component.setName(field.name);
                // An empty label lets the component span both columns of its pair. A label of a
                // single space keeps its column but shows no text.
                if(field.label.length()==0){
                    gbc.gridwidth=2; //不显示标签
                }else{
                    gbc.gridwidth=1; //显示
                    gbc.weightx=0; //标签宽度保持新建时的宽度
                    gbc.weighty=field.weight; //标签高度随窗口大小成比例变化(如果其它有变化的话)
                    gbc.fill=GridBagConstraints.NONE; //标签不扩展
                    JLabel lb=new JLabel((!field.label.equals(" ")?(new StringBuffer(" ").append(field.label).append(":"))
                                                :(new StringBuffer("")))
                                                .toString());
                    lb.setName(new StringBuffer("label__").append(field.name).toString());
                    panel.add(lb,gbc);
                    gbc.gridx++;
                }
                
                gbc.weightx=100; //输入框宽度随窗口大小成比例变化
                gbc.weighty=field.weight; //输入框高度随窗口大小成比例变化
                gbc.fill=GridBagConstraints.BOTH;
                panel.add(field.component,gbc);

                if(checkable){
                    // Adding gridwidth puts the check box right after the component, whether the
                    // component spans one column or two.
                    gbc.gridx+=gbc.gridwidth;
                    gbc.gridwidth=1;
                    field.checkBox=new JCheckBox("",false);
                    gbc.weightx=0;
                    panel.add(field.checkBox,gbc);
                }
            }
        }
    }
    
    /**
     * 一行输出数据
     * @return key为name
     */
    public HashMap getValues(){
        // Fields with the same name overwrite each other here, so the last one wins, unlike
        // findField where the first wins.
        HashMap map=new HashMap();
        for(int i=0;i<fields.size();i++){
            FormField field=(FormField)fields.get(i);
            map.put(field.name,field.getValue3());
        }
        return map;
    }
    
    public void addFields(ArrayList list){
        fields.addAll(list);
    }
    
    /**
     * 如果字段为空,弹出提示框
     * @param fieldName name属性
     * @return 返回是否将处理权移交给操作者(当用户未输入任何东西时,true)
     */
    public boolean checkEmpty(String fieldName){
        boolean stopped=false;
        // The field must exist: an unknown name reads as "", and the findField call that follows
        // then returns null.
        if(getValue(fieldName).length()==0){
            JOptionPane.showMessageDialog(this,
            new StringBuffer(String.valueOf(findField(fieldName).label)).append("不能为空").toString());
            findField(fieldName).component.requestFocus();
            stopped=true;
        }
        return stopped;
    }
}
