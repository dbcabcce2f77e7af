package com.app.doc;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * One sheet tab of the spreadsheet designer (EditorView): the cell grid (GridView) in a scroll
 * pane with the column ruler above it and the row header at its left, over one SheetModel.
 */
public class DocumentWindow extends JPanel {

	/** The scroll pane of the grid; refreshView lays the grid out again after a size change. */
	public static class GridScrollPane extends JScrollPane {
		/**
		 * Invalidates the grid before revalidating so its new preferred size is read. The row
		 * header and ruler sit in viewports of their own and are revalidated separately.
		 */
		public void refreshView() {
			if (getViewport().getView() != null) {
				getViewport().getView().invalidate();
				getViewport().getView().repaint();
			}
			revalidate();
			getRowHeader().revalidate();
			getColumnHeader().revalidate();
			repaint();
		}
	}

	private final EditorView view;

	/** the sheet's editing model (cells, caret, selection, sizes) */
	public SheetModel model;
	/** the document the sheet belongs to */
	public DocData document;
	public GridView grid;
	public GridScrollPane scrollPane;
	public RowHeader rowHeader;
	public ColumnRuler ruler;

	public DocumentWindow(EditorView view, Sheet sheet) {
		super(new BorderLayout());
		this.view = view;
		// A sheet with its own context uses that document; otherwise the editor's document.
		this.document = sheet.context != null ? sheet.context : view.document;
		this.model = new SheetModel(view.app, sheet);
		this.grid = new GridView(this);
		this.rowHeader = new RowHeader(this);
		this.ruler = new ColumnRuler(this);
		scrollPane = new GridScrollPane();
		scrollPane.setViewportView(grid);
		scrollPane.setRowHeaderView(rowHeader);
		scrollPane.setColumnHeaderView(ruler);
		add(scrollPane, BorderLayout.CENTER);
		// Runs last because refreshScale uses the model, the grid, both headers and the scroll
		// pane.
		refreshScale();
	}

	public DocBuilder getBuilder() {
		return view.app;
	}

	public EditorView getView() {
		return view;
	}

	/** The sheet of this tab, laid out, as the section content EditorView saves. */
	public Sheet getContent() {
		Sheet sheet = model.getSheet();
		// Lays the sheet out before handing it over to be saved.
		sheet.layout();
		return sheet;
	}

	/** Sizes the grid and its headers for the builder's zoom. */
	public void refreshScale() {
		int w = 0, h = 0;
		for (int i = 0; i < model.getColumnCount(); i++)
			w += model.getColumnWidth(i);
		for (int i = 0; i < model.getRowCount(); i++)
			h += model.getRowHeight(i);
		// One pixel past the summed sizes: columns of 80 and 60 give a width of 141.
		grid.setPreferredSize(new java.awt.Dimension(w + 1, h + 1));
		rowHeader.setPreferredSize(new java.awt.Dimension(rowHeader.getHeaderWidth(), h + 1));
		ruler.setPreferredSize(new java.awt.Dimension(w + 1, ruler.getRulerHeight()));
		scrollPane.refreshView();
	}
}
