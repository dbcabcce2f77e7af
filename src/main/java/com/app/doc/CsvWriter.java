package com.app.doc;

import com.hg.util.StringUtil;

import java.io.PrintWriter;

/**
 * Reads a table and generates a CSV file from it.
 *
 */
public class CsvWriter extends TableLayout
{

private PrintWriter writer;
	
private int[] rowHeights;
private int[] columnWidths;

/** the ready-for-writing cell contents. Contain null where ignoreable/invisible
 * cells are placed. 
 */
private Object[][] cells;

/** 
 * Creates a new CsvWriter.
 * 
 * @param c
 * @param writer PrintWriter to write the results into.
 * @throws Exception
 */
public CsvWriter(DocData c, PrintWriter writer) throws Exception
{
	super(c);
	
	this.writer = writer; 
}

/**
 * The row argument is not used, and each call writes every row of the grid, each ended by a line
 * break. A null cell still gets its comma, so columns stay aligned.
 */
@Override
protected void onRowEnd(int row)
	{
	// Write a CSV record
	
	for (int j=0; j < rowHeights.length; j++)
		{
		for (int i = 0; i < columnWidths.length; i++) 
			{
			if (i > 0)
				writer.print(",");
			
			if (cells[j][i] != null)
				{
				String content = (String) cells[j][i];
				
				// Quotes are doubled before the quoting check, so a"b is written as "a""b".
				if (content.indexOf("\"") >= 0)
					content = StringUtil.replace(content, "\"", "\"\"");
				
				if (	
						content.indexOf("\"") >= 0 	||	content.indexOf("\n") >= 0 ||
						content.indexOf(",") >= 0 ||
						content.startsWith(" ") || 		content.endsWith(" ")
					)
					{
					content = "\"" + content + "\"";
				}
				
				writer.print(content);
				}
			}
		writer.println();
		}
		
	writer.flush();
	}


@Override
protected void onGridSize(int rows, int columns)
	{
	// These arrays must exist before the other callbacks run, because they index into them.
	rowHeights = new int[rows];
	columnWidths = new int[columns];
	
	cells = new Object[rows][columns];
	}


@Override
protected void onRowGap(int row, int height)
	{
	rowHeights[row] = height;
	}


@Override
protected void onColumnGap(int column, int width)
	{
	columnWidths[column] = width;
	}


/**
 * Bounds are inclusive. A later fillRect over the same area resets a label painted earlier to
 * empty.
 */
@Override
protected void fillRect(int top, int left, int bottom, int right)
	{
	// Mark any cells except the top-left one as belonging to the gap.
	// They will then automatically be excluded from the output
	
	for (int j = top; j < bottom + 1; j++)
		for (int i = left; i < right + 1; i++)
			{
			if (j == top && i == left)
				cells[j][i] = "";
			else
				cells[j][i] = null;
			}
	}

/**
 * Puts text into a table cell
 */
protected void paintLabel(Box box, int top, int left, String txt)
	{
	cells[top][left] = txt;
	}

}
