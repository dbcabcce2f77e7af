package com.hg.jpdprint;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * One command of a script Canvas: 0 font, 1 color, 2 paint, 3 stroke, 4 text, 5 draw, 6 fill,
 * 7 image.
 */
public class DrawCommand2 {

	public int type;
	public Object[] args;

	public DrawCommand2(int type, Object[] args) {
		this.type = type;
		this.args = args;
	}

	public void draw(Graphics2D g) {
		// Unknown types draw nothing. Each type expects its own args layout, and a wrong element
		// type throws ClassCastException.
		switch (type) {
		case 0:
			g.setFont((Font) args[0]);
			break;
		case 1:
			g.setColor((Color) args[0]);
			break;
		case 2:
			// a paint given as a string is a color name or value
			if (args[0] instanceof Paint) g.setPaint((Paint) args[0]);
			else g.setPaint(parseColor((String) args[0], Color.BLACK));
			break;
		case 3:
			g.setStroke((Stroke) args[0]);
			break;
		case 4:
			// args[1] and args[2] are Integer x and baseline y.
			g.drawString((String) args[0], ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
			break;
		case 5:
			g.draw((Shape) args[0]);
			break;
		case 6:
			g.fill((Shape) args[0]);
			break;
		case 7:
			// args[0] is an Image or a URL string. args[1] to args[4] are Integer x, y, width and
			// height.
			Image img = null;
			if (args[0] instanceof Image) {
				img = (Image) args[0];
			} else {
				// A failed read leaves args[0] a string, so nothing is drawn and the read is tried
				// again on the next replay.
				try {
					img = ImageIO.read(new URL((String) args[0]));
					// read once: later replays reuse the image
					args[0] = img;
				} catch (Exception e) {
				}
			}
			if (img != null) {
				int x = ((Integer) args[1]).intValue(), y = ((Integer) args[2]).intValue();
				int w = ((Integer) args[3]).intValue(), h = ((Integer) args[4]).intValue();
				// A negative width or height draws the image at its own size.
				if (w < 0 || h < 0) g.drawImage(img, x, y, null);
				else g.drawImage(img, x, y, w, h, null);
			}
			break;
		}
	}

	/**
	 * A color from "#rrggbb", "#aarrggbb", "0x..." or a decimal number, or a name of a Color
	 * constant ("red", "lightGray"); otherwise the default.
	 */
	public static Color parseColor(String s, Color def) {
		if (s == null) return def;
		s = s.trim();
		if (s.length() == 0) return def;
		try {
			// Nine characters are '#' plus eight hex digits with alpha first, which Color.decode
			// would not keep. A long is used because values from 80000000 up overflow int.
			// Example: "#80ff0000" is half-transparent red.
			if (s.startsWith("#") && s.length() == 9) {
				long v = Long.parseLong(s.substring(1), 16);
				return new Color((int) v, true);
			}
			return Color.decode(s);
		} catch (Exception e) {
		}
		try {
			// Matches a static Color field by its exact name, so "red" and "RED" work but "Red"
			// does not.
			Object c = Color.class.getField(s).get(null);
			if (c instanceof Color) return (Color) c;
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * Parses an SVG-like path ("M x y L x y Q x y x y C x y x y x y Z", commas or spaces between
	 * numbers) and fits it into the given box.
	 */
	public static Shape fitPath(String path, int x, int y, int width, int height) {
		GeneralPath gp = new GeneralPath();
		// Spaces around each letter let "M10,20L30 40" split into M, 10, 20, L, 30, 40.
		String[] t = path.trim().replaceAll("([MLQCZmlqcz])", " $1 ").trim().split("[\\s,]+");
		char cmd = 'M';
		int i = 0;
		try {
			while (i < t.length) {
				if (t[i].length() == 0) { i++; continue; }
				char c = t[i].charAt(0);
				if (Character.isLetter(c)) {
					cmd = Character.toUpperCase(c);
					i++;
					// Z takes no numbers.
					if (cmd == 'Z') { gp.closePath(); continue; }
				}
				// As in SVG, numbers after M with no new letter continue as lines. Lowercase
				// letters are treated as absolute, the same as uppercase.
				if (cmd == 'M') { gp.moveTo(f(t[i]), f(t[i + 1])); i += 2; cmd = 'L'; }
				else if (cmd == 'L') { gp.lineTo(f(t[i]), f(t[i + 1])); i += 2; }
				else if (cmd == 'Q') { gp.quadTo(f(t[i]), f(t[i + 1]), f(t[i + 2]), f(t[i + 3])); i += 4; }
				else if (cmd == 'C') { gp.curveTo(f(t[i]), f(t[i + 1]), f(t[i + 2]), f(t[i + 3]), f(t[i + 4]), f(t[i + 5])); i += 6; }
				else i++;
			}
		} catch (RuntimeException e) {
			// an incomplete last segment is left out
		}
		return fitShape(gp, x, y, width, height);
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}

	/** Scales and moves the shape so its bounds fill the given box */
	public static Shape fitShape(Shape shape, int x, int y, int width, int height) {
		Rectangle2D b = shape.getBounds2D();
		AffineTransform at = new AffineTransform();
		at.translate(x, y);
		// An axis of zero extent keeps scale 1 instead of dividing by zero. The axes scale
		// separately: bounds of 50x25 fitted to 100x100 scale by 2 and 4.
		at.scale(b.getWidth() > 0 ? width / b.getWidth() : 1, b.getHeight() > 0 ? height / b.getHeight() : 1);
		// The last translate applies first. The bounds move to the origin, are scaled, then move
		// to x, y.
		at.translate(-b.getX(), -b.getY());
		return at.createTransformedShape(shape);
	}
}
