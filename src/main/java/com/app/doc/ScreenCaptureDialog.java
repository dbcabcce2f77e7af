/*
 * Hides the frame, waits 400 ms on a one-shot Swing timer, then captures the whole screen with
 * Robot and shows it in an undecorated, always-on-top dialog the size of the screen. Press and
 * drag build a selection rectangle painted in red. Release or Escape calls finish, which closes
 * the dialog and brings the frame back. It then inserts the region, clipped to the image, into the
 * focused canvas when it is more than one pixel wide and high.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * 屏幕截图: the designer frame is hidden, the screen is captured and shown full screen, and the
 * region the user drags on it is inserted into the focused canvas as an image. Escape, or a
 * release without a region, cancels.
 */
class ScreenCaptureDialog extends JDialog {
	private JFrame frame;
	private DocBuilder builder;
	private BufferedImage screen;
	private Point start;
	private Rectangle region;

	public static void install(final JFrame frame, final DocBuilder builder) {
		if (frame != null)
			frame.setVisible(false);
		// The capture waits a moment, so the hidden frame has left the screen.
		Timer timer = new Timer(400, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Rectangle bounds = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
					new ScreenCaptureDialog(frame, builder, new Robot().createScreenCapture(bounds)).setVisible(true);
				} catch (Exception ex) {
					// If the capture fails, the frame is shown again so the user is not left
					// without a window.
					if (frame != null)
						frame.setVisible(true);
					ErrorHandler.showError(ex);
				}
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	private ScreenCaptureDialog(JFrame frame, DocBuilder builder, BufferedImage screen) {
		// The cast picks the JDialog(Frame) constructor; a bare null would match several
		// overloads.
		super((Frame) null);
		this.frame = frame;
		this.builder = builder;
		this.screen = screen;
		setUndecorated(true);
		setAlwaysOnTop(true);
		JComponent view = new JComponent() {
			protected void paintComponent(Graphics g) {
				g.drawImage(ScreenCaptureDialog.this.screen, 0, 0, null);
				if (region != null) {
					g.setColor(Color.RED);
					g.drawRect(region.x, region.y, region.width, region.height);
				}
			}
		};
		view.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				start = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				// Rebuilt from the press point on each drag, so a drag up or left still gives a
				// positive size: press at 100,100 and drag to 40,160 gives x 40, y 100, 60 by 60.
				region = new Rectangle(start);
				region.add(e.getPoint());
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				finish(region);
			}
		};
		view.addMouseListener(mouse);
		view.addMouseMotionListener(mouse);
		setContentPane(view);
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				finish(null);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setBounds(0, 0, screen.getWidth(), screen.getHeight());
	}

	private void finish(Rectangle r) {
		dispose();
		if (frame != null)
			frame.setVisible(true);
		if (r != null)
			r = r.intersection(new Rectangle(screen.getWidth(), screen.getHeight()));
		if (r != null && r.width > 1 && r.height > 1)
			builder.getFocusedItem().insertImage(screen.getSubimage(r.x, r.y, r.width, r.height), "");
	}
}
