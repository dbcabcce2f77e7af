/*
 * A freehand drawing surface that keeps strokes in an off-screen RGB image and shows it scaled to
 * fit. A mouse press records the start point, each drag draws a line to the new point in the
 * colour and stroke from the LineStylePanel, and release ends the stroke. setBounds keeps the
 * image the same size as the component, copying earlier strokes onto a new white image whenever
 * the size changes.
 */
package com.app.doc;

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

public class ImageCanvas extends JComponent implements MouseMotionListener, MouseListener {

	public BufferedImage image;

	private Point lastPoint = null;

	private LineStylePanel style;

	public ImageCanvas(LineStylePanel style) {
		this.style = style;
		ensureImage();
		addMouseMotionListener(this);
		addMouseListener(this);
	}

	public void setBounds(int x, int y, int width, int height) {
		if (width > 0 && height > 0) {
			// Zero or negative sizes and an unchanged size keep the current image; growing keeps
			// strokes at the top left on white, shrinking crops them.
			if (width != getWidth() || height != getHeight()) {
				BufferedImage image2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics graphics = image2.getGraphics();
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, image2.getWidth(), image2.getHeight());
				if (image != null) {
					graphics.drawImage(image, 0, 0, null);
				}
				image = image2;
			}
		}
		super.setBounds(x, y, width, height);
	}

	private void ensureImage() {
		if (image == null) {
			// While the component has no size no image is made, so image stays null until
			// setBounds or a later paint can supply one.
			if (getWidth() > 0 && getHeight() > 0) {
				image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics graphics = image.getGraphics();
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			}
		}
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		ensureImage();
		if (image != null) {
			double scale;
			// The smaller scale that fits both sides is chosen and the image centred, e.g. a
			// 200x100 image in a 100x100 component gets scale 0.5 and is drawn 100x50 at y 25.
			if ((double) image.getWidth() / image.getHeight() > (double) getWidth() / getHeight()) {
				scale = (double) getWidth() / image.getWidth();
			} else {
				scale = (double) getHeight() / image.getHeight();
			}
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(image, (getWidth() - (int) (image.getWidth() * scale)) / 2,
					(getHeight() - (int) (image.getHeight() * scale)) / 2, (int) (image.getWidth() * scale),
					(int) (image.getHeight() * scale), null);
		}
	}

	public void mouseDragged(MouseEvent event) {
		// lastPoint is set only between press and release, so a drag without a press here draws
		// nothing; style is read per segment, so changes apply mid-stroke.
		if (lastPoint != null) {
			ensureImage();
			Graphics2D graphics = (Graphics2D) image.getGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setColor(style.getColor());
			graphics.setStroke(style.getStroke());
			graphics.drawLine(lastPoint.x, lastPoint.y, event.getPoint().x, event.getPoint().y);
			repaint();
			lastPoint = event.getPoint();
		}
	}

	public void mouseMoved(MouseEvent event) {
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mousePressed(MouseEvent event) {
		lastPoint = event.getPoint();
	}

	public void mouseReleased(MouseEvent event) {
		lastPoint = null;
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void clearImage() {
		// Needs image to exist, which holds once the component has had a positive size.
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		repaint();
	}
}
