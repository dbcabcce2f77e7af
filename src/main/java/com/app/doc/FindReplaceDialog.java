/*
 * Non-modal find and replace over the canvas that DocBuilder reports as focused; the str, replace
 * and ignoreCase fields are read back through getText2. The find button and Enter in the find
 * field call find. Replace calls replaceNext, which swaps the selection when it equals the keyword
 * and then finds the next match. Replace-all starts from the top and repeats replaceNext.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FormField;
import com.sollatec.swing.SearchField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class FindReplaceDialog extends BaseMailDialog implements ActionListener{
	private DocBuilder owner;

	private SearchField findField;
	
	//标记是否执行了全部替换
	private boolean replacingAll = false;

	public FindReplaceDialog(DocBuilder parent) {
		super(parent);
		this.owner = parent;
		beforeShow();
		setModal(false);
 	    setTitle("查找替换");
	}

	public void beforeShow() {  
		findField = new SearchField();
        findField.addActionListener(this);
		
		fields.add(new FormField("str","查找",findField));
		fields.add(new FormField("replace","替换",new SearchField()));
		fields.add(new FormField("ignoreCase","",new JCheckBox("忽略大小写", false)));
		
		getContentPane().add(createContentPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setSize(300, 146);
		centerOnScreen();
	}
	
	protected ArrayList createButtons() {
		ArrayList buttons = new ArrayList();
	    JButton findButton = new JButton("查找");
	    findButton.addActionListener(this);
		buttons.add(findButton);
		
		JButton replaceButton = new JButton("替换");
		replaceButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				replaceNext();
			}
		});
		buttons.add(replaceButton);
		
		JButton replaceAllButton = new JButton("全部替换");
		replaceAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				replacingAll =true;
				//自动从头开始查找并替换，不弹出提示框
				String keyword = getText2("str");
				int count = 0;
				if (keyword.length()>0) {
					DocCanvas targetCanvas = owner.getFocusedItem();
					boolean ignoreCase = getText2("ignoreCase").equals("true");
					boolean found = targetCanvas.findFromStart(keyword,ignoreCase);
					if (found) {
						// count is 1 for the match that findFromStart selected. Each pass replaces
						// the current match and looks for the next. The loop stops when
						// replaceNext finds nothing or after 5000 calls.
						do {
						    if (++count > 5000) break; //替换5000次为限
						} while (replaceNext());
					}
					owner.showStatus(new StringBuffer(String.valueOf(count)).append("个被替换").toString());
				}
				replacingAll = false;
			}
		});
		buttons.add(replaceAllButton);
		buttons.add(createCancelButton());
		return buttons;
	}

	protected boolean find() {
		DocCanvas targetCanvas = owner.getFocusedItem();
		DocCanvas.Position2 cs = targetCanvas.caret;
		boolean found = false ;
		boolean ignoreCase = getText2("ignoreCase").equals("true");
		String keyword = getText2("str");
		if (keyword.length()>0) {
			found = targetCanvas.findNextMatch(keyword,ignoreCase);
			//未找到时，如果光标不在开头，就尝试从头找
			if (!found&&!replacingAll) {
				// A failed search that began at the very start (line, item and offset all 0) is
				// final. From anywhere else it retries once from the start, wrapping around.
				if (cs.line==0 && cs.item==0&&cs.offset==0) {
					ErrorHandler.showMessage("未找到");
				} else {
					found = targetCanvas.findFromStart(getText2("str"),ignoreCase);
					if (!found) 
						ErrorHandler.showMessage("未找到");
				}
			}
			findField.requestFocus();
			return found;
		}
		return false;
	}
	
	protected boolean replaceNext() {
		DocCanvas targetCanvas = owner.getFocusedItem();
		// Replacing only a selection equal to the keyword keeps the first click from overwriting
		// unrelated selected text. An empty replacement just deletes the match.
		if (targetCanvas.hasActiveSelection() && isSelectionMatch(targetCanvas)) {
			targetCanvas.deleteSelectedText();
			String replStr = getText2("replace");
			if (replStr.length()>0) targetCanvas.typeString(replStr);
		}
		return find();
	}
	
	private boolean isSelectionMatch(DocCanvas targetCanvas) {
		String keyword = getText2("str");
		if (keyword.length()==0) return false;
		String selected;
		try {
			// toText ends each paragraph with a line break; spaces stay, as they may be the keyword.
			selected = DocTextWriter.toText(targetCanvas.extractSelection(true, false).syncModel()).replaceAll("[\\r\\n]+$", "");
		} catch (Exception e) {
			return false;
		}
		boolean ignoreCase = getText2("ignoreCase").equals("true");
		return ignoreCase ? selected.equalsIgnoreCase(keyword) : selected.equals(keyword);
	}
	
	/**
	 * Prefills the find field with the trimmed selected text, keeping the old value if extraction
	 * fails, then shows the dialog.
	 */
	public void loadSelection() {
		try {
			setValue("str", DocTextWriter.toText(owner.getFocusedItem().extractSelection(true, false).
					syncModel()).trim());
		} catch (Exception e) {
		}
		setVisible(true);
		
	}

	public void actionPerformed(ActionEvent e) {
		find();
	}
	
}
