/*
 * Modal dialog that edits a text stroke style held as one string: a layout mark of "@", "#" or
 * "$", then an optional font name in parentheses, then the text. loadSelection parses the focused
 * element's style into the fields and shows the dialog. confirm rebuilds the string into content.
 */
package com.app.doc;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

import com.hg.sql.ArgSplitter;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormField;
import com.sollatec.swing.SearchField;

public class TextStyleDialog extends BaseMailDialog {
	private DocBuilder owner;
	private EditableComboBox fontCombo;
	public TextStyleDialog(DocBuilder owner) {
		
		super(owner);
		this.owner=owner;
		beforeShow();
		setModal(true);
		setTitle("文字线形");
		
	}
	public void beforeShow() {
		
		fontCombo=new EditableComboBox();
		fontCombo.setEditable(true);
		
		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().
		        getAvailableFontFamilyNames();
		// The empty first entry stands for no font and is selected by default, so confirm then
		// writes no parentheses.
		fontCombo.addItem("");
		for(int i=0;i<fonts.length;i++) {
			fontCombo.addItem(fonts[i]);
		}
		fontCombo.setSelectedItem("");
		
		SearchField field = new SearchField("XDOC");
		field.addKeyListener(AutoCloseKeyListener.forEditor(owner));
		
		fields.add(new FormField("text","文字",field));
		fields.add(new FormField("font","字体",fontCombo));
		
		EditableComboBox layoutField=new EditableComboBox();
		layoutField.addItem(new ComboItem("@","重复"));
		layoutField.addItem(new ComboItem("#","不重复"));
		layoutField.addItem(new ComboItem("$","拉伸"));
		fields.add(new FormField("layout","布局",layoutField));
		
		this.getContentPane().add(createContentPanel(), BorderLayout.CENTER);
		this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(280,160);
		centerOnScreen();
		
	}
	public void loadSelection() {
		if(owner.getFocusedItem() instanceof ResizableElement) {
			ResizableElement ele=(ResizableElement)owner.getFocusedItem();
			String strokeStyle = ele.getStrokeStyle();
			if(ele instanceof TableCanvas) {
				// For a table, the style of the cell at the selection start is used, indexed row
				// first.
				Point p=((TableCanvas)ele).selectionStart;
				strokeStyle=((TableCanvas)ele).cells[p.y][p.x].strokeStyle;
			}
			// Styles shorter than two characters, or that do not start with a layout mark, leave
			// the fields as they were.
			if(strokeStyle.length()>1) {
				// layout mark, then an optional "(font)", then the text
				char f=strokeStyle.charAt(0);
				if(f=='@'||f=='#'||f=='$') {
					setValue("layout",String.valueOf(f));
					String s = strokeStyle.substring(1);
					String font="";
					// For "#(Serif)ABC" this gives font "Serif" and text "ABC".
					if(s.startsWith("(")&&s.indexOf(")")>0) {
						font=s.substring(1,s.indexOf(")"));
						s=s.substring(s.indexOf(")")+1);
					}
					setValue("font",font);
					setValue("text",s);
					setValue("size",String.valueOf((int)ele.model.strokeWidth));
				}
			}
		}
		setVisible(true);
	}
	public String encodeValue(String n) {
		
		String v = getText2(n);
		return ArgSplitter.quote(v);
	}
	/**
	 * Empty until confirm runs.
	 */
	public String content="";
	public void confirm() {
		// Builds the format that loadSelection parses: layout "$", font "Serif" and text "ABC"
		// give "$(Serif)ABC".
		StringBuffer b=new StringBuffer();
		b.append(getText2("layout"));
		if(getText2("font").length()>0) {
			b.append("(").append(getText2("font")).append(")");
		}
		b.append(getText2("text"));
		content=b.toString();
		super.confirm();
	}
}
