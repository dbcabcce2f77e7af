package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A grid table ("table2"): its children are Cells placed by gridRow/gridCol and spans; column
 * widths and row heights are comma-separated lists.
 */
public class Sheet extends Box
{
    /** e.g. "80,80,120" */
    public String columnWidths;
    /** e.g. "24,24" */
    public String rowHeights;
    /** rows repeated at the top of each page */
    public int headerRowCount;
    /** built cells of an expanded sheet */
    public ArrayList items = new ArrayList();

    public Sheet(DocData context)
    {
        super(context);
    }

    public Sheet(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "table2";
        columnWidths = "";
        rowHeights = "";
        headerRowCount = 0;
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        columnWidths = MapUtil.getString(map, "columnWidths", columnWidths);
        rowHeights = MapUtil.getString(map, "rowHeights", rowHeights);
        headerRowCount = MapUtil.getInt(map, "headerRowCount", headerRowCount);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("columnWidths", columnWidths);
        map.put("rowHeights", rowHeights);
        map.put("headerRowCount", String.valueOf(headerRowCount));
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new Sheet(newContext, getAttributes());
    }

    public static int[] parseSizes(String s)
    {
        // Null or blank text gives no sizes rather than a single 0 entry.
        if (s == null || s.trim().length() == 0)
            return new int[0];
        String[] parts = s.split(",");
        int[] sizes = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            sizes[i] = com.hg.util.ValueConverter.toInt(parts[i].trim(), 0);
        return sizes;
    }

    public static String joinSizes(int[] sizes)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sizes.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(sizes[i]);
        }
        return sb.toString();
    }

    public int[] getColumnWidths()
    {
        return parseSizes(columnWidths);
    }

    public int[] getRowHeights()
    {
        return parseSizes(rowHeights);
    }

    /**
     * Sets the grid to rows x cols, keeping the sizes there are and giving new ones the last size
     * (or 80 x 24).
     */
    public void setGridSize(int rows, int cols)
    {
        // Rows and columns are resized separately; shrinking drops the trailing sizes.
        rowHeights = joinSizes(resize(getRowHeights(), rows, 24));
        columnWidths = joinSizes(resize(getColumnWidths(), cols, 80));
    }

    /**
     * Sets up an empty grid of rows x cols, every row rowHeight and every column colWidth high
     * and wide.
     */
    public void init(int rows, int cols, int rowHeight, int colWidth)
    {
        // Zero rows or columns give an empty list, which parseSizes reads back as no sizes.
        int[] heights = new int[rows];
        int[] widths = new int[cols];
        java.util.Arrays.fill(heights, rowHeight);
        java.util.Arrays.fill(widths, colWidth);
        rowHeights = joinSizes(heights);
        columnWidths = joinSizes(widths);
    }

    private static int[] resize(int[] sizes, int n, int def)
    {
        int[] result = new int[n];
        for (int i = 0; i < n; i++)
            result[i] = i < sizes.length ? sizes[i] : sizes.length > 0 ? sizes[sizes.length - 1] : def;
        return result;
    }

    /**
     * Places the cells on the grid: each cell gets the bounds of its rows and columns.
     */
    public void layout()
    {
        int[] widths = getColumnWidths();
        int[] heights = getRowHeights();
        for (int i = 0; i < children.size(); i++)
        {
            if (children.get(i) instanceof Box == false)
                continue;
            Box cell = (Box) children.get(i);
            // With widths 80,80,120, a cell at gridCol 1 with colSpan 2 gets left 80 and w 200.
            int left = sum(widths, 0, cell.gridCol);
            int top = sum(heights, 0, cell.gridRow);
            // A span below 1 counts as 1, so an unspanned cell still covers its own column or row.
            int w = sum(widths, cell.gridCol, cell.gridCol + Math.max(1, cell.colSpan));
            int h = sum(heights, cell.gridRow, cell.gridRow + Math.max(1, cell.rowSpan));
            cell.setBounds(left, top, w, h);
        }
        // The sheet's size follows the grid, not the cells.
        adjustSize();
    }

    private static int sum(int[] sizes, int from, int to)
    {
        int s = 0;
        // from is clamped to 0 and to is clamped to the list's end, so a span running past the
        // grid adds nothing for the missing columns or rows.
        for (int i = Math.max(0, from); i < to && i < sizes.length; i++)
            s += sizes[i];
        return s;
    }

    /**
     * The sheet is as large as its grid.
     */
    public void adjustSize()
    {
        int[] widths = getColumnWidths();
        int[] heights = getRowHeights();
        // An empty list leaves the current width or height as it is.
        if (widths.length > 0)
            width = sum(widths, 0, widths.length);
        if (heights.length > 0)
            height = sum(heights, 0, heights.length);
    }

    /**
     * Selects record row on the cell at gridRow, gridCol (if there is one) while a neighbour is
     * being filled, so that references to it read the same record.
     */
    public void placeRow(Cell[][] cells, int gridRow, int gridCol, int row)
    {
        Cell cell = cellAt(cells, gridRow, gridCol);
        // Only a cell whose cells field is set takes a row selection; other positions are ignored.
        if (cell != null && cell.cells != null)
            cell.selectRow(cells, row);
    }

    public void placeColumn(Cell[][] cells, int gridRow, int gridCol, int col)
    {
        Cell cell = cellAt(cells, gridRow, gridCol);
        if (cell != null && cell.cells != null)
            cell.selectColumn(cells, col);
    }

    private static Cell cellAt(Cell[][] cells, int row, int col)
    {
        // The column bound is checked against the row's own length, so rows of different lengths
        // are handled.
        if (cells == null || row < 0 || row >= cells.length || col < 0 || col >= cells[row].length)
            return null;
        return cells[row][col];
    }

    /**
     * Value of key on the cell called name within this sheet; null if there is no such cell.
     */
    public Object lookupValue(SqlConnection conn, String name, String key, String def)
    {
        ContainerNode node = findByName(name);
        // This returns null when no cell has that name.
        return node != null ? node.resolve(conn, key) : null;
    }

    /** The table's text: one line per row, cells by tab (the text export writes it). */
    public String toString() {
        int[] heights = getRowHeights();
        int[] widths = getColumnWidths();
        // The grid's dimensions come from the size lists, not from the cells.
        String[][] grid = new String[heights.length][widths.length];
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof Cell) {
                Cell cell = (Cell) children.get(i);
                // Cells outside the declared grid are left out of the text.
                if (cell.gridRow < heights.length && cell.gridCol < widths.length)
                    grid[cell.gridRow][cell.gridCol] = TextExtractor.extractText(cell);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                // Empty cells still get their tab, so the columns stay aligned; every row ends
                // with a newline, including the last.
                if (c > 0) sb.append('\t');
                if (grid[r][c] != null) sb.append(grid[r][c]);
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
