/*
 * Shows a pannable, zoomable map built from 256-pixel square tiles stored as PNG files in a local
 * cache folder. Mouse drags move origin, the view's top-left in world pixels. The wheel changes
 * zoom around the pointer, and resizing keeps the centre fixed. Painting draws every cached tile
 * that overlaps the view. For a missing tile it records the tile key in pending, starts a
 * TileDownloader thread for its file, and draws a placeholder label. The four static helpers
 * convert between longitude/latitude and world pixels at a given zoom.
 */
package com.sollatec.swing;

import com.app.doc.FileDialogs;
import com.hg.util.FileUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class TileMapPanel extends JComponent {

	private Point dragStart;
	/**
	 * The top-left corner of the view in world pixels at the current zoom; the world is 256 <<
	 * zoom pixels wide.
	 */
	private Point origin = new Point(0, 0);
	private int zoom = 10;
	private boolean painting = false;
	private String cacheDir = null;

	public TileMapPanel() {
		addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				dragStart = e.getPoint();
			}

			public void mouseReleased(MouseEvent e) {
				dragStart = null;
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

		});
		addMouseMotionListener(new MouseMotionListener() {

			public void mouseDragged(MouseEvent e) {
				if (dragStart != null) {
					origin.translate(dragStart.x - (int) e.getPoint().getX(), dragStart.y - (int) e.getPoint().getY());
					dragStart = e.getPoint();
					repaint();
				}
			}

			public void mouseMoved(MouseEvent e) {
			}

		});
		addMouseWheelListener(new MouseWheelListener() {

			public void mouseWheelMoved(MouseWheelEvent e) {
				zoomAt(e.getPoint(), e.getWheelRotation());
			}

		});
	}

	/**
	 * One wheel notch up (rotation -1) at zoom 10 gives 11, and results are clamped to 0..19. The
	 * pointer is turned into world pixels and then into a latitude/longitude at the old zoom, and
	 * that spot becomes the new view centre.
	 */
	protected void zoomAt(Point p, int l) {
		int z = zoom - l;
		if (z > 19)
			z = 19;
		else if (z < 0)
			z = 0;
		p.translate(origin.x, origin.y);
		setCenter(toGeo(p), z);
	}

	/**
	 * Keeps the centre fixed on resize. Growing from 800 to 1000 wide moves origin.x by -100, so
	 * the old centre at origin+400 becomes the new origin+500.
	 */
	public void setBounds(int upX, int upY, int panelW, int panelH) {
		if (getWidth() != panelW || getHeight() != panelH) {
			origin.translate((getWidth() - panelW) / 2, (getHeight() - panelH) / 2);
		}
		super.setBounds(upX, upY, panelW, panelH);
	}

	public void setCenter(Point2D center, int z) {
		zoom = z;
		origin = toPixel(center);
		origin.translate(-getWidth() / 2, -getHeight() / 2);
		repaint();
	}

	/**
	 * In these Point2D values x holds latitude and y holds longitude, matching toGeo.
	 */
	private Point toPixel(Point2D p) {
		return new Point(lonToPixelX(p.getY(), zoom), latToPixelY(p.getX(), zoom));
	}

	private Point2D.Double toGeo(Point p) {
		return new Point2D.Double(pixelYToLat(p.y, zoom), pixelXToLon(p.x, zoom));
	}

	private static int lonToPixelX(double lon, int z) {
		return (int) ((lon + 180) * (256 << z) / 360);
	}

	private static double pixelXToLon(int x, int z) {
		return x * 360.0 / (256 << z) - 180;
	}

	/**
	 * Mercator projection: latitude 0 gives y = 0 and maps to 128 << z, the vertical middle of the
	 * world. pixelYToLat is its inverse.
	 */
	private static int latToPixelY(double lat, int z) {
		double sinLat = Math.sin(lat * Math.PI / 180);
		double y = Math.log((1 + sinLat) / (1 - sinLat));
		return (int) ((128 << z) * (1 - y / (2 * Math.PI)));
	}

	private static double pixelYToLat(int y, int z) {
		double ex = Math.pow(Math.E, (1 - (double) y / (128 << z)) * 2 * Math.PI);
		return Math.asin((ex - 1) / (ex + 1)) * 180 / Math.PI;
	}

	protected void paintComponent(Graphics g) {
		// The painting flag blocks re-entry while the tile loop runs.
		if (!painting) {
			painting = true;
			// Example: origin (600, 300) gives tile (2, 1) at offset (88, 44). A 600-wide panel
			// gives countX 3, and the inclusive loop draws columns 0..3, four tiles, which covers
			// the partly visible first tile.
			final Point offset = new Point(origin.x % 256, origin.y % 256);
			final int tileX = origin.x / 256;
			final int tileY = origin.y / 256;
			final int countX = (int) Math.ceil(getWidth()) / 256 + 1;
			final int countY = (int) Math.ceil(getHeight()) / 256 + 1;

			FileInputStream in = null;
			for (int y = 0; y <= countY; y++) {
				for (int x = 0; x <= countX; x++) {
					// Cached files are named "x,y,zoom.png". A file that fails to read or draw is
					// skipped without a message.
					final String param = (tileX + x) + "," + (tileY + y) + "," + zoom;
					final File file = tileFile(param);
					if (file.exists()) {
						try {
							in = new FileInputStream(file);
							BufferedImage i = ImageIO.read(in);
							g.drawImage(i, x * 256 - offset.x, y * 256 - offset.y, null);
						} catch (Exception e) {
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
								}
							}
						}
					} else if (!pending.containsKey(param)) {
						pending.put(param, null);
						new Thread(new TileDownloader(TileMapPanel.this, file, tileX + x, tileY + y, zoom)).start();
						drawLoading(g, x * 256 - offset.x, y * 256 - offset.y);
					}
				}
			}
		}
		painting = false;
	}

	/**
	 * The folder path is built once on first use, creating the gmap folder under FileDialogs' root
	 * directory if needed, and kept with a trailing slash.
	 */
	private String getCacheDir() {
		if (cacheDir == null) {
			final File dir = new File(FileUtils.withTrailingSlash(FileDialogs.getRootDir()) + "/gmap");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			cacheDir = dir.getPath() + "/";
		}
		return cacheDir;
	}

	private File tileFile(String s) {
		return new File(getCacheDir() + s + ".png");
	}

	protected Map pending = new HashMap();

	private void drawLoading(Graphics g, int x, int y) {
		g.setFont(new Font("Dialog", Font.PLAIN, 12));
		g.setColor(Color.BLUE);
		g.drawString("加载中...", x + 80, y + 110);
	}
	
}
