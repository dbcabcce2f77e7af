package com.app.doc;

import java.awt.Point;

/**
 * EleTextImg's layout: the points its glyphs are placed at, and the code matrix of its img
 * attribute.
 */
class PointGrid {
	/** The distance between two grid points, the size of the largest glyph. */
	static final int STEP = 10;

	/**
	 * Rows of points STEP apart covering width x height: grid[row][column], each point the left end
	 * of a glyph's middle line (x = column * STEP, y = row * STEP + STEP / 2).
	 */
	static Point[][] createGrid(int width, int height) {
		// Integer division drops partial cells: width 25, height 34 gives 3 rows of 2 points,
		// point [2][1] at (10, 25); negative sizes give an empty grid.
		Point[][] grid = new Point[Math.max(0, height / STEP)][Math.max(0, width / STEP)];
		for (int y = 0; y < grid.length; y++)
			for (int x = 0; x < grid[y].length; x++)
				grid[y][x] = new Point(x * STEP, y * STEP + STEP / 2);
		return grid;
	}

	/**
	 * Lines of digits, one row each ("0123\n7700"); a missing or non-digit place reads 9, which
	 * leaves its point empty. Empty text gives no rows.
	 */
	static int[][] parseMatrix(String text) {
		// Rows are split on any whitespace, so a space inside a line also starts a new row.
		String[] lines = text.trim().length() == 0 ? new String[0] : text.trim().split("\\s+");
		int width = 0;
		for (int i = 0; i < lines.length; i++)
			width = Math.max(width, lines[i].length());
		// Every row gets the longest line's width: "12\n3" gives {{1,2},{3,9}}.
		int[][] matrix = new int[lines.length][width];
		for (int i = 0; i < lines.length; i++)
			for (int j = 0; j < width; j++)
				matrix[i][j] = j < lines[i].length() && Character.isDigit(lines[i].charAt(j))
						? lines[i].charAt(j) - '0' : 9;
		return matrix;
	}
}
