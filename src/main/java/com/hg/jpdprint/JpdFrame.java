/*
 * Runs the viewer as a desktop application. The constructor creates a JpdViewer, links it back to
 * this frame and places it in the content pane. The frame listens to its own window events, so
 * closing it saves the viewer state. main installs the theme, shows the frame maximized and opens
 * a document if a first argument is given.
 */
package com.hg.jpdprint;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * JPD Viewer frame in application mode.
 */
public class JpdFrame extends JFrame implements WindowListener {

	/**
	 * The JPD viewer used by this frame.
	 */
	public JpdViewer viewer;

	public JpdFrame() {
		viewer = new JpdViewer();
		viewer.setFrame(this);

		// set default title unless a title is already set
		String title = Resource.getString("JPD Viewer");
		if (getTitle().length() == 0) {
			setTitle(title);
		}
		setIconImage(Resource.getIcon("xdoc").getImage());
		addWindowListener(this);
		getContentPane().add(viewer);
	}

	public void windowOpened(WindowEvent event) {
	}
	/**
	 * Listeners run before the EXIT_ON_CLOSE exit, so the viewer state is written before the JVM
	 * stops.
	 */
	public void windowClosing(WindowEvent event) {
		viewer.writeState();
	}
	public void windowClosed(WindowEvent event) {
	}
	public void windowIconified(WindowEvent event) {
	}
	public void windowDeiconified(WindowEvent event) {
	}
	public void windowActivated(WindowEvent event) {
	}
	public void windowDeactivated(WindowEvent event) {
	}

	public static void main(String[] args) {
		try {
			// The theme is set before any component is created, so the frame and viewer pick up
			// its colors and font.
			MetalLookAndFeel.setCurrentTheme(new JpdMetalTheme());
		} catch (Throwable t) {
		}
		JpdFrame jpdFrame = new JpdFrame();
		jpdFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jpdFrame.setVisible(true);
		// The 800x600 bounds become the size the window returns to when it leaves the maximized
		// state.
		jpdFrame.setBounds(0, 0, 800, 600);
		jpdFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		if (args.length > 0) {
			jpdFrame.viewer.open(args[0]);
		}
	}
}
