/*
 * Moves a component out of its container into an undecorated window covering the default screen,
 * then puts it back when the window is asked to close. The constructor records the old parent,
 * z-order index and layout constraints before the add, because adding to the content pane detaches
 * the component; windowClosing reinserts it with them. With DO_NOTHING_ON_CLOSE, windowClosing is
 * what closes and disposes the window.
 */
package com.sollatec.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * 全屏窗口：把组件从原来的容器移到一个铺满屏幕的无边框窗口，关闭时放回原处。
 */
public class FullScreenWindow extends JFrame implements WindowListener {
	private JComponent content;
	private Container oldParent;
	private int oldIndex = -1;
	private Object oldConstraints;

	public FullScreenWindow(JComponent content, String title) {
		super(title);
		this.content = content;
		oldParent = content.getParent();
		if (oldParent != null) {
			// Read before the add below, while the component is still in the old parent.
			oldIndex = oldParent.getComponentZOrder(content);
			oldConstraints = constraintsOf(oldParent, content);
		}
		setUndecorated(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		Icons.applyWindowIcon(this);
		// Adding the component here takes it out of its old container.
		getContentPane().add(content);
		if (oldParent != null) {
			oldParent.validate();
			oldParent.repaint();
		}
		setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds());
		setVisible(true);
	}

	/** Puts the component back into its old container and closes the window. */
	public void windowClosing(WindowEvent e) {
		setVisible(false);
		getContentPane().remove(content);
		dispose();
		if (oldParent != null) {
			// Clamped because the parent may now hold fewer children: old index 3 with 2 children
			// gives 2, appending; -1 also appends.
			int index = oldIndex < 0 ? -1 : Math.min(oldIndex, oldParent.getComponentCount());
			oldParent.add(content, oldConstraints, index);
			oldParent.validate();
			oldParent.repaint();
		}
	}

	private static Object constraintsOf(Container parent, Component c) {
		LayoutManager layout = parent.getLayout();
		if (layout instanceof BorderLayout) {
			return ((BorderLayout) layout).getConstraints(c);
		}
		if (layout instanceof GridBagLayout) {
			return ((GridBagLayout) layout).getConstraints(c);
		}
		// Other layouts get null constraints, so the component is re-added without any.
		return null;
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}
}
