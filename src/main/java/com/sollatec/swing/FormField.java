/*
 * Binds a named, labeled Swing input to string values. getValue3 reads the component's content as
 * a string and setValue2 writes a string back; both test the component's type in a fixed order and
 * use that type's own accessor. FormPanel uses name to find fields and uses label, weight and
 * checkBox to lay them out. Combo boxes exchange ComboItem keys rather than display text. An
 * unrecognized component reads as an empty string and ignores writes.
 */
package com.sollatec.swing;

import com.hg.util.ValueConverter;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.text.JTextComponent;

/**
 * 可输入数据的表单控件
 */
public class FormField{
    public String name;
    public String label;
    public JComponent component;
    /**
     * FormPanel assigns a new check box on each layout when the panel is checkable; until then it
     * is null.
     */
    public JCheckBox checkBox;
    /**
     * FormPanel uses this as weighty for both the label and the component, so a larger weight
     * gives this row more of the spare height.
     */
    public int weight = 0; //组件的权重
    public boolean modified=false;
    
    public FormField(String name,String label,JComponent component){
        this.name=name;
        // FormPanel reads the label with length(), so it must not be null; an empty label skips
        // the label column.
        this.label=label; //如果为空,就不显示
        this.component=component;
    }
    
    public String getValue3(){
        // Specific types are tested before the general JTextComponent branch at the end, so a
        // JPasswordField is read through getPassword instead of getText.
        if(component instanceof SearchField){
            return ((SearchField)component).getText();
        }else if(component instanceof JComboBox){
            Object obj=((JComboBox)component).getSelectedItem();
            // An empty combo box, or one with nothing selected, reads as "". An item that is not a
            // ComboItem reads as its toString.
            if(obj!=null){
                if(obj instanceof ComboItem){
                    return ((ComboItem)obj).key;
                }else{
                    return obj.toString();
                }
            }else{
                return "";
            }
        }else if(component instanceof JPasswordField){
            return String.valueOf(((JPasswordField)component).getPassword());
        }else if(component instanceof OpenFileChooser){
            return ((OpenFileChooser)component).getValue();
        }else if(component instanceof AlphaPicker){
            return ((AlphaPicker)component).getValue();
        }else if(component instanceof InputToolBar){
            return ((InputToolBar)component).getText();
        }else if(component instanceof InputField){
            return ((InputField)component).getText();
        }else if(component instanceof DragTextArea){
            return ((DragTextArea)component).getText();
        }else if(component instanceof JCheckBox){
            // Check boxes read as "true" or "false", and setValue2 turns the string back through
            // ValueConverter.toBoolean.
            return String.valueOf(((JCheckBox)component).isSelected());
        }else if(component instanceof StringValue){
            return ((StringValue)component).getValue();
        }else if(component instanceof JSlider){
            return String.valueOf(((JSlider)component).getValue());
        }else if(component instanceof com.hg.jpdprint.CalendarDelegate){
            return ((com.hg.jpdprint.CalendarDelegate)component).getText();
        }else if(component instanceof ChoicePanel){
            return ((ChoicePanel)component).getValue();
        }else if(component instanceof JTextComponent){
            return ((JTextComponent)component).getText();
        }else{
            return "";
        }
    }
    
    /**
     * @param value 不作HTML转义
     */
    public void setValue2(String value){
        // Null is treated as "", so each branch below can pass the value on without a null check.
        if(value==null) value="";
        
        if(component instanceof SearchField){
            ((SearchField)component).setText(value);
        }else if(component instanceof JComboBox){
            JComboBox comboBox=(JComboBox)component;
            // If no item matches, an EditableComboBox takes the value as free text; other combo
            // boxes keep their selection.
            boolean set=false;
            for(int i=0;i<comboBox.getItemCount();i++){
                Object item=comboBox.getItemAt(i);
                // An item matches if it equals the string itself or, for a ComboItem, if its key
                // equals the string. The first match wins, so with duplicate keys the earlier item
                // is selected.
                if(item.equals(value) || (item instanceof ComboItem && ((ComboItem)item).key.equals(value))){
                    comboBox.setSelectedIndex(i);
                    set=true;
                    break;
                }
            }
            //如果没有找到该选项, 则将文本填充到选项中
            if(!set && component instanceof EditableComboBox){
                ((EditableComboBox)component).setSelectedItem(value);
            }
        }else if(component instanceof JPasswordField){
            ((JPasswordField)component).setText(value);
        }else if(component instanceof OpenFileChooser){
            ((OpenFileChooser)component).setValue(value);
        }else if(component instanceof AlphaPicker){
            ((AlphaPicker)component).setValue(value);
        }else if(component instanceof InputToolBar){
            ((InputToolBar)component).setText(value);
        }else if(component instanceof InputField){
            ((InputField)component).setText(value);
        }else if(component instanceof DragTextArea){
            ((DragTextArea)component).setText(value);
        }else if(component instanceof JCheckBox){
            ((JCheckBox)component).setSelected(ValueConverter.toBoolean(value));
        }else if(component instanceof StringValue){
            ((StringValue)component).setValue(value);
        }else if(component instanceof JSlider){
            ((JSlider)component).setValue(ValueConverter.toInt(value));
        }else if(component instanceof ChoicePanel){
            ((ChoicePanel)component).setValue(value);
        }else if(component instanceof com.hg.jpdprint.CalendarDelegate){
            ((com.hg.jpdprint.CalendarDelegate)component).setText(value);
        }else if(component instanceof JTextComponent){
            ((JTextComponent)component).setText(value);
        }
        
        return;
    }
    
    public String toString(){
        // The label doubles as the field's text wherever it is shown through toString, for example
        // as a list item.
        return label;
    }
}
