/*
 * Fills shapes with gradients picked by a direction code from 0 to 4 and a variant.
 * fillShapeGradient moves the shape so its bounds start at the origin, asks createGradientPaint
 * for a paint over that zero-based rectangle, and fills inside a child graphics clipped to the
 * bounds. Odd variants swap the two colors, variants 2 and 3 end the first cycle half-way across,
 * direction 4 is radial, and any unknown combination falls back to the solid first color.
 */
package com.app.doc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class GradientPaints {
	
	public static void fillGradient(Graphics2D g, Point2D a, Point2D b, Shape s, Color ca, Color cb, boolean cyclic) {
		// The caller's paint is restored after the fill.
		Paint save = g.getPaint();
		g.setPaint(new GradientPaint(a, ca, b, cb, cyclic));
		g.fill(s);
		g.setPaint(save);
	}
	
	public static void fillShapeGradient(Graphics2D g, int direction, int variant, Shape shape, Color c1, Color c2) {
		Rectangle r = shape.getBounds();
		// The child graphics is translated to the bounds' corner and clipped to them; translating
		// the shape by the negated corner lines the two up. For bounds (10, 20, 100, 50) the shape
		// moves to start at (0, 0) and r becomes (0, 0, 100, 50).
		Graphics2D g2 = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
		double transX = r.x;
		double transY = r.y;
		r.x = 0;
		r.y = 0;
		Paint p = createGradientPaint(r, direction, variant, c1, c2);
		// p is null only when c1 is null, since createGradientPaint otherwise falls back to c1.
		if (p != null) {
			g2.setPaint(p);
			g2.fill(AffineTransform.getTranslateInstance(-transX, -transY).createTransformedShape(shape));
			g2.dispose();
		}		
	}
	
	public static Paint createGradientPaint(Rectangle r, int direction, int variant, Color c1, Color c2) {
		Paint paint = null;
		// All linear paints are cyclic, so past the second point the colors run back and forth;
		// with variants 2 and 3 the second point is at the middle, so the far edge returns to the
		// starting color. With r = (0, 0, 100, 50), direction 0 variant 0 runs from (0, 50) to
		// (100, 50), left to right.
		if (direction == 0) {
			if (variant == 0) {
				paint = new GradientPaint(0+r.y, r.height+r.y, c1,
					 r.width+r.x, r.height+r.y, c2, true);
			} else if (variant == 1) {
				paint = new GradientPaint(0+r.y, r.height+r.y, c2,
					 r.width+r.x, r.height+r.y, c1, true);
			} else if (variant == 2) {
				paint = new GradientPaint(0+r.y, r.height/2+r.y, c1,
						 (r.width/2)+r.x, (r.height/2)+r.y, c2, true);
			} else if (variant == 3) {
				paint = new GradientPaint(0+r.y, r.height/2+r.y, c2,
						 (r.width/2)+r.x, (r.height/2)+r.y, c1, true);
			}
		} else if (direction == 1) {
			// With r = (0, 0, 100, 50), variant 0 runs from (50, 0) down to (50, 50), top to
			// bottom.
			if (variant == 0) {
				paint = new GradientPaint((r.width/2)+r.x, 0+r.x, c1,
						 (r.width/2)+r.x, r.height+r.y, c2, true);
			} else if (variant == 1) {
				paint = new GradientPaint((r.width/2)+r.x, 0+r.x, c2,
					 (r.width/2)+r.x, r.height+r.y, c1, true);
			} else if (variant == 2) {
				paint = new GradientPaint((r.width/2)+r.x, 0+r.x, c1,
						 (r.width/2)+r.x, (r.height/2)+r.y, c2, true);
			} else if (variant == 3) {
				paint = new GradientPaint((r.width/2)+r.x, 0+r.x, c2,
						 (r.width/2)+r.x, (r.height/2)+r.y, c1, true);
			}
		} else if (direction == 2) {
			// Diagonal: for the same r, variant 0 runs from (0, 0) to (100, 50).
			if (variant == 0) {
				paint = new GradientPaint(0+r.x, 0+r.y, c1,
						 r.width+r.x, r.height+r.y, c2, true);
			} else if (variant == 1) {
				paint = new GradientPaint(0+r.x, 0+r.y, c2,
						 r.width+r.x, r.height+r.y, c1, true);
			} else if (variant == 2) {
				paint = new GradientPaint(0+r.x, 0+r.y, c1,
						 r.width/2+r.x, r.height/2+r.y, c2, true);
			} else if (variant == 3) {
				paint = new GradientPaint(0+r.x, 0+r.y, c2,
						 r.width/2+r.x, r.height/2+r.y, c1, true);
			}
		} else if (direction == 3) {
			// For the same r, variant 0 runs from (0, 50) to (100, 0), bottom left to top right.
			if (variant == 0) {
				paint = new GradientPaint(0+r.y, r.height+r.y, c1,
						r.width+r.x, 0, c2, true);
			} else if (variant == 1) {
				paint = new GradientPaint(0+r.y, r.height+r.y, c2,
						r.width+r.x, 0, c1, true);
			} else if (variant == 2) {
				paint = new GradientPaint(0+r.y, r.height+r.y, c1,
						r.width/2+r.x, r.height/2+r.y, c2, true);
			} else if (variant == 3) {
				paint = new GradientPaint(0+r.y, r.height+r.y, c2,
						r.width/2+r.x, r.height/2+r.y, c1, true);
			}
		} else if (direction == 4) {
			// radial paint is looked up at runtime; without it the first color is used
			try {
				// The radius is an integer half of the width, so width 101 gives 50; a width below
				// 2 gives radius 0, which RadialGradientPaint rejects, and the catch then falls
				// back to c1. Variant 1 uses half the larger side with the colors swapped.
				if (variant == 0) {
					paint = (Paint) Class.forName("java.awt.RadialGradientPaint")
							.getDeclaredConstructor(Point2D.class, float.class, float[].class, Color[].class)
						.newInstance(new Object[] {
							 new Point2D.Float((r.width/2)+r.x, (r.height/2)+r.y),
							 new Float(r.width / 2),
							 new float[] {0, 1},
							 new Color[] {c1, c2}});
				} else if (variant == 1) {
					paint = (Paint) Class.forName("java.awt.RadialGradientPaint")
							.getDeclaredConstructor(Point2D.class, float.class, float[].class, Color[].class)
						.newInstance(new Object[] {
							 new Point2D.Float((r.width/2)+r.x, (r.height/2)+r.y),
							 new Float(Math.max(r.width, r.height) / 2),
							 new float[] {0, 1},
							 new Color[] {c2, c1}});
				}
			} catch (Throwable t) {paint = c1;}
		}
		// Reached for a direction outside 0 to 4, an unlisted variant, or direction 4 with a
		// variant other than 0 or 1.
		if (paint == null) {
			paint = c1;
		}
		return paint;		
	}
	
}
