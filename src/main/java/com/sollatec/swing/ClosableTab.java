/*
 * Serves as a tab header holding a label and a close button. Both find their tab by asking the
 * pane for the index of this component, so the header follows its tab when tabs are moved or
 * inserted. It must be installed with setTabComponentAt. Otherwise the index is -1, the label
 * stays empty and the button does nothing.
 */
package com.sollatec.swing;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * 带关闭按钮的标签头。标题取自所在标签页，点击关闭按钮时先选中该页再通知监听器。
 */
public class ClosableTab extends JPanel {
	private JTabbedPane pane;

	public ClosableTab(JTabbedPane pane, final ActionListener closeListener) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.pane = pane;
		setOpaque(false);
		// The label reads the title of the tab it sits on, so setTitleAt followed by doLayout
		// shows the new title.
		JLabel label = new JLabel() {
			public String getText() {
				int i = indexOfTab();
				return i >= 0 ? ClosableTab.this.pane.getTitleAt(i) : "";
			}
		};
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		add(label);
		JButton close = new JButton(Resource.getIcon("close"));
		close.setToolTipText("关闭");
		close.setPreferredSize(new Dimension(16, 16));
		close.setBorderPainted(false);
		close.setContentAreaFilled(false);
		close.setFocusable(false);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i = indexOfTab();
				if (i >= 0) {
					// Selecting the tab first means a listener that acts on the selected tab acts
					// on this one.
					ClosableTab.this.pane.setSelectedIndex(i);
					closeListener.actionPerformed(e);
				}
			}
		});
		add(close);
	}

	private int indexOfTab() {
		return pane.indexOfTabComponent(this);
	}
}
