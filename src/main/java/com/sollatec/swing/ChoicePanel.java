/*
 * Builds one input widget from a text list of choices and converts its state to and from a string.
 * The constructor picks a combo box, a radio group or check boxes by type and fills it from items.
 * setValue and getValue then go through the same type switch, keeping each value in a ComboItem or
 * in a button's name. Check boxes carry several values as a comma-separated list.
 */
package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ChoicePanel extends JPanel{
	public static final int EDITABLE_COMBO = 1;
	public static final int RADIO = 2;
	public static final int CHECKBOX = 3;
	public static final int COMBO = 4;
	
	/**
	 * Fixed by the constructor; decides whether combo or options is used, and the other field
	 * stays null.
	 */
	private int type = EDITABLE_COMBO;
	
	/** 下拉框 */
	private EditableComboBox combo;
	
	/** 单选或多选框列表 */
	private ArrayList options;
	
	/**
	 * 构造函数
	 * @param type 选项形式 
	 * 		EDITABLE_COMBO为可编辑下拉框,COMBO为下拉框,
	 * 		RADIO为单选按钮组, CHECKBOX为复选按钮组
	 * @param items 可选项集合描述,每一项由逗号分隔,构成一项的两个字符串依次为项值和项名，两项间由回车分隔
	 */
	public ChoicePanel(int type,String items){
		this.type = type;
		if(type==EDITABLE_COMBO || type==COMBO)
			setLayout(new BorderLayout());
		else setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		
		// Each line is split on commas: the first part is the value, the second the shown text,
		// and any further parts are ignored. A line with no comma, such as "N", uses its text as
		// both.
		String[] itemArray = items.split("\n");
		// The group is shared by all radio buttons, so at most one is selected.
		ButtonGroup buttonGroup = new ButtonGroup();
		if(type==EDITABLE_COMBO || type==COMBO){
			combo = new EditableComboBox();
			combo.setEditable(type==EDITABLE_COMBO);
			add(combo,BorderLayout.CENTER);
		} else{
			options = new ArrayList();
		}
		for(int i=0;i<itemArray.length;i++){
			String[] pairs = itemArray[i].split(",");
			if(type==EDITABLE_COMBO || type==COMBO){
				combo.addItem(new ComboItem(pairs[0],(pairs.length>1?pairs[1]:pairs[0])));
			} else if(type==RADIO){
				// The shown text is the label part, and the value goes into the button's name so
				// setValue and getValue can match it.
				JRadioButton button = new JRadioButton(pairs[pairs.length>1?1:0],false);
				button.setName(pairs[0]);
				buttonGroup.add(button);
				add(button);
				options.add(button);
			} else if(type==CHECKBOX){
				JCheckBox box = new JCheckBox(pairs[pairs.length>1?1:0],false);
				box.setName(pairs[0]);
				add(box);
				options.add(box);
			}
		}
	}
	
	/** 设置要显示的值 */
	public void setValue(String value){
		// For a combo or radio group, a value that matches no item leaves the current selection
		// unchanged.
		if(type==EDITABLE_COMBO || type==COMBO){
			for(int i=0;i<combo.getItemCount();i++){
				ComboItem item = (ComboItem)combo.getItemAt(i);
				if(item.value.equals(value)){
					combo.setSelectedIndex(i);
					break;
				}
			}
		} else if(type==RADIO){
			for(int i=0;i<options.size();i++){
				if(((JRadioButton)options.get(i)).getName().equals(value)){
					((JRadioButton)options.get(i)).setSelected(true);
					break;
				}
			}
		} else{
			// Every box is set: boxes named in value are checked and all others cleared, so "a,c"
			// over boxes a, b, c leaves only b unchecked.
			String[] selectedValues = value.split(",");
			for(int i=0;i<options.size();i++){
				boolean selected = false;
				for(int j=0;j<selectedValues.length;j++){
					if(((JCheckBox)options.get(i)).getName().equals(selectedValues[j])){
						selected = true;
						break;
					}
				}
				((JCheckBox)options.get(i)).setSelected(selected);
			}
		}
	}
	
	/** 获得要显示的值 */
	public String getValue(){
		if(type==EDITABLE_COMBO || type==COMBO){
			// An editable combo may hold typed text instead of a ComboItem; that text is returned
			// as is.
			if(combo.getSelectedItem()!=null){
				return (combo.getSelectedItem() instanceof ComboItem ? 
						((ComboItem)combo.getSelectedItem()).value:
						combo.getSelectedItem().toString());
			} else return "";
		} else if(type==RADIO){
			for(int i=0;i<options.size();i++){
				if(((JRadioButton)options.get(i)).isSelected())
					return ((JRadioButton)options.get(i)).getName();
			}
			return "";
		} else if(type==CHECKBOX){
			// Joins checked names in display order, so a and c checked gives "a,c", the form
			// setValue accepts.
			StringBuffer buf = new StringBuffer();
			for(int i=0;i<options.size();i++){
				if(((JCheckBox)options.get(i)).isSelected()){
					if(buf.length()>0) buf.append(",");
					buf.append(((JCheckBox)options.get(i)).getName());
				}
			}
			return buf.toString();
		}
		return "";
	}
}
