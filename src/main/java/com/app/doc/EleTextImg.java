/*
 * Builds one outline from glyph shapes stamped at the points of a grid over the element. For each
 * point, a code looked up in a matrix parsed from the "img" attribute chooses one of eight font
 * sizes. Codes of 7 or above leave the point empty. Without a matrix the outline is empty.
 */
package com.app.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class EleTextImg extends ExtEle {

    public Shape getShape(Graphics2D g) {
        String text = getAttribute("text");
        if (text.length() == 0) {
            // An empty text falls back to a single filled-square character.
            text = "\u25A0";
        }
        Point[][] grid = PointGrid.createGrid(getWidth(), getHeight());
        int[][] img = PointGrid.parseMatrix(getAttribute("img"));
        GeneralPath path = new GeneralPath();
        // Indexed by size step, then by glyph; row i holds the glyphs at font size 10 - i, that is
        // 10 down to 3.
        Shape[][] shapes = new Shape[8][text.length()];

        FontRenderContext context = new FontRenderContext(null, true, true);
        for (int i = 0; i < shapes.length; i++) {

            Font font = new Font("", Font.PLAIN, 10 - i);
            GlyphVector vector = font.createGlyphVector(context, text);
            for (int j = 0; j < vector.getNumGlyphs(); j++) {

                shapes[i][j] = vector.getGlyphOutline(j);
            }
        }
        if (img != null && img.length > 0) {
            AffineTransform trans = new AffineTransform();
            for (int y = 0; y < grid.length; y++) {
                for (int x = 0; x < grid[y].length; x++) {

                    // The matrix is indexed by the point's x and y coordinates modulo its
                    // dimensions, so it repeats as a tile across the grid.
                    int code = img[
                            grid[y][x].x % img.length][
                            grid[y][x].y % img[0].length];
                    trans.setToTranslation(grid[y][x].x, grid[y][x].y + 4);
                    // Code 0 picks the largest glyph; each grid column cycles through the
                    // characters of the text.
                    if (code < 7) {
                        path.append(
                                trans.createTransformedShape(
                                shapes[code][x % text.length()]), false);
                    }
                }
            }
            return path;
        }
        return path;
    }


}
