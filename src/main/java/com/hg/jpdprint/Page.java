package com.hg.jpdprint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One recorded page of a PageDocument. Its records are read on first use; they are split into
 * layers at each transition record (opcode 59), layer 0 being the page's static part. Link areas
 * (opcode 57) and tool tip areas (opcode 60) are {text, shape} pairs in page coordinates.
 */
public class Page {

	protected PageDocument document;
	protected int pageIndex;
	protected ArrayList linkAreas = new ArrayList();
	protected ArrayList actionAreas = new ArrayList();
	protected ArrayList items = new ArrayList();
	private ArrayList commands;
	private ArrayList layerStarts = new ArrayList();
	private ArrayList transforms = new ArrayList();
	private ArrayList texts = new ArrayList();
	private double scaleX = 1, scaleY = 1;
	private int frameStep = -1;
	private BufferedImage fromImage, toImage;

	public Page(PageDocument document, int pageIndex) {
		this.document = document;
		this.pageIndex = pageIndex;
	}

	public InputStream openStream(String name) {
		return document.openStream(name);
	}

	public BufferedImage getImage(int index) {
		return document.getImage(index);
	}

	/** Glyph outlines of the document's embedded fonts */
	public ArrayList getShapes() {
		return document.getGlyphs();
	}

	public Object getTransform(int index) {
		return index >= 0 && index < transforms.size() ? transforms.get(index) : null;
	}

	public void recordTransform(AffineTransform at) {
		if (transforms.indexOf(at) < 0) transforms.add(at);
	}

	/**
	 * Reads the page's records once. Returns false when the page has no records of its own.
	 */
	public boolean prepareLayers() {
		if (commands != null) return true;
		// Page entries are numbered from 1, so page index 0 reads entry "1".
		InputStream is = openStream("" + (pageIndex + 1));
		if (is == null) return false;
		commands = new ArrayList();
		// Layer 0 starts at record 0. Each opcode 59 starts a new layer at the record after it, so
		// the transition record ends the previous layer. Records r0, r1, 59, r3 give layerStarts
		// [0, 3].
		layerStarts.add(new Integer(0));
		RecordReader reader = new RecordReader(is, this);
		ArrayList shapes = document.getShapes();
		while (reader.hasNext()) {
			DrawCommand cmd = (DrawCommand) reader.next();
			commands.add(cmd);
			Object[] a = cmd.args;
			if (cmd.opcode == 57 || cmd.opcode == 60) {
				int ix = ((Integer) a[1]).intValue();
				// An area whose shape index lies outside the shape pool is dropped.
				if (ix >= 0 && ix < shapes.size()) {
					(cmd.opcode == 57 ? linkAreas : actionAreas).add(new Object[] { a[0], shapes.get(ix) });
				}
			} else if (cmd.opcode == 59) {
				layerStarts.add(new Integer(commands.size()));
			} else if (cmd.opcode == 61) {
				items.add(new Item((String) a[0], (Rectangle) a[1], (String) a[2], (java.util.Map) a[3]));
			} else if ((cmd.opcode == 5 || cmd.opcode == 56) && ((String) a[0]).trim().length() > 0) {
				// Blank texts are skipped. The position is truncated to whole units.
				texts.add(new PageEntry((String) a[0], pageIndex, (int) ((Float) a[3]).floatValue(), (int) ((Float) a[4]).floatValue()));
			}
		}
		return true;
	}

	/**
	 * Replays the layers from..to (to past the last layer means all) on g. Returns true when layer
	 * to is the last one.
	 */
	public boolean drawLayers(Graphics2D g, int from, int to) {
		if (!prepareLayers()) return true;
		ArrayList graphics = new ArrayList();
		// Replay works on a copy of g, so records cannot change the caller's state. Every graphics
		// object in the list is disposed after the replay.
		graphics.add(g.create());
		ArrayList shapes = document.getShapes();
		// Transforms are collected again on every replay, so indices count from this replay's
		// first recorded transform.
		transforms.clear();
		// A from past the last layer is clamped to the last layer.
		int start = ((Integer) layerStarts.get(Math.min(from, layerStarts.size() - 1))).intValue();
		// end is exclusive: the start of layer to+1, or all records. With layerStarts [0, 3, 7]
		// and to = 0, records 0..2 are replayed.
		int end = to + 1 < layerStarts.size() ? ((Integer) layerStarts.get(to + 1)).intValue() : commands.size();
		for (int i = 0; i < end; i++) {
			DrawCommand cmd = (DrawCommand) commands.get(i);
			// before the first layer asked for only the state changes are replayed
			if (i < start && !isState(cmd.opcode)) continue;
			try {
				cmd.execute(graphics, this, shapes);
			} catch (RuntimeException e) {
				// a record that does not replay leaves the rest of the page drawn
			}
		}
		for (int i = 0; i < graphics.size(); i++) {
			((Graphics2D) graphics.get(i)).dispose();
		}
		// Also true when the page has no records.
		return to + 1 >= layerStarts.size();
	}

	private static boolean isState(int opcode) {
		return opcode >= 11 && opcode <= 31 || opcode == 58;
	}

	public boolean hasAnimation() {
		prepareLayers();
		return layerStarts.size() > 1;
	}

	/** The scale paintFrame draws with */
	public void setScale(double scaleX, double scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// A new scale makes the cached frame images stale.
		frameStep = -1;
	}

	/**
	 * Draws frame (0..23) of the step-th layer fading in over the layers before it. Returns true
	 * once the last layer is fully shown.
	 */
	public boolean paintFrame(Graphics2D g, int step, int frame) {
		prepareLayers();
		if (frameStep != step) {
			// Step 0 fades from the blank page (white and background) in to layer 0.
			fromImage = step > 0 ? layerImage(step - 1) : layerImage(-1);
			toImage = layerImage(step);
			frameStep = step;
		}
		g.drawImage(fromImage, 0, 0, null);
		Graphics2D g2 = (Graphics2D) g.create();
		// Opacity is (frame + 1) / 24: frame 0 gives 1/24 and frame 23 gives 1.0. Higher frames
		// stay at 1.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, (frame + 1) / 24f)));
		g2.drawImage(toImage, 0, 0, null);
		g2.dispose();
		return step >= layerStarts.size() - 1 && frame >= 23;
	}

	private BufferedImage layerImage(int last) {
		// Sizes are at least 1 pixel, because BufferedImage rejects a zero width or height.
		BufferedImage img = new BufferedImage(Math.max(1, (int) (document.pageWidth * scaleX)), Math.max(1, (int) (document.pageHeight * scaleY)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.scale(scaleX, scaleY);
		PageDocument.setRenderHints(g);
		if (document.getBackground() != null) g.drawImage(document.getBackground(), null, 0, 0);
		if (last >= 0) drawLayers(g, 0, last);
		g.dispose();
		return img;
	}

	/**
	 * Draws the whole page; completely also paints the form fields, which a document view shows
	 * as live components instead.
	 */
	public void drawPage(Graphics2D g, boolean completely) {
		// Integer.MAX_VALUE - 1 keeps to + 1 from overflowing and means all layers.
		drawLayers(g, 0, Integer.MAX_VALUE - 1);
		Canvas canvas = document.getCanvas(pageIndex);
		// The canvas is drawn over the page records on its own copy of g.
		if (canvas != null) canvas.replay((Graphics2D) g.create());
		if (completely) {
			for (int i = 0; i < collectItems().size(); i++) {
				Item item = (Item) items.get(i);
				if (item.getType().equals("hidden")) continue;
				Rectangle r = item.getRect();
				javax.swing.JComponent c = item.getComp();
				c.setBounds(r);
				Graphics2D ig = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
				Item.printComp(ig, c);
				ig.dispose();
			}
		}
	}

	public Object[] findLinkAt(int x, int y) {
		prepareLayers();
		return find(linkAreas, x, y);
	}

	public Object[] findHit(int x, int y) {
		prepareLayers();
		return find(actionAreas, x, y);
	}

	private static Object[] find(ArrayList areas, int x, int y) {
		// Areas are searched last to first, so the one recorded last, which is drawn on top, wins.
		for (int i = areas.size() - 1; i >= 0; i--) {
			Object[] a = (Object[]) areas.get(i);
			if (((Shape) a[1]).contains(x, y)) return a;
		}
		return null;
	}

	/** Form fields of this page */
	public ArrayList collectItems() {
		prepareLayers();
		return items;
	}

	/** Headings (bookmarks) that point into this page */
	public ArrayList getOutline() {
		ArrayList r = new ArrayList();
		ArrayList all = document.getHeadings();
		for (int i = 0; i < all.size(); i++) {
			// A heading's size field holds its page index.
			if (((Column) all.get(i)).size == pageIndex) r.add(all.get(i));
		}
		return r;
	}

	/** Texts of this page as PageEntry objects */
	public ArrayList getPageList() {
		prepareLayers();
		return texts;
	}
}
