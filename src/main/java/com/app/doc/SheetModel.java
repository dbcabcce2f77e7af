package com.app.doc;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The editing model of one sheet in the spreadsheet designer (DocumentWindow): the cells of a
 * Sheet by grid position, the caret, the selection and the row and column sizes. Sizes are kept in
 * the Sheet in units; the methods that take or give pixels scale through the builder's zoom.
 * Selection modes ({@link #mode}): 0 a range of cells, 1 whole rows, 2 whole columns, 3 all.
 */
public class SheetModel {

	public static final int CELLS = 0, ROWS = 1, COLUMNS = 2, ALL = 3;

	private final Sheet sheet;
	private final DocBuilder builder;

	/** the selection mode, see the class comment */
	public int mode = CELLS;
	/** the merged ranges by their top left cell */
	public HashMap spans = new HashMap();
	/** the display format code of each column (the text area icon shows for codes above 48) */
	public int[] colFormats = new int[0];

	private CellPoint caret = new CellPoint(0, 0);
	private CellRange selection = new CellRange(0, 0, 1, 1);
	/** the cells of the last copySelection */
	private Sheet clip;

	public SheetModel(DocBuilder builder, Sheet sheet) {
		this.builder = builder;
		this.sheet = sheet;
		if (sheet.getRowHeights().length == 0 || sheet.getColumnWidths().length == 0)
			sheet.setGridSize(Math.max(20, sheet.getRowHeights().length), Math.max(8, sheet.getColumnWidths().length));
		rebuildSpans();
	}

	public Sheet getSheet() {
		return sheet;
	}

	public int getRowCount() {
		return sheet.getRowHeights().length;
	}

	public int getColumnCount() {
		return sheet.getColumnWidths().length;
	}

	// ---- sizes (pixels at the current zoom) ----

	public int getRowHeight(int row) {
		int[] h = sheet.getRowHeights();
		return builder.scaleToPx(row >= 0 && row < h.length ? h[row] : 24);
	}

	public int getColumnWidth(int col) {
		int[] w = sheet.getColumnWidths();
		return builder.scaleToPx(col >= 0 && col < w.length ? w[col] : 80);
	}

	/** Sets the height of one row, in units; the grid grows to hold the row. */
	public void setRowHeight(int row, int units) {
		if (row < 0)
			return;
		if (row >= getRowCount())
			sheet.setGridSize(row + 1, getColumnCount());
		int[] h = sheet.getRowHeights();
		h[row] = Math.max(1, units);
		sheet.rowHeights = Sheet.joinSizes(h);
	}

	/** Sets the width of one column, in units; the grid grows to hold the column. */
	public void setColWidth(int col, int units) {
		if (col < 0)
			return;
		if (col >= getColumnCount())
			sheet.setGridSize(getRowCount(), col + 1);
		int[] w = sheet.getColumnWidths();
		w[col] = Math.max(1, units);
		sheet.columnWidths = Sheet.joinSizes(w);
	}

	/** The row header drag: the row gets px pixels. */
	public void resizeRowWith(int row, int px) {
		setRowHeight(row, builder.pxToUnit(Math.max(2, px)));
	}

	/** The row header drag with whole rows selected: every selected row gets px pixels. */
	public void resizeRow(int px) {
		for (int r = selection.startRow; r < selection.startRow + selection.rowCount; r++)
			resizeRowWith(r, px);
	}

	/** The column ruler drag: the column gets px pixels. */
	public void setColumnWidth(int col, int px) {
		setColWidth(col, builder.pxToUnit(Math.max(2, px)));
	}

	/** The column ruler drag with whole columns selected: every selected column gets px pixels. */
	public void setSelectedWidth(int px) {
		for (int c = selection.startCol; c < selection.startCol + selection.colCount; c++)
			setColumnWidth(c, px);
	}

	// ---- cells ----

	/** The cell whose top left is at row, col; null if there is none (or it is covered). */
	public Box cellAt(int row, int col) {
		for (int i = 0; i < sheet.children.size(); i++) {
			Object o = sheet.children.get(i);
			if (o instanceof Box && ((Box)o).gridRow == row && ((Box)o).gridCol == col)
				return (Box)o;
		}
		return null;
	}

	public Box cellAtOrCreate(int row, int col, boolean create) {
		Box cell = cellAt(row, col);
		if (cell == null && create) {
			cell = new Cell(sheet.context);
			setCell(row, col, cell);
		}
		return cell;
	}

	/** Puts cell at row, col, replacing the cell there; a null cell clears the position. */
	public void setCell(int row, int col, Box cell) {
		Box old = cellAt(row, col);
		if (old != null)
			sheet.children.remove(old);
		if (cell != null) {
			cell.gridRow = row;
			cell.gridCol = col;
			sheet.children.add(cell);
			if (row >= getRowCount() || col >= getColumnCount())
				sheet.setGridSize(Math.max(row + 1, getRowCount()), Math.max(col + 1, getColumnCount()));
		}
		rebuildSpans();
	}

	/** True when the position lies inside a merged range but is not its top left cell. */
	public boolean isCovered(int row, int col) {
		Iterator it = spans.values().iterator();
		while (it.hasNext()) {
			CellRange r = (CellRange)it.next();
			if (r.contains(row, col) && !(r.startRow == row && r.startCol == col))
				return true;
		}
		return false;
	}

	/** Merges rowSpan x colSpan cells from row, col (1 x 1 unmerges). */
	public void setSpan(int row, int col, int rowSpan, int colSpan) {
		Box cell = cellAtOrCreate(row, col, true);
		cell.rowSpan = Math.max(1, rowSpan);
		cell.colSpan = Math.max(1, colSpan);
		rebuildSpans();
	}

	private void rebuildSpans() {
		spans.clear();
		for (int i = 0; i < sheet.children.size(); i++) {
			Object o = sheet.children.get(i);
			if (o instanceof Box) {
				Box b = (Box)o;
				if (b.rowSpan > 1 || b.colSpan > 1)
					spans.put(new CellPoint(b.gridRow, b.gridCol),
							new CellRange(b.gridRow, b.gridCol, Math.max(1, b.rowSpan), Math.max(1, b.colSpan)));
			}
		}
	}

	// ---- geometry (pixels) ----

	private int rowTop(int row) {
		int y = 0;
		for (int i = 0; i < row; i++)
			y += getRowHeight(i);
		return y;
	}

	private int colLeft(int col) {
		int x = 0;
		for (int i = 0; i < col; i++)
			x += getColumnWidth(i);
		return x;
	}

	/** The bounds of the cell at row, col, with its merged range. */
	public Rectangle cellBounds(int row, int col) {
		CellRange span = (CellRange)spans.get(new CellPoint(row, col));
		int rows = span != null ? span.rowCount : 1;
		int cols = span != null ? span.colCount : 1;
		return new Rectangle(colLeft(col), rowTop(row), colLeft(col + cols) - colLeft(col),
				rowTop(row + rows) - rowTop(row));
	}

	/** The grid position under a point; the last row or column past the end. */
	public CellPoint cellAtPoint(Point p) {
		int row = 0, y = getRowHeight(0);
		while (y <= p.y && row < getRowCount() - 1)
			y += getRowHeight(++row);
		int col = 0, x = getColumnWidth(0);
		while (x <= p.x && col < getColumnCount() - 1)
			x += getColumnWidth(++col);
		// a covered position belongs to the range that covers it
		Iterator it = spans.values().iterator();
		while (it.hasNext()) {
			CellRange r = (CellRange)it.next();
			if (r.contains(row, col))
				return new CellPoint(r.startRow, r.startCol);
		}
		return new CellPoint(row, col);
	}

	public Rectangle boundsAtPoint(Point p) {
		CellPoint c = cellAtPoint(p);
		return cellBounds(c.row, c.col);
	}

	// ---- caret and selection ----

	public CellPoint getCaret() {
		return caret;
	}

	public CellRange getSelection() {
		return selection;
	}

	/**
	 * Selects whole rows (mode 1) or columns (mode 2) from range.x to range.y inclusive; any other
	 * mode selects the cell range range.x..range.y of the caret's row.
	 */
	public void selectRange(int mode, Point range) {
		int from = Math.min(range.x, range.y), n = Math.abs(range.y - range.x) + 1;
		if (mode == ROWS)
			selectRange(ROWS, new CellRange(from, 0, n, getColumnCount()));
		else if (mode == COLUMNS)
			selectRange(COLUMNS, new CellRange(0, from, getRowCount(), n));
		else
			selectRange(CELLS, new CellRange(caret.row, from, 1, n));
	}

	/** Selects a range of cells in a mode; ALL (or a null range) selects the whole sheet. */
	public void selectRange(int mode, CellRange range) {
		if (mode == ALL || range == null) {
			mode = ALL;
			range = new CellRange(0, 0, getRowCount(), getColumnCount());
		}
		this.mode = mode;
		this.selection = (CellRange)range.clone();
		this.caret = new CellPoint(range.startRow, range.startCol);
	}

	public boolean isSelected(int row, int col) {
		return selection.contains(row, col);
	}

	public boolean isRowSelected(int row) {
		return (mode == ROWS || mode == ALL) && row >= selection.startRow && row < selection.startRow + selection.rowCount;
	}

	public boolean isSelected(int col) {
		return (mode == COLUMNS || mode == ALL) && col >= selection.startCol && col < selection.startCol + selection.colCount;
	}

	public Rectangle selectionBounds() {
		Rectangle r = cellBounds(selection.startRow, selection.startCol);
		r.add(cellBounds(selection.startRow + selection.rowCount - 1, selection.startCol + selection.colCount - 1));
		return r;
	}

	/** The cells inside the selection, in row order. */
	public List selectedCells() {
		ArrayList list = new ArrayList();
		for (int r = selection.startRow; r < selection.startRow + selection.rowCount; r++)
			for (int c = selection.startCol; c < selection.startCol + selection.colCount; c++) {
				Box cell = cellAt(r, c);
				if (cell != null)
					list.add(cell);
			}
		return list;
	}

	// ---- edits ----

	/** Merges the selection into its top left cell, or unmerges it when it is one merged cell. */
	public void fillRight() {
		Box first = cellAtOrCreate(selection.startRow, selection.startCol, true);
		if (selection.rowCount == 1 && selection.colCount == 1 || first.rowSpan == selection.rowCount
				&& first.colSpan == selection.colCount) {
			setSpan(selection.startRow, selection.startCol, 1, 1);
			return;
		}
		List cells = selectedCells();
		for (int i = 0; i < cells.size(); i++)
			if (cells.get(i) != first)
				sheet.children.remove(cells.get(i));
		setSpan(selection.startRow, selection.startCol, selection.rowCount, selection.colCount);
	}

	/** Inserts an empty row below the caret: the cells below move down. */
	public void insertRowBelow() {
		int at = caret.row + 1;
		for (int i = 0; i < sheet.children.size(); i++) {
			Object o = sheet.children.get(i);
			if (o instanceof Box && ((Box)o).gridRow >= at)
				((Box)o).gridRow++;
		}
		sheet.rowHeights = withSizeAt(sheet.getRowHeights(), at, 24);
		rebuildSpans();
	}

	/** Inserts an empty column right of the caret: the cells to its right move right. */
	public void insertColumnRight() {
		int at = caret.col + 1;
		for (int i = 0; i < sheet.children.size(); i++) {
			Object o = sheet.children.get(i);
			if (o instanceof Box && ((Box)o).gridCol >= at)
				((Box)o).gridCol++;
		}
		sheet.columnWidths = withSizeAt(sheet.getColumnWidths(), at, 80);
		rebuildSpans();
	}

	/** The sizes with one more at index at, the size before it (or dflt when there are none). */
	private static String withSizeAt(int[] sizes, int at, int dflt) {
		int[] n = new int[sizes.length + 1];
		for (int i = 0, j = 0; i < n.length; i++)
			n[i] = i == at ? (sizes.length > 0 ? sizes[Math.min(at, sizes.length) - (at > 0 ? 1 : 0)] : dflt) : sizes[j++];
		return Sheet.joinSizes(n);
	}

	/** Removes the caret's row (a sheet keeps at least one row). */
	public void removeRow() {
		int at = caret.row;
		if (getRowCount() <= 1)
			return;
		for (int i = sheet.children.size() - 1; i >= 0; i--) {
			Object o = sheet.children.get(i);
			if (o instanceof Box) {
				Box b = (Box)o;
				if (b.gridRow == at)
					sheet.children.remove(i);
				else if (b.gridRow > at)
					b.gridRow--;
			}
		}
		int[] h = sheet.getRowHeights();
		int[] n = new int[h.length - 1];
		for (int i = 0, j = 0; i < h.length; i++)
			if (i != at)
				n[j++] = h[i];
		sheet.rowHeights = Sheet.joinSizes(n);
		if (caret.row >= getRowCount())
			caret = new CellPoint(getRowCount() - 1, caret.col);
		selectRange(CELLS, new CellRange(caret.row, caret.col, 1, 1));
		rebuildSpans();
	}

	/** Empties the text of the selected cells (the cells and their formats stay). */
	public void clearCells() {
		List cells = selectedCells();
		for (int i = 0; i < cells.size(); i++)
			((Box)cells.get(i)).children.clear();
	}

	/** Removes the selected cells. */
	public void deleteSelectedCells() {
		sheet.children.removeAll(selectedCells());
		rebuildSpans();
	}

	/** Copies the selection into this model's clip (selectionContent gives it as a document). */
	public void copySelection() {
		clip = copyOf(selection);
	}

	private Sheet copyOf(CellRange range) {
		Sheet copy = new Sheet(sheet.context);
		int[] h = new int[range.rowCount], w = new int[range.colCount];
		int[] sh = sheet.getRowHeights(), sw = sheet.getColumnWidths();
		for (int i = 0; i < h.length; i++)
			h[i] = range.startRow + i < sh.length ? sh[range.startRow + i] : 24;
		for (int i = 0; i < w.length; i++)
			w[i] = range.startCol + i < sw.length ? sw[range.startCol + i] : 80;
		copy.rowHeights = Sheet.joinSizes(h);
		copy.columnWidths = Sheet.joinSizes(w);
		for (int i = 0; i < sheet.children.size(); i++) {
			Object o = sheet.children.get(i);
			if (o instanceof Box && range.contains(((Box)o).gridRow, ((Box)o).gridCol)) {
				Box cell = (Box)ElementFactory.copyElement(sheet.context, (Box)o);
				cell.gridRow -= range.startRow;
				cell.gridCol -= range.startCol;
				copy.children.add(cell);
			}
		}
		copy.layout();
		return copy;
	}

	/** The copied (or else the selected) cells as a document: one paragraph holding a sheet. */
	public DocData selectionContent() {
		Sheet content = clip != null ? clip : copyOf(selection);
		DocData doc = new DocData();
		Group group = new Group(doc);
		group.children.add(content);
		doc.sections.add(group);
		return doc;
	}

	/** The document the sheet belongs to (a new one for a sheet without a document). */
	public DocData toDocData() {
		return sheet.context != null ? sheet.context : new DocData();
	}

	/** Sets a property on every selected cell (the property panel's edits). */
	public void setSelectionProperty(String name, Object value) {
		List cells = selectedCells();
		if (cells.isEmpty())
			cells.add(cellAtOrCreate(caret.row, caret.col, true));
		for (int i = 0; i < cells.size(); i++)
			setProperty((Box)cells.get(i), name, value);
	}

	/** Sets a property on the cell at the caret. */
	public void setCaretProperty(String name, Object value) {
		setProperty(cellAtOrCreate(caret.row, caret.col, true), name, value);
	}

	/** Sets a property on the sheet itself. */
	public void setProperty(String name, Object value) {
		setProperty(sheet, name, value);
	}

	private static void setProperty(Box box, String name, Object value) {
		HashMap map = new HashMap();
		map.put(name, value == null ? "" : value.toString());
		box.applyAttributes(map);
	}
}
