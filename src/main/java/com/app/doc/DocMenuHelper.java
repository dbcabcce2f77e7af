package com.app.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;

public class DocMenuHelper extends JComponent {

	private Timer timer;

	public static int interval = 500;

	boolean visible = false;

	/**
	 * interval is read only here, so later changes affect only new cursors. The task runs on the
	 * timer's daemon thread, which does not keep the JVM alive, and paints through getGraphics
	 * instead of repaint.
	 */
	public DocMenuHelper() {
		setBounds(0, 0, 1, 20);
		timer = new java.util.Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				repaintCursor();
			}
		}, 0, interval);
	}

	protected void repaintCursor() {
		Graphics g = getGraphics();
		if (g != null) {
			paintComponent(g);
		}
	}

	/**
	 * Each call flips the colour, so any Swing repaint also shifts the blink phase.
	 */
	public void paintComponent(Graphics g) {
		if (visible) {
			g.setColor(Color.BLACK);
			visible = false;
		} else {
			g.setColor(Color.WHITE);
			visible = true;
		}
		Rectangle2D bounds = getBounds();
		bounds.setFrame(0, 0, getWidth(), getHeight());
		((Graphics2D) g).fill(bounds);
	}

	protected void finalize() throws Throwable {
		super.finalize();
		timer.cancel();
	}
}
