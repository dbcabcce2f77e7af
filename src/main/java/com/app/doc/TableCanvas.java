/*
 * Edits a grid-shaped sheet in a Swing view: it keeps per-row heights and per-column widths in
 * pixels next to a [row][column] array of Cell models, and paints, selects, edits, merges,
 * resizes, inserts and deletes rows and columns. loadModel parses the sheet's comma-separated size
 * strings, places each child Cell by its grid position, fills gaps with new cells and links cells
 * covered by a span to their anchor through owner; syncModel writes sizes and cells back in model
 * units. Selection is an inclusive rectangle from selectionStart to selectionEnd with x as column
 * and y as row, and most commands act on it. Editing one cell puts a child ResizableElement on top
 * of it, and stopEditing copies that editor's model back into the grid cell. Size changes go
 * through the private setBounds and layoutCells, which rescale the arrays and reposition every
 * cell.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ExtensionFileFilter2;
import com.sollatec.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.Reflect;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class TableCanvas extends ResizableElement {
	/**
	 * Default offered by promptInsertRows; it is replaced by every count the user confirms there,
	 * so the dialog remembers the last answer.
	 */
	private int rowInsertCount = 2;
	/**
	 * Indexed [row][column]; after loadModel every slot is non-null. A cell covered by a merge
	 * points to its anchor through owner, and the anchor's own owner is null, which is how
	 * painting and hit-testing tell covered cells apart.
	 */
	public Cell[][] cells;
	/**
	 * 记住数量，便于插入多行
	 */
	private int columnInsertCount = 2;
	/**
	 * Pixel sizes; their lengths match the two dimensions of cells. They are filled with scaleToPx
	 * from the model's unit strings and written back with pxToUnit.
	 */
	public int[] rowHeights;
	public int[] colWidths;
	/**
	 * Non-null only while a cell is being edited; set and cleared together with editingCell by
	 * startEditing and stopEditing.
	 */
	private ResizableElement cellEditor;
	
	/**
	 * Document scale seen by the last loadModel; paintComponent reloads the model when the scale
	 * differs, because the pixel arrays were computed at the old scale.
	 */
	private double lastZoom = 1;
	/**
	 * Set by updateCursor when the pointer is within one margin of an inner column or row border;
	 * onMouseDragged and onMouseReleased read it to choose between resizing and selecting.
	 */
	private boolean resizing = false;
	/**
	 * Top-left corner of the selection, x column and y row. Several commands shift it in place for
	 * a moment (insertRowAfter, ensureRows), so it must hold a Point that is not shared with
	 * selectionEnd.
	 */
	public Point selectionStart = new Point(0, 0);
	/**
	 * Bottom-right corner of the selection, inclusive.
	 */
	private Point selectionEnd = new Point(0, 0);
	/**
	 * Grid cell whose content is open in cellEditor; paintComponent skips it so the editor is
	 * drawn in its place.
	 */
	private Cell editingCell = null;

	/**
	 * Paints each anchor cell at the current zoom into its own child graphics, skipping covered
	 * cells and the cell being edited, then draws the open editor, the rubber band, badge icons
	 * and the row handles. Cells are drawn on aG in component coordinates; g2 serves only for the
	 * outer corner marks and the clip.
	 */
	protected void paintComponent(Graphics aG) {
		Graphics2D g2 = (Graphics2D)aG;
		// The content area sits inside a margin of app.getPageHeightPx() on each side; the child
		// graphics is one pixel larger than the inner rectangle so its right and bottom edges are
		// drawn.
		g2 = (Graphics2D)g2.create(app.getPageHeightPx(), app.getPageHeightPx(),
				getWidth()-app.getPageHeightPx()*2+1, getHeight()-app.getPageHeightPx()*2+1);
		drawCornerMarks(g2, new Rectangle(0,0, getWidth()-app.getPageHeightPx()*2,
				getHeight()-app.getPageHeightPx()*2), app.getPageHeightPx());
		
		// The clip is narrowed to the model shape after scaling and restored before the rubber
		// band is drawn, so the band is not cut off.
		g2.scale(app.getZoom(), app.getZoom());
		Shape clipped = g2.getClip();
		g2.clip(model.getShape());
		// A changed document scale rebuilds arrays and cells from the model before anything is
		// measured, since every pixel size came from scaleToPx at load time.
		if (getDefaultDocument().scale != lastZoom) {
			loadModel((Sheet)model);
		}
		Color c = UIManager.getColor("Table.selectionBackground");
		if (c == null) {
			c = Color.LIGHT_GRAY;
		}
		// Selection overlay uses the look-and-feel selection colour, or light gray when none is
		// set, at alpha 128 so the cell content stays visible.
		Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
		for (int i = 0; i < rowHeights.length; i++) {
			for (int q = 0; q < colWidths.length; q++) {
				Rectangle a = getCellBounds(i, q);
				// Cell bounds are relative to the inner area; shifting by the margin puts them
				// into component coordinates.
				a.setLocation(a.x + app.getPageHeightPx(), a.y+app.getPageHeightPx());
				if (!cells[i][q].equals(editingCell) && cells[i][q].owner == null) {
					// An anchor whose stored width still equals its first column alone (or height
					// its first row) gets the full spanned bounds; with colSpan 2 over columns of
					// 60 and 40 and width 60, the bounds become 100 wide.
					if ((cells[i][q].colSpan > 1 && cells[i][q].width == colWidths[q]) ||
							(cells[i][q].rowSpan > 1 && cells[i][q].height == rowHeights[i])) {
						cells[i][q].setBounds(getCellBounds(i, q));
					}
					cells[i][q].refreshBounds();
					cells[i][q].context.scale = app.getZoom();
					if (cells[i][q].rotate == 0) {
						// Unrotated cells get graphics placed on the cell itself, again one pixel
						// larger to include the far border lines.
						Graphics2D cellG = (Graphics2D)aG.create(a.x, a.y, a.width+1, a.height+1);
						drawCornerMarks(cellG, a, app.getPageHeightPx());
						cellG.scale(app.getZoom(), app.getZoom());
						// cellG already sits on the cell; Box.paint adds the cell's x/y again
						cellG.translate(-cells[i][q].x, -cells[i][q].y);
						
						// Cells whose inner element is a TextAreaElement with borderSides other
						// than "1111" are painted one pixel smaller and then restored; the two
						// adjustments must stay paired or the cell grows on every repaint.
						if (hasFormContent(cells[i][q])) {
							cells[i][q].width -= 1;
							cells[i][q].height -= 1; 
						}
						cells[i][q].paint(cellG);
						
						if (hasFormContent(cells[i][q])) {
							cells[i][q].width += 1;
							cells[i][q].height += 1; 
						}
					} else {
						// 填满
						int newSize = (int)Math.ceil(Math.pow(Math.pow(a.width, 2)
								+ Math.pow(a.height, 2), 0.5));
						// A rotated cell is painted into a square whose side is the cell's
						// diagonal rounded up (30 by 40 gives 50), centred on the cell, so every
						// rotation angle fits.
						Graphics2D cellG = (Graphics2D)aG.create(a.x-(newSize-a.width)/2,
								a.y-(newSize-a.height)/2, newSize, newSize);
						// Rotation pivots on the square's centre; the following translate moves
						// the cell's origin back to the square's inner corner.
						cellG.transform(AffineTransform.getRotateInstance(
								Math.toRadians(cells[i][q].rotate), newSize/2, newSize/2));
						
						// 围绕矩形中心，而不是文档中心
						cellG.translate((newSize-a.width)/2, (newSize - a.height)/2);
						cellG.scale(app.getZoom(), app.getZoom());
						cellG.translate(-cells[i][q].x, -cells[i][q].y);
						cells[i][q].paint(cellG);
					}
					// Cells holding text get a direction badge at the top-left of the margin:
					// "down" when direction is 0, "right" otherwise.
					if (cells[i][q].text.length() > 0) {
						aG.drawImage(Resource.getIcon(cells[i][q].direction == 0 ?
								"down" : "right").getImage(),
								a.x-app.getPageHeightPx(),
								a.y-app.getPageHeightPx(), null);
					}
					// Input-item cells show an icon for their input type when TextUtil maps that
					// type to an icon name; a null name draws nothing.
					if (cells[i][q].getInnerElement() instanceof TextAreaElement) {
						String p = TextUtil.toIconName(((TextAreaElement)cells[i][q].getInnerElement()).type);
						if (p != null) {
							aG.drawImage(Resource.getIcon(p).getImage(), a.x, a.y, null);
						}
					}

					// Selected cells are tinted after their content, so the translucent fill lies
					// on top.
					if (cells[i][q].selected) {
						aG.setColor(c2);
						aG.fillRect(a.x, a.y, a.width, a.height);
					}
				}
			}
		}
		// The editor is a child component at its own bounds; it is painted here as well as by
		// Swing.
		if (cellEditor != null && editingCell != null) {
			Rectangle a = cellEditor.getBounds();
			cellEditor.paint(aG.create(a.x, a.y, a.width, a.height));
		}

		
		g2.setClip(clipped);
		rubberBand.paint(aG);
		// Badge in the top-left corner: "textfield" when every cell holds an input item, otherwise
		// "table2" for a grid of a single cell.
		if (isTextFieldTable()) {
			aG.drawImage(Resource.getIcon("textfield").getImage(), 0,0, null);
		} else if (colWidths.length == 1 && rowHeights.length == 1) {
			aG.drawImage(Resource.getIcon("table2").getImage(), 0,0, null);
		}
		// Row handles are drawn only while the table is selected or hovered.
		if (selected || hovered) {
			paintRows((Graphics2D)aG);
		}
		
	}
	
	/**
	 * True when the cell's inner element is a TextAreaElement whose borderSides differs from
	 * "1111"; paintComponent shrinks such cells by a pixel while painting.
	 */
	private boolean hasFormContent(Cell cell) {
		Box d = cell.getInnerElement();
		if (d instanceof TextAreaElement && !d.borderSides.equals("1111")) {
			return true;
		}
		return false;
	}

	/**
	 * A table whose every cell holds an input item (after 转为输入项) is shown as a text field.
	 */
	private boolean isTextFieldTable() {
		// Stops at the first cell whose inner element is not a TextAreaElement.
		for (int i = 0; i < cells.length; i++) {
			for (int q = 0; q < cells[i].length; q++) {
				if (!(cells[i][q].getInnerElement() instanceof TextAreaElement)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Bounds in the table's inner coordinates (without the outer margin): the origin starts at
	 * border width plus padding and adds every earlier row and column, and the size sums the
	 * spanned rows and columns that exist. With border 1, padding 2, colWidths {60, 40, 50},
	 * column 1 and colSpan 3, x is 63 and width is 90, because the third spanned column lies past
	 * the grid.
	 */
	public Rectangle getCellBounds(int aRow, int aCol) {
		Rectangle r = new Rectangle();
		int x = (int)model.borderWidth + model.padding;
		int y = (int)model.borderWidth + model.padding;
		int width = 0;
		int height = 0;
		for (int i = 0; i < aRow; i++) {
			y += rowHeights[i];
		}
		for (int i = 0; i < aCol; i++) {
			x += colWidths[i];
		}
		// Spans are clipped at the grid edge, so a span longer than the remaining rows counts only
		// existing ones.
		for (int i = 0; i < cells[aRow][aCol].rowSpan; i++) {
			if (aRow+i < rowHeights.length) {
				height += rowHeights[aRow+i];
			}
		}
		for (int i = 0; i < cells[aRow][aCol].colSpan; i++) {
			if (aCol+i < colWidths.length) {
				width += colWidths[aCol+i];
			}
		}
		r.setFrame(x, y, width, height);
		return r;
	}
	/**
	 * Maps a component point to a (row, column) pair by walking the size arrays from margin plus
	 * border plus padding and taking the first row or column whose far edge lies past the point.
	 * Points within twice the margin of any edge give null; points past the last row or column
	 * give -1 for that axis. With margin 5, border 1, padding 0, rows {20, 20} and y 30, row 0
	 * ends at 26, so row 1 is chosen.
	 */
	public CellPoint cellAt(Point aPos) {
		if (aPos.x > app.getPageHeightPx()*2 && aPos.y > app.getPageHeightPx()*2
				&& aPos.x < getWidth()-app.getPageHeightPx()*2
				&& aPos.y < getHeight()-app.getPageHeightPx()*2) {

			int row = -1;
			int col = -1;
			int y = app.getPageHeightPx() + (int)model.borderWidth + model.padding;
			for (int i = 0; i < rowHeights.length; i++) {
				if (y + rowHeights[i] > aPos.y) {
					row = i;
					break;
				}
				y += rowHeights[i];
			}
			int x = app.getPageHeightPx() + (int)model.borderWidth + model.padding;
			for (int i = 0; i < colWidths.length; i++) {
				if (x + colWidths[i] > aPos.x) {
					col = i;
					break;
				}
				x += colWidths[i];
			}
			
			return new CellPoint(row, col);
		}
		return null;
	}
	
	/**
	 * Resolves a point to the cell to act on: a covered cell is replaced by its anchor, and points
	 * outside the grid or past its last row or column give null.
	 */
	public Cell findCell(Point aAtPos) {
		CellPoint a = cellAt(aAtPos);
		if (a != null && a.row >= 0 && a.col >= 0) {
			return (cells[a.row][a.col].owner == null) ?
					cells[a.row][a.col] : cells[a.row][a.col].owner;
		}
		return null;
	}
	
	
	/**
	 * Wraps the given document data in a new Sheet model.
	 */
	public TableCanvas(DocBuilder aSuper, DocData aData) {
		this(aSuper, new Sheet(aData));
	}
	/**
	 * loadModel runs after the superclass constructor, so every array is filled before the table
	 * can be moved or resized by callers.
	 */
	public TableCanvas(DocBuilder aSuper, Sheet aModel) {
		super(aSuper, aModel);
		loadModel(aModel);

		movable = false;
	}
	
	/**
	 * Rebuilds the pixel arrays and the cell grid from the sheet. The sheet is laid out and bounds
	 * applied first, because layoutCells later scales sizes to the component's width and height.
	 * Each size entry goes through ValueConverter.toInt (20 supplied for rows, 60 for columns) and
	 * scaleToPx.
	 */
	private void loadModel(Sheet aModel) {
		aModel.layout();
		model = aModel;
		// the view takes the size the grid gives the sheet
		applyBounds();
		this.lastZoom = getDefaultDocument().scale;
		// The number of comma-separated entries fixes the number of rows and columns, independent
		// of how many children the sheet has.
		String[] rowHeightTxt = aModel.rowHeights.split(",");
		String[] colWidthTxt = aModel.columnWidths.split(",");
		this.rowHeights = new int[rowHeightTxt.length];
		this.colWidths = new int[colWidthTxt.length];
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = app.scaleToPx(ValueConverter.toInt((Object)rowHeightTxt[i], 20));
		}
		for (int i = 0; i < colWidths.length; i++) {
			colWidths[i] = app.scaleToPx(ValueConverter.toInt((Object)colWidthTxt[i], 60));
		}
		cells = new Cell[rowHeights.length][colWidths.length];
		// Children land at their gridRow and gridCol; children outside the grid are left out of
		// the array, and a later child at the same position replaces an earlier one.
		for (int i = 0; i < aModel.children.size(); i++) {
			Cell cell = (Cell)aModel.children.get(i);
			if (cell.gridRow >= 0 && cell.gridRow < cells.length &&
					cell.gridCol >= 0 && cell.gridCol < cells[cell.gridRow].length) {
				cells[cell.gridRow][cell.gridCol] = cell;
			}
		}
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < colWidths.length; j++) {
				// Positions no child claimed get fresh cells sized from the row and column, so no
				// slot stays null.
				if (cells[i][j] == null) {
					cells[i][j] = createCell(colWidths[j], rowHeights[i]);
				}
			}
		}
		
		// Layout runs before owner links are set, and assigns every cell its gridRow and gridCol
		// from its array position.
		layoutCells();
		
		// Links every cell covered by a span to its anchor. The bounds check covers rows and columns.
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < colWidths.length; j++) {
				Cell mainCell = cells[i][j];
				if (mainCell.owner == null &&
						(mainCell.rowSpan > 1 || mainCell.colSpan > 1)) {
					for (int r = 0; r < mainCell.rowSpan; r++) {
						for (int c = 0; c < mainCell.colSpan; c++) {
							if (i + r < rowHeights.length && j + c < colWidths.length) {
								cells[i+r][j+c].owner = mainCell;
							}
						}
					}
					// The inner loops also set the anchor's owner to itself at offset (0, 0);
					// clearing it keeps the anchor recognisable as one.
					mainCell.owner = null;
				}
			}
		}


	}
	
	/**
	 * Every new cell is also loaded into the builder's bottom panel through its own
	 * ResizableElement.
	 */
	private Cell createCell(int aWidth, int aHeight) {
		// Each new cell is created from the table model's context; its size is given in pixels by
		// the caller.
		Cell c = new Cell(model.context);
		app.bottomPanel.load(new ResizableElement(app, c));
		c.width = aWidth;
		c.height = aHeight;
		return c;
	}

	/**
	 * While something is dragged over the table, the anchor cell under the pointer becomes the
	 * single selected cell, giving a drop target preview.
	 */
	public void dragOver(DropTargetDragEvent aE) {
		Cell aCell = findCell(aE.getLocation());
		if (aCell != null) {
			setSelection(new Point(aCell.gridCol, aCell.gridRow));
			repaint();
		}
	}

	/**
	 * Installs focus, mouse, key and drag-and-drop handlers. A null layout lets startEditing place
	 * the editor child with explicit bounds.
	 */
	protected void setupListeners() {
		setLayout(null);

		setFocusable(true);
		// Gaining focus makes this table the app's focused item, which applyPropertyToSelection
		// checks.
		this.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent aE) {
				app.setFocusedItem((DocCanvas)aE.getSource());
			}
			
			public void focusLost(FocusEvent aE) {}			
		});
		this.rubberBand = new SelectionHandler(this, false);
		
		// A single click first selects the table if needed, then shows the context menu for the
		// right button or handles a cell click; a double click goes to onDoubleClick.
		this.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent aE) {
				if (aE.getClickCount() == 1) {
					if (!selected) {
						selectOnClick(aE);
					}
					if (aE.getButton() == MouseEvent.BUTTON3) {
						showContextMenu(aE);
					} else {
						onMouseClicked(aE.getX(), aE.getY(), aE);
					}
				} else if (aE.getClickCount() == 2) {
					onDoubleClick(aE);
				}
			}

			
			public void mousePressed(MouseEvent aE) {
				// Right-button press and release are ignored, so opening the context menu neither
				// starts a selection nor commits a resize.
				if (aE.getButton() != MouseEvent.BUTTON3) {
					onMousePressed(aE.getX(), aE.getY(), aE);
				}
			}
			public void mouseReleased(MouseEvent aE) {
				if (aE.getButton() != MouseEvent.BUTTON3) {
					onMouseReleased(aE.getX(), aE.getY(), aE);
				}
			}
			
			public void mouseEntered(MouseEvent aE) {}
			
			public void mouseExited(MouseEvent aE) {}
		});
		// Plain movement only updates the cursor and the resizing flag; dragging does the work.
		this.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent aE) {
				onMouseDragged(aE.getX(), aE.getY(), aE);
			}
			
			public void mouseMoved(MouseEvent aE) {
				updateCursor(aE);
			}
		});
		this.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent aE) {
				onKeyTyped(aE);
			}
			
			public void keyPressed(KeyEvent aE) {
				onKeyPressed(aE);
			}
			
			public void keyReleased(KeyEvent aE) {}
		});
		// The table is both a drop target and the source of drag gestures, with itself as listener
		// for both.
		new DropTarget(this, this);
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
				this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/**
	 * Configures the shared status menu for this table before showing it at the click point.
	 */
	protected void showContextMenu(MouseEvent aE) {
		this.configureMenuItems(app.getStatusFactory(), 1);
		app.getStatusFactory().show(this, aE.getX(), aE.getY());
	}

	/**
	 * Enter opens the editor on the selection start. Tab, Control or Alt combinations, Escape,
	 * Backspace and Delete are ignored here; Backspace and Delete are handled in onKeyPressed. Any
	 * other character opens the editor and forwards the key, refreshing the document when the
	 * editor had no editable content before.
	 */
	protected void onKeyTyped(KeyEvent aE) {
		char key = aE.getKeyChar();
		if (key == KeyEvent.VK_ENTER) {
			startEditingSelected();
		} else if (key == KeyEvent.VK_TAB || aE.isControlDown() || aE.isAltDown()
				|| key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_BACK_SPACE
				|| key == KeyEvent.VK_DELETE) {
			
		} else {
			startEditingSelected();
			boolean oldVal = cellEditor.hasEditableContent();
			cellEditor.onKeyTyped(aE);
			if (!oldVal) {
				app.refreshCurrentDocument();
			}
		}
	}

	/**
	 * Edits the cell at the selection's top-left; cells is indexed [y][x].
	 */
	public void startEditingSelected() {
		startEditing(cells[selectionStart.y][selectionStart.x]);
	}

	/**
	 * Records the pointer, lets the superclass pick a cursor and clears the resizing flag. Only
	 * under the text cursor it sets a tooltip such as "B3" (column name plus 1-based row) and
	 * looks for inner borders within one margin of the pointer, columns before rows. With margin
	 * 5, start 6 and a first column of 60, the border sits at 66 and x from 61 to 70 gives the
	 * east-west resize cursor.
	 */
	protected void updateCursor(MouseEvent aE) {
		mousePoint = new Point(aE.getX(), aE.getY());
		super.updateCursor(aE);
		this.resizing = false;
		if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
			CellPoint cellPos = cellAt(this.mousePoint);
			if (cellPos != null && cellPos.row >= 0 && cellPos.col >= 0) {
				setToolTipText(StringUtil.columnName(cellPos.col) + "" + (cellPos.row+1));
			}
			// The loops stop before the last column and row, so the outer edges never show a
			// resize cursor here.
			int x = app.getPageHeightPx() + (int)model.borderWidth + model.padding;
			boolean horisontalDetected = false;
			for (int i = 0; i < colWidths.length-1; i++) {
				x += colWidths[i];
				if (aE.getX() >= x-app.getPageHeightPx() &&
						aE.getX() < x+app.getPageHeightPx()) {
					setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					this.resizing = true;
					horisontalDetected = true;
					break;
				}
			}
			if (!horisontalDetected) {
				int y = app.getPageHeightPx() + (int)model.borderWidth + model.padding;
				for (int i = 0; i < rowHeights.length-1; i++) {
					y += rowHeights[i];
					if (aE.getY() >= y-app.getPageHeightPx() &&
							aE.getY() < y+app.getPageHeightPx()) {
						setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
						this.resizing = true;
						break;
					}
				}
			}

		}
	}
	/**
	 * dragStartPoint receives the current pointer, while mousePoint still holds the press point
	 * from onMousePressed; onMouseReleased uses the difference of the two as the drag distance.
	 */
	protected void onMouseDragged(int aX, int aY, MouseEvent aE) {
		this.dragStartPoint = new Point(aX, aY);
		// During a resize the rubber band previews the new border as a zero-width vertical or
		// zero-height horizontal band at the pointer, or as a box from the margin for the corner
		// cursor.
		if (resizing) {
			if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR))) {
				rubberBand.setActive(true);
				rubberBand.setBounds(app.getPageHeightPx(), app.getPageHeightPx(),
						aX-app.getPageHeightPx(), aY-app.getPageHeightPx());
			} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
				rubberBand.setActive(true);
				rubberBand.setBounds(aX, app.getPageHeightPx(),
						0, getHeight()-app.getPageHeightPx()*2);
			} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
				rubberBand.setActive(true);
				rubberBand.setBounds(app.getPageHeightPx(), aY,
						getWidth()-app.getPageHeightPx()*2, 0);
			}
		} else if (!getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))
				&& !getCursor().equals(app.selectTool.brushCursor)) {
			// Cursors other than text or brush mean the superclass's area selection.
			onSelectionDrag(true, aE.isControlDown());
		} else {
			// Normalises press and current point into top-left and bottom-right; press (100,50)
			// and pointer (40,80) give (40,50) and (100,80).
			Point aEnd = new Point(mousePoint.x < aX ?
					mousePoint.x : aX,
					mousePoint.y < aY ?
							mousePoint.y : aY);
			Point bEnd = new Point(aEnd.x + Math.abs(mousePoint.x - aX),
					aEnd.y + Math.abs(mousePoint.y - aY));
			Cell aCell = findCell(aEnd);
			Cell bCell = findCell(bEnd);
			if (aCell != null && bCell != null) {
				aEnd = new Point(aCell.gridCol, aCell.gridRow);
				bEnd = new Point(bCell.gridCol, bCell.gridRow);
				// The end corner is pushed to the far side of a merged cell, so the selection
				// covers the whole merge.
				if (bCell.rowSpan > 1) {
					bEnd.y += bCell.rowSpan-1;
				}
				if (bCell.colSpan > 1) {
					bEnd.x += bCell.colSpan-1;
				}
				setSelection(aEnd, bEnd);
			}


		}
		repaint();
	}

	/**
	 * Stores both corners and sets each cell's selected flag when it lies in the inclusive
	 * rectangle. Corners with start beyond end on an axis select nothing. The given Point objects
	 * are kept, so later in-place changes to them move the selection.
	 */
	private void setSelection(Point aStart, Point aEnd) {
		this.selectionStart = aStart;
		this.selectionEnd = aEnd;
		for (int i = 0; i < rowHeights.length; i++) {
			for (int q = 0; q < colWidths.length; q++) {
				cells[i][q].selected = 
						(i >= aStart.y && i <= aEnd.y &&
						q >= aStart.x && q <= aEnd.x);
			}
		}
	}

	/**
	 * Gives the end its own Point so start and end never alias each other.
	 */
	private void setSelection(Point point) {
		setSelection(point, new Point(point.x, point.y));
	}
	public boolean hasEditableContent() {
		return true;
	}
	/**
	 * Stores the press point used by drag and release, takes focus, and commits any open editor
	 * before a new interaction starts.
	 */
	protected void onMousePressed(int aX, int aY, MouseEvent aE) {
		this.mousePoint = new Point(aX, aY);
		requestFocus();
		if (isSelectable()) {
			((DocCanvas)getParent()).selectItemInRow(this);
		}
		if (!selected) {
			selectOnClick(aE);
		}
		// Focus is requested again because stopEditing removes the editor, which held the focus.
		if (this.editingCell != null) {
			stopEditing();
			requestFocus();
		}
	}
	/**
	 * Requires an open edit. For a cell whose elementType is not "cell", the editor's synced model
	 * is detached from its parent and copied into the grid cell; otherwise syncModel itself writes
	 * the content back. The editor then leaves the component and returns to floatingItemsRoot, and
	 * both editing fields are cleared.
	 */
	protected void stopEditing() {
		if (!editingCell.elementType.equals("cell")) {
			Box d = (Box)cellEditor.syncModel();
			d.parent = null;
			cells[editingCell.gridRow][editingCell.gridCol].assignFrom(d);
		} else {
			cellEditor.syncModel();
		}
		
		// The editor must be removed before the fields are cleared, because later code treats a
		// null cellEditor as no edit in progress.
		remove(cellEditor);
		floatingItemsRoot.add(cellEditor);
		cellEditor = null;
		this.editingCell = null;
	}
	/**
	 * Opening a different cell commits the current edit first; reopening the same cell only
	 * refreshes the editor's bounds, focus and selection.
	 */
	private void startEditing(Cell aCell) {
		if (this.editingCell != aCell) {
			if (this.editingCell != null) {
				stopEditing();
			}
				this.editingCell = aCell;
				// The editor is built for the cell's inner element rather than the Cell itself.
				cellEditor = ResizableElement.createFor(app, editingCell.getInnerElement());
				cellEditor.addMouseListener(new MouseListener() {
					public void mouseClicked(MouseEvent aE) {
						// A left click inside the editor that misses handle 8, or lands in its
						// move area, commits the edit and returns focus to the table.
						if (aE.getButton() == MouseEvent.BUTTON1 &&
								(!cellEditor.handles[8].contains(aE.getX(), aE.getY()) ||
								cellEditor.moveArea.contains(aE.getX(), aE.getY()))) {
							stopEditing();
							requestFocus();
							repaint();
						}
					}

					public void mousePressed(MouseEvent aE) {}
					public void mouseReleased(MouseEvent aE) {}
					public void mouseEntered(MouseEvent aE) {}
					public void mouseExited(MouseEvent aE) {}
					
				});
				cellEditor.editable = false;
				// floatingItemsRoot is emptied so the editor is its only item while editing.
				floatingItemsRoot.clear();
				floatingItemsRoot.add(cellEditor);
				add(cellEditor);
		}

		// The editor is sized to the cell plus one margin on each side.
		Rectangle r = getCellBounds(aCell.gridRow, aCell.gridCol);
		
		r.width += app.getPageHeightPx()*2;
		r.height += app.getPageHeightPx()*2;
		// 文本框外有边距
		cellEditor.setBounds(r);
		cellEditor.requestFocus();
		// The editor becomes the app's focused item, so property changes go to it rather than to
		// the table.
		app.setFocusedItem((DocCanvas)cellEditor);
		setSelection(new Point(aCell.gridCol, aCell.gridRow));
	}
	public void moveItem(int aX, int aY, int aZOrder, boolean aSetName) {}
	
	/**
	 * Only the text cursor opens an editor, so a double click on a resize border does not.
	 */
	protected void onDoubleClick(MouseEvent aE) {
		if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
			Cell aCell = findCell(new Point(aE.getX(), aE.getY()));
			if (aCell != null) {
				startEditing(aCell);
			}
		}
	}
	/**
	 * On release: with no views, either finishes an area selection, a column resize or a row
	 * resize; with views, replaces the cell under the pointer with the item created at the cursor,
	 * keeping the cell's fill colour and border sides.
	 */
	protected void onMouseReleased(int aX, int aY, MouseEvent aE) {
		this.dragStartPoint = new Point(aX, aY);
		
		if (app.getViewCount() == 0) {
			if (!resizing) {
				// Floating items fully inside the rubber band toggle their selection; the first
				// newly selected one is loaded into the bottom panel, and without Shift items
				// outside the band are deselected.
				if (isSelectable() && !aE.isControlDown()) {
					boolean hasDrawSelected = true;
					for (int i = 0; i < floatingItemsRoot.size(); i++) {
						ResizableElement d = (ResizableElement)floatingItemsRoot.get(i);

						if (this.rubberBand.getBounds().contains(d.getBounds())) {
							if (hasDrawSelected && !d.selected) {
								app.bottomPanel.load(d);
								hasDrawSelected = false;
							}

							d.selected = !d.selected;
							d.repaint();
						} else if (aE.isShiftDown() == false && d.selected) {
							d.selected = false;
							d.repaint();
						}
					}
					app.selectTool.applyStyle();
				} else {
					onSelectionDrag(false, aE.isControlDown());
					app.refreshCurrentDocument();
				}
			} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
				// Finds the column border under the press point, adds the drag distance, rounds
				// down to a multiple of the margin and keeps at least one margin. With margin 5,
				// width 60 and a drag of +13 the column becomes 70.
				int x = app.getPageHeightPx() + (int)model.borderWidth + model.padding;
				
				for (int i = 0; i < colWidths.length; i++) {
					x += colWidths[i];
					if (mousePoint.x >= x-app.getPageHeightPx() &&
							mousePoint.x < x+app.getPageHeightPx()) {
						int oldWidth = colWidths[i];
						if (colWidths[i] + (dragStartPoint.x-mousePoint.x)
								> app.getPageHeightPx()) {
							colWidths[i] += dragStartPoint.x-mousePoint.x;
							colWidths[i] = (colWidths[i]/app.getPageHeightPx())*app.getPageHeightPx();
						} else {
							colWidths[i] = app.getPageHeightPx();
						}
						// An inner column takes its change from the next column; if that would
						// fall below one margin it is clamped and the table widens by the
						// shortfall. The last column changes the table width instead.
						if (i < colWidths.length-1) {
							colWidths[i+1] -= colWidths[i]-oldWidth;
							if (colWidths[i+1] < app.getPageHeightPx()) {
								int addedWidth = app.getPageHeightPx()-colWidths[i+1];
								colWidths[i+1] = app.getPageHeightPx();

								this.setBounds(getX(), getY(), getWidth()+addedWidth, getHeight(), true);

							} else {
								layoutCells();
							}
						} else {
							this.setBounds(getX(), getY(), getWidth()+
									colWidths[i]-oldWidth, getHeight(), true);
						}
						break;
							
					}
				}
				app.refreshCurrentDocument();
			} else if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
				// 调整高度
				int y = app.getPageHeightPx() + (int)model.borderWidth + model.padding;
				// Row resizing snaps the same way, but changes the table height directly instead
				// of taking the space from the next row.
				for (int i = 0; i < rowHeights.length; i++) {
					y += rowHeights[i];
					if (mousePoint.y >= y-app.getPageHeightPx() &&
							mousePoint.y < y+app.getPageHeightPx()) {
						int oldHeight = rowHeights[i];
						if (rowHeights[i] + (dragStartPoint.y-mousePoint.y)
								> app.getPageHeightPx()) {
							rowHeights[i] += dragStartPoint.y-mousePoint.y;
							rowHeights[i] = (rowHeights[i]/app.getPageHeightPx())
									*app.getPageHeightPx();
						} else {
							rowHeights[i] = app.getPageHeightPx();
						}
						
						// The forced setBounds keeps the arrays as just set and relays out when
						// the size changed.
						this.setBounds(getX(), getY(), getWidth(), getHeight()+
								rowHeights[i]-oldHeight, true);
						break;
					}
				}
				app.refreshCurrentDocument();
			}
		} else {
			// The replacement keeps the target's fill and borders so its grid appearance stays the
			// same.
			Cell aCell = findCell(aE.getPoint());
			if (aCell != null) {
				Box aCellModel = (Box)this.createItemAtCursor().syncModel();
				aCellModel.fillColor = aCell.fillColor;
				aCellModel.borderSides = aCell.borderSides;
				aCell.assignFrom(aCellModel);
			}
		}
		// The band is hidden on every release path.
		rubberBand.setActive(false);
		repaint();
	}
	/**
	 * Writes the arrays back as comma-separated unit strings and rebuilds the children from the
	 * grid in row-major order, covered cells included. Existing children are cleared first, so
	 * cells not in the grid are dropped.
	 */
	public ContainerNode syncModel() {
		model.children.clear();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < rowHeights.length; i++) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append(app.pxToUnit(rowHeights[i]));
		}
		((Sheet)model).rowHeights = buffer.toString();
		buffer.setLength(0);
		for (int i = 0; i < colWidths.length; i++) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append(app.pxToUnit(colWidths[i]));
		}
		((Sheet)model).columnWidths = buffer.toString();
		// Children follow row-major order; their grid positions come from the gridRow and gridCol
		// set by refreshCellPositions.
		for (int i = 0; i < rowHeights.length; i++) {
			for (int q = 0; q < colWidths.length; q++) {
				Cell c = cells[i][q];
				model.children.add(c);
			}
		}
		return model;
	}
	/**
	 * Gives each cell its array position as gridRow and gridCol and bounds in model units starting
	 * at 0,0. A cell's size sums its spanned rows and columns, clipped at the grid edge, while the
	 * origin moves by a single column or row, so covered cells get their own bounds too.
	 */
	private void refreshCellPositions() {
		int y = 0;
		int x = 0;
		int w = 0;
		int h = 0;
		for (int i = 0; i < rowHeights.length; i++) {
			x = 0;
			for (int q = 0; q < colWidths.length; q++) {
				Cell c = cells[i][q];
				c.gridRow = i;
				c.gridCol = q;
				w = 0;
				h = 0;
				for (int j = 0; j < c.colSpan; j++) {
					if (j+q < colWidths.length) {
						w += app.pxToUnit(colWidths[j+q]);
					}
				}
				for (int j = 0; j < c.rowSpan; j++) {
					if (j+i < rowHeights.length) {
						h += app.pxToUnit(rowHeights[j+i]);
					}
				}
				c.setBounds(x, y, w, h);

				// Each step converts one column separately, so x matches the sum of the converted
				// widths to its left.
				x += app.pxToUnit(colWidths[q]);
			}
			y += app.pxToUnit(rowHeights[i]);
		}
	}
	

	/**
	 * An anchor at the selection start that already spans gets split; otherwise the selection is
	 * merged.
	 */
	public void toggleMerge() {
		Cell aCell = cells[selectionStart.y][selectionStart.x];
		if (aCell.rowSpan > 1 || aCell.colSpan > 1) {
			splitSelection();
		} else {
			mergeSelection();
		}
	}

	/**
	 * Needs more than one selected cell. Every cell in the rectangle points to the top-left cell,
	 * which then gets the spans; selecting columns 1 to 2 and rows 0 to 1 gives rowSpan 2 and
	 * colSpan 2. Covered cells keep their content but are no longer painted.
	 */
	public void mergeSelection() {
		if (selectionEnd.x > selectionStart.x ||
				selectionEnd.y > selectionStart.y) {
			Cell aStart = cells[selectionStart.y][selectionStart.x];
			for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
				for (int j = selectionStart.x; j <= selectionEnd.x; j++) {
					cells[i][j].owner = aStart;
				}
			}
			// Resets the anchor after the loop also set it as its own owner.
			aStart.owner = null;
			aStart.rowSpan = selectionEnd.y - selectionStart.y + 1;
			aStart.colSpan = selectionEnd.x - selectionStart.x + 1;
			refreshCellPositions();
		}
		repaint();
	}
	
	/**
	 * Merges rows aR1 to aR2 and columns aC1 to aC2 without changing the user's selection; the
	 * Point objects are built as (column, row), and the old Points are put back afterwards.
	 */
	public void selectCell(int aR1, int aC1, int aR2, int aC2) {
		Point oldStart = this.selectionStart;
		Point oldEnd = this.selectionEnd;
		
		this.selectionStart = new Point(aC1, aR1);
		selectionEnd = new Point(aC2, aR2);
		
		mergeSelection();
		this.selectionStart = oldStart;
		selectionEnd = oldEnd;
	}

	/**
	 * Unlinks every cell of the anchor's span and empties the text of all but the anchor, then
	 * resets the spans to 1.
	 */
	public void splitSelection() {
		Cell aCell = cells[selectionStart.y][selectionStart.x];
		for (int i = 0; i < aCell.rowSpan; i++) {
			for (int j = 0; j < aCell.colSpan; j++) {
				// Indices past the grid throw and are skipped, so spans reaching beyond the edge
				// do not stop the split.
				try {
					cells[aCell.gridRow+i][aCell.gridCol+j].owner = null;
					if (!(i == 0 && j == 0)) {
						cells[aCell.gridRow+i][aCell.gridCol+j].text = "";
					}
				} catch (Exception e) {}
			}
		}
		aCell.rowSpan = 1;
		aCell.colSpan = 1;
		refreshCellPositions();

		repaint();
	}

	public void insertRow() {
		insertRows(1);
	}
	/**
	 * Inserts aCount rows before row selectionStart.y, where a value equal to the row count
	 * appends. Counts of zero or less change nothing. New rows use the default height and new
	 * cells, and the table height grows by the default height times the count.
	 */
	private void insertRows(int aCount) {
		if (aCount > 0) {
			int i;
			// A merge crossing the insertion row grows by aCount; only the covered cell in the
			// anchor's own column matches, so each merge grows once.
			if (selectionStart.y < cells.length) {
				for (i = 0; i < cells[selectionStart.y].length; i++) {
					if (cells[selectionStart.y][i].owner != null
							&& cells[selectionStart.y][i].owner.gridCol == i) {
						cells[selectionStart.y][i].owner.rowSpan += aCount;
					}
				}
			}
			// Rows are moved as whole arrays: earlier rows keep their index and later ones shift
			// down by aCount.
			Cell[][] newCells = new Cell[cells.length + aCount][cells[0].length];
			System.arraycopy(cells, 0, newCells, 0, selectionStart.y);
			System.arraycopy(cells, selectionStart.y, newCells,
					selectionStart.y + aCount, cells.length - selectionStart.y);
			int[] newHeights = new int[rowHeights.length + aCount];
			System.arraycopy(rowHeights, 0, newHeights, 0, selectionStart.y);
			System.arraycopy(rowHeights, selectionStart.y, newHeights,
					selectionStart.y + aCount, cells.length - selectionStart.y);
			cells = newCells;
			rowHeights = newHeights;
			for (int r = 0; r < aCount; r++) {
				rowHeights[selectionStart.y + r] = defaultRowHeight();
				for (int c = 0; c < colWidths.length; c++) {
					cells[selectionStart.y + r][c] = createCell(colWidths[c],
							rowHeights[selectionStart.y + r]);
				}
			}
			// Owner links are rebuilt from the spans, since inserted rows shifted covered cells.
			relinkMergedCells();

			this.setBounds(getX(), getY(), getWidth(), getHeight()
					+ defaultRowHeight() * aCount, true);

		}
	}
	
	/**
	 * Moves the insertion point one row down for the call and back afterwards, so the new row
	 * follows the selected one.
	 */
	public void insertRowAfter() {
		selectionStart.y++;
		insertRow();
		selectionStart.y--;
	}

	public void insertColumnAfter() {
		selectionStart.x++;
		insertColumn();
		selectionStart.x--;
	}

	/**
	 * Any answer above Integer.MIN_VALUE is used and remembered as the next default; counts of
	 * zero or less are remembered too but insert nothing.
	 */
	public void promptInsertRows() {
		int aCount = ErrorHandler.inputInt(this, "插入行数", rowInsertCount);
		if (aCount > Integer.MIN_VALUE) {
			insertRows(aCount);
			rowInsertCount = aCount;
		}
	}

	public void insertColumn() {
		insertColumns(1);
	}

	public void promptInsertColumns() {
		int aCount = ErrorHandler.inputInt(this, "插入列数", columnInsertCount);
		if (aCount > Integer.MIN_VALUE) {
			insertColumns(aCount);
			columnInsertCount = aCount;
		}
	}

	/**
	 * Column counterpart of insertRows: merges crossing the insertion column widen once (matched
	 * on the anchor's row), each row gets aCount new cells of default width and that row's height,
	 * and the table widens by the default width times the count.
	 */
	private void insertColumns(int aCount) {
		if (aCount > 0) {
			int i; int r;
			for (r = 0; r < cells.length; r++) {
				if (selectionStart.x < cells[r].length &&
						cells[r][selectionStart.x].owner != null &&
						cells[r][selectionStart.x].owner.gridRow == r) {
					cells[r][selectionStart.x].owner.colSpan += aCount;
				}
			}
			for (r = 0; r < cells.length; r++) {
				Cell[] newRow = new Cell[cells[r].length + aCount];
				Cell[] oldRow = cells[r];
				System.arraycopy(oldRow, 0, newRow, 0, selectionStart.x);
				System.arraycopy(oldRow, selectionStart.x, newRow,
						selectionStart.x + aCount, oldRow.length - selectionStart.x);
				for (i = 0; i < aCount; i++) {
					newRow[selectionStart.x + i] = createCell(defaultColumnWidth(), rowHeights[r]);
				}
				cells[r] = newRow;
			}
			int[] newWidths = new int[colWidths.length + aCount];
			System.arraycopy(colWidths, 0, newWidths, 0, selectionStart.x);
			System.arraycopy(colWidths, selectionStart.x, newWidths, selectionStart.x + aCount,
					colWidths.length - selectionStart.x);
			this.colWidths = newWidths;
			for (i = 0; i < aCount; i++) {
				colWidths[selectionStart.x + i] = defaultColumnWidth();
			}
			// Links are rebuilt because columns to the right shifted.
			relinkMergedCells();

			this.setBounds(getX(), getY(), getWidth() + defaultColumnWidth() * aCount,
					getHeight(), true);
		}
	}

	/**
	 * New columns and rows take their pixel size from app.getPageSizePx().
	 */
	private int defaultColumnWidth() {
		return app.getPageSizePx().width;
	}

	private int defaultRowHeight() {
		return app.getPageSizePx().height;
	}

	/**
	 * Removes rows selectionStart.y through selectionEnd.y. First, spans touching the range are
	 * adjusted: an anchor above the range is shortened by the range length when it reaches past
	 * it, otherwise cut to end before it. Rows 1 to 4 with rows 2 to 3 deleted leave rowSpan 2;
	 * rows 1 to 3 leave rowSpan 1. Anchors inside the range reaching past it have their covered
	 * cells unlinked.
	 */
	public void deleteRows() {
		for (int r = 0; r <= selectionEnd.y; r++) {
			for (int i = 0; i < cells[r].length; i++) {
				if (cells[r][i].gridRow < selectionStart.y
						&& cells[r][i].gridRow + cells[r][i].rowSpan - 1 >= selectionStart.y) {
					if (cells[r][i].gridRow + cells[r][i].rowSpan - 1 > selectionEnd.y) {
						cells[r][i].rowSpan -= selectionEnd.y - selectionStart.y + 1;
					} else {
						cells[r][i].rowSpan = selectionStart.y - cells[r][i].gridRow;
					}
				} else if (cells[r][i].gridRow >= selectionStart.y
						&& cells[r][i].gridRow + cells[r][i].rowSpan - 1 > selectionEnd.y) {
					Cell cell = cells[r][i];
					for (int x = 0; x < cell.rowSpan && x < cells.length; x++) {
						for (int y = 0; y < cell.colSpan && y < cells[x].length; y++) {
							cells[r + x][i + y].owner = null;
						}
					}
				}
			}
		}
		
		// Rows after the range move up to close the gap.
		Cell[][] newCells = new Cell[cells.length-
		                             (selectionEnd.y-selectionStart.y)-1][cells[0].length];
		System.arraycopy(cells, 0, newCells, 0, selectionStart.y);
		System.arraycopy(cells, selectionEnd.y+1, newCells,
				selectionStart.y, cells.length-selectionEnd.y-1);
		int[] newHeights = new int[cells.length-(selectionEnd.y-selectionStart.y)-1];
		System.arraycopy(rowHeights, 0, newHeights, 0, selectionStart.y);
		// The new height is the current height minus the deleted rows, applied by a forced
		// setBounds at the end.
		int sumHeight = this.getHeight();

		for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
			sumHeight -= rowHeights[i];
		}
		System.arraycopy(rowHeights, selectionEnd.y+1,
				newHeights, selectionStart.y, cells.length-selectionEnd.y-1);
		cells = newCells;
		rowHeights = newHeights;
		// Deleting every row leaves one default-height row of new cells, so the grid never has
		// zero rows.
		if (cells.length == 0) {
			rowHeights = new int[]{defaultRowHeight()};
			cells = new Cell[1][colWidths.length];
			for (int i = 0; i < colWidths.length; i++) {
				cells[0][i] = createCell(colWidths[i], defaultRowHeight());
			}
			sumHeight = rowHeights[0];
		}
		// The selection collapses to its start cell.
		selectionEnd.setLocation(selectionStart);
		
		this.setBounds(getX(), getY(), getWidth(), sumHeight, true);
	}

	/**
	 * Sets owner links from each cell's spans: cells below in the same column for rowSpan and to
	 * the right in the same row for colSpan, clipped at the grid edge. Existing links are not
	 * cleared first.
	 */
	private void relinkMergedCells() {
		for (int i = 0; i < cells.length; i++) {
			for (int q = 0; q < cells[i].length; q++) {
				if (cells[i][q].rowSpan > 1) {
					for (int r = 1; r < cells[i][q].rowSpan; r++) {
						if (i+r < cells.length) {
							cells[i+r][q].owner = cells[i][q];
						}
					}
				}
				if (cells[i][q].colSpan > 1) {
					for (int c = 1; c < cells[i][q].colSpan; c++) {
						if (q+c < cells[i].length) {
							cells[i][q+c].owner = cells[i][q];
						}
					}
				}
			}
		}
	}

	/**
	 * Column counterpart of deleteRows: the same span adjustments on colSpan, rows shortened by
	 * copying around the range, width reduced by the removed columns, and one default-width column
	 * created if none remain.
	 */
	public void deleteColumns() {
		for (int r = 0; r < cells.length; r++) {
			for (int i = 0; i <= selectionEnd.x; i++) {
				if (cells[r][i].gridCol < selectionStart.x
						&& cells[r][i].gridCol + cells[r][i].colSpan - 1 >= selectionStart.x) {
					if (cells[r][i].gridCol + cells[r][i].colSpan - 1 > selectionEnd.x) {
						cells[r][i].colSpan -= selectionEnd.x - selectionStart.x + 1;
					} else {
						cells[r][i].colSpan = selectionStart.x - cells[r][i].gridCol;
					}
				} else if (cells[r][i].gridCol >= selectionStart.x
						&& cells[r][i].gridCol + cells[r][i].colSpan - 1 > selectionEnd.x) {
					Cell cell = cells[r][i];
					for (int x = 0; x < cell.rowSpan && x < cells.length; x++) {
						for (int y = 0; y < cell.colSpan && y < cells[x].length; y++) {
							cells[r + x][i + y].owner = null;
						}
					}
				}
			}
		}
		// The width is taken before the arrays shrink, while the deleted widths are still present.
		int sumWidth = this.getWidth();
		for (int i = selectionStart.x; i <= selectionEnd.x; i++) {
			sumWidth -= colWidths[i];
		}
		for (int r = 0; r < cells.length; r++) {
			Cell[] newRow = new Cell[cells[r].length-(selectionEnd.x-selectionStart.x)-1];
			System.arraycopy(cells[r], 0, newRow, 0, selectionStart.x);
			System.arraycopy(cells[r], selectionEnd.x+1, newRow,
					selectionStart.x, cells[r].length-selectionEnd.x-1);
			cells[r] = newRow;
		}
		int[] newWidths = new int[colWidths.length-(selectionEnd.x-selectionStart.x)-1];
		System.arraycopy(colWidths, 0, newWidths, 0, selectionStart.x);
		System.arraycopy(colWidths, selectionEnd.x+1, newWidths, selectionStart.x,
				colWidths.length-selectionEnd.x-1);
		this.colWidths = newWidths;
		// Deleting every column leaves one column of new cells, one per row at that row's height.
		if (cells[0].length == 0) {
			colWidths = new int[]{defaultColumnWidth()};
			for (int i = 0; i < cells.length; i++) {
				cells[i] = new Cell[]{createCell(defaultColumnWidth(), rowHeights[i])};
			}
			sumWidth = colWidths[0];
		}
		selectionEnd.setLocation(selectionStart);
		
		this.setBounds(getX(), getY(), sumWidth, getHeight(), true);
	}
		
	/**
	 * Sets the text of the inner element; bad indices or other exceptions leave the cell
	 * unchanged.
	 */
	public void setCellText(int aRow, int aColumn, String aText) {
		try {
			Box.setText(cells[aRow][aColumn].getInnerElement(), aText);
		} catch (Exception e) {}
	}
	
	/**
	 * Returns a new ShapeFrameView for the first cell in row-major order with the given name, or
	 * null.
	 */
	public ResizableElement findItemByName(String aName) {
		for (int i = 0; i < rowHeights.length; i++) {
			for (int q = 0; q < colWidths.length; q++) {
				Cell aCell = cells[i][q];
				if (aCell.name.equals(aName)) {
					return new ShapeFrameView(app, aCell);
				}
			}
		}
		return null;
	}

	/**
	 * Writes the colour as an attribute on each selected cell; nothing is repainted here.
	 */
	public void setFillColor(String aColor) {
		for (int i = selectionStart.x; i <= selectionEnd.x; i++) {
			for (int q = selectionStart.y; q <= selectionEnd.y; q++) {
				cells[q][i].setAttribute("fillColor", aColor);
			}
		}
	}
	
	public void copyToClipboard() {
		DocTransferable.copyToClipboard(this.toDocument(this.getDefaultDocument()));
	}
	
	protected void deleteSelection() {
		deleteSelectionAndRemove();
	}
	
	/**
	 * Builds a standalone document from the selected rectangle: a new Sheet with the selected
	 * sizes in units, its width and height their sums, and a deep copy of each selected cell's
	 * inner element re-placed relative to the selection's corner. The sheet sits in a Group inside
	 * a white "autosize" Box sized to the content plus one margin on each side.
	 */
	public Box toDocument(DocData aOptions) {
		Sheet aTable = new Sheet(aOptions);
		
		StringBuffer rowHeightText = new StringBuffer();
		StringBuffer colWidthText = new StringBuffer();
		
		int w = 0;
		int h = 0;
		for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
			if (i > selectionStart.y) {
				rowHeightText.append(",");
			}
			rowHeightText.append(app.pxToUnit(rowHeights[i]));
			h += app.pxToUnit(rowHeights[i]);
		}
		for (int i = selectionStart.x; i <= selectionEnd.x; i++) {
			if (i > selectionStart.x) {
				colWidthText.append(",");
			}
			colWidthText.append(app.pxToUnit(colWidths[i]));
			w += app.pxToUnit(colWidths[i]);
		}
		aTable.width = w;
		aTable.height = h;
		aTable.rowHeights = rowHeightText.toString();
		aTable.columnWidths = colWidthText.toString();
		
		// Rows are joined by CR LF and cells by tabs, in the cells' toString form.
		StringBuffer tabbed = new StringBuffer();
		for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
			if (i > selectionStart.y) {
				tabbed.append("\r\n");
			}
			for (int q = selectionStart.x; q <= selectionEnd.x; q++) {
				if (q > selectionStart.x) {
					tabbed.append("\t");
				}
				tabbed.append(cells[i][q].toString());
				// A cell whose copy throws HgException is left out of the new sheet.
				try {
					Cell cell = new Cell((Box)ContainerNode.deepCopy(getDefaultDocument(),
							cells[i][q].getInnerElement()));
					cell.gridRow = i - selectionStart.y;
					cell.gridCol = q - selectionStart.x;
					aTable.children.add(cell);
				} catch (HgException e){}
			}
		}
		
		// A temporary element supplies the outer box model; its floating items are cleared so only
		// the sheet ends up inside.
		ResizableElement d = new ResizableElement(app, new Box(new DocData()));
		d.floatingItems.clear();
		d.setSize(w+app.getPageHeightPx()*2, h+app.getPageHeightPx()*2);
		d.model.fillColor = Color.WHITE;
		Box aImports = (Box)d.syncModel();
		
		Group ag = new Group(aTable.context);
		ag.children.add(aTable);
		aImports.children.add(ag);
		aImports.sizeMode = "autosize";
		return aImports;
	}
	
	/**
	 * Wraps the document of the selection in a new element; the cut and relation flags play no
	 * part here.
	 */
	public ResizableElement extractSelection(DocData aOptions, boolean aCut, boolean aRelationData) {
		return ResizableElement.createFor(app, this.toDocument(aOptions));
	}

	/**
	 * A click outside the cells resets the selection to the origin and clears that cell's flag, so
	 * hasActiveSelection reports none, then binds the table itself to the panels. A click on a
	 * selected cell opens its editor; any other cell becomes the selection and its inner element
	 * is bound.
	 */
	protected void onMouseClicked(int aX, int aY, MouseEvent aE) {
		Cell aCell = findCell(new Point(aE.getX(), aE.getY()));
		if (aCell == null) {
			setSelection(new Point(0, 0));
			cells[0][0].selected = false;
			app.bottomPanel.load(this);
			app.propertyPanel.bindElement(this);
		} else {
			if (isInSelection(aCell)) {
				startEditing(aCell);
			} else {
				setSelection(new Point(aCell.gridCol, aCell.gridRow));
				app.propertyPanel.bindElement(cells[aCell.gridRow][aCell.gridCol].getInnerElement());
			}
		}
	}
	
	/**
	 * Inclusive rectangle test on the cell's grid position.
	 */
	private boolean isInSelection(Cell c) {
		if (c.gridCol >= this.selectionStart.x && c.gridCol <= this.selectionEnd.x &&
				c.gridRow >= this.selectionStart.y && c.gridRow <= this.selectionEnd.y) {
			return true;
		}
		return false;
	}

	/**
	 * With a cell selection, empties the children and text of each selected cell but keeps the
	 * cells; without one, the parent canvas handles the delete.
	 */
	public void deleteSelectionAndRemove() {
		if (hasActiveSelection()) {
			for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
				for (int q = selectionStart.x; q <= selectionEnd.x; q++) {
		            cells[i][q].getInnerElement().children.clear();
		            cells[i][q].text = "";
				}
			}
			repaint();
		} else {
			((DocCanvas)super.getParent()).deleteSelectionAndRemove();
		}
	}

	public void cut() {
		copyToClipboard();
		deleteSelectionAndRemove();
	}

	/**
	 * Pastes the system clipboard through the drop path, which places content at the selection.
	 */
	public void paste() {
		dropTransferable(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null),
				new Point(0, 0));
		repaint();
	}

	/**
	 * Splits the text on line feeds, grows the grid to fit from the selection start and fills
	 * cells line by line. The delimiter comes from the first line: comma if one appears after its
	 * first character, else space, else tab. "a,b\nc,d" placed at (1,1) needs three rows and three
	 * columns.
	 */
	protected void insertText(String aText) {
		String[] lines = aText.split("\n");
		ensureRows(selectionStart.y+lines.length);
		String delimiter = "\t";
		if (lines[0].indexOf(",") > 0) {
			delimiter = ",";
		} else if (lines[0].indexOf(" ") > 0) { 
			delimiter = " ";
		}
		for (int i = 0; i < lines.length; i++) {
			String[] items;
			// A whole line wrapped in "{%" and "%}" stays in one cell.
			if (lines[i].startsWith("{%") && lines[i].endsWith("%}")) {
				items = new String[]{lines[i]};
			} else {
				items = lines[i].split(delimiter);
			}
			ensureColumns(selectionStart.x+items.length);
			for (int q = 0; q < items.length; q++) {
				try {
					Box.setText(cells[selectionStart.y+i][selectionStart.x+q],
							items[q]);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Appends rows at the end by pointing selectionStart.y at the row count for the call and
	 * restoring it afterwards.
	 */
	public void ensureRows(int aRows) {
		if (aRows > rowHeights.length) {
			int oldIndex = selectionStart.y;
			selectionStart.y = rowHeights.length;
			insertRows(aRows-rowHeights.length);
			selectionStart.y = oldIndex;
		}
	}

	/**
	 * Appends columns at the end the same way through selectionStart.x.
	 */
	public void ensureColumns(int aColumns) {
		if (aColumns > colWidths.length) {
			int oldIndex = selectionStart.x;
			selectionStart.x = colWidths.length;
			insertColumns(aColumns-colWidths.length);
			selectionStart.x = oldIndex;
		}
	}

	/**
	 * Selects from (0,0) to the last column and row.
	 */
	public void selectAll() {
		setSelection(new Point(0,0), new Point(colWidths.length-1, rowHeights.length-1));
		repaint();
	}
	/**
	 * Arrow keys, Home and End move a single-cell selection and commit any open edit; Backspace
	 * and Delete clear the selected cells; Control+Delete lets the parent canvas delete instead.
	 */
	protected void onKeyPressed(KeyEvent aE) {
		
		int keyCode = aE.getKeyCode();
		if (keyCode == KeyEvent.VK_LEFT ||
				keyCode == KeyEvent.VK_RIGHT ||
				keyCode == KeyEvent.VK_UP ||
				keyCode == KeyEvent.VK_DOWN ||
				keyCode == KeyEvent.VK_HOME ||
				keyCode == KeyEvent.VK_END) {
			if (keyCode == KeyEvent.VK_LEFT) {
				moveLeft();
			} else if (keyCode == KeyEvent.VK_RIGHT) {
				moveRight();
			} else if (keyCode == KeyEvent.VK_UP) {
				moveUp();
			} else if (keyCode == KeyEvent.VK_DOWN) {
				moveDown();
			} else if (keyCode == KeyEvent.VK_HOME) {
				setSelection(new Point(0, selectionStart.y));
			} else if (keyCode == KeyEvent.VK_END) {
				setSelection(new Point(colWidths.length-1, selectionStart.y));
			}
			
			repaint();
		} else if (keyCode == KeyEvent.VK_BACK_SPACE) {
			deleteSelection();
			repaint();
		} else if (keyCode == KeyEvent.VK_DELETE) {
			if (aE.isControlDown()) {
				((DocCanvas)getParent()).deleteSelectionOrItem();
			} else {
				deleteSelection();
			}
		}
		
	}
	
	/**
	 * Commits an open edit and gives focus back to the table.
	 */
	private void finishEditing() {
		if (editingCell != null) {
			stopEditing();
			requestFocus();
			repaint();
		}
	}
	/**
	 * Moves one column left from the selection start, wrapping to the last column of the previous
	 * row; at the top-left it stays.
	 */
	protected void moveLeft() {
		if (selectionStart.x > 0) {
			setSelection(new Point(selectionStart.x-1, selectionStart.y));
		} else if (selectionStart.y > 0) {
			setSelection(new Point(colWidths.length-1, selectionStart.y-1));
		}
		finishEditing();
	}
	/**
	 * Moves one column right, wrapping to the first column of the next row; at the bottom-right it
	 * stays.
	 */
	protected void moveRight() {
		if (selectionStart.x < colWidths.length-1) {
			setSelection(new Point(selectionStart.x+1, selectionStart.y));
		} else if (selectionStart.y < rowHeights.length-1) {
			setSelection(new Point(0, selectionStart.y+1));
		}
		finishEditing();
	}
	/**
	 * Vertical moves stop at the first and last rows without wrapping.
	 */
	protected void moveUp() {
		if (selectionStart.y > 0) {
			setSelection(new Point(selectionStart.x, selectionStart.y-1));
		}
		finishEditing();
	}
	protected void moveDown() {
		if (selectionStart.y < rowHeights.length-1) {
			setSelection(new Point(selectionStart.x, selectionStart.y+1));
		}
		finishEditing();
	}
	
	/**
	 * Applies a property to each selected cell when the table is the focused item and has a
	 * selection; otherwise the superclass handles it.
	 */
	public void applyPropertyToSelection(String aProp, Object aValue) {
		if (app.getFocusedItem().equals(this) &&
				hasActiveSelection()) {
			for (int i = selectionStart.x; i <= selectionEnd.x; i++) {
				for (int q = selectionStart.y; q <= selectionEnd.y; q++) {
					Cell aCell = cells[q][i];
					// aProp is reassigned, so the renamed or stripped name also holds for the
					// remaining cells.
					if (aProp.equals("lineWeight")) {
						aProp = "weight";
					}
					// "$translate$" wraps non-empty text that is not already a "{%" template into
					// a t('...') template.
					if (aProp.equals("$translate$")) {
						String text = aCell.toString();
						if (text.length() > 0 && !text.startsWith("{%")) {
							Box.setText(aCell, "{%t('" + text + "')%}");
						}
					} else {
						String prevalue;
						
						// null sets an empty value, a Color becomes its hex string, and anything
						// else its toString.
						if (aValue == null) {
							prevalue = ""; // 清空
						} else if (aValue instanceof Color) {
							prevalue = ColorUtil.toHex((Color)aValue);
						} else {
							prevalue = aValue.toString();
						}
						// A leading colon is stripped before the attribute is set.
						if (aProp.startsWith(":")) {
							aProp = aProp.substring(1);
						}
						
						aCell.setAttribute(aProp, prevalue);
					}
				}
			}
		} else {
			super.applyPropertyToSelection(aProp, aValue);
		}
		repaint();

	}

	/**
	 * For each selected cell a temporary editor is created from its inner element; TextUtil
	 * instances apply the property per row, others to their selection. The editor's synced model
	 * is detached and copied back into the grid cell.
	 */
	public void applyPropertyToRows(String aProp, Object aValue) {
		for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
			for (int q = selectionStart.x; q <= selectionEnd.x; q++) {
				ResizableElement item = ResizableElement.createFor(app, 
						cells[i][q].getInnerElement());
				if (item instanceof TextUtil) {
					item.applyPropertyToRows(aProp, aValue);
				} else {
					item.setPropertyOnSelection(aProp, aValue);
				}
				// The parent is cleared before assignFrom, so the copied model does not keep the
				// temporary editor's parent.
				Box d = (Box)item.syncModel();
				d.parent = null;
				cells[i][q].assignFrom(d);
			}
		}
		repaint();
	}
	
	/**
	 * Like applyPropertyToRows, with TextUtil instances applying at the caret and others on all
	 * rows.
	 */
	public void applyPropertyAtCaret(String aProp, Object aValue) {
		for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
			for (int q = selectionStart.x; q <= selectionEnd.x; q++) {
				ResizableElement item = ResizableElement.createFor(app, 
						cells[i][q].getInnerElement());
				if (item instanceof TextUtil) {
					item.applyPropertyAtCaret(aProp, aValue);
				} else {
					item.setPropertyOnAllRows(aProp, aValue);
				}
				Box d = (Box)item.syncModel();
				d.parent = null;
				cells[i][q].assignFrom(d);
			}
		}
		repaint();
	}
	
	/**
	 * The selection counts as active when its start is away from the origin or the origin cell is
	 * flagged selected; onMouseClicked clears that flag to mean no selection.
	 */
	public boolean hasActiveSelection() {
		return !selectionStart.equals(new Point(0, 0)) ||
				cells[0][0].selected ;
	}

	/**
	 * Clones by deep-copying the model into a new table; when the copy throws HgException the
	 * superclass clone is returned.
	 */
	public Object clone() {
		try {
			return new TableCanvas(app, (Sheet)(ContainerNode.deepCopy(
					this.getDefaultDocument(), model)));
		} catch (HgException e) {}
		return super.clone();
	}
	

	/**
	 * Lets the user pick an .xls file and replaces the grid with the sheet SheetImporter reads;
	 * cancelling the dialog does nothing.
	 */
	public void importFromExcel() {
		JFileChooser aChooser = new JFileChooser();
		aChooser.setFileFilter(new ExtensionFileFilter2(new String[]{"xls"}));
		aChooser.setDialogTitle("打开");
		if (aChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			// Import needs the "poi" library; any failure from here on is shown in an error
			// dialog.
			Reflect.requireLibrary("poi");
			loadModel(SheetImporter.readFile(getDefaultDocument(), aChooser.getSelectedFile()
					.getPath()));
		} catch (Exception e) {
			ErrorHandler.showErrorIn(null, e);
		}
	}

	/**
	 * Marks the table selected and highlighted while a drag is over it.
	 */
	public void dragEnter(DropTargetDragEvent aE) {
		selected = true;
		dropHighlight = true;
		repaint();
	}
	/**
	 * Moves the selection start one row down and adds a row if that passes the end.
	 */
	protected void beforeNextItem() {
		selectionStart.y++;
		ensureRows(selectionStart.y+1);
	}

	/**
	 * Unwraps the incoming item: one floating block with one element child uses that child;
	 * several root items or own content use the whole item; a single root item uses it. A table is
	 * pasted cell by cell, anything else replaces the selected cell, and other shapes are ignored.
	 */
	public void addItemAtCaret(ResizableElement aItem, Point aCell) {
		
		if (aItem.floatingItemsRoot.size() == 0 && aItem.floatingItems.size() == 1 &&
				((ItemBlock)aItem.floatingItems.get(0)).children.size() == 1 &&
				((ItemBlock)aItem.floatingItems.get(0)).children.get(0) instanceof ResizableElement) {
			ResizableElement p = (ResizableElement)((ItemBlock)aItem.floatingItems.
					get(0)).children.get(0);
			if (p instanceof TableCanvas) {
				this.pasteTable((TableCanvas)p);
			} else {
				this.replaceWithCell(p);
			}
		} else if (aItem.floatingItemsRoot.size() > 1 ||
				aItem.hasContent()) {
			// More than one root item, or content of its own, means the whole item goes into the
			// cell.
			replaceWithCell(aItem);
		} else if (aItem.floatingItemsRoot.size() == 1) {
			ResizableElement p = (ResizableElement)aItem.floatingItemsRoot.get(0);
			if (p instanceof TableCanvas) {
				this.pasteTable((TableCanvas)p);
			} else {
				this.replaceWithCell(p);
			}
		}
	}
	
	/**
	 * Grows the grid so the source fits from the selection start, deep-copies each source cell
	 * over the target and gives it its new grid position. A copy that throws leaves the old cell;
	 * layoutCells then repositions everything.
	 */
	protected void pasteTable(TableCanvas aTable) {
		ensureRows(selectionStart.y+aTable.rowHeights.length);
		ensureColumns(selectionStart.x+aTable.colWidths.length);
		for	(int i = 0; i < aTable.rowHeights.length; i++) {
			for (int q = 0; q < aTable.colWidths.length; q++) {
				try {
					// Copies come from the source table's cells array, so its covered cells are
					// copied as well.
					cells[selectionStart.y + i][selectionStart.x + q] = (Cell)ContainerNode
							.deepCopy(this.getDefaultDocument(), aTable.cells[i][q]);
					cells[selectionStart.y + i][selectionStart.x + q].gridRow = selectionStart.y
							+ i;
					cells[selectionStart.y + i][selectionStart.x + q].gridCol = selectionStart.x
							+ q;
				} catch (Exception e) {
				}
			}
		}

		layoutCells();
	}
	
	/**
	 * Special items go to handleSpecialItem. Unnamed or "__blank" items take the target cell's
	 * attributes. A ReportBase becomes a Cell carrying its sql, connection name, row count, text
	 * and children. Cell results take the target's position, size and spans, so merge geometry is
	 * unchanged.
	 */
	protected void replaceWithCell(ResizableElement aItem) {
		if (this.isSpecialItem(aItem)) {
			this.handleSpecialItem((ExportRequest)aItem.model);
			return;
		}
		
		Box e = (Box)aItem.syncModel();
		// Only unnamed items inherit attributes; named ones keep their own.
		if (aItem.getName().equals("__blank") || aItem.getName().length() == 0) {
			e.applyAttributes(cells[selectionStart.y][selectionStart.x].getAttributes());
		}
		
		if (e instanceof ReportBase) {
			Cell aCell = new Cell(e.context, e.getAttributes());
			aCell.sql = ((ReportBase)e).sql;
			aCell.connection = ((ReportBase)e).connName;
			aCell.rowCount = ((ReportBase)e).rowCount;
			aCell.text = ((ReportBase)e).text;
			aCell.children = e.children;
			aCell.gridRow = selectionStart.y;
			aCell.gridCol = selectionStart.x;
			e = aCell;
		}
		
		// The copied grid position and spans keep the target's merge and owner links valid after
		// assignFrom.
		if (e instanceof Cell) {
			Cell tempCell = cells[selectionStart.y][selectionStart.x];
			
			e.x = 0;
			e.y = 0;
			e.width = tempCell.width;
			e.height = tempCell.height;
			e.gridCol = tempCell.gridCol;
			e.colSpan = tempCell.colSpan;
			e.gridRow = tempCell.gridRow;
			e.rowSpan = tempCell.rowSpan;
		}
		cells[selectionStart.y][selectionStart.x].assignFrom(e);
	}

	/**
	 * Returns (0,0) for every position and axis.
	 */
	public Point locateCell(DocCanvas.Position2 closest, int aAxis) {
		return new Point(0, 0);
	}

	/**
	 * Accepts the drop as a copy and inserts it through dropTransferable at the origin. When the
	 * xdataFlavor is among the flavors, completion is signalled before insertion; otherwise after
	 * it.
	 */
	public void drop(DropTargetDropEvent aE) {
		dropHighlight = false;
		aE.acceptDrop(DnDConstants.ACTION_COPY);
		DataFlavor[] flavors = aE.getTransferable().getTransferDataFlavors();
		boolean tail = false;
		Transferable tr = aE.getTransferable();
		// Flavors are compared by reference with the shared xdataFlavor instance.
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i] == DataFlavors.xdataFlavor) {
				aE.getDropTargetContext().dropComplete(true);
				tail = true;
			}
		}
		this.dropTransferable(tr, new Point(0, 0));
		if (!tail) {
			aE.getDropTargetContext().dropComplete(true);
		}
		rubberBand.setActive(false);
		repaint();
	}
	
	/**
	 * Requires an open edit: the edit is committed, the selection retyped and the editor reopened
	 * on the same cell. It returns null.
	 */
	public ResizableElement replaceItemWithType(ResizableElement aItem, String aType) {
		Cell oldEditingCell = this.editingCell;
		stopEditing();
		setItemType(aType);
		startEditing(oldEditingCell);
		return null;
	}
	
	/**
	 * A "textfield:" prefix is split off and its suffix is used as the input type. The matching
	 * index in TYPE_NAMES picks the element class; an unmatched index falls back to Box.
	 */
	public void setItemType(String aType) {
		Box oldModel = null;
		String typeAttr = null;
		// Input-type suffix such as "textfield:x" keeps "x" and matches on "textfield".
		if (aType.startsWith("textfield:")) {
			typeAttr = aType.substring("textfield:".length());
			aType = "textfield";
		}
		for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
			for (int q = selectionStart.x; q <= selectionEnd.x; q++) {
				
				oldModel = cells[i][q].getInnerElement();
				Box copy = null;
				HashMap options = oldModel.getAttributes();
				// Type names absent from TYPE_NAMES leave the cell unchanged.
				for (int j = 0; j < TYPE_NAMES.length; j++) {
					if (TYPE_NAMES[j].equals(aType)) {
						if (j == 0) {
							copy = new BoxElement(this.getDefaultDocument(), options);
						} else if (j == 2) {
							copy = new LineElement(this.getDefaultDocument(), options);
						} else if (j == 3) {
							// Note cells take the old element's outline as a "path" attribute
							// closed with "Z".
							Shape shape = oldModel.createShape(
									(Graphics2D)this.getGraphics());
	
							copy = new Note(this.getDefaultDocument(), options);
							copy.setAttribute("path", 
									GraphicsUtil.shapeToPath(shape) + "Z");
						} else if (j == 4) {
							copy = new ParagraphElement(this.getDefaultDocument(), options);
						} else if (j == 5) {
							copy = new IfBox(this.getDefaultDocument(), options);
						} else if (j == 6) {
							copy = new ListElement(this.getDefaultDocument(), options);
						} else if (j == 7) {
							copy = new TableCellElement(this.getDefaultDocument(), options);
						} else if (j == 8) {
							copy = new ReportBase(this.getDefaultDocument(), options);
						} else if (j == 9) {
							copy = new FrameElement(this.getDefaultDocument(), options);
						} else if (j == 10) {
							copy = new SelectElement(this.getDefaultDocument(), options);
						} else if (j == 11) {
							copy = new CheckboxElement(this.getDefaultDocument(), options);
						} else if (j == 12) {
							copy = new GroupReport(this.getDefaultDocument(), options);
						} else if (j == 13) {
							copy = new Sheet(this.getDefaultDocument(), options);
							((Sheet)copy).setGridSize(1, 1);
						} else if (j == 14) {
							copy = new ImageNode(this.getDefaultDocument(), options);
							((ImageNode)copy).source = GraphicsUtil.toDataUri(
									(Image)ItemData.toImage(oldModel));
						} else if (j == 15) {
							copy = new Picture2(this.getDefaultDocument(), options);
						} else if (j == 16) {
							copy = new ExportRequest(this.getDefaultDocument(), options);
						}	else if (j == 17) {
							copy = new HeaderElement(this.getDefaultDocument(), options);
						} else if (j == 18) {
							copy = new SvgElement(this.getDefaultDocument(), options);
							((SvgElement)copy).xml = DocXml.toXmlDocument(oldModel).
										asXML();
						} else if (j == 19) {
							copy = new TextBoxElement(this.getDefaultDocument(), options);
						} else if (j == 20) {
							// A non-input element's text becomes the value; without a type suffix,
							// elements taller than 48 become "textarea".
							copy = new TextAreaElement(this.getDefaultDocument(), options);
							if (!(oldModel instanceof TextAreaElement)) {
								((TextAreaElement)copy).value = oldModel.toString();
							}
							if (typeAttr == null) {
								if (oldModel.height > 48) {
									((TextAreaElement)copy).type = "textarea";
								}
							} else {
								((TextAreaElement)copy).type = typeAttr;
							}
						} else if (j == 21) {
							copy = new Cell(this.getDefaultDocument(), options);
						} else if (j == 22) {
							// Barcode type is "QRCode" when the zxing library is present, else
							// "Code128".
							copy = new Hidden(this.getDefaultDocument(), options);
							copy.setAttribute("type", Reflect.hasLibrary("zxing") ? "QRCode"
									: "Code128");
						} else if (j == 23) {
							copy = new LookupTable(this.getDefaultDocument(), options);
						} else if (j == 24) {
							copy = new SwitchElement(this.getDefaultDocument(), options);
						} else if (j == 25) {
							copy = new ShapeRenderer(this.getDefaultDocument(), options);
						} else {
							copy = new Box(this.getDefaultDocument(), options);
						}
						// Children move to the new element except for input items and SVG
						// elements, which keep the content they were built with.
						if (!(copy instanceof TextAreaElement) && 
								!(copy instanceof SvgElement)) {
							copy.children.addAll(oldModel.children);
						}
						cells[i][q].assignFrom(copy);
						break;
					}
				}
			}
		}
		// The first selected cell's new inner element is shown in the property panel.
		if (this.hasActiveSelection()) {
			app.propertyPanel.bindElement(cells[selectionStart.y][selectionStart.x].getInnerElement());
		}
		app.refreshCurrentDocument();
		repaint();
	}

	/**
	 * Keeps the arrays in step with the component size. Without aForce, a pure width change goes
	 * to the last column when x stays (right edge moved) or the first column when x moves, and the
	 * same for height; 300 to 320 with x fixed widens the last column by 20. Internal callers pass
	 * aForce because they set the arrays themselves.
	 */
	private void setBounds(int aX, int aY, int aWidth, int aHeight, boolean aForce) {
		int oldWidth = getWidth();
		int oldHeight = getHeight();
		int oldX = getX();
		int oldY = getY();
		super.setBounds(aX, aY, aWidth, aHeight);
		// Before loadModel fills them, colWidths is null and only the component bounds change.
		if (colWidths != null) {
			if (!aForce) {
				if (oldWidth != getWidth() &&
						oldHeight == getHeight()) {
					int widthDelta = oldWidth-getWidth();
					if (aX == oldX) {
						colWidths[colWidths.length-1] -= widthDelta;
					} else {
						colWidths[0] -= widthDelta;
					}
				} else if (oldHeight != getHeight() &&
						oldWidth == getWidth()) {
					int heightDelta = oldHeight-getHeight();
					if (aY == oldY) {
						rowHeights[rowHeights.length-1] -= heightDelta;
					} else {
						rowHeights[0] -= heightDelta;
					}
				}
			}
			// Any actual size change rescales the arrays and repositions the cells.
			if (oldWidth != getWidth() || oldHeight != getHeight()) {
				layoutCells();
			}
		}
		// Compares against the requested size; an embedded table makes its parent reflow rows
		// before the repaint.
		if (oldWidth != aWidth || oldHeight != aHeight) {
			if (getParent() instanceof DocCanvas && isEmbedded()) {
				((DocCanvas)getParent()).layoutRows();
			}
			if (getParent() != null) {
				getParent().repaint();
			}
		}
	}
	
	/**
	 * External resizes are unforced, so the outer row or column absorbs the change.
	 */
	public void setBounds(int aX, int aY, int aWidth, int aHeight) {
		setBounds(aX, aY, aWidth, aHeight, false);
	}

	/**
	 * Clamps each size to at least one margin and scales rows in proportion to sum to the value
	 * held in width (from getHeight() less margins, padding and border) and columns to sum to the
	 * value held in height (from getWidth()). It clamps again, adds the rounding remainder to the
	 * last row and column, and repositions cells.
	 */
	private void layoutCells() {
		int width = this.getHeight()-app.getPageHeightPx()*2-this.model.padding*2-
				(int)model.borderWidth*2;
		int height = this.getWidth()-app.getPageHeightPx()*2-this.model.padding*2-
				(int)model.borderWidth*2;
        int sumUnitWidth = 0;
        int sumUnitHeight = 0;
        
		for (int i = 0; i < colWidths.length; i++) {
			if (colWidths[i] < app.getPageHeightPx()) {
				colWidths[i] = app.getPageHeightPx();
			}
			sumUnitWidth += colWidths[i];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < app.getPageHeightPx()) {
				rowHeights[i] = app.getPageHeightPx();
			}
			sumUnitHeight += rowHeights[i];
		}
		// With rows {20, 30} and 101 to fill, the rows become 40 and 60, and the last one then
		// takes the missing 1 to reach 61.
		for (int i = 0; i < rowHeights.length; i++) {
			this.rowHeights[i] = (int)((double)rowHeights[i] / sumUnitHeight*width);
		}
		for (int i = 0; i < colWidths.length; i++) {
			this.colWidths[i] = (int)((double)colWidths[i] / sumUnitWidth*height);
		}
		sumUnitWidth = 0;
		sumUnitHeight = 0;
		for (int i = 0; i < colWidths.length; i++) {
			if (colWidths[i] < app.getPageHeightPx()) {
				colWidths[i] = app.getPageHeightPx();
			}
			sumUnitWidth += colWidths[i];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < app.getPageHeightPx()) {
				rowHeights[i] = app.getPageHeightPx();
			}
			sumUnitHeight += rowHeights[i];
		}
		// 把取整余数补到最后一行和最后一列
		rowHeights[rowHeights.length-1] += width - sumUnitHeight;
		if (rowHeights[rowHeights.length-1] < app.getPageHeightPx()) {
			rowHeights[rowHeights.length-1] = app.getPageHeightPx();
		}
		// Width remainder goes to the last column; it can be negative after clamping and is
		// limited to one margin.
		colWidths[colWidths.length-1] += height - sumUnitWidth;
		if (colWidths[colWidths.length-1] < app.getPageHeightPx()) {
			colWidths[colWidths.length-1] = app.getPageHeightPx();
		}

		refreshCellPositions();
	}

	/**
	 * Gives every selected column the integer average of their widths, so a remainder is lost (60
	 * and 61 become 60 each) and the table size is unchanged; aAllPages does not enter the
	 * computation.
	 */
	public void equalizeColumnWidths(boolean aAllPages) {
		int totalUnitWidth = 0;
		for (int i = selectionStart.x; i <= selectionEnd.x; i++) {
			totalUnitWidth += colWidths[i];
		}
		// Divides by the number of selected columns, one more than the index difference.
		int newColWidth = totalUnitWidth/(selectionEnd.x-selectionStart.x+1);
		for (int i = selectionStart.x; i <= selectionEnd.x; i++) {
			colWidths[i] = newColWidth;
		}
		refreshCellPositions();
		repaint();
	}

	/**
	 * Row counterpart of equalizeColumnWidths, averaging the selected rows.
	 */
	public void equalizeRowHeights(boolean aAllPages) {
		int totalUnitHeight = 0;
		for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
			totalUnitHeight += rowHeights[i];
		}
		int newRowHeight = totalUnitHeight/(selectionEnd.y-selectionStart.y+1);
		for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
			rowHeights[i] = newRowHeight;
		}
		refreshCellPositions();
		repaint();
	}

	/**
	 * A document whose only content is one section holding exactly one Sheet is pasted as a grid;
	 * anything else is wrapped in a Box of its sections and body elements, copied and placed
	 * through addItemAtCaret.
	 */
	protected void insertDocument(DocData aDocument, Point aToPoint) {
		if (aDocument.bodyElements.size() == 0 &&
				aDocument.sections.size() == 1 &&
				((Group)aDocument.sections.get(0)).children.size() == 1 &&
				((Group)aDocument.sections.get(0)).children.get(0) instanceof Sheet) {
			pasteTable((TableCanvas)ResizableElement.createFor(app,
					(Sheet)((Group)aDocument.sections.get(0)).children.get(0)));
		} else {
			// Sections come before body elements in the wrapper.
			Box aForm = new Box(aDocument);
			aForm.children.addAll(aDocument.sections);
			aForm.children.addAll(aDocument.bodyElements);
			this.addItemAtCaret(new ResizableElement(app, (Box)
					(ElementFactory.copyElement(getDefaultDocument(), aForm))), aToPoint);
		}
	}

	/**
	 * Sets the text of the selection's top-left cell only when a selection is active.
	 */
	public void setPlainText(String text) {
		if (hasActiveSelection()) {
			Box.setText(cells[selectionStart.y][selectionStart.x], text);
			repaint();

		}		
	}

	/**
	 * Returns the top-left selected cell's text, or an empty string without a selection.
	 */
	public String getPlainText() {
		if (hasActiveSelection()) {
			return cells[selectionStart.y][selectionStart.x].toString();
		} else {
			return "";
		}
	}
}
