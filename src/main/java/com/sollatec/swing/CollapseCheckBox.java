/*
 * Check box that shows or hides sibling components by name when clicked, swapping its icon between
 * expand and collect. It starts selected, and visibility changes only on action events, so the
 * targets' initial visibility is up to the container.
 */
package com.sollatec.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * 一个可以折叠部分组件的复选框
 */
public class CollapseCheckBox extends JCheckBox implements ActionListener{
	/** 选中时要显示的控件指定的name属性 */
	private String[] targetNames;
	
	/** 构造函数 
	 * @param text 复选框的显示文本
	 * @param names 被折叠的组件列表, 所有在父容器中与name数组中有相同的name属性的组件都会被折叠
	 */ 
	public CollapseCheckBox(String text,String[] names){
		super(text, Resource.getIcon("expand"),true);
		targetNames = names;
		setBorderPainted(true);
		setBorder(new JButton().getBorder());
		addActionListener(this);
	}
	
	/** 根据自己的选中状态显示和隐藏某些控件 */
	private void updateVisibility(){
		setIcon(Resource.getIcon(isSelected()?"expand":"collect"));
		// Matches siblings named as a target or as label__ plus the target name; the box needs a
		// parent, so it must already be added to a container.
		Component[] components = getParent().getComponents();
		for(int i=0;i<components.length;i++){
			for(int j=0;j<targetNames.length;j++){
				if(components[i].getName()!=null && (components[i].getName().equals(targetNames[j]) ||
						components[i].getName().equals("label__"+targetNames[j]) ))
					components[i].setVisible(isSelected());
			}
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		updateVisibility();
	}
}
