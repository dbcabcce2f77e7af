/*
 * Panel for editing an element's plain text. load binds an element and copies its text into the
 * editor, the OK button writes the editor text back to that element, and the refresh button
 * reloads the text from it.
 */
package com.app.doc;

import com.sollatec.swing.InputField;
import com.sollatec.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class TextEditPanel extends JPanel{
	private InputField editor;
	/**
	 * The element last passed to load; while it is null, save does nothing.
	 */
	ResizableElement item;
	public TextEditPanel(DocBuilder b){
		JToolBar toolbar=new JToolBar("编辑文本");
		toolbar.setRollover(true);
	    JButton bok=new JButton(Resource.getIcon("ok"));
	    bok.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				save();
			}
	    	
	    });
	    bok.setToolTipText("确定");
	    toolbar.add(bok);
	    JButton jb=new JButton("",Resource.getIcon("refresh"));
	    jb.addActionListener(new ReloadAction(this,this));
	    jb.setToolTipText("刷新");
	    toolbar.add(jb);

		editor=new TextEditor(b);
		setLayout(new BorderLayout());
		add(toolbar,BorderLayout.NORTH);
		add(editor,BorderLayout.CENTER);

	}
	protected void save(){
		if(item!=null)
		item.setPlainText(editor.getText());
	}
	public void load(ResizableElement item){
		this.item=item;
		editor.setText(item.getPlainText());
		
	}
}
