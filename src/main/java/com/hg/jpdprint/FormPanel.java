/*
 * A freehand sketch surface. While sketching is on, pressing and dragging the mouse draws black
 * segments onto an off-screen white image, and paintComponent scales that image to fit with its
 * aspect ratio kept. The image is created lazily once the component has a size and rebuilt on
 * resize with the old drawing copied to the top left. Turning sketching off discards it. lastPoint
 * links the mouse events: a press sets it, each drag draws from it and moves it, and a release
 * clears it.
 */
package com.hg.jpdprint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class FormPanel extends JComponent implements MouseMotionListener, MouseListener {

	public BufferedImage image;

	private boolean sketching = false;
	private Point lastPoint = null;

	public void setSketching(boolean enabled) {
		sketching = enabled;
		if (sketching) {
			// With no size yet, no image is made here, and paintComponent tries again later.
			ensureImage();
			addMouseMotionListener(this);
			addMouseListener(this);
		} else {
			// Turning sketching off discards the drawing.
			image = null;
			removeMouseMotionListener(this);
			removeMouseListener(this);
		}
	}

	public boolean isSketching() {
		return sketching;
	}

	public void setBounds(int x, int y, int width, int height) {
		// Grow the sketch image with the component, keeping what was drawn
		if (sketching && width > 0 && height > 0 && (width != getWidth() || height != getHeight())) {
			BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = newImage.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
			if (image != null)
				g.drawImage(image, 0, 0, null);
			image = newImage;
		}
		super.setBounds(x, y, width, height);
	}

	private void ensureImage() {
		if (sketching && (image == null)) {
			if (getWidth() > 0 && getHeight() > 0) {
				image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.setColor(Color.BLACK);
			}
		}
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		ensureImage();
		if (image != null) {
			// Scale the image to fit the component while keeping its aspect ratio
			double factor;
			// For a 400x200 image in a 200x200 component, the image ratio 2 beats 1, so the factor
			// is 200/400 = 0.5. The image is drawn 200x100 with a top offset of 50.
			if (((double) image.getWidth() / (double) image.getHeight()) > ((double) getWidth() / (double) getHeight())) {
				factor = (double) getWidth() / image.getWidth();
			} else {
				factor = (double) getHeight() / image.getHeight();
			}
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(image, (getWidth() - (int) (image.getWidth() * factor)) / 2, (getHeight() - (int) (image.getHeight() * factor)) / 2,
					(int) (image.getWidth() * factor), (int) (image.getHeight() * factor), null);
		}
	}

	public void mouseDragged(MouseEvent e) {
		// Drags draw only after a press on this component has set lastPoint, and each segment
		// starts where the previous one ended.
		if (lastPoint != null) {
			ensureImage();
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			PageDocument.setRenderHints(g2d);
			g2d.setColor(Color.BLACK);
			g2d.drawLine(lastPoint.x, lastPoint.y, e.getPoint().x, e.getPoint().y);
			repaint();
			lastPoint = e.getPoint();
		}
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		lastPoint = e.getPoint();
	}

	public void mouseReleased(MouseEvent e) {
		lastPoint = null;
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

}
