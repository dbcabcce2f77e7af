/*
 * Shows one BufferedImage scaled to fit the component with its aspect ratio kept, and lets the
 * user zoom and pan it. The wheel, drag and key listeners registered in the constructor all go
 * through pan and zoomBy. Those methods change the shared offsetX, offsetY and zoom fields and
 * request a repaint. On every paint, paintComponent derives the fit scale, the centering and the
 * translation from those fields.
 */
package com.app.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImageViewer extends JComponent {
	/**
	 * Null until setImage is called; while it is null, paintComponent draws nothing.
	 */
	private BufferedImage image = null;

	/** 每次按键时偏移量（像素） */
	private static final int KEY_STEP = 50;

	/** 每次缩放的步长 */
	private static final double ZOOM_STEP = 0.15;

	private boolean dragging = false;
	/**
	 * dragStart is set on press and then advanced on each drag event, so during a drag it holds
	 * the previous drag position, not the press point.
	 */
	private Point dragStart, dragPoint;

	/**
	 * Public and mutable, so outside code can read or reset the view; offsets are in component
	 * pixels and are added after centering.
	 */
	public int offsetX = 0, offsetY = 0;
	public double zoom = 1.0;

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	public ImageViewer() {
		// 鼠标滚轮缩放，拖动平移
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// A negative rotation (wheel turned away from the user) zooms in and a positive
				// one zooms out; zero is ignored.
				if (e.getWheelRotation() < 0) {
					zoomBy(ZOOM_STEP);
				} else if (e.getWheelRotation() > 0) {
					zoomBy(-ZOOM_STEP);
				}
			}
		});

		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				dragStart = e.getPoint();
				dragging = true;
			}

			public void mouseReleased(MouseEvent e) {
				dragging = false;
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

		});

		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				if (dragging) {
					dragPoint = e.getPoint();
					// Pans by the movement since the last drag event and then advances dragStart,
					// so a drag from x=10 to 15 to 22 pans by 5 and then by 7.
					pan(dragPoint.x - dragStart.x, dragPoint.y - dragStart.y);
					dragStart = dragPoint;
				}
			}

			public void mouseMoved(MouseEvent e) {
			}
		});

		// 上下左右键平移，+-键缩放
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {

			}

			public void keyPressed(KeyEvent e) {
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_UP) {
					pan(0, -KEY_STEP);
				} else if (code == KeyEvent.VK_DOWN) {
					pan(0, KEY_STEP);
				} else if (code == KeyEvent.VK_LEFT) {
					pan(-KEY_STEP, 0);
				} else if (code == KeyEvent.VK_RIGHT) {
					pan(KEY_STEP, 0);
				} else if (code == KeyEvent.VK_MINUS) {
					zoomBy(-ZOOM_STEP);
				} else if (code == KeyEvent.VK_EQUALS) {
					zoomBy(ZOOM_STEP);
				}
			}

			public void keyReleased(KeyEvent e) {

			}
		});

		// Without focusability the component never receives key events, so the key listener would
		// never fire.
		setFocusable(true);
	}

	/** 按指定步长平移 */
	protected void pan(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
		repaint();
	}

	/** 按指定步长缩放 */
	protected void zoomBy(double rate) {
		// Refuses a step that would make zoom zero or negative: from 1.0, six zoom-outs reach
		// about 0.1, and a seventh (giving -0.05) is ignored.
		if (zoom + rate > 0) {
			zoom += rate;
			// Shifts the origin by half the growth of the zoomed component size to keep the view
			// roughly centered; the compound assignment truncates to int, e.g. width 800 and rate
			// 0.15 subtract 60.
			offsetX -= getWidth() * rate / 2;
			offsetY -= getHeight() * rate / 2;
			repaint();
		}
	}

	protected void paintComponent(java.awt.Graphics gr) {
		double x = 0, y = 0;
		Graphics2D g2 = (Graphics2D) gr;
		if (image != null) {
			int imgW = image.getWidth(), imgH = image.getHeight();
			double xRate = getWidth() / (double) imgW;
			double yRate = getHeight() / (double) imgH;
			// Fit scale times zoom: a component of 800x600 and an image of 400x400 give xRate 2
			// and yRate 1.5, so rate is 1.5 at zoom 1.
			double rate = Math.min(xRate, yRate) * zoom;

			double paintedW = imgW * rate, paintedH = imgH * rate;

			// 为使图片能够居中显示，计算左上角坐标
			x = (getWidth() * zoom - paintedW) / 2;
			// With that example x = (800 - 600) / 2 = 100 and y = 0, so the image is centered; at
			// other zooms the component size is scaled by zoom as well.
			y = (getHeight() * zoom - paintedH) / 2;

			g2 = (Graphics2D) g2.create();
			g2.translate(offsetX + x, offsetY + y);

			g2.drawImage(image, 0, 0, (int) paintedW, (int) paintedH, null);
			// Only the copy made above is disposed, so the Graphics passed in by Swing stays
			// usable after this point.
			g2.dispose();
		}
	}

}
