package com.app.doc;

import java.awt.Color;
import java.util.ArrayList;

/**
 * The editor's paragraph block: one Group of the model, held as a list of FlowItem text runs and
 * inline ResizableElement views. split breaks it into Row2 lines for a row width in pixels;
 * toGroup writes it back into the model.
 */
public class ItemBlock implements Cloneable {

	/** The paint style of the rows: fill behind the block, padding between runs (units). */
	public static class BlockStyle {
		/**
		 * Refreshed from group.background by setGroup, copyFrom and layout.
		 */
		public Color fillColor;
		public int padding = 0;
		/** 0: runs of a row are spaced by padding; otherwise they touch */
		public int mode = 0;
	}

	public DocBuilder editor;

	/** the canvas the block was last laid out in; Row2 scales through it */
	public DocCanvas canvas;

	/** the paragraph; attributes and node name the same object */
	public Group group;
	public Group attributes;
	public ContainerNode node;

	/** FlowItem and ResizableElement, in order; children is the same list */
	public ArrayList items = new ArrayList();
	/**
	 * Both fields alias one list; replacing either field breaks that aliasing.
	 */
	public ArrayList children = items;

	public BlockStyle style = new BlockStyle();

	/** the width in pixels of the block's rows right of its inset */
	public int blockWidth = 0;

	public ItemBlock(DocBuilder editor, DocData document) {
		this(editor, new Group(document));
	}

	/**
	 * Text runs of the paragraph become flow items, other elements their views.
	 */
	public ItemBlock(DocBuilder editor, Group group) {
		this.editor = editor;
		setGroup(group);
		for (int i = 0; i < group.children.size(); i++) {
			Object child = group.children.get(i);
			if (child instanceof TextRun2)
				items.add(new FlowItem(this, (TextRun2)child));
			else if (child instanceof ItemData) {
				// An element for which createFor returns null gets no entry in items.
				ResizableElement view = ResizableElement.createFor(editor, (ItemData)child);
				if (view != null)
					items.add(view);
			}
		}
	}

	private void setGroup(Group group) {
		this.group = group;
		this.attributes = group;
		this.node = group;
		style.fillColor = group.background;
	}

	public String getAlign() {
		return group.align;
	}

	public void setAlign(String align) {
		group.align = align;
	}

	public int getIndent() {
		return group.indent;
	}

	public void setIndent(int indent) {
		group.indent = indent;
	}

	public int getLineSpacing() {
		return group.lineSpacing;
	}

	public void setLineSpacing(int lineSpacing) {
		group.lineSpacing = lineSpacing;
	}

	public boolean isBreakPage() {
		return group.pageBreak;
	}

	public void setBreakPage(boolean breakPage) {
		group.pageBreak = breakPage;
	}

	public void setPageBreak(boolean breakPage) {
		setBreakPage(breakPage);
	}

	/** A block that breaks the page puts what follows it on a new page. */
	public boolean isBreakable() {
		return group.pageBreak;
	}

	/** The left inset of the block in units (where Row2 starts its fill). */
	public int getWidth() {
		return group.inset;
	}

	/** Takes the paragraph settings (not the content) of another block. */
	public void copyFrom(ItemBlock other) {
		// The settings are copied through a save and load of attributes, so the two paragraphs
		// share no state. The children are not touched.
		group.loadAttributes(other.group.saveAttributes());
		style.fillColor = group.background;
		style.padding = other.style.padding;
		style.mode = other.style.mode;
	}

	/**
	 * Readies the block for split in the given canvas: adjacent runs of one style (the pieces of an
	 * earlier split) are joined again, and a block without items gets one empty run.
	 */
	public void layout(DocCanvas canvas) {
		this.canvas = canvas;
		style.fillColor = group.background;
		// The loop walks backwards so that removing item i does not shift the pairs still to be
		// checked. Chains merge fully: runs "a", "b", "c" become "abc".
		for (int i = items.size() - 1; i > 0; i--) {
			Object a = items.get(i - 1);
			Object b = items.get(i);
			if (a instanceof FlowItem && b instanceof FlowItem && ((FlowItem)a).isSameStyle((FlowItem)b)) {
				((FlowItem)a).setText(((FlowItem)a).getText() + ((FlowItem)b).getText());
				items.remove(i);
			}
		}
		// Gives split at least one run to measure.
		if (items.size() == 0)
			items.add(new FlowItem(this, group.context));
	}

	/**
	 * Breaks the block into rows no wider than rowWidth pixels. Text wraps after the last space
	 * that fits, or inside a word longer than a row; an element that does not fit starts a new
	 * row. Items split here are copies, so the block keeps its whole runs.
	 */
	public ArrayList split(int rowWidth) {
		// When the block has not been laid out, it falls back to the editor's current view.
		if (canvas == null && editor != null)
			canvas = editor.getCurrentView();
		if (items.size() == 0)
			items.add(new FlowItem(this, group.context));
		int margin = canvas.getItemMargin();
		int insetPx = canvas.scaleToPx(group.inset);
		// Clamped to 0 when the inset is wider than the row.
		blockWidth = Math.max(0, rowWidth - insetPx);
		ArrayList rows = new ArrayList();
		ArrayList rowItems = new ArrayList();
		// Only the first row adds the indent; later rows start at the inset alone.
		int left = insetPx + canvas.scaleToPx(group.indent);
		int space = rowWidth - left;
		int i = 0;
		Object item = items.get(0);
		while (item != null) {
			int width;
			if (item instanceof FlowItem)
				width = (int)Math.ceil(((FlowItem)item).getWidth2());
			else
				width = ((ResizableElement)item).getWidth() - margin * 2;
			if (width <= space) {
				rowItems.add(item);
				space -= width;
				// The item fits, so it is used whole and the next original item follows.
				item = ++i < items.size() ? items.get(i) : null;
				continue;
			}
			if (item instanceof FlowItem) {
				FlowItem flow = (FlowItem)item;
				String text = flow.getText();
				int offset = flow.findOffset(space);
				// The wrap moves to just after the last space before the fitting offset. For
				// example, in "hello world" with offset 8, the space at 5 gives offset 6, so
				// "hello " stays and "world" moves on.
				int wrap = text.lastIndexOf(' ', offset - 1);
				if (wrap >= 0 && wrap < offset)
					offset = wrap + 1;
				// Without this, a run whose first character does not fit on an empty row would
				// never advance.
				if (offset == 0 && rowItems.size() == 0)
					offset = 1; // a row holds at least one character
				if (offset >= text.length()) {
					rowItems.add(item);
					item = ++i < items.size() ? items.get(i) : null;
				}
				else if (offset > 0) {
					// The head is built on a cloned run, so the block's items keep the whole run.
					// The tail becomes the current item and i does not advance until the tail is
					// placed.
					FlowItem head = new FlowItem(this, (TextRun2)flow.run.clone());
					head.setText(text);
					FlowItem tail = head.splitAt(offset);
					rowItems.add(head);
					item = tail;
				}
			}
			else if (rowItems.size() == 0) {
				rowItems.add(item); // wider than a row: it stands alone
				item = ++i < items.size() ? items.get(i) : null;
			}
			rows.add(makeRow(rowItems, left, rowWidth - left - space, rowWidth, rows.size() == 0));
			rowItems = new ArrayList();
			left = insetPx;
			space = rowWidth - left;
		}
		// A block always yields at least one row, even an empty one.
		if (rowItems.size() > 0 || rows.size() == 0)
			rows.add(makeRow(rowItems, left, rowWidth - left - space, rowWidth, rows.size() == 0));
		((Row2)rows.get(rows.size() - 1)).lineEnd = true;
		if (group.bullet.length() > 0) {
			// the bullet is drawn as the first row's mark, in front of its text
			Box mark = new Box(group.context);
			Box.setText(mark, group.bullet + " ");
			Group text = (Group)mark.children.get(0);
			mark.width = text.measureWidth();
			mark.height = text.measureHeight(mark.width);
			mark.align = "bottom";
			((Row2)rows.get(0)).setMark(mark);
		}
		return rows;
	}

	/**
	 * One row: as high as its tallest item plus the line spacing (plus the space before the
	 * paragraph on the first row), moved right by the alignment.
	 */
	private Row2 makeRow(ArrayList rowItems, int left, int used, int rowWidth, boolean first) {
		int margin = canvas.getItemMargin();
		int height = 0;
		for (int j = 0; j < rowItems.size(); j++) {
			Object item = rowItems.get(j);
			int h;
			if (item instanceof FlowItem)
				h = (int)Math.ceil(((FlowItem)item).getHeight2());
			else
				h = ((ResizableElement)item).getHeight() - margin * 2;
			if (h > height)
				height = h;
		}
		// A row with no measurable height gets the height of the default font size plus 1 unit.
		if (height == 0)
			height = canvas.scaleToPx(TextRun2.defaultFontSize + 1);
		height += canvas.scaleToPx(group.lineSpacing);
		if (first)
			height += canvas.scaleToPx(group.spaceBefore);
		int minHeight = canvas.scaleToPx(group.minHeight);
		if (height < minHeight)
			height = minHeight;
		Row2 row = new Row2(this, rowItems, height);
		// Clamped so that an over-wide row is never shifted left. For example, rowWidth 400, left
		// 20 and used 300 give free 80, so indent is 60 when centered and 100 when right-aligned.
		int free = Math.max(0, rowWidth - left - used);
		if ("center".equals(group.align))
			left += free / 2;
		else if ("right".equals(group.align))
			left += free;
		row.indent = left;
		row.width = rowWidth;
		return row;
	}

	/** Replaces text in every run and in the content of every inline element. */
	public void replaceInItems(String find, String replace, int flags) {
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof FlowItem)
				((FlowItem)item).replaceText(find, replace, flags);
			else if (item instanceof ResizableElement)
				((ResizableElement)item).replaceInItems(find, replace, flags);
		}
	}

	/**
	 * The model of the block: a copy of its paragraph with the runs and the synced models of its
	 * elements as children.
	 */
	public Group toGroup() {
		// The runs added below are the block's own TextRun2 objects, not copies.
		Group result = (Group)group.clone();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof FlowItem)
				result.children.add(((FlowItem)item).run);
			else if (item instanceof ResizableElement)
				result.children.add(((ResizableElement)item).syncModel());
		}
		return result;
	}

	public ContainerNode toNode() {
		return toGroup();
	}

	/** A copy with its own paragraph, runs and element views. */
	public Object clone() {
		ItemBlock copy = new ItemBlock(editor, (Group)group.clone());
		copy.canvas = canvas;
		copy.style.padding = style.padding;
		copy.style.mode = style.mode;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof FlowItem)
				copy.items.add(new FlowItem(copy, (TextRun2)((FlowItem)item).run.clone()));
			else if (item instanceof ResizableElement)
				copy.items.add(((ResizableElement)item).clone());
		}
		return copy;
	}
}
