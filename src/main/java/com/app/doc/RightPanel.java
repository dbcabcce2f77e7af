/*
 * Builds a vertical toolbar of alignment buttons at the top of the panel; the data binder added
 * later fills the center. Each of the four operations gets a plain button and a linked twin that
 * passes expr=true. The twins sit below a collapsible header whose open state comes from the saved
 * settings. Every button routes through align, which finds the canvas and calls one of its layout
 * methods.
 */
package com.app.doc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import com.sollatec.swing.Resource;

/**
 * 编辑区右侧：选中元素的对齐工具条，下面是辅助工具条。关联对齐把宽高或位置写成引用第一个元素的表达式，
 * 由 moreAlignButton 收展。
 */
public class RightPanel extends JPanel {
	private DocBuilder editor;
	public CollapsibleButton moreAlignButton;

	public RightPanel(DocBuilder editor) {
		super(new BorderLayout());
		this.editor = editor;
		JToolBar alignBar = new JToolBar("对齐", JToolBar.VERTICAL);
		alignBar.setRollover(true);
		alignBar.setFloatable(false);
		String[][] ops = { { "等宽", "samewidth" }, { "等高", "sameheight" },
				{ "纵向排列", "vstack" }, { "横向排列", "hstack" } };
		// Built before the header so the CollapsibleButton can be given the buttons it shows and
		// hides; they are still added to the bar themselves after it.
		JComponent[] linked = new JComponent[ops.length];
		for (int i = 0; i < ops.length; i++) {
			alignBar.add(createButton(ops[i][0], ops[i][1], i, false));
		}
		for (int i = 0; i < ops.length; i++) {
			linked[i] = createButton(ops[i][0] + "(关联)", ops[i][1] + "&link", i, true);
		}
		moreAlignButton = new CollapsibleButton("关联对齐", linked, false);
		alignBar.add(moreAlignButton);
		for (int i = 0; i < linked.length; i++) {
			alignBar.add(linked[i]);
		}
		// Restores the last open or closed state, closed when nothing is saved.
		moreAlignButton.setSelected(AppSettings.getBoolean("moreAlign", false));
		add(alignBar, BorderLayout.NORTH);
	}

	private JButton createButton(String tip, String icon, final int op, final boolean expr) {
		JButton button = new JButton(Resource.getIcon(icon));
		button.setToolTipText(tip);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				align(op, expr);
			}
		});
		return button;
	}

	/**
	 * The selected elements belong to the canvas that holds the focused element, so an element's
	 * parent canvas does the work.
	 */
	private void align(int op, boolean expr) {
		DocCanvas canvas = editor.getFocusedItem();
		if (canvas instanceof ResizableElement && canvas.getParent() instanceof DocCanvas) {
			canvas = (DocCanvas) canvas.getParent();
		}
		// op is the row index in ops, so 0 comes from the first pair (等宽) and 3 from the last.
		if (op == 0) {
			canvas.distributeHorizontal(expr);
		} else if (op == 1) {
			canvas.alignSelectedVertical(expr);
		} else if (op == 2) {
			canvas.alignSelectedHorizontal(expr);
		} else {
			canvas.distributeVertical(expr);
		}
	}

	/** The element toolbar goes below the alignment buttons. */
	public void setDataBinder(DataBinder dataBinder) {
		add(dataBinder, BorderLayout.CENTER);
	}
}
