/*
 * Renders one page of a PageDocument into two offscreen images sized by setBounds, and
 * paintComponent centers displayImage on black. Navigation calls go through showPage, which clamps
 * the index, draws the page straight into displayImage or into backImage, and may start a
 * background thread. That thread either blends from displayImage to backImage or lets the page
 * paint its own animation steps into displayImage. renderStamp lets a newer start stop an older
 * thread. pages must be set before setBounds gets a non-empty size, and mouse positions are mapped
 * back to page coordinates for links.
 */
package com.hg.jpdprint;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class PageView extends JComponent implements Runnable {
	public JPopupMenu popupMenu;

	private boolean fitToPage = true;
	
	protected Document2 document;
	
	public PageDocument pages;

	public JTextField pageField;
	
	/**
	 * These are the page-to-image scale factors. They are equal when fitToPage is on and
	 * independent otherwise.
	 */
	protected double scaleX, scaleY;
	
	/**
	 * Stays at -1 until the first showPage that finds pages; after that it is clamped to the page
	 * range.
	 */
	public int currentPage = -1;
	
	/**
	 * A value of -2 makes showPage draw straight into displayImage with no transition. run passes
	 * any other value to TransitionFrames and then resets it to -1.
	 */
	protected int renderMode = -1;
	
	/**
	 * Identifies the newest render. A running thread keeps going only while this still equals the
	 * value it copied at start.
	 */
	private long renderStamp;

	public BufferedImage displayImage;
	
	public BufferedImage backImage;
	
	private final static int UNIT_SCALE = 1;
	
	private boolean renderAnimated = false;
	
	/**
	 * Holds the hit result currently outlined; paintComponent draws element 1 as a Shape.
	 */
	private Object[] highlight;
	
	private boolean doubleBuffered = true;
	
	public PageView(Document2 document) {
		super ();
		this.document = document;
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (width > 0 && height > 0) {
			Rectangle r = getBounds();
			// Fit mode takes the tighter side. A 600x800 page (ratio 0.75) in a 400x400 view
			// (ratio 1.0) takes the height branch, giving scale 400/800 = 0.5 and a 300x400 image.
			// Without fit, each axis scales on its own and the page stretches over the whole view.
			if (fitToPage) {			
				if ((double)pages.pageWidth / pages.pageHeight > (double)r.width / r.height) {
					scaleX = (double)r.width / pages.pageWidth;
				} else {
					scaleX = (double)r.height / pages.pageHeight;
				}
				scaleY = scaleX;
			} else {
				scaleX = (double)r.width / pages.pageWidth;
				scaleY = (double)r.height / pages.pageHeight;
			}
			
			// Both images are built at the same scaled size, because showPage fills a
			// backImage-sized rectangle on either one and transitions blend between them.
			displayImage = new BufferedImage(
					(int)(pages.pageWidth * scaleX),
					(int)(pages.pageHeight * scaleY),
					BufferedImage.TYPE_INT_RGB);
			backImage = new BufferedImage(
					(int)(pages.pageWidth * scaleX),
					(int)(pages.pageHeight * scaleY),
					BufferedImage.TYPE_INT_RGB);
			
			showPage(currentPage);
		}
	}
	
	public void setPages(PageDocument pd) {
		this.pages = pd;
		if (displayImage != null) {
			showPage(currentPage);
		}
	}
	
	public void nextPage() {
		showPage(currentPage + 1);
	}
	
	public void previousPage() {
		showPage(currentPage - 1);
	}
	
	public void showPage(int index) {
		// A negative index goes to page 0 unless the view is already there. An index past the end
		// clamps to the last page and returns without redrawing.
		if (index < 0) {
			if (currentPage == 0) {
				return;
			}
			currentPage = 0;
		} else if (index > pages.pageCount - 1) {
			currentPage = pages.pageCount - 1;
			return;
		} else {
			currentPage = index;
		}
		
		if (pageField != null) {
			pageField.setText(String.valueOf(currentPage + 1));
		}

		if (currentPage >= 0 && currentPage < pages.pageCount) {
			if (displayImage != null || backImage != null) {
				Page p = pages.getPage(currentPage);
				// Animated pages skip the static draw and let the render thread paint their
				// frames.
				if (doubleBuffered && p.hasAnimation()) {
					p.setScale(scaleX, scaleY);
					startRender(false);
				} else {
					// draw the page into the target image
					Graphics2D g = null;
					// With single buffering or renderMode -2, the page is drawn on the visible
					// image and simply repainted.
					if (doubleBuffered && renderMode != -2) {
						g = (Graphics2D)backImage.getGraphics();
					} else {
						g = (Graphics2D)displayImage.getGraphics();
					}
					// The white fill happens before g.scale, so the rectangle is in image pixels.
					// The background and page after it are drawn in page units.
					Rectangle rect = new Rectangle(0, 0, backImage.getWidth(), backImage.getHeight());
					Color cc = g.getColor();
					g.setColor(Color.WHITE);
					g.fill(rect);
					g.setColor(cc);
					g.scale(scaleX, scaleY);
		
					PageDocument.setRenderHints(g);
					if (pages.getBackground() != null) {
						g.drawImage(pages.getBackground(), null, 0, 0);
					}
					p.drawPage(g, true);
					if (doubleBuffered && renderMode != -2) {
						startRender(true);
					} else {
						repaint();
					}
				}
			}
		}
	}
	
	private void startRender(boolean animated) {
		renderAnimated = animated;
		// Adding a random int means two starts in the same millisecond will almost never share a
		// stamp.
		renderStamp = System.currentTimeMillis() + new Random().nextInt();
		new Thread(this).start();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		PageDocument.setRenderHints(g2);
		
		Rectangle r = getVisibleRect();
		g2.setColor(Color.BLACK);
		g2.fill(r);
		
		// An offset of (view size - image size) / 2 centers the image: a 300-wide image in a
		// 500-wide view sits at x 100.
		g2.drawImage(displayImage, null,
			(r.width - displayImage.getWidth()) / 2,
			(r.height - displayImage.getHeight()) / 2
		);
		
		if (highlight != null) {
			BoxNode.drawHighlight(g2,
			        (Shape)highlight[1],
					new Point((r.width - displayImage.getWidth()) / 2,
							  (r.height - displayImage.getHeight()) / 2),
					scaleX, scaleY);
		}
	}
	
	public void run() {
		if (renderAnimated) {
			long mark = renderStamp;
			// 41 ms per frame over 24 frames makes one transition take about a second.
			long frameRate = 41;
			int maxSteps = 24;

			Rectangle bounds = getVisibleRect();
			
			TransitionFrames frames = new TransitionFrames(displayImage, backImage, maxSteps, renderMode);
			renderMode = -1; // prevent further animation
			
			for (int i = 0; i < maxSteps; i ++) {
				if (mark == renderStamp) {
					long clock = System.currentTimeMillis();
					
					displayImage = frames.getFrame(i);
					paintImmediately(bounds);
					
					try {
						long spend = System.currentTimeMillis() - clock;
						if (spend < frameRate) {
							Thread.sleep(frameRate - spend);
						} else {
							// A slow frame skips ahead. Spending 100 ms adds ceil(59/41) = 2 steps
							// on top of the loop's own increment. The cap at maxSteps - 2 lets the
							// increment land on frame 23, so the final frame is shown unless a
							// newer stamp stops the loop.
							i += Math.ceil((double)(spend - frameRate) / frameRate);
							if (i > maxSteps - 2) {
								i = maxSteps - 2;
							}
						}
					} catch (InterruptedException e) {
					}
				} else {
					break;
				}
			}
		} else {
			playLiveTransition();
		}		
	}
	
	public void playLiveTransition() {
		long mark = renderStamp;
		long frameRate = 41;
		int maxSteps = 24;
		int currentStepIndex = 0;
		Graphics2D g = null;
		boolean transitionComplete = false;
		
		// Live transitions paint straight into displayImage and clear it to white before each
		// frame.
		g = (Graphics2D)displayImage.getGraphics();
		PageDocument.setRenderHints(g);
		Page p = pages.getPage(currentPage);
		Rectangle bounds = getVisibleRect();
		
		// The outer loop moves to the next step index after each full pass of 24 frames. It ends
		// when paintFrame reports completion, or when a newer render has changed renderStamp,
		// which is checked only between passes.
		while (mark == renderStamp) {
			for (int i = 0; i < maxSteps; i ++) {
				long clock = System.currentTimeMillis();

				g.setColor(Color.WHITE);
				g.fillRect(0, 0, displayImage.getWidth(), displayImage.getHeight());
				transitionComplete = p.paintFrame(g, currentStepIndex, i);
				
				paintImmediately(bounds);
				
				if (transitionComplete) {
					break;
				} else {
					long spend = System.currentTimeMillis() - clock;
					if (spend < frameRate) {
						try {
							Thread.sleep(frameRate - spend);
						} catch (InterruptedException e) {
						}
					} else {
						i += Math.ceil((double)(spend - frameRate) / frameRate);
						if (i > maxSteps - 2) {
							i = maxSteps - 2;
						}
					}
				}
			}
			if (transitionComplete) {
				break;
			} else {
				currentStepIndex ++;
			}
		}
		
		repaint();
	}
	
	
	public String getDocumentTitle() {
		return pages.title;
	}
	
	public void skipPages(int count) {
		showPage(currentPage + count);
	}
	
	public void printDocument() {
		document.viewer.print();
	}
	
	public void setSinglePageMode() {
		document.viewer.setType(0);
	}
	
	public void showPopup(Point pt) {
		popupMenu.show(this, pt.x, pt.y);
	}
	
	public void firstPage() {
		showPage(0);
	}
	
	public void lastPage() {
		showPage(pages.pageCount - 1);
	}
	
	public void updateHover(Point pt) {
		// findHit drives the highlight and the hand cursor; findLink drives the tooltip, whose
		// text is element 0. Comparing array references skips a repaint when the same hit comes
		// back.
		Object[] hit = findHit(pt);
		if (hit != null) {
			if (highlight != hit) {
				highlight = hit;
				repaint();
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			if (highlight != null) {
				highlight = null;
				repaint();
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		
		Object[] lnk = findLink(pt);
		if (lnk != null) {
			String url = (String)lnk[0];
			setToolTipText(url);
		} else {
			setToolTipText(null);
		}
	}
	
	private Object[] findHit(Point pt) {
		if (currentPage >= 0 && currentPage < pages.pageCount) {
			Rectangle r = getVisibleRect();
			// Removes the centering offset, then divides by scale: with offset 100 and scale 0.5,
			// view x 250 becomes page x 300.
			return pages.getPage(currentPage).findLinkAt(
				(int)((pt.x - (r.width - displayImage.getWidth()) / 2) / scaleX),
				(int)((pt.y - (r.height - displayImage.getHeight()) / 2) / scaleY)
			);
		} else {
			return null;
		}
	}
	
	private Object[] findLink(Point pt) {
		if (currentPage >= 0 && currentPage < pages.pageCount) {
			Rectangle r = getVisibleRect();
			return pages.getPage(currentPage).findHit(
				(int)((pt.x - (r.width - displayImage.getWidth()) / 2) / scaleX),
				(int)((pt.y - (r.height - displayImage.getHeight()) / 2) / scaleY)
			);
		} else {
			return null;
		}
	}
	
	public void followLink(Point pt) {
		Object [] lnk = findHit(pt);
		if (lnk != null) {
			String url = (String)lnk[0];
			// '#:' plus a name jumps to that column's size as a page index. '#n,...' needs at
			// least one comma and goes to 1-based page n, so '#3,0' shows index 2 and '#3' does
			// nothing. An unparsable number is ignored. Any other text goes to viewer.go, and a
			// click on no link turns the page.
			if (url.startsWith("#")) {
				if (url.startsWith("#:")) {
					Column c = document.findColumn(url.substring(2));
					if (c != null) {
						showPage(c.size);
					}
				} else {
					String [] params = url.substring(1).split(",");
					if (params.length > 1) {
						try {
							this.showPage(Integer.parseInt(params[0]) - 1);
						} catch (Exception e) {
						}
					}
				}
			} else {
				document.viewer.go(url);
			}
		} else {
			nextPage();
		}
	}

	public void setBuffered(boolean b) {
		if (doubleBuffered != b) {
			doubleBuffered = b;
			if (pages != null) {
				// Redraws, because doubleBuffered decides which image showPage targets.
				showPage(currentPage);
			}
		}
	}
	
	public void setFitToPage(boolean b) {
		if (b != fitToPage) {
			fitToPage = b;
			// setBounds(Rectangle) ends up in the override above, which recomputes the scale and
			// rebuilds the images.
			setBounds(getBounds());
		}
	}
	
	protected void handleKey(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if (keyCode == KeyEvent.VK_LEFT
		    || keyCode == KeyEvent.VK_UP
			|| keyCode == KeyEvent.VK_PAGE_UP
			|| keyCode == KeyEvent.VK_BACK_SPACE) {
			previousPage();
		} else if (keyCode == KeyEvent.VK_RIGHT
			|| keyCode == KeyEvent.VK_DOWN
			|| keyCode == KeyEvent.VK_PAGE_DOWN
			|| keyCode == KeyEvent.VK_ENTER) {
			nextPage();
		} else if (keyCode == KeyEvent.VK_HOME) {
			firstPage();
		} else if (keyCode == KeyEvent.VK_END) {
			lastPage();
		} else if (e.isControlDown() && keyCode == KeyEvent.VK_G) {
			promptPage();
		}
	}
	
	public void promptPage() {
		// The prompt shows 1-based numbers. The answer is shifted to a 0-based index, bad text is
		// ignored, and showPage clamps out-of-range values.
		String pageText = JOptionPane.showInputDialog(
				this,
				Resource.getString("ToPage") + "(1~" + pages.pageCount + ")",
				String.valueOf(currentPage + 1)
		);
		if (pageText != null) {
			try {
				showPage(Integer.parseInt(pageText) - 1);
			} catch (Exception e) {
			}
		}
	}
}
