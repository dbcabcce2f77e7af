/*
 * A modal dialog with a name field and a value field that either collects a new node's name and
 * value or edits an existing dom4j element or attribute in place. The inherited width field serves
 * as a mode flag: open sets it to 0 for adding, editNode sets it to 1, and confirm writes into
 * node only in mode 1. The save-and-new button runs confirm, records success in saved, then
 * returns focus to the name field for the next entry.
 */
package com.app.doc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import com.sollatec.swing.FormField;
import com.sollatec.swing.InputField;
import com.sollatec.swing.SearchField;

import org.dom4j.Element;
import org.dom4j.Node;

public class NodeEditDialog extends BaseMailDialog {
	/**
	 * Set by editNode. confirm reads it only when width is 1.
	 */
	public Node node;
	private JButton saveNewButton;
    /**
     * Reset by open. It is set by the save-and-new button only after a confirm got through every
     * check.
     */
    protected boolean saved;
    private boolean passedChecks;

	public NodeEditDialog(DocBuilder owner) {
		super(owner);

		this.beforeShow();
		this.setModal(true);
	}

	public void beforeShow() {
		fields.add(new FormField("name", "名称", new SearchField()));
		InputField ff3 = new InputField();
		FormField ff3a = new FormField("value", "值", ff3);
		ff3a.weight = 100;
		fields.add(ff3a);
		getContentPane().add(this.createContentPanel(), BorderLayout.CENTER);
		getContentPane().add(this.createButtonPanel(), BorderLayout.SOUTH);
		this.setSize(300, 160);
        centerOnScreen();
	}
	
    /**
     * Clears both fields before showing the dialog in add mode, so a previous entry does not carry
     * over.
     */
    public void prepareAdd(String tag) {
    	setValue("name", "");
    	setValue("value", "");
    	this.open(tag, true);
    }
    
	public void open(String tag, boolean addNew) {
		super.width = 0;
		// saveNewButton is created in createButtons, which must have run before this line.
		saveNewButton.setVisible(addNew);
		this.saved = false;
		this.setTitle("添加" + tag);
		this.setVisible(true);
	}

	public void confirm() {
		// An empty name returns without calling super.confirm, so passedChecks stays false.
		if (isFieldEmpty("name")) {
            return;
        } else {
        	String name = getText2("name");
        	// Each listed character that is found triggers its own yes/no prompt. Yes replaces
        	// every occurrence with '_' and writes the name back to the field; no abandons the
        	// confirm. For example, 'a b:c' prompts twice and becomes 'a_b_c'.
        	char[] illegalChars = new char[] {' ', '<', '>', '"', '&', ':', '/', '@', '[', ']'};
        	for (int i = 0; i < illegalChars.length; i ++) {
        		if (name.indexOf(illegalChars[i]) >= 0) {
        			if (JOptionPane.showConfirmDialog(null, "名称包含无效字符[" + illegalChars[i] + "],是否替换为[_]", "无效名称", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        				name = name.replace(illegalChars[i], '_');
        				setValue("name", name);
        			} else {
        				return;
        			}
        		}
        	}
        }

    	// Edit mode only. For an attribute, a changed name is applied by adding an attribute with
    	// the new name and value to the parent element, then removing the old node.
    	if (super.width == 1) {
    		if (this.node instanceof Element) {
    			this.node.setName(getText2("name"));
    			this.node.setText(getText2("value"));
    		} else {
    			if (this.node.getName().equals(getText2("name"))) {
    				this.node.setText(getText2("value"));
    			} else {
    				this.node.getParent().addAttribute(getText2("name"), getText2("value"));
    				this.node.getParent().remove(this.node);
    			}
    		}
    	}
    	// This line is reached only when every check has passed. The save-and-new handler reads
    	// the flag right after calling confirm.
    	this.passedChecks = true;
    	super.confirm();
	}
	
	public void editNode(Node node) {
		// Mode 1 makes confirm write the fields back into this node.
		super.width = 1;
		this.setTitle("编辑" + (node instanceof Element ? "元素" : "属性"));
		saveNewButton.setVisible(false);
		this.node = node;
		this.setValue("name", this.node.getName());
		this.setValue("value", this.node.getText());
		this.setVisible(true);
	}

	protected ArrayList createButtons() {
		ArrayList list = super.createButtons();
		saveNewButton = new JButton("保存新建");
    	saveNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Clearing the flag first means a confirm that returns early leaves saved
				// unchanged.
				passedChecks = false;
				confirm();
				if (passedChecks) {
					saved = true;
				}
            	findField("name").component.requestFocus();
			}
		});
		// Index 0 places this button before the inherited buttons.
		list.add(0, saveNewButton);
		return list;
	}

}
