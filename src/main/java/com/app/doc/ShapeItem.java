package com.app.doc;

import java.awt.Rectangle;

/**
 * The designer's view of a straight line ("line", model ShapeRenderer). The line runs between the
 * model's x1,y1 and x2,y2 (units, relative to the element's corner); dragging it out decides which
 * diagonal it takes, and a move or resize keeps that direction.
 */
public class ShapeItem extends ResizableElement {

	public ShapeItem(DocBuilder app, ShapeRenderer model) {
		super(app, model);
		model.viewScale = app.getZoom();
	}

	public ShapeItem(DocBuilder app, DocData doc) {
		this(app, new ShapeRenderer(doc));
	}

	protected ResizableElement createCopy() {
		return new ShapeItem(app, (ShapeRenderer) model.clone());
	}

	protected String getIconName() {
		return null;
	}

	public ShapeRenderer getLine() {
		return (ShapeRenderer) model;
	}

	/**
	 * Size of a drag in pixels, frame included; negative when the drag went left or up. The line
	 * starts where the drag started: a drag to the lower right runs from the top-left corner, a
	 * drag to the lower left from the top-right corner, and so on.
	 */
	public void resize(int nw, int nh) {
		ShapeRenderer line = getLine();
		// The frame takes getPageHeightPx on each side, so a drag no larger than twice that gives
		// a zero-length line.
		int margin = app.getPageHeightPx() * 2;
		int w = app.pxToUnit(Math.max(0, Math.abs(nw) - margin));
		int h = app.pxToUnit(Math.max(0, Math.abs(nh) - margin));
		// A drag to the lower left (nw < 0, nh > 0) gives x1 = w, x2 = 0, y1 = 0, y2 = h: the line
		// runs from the top-right to the bottom-left.
		line.x1 = nw < 0 ? w : 0;
		line.x2 = nw < 0 ? 0 : w;
		line.y1 = nh < 0 ? h : 0;
		line.y2 = nh < 0 ? 0 : h;
		line.viewScale = app.getZoom();
	}

	/**
	 * After the model's position or size changed: the end points are stretched to the model's
	 * size, keeping the direction the line runs in (a line along one edge stays on that edge).
	 */
	public void commitPosition() {
		ShapeRenderer line = getLine();
		int oldW = Math.max(Math.abs(line.x2 - line.x1), 0);
		int oldH = Math.max(Math.abs(line.y2 - line.y1), 0);
		line.x1 = stretch(line.x1, oldW, line.width);
		line.x2 = stretch(line.x2, oldW, line.width);
		line.y1 = stretch(line.y1, oldH, line.height);
		line.y2 = stretch(line.y2, oldH, line.height);
		line.viewScale = app.getZoom();
	}

	private static int stretch(int v, int oldSize, int newSize) {
		// A zero extent has no ratio to scale by: an end at 0 stays at 0 and any other end goes to
		// the new size.
		if (oldSize <= 0)
			return v <= 0 ? 0 : newSize;
		// An end at 30 of an old size 60, stretched to 120, moves to 60.
		return (int) Math.round(v * (double) newSize / oldSize);
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		if (model != null) {
			((ShapeRenderer) model).viewScale = app.getZoom();
		}
	}

	/** Bounds of the line itself on the page, in pixels. */
	public Rectangle getLineBounds() {
		ShapeRenderer line = getLine();
		int m = app.getPageHeightPx();
		// m is the frame on one side, the same amount resize subtracts per side.
		Rectangle r = new Rectangle(getX() + m + app.scaleToPx(line.x1), getY() + m + app.scaleToPx(line.y1), 0, 0);
		r.add(getX() + m + app.scaleToPx(line.x2), getY() + m + app.scaleToPx(line.y2));
		return r;
	}
}
