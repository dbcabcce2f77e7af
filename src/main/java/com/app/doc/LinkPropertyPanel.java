/*
 * Builds a form of three drop-downs for a link's href, target window and submission method, each
 * registered with FormPanel under its field key. Choosing certain href presets also fills in the
 * other two boxes through actionPerformed.
 */
package com.app.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormField;
import com.sollatec.swing.FormPanel;

class LinkPropertyPanel extends FormPanel implements ActionListener {
    private EditableComboBox hrefBox;
    private EditableComboBox targetBox;
    private EditableComboBox methodBox;

	public LinkPropertyPanel() {
		hrefBox = new EditableComboBox();
        hrefBox.setEditable(true);
        // The blank entry keeps index 0 empty. The order of the presets below matters because
        // actionPerformed selects by position, not by value.
        hrefBox.addItem("");
        hrefBox.addItem("http://");
        hrefBox.addItem("js:");
        hrefBox.addItem(new ComboItem("{%$p._xuri%}", "自己"));
        hrefBox.addItem(new ComboItem("act:savedata", "保存数据"));
        hrefBox.addItem(new ComboItem("xdoc?_func=upxdata&_id={%$m.id%}", "保存数据到XDocServer"));
        hrefBox.addItem(new ComboItem("act:opendata", "打开数据"));
        hrefBox.addItem(new ComboItem("act:reset", "重置数据"));
        hrefBox.addItem(new ComboItem("act:save", "保存"));
        hrefBox.addItem(new ComboItem("act:open", "打开"));
        hrefBox.addItem(new ComboItem("act:print", "打印"));
        
        hrefBox.addActionListener(this);
        addField(new FormField("href", "超链接地址", hrefBox));

        targetBox = new EditableComboBox();
        targetBox.setEditable(true);
        // Index 0 is the empty target and index 4 is _alert. actionPerformed depends on these two
        // positions.
        targetBox.addItem(new ComboItem("", "新窗口"));
        targetBox.addItem(new ComboItem("_self", "相同框架"));
        targetBox.addItem(new ComboItem("_parent", "父窗口"));
        targetBox.addItem(new ComboItem("_top", "整页"));
        targetBox.addItem(new ComboItem("_alert", "消息"));
        addField(new FormField("target", "目标窗口", targetBox));

	    methodBox = new EditableComboBox();
	    // Index 0 stays blank and index 1 is _xdata, which actionPerformed selects.
	    methodBox.addItem("");
	    methodBox.addItem(new ComboItem("_xdata", "XML"));
	    methodBox.addItem(new ComboItem("post", "POST"));
	    methodBox.addItem(new ComboItem("get", "GET"));
	    addField(new FormField("method", "提交方式", methodBox));
        
		layoutFields();
	}

	/**
	 * The branches key on positions in the order the items were added: 5 is the upxdata preset and
	 * 3 is the _xuri preset. Inserting a preset earlier in the list shifts these cases. Any other
	 * index leaves target and method as they are.
	 */
	public void actionPerformed(ActionEvent e) {
		if (hrefBox.getSelectedIndex() == 5) { // 保存数据到XDocServer
			targetBox.setSelectedIndex(4); // 消息
			methodBox.setSelectedIndex(1); // _xdata
		} else if (hrefBox.getSelectedIndex() == 3) { // 自己
			targetBox.setSelectedIndex(0); // 新窗口
			methodBox.setSelectedIndex(1); // _xdata
		}
	}
	
}
