/*
 * Mirrors an EditableComboBox as a submenu titled with the box's tooltip. Each item becomes a
 * radio menu item in one button group, the current selection starts checked, and choosing an item
 * selects that index in the box. The items are copied once, in the constructor. For an editable
 * box, a search field sets the typed text as the selection.
 */
package com.app.doc;

import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.SearchField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

class PopupItem extends JMenu {
    public EditableComboBox comboBox;

    public PopupItem(EditableComboBox comboBox) {
    	super(comboBox.getToolTipText());
    	this.comboBox=comboBox;
    	
    	ActionListener listener=new ActionListener() {
    		public void actionPerformed(ActionEvent evt) {
    			PopupItem.this.comboBox.setSelectedIndex(Integer.parseInt(((JMenuItem)evt.getSource()).getName()));
    		}
    	};
    	
    	ButtonGroup group=new ButtonGroup();
    	JMenuItem menuItem;
    	int i;
    	//JRadioButtons
    	for (i=0;i<this.comboBox.getItemCount();i++) {
    		menuItem=this.add(new JRadioButtonMenuItem(this.comboBox.getItemAt(i).toString()));
    		menuItem.setSelected(this.comboBox.getItemAt(i).equals(this.comboBox.getSelectedItem()));
    		group.add(menuItem);
    		// The item's name holds its index as text, and the shared listener parses it back, so
    		// names must stay numeric.
    		menuItem.setName(String.valueOf(i));
    		menuItem.addActionListener(listener);
    	}
    	//Search
    	if (this.comboBox.isEditable()) {
    		SearchField searchField=new SearchField();
        	searchField.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent evt) {
        			SearchField text=(SearchField)evt.getSource();
        			PopupItem.this.comboBox.setSelectedItem(text.getText());
        			// Hides the search field's parent container once the selection is set.
        			text.getParent().setVisible(false);
        		}
        	});
    		this.add(searchField);
    	}
    	// The menu's visibility is copied from the combo box only at construction.
    	this.setVisible(comboBox.isVisible());
    }

}
