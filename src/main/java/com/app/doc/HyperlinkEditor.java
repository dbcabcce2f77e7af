package com.app.doc;

import com.sollatec.swing.InputToolBar;
import com.sollatec.swing.PropertyPanel;
import com.sollatec.swing.Resource;

import javax.swing.JOptionPane;

public class HyperlinkEditor extends InputToolBar {
	public HyperlinkEditor(DocBuilder doc) {
		this.setIcon(Resource.getIcon("href"));
	}
	public static PropertyPanel createPropertyPanel(){
		PropertyPanel theUi=new LinkPropertyPanel();
		return theUi;
	}
	protected void onActivate(){
		String href=this.getValue();
		// A value with an '@' not in first place and a later '.' is treated as an email address
		// and given the mailto: prefix.
		if(!href.startsWith("mailto:") && href.indexOf('@')>0 && href.indexOf('.')>href.indexOf('@')){
			//邮件地址
			href="mailto:"+href;
		}
		PropertyPanel ui=createPropertyPanel();
		ui.setProperty("href",href);
		// The stored value holds href, target and method on separate lines.
		String[] sections=href.split("\n");
		ui.setProperty("href",sections[0]);
		if(sections.length>1) ui.setProperty("target",sections[1]);
		if(sections.length>2) ui.setProperty("method",sections[2]);
		if(JOptionPane.showConfirmDialog(null,new Object[]{ui},"设置超链接",JOptionPane.OK_CANCEL_OPTION)== JOptionPane.OK_OPTION){
			StringBuffer buf=new StringBuffer();
			buf.append(ui.getProperty("href"));
			// Values starting with act: or js: store only the href. Other values add target and
			// method lines, and trim drops trailing empty ones.
			if(!(buf.toString().startsWith("act:")||buf.toString().startsWith("js:"))){
				//非特殊功能
				buf.append("\n").append(ui.getProperty("target"));
				buf.append("\n").append(ui.getProperty("method"));
			}
			this.setText(buf.toString().trim());
			this.fireStateChanged();
		}
	}
}
