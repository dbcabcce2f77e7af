package com.hg.jpdprint;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Stroke that outlines a path with repeated copies of a stamp shape, or with the glyphs of a text,
 * placed along the path after it is flattened.
 */
public class CustomStroke implements Stroke {
	public String text;
	public Font font;
	public boolean antiAlias = false;
	public boolean repeat = false;
	
	private AffineTransform t = new AffineTransform();
	private static final float unit = 1.0f;	
	public float spacing;
	
	public Shape stamp = null;
	
	public int mode = -1;

	/**
	 * Sets only mode and spacing, so stamp stays null and createStrokedShape takes the text
	 * branch, which relies on font and text.
	 */
	public CustomStroke(int mode, float s) {
		this.spacing = s;
		this.mode = mode;
	}
	
	/**
	 * A null shape leaves stamp null, so the text branch is used.
	 */
	public CustomStroke(Shape s, float spacing) {
		this.spacing = spacing;
		
		if(s == null)
			return;
		
		Rectangle2D rect = s.getBounds2D();

		// Scale the shape so its height matches the spacing and move it to the origin
		double scale = spacing / rect.getHeight();
		t.scale(scale, scale);
		t.translate(-rect.getX(), -rect.getY());
		stamp = t.createTransformedShape(s);

		// Back to identity; createStrokedShape reuses t for each placement.
		t = new AffineTransform();
	}
	
	public CustomStroke(String text, Font font, boolean aa, boolean rep) {
		this.text = text;
		this.font = font;
		this.antiAlias = aa;
		this.repeat = rep;
	}
	
	@Override
	public Shape createStrokedShape(Shape s) {
		float[] coords = new float[6];

		GeneralPath gp = new GeneralPath();

		// Curves are split into straight lines within a flatness of 1.0, so all distances below
		// are measured along straight lines.
		PathIterator pi = new FlatteningPathIterator(s.getPathIterator(null), unit);

		float startX = 0, startY = 0;

		float oldX = 0, oldY = 0;
		int index = 0;

		float widthLeft = 0;
		
		float currentX = 0, currentY = 0;
		
		// Requires spacing > 0, since each pass of the inner loop moves widthLeft forward by
		// spacing.
		if (stamp != null) {
			// Length of the path still ahead of the current segment's start
			float pathLeft = measureLength(s);
			// Repeat the stamp shape along the path
			while (!pi.isDone()) {
				switch (pi.currentSegment(coords)) {
				case PathIterator.SEG_MOVETO:
					startX = oldX = coords[0];
					startY = oldY = coords[1];
					gp.moveTo(startX, startY);
					widthLeft = 0; 
					break;
				case PathIterator.SEG_CLOSE:
					coords[0] = startX;
					coords[1] = startY;
					// fall through: close is a line back to the start point

				case PathIterator.SEG_LINETO:
					float targetX = coords[0];
					float targetY = coords[1];
					float distX = targetX - oldX;
					float distY = targetY - oldY;
					float distance = (float)Math.sqrt(distX * distX + distY * distY);
					if (distance >= widthLeft) {
						float invDistance = 1.0f / distance;
						float angle = (float) Math.atan2(distY, distX);
						while (distance >= widthLeft) {
							// Calculate the position of the stamp on
							// the line
							float x = oldX + widthLeft * distX * invDistance;
							float y = oldY + widthLeft * distY * invDistance;

							// Transformation
							t.setToTranslation(x, y);
							t.rotate(angle);

							// Only draw the stamp if a whole one fits on the rest of the path
							if (pathLeft - widthLeft >= spacing)
								gp.append(t.createTransformedShape(stamp), false);

							// Update the space left till next stamp
							widthLeft += spacing;
						}
					}
					// Update space left with consideration of the last
					// line's length.
					widthLeft -= distance;
					pathLeft -= distance;
					oldX = targetX;
					oldY = targetY;
					break;
				}
				pi.next();
			}
		}
		else {
			FontRenderContext frc = new FontRenderContext(null, true, true);
			GlyphVector gv = font.createGlyphVector(frc, this.text);
	
			// Current glyph being added
			int glyphIndex = 0;
			// Half the advance of the current glyph
			float currentSpacer = 0;
	
			// Number of glyphs
			int n = gv.getNumGlyphs();
			
			// Empty text gives an empty path; getGlyphMetrics(0) below needs at least one glyph.
			if(n == 0)
				return gp;
			
			// Optionally stretch the text to the length of the path
			float targetWidth = 1;
			// The antiAlias flag chooses stretching here. Example: a path of 200 and text 100 wide
			// give 2, which doubles the gaps between glyph centres but not the glyphs themselves.
			if (antiAlias)
			    targetWidth = measureLength(s) / (float) gv.getLogicalBounds().getWidth();
	
			// Without repeat this stops after the last glyph; with repeat the index wraps and only
			// the end of the path stops it.
			while (glyphIndex < n && !pi.isDone()) {
				switch (pi.currentSegment(coords)) {
				case PathIterator.SEG_MOVETO:
					startX = oldX = coords[0];
					startY = oldY = coords[1];
					gp.moveTo(startX, startY);
					// Calculate new space left until next character.
					// At the beginning we start with half a character width.
					widthLeft = currentSpacer
							= gv.getGlyphMetrics(glyphIndex).getAdvance() * 0.5f;
					// Each subpath starts a quarter of the font size further in. glyphIndex is not
					// reset, so the text continues from the previous subpath.
					widthLeft += font.getSize2D() * targetWidth / 4;
					break;
				case PathIterator.SEG_CLOSE:
					coords[0] = startX;
					coords[1] = startY;
					// fall through: close is a line back to the start point

				case PathIterator.SEG_LINETO:
					float targetX = coords[0];
					float targetY = coords[1];
					float distX = targetX - oldX;
					float distY = targetY - oldY;
					float distance = (float)Math.sqrt(distX * distX + distY * distY);
					if (distance >= widthLeft) {
						// Check for each character piece left on line
						float arc;
						float glyphY;
						float x, y;
						float swap;
						float invDistance = 1.0f / distance;
						float angle = (float) Math.atan2(distY, distX);
						while (glyphIndex < n && distance >= widthLeft) {
							// New glyph
							Shape glyph = gv.getGlyphOutline(glyphIndex);
							Point2D p = gv.getGlyphPosition(glyphIndex);
							// relative positioning
							arc = (float) p.getX() - 0;
							glyphY = (float) p.getY() - 0;

							// Calculate the position of the glyph on
							// the line
							x = oldX + widthLeft * distX * invDistance;
							y = oldY + widthLeft * distY * invDistance;

							// Transformation
							t.setToTranslation(x, y);
							t.rotate(angle);

							// Shift back by half the glyph's advance so the
							// glyph is centered on the point, and down by
							// half the font size.
							t.translate(-arc - currentSpacer,
									-glyphY + font.getSize() * 0.5);

							// Append to path
							gp.append(t.createTransformedShape(glyph), false);

							// Update the space left till next character
							// (distance of next characters center in
							// line),
							// uses current as well as the next character
							// width.
							if (glyphIndex < n - 1)
								swap = gv.getGlyphMetrics(glyphIndex + 1)
										.getAdvance() * 0.5f;
							else
								// Last glyph reuses the current spacing
								swap = currentSpacer;
							// Multiplier will help scale text width and
							// width spacing
							widthLeft += (currentSpacer + swap) * targetWidth;
							currentSpacer = swap;
							
							// On next character
							glyphIndex++;
							if (repeat) {
								glyphIndex = glyphIndex % n;
							}
	
						}
					}
					// Update space left from current character with
					// consideration of the last lines length.
					widthLeft -= distance;
					oldX = targetX;
					oldY = targetY;
					break;
				}
				pi.next();
			}
		}

		return gp;
	}
	
	/**
	 * Sums the flattened segment lengths, closing segments included. Move-tos add nothing, and the
	 * same flatness keeps this in step with the glyph placement.
	 */
	public float measureLength(Shape s) {
		float[] coords = new float[6];

		PathIterator pi = new FlatteningPathIterator(s.getPathIterator(null), unit);

		float startX = 0, startY = 0;

		float oldX = 0, oldY = 0;
		int index = 0;

		float length = 0;
		
		while (!pi.isDone()) {
			switch (pi.currentSegment(coords)) {
			case PathIterator.SEG_MOVETO:
				startX = oldX = coords[0];
				startY = oldY = coords[1];
				break;
			case PathIterator.SEG_CLOSE:
				coords[0] = startX;
				coords[1] = startY;
				// fall through: close is a line back to the start point

			case PathIterator.SEG_LINETO:
				float targetX = coords[0];
				float targetY = coords[1];
				float distX = targetX - oldX;
				float distY = targetY - oldY;
				float distance = (float)Math.sqrt(distX * distX + distY * distY);
				length += distance;
				oldX = targetX;
				oldY = targetY;
				break;
			}
			pi.next();
		}

		return length;
	}

}
