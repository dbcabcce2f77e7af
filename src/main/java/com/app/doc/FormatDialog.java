/*
 * Modal dialog that builds a bullet or numbering label from a prefix, a sequence style and a
 * suffix. The caller hands a numbering expression to open, which blocks while the modal dialog is
 * shown, and afterwards reads the label from buildText.
 */
package com.app.doc;

import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormField;

import java.awt.BorderLayout;

public class FormatDialog extends BaseMailDialog {
	
	private String value;
	
	public FormatDialog(DocBuilder parent) {
		super(parent);
		beforeShow();
		setModal(true);
 	    setTitle("项目符号和编号");
	}

	public void beforeShow() {
		EditableComboBox ecb = new EditableComboBox();
		ecb.setEditable(true);
		ecb.addItem("");
		ecb.addItem("(");
		ecb.addItem("[");
		ecb.addItem("<");
		
		EditableComboBox ecm = new EditableComboBox();
		ecm.setEditable(true);
		ecm.addItem("");
		ecm.addItem("、");
		ecm.addItem(")");
		ecm.addItem("]");
		ecm.addItem(">");
		
		EditableComboBox ecb1 = new EditableComboBox();
		ecb1.setEditable(true);
		ecb1.addItem("1,2,3");
		ecb1.addItem("a,b,c");
		ecb1.addItem("A,B,C");
		ecb1.addItem("一,二,三");
		ecb1.addItem("壹,贰,叁");
		ecb1.addItem("※");
		ecb1.addItem("●");
		ecb1.addItem("○");
		ecb1.addItem("◆");
		ecb1.addItem("◇");
		ecb1.addItem("■");
		ecb1.addItem("□");
		ecb1.addItem("★");
		ecb1.addItem("☆");
		
		fields.add(new FormField("pre","前缀",ecb));
		fields.add(new FormField("seq","序号",ecb1));
		fields.add(new FormField("post","后缀",ecm));
		
		getContentPane().add(createContentPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setSize(240,160);
		centerOnScreen();
	}
	
	public String buildText() {
		StringBuffer sb = new StringBuffer();
		sb.append(getText2("pre"));
		EditableComboBox ecb1 = (EditableComboBox)findField("seq").component;
		int idx = ecb1.getSelectedIndex();
		// The first five sequence entries wrap value in a template expression. For example, value
		// "n" with "a,b,c" gives "{%char(96 + n)%}", so n=1 yields character 97, "a"; "A,B,C" uses
		// 64 instead. Any other entry, such as a symbol or typed text, is appended as it is.
		if (idx == 0) 
			sb.append("{%").append(value).append("%}");
		else if (idx ==1) 
			sb.append("{%char(" ).append("96 + ").append(value).append(")%}");
		else if (idx ==2) 
			sb.append("{%char(64 + " ).append(value).append(")%}");
		else if (idx ==3) 
			sb.append("{%to_cnum(" ).append(value).append(")%}");
		else if (idx ==4) 
			sb.append("{%to_cbnum(" ).append(value).append(")%}");
		else 
			sb.append(ecb1.getSelectedItem());
	    sb.append(getText2("post"));
		return sb.toString();
	}
	
	public void open(String value) {
		this.value = value;
		setVisible(true);
	}
	
}
