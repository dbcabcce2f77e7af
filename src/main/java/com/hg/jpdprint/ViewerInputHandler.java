/*
 * Turns toolbar actions and mouse and key input into calls on a Document2's canvas or on the
 * Document2 itself. The action id given at construction picks what actionPerformed does; the mouse
 * and key handlers ignore it.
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
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Forwards action, mouse and key events to the owner's panel.
 */
public class ViewerInputHandler implements ActionListener, 
	MouseListener, 
	MouseMotionListener,
	MouseWheelListener, 
	KeyListener {

	/**
	 * The ids are compared only in actionPerformed; an id that matches none, such as the default
	 * -1, makes actionPerformed do nothing.
	 */
	public static final int ACTION_SEARCH_BOOKMARKS = 0;
	public static final int ACTION_SHOW_DOCUMENT = 1;
	public static final int ACTION_SEARCH_TEXT = 4;
	public static final int ACTION_SELECT_DOCUMENT = 5;
	public static final int ACTION_NAVIGATE_SELECTED = 6;
	
	public static final int ACTION_SHOW_PAGES = 10;
	public static final int ACTION_SLIDE_SHOW = 12;
	public static final int ACTION_ABOUT = 13;
	
	public ViewerInputHandler(Document2 owner) {
		this(owner, -1);
	}
	
	public ViewerInputHandler(Document2 owner, int actionId) {
		this.action = actionId;
		this.owner = owner;
	}
	
 
	/**
	 * Id 0 goes to the previous page, 1 the next, 4 the first and 5 the last; 10, 12 and 13 call
	 * the owner's goToTypedPage, onAnimateToggled and onAspectRatioToggled, and 6 prompts for a
	 * page.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (action == ACTION_SEARCH_BOOKMARKS) {
			owner.canvas.previousPage();
		} else if (action == ACTION_SHOW_DOCUMENT) {
			owner.canvas.nextPage();
		} else if (action == ACTION_SEARCH_TEXT) {
			owner.canvas.firstPage();
		} else if (action == ACTION_SELECT_DOCUMENT) {
			owner.canvas.lastPage();
		} else if (action == ACTION_SHOW_PAGES) {
			owner.goToTypedPage();
		} else if (action == ACTION_SLIDE_SHOW) {
			owner.onAnimateToggled();
		} else if (action == ACTION_ABOUT) {
			owner.onAspectRatioToggled();
		} else if (action == ACTION_NAVIGATE_SELECTED) {
			owner.canvas.promptPage();
		}
	}

	/**
	 * Button 3 opens the popup and any other click follows a link; either way, focus is then
	 * requested for the canvas.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
			owner.canvas.showPopup(e.getPoint());
		} else {
			owner.canvas.followLink(e.getPoint());
		}
		owner.canvas.requestFocus();
	}
	/**
	 * Static, so the press point is shared by every handler instance; mouseReleased compares
	 * against whichever press came last.
	 */
	private static Point lastPressPoint;
	
	public void mousePressed(MouseEvent e) {
		lastPressPoint = e.getPoint();
	}
	
	/**
	 * Example: press at (200,100), release at (120,110): dx is 80 and dy -10, so the horizontal
	 * axis wins, direction is 1, renderMode becomes 22 and the page after the current one is
	 * shown. A release at the press point, or with button 3, does nothing.
	 */
	public void mouseReleased(MouseEvent e) {
		// a drag turns the page in the direction of its dominant axis
		if (e.getButton() != MouseEvent.BUTTON3 && lastPressPoint != null && !lastPressPoint.equals(e.getPoint())) {
			int dx =  lastPressPoint.x -  e.getPoint().x;
			int dy =  lastPressPoint.y - e.getPoint().y;
			int direction =  Math.abs(dx) > Math.abs(dy) ?  (lastPressPoint.x > e.getPoint().x ? 1 : -1) : (lastPressPoint.y > e.getPoint().y ? 1 : -1);
			owner.canvas.renderMode = Math.abs(dx) > Math.abs(dy) ? (direction == -1 ? 21 : 22) : (direction == -1 ? 23 : 24);
			owner.canvas.showPage(owner.canvas.currentPage + direction);
		}
		
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The wheel's rotation count, negative for up, is passed on unchanged.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		owner.canvas.skipPages(e.getWheelRotation());
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		owner.canvas.updateHover(e.getPoint());
	}

	public void keyTyped(KeyEvent e) {
	}
	public void keyPressed(KeyEvent e) {
		owner.canvas.handleKey(e);
	}
	public void keyReleased(KeyEvent e) {
	}

	private Document2 owner;
	private int action;
}
