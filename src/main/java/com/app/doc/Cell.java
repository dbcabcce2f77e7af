/*
 * Models a report cell that is either a plain cell with its own attributes and optional SQL
 * source, or a wrapper around another Box whose bounds, attributes and painting it delegates while
 * copying grid position and spans into it. fillData must run first: it fills cells for each layout
 * slot, with one expanded Cell per query record when sql is set, or a single expanded element
 * otherwise. layoutRows and layoutColumns then assign grid positions and spans, and the count and
 * size methods read them back. selectRow and selectColumn set rowIndex, colIndex and subRow, which
 * resolveValue and getSpecialValue read to find the current record. collectInto hands the expanded
 * cells to the sheet.
 */
package com.app.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 报表的单元格
 */
public class Cell extends Box {
	/**
	 * When non-null, sizing, attributes, painting and expansion go to this element; null means the
	 * cell is its own content.
	 */
	private Box wrapped = null; // 被包装的元素

	/**
	 * When above 0, fitRowSet trims or pads every query result to exactly this many records; 0
	 * keeps results as queried.
	 */
	public int rowCount; // source.rows
	public String sql; // source.sql
	public String connection; // source.connection

	/**
	 * 1 means records expand horizontally and 0 vertically; it only changes layout when sql is
	 * non-empty, and it stays 0 unless loaded.
	 */
	public int direction; // source.direction
	/**
	 * With sql set, each entry is an ArrayList of Cells, one per record; otherwise each entry is
	 * what expand returned for that slot.
	 */
	public Object[][] cells; // cells[row][i] = Box[]/Cell[] or Box/Cell

	/**
	 * Record index within rowSets[rowIndex][colIndex]; "i" reports it as subRow + 1.
	 */
	public int subRow = 0; // 行集子记录编号,0-base
	/**
	 * Allocated only when sql is non-empty; getRowSet queries afresh when the lookup here fails.
	 */
	public RowSet[][] rowSets; // 本单元格对应的行集

	/**
	 * rowIndex and colIndex name the layout slot whose row set and expanded cells are current;
	 * fillData and the select methods set them.
	 */
	public int rowIndex = 0; // 当前行
	public int colIndex = 0; // 当前列

	public boolean selected; // running state
	public Cell owner; // running state

	/**
	 * The "$innerRect$" key is written by saveAttributes for wrapping cells, so a map saved from
	 * one rebuilds the wrapper around a deep copy of its element; if the copy fails the trace is
	 * printed and the cell stays unwrapped.
	 */
	public Cell(DocData context, HashMap attributes) {
		super(context, attributes);
		// 已经包装了数据层的元素
		if (attributes.containsKey("$innerRect$")) {
			try {
				this.assignFrom((Box) ContainerNode.deepCopy(context,
						(Box) attributes.get("$innerRect$")));
			} catch (HgException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A wrapping cell takes its width and height from the wrapped element after that element
	 * refreshes.
	 */
	public void refreshBounds() {
		if (this.wrapped == null) {
			super.refreshBounds();
		} else {
			this.wrapped.refreshBounds();
			this.width = this.wrapped.width;
			this.height = this.wrapped.height;
		}
	}

	public Cell(DocData context) {
		super(context);
	}

	/**
	 * A Cell argument yields a cell with its attributes and the same child objects; any other Box
	 * becomes the wrapped element, and its type, grid position, spans and size are copied onto
	 * this cell.
	 */
	public Cell(Box wrapped) {
		super(wrapped.context);
		if (wrapped instanceof Cell) {
			this.loadAttributes(wrapped.saveAttributes());
			this.children.addAll(wrapped.children);
		} else {
			this.wrapped = wrapped;
			// 装饰属性复制
			this.elementType = wrapped.elementType;
			this.gridRow = wrapped.gridRow;
			this.rowSpan = wrapped.rowSpan;
			this.gridCol = wrapped.gridCol;
			this.colSpan = wrapped.colSpan;
			this.width = wrapped.width;
			this.height = wrapped.height;
		}
	}

	/**
	 * Wrapping moves the element to 0,0 inside the cell and gives it the cell's size, grid
	 * position and spans; assigning a Cell drops any wrapped element and copies attributes and
	 * children instead. Passing this cell itself changes nothing.
	 */
	public void assignFrom(Box wrapped) {
		if (wrapped != this) {
			if (wrapped instanceof Cell) {
				this.elementType = "cell";
				this.wrapped = null;
				this.loadAttributes(wrapped.saveAttributes());
				this.children.clear();
				this.children.addAll(wrapped.children);
			} else {
				this.elementType = wrapped.elementType;
				this.wrapped = wrapped;
				this.children.clear();// 一般情况下包装型元素无子节点
				wrapped.x = 0;
				wrapped.y = 0;
				wrapped.width = width;
				wrapped.height = height;
				// 装饰属性复制
				wrapped.gridCol = this.gridCol;
				wrapped.colSpan = colSpan;
				wrapped.gridRow = gridRow;
				wrapped.rowSpan = rowSpan;
			}
		}
	}

	/**
	 * Grid position and spans are pushed into the wrapped element before it is returned, so
	 * callers see the cell's current placement.
	 */
	public Box getInnerElement() {
		if (this.wrapped == null) {
			return this;
		} else {
			// 装饰属性复制
			this.wrapped.gridCol = this.gridCol;
			this.wrapped.gridRow = this.gridRow;
			this.wrapped.colSpan = colSpan;
			this.wrapped.rowSpan = this.rowSpan;

			return this.wrapped;
		}
	}

	/**
	 * Unlike assignFrom, the wrapped element gets the same x and y as the cell, not 0,0.
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		if (this.wrapped != null) {
			// 装饰属性复制
			this.wrapped.x = x;
			this.wrapped.y = y;
			this.wrapped.width = width;
			this.wrapped.height = height;
		}
	}

	/**
	 * Spans start at 1 and sql empty, so a new cell is a single static cell until attributes
	 * supply a query.
	 */
	protected void initDefaults() {
		super.initDefaults();
		this.elementType = "cell";

		rowSpan = 1;
		colSpan = 1;

		this.sql = "";
		this.connection = "";
		this.rowCount = 0;
	}

	/**
	 * A wrapping cell hands all attributes to its element. The direction is changed only when the
	 * key is present, and any value other than "h" means vertical.
	 */
	public void loadAttributes(HashMap attrs) {
		if (this.wrapped == null) {
			super.loadAttributes(attrs);
			this.connection = MapUtil.getString(attrs, "conn", this.connection);
			this.sql = MapUtil.getString(attrs, "sql", this.sql);
			this.rowCount = MapUtil.getInt(attrs, "rowCount", this.rowCount);
			if (attrs.containsKey("direction")) {
				if (MapUtil.getString(attrs, "direction", "h").equals("h"))
					this.direction = 1;// horizontal left-right
				else
					this.direction = 0; // vertical top-bottom
			}
		} else {
			this.wrapped.loadAttributes(attrs);
		}
	}

	/**
	 * For a wrapping cell the map holds the element's attributes plus the element object under
	 * "$innerRect$", the key the map constructor reads to rebuild the wrapper. A direction other
	 * than 0 or 1 is saved as an empty string.
	 */
	public HashMap saveAttributes() {
		HashMap attrs = null;
		if (this.wrapped == null) {
			attrs = super.saveAttributes();
			attrs.put("conn", this.connection);
			attrs.put("sql", this.sql);
			attrs.put("rowCount", String.valueOf(this.rowCount));

			String s = "";
			if (this.direction == 1)
				s = "h";
			else if (this.direction == 0)
				s = "v";
			attrs.put("direction", s);
		} else {
			// 装饰属性复制
			this.wrapped.gridRow = this.gridRow;
			this.wrapped.rowSpan = this.rowSpan;
			this.wrapped.gridCol = this.gridCol;
			this.wrapped.colSpan = colSpan;

			attrs = this.wrapped.saveAttributes();
			attrs.put("$innerRect$", this.wrapped);
		}
		return attrs;
	}

	/**
	 * Only gridRow and gridCol are pushed into the wrapped element before it is copied; if the
	 * deep copy throws, the element's own clone is wrapped instead.
	 */
	public Object clone() {
		if (this.wrapped != null) {
			this.wrapped.gridRow = this.gridRow;
			this.wrapped.gridCol = this.gridCol;
			try {
				return new Cell(
						(Box) ContainerNode.deepCopy(this.wrapped.context,
								this.wrapped));
			} catch (HgException ex) {
				return new Cell((Box) this.wrapped.clone());
			}
		} else {
			return new Cell(this.context, this.saveAttributes());
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 计算出布局列数
	 */
	public int countColumns() {
		// Horizontal with sql: each layout column adds the largest record count among its rows, so
		// a column whose rows hold 3 and 2 records adds 3. Otherwise it is the layout column
		// count, or 1 when cells has no rows.
		int itemCount = 0;
		if (this.sql.length() > 0 && this.direction == 1) {
			for (int col = 0; col < this.cells[0].length; col++) {
				// col(列)对应的行数
				int rowSum = 0;
				for (int row = 0; row < this.cells.length; row++) {
					if (((ArrayList) this.cells[row][col]).size() > rowSum)
						rowSum = ((ArrayList) this.cells[row][col]).size();
				}
				itemCount += rowSum;//行集个数
			}
			return itemCount;
		} else {
			if (this.cells.length > 0)
				itemCount = this.cells[0].length;
			else
				itemCount = 1;
			return itemCount;
		}
	}

	/**
	 * Vertical with sql: each layout row adds the largest record count among its columns;
	 * otherwise it is the number of layout rows.
	 */
	public int countRows() {
		int itemCount = 0;
		if (this.sql.length() > 0 && this.direction == 0) {
			for (int row = 0; row < this.cells.length; row++) {
				// row(行)对应的列数
				int colSum = 0;
				for (int col = 0; col < this.cells[row].length; col++) {
					if (((ArrayList) this.cells[row][col]).size() > colSum)
						colSum = ((ArrayList) this.cells[row][col]).size();
				}
				itemCount += colSum;
			}
			return itemCount;
		} else {
			itemCount = this.cells.length;
			return itemCount;
		}
	}

	/**
	 * Vertical with sql: the rowSpans of the column holding the most records are summed, so spans
	 * 1, 2 and 1 give 4. Otherwise the rowSpan of the row's first cell, or 0 when its first record
	 * list is empty.
	 */
	public int getRowHeight(int row) {
		int rowHeight = 0;
		if (this.sql.length() > 0 && this.direction == 0) {
			// 找出平铺时最高的
			int index = 0;
			for (int col = 0; col < cells[row].length; col++) {
				if (((ArrayList) this.cells[row][col]).size() > ((ArrayList) this.cells[row][index]).size())
					index = col;
			}

			ArrayList arrayList = (ArrayList) this.cells[row][index]; // Cell[]
			for (int i = 0; i < arrayList.size(); i++)
				rowHeight += ((Cell) arrayList.get(i)).rowSpan; // row-height

			return rowHeight;
		} else {
			if (this.cells[row][0] instanceof Box) {
				rowHeight = ((Cell) this.cells[row][0]).rowSpan; // 第0个单元格的行高
			} else if (((ArrayList) this.cells[row][0]).size() > 0) {
				rowHeight = ((Cell) ((ArrayList) this.cells[row][0]).get(0)).rowSpan;
			}
			return rowHeight;
		}
	}

	/**
	 * Returns the gridRow of the row's first cell, or of the first record in its list; an empty
	 * list gives 0.
	 */
	public int getRowTop(int row) {
		int rowTop = 0; // row-top
		if (this.cells[row][0] instanceof Cell) {
			rowTop = ((Cell) this.cells[row][0]).gridRow;
		} else {
			ArrayList arrayList = (ArrayList) this.cells[row][0];
			// 若此arrayList为空则rowTop=0
			if (arrayList.size() > 0)
				rowTop = ((Cell) arrayList.get(0)).gridRow;
		}
		return rowTop;
	}

	/**
	 * Horizontal with sql: the colSpans of the row holding the most records in this column are
	 * summed. Otherwise the colSpan of the column's first cell in row 0, or 0 for an empty list.
	 */
	public int getColumnWidth(int col) {
		int colWidth = 0;
		if (this.sql.length() > 0 && this.direction == 1) {
			// 找出平铺时最宽的
			int index = 0;
			for (int row = 0; row < this.cells.length; row++) {
				if (((ArrayList) this.cells[row][col]).size() > ((ArrayList) this.cells[index][col]).size())
					index = row;
			}

			ArrayList arrayList = (ArrayList) this.cells[index][col]; // Cell[]
			for (int i = 0; i < arrayList.size(); i++)
				colWidth += ((Cell) arrayList.get(i)).colSpan;// column-width

			return colWidth;
		} else {
			if (this.cells[0][col] instanceof Box) {
				colWidth = ((Cell) this.cells[0][col]).colSpan; // 第0行的列宽
			} else if (((ArrayList) this.cells[0][col]).size() > 0) {
				colWidth = ((Cell) ((ArrayList) this.cells[0][col]).get(0)).colSpan; // 第0行的列宽
			}
			return colWidth;
		}
	}

	/**
	 * Returns the gridCol of the column's first cell in row 0, or of its first record; an empty
	 * list gives 0.
	 */
	public int getColumnLeft(int col) {
		int columnLeft = 0;
		if (this.cells[0][col] instanceof Cell) {
			columnLeft = ((Cell) this.cells[0][col]).gridCol;
		} else if (((ArrayList) this.cells[0][col]).size() > 0) {
			columnLeft = ((Cell) ((ArrayList) this.cells[0][col]).get(0)).gridCol;
		}
		return columnLeft;
	}

	/**
	 * 关联数据层,主要将元素转换为布局对象,行列数,以及行集
	 */
	public void fillData(SqlConnection con, int rows, int cols, Cell[][] cells,
			Sheet sheet) throws HgException {
		// Each slot is filled in row-major order, with sheet.placeRow and placeColumn called for
		// it before expansion.
		this.cells = new Object[rows][cols]; // cells[rows][cols] = Box/Cell or
												// Box[]/Cell[]
		if (this.sql.length() > 0) {
			this.rowSets = new RowSet[rows][cols];
		}

		for (int row = 0; row < rows; row++) {
			sheet.placeRow(cells, gridRow, gridCol - 1, row);
			// rowIndex and colIndex are set before expand, so values resolved during expansion
			// read this slot's row set.
			this.rowIndex = row;
			for (int col = 0; col < cols; col++) {
				this.colIndex = col;

				sheet.placeColumn(cells, gridRow - 1, gridCol, col);

				// The query runs again for every slot, so a 2x3 layout issues six queries.
				if (this.sql.length() > 0) {
					// 自动根据行集动态的扩展表格
					this.rowSets[row][col] = fitRowSet(this.context.queryRows(
							con, this.connection, this.sql));

					// A row set whose only field is "$XPATH" holds node paths; each record's path
					// is pushed onto context.xpathStack while that record expands and popped right
					// after, so nested lookups see the current node.
					boolean isXPathRows = (this.rowSets[row][col].fieldSize() == 1 && this.rowSets[row][col]
							.fieldAt(0).name.equals("$XPATH"));

					ArrayList cellList = new ArrayList();
					for (int ii = 0; ii < this.rowSets[row][col].size(); ii++) {
						if (isXPathRows)
							this.context.xpathStack.add(this.rowSets[row][col]
									.getCellValue(ii, 0));

						// subRow is set before expand so resolveValue reads record ii.
						this.subRow = ii;
						Cell cell = (Cell) this.expand(con);
						cellList.add(cell);

						if (isXPathRows)
							this.context.xpathStack.remove(this.context.xpathStack
									.size() - 1);
					}
					this.cells[row][col] = cellList;
				} else
					this.cells[row][col] = this.expand(con);
			}
		}
	}

	/**
	 * 构造粒度为单元格级的元素
	 * 
	 * @see Box#build
	 */
	public ContainerNode expand(SqlConnection con) throws HgException {
		// 若非包装元素则使用基类的基本数据层
		if (this.wrapped == null) {
			// The copy's sql is cleared so the expanded cell is handled as a single static cell
			// and not expanded by record again.
			Cell cell = (Cell) super.expand(con); // Box
			cell.sql = ""; // 去掉此单元格的行集
			return cell;
		} else {
			// A wrapped SwitchElement is expanded twice, so the second expansion works on the
			// result of the first; a non-Box result becomes null.
			Box theSheetCell = (Box) this.wrapped.expand(con);// buildCellData

			// 包装元素扩展区域处理
			if (this.wrapped instanceof SwitchElement && (theSheetCell != null)) { // buildCellData
				ContainerNode re = theSheetCell.expand(con);
				theSheetCell = (re != null && re instanceof Box) ? (Box) re
						: null;
			}

			// 针对元素的不同自动调节
			if (theSheetCell != null) { // build
				// Because && binds tighter than ||, the middle branch applies to an ExportRequest
				// whose tarType is "gshape" or a TextBoxElement whose shapeType is "gshape". A
				// SwitchElement result is replaced by the first child of this cell's parent, which
				// is cast to SwitchElement.
				if (this.context.caching
						&& theSheetCell instanceof TextAreaElement) {
					theSheetCell = (Box) TextAreaElement.createComponent(
							this.context, (TextAreaElement) theSheetCell, true);
				} else if (this.wrapped instanceof ExportRequest
						&& ((ExportRequest) this.wrapped).tarType
								.equals("gshape")
						|| this.wrapped instanceof TextBoxElement
						&& ((TextBoxElement) this.wrapped).shapeType
								.equals("gshape")) {
					theSheetCell = this.renderAutoSize(theSheetCell);
				} else if (theSheetCell instanceof LookupTable) { // buildCellData
					((LookupTable) theSheetCell).translateItems();
				} else if (theSheetCell instanceof SwitchElement) { // build
					SwitchElement testForm = (SwitchElement) this.parent;
					// 使用父元素的第一个子元素
					if (testForm.children.size() > 0
							&& testForm.children.get(0) instanceof Box)
						theSheetCell = (Box) testForm.children.get(0);
				}

				// A null expansion produces an empty cell built from this cell's attributes, with
				// the context returned by DocContext.getExtraDataOf for the connection.
				return new Cell(theSheetCell);
			} else {
				// 构造空Cell
				return new Cell(DocContext.getExtraDataOf(con), this
						.saveAttributes());
			}
		}
	}

	/**
	 * 清除布局缓存
	 */
	public void resetLayoutCache() {
		// Clears the cache on the wrapped element when there is one, since that is the element
		// laid out.
		this.getInnerElement().layoutCache = null;
	}

	/**
	 * For a wrapping cell the saved map includes "$innerRect$", so the copy deep-copies the
	 * wrapped element.
	 */
	protected ContainerNode createCopy(DocData context) {
		return new Cell(context, this.saveAttributes());
	}

	/**
	 * Returns one height per layout row in grid units and sets gridRow and rowSpan on every
	 * expanded cell, starting at y.
	 */
	public int[] layoutRows(int[] childRowHeights, int y) {
		int top = y;
		int[] rowHeights = new int[this.cells.length];
		// Vertical with sql: a layout row's record count is the largest list size in it. With
		// childRowHeights, entries from offset ri0 are used in order: lists of 2 and 3 records
		// with heights 1, 2, 1 from ri0 = 0 give spans 1, 2 and 1 stacked from top, a row height
		// of 4, and ri0 then becomes 3.
		if (this.sql.length() > 0 && this.direction == 0) {
			// ri表示rowIndex,ri0表示rowItemStartIndex
			int ri0 = 0;
			int ri = 0;

			// row表示行位置, row-loop
			for (int row = 0; row < this.cells.length; row++) {
				// reset-start: row-height/row-top
				rowHeights[row] = 0;

				for (int col = 0; col < this.cells[row].length; col++) {
					// find the height of this row
					if (((ArrayList) this.cells[row][col]).size() > rowHeights[row])
						rowHeights[row] = ((ArrayList) this.cells[row][col])
								.size();
				}

				// column-loop
				if (childRowHeights != null) {
					for (int col = 0; col < this.cells[row].length; col++) {
						ri = ri0;
						ArrayList arrayList = (ArrayList) this.cells[row][col];
						for (int i = 0; i < arrayList.size(); i++, ri++) {
							// Records beyond the end of childRowHeights keep their rowSpan but are
							// still stacked.
							if (ri < childRowHeights.length) // reset row height
								((Cell) arrayList.get(i)).rowSpan = childRowHeights[ri];

							// reset row top
							if (i == 0)
								((Cell) arrayList.get(i)).gridRow = top;
							else
								((Cell) arrayList.get(i)).gridRow = ((Cell) arrayList
										.get(i - 1)).gridRow
										+ ((Cell) arrayList.get(i - 1)).rowSpan;
						}
					}

					// The record count is swapped for the sum of the matching child heights,
					// clipped at the array's end.
					int childSum = rowHeights[row];
					rowHeights[row] = 0;
					for (int i = 0; i < childSum && (ri0 + i) < childRowHeights.length; i++)
						rowHeights[row] += childRowHeights[ri0 + i];

					ri0 += childSum; // 行开始位置移动,这是整个这一行的高度相加
				} else {
					// column-loop
					for (int col = 0; col < this.cells[row].length; col++) {
						ArrayList arrayList = (ArrayList) this.cells[row][col];
						for (int i = 0; i < arrayList.size(); i++) {
							((Cell) arrayList.get(i)).rowSpan = 1;
							((Cell) arrayList.get(i)).gridRow = top + i;
						}
					}
				}
				top += rowHeights[row];
			}
			return rowHeights;
		} else {
			// Every slot in a row gets the same height and top, and all records in one list share
			// that top; childRowHeights needs an entry per layout row.
			for (int row = 0; row < this.cells.length; row++) {
				// column-loop
				for (int col = 0; col < this.cells[row].length; col++) {
					if (childRowHeights != null) {
						rowHeights[row] = childRowHeights[row];
					} else {
						// default row span
						rowHeights[row] = 1;
					}

					if (!(this.cells[row][col] instanceof Cell)) {
						ArrayList arrayList = (ArrayList) this.cells[row][col];
						for (int i = 0; i < arrayList.size(); i++) {
							((Cell) arrayList.get(i)).rowSpan = rowHeights[row];
							((Cell) arrayList.get(i)).gridRow = top;
						}
					} else {
						((Cell) this.cells[row][col]).rowSpan = rowHeights[row];
						((Cell) this.cells[row][col]).gridRow = top;
					}
				}
				top += rowHeights[row];
			}
			return rowHeights;
		}
	}

	/**
	 * Mirrors layoutRows for columns: returns one width per layout column and sets gridCol and
	 * colSpan from x. An empty cells array gives an empty result.
	 */
	public int[] layoutColumns(int[] childColumnWidths, int x) {
		if (this.cells.length == 0)
			return new int[0];
		int left = x;

		int cols = this.cells[0].length;
		int[] columnWidths = new int[cols];
		int ci0 = 0;
		int ci = 0;
		if (this.sql.length() > 0 && this.direction == 1) {
			// column-loop
			for (int col = 0; col < cols; col++) {
				columnWidths[col] = 0;
				for (int row = 0; row < this.cells.length; row++) {
					// Fill column width
					if (((ArrayList) this.cells[row][col]).size() > columnWidths[col])
						columnWidths[col] = ((ArrayList) this.cells[row][col])
								.size();
				}

				// row-loop
				if (childColumnWidths != null) {
					// Same offset scheme as layoutRows: widths from ci0 go to records in order,
					// each gridCol following the previous one's gridCol plus colSpan.
					for (int row = 0; row < this.cells.length; row++) {
						ci = ci0;
						ArrayList arrayList = (ArrayList) this.cells[row][col];
						for (int i = 0; i < arrayList.size(); i++, ci++) {
							if (ci < childColumnWidths.length) // reset column
								// width
								((Cell) arrayList.get(i)).colSpan = childColumnWidths[ci];

							// reset column-left
							if (i == 0)
								((Cell) arrayList.get(i)).gridCol = left;
							else
								((Cell) arrayList.get(i)).gridCol = ((Cell) arrayList
										.get(i - 1)).gridCol
										+ ((Cell) arrayList.get(i - 1)).colSpan;
						}
					}

					int childSum = columnWidths[col];
					columnWidths[col] = 0;
					for (int i = 0; i < childSum
							&& (ci0 + i) < childColumnWidths.length; i++)
						columnWidths[col] += childColumnWidths[ci0 + i];
					ci0 += childSum; // 列开始位置移动,这是整个这一列的宽度相加
				} else {
					// vertical-loop
					for (int row = 0; row < this.cells.length; row++) {
						// Fill row span
						ArrayList arrayList = (ArrayList) this.cells[row][col];
						for (int i = 0; i < arrayList.size(); i++) {
							((Cell) arrayList.get(i)).colSpan = 1;
							((Cell) arrayList.get(i)).gridCol = left + i;
						}
					}
				}
				left += columnWidths[col];
			}
			return columnWidths;
		} else {
			// Unlike the row version, a column beyond the end of childColumnWidths falls back to
			// width 1.
			for (int col = 0; col < cols; col++) {
				for (int row = 0; row < this.cells.length; row++) {
					// Fill data/child column width
					if (childColumnWidths != null && col < childColumnWidths.length) {
						columnWidths[col] = childColumnWidths[col];
					} else {
						// default column span
						columnWidths[col] = 1;
					}

					// Fill layout data
					if (!(this.cells[row][col] instanceof Cell)) {
						ArrayList arrayList = (ArrayList) this.cells[row][col];
						for (int i = 0; i < arrayList.size(); i++) {
							((Cell) arrayList.get(i)).colSpan = columnWidths[col];
							((Cell) arrayList.get(i)).gridCol = left;
						}
					} else {
						((Cell) this.cells[row][col]).colSpan = columnWidths[col];
						((Cell) this.cells[row][col]).gridCol = left;
					}
				}
				left += columnWidths[col];
			}
			return columnWidths;
		}
	}

	/**
	 * Looks up a name in the current record rowSets[rowIndex][colIndex].get(subRow). An XPath
	 * record resolves the name against its path; a name starting with "." has the dot replaced by
	 * the record's "$XPATH" value and is read as a node path; other names are fields.
	 */
	public Object resolveValue(SqlConnection con, String buffer) {
		Object value = null;
		try {
			if (buffer != null && buffer.length() > 0) {
				Row row = this.rowSets[rowIndex][colIndex].get(this.subRow);

				boolean isXPathRow = (row.fieldSize() == 1 && row.fieldAt(0).name
						.equals("$XPATH"));

				if (isXPathRow) {
					value = this.context.getText(row.getString("$XPATH"), buffer);
				} else if (buffer.startsWith(".")) {
					buffer = row.getString("$XPATH", "") + buffer.substring(1);
					value = this.context.getNodeText(buffer, null, false);
				} else
					value = row.get(buffer);

				// A missing value falls back to "i", the 1-based record number, or "n", the record
				// count, both as Long, and otherwise to an empty string.
				if (value == null) {
					if (buffer.equalsIgnoreCase("i")) {
						value = new Long(this.subRow + 1);
					} else if (buffer.equalsIgnoreCase("n")) {
						value = new Long(
								this.rowSets[rowIndex][colIndex].size());
					} else
						value = "";
				}
			} else {
				// An empty or null name resolves the cell's own "text" special value through
				// ValueConverter.
				value = ValueConverter.toValue((String) this
						.getSpecialValue("text"));
			}
		} catch (Exception ex) {
			value = "";
		}
		return value;
	}

	public void collectInto(Sheet sheet) {
		// Only cells with no owner contribute; single cells and every record of each list go into
		// sheet.items in row-major order.
		if (this.owner == null) {
			for (int row = 0; row < this.cells.length; row++) {
				for (int col = 0; col < this.cells[row].length; col++) {
					// sheet.items <-- cells data
					if (this.cells == null)
						continue;
					else if (this.cells[row][col] instanceof Box) {
						sheet.items.add(this.cells[row][col]);
					} else {
						sheet.items.addAll(((ArrayList) this.cells[row][col]));
					}
				}
			}
		}
	}

	/**
	 * Changes source in place and returns it: with rowCount 5, eight records lose index 5 three
	 * times, and three records get two add() calls.
	 */
	private RowSet fitRowSet(RowSet source) throws HgException {
		if (this.rowCount > 0) {
			if (source.size() > this.rowCount) {
				while (source.size() > this.rowCount)
					source.remove(this.rowCount);
				return source;

			} else if (source.size() < this.rowCount) {
				while (source.size() < this.rowCount)
					source.add();
				return source;

			} else
				return source;
		} else
			return source;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	public RowSet getRowSet(SqlConnection con) throws HgException {
		// Returns the slot's stored row set; any failure, such as rowSets still null, runs and
		// fits the query instead.
		try {
			return this.rowSets[rowIndex][colIndex];
		} catch (Exception ex) {
			return this.fitRowSet(this.context.queryRows(con, this.connection,
					this.sql));
		}
	}

	/**
	 * 定位到的行,子行索引从0开始
	 */
	public int selectRow(Cell[][] layouts, int row) {
		// Vertical with sql: a flat row number is mapped to a layout row and a record in it. With
		// record counts 2 and 3, row 3 passes the first row (setRow 2), then 2 + 3 > 3 gives
		// rowIndex 1 and subRow 1. Otherwise rowIndex is the row as given and subRow 0.
		int setRow = 0;
		this.rowIndex = row;
		this.subRow = 0;

		if (this.sql.length() > 0 && this.direction == 0) {
			for (int r = 0; r < this.cells.length; r++) {
				// row(行)对应的列数,列数是包含重叠的
				int colSum = 0;
				for (int c = 0; c < this.cells[r].length; c++) {
					if (((ArrayList) this.cells[r][c]).size() > colSum)
						colSum = ((ArrayList) this.cells[r][c]).size();
				}

				if (setRow + colSum > row) {
					this.rowIndex = r;
					this.subRow = row - setRow;
					break;
				}

				setRow += colSum;
			}
		}
		return this.rowIndex;
	}

	/**
	 * Horizontal with sql: maps a flat column number to a layout column and a record in it, like
	 * selectRow; a number past the total leaves colIndex as given.
	 */
	public int selectColumn(Cell[][] layouts, int col) {
		int setCol = 0;
		this.colIndex = col;
		this.subRow = 0;

		if (this.sql.length() > 0 && this.direction == 1) {
			for (int c = 0; this.cells.length > 0 && c < this.cells[0].length; c++) {
				int rowSum = 0;
				for (int r = 0; r < this.cells.length; r++) {
					if (((ArrayList) this.cells[r][c]).size() > rowSum)
						rowSum = ((ArrayList) this.cells[r][c]).size();
				}

				if (setCol + rowSum > col) {
					this.colIndex = c;
					this.subRow = col - setCol;
					break;
				}

				setCol += rowSum;
			}
		}
		return this.colIndex;
	}

	/**
	 * Each cell is copied through createCopy, keeping single cells single and lists the same
	 * length; column count comes from row 0.
	 */
	public Object[][] copyCells() {
		if (this.cells.length > 0) {
			Object[][] tmpCells = new Object[this.cells.length][this.cells[0].length];
			for (int row = 0; row < this.cells.length; row++) {
				for (int col = 0; col < this.cells[row].length; col++) {
					if (!(this.cells[row][col] instanceof Cell)) {
						ArrayList thisCol = (ArrayList) this.cells[row][col];
						ArrayList newColp = new ArrayList();
						for (int i = 0; i < thisCol.size(); i++) {
							Cell orig = (Cell) thisCol.get(i);
							ContainerNode tmpColl = orig.createCopy(orig.context);
							newColp.add(tmpColl);
						}
						tmpCells[row][col] = newColp;
					} else {
						Cell orig = (Cell) this.cells[row][col];
						tmpCells[row][col] = (Cell) orig.createCopy(orig.context);
					}
				}
			}
			return tmpCells;
		} else
			return new Object[0][0];
	}

	/**
	 * 目前正在运行的针对单元格的间接表达式(比如:n)
	 */
	protected Object getSpecialValue(String attr) {
		// "n" gives the record count as a String ("0" on failure), while "i", "ri" and "ci" give
		// 1-based Long positions.
		if (attr.equals("n")) {
			try {
				return String.valueOf(this.rowSets[rowIndex][colIndex].size());
			} catch (Exception ex) {
				return "0";
			}
		}

		if (attr.equals("i"))
			return new Long(this.subRow + 1);

		if (attr.equals("ri"))
			return new Long(this.rowIndex + 1);

		if (attr.equals("ci"))
			return new Long(this.colIndex + 1);

		// "text" extracts text from the current expanded cell, record subRow when sql is set,
		// falling back to toString when cells is null.
		if (attr.equals("text")) {
			if (this.sql.length() > 0) {
				if (this.cells != null)
					return TextExtractor
							.extractText((Cell) ((ArrayList) this.cells[rowIndex][colIndex])
									.get(this.subRow));
			} else {
				if (this.cells != null)
					return TextExtractor
							.extractText((Cell) this.cells[rowIndex][colIndex]);
			}

			return this.toString();
		}

		// Any other name is looked up in this cell's attributes overlaid by the current expanded
		// cell's attributes, so the expanded value wins.
		HashMap map = this.saveAttributes();
		if (this.sql.length() > 0) {
			if (this.cells != null)
				map.putAll(((Cell) ((ArrayList) this.cells[rowIndex][colIndex])
						.get(this.subRow)).saveAttributes());
		} else {
			if (this.cells != null)
				map
						.putAll(((Cell) this.cells[rowIndex][colIndex])
								.saveAttributes());
		}

		return map.get(attr);
	}

	public void paintContent(Graphics2D g) {
		if (this.wrapped == null) {
			super.paintContent(g);
		} else {
			// The wrapped element is sized to the cell before it paints, so it fills the cell.
			this.wrapped.width = width;
			this.wrapped.height = height;
			this.wrapped.paintContent(g);
		}
	}

	/** Box.paint draws the cell through this: a wrapped element (an input...) is its content. */
	protected void paintContent(Graphics2D g, Shape shape) {
		if (this.wrapped == null) {
			super.paintContent(g, shape);
		} else {
			paintContent(g);
		}
	}

	/**
	 * A wrapping cell shows its element's text, which getSpecialValue also uses as its "text"
	 * fallback.
	 */
	public String toString() {
		return (this.wrapped == null ? super.toString() : wrapped.toString());
	}
}
