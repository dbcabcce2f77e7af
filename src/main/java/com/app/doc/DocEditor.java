/*
 * Shows a document's pages as a vertical strip of scaled previews and keeps a working list of page
 * boxes while they are edited. loadSheet flattens the document's sections and body elements into
 * the cells list, each sized to the print area. Selecting a row first writes the cell open in the
 * shared PageCanvas back through detachModel and then shows the new one, so the list and the
 * canvas stay in step. commitSheet rebuilds the document's sections, one group per cell. Insert,
 * delete and refresh each reselect a row and ask the application to refresh the current document,
 * while mouse presses pick a row and drags start a move transfer.
 */
package com.app.doc;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public class DocEditor extends JComponent implements MouseListener,
		KeyListener, MouseMotionListener {
	/**
	 * Working list of page boxes, one per preview row; the list is raw, so elements are cast to
	 * Box wherever they are read.
	 */
	public List cells;
	private DocData sheet;
	protected PageCanvas editor;
	protected SlideDocumentView host;
	/**
	 * Selected row indexes; null means nothing is to be written back by saveCurrentCell. Only the
	 * first entry decides which cell the canvas shows.
	 */
	protected int[] selectedIndexes = null;
	/**
	 * Pixel gap around each preview; a full row is previewHeight + 2 * GAP tall.
	 */
	private static final int GAP = 8;

	/**
	 * Registers for its own mouse, motion and key events and installs a DocTransferHandler so
	 * drags can move pages.
	 */
	public DocEditor(SlideDocumentView host, PageCanvas editor) {
		this.editor = editor;
		this.host = host;
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setTransferHandler(new DocTransferHandler(this));
	}
	
	/**
	 * Rebuilds cells from the sheet: each child of each section, then each body element, converted
	 * by toCell and sized to the print area. An empty document gets one blank cell so there is a
	 * row to select.
	 */
	public void loadSheet(DocData sheet) {
		this.sheet = sheet;
		cells = new ArrayList();
		for (int i = 0; i < this.sheet.sections.size(); i++) {
			Group section = (Group) this.sheet.sections.get(i);
			for (int k = 0; k < section.children.size(); k++) {
				Box box = toCell((ContainerNode) section.children.get(k));
				box.width = sheet.getPageContext().getPrintWidth();
				box.height = sheet.getPageContext().getPrintHeight();
				cells.add(box);
			}
		}
		for (int i = 0; i < this.sheet.bodyElements.size(); i++) {
			// Body elements are cast to Box before toCell, which then returns them unchanged
			// unless one is a Sheet holding a single Box.
			Box box = toCell((Box) this.sheet.bodyElements.get(i));
			box.width = sheet.getPageContext().getPrintWidth();
			box.height = sheet.getPageContext().getPrintHeight();
			cells.add(box);
		}
		if (cells.size() == 0)
			cells.add(createCell());
		relayout();
		// Cleared after the rebuild and without saving, so a later saveCurrentCell does not
		// overwrite a cell of the new list with the canvas's old model.
		selectedIndexes = null;
	}
	
	/**
	 * A Sheet whose only child is a Box yields that box, unwrapped through getInnerElement when it
	 * is a Cell; any other Box is used as is; anything else gets a fresh empty Box, with a
	 * TextRun2 wrapped in a Group inside it.
	 */
	private Box toCell(ContainerNode node) {
		Box box;
		if (node instanceof Sheet
				&& node.children.size() == 1
				&& node.children.get(0) instanceof Box) {
			box = (Box) node.children.get(0);
			if(box instanceof Cell)
				box = ((Cell)box).getInnerElement();
		} else if(node instanceof Box)
			box = (Box)node;
		else {
			box = new Box(node.context);
			box.content = null;
			if (node instanceof TextRun2) {
				Group group = new Group(node.context);
				group.children.add(node);
				box.children.add(group);
			}
		}
		return box;
	}

	/**
	 * Both lists are cleared and the open cell is saved from the canvas, then each cell becomes
	 * the sole child of a new section. Body elements stay empty afterwards.
	 */
	public DocData commitSheet() {
		sheet.bodyElements.clear();
		sheet.sections.clear();
		saveCurrentCell();
		for (int i = 0; i < cells.size(); i++) {
			Group section = new Group(sheet);
			section.children.add(cells.get(i));
			sheet.sections.add(section);
		}
		return sheet;
	}

	public void selectRow(int index) {
		setSelection(new int[] { index });
	}
	
	/**
	 * A null argument only clears the selection and saves nothing; a non-null one saves the open
	 * cell, then shows the cell at the first index, clamped by getSelectedIndex.
	 */
	public void setSelection(int[] index) {
		if (cells.size() == 0)
			cells.add(createCell());
		if(index != null) {
			// Must run before selectedIndexes changes, because saveCurrentCell writes into the
			// slot of the old selection.
			saveCurrentCell();
			this.selectedIndexes = index;
			editor.showModel((Box) cells.get(getSelectedIndex()));
			repaint();
		} else {
			this.selectedIndexes = null;
		}
	}

	/**
	 * Replaces the selected cell with the model returned by detachModel, keeping edits made in the
	 * canvas.
	 */
	private void saveCurrentCell() {
		if (selectedIndexes != null) {
			cells.set(getSelectedIndex(), editor.detachModel());
		}
	}

	/**
	 * Applies the layout to the document and both overlay pages, then saves the open cell so that
	 * it is resized along with every other cell to the new print area.
	 */
	public void setStyle(PageLayout style) {
		sheet.setPageContext(style);
		sheet.backPage.width = style.width;
		sheet.backPage.height = style.height;
		sheet.frontPage.width = style.width;
		sheet.frontPage.height = style.height;
		
		saveCurrentCell();
		for (int i = 0; i < cells.size(); i++) {
			Box box = (Box)cells.get(i);
			box.width = style.getPrintWidth();
			box.height = style.getPrintHeight();
		}
	}
	
	/**
	 * Height of the strip is the viewport width (less the vertical scrollbar width while the bar
	 * is hidden) times the page's height/width ratio times the cell count, e.g. 300 px, ratio 1.5
	 * and 4 cells ask for 1800 px. Outside a scroll pane it returns 0 by 0.
	 */
	public Dimension getPreferredSize() {
		if (getParent() != null) {
			Container container = getParent().getParent();
			if (container != null && container instanceof JScrollPane) {
				JScrollPane scroller = (JScrollPane) container;
				PageLayout style = sheet.getPageContext();
				Dimension size = scroller.getViewport().getSize();
				if (!scroller.getVerticalScrollBar().isVisible()) {
					size.width -= scroller.getVerticalScrollBar().getWidth();
				}
				double ratio = (double) style.height / (double) style.width;
				double realHeight = ratio * size.width;
				return new Dimension(0, (int) (realHeight * cells.size()));
			}
		}
		return new Dimension(0, 0);
	}

	/**
	 * Each visible page is drawn as a white preview inset by GAP: back page, then the cell shifted
	 * by the margins, then front page, then a border and its 1-based number. Preview height comes
	 * from the visible width times the page ratio before the gaps are removed, e.g. width 216 and
	 * ratio 1.5 give 324, so the preview is 200 by 308 and row i starts at i * 324 + 8.
	 */
	protected void paintComponent(Graphics g) {
		PageLayout style = sheet.getPageContext();
		Rectangle clip = getVisibleRect();
		int previewWidth = clip.width;
		double mul = (double) style.height / (double) style.width;
		int previewHeight = (int) (mul * previewWidth);
		previewWidth -= 2 * GAP;
		previewHeight -= 2 * GAP;

		Graphics2D g2 = (Graphics2D) g;
		if (host.app.isAntiAliasOn()) {
			if (GraphicsUtil.textAntialiasHint != null) {
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						GraphicsUtil.textAntialiasHint);
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		}

		Rectangle v = getVisibleRect();
		Color cr = UIManager.getColor("Table.selectionBackground");
		if (cr == null)
			cr = Color.LIGHT_GRAY;
		// Number font height is one eighth of the preview height.
		Font f = new Font("", Font.BOLD, previewHeight / 8);

		for (int i = 0; i < cells.size(); i++) {
			Rectangle r = new Rectangle(GAP, i * (previewHeight + GAP * 2)
					+ GAP, previewWidth, previewHeight);
			// Rows outside the visible rect are skipped entirely.
			if (v.intersects(r)) {
				if (isSelected(i)) {
					// A selected row gets a band of the selection colour covering the gaps too,
					// drawn before the white page so it shows as a frame.
					Rectangle sel = new Rectangle(0, i
							* (previewHeight + GAP * 2), previewWidth + GAP
							* 2, previewHeight + GAP * 2);
					g2.setColor(cr);
					g2.fill(sel);
				}
				g2.setColor(Color.WHITE);
				g2.fill(r);
				// The child graphics is clipped to the preview rect so page content cannot spill
				// into other rows, and its scale maps page units to preview pixels.
				Graphics2D partView = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
				partView.scale((double) previewWidth / (double) style.width, (double) previewHeight / (double) style.height);
				sheet.backPage.paintContent(partView);
				// Cell content sits inside the margins, so the origin moves by the left and top
				// margin and moves back before the front page is painted.
				partView.translate(sheet.getPageContext().getLeftMargin(), sheet.getPageContext().getTopMargin());
				((Box) cells.get(i)).paintContent(partView);
				partView.translate(-sheet.getPageContext().getLeftMargin(), -sheet.getPageContext().getTopMargin());
				sheet.frontPage.paintContent(partView);

				g2.setColor(Color.BLACK);
				g2.draw(r);
				g2.setFont(f);
				g2.setColor(Color.WHITE);
				// Drawn twice, white then gray one pixel up and left, giving a shadowed label at
				// mid-height.
				g2.drawString(String.valueOf(i + 1), r.x + GAP, r.y
						+ previewHeight / 2);
				g2.setColor(Color.GRAY);
				g2.drawString(String.valueOf(i + 1), r.x + GAP - 1, r.y
						+ previewHeight / 2 - 1);
			}
		}
	}

	private boolean isSelected(int i) {
		if (selectedIndexes != null) {
			for (int k = 0; k < selectedIndexes.length; k++) {
				if (selectedIndexes[k] == i)
					return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * First selected index, or 0 with no selection, clamped to the last cell; with an empty list
	 * this yields -1.
	 */
	public int getSelectedIndex() {
		int index = 0;
		if (selectedIndexes != null) {
			index = selectedIndexes[0];
		}
		if (index >= cells.size())
			index = cells.size() - 1;
		return index;
	}

	/**
	 * New empty cell owned by the sheet and sized to its print area.
	 */
	private Box createCell() {
		Box cell = new Box(sheet);
		cell.content = null;
		cell.width = sheet.getPageContext().getPrintWidth();
		cell.height = sheet.getPageContext().getPrintHeight();
		return cell;
	}

	/**
	 * Lets the parent lay out again so a changed row count changes the scrollable height; without
	 * a parent nothing happens.
	 */
	private void relayout() {
		if (getParent() != null) {
			getParent().doLayout();
		}
	}

	/**
	 * The blank cell goes right after the selected one, so the selected index is unchanged and
	 * selectRow saves the open cell into its own slot before showing the new cell.
	 */
	public void insertCell() {
		cells.add(getSelectedIndex() + 1, createCell());
		relayout();
		selectRow(getSelectedIndex() + 1);
		host.app.refreshCurrentDocument();
	}

	/**
	 * Expects a non-null selection. Cells are collected first and removed by object, so removing
	 * one does not shift the indexes of the rest; indexes past the end are skipped.
	 */
	public void deleteSelected() {
		List del = new ArrayList();
		for (int i = 0; i < selectedIndexes.length; i++) {
			if (selectedIndexes[i] < cells.size()) {
				del.add(cells.get(selectedIndexes[i]));
			}
		}
		for (int i = 0; i < del.size(); i++) {
			cells.remove(del.get(i));
		}
		if (cells.size() == 0) {
			cells.add(createCell());
		}
		// The old first index clamped to the shorter list becomes the new selection, e.g. deleting
		// the last of 3 pages reopens page 2. Selection is nulled first so the canvas model is not
		// saved into a slot that now holds another cell.
		int index = getSelectedIndex();
		selectedIndexes = null;
		relayout();
		selectRow(index);
		host.app.refreshCurrentDocument();
	}

	/**
	 * Divides y by the full row height (visible width times the page ratio) and clamps to the last
	 * row, e.g. width 216 and ratio 1.5 map y = 700 to floor(700 / 324) = 2.
	 */
	public int rowAt(Point mousePoint) {
		PageLayout style = sheet.getPageContext();
		int previewWidth = getVisibleRect().width;
		double mul = (double) style.height / (double) style.width;
		double previewHeight = mul * previewWidth;
		int row = (int) Math.floor(mousePoint.y / previewHeight);
		if(row > cells.size() - 1)
			return cells.size() - 1;
		return row;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		selectRow(rowAt(e.getPoint()));
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
	
	public void keyPressed(KeyEvent e) {
	}
	
	public void keyReleased(KeyEvent e) {
	}

	public int[] getSelection() {
		return selectedIndexes;
	}

	public void mouseDragged(MouseEvent e) {
		// Each drag event asks the transfer handler to start a move export from this component.
		getTransferHandler().exportAsDrag(this, e, TransferHandler.MOVE);
	}

	public void mouseMoved(MouseEvent e) {
	}
	
	public DocData getSheet() {
		return sheet;
	}

	public DocBuilder getDocument() {
		return host.app;
	}

	/**
	 * Saves the open cell, resizes every cell to the current print area, then reopens the same row
	 * so the canvas shows the saved model.
	 */
	public void refresh() {
		saveCurrentCell();
		for (int i = 0; i < cells.size(); i++) {
			Box box = (Box)cells.get(i);
			box.width = sheet.getPageContext().getPrintWidth();
			box.height = sheet.getPageContext().getPrintHeight();
		}
		
		selectRow(getSelectedIndex());
		repaint();
		host.app.refreshCurrentDocument();
	}
}
