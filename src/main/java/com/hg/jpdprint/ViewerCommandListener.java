/*
 * Each instance carries one command number and turns Swing events into calls on a JpdViewer or on
 * a ViewerToolbar and its pageView. actionPerformed picks the call from command, while the mouse,
 * key and change handlers ignore command and go to the toolbar. The JpdViewer-only constructor
 * leaves controller null, so such an instance can run only the branches that use docViewer; every
 * other path needs the toolbar constructor.
 */
package com.hg.jpdprint;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewerCommandListener implements Action,
    ActionListener, MouseMotionListener, MouseListener, KeyListener,
    ChangeListener
{
	
	/**
	 * The calls in actionPerformed define each value: 0 applies the zoom text, 1 zooms out, 2
	 * zooms in, 17 to 20 go to the previous, next, first and last page, 21 jumps to the page
	 * field, 26 to 28 set fit modes 2, 3 and 0, and 29 toggles the saved zoom.
	 */
	public static final int ACTION_BACK = 0;
	
	public static final int ACTION_PAGE_JUMP = 1;
	
	public static final int ACTION_BOOKMARKS = 2;
	
	public static final int ACTION_PRINT = 3;
	
	public static final int ACTION_ZOOM_IN = 6;
	
	public static final int ACTION_ZOOM_OUT = 7;
	
	public static final int ACTION_ZOOM_FIT = 8;
	
	public static final int ACTION_CHANGE_TYPE = 12;
	
	public static final int ACTION_TOGGLE_BAR = 13;
	
	public static final int ACTION_TOGGLE_NAV = 14;

	public static final int ACTION_ABOUT = 15;

	public static final int ACTION_SAVE = 16;

	public static final int ACTION_FIRST_PAGE = 17;
	
	public static final int ACTION_SEARCH = 18;
	
	public static final int ACTION_SINGLE_PAGE = 19;
	
	public static final int ACTION_GOTO_PAGE = 20;
	
	public static final int ACTION_PLAY_ANIMATION = 21;
	
	public static final int ACTION_OPEN = 22;
	
	public static final int ACTION_ROTATE_CW = 26;
	
	public static final int ACTION_ROTATE_CCW = 27;
	
	public static final int ACTION_ROTATE_RESET = 28;
	
	public static final int ACTION_HELP = 29;

	private int command;
	
	private ViewerToolbar controller;
	
	private JpdViewer docViewer;
	
	public ViewerCommandListener(JpdViewer viewer, int c) {
		docViewer = viewer;
		command = c;
	}
	
	public ViewerCommandListener(ViewerToolbar controller, int c) {
		this.controller = controller;
		this.docViewer = controller.viewer;
		command = c;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (command == ACTION_BACK) {
			controller.applyZoomText();
		} else if (command == ACTION_PAGE_JUMP) { // 1
			controller.zoomOut();
		} else if (command == ACTION_BOOKMARKS) { // 2
			controller.zoomIn();
		} else if (command == ACTION_FIRST_PAGE) { // 17
			controller.pageView.previousPage();
		} else if (command == ACTION_SEARCH) { // 18
			controller.pageView.nextPage();
		} else if (command == ACTION_SINGLE_PAGE) { // 19
			controller.pageView.firstPage();
		} else if (command == ACTION_GOTO_PAGE) { // 20
			controller.pageView.lastPage();
		} else if (command == ACTION_PLAY_ANIMATION) { // 21
			controller.pageView.goToFieldPage();
		} else if (command == ACTION_ROTATE_CW) { // 26
			controller.setFitMode(2);
		} else if (command == ACTION_ROTATE_CCW) { // 27
			controller.setFitMode(3);
		} else if (command == ACTION_ROTATE_RESET) { // 28
			controller.setFitMode(0);
		} else if (command == ACTION_ABOUT) {
			docViewer.about();
		} else if (command == ACTION_CHANGE_TYPE) {
			docViewer.changeType();
		} else if (command == ACTION_TOGGLE_NAV) {
			// A JCheckBoxMenuItem flips its own state before firing, so the flip is undone here.
			// The new visibility comes from negating the view's current state, not from the item.
			if (e.getSource() instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem m = (JCheckBoxMenuItem)e.getSource();
				m.setSelected(!m.isSelected());
			}
			docViewer.setNavVisible(!docViewer.getView().isNavigationSelected());
		} else if (command == ACTION_TOGGLE_BAR) {
			if (e.getSource() instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem m = (JCheckBoxMenuItem)e.getSource();
				m.setSelected(!m.isSelected());
			}
			docViewer.setBarVisible(!docViewer.getView().isToolBarSelected());
		} else if (command == ACTION_SAVE) {
			// Save, open and print run only when the viewer reports them enabled.
			if (docViewer.isSaveEnable()) {
				docViewer.save();
			}
		} else if (command == ACTION_OPEN) {
			if (docViewer.isOpenEnable()) {
				docViewer.open();
			}
		} else if (command == ACTION_PRINT) {
			if (docViewer.isPrintEnable()) {
				docViewer.print();
			}
		} else if (command == ACTION_HELP) {
			controller.toggleSavedZoom();
		}
	}

	/**
	 * No Action properties are kept: getValue always returns null, putValue and setEnabled do
	 * nothing, and isEnabled is always true.
	 */
	public Object getValue(String key) {
		return null;
	}

	public void putValue(String key, Object value) {
	}

	public void setEnabled(boolean b) {
	}

	public boolean isEnabled() {
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
	}

	/**
	 * These are static, so every instance shares the press and drag state, whichever component it
	 * listens to.
	 */
	private static Point lastMousePoint;
	private static boolean dragging = false;

	public void mouseClicked(MouseEvent e) {
		// The right button opens the page popup, and a double click goes to handleHover. The first
		// click of a double click arrives with count 1 and still reaches handleClick.
		if (e.getButton() == MouseEvent.BUTTON3) {
			controller.pageView.showPopup(e.getPoint());
		} else if (e.getClickCount() == 2) {
			controller.handleHover(e.getPoint());
		} else {
			controller.handleClick(e.getPoint());
		}
	}

	public void mousePressed(MouseEvent e) {
		// Requests focus for the component createPanel returns, then records the press point as
		// the drag origin.
		controller.createPanel().requestFocus();
		lastMousePoint = e.getPoint();
		dragging = true;
	}

	public void mouseReleased(MouseEvent e) {
		dragging = false;
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		if (dragging) {
			Point pt = e.getPoint();
			// The origin does not move while dragging, so each offset is measured from the press
			// point: press at (10,10), drag to (30,15) scrolls by (20,5), then to (40,15) scrolls
			// by (30,5).
			controller.scrollBy(pt.x - lastMousePoint.x, pt.y - lastMousePoint.y);
		}
	}

	public void mouseMoved(MouseEvent e) {
		// Plain mouse movement is forwarded to handleWheel with the pointer position.
		controller.handleWheel(e.getPoint());
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		// Key presses go to PageView.handleKey, which maps arrows, paging keys, Home, End and
		// Ctrl+G to page moves.
		controller.pageView.handleKey(e);
	}

	public void keyReleased(KeyEvent e) {
	}

	public void stateChanged(ChangeEvent e) {
		// Any ChangeEvent is forwarded to onZoomSliderChanged without checking which source fired
		// it.
		controller.onZoomSliderChanged();
	}
}
