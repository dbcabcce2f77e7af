/*
 * One shared right-click menu for text components. install registers the single static instance as
 * a mouse listener. A right click on an enabled component makes that component the target,
 * refreshes which items apply and shows the menu at the pointer. Menu actions then act on that
 * last target through the component's own cut, copy, paste and select-all, while delete removes
 * the selection straight from the document.
 */
package com.sollatec.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

/** 
 * 文本输入框的弹出菜单 
 * 调用TextPopupMenu.install(component)
 * 就能赋予该输入框右键弹出菜单的功能
 */
public class TextPopupMenu extends JPopupMenu implements MouseListener,ActionListener{
	/**
	 * Set by updateEnabled on each popup; actions run against whichever component was
	 * right-clicked last.
	 */
	private JTextComponent target; // 焦点对象
	private JMenuItem cutItem = new JMenuItem("剪切",Resource.getIcon("cut")); // 剪切
	private JMenuItem copyItem; // 复制
	private JMenuItem pasteItem; // 粘贴
	private JMenuItem deleteItem; // 删除
	private JMenuItem selectAllItem; //　全选
	private JMenuItem editItem;
	
	/**
	 * Only a listener is added; the one menu is shared by every installed component.
	 */
	public static void install(JTextComponent component){
		component.addMouseListener(instance);
	}
	
	/** 更新各选项的可用性 */
	private void updateEnabled(JTextComponent component){
		// Copy needs a selection, cut and delete also need an editable component, paste needs only
		// editability, and select all needs some text.
		target = component;
		copyItem.setEnabled(target.getSelectedText()!=null);
		cutItem.setEnabled(target.getSelectedText()!=null && component.isEditable());
		deleteItem.setEnabled(cutItem.isEnabled());
		pasteItem.setEnabled(component.isEditable());
		selectAllItem.setEnabled(target.getText().length()>0);
	}
	
	/** 构造函数 */
	public TextPopupMenu(){
		cutItem.addActionListener(this);
		copyItem = new JMenuItem("复制",Resource.getIcon("copy"));
		copyItem.addActionListener(this);
		pasteItem = new JMenuItem("粘贴",Resource.getIcon("paste"));
		pasteItem.addActionListener(this);
		deleteItem = new JMenuItem("删除",Resource.getIcon("delete"));
		deleteItem.addActionListener(this);
		selectAllItem = new JMenuItem("全选",Resource.getIcon("selectall"));
		selectAllItem.addActionListener(this);
		editItem = new JMenuItem("编辑",Resource.getIcon("edit"));
		editItem.addActionListener(this);
		add(cutItem);
		add(copyItem);
		add(pasteItem);
		add(deleteItem);
		addSeparator();
		add(selectAllItem);
		
		cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,InputEvent.CTRL_MASK));
		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.CTRL_MASK));
		pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,InputEvent.CTRL_MASK));
		deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
		selectAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,InputEvent.CTRL_MASK));
		editItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,InputEvent.CTRL_MASK));
	}

	/** 鼠标事件 */
	public void mouseClicked(MouseEvent e) {
		// Only a right-button click opens the menu, not a press or release; disabled components
		// get no menu.
		if(e.getButton()==MouseEvent.BUTTON3){
			JTextComponent source = (JTextComponent)e.getSource();
			if(source.isEnabled()){
				instance.updateEnabled(source);
				instance.show(source, e.getX(), e.getY());
			}
		}
	}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/** 菜单事件 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if(source==cutItem){
			target.cut();
		} else if(source==copyItem){
			target.copy();
		} else if(source==pasteItem){
			target.paste();
		} else if(source==selectAllItem){
			target.selectAll();
		} else if(source==deleteItem){
			// Delete removes the selected span from the document without touching the clipboard;
			// an empty selection, where start equals end, removes nothing.
			Document doc=target.getDocument();
			int start=target.getSelectionStart();
			int end=target.getSelectionEnd();
			// Any exception from removal, such as a bad location, is caught and ignored.
			try {
				Position p0=doc.createPosition(start);
				Position p1=doc.createPosition(end);
				if(p0!=null &&p1!=null&&p0.getOffset()!=p1.getOffset()){
					doc.remove(p0.getOffset(), p1.getOffset() - p0.getOffset());
				}
			} catch (Exception ex) {}
		}
	}
	
	/** 单例的唯一菜单 */
	private static TextPopupMenu instance = new TextPopupMenu();
}
