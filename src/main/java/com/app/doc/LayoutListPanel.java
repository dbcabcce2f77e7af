package com.app.doc;

import com.hg.util.HgException;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * 版式: the slide layouts of the built-in slide.xdoc, one button each. Clicking a layout adds its
 * elements that the edited slide does not have yet.
 */
public class LayoutListPanel extends JPanel {
	private PageCanvas canvas;

	public LayoutListPanel(SlideDocumentView view, PageCanvas canvas) {
		// One column with any number of rows, spaced 4 pixels apart.
		super(new GridLayout(0, 1, 4, 4));
		this.canvas = canvas;
		try {
			DocData layouts = ElementFactory.loadBuiltin("slide.xdoc");
			for (int i = 0; i < layouts.sections.size(); i++) {
				Group section = (Group) layouts.sections.get(i);
				for (int j = 0; j < section.children.size(); j++) {
					// Only Box children of each section become layouts.
					if (section.children.get(j) instanceof Box)
						addLayout((Box) section.children.get(j));
				}
			}
		} catch (HgException e) {
			// without the built-in layouts the list stays empty
		}
	}

	private void addLayout(final Box layout) {
		// The button label falls back to the name when the label is empty.
		JButton button = new JButton(layout.label.length() > 0 ? layout.label : layout.name,
				new ImageIcon(ItemData.toImage(layout).getScaledInstance(160, -1, Image.SCALE_SMOOTH)));
		button.setVerticalTextPosition(JButton.BOTTOM);
		button.setHorizontalTextPosition(JButton.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canvas.syncChildren(layout);
			}
		});
		add(button);
	}
}
