/*
 * Toolbar input that opens a link property form when activated, fills it from the current value,
 * and on OK writes the edited link back as its text and notifies listeners.
 */
package com.app.doc;

import com.sollatec.swing.InputToolBar;
import com.sollatec.swing.FormPanel;
import com.sollatec.swing.Resource;

import javax.swing.JOptionPane;

public class HyperlinkEditor extends InputToolBar {
	public HyperlinkEditor(DocBuilder doc) {
		this.setIcon(Resource.getIcon("href"));
	}
	public static FormPanel createPropertyPanel(){
		FormPanel theUi=new LinkPropertyPanel();
		return theUi;
	}
	protected void onActivate(){
		String href=this.getValue();
		if(!href.startsWith("mailto:") && href.indexOf('@')>0 && href.indexOf('.')>href.indexOf('@')){
			//邮件地址
			href="mailto:"+href;
		}
		FormPanel ui=createPropertyPanel();
		ui.setValue("href",href);
		// The value keeps href, target and method on separate lines; act: and js: links are saved
		// as the href alone.
		String[] sections=href.split("\n");
		ui.setValue("href",sections[0]);
		if(sections.length>1) ui.setValue("target",sections[1]);
		if(sections.length>2) ui.setValue("method",sections[2]);
		if(JOptionPane.showConfirmDialog(null,new Object[]{ui},"设置超链接",JOptionPane.OK_CANCEL_OPTION)== JOptionPane.OK_OPTION){
			StringBuffer buf=new StringBuffer();
			buf.append(ui.getValue("href"));
			if(!(buf.toString().startsWith("act:")||buf.toString().startsWith("js:"))){
				//非特殊功能
				buf.append("\n").append(ui.getValue("target"));
				buf.append("\n").append(ui.getValue("method"));
			}
			this.setText(buf.toString().trim());
			this.fireStateChanged();
		}
	}
}
