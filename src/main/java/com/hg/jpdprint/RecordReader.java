package com.hg.jpdprint;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads drawing records from a stream, one record per iteration.
 */
public class RecordReader implements Iterator {

	/**
	 * The current element, returned by next().
	 */
	private DrawCommand current;

	/**
	 * Input stream to read.
	 */
	private DataInputStream input;

	/**
	 * Page providing the images referenced by the records.
	 */
	private Page resources;

	/**
	 * Font map, which maps font names to fonts.
	 * If this is null, createFont calls the "new Font" constructor.
	 * @see #setFontMap
	 * @see #createFont
	 */
	private static java.util.Map fontMap = null;

	/**
	 * Required by the iterator interface. Reads the record, and
	 * returns true if the next record exists.
	 */
	public boolean hasNext() {
		// hasNext consumes a record. Each call reads the next block and replaces current. Call it
		// exactly once before each next(). A second call skips a record, and next() before any
		// hasNext returns null.
		this.current = readRecord(this.input);
		if (this.current != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Required by the iterator interface. Returns the record
	 * read by hasNext.
	 */
	public Object next() {
		return current;
	}

	/**
	 * Required by the iterator interface. Has no effect.
	 */
	public void remove() {
	}

	/**
	 * Construct reader for the input stream.
	 * @param input the stream holding the records
	 */
	public RecordReader(InputStream input, Page page) {
		this.input = new DataInputStream(new BufferedInputStream(input));
		this.resources = page;
	}

	/**
	 * Read a record from a DataInputStream.
	 * Return null at end of stream.
	 * @param input the DataInputStream
	 */
	public DrawCommand readRecord(DataInputStream input) {
		int length;
		byte[] b = null;

		// read block
		try {
			// Each record is an int length followed by that many bytes. An ended or short stream,
			// or a negative length, returns null, which ends iteration.
			length = input.readInt();
			b = new byte[length];
			input.readFully(b);
		} catch (Exception e) {
			return null;
		}
		
		// convert to data input stream
		try {
		// Fields are parsed from the block's own stream, so reading too few or too many fields
		// cannot shift where the next record starts.
		DataInputStream stream =
			new DataInputStream(
			new ByteArrayInputStream(b));

		// get op code and byte count
		byte opcode = stream.readByte();
		// byteCount is passed on unchanged. Only the block length drives reading.
		int byteCount = stream.readInt();

		// read parameters
		Object[] params = new Object[0];
		if (opcode == 5) {
			String s = readString(stream);
			float x = stream.readFloat();
			float y = stream.readFloat();
			float width = stream.readFloat();
			float height = stream.readFloat();
			int spaces = stream.readInt();

			params = new Object[] {
				s, new Float(x), new Float(y),
				new Float(width), new Float(height), new Integer(spaces),
			};
		} else if (opcode == 56) {
			String fontName = readString(stream);
			float size = stream.readFloat();
			float angle = stream.readFloat();
			float width = stream.readFloat();
			float height = stream.readFloat();
			int spaces = stream.readInt();
			float[] glyphPositions = new float[stream.readInt()];
			for (int i = 0; i < glyphPositions.length; i++) {
				glyphPositions[i] = stream.readFloat();
			}

			params = new Object[] {
				fontName, new Float(size), new Float(angle),
				new Float(width), new Float(height), new Integer(spaces),
				glyphPositions,
			};
		} else if (opcode == 57 || opcode == 60) {
			params = new Object[] { readString(stream), new Integer(stream.readInt()) };
		} else if (opcode == 10 || opcode == 9 || opcode == 23 || opcode == 31) {
			params = new Object[] { new Integer(stream.readInt()) };
		} else if (opcode == 12) {
			int paintNumber = stream.readInt();
			// Paint kinds are 0 color, 1 texture, 2 gradient, and 3 or 4 read by PaintReader. An
			// unknown kind or a PaintReader failure gives one null parameter, so consumers still
			// find one element.
			if (paintNumber == 0) {
				// color
				params = new Object[] { readColor(stream) };
			} else if (paintNumber == 1) {
				// texture paint
				BufferedImage image = resources.getImage(readInteger(stream));
				Rectangle2D anchor = new Rectangle2D.Double(
					stream.readDouble(), stream.readDouble(),
					stream.readDouble(), stream.readDouble());
				params = new Object[] { new java.awt.TexturePaint(image, anchor) };
			} else if (paintNumber == 2) {
				// gradient paint
				params = new Object[] {
					new GradientPaint(
						stream.readFloat(), stream.readFloat(),
						readColor(stream),
						stream.readFloat(), stream.readFloat(),
						readColor(stream),
						stream.readBoolean()
					)
				};
			} else if (paintNumber == 3 || paintNumber == 4) {
				try {
					params = new Object[] {
						PaintReader.readPaint(stream, paintNumber)
					};
				} catch (Throwable e) {
					params = new Object[1];
				}
			} else {
				params = new Object[1];
			}
		} else if (opcode == 43 || opcode == 42 || opcode == 44) {
			// two coordinate arrays and their length
			int count = stream.readInt();
			// All x values come first, then all y values, not interleaved. The count is also kept
			// as the third parameter.
			int[] xPoints = new int[count];
			int[] yPoints = new int[count];
			for (int i = 0; i < xPoints.length; i++) {
				xPoints[i] = stream.readInt();
			}
			for (int i = 0; i < yPoints.length; i++) {
				yPoints[i] = stream.readInt();
			}
			params = new Object[] { xPoints, yPoints, new Integer(count) };
		} else if (opcode == 45 || opcode == 53) {
			params = new Object[] { readInteger(stream), readTransform(stream) };
		} else if (opcode == 52 || opcode == 46) {
			params = new Object[] { readInteger(stream), new Integer(stream.readInt()), new Integer(stream.readInt()) };
		} else if (opcode == 48) {
			params = new Object[] { readInteger(stream), new Integer(stream.readInt()), new Integer(stream.readInt()), readColor(stream) };
		} else if (opcode == 47) {
			params = new Object[] { readInteger(stream), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()) };
		} else if (opcode == 49) {
			params = new Object[] { readInteger(stream), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), readColor(stream) };
		} else if (opcode == 50) {
			params = new Object[] { readInteger(stream), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()) };
		} else if (opcode == 51) {
			params = new Object[] { readInteger(stream), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), readColor(stream) };
		} else if (opcode == 40 || opcode == 41 || opcode == 36 || opcode == 37 || opcode == 32) {
			params = new Object[] { new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()) };
		} else if (opcode == 29 || opcode == 30 || opcode == 33 || opcode == 34 || opcode == 35 || opcode == 38 || opcode == 39) {
			params = new Object[] { new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()), new Integer(stream.readInt()) };
		} else if (opcode == 28) {
			params = new Object[] { readFont(stream) };
		} else if (opcode == 27 || opcode == 25 || opcode == 22) {
			params = new Object[] { readColor(stream) };
		} else if (opcode == 21) {
			params = new Object[] { new Integer(stream.readInt()) };
		} else if (opcode == 20) {
			params = new Object[] { readTransform(stream) };
		} else if (opcode == 19 || opcode == 18 || opcode == 15) {
			params = new Object[] { new Double(stream.readDouble()), new Double(stream.readDouble()) };
		} else if (opcode == 14) {
			params = new Object[] { new Integer(stream.readInt()), new Integer(stream.readInt()) };
		} else if (opcode == 17) {
			params = new Object[] { new Double(stream.readDouble()), new Double(stream.readDouble()), new Double(stream.readDouble()) };
		} else if (opcode == 16) {
			params = new Object[] { new Double(stream.readDouble()) };
		} else if (opcode == 11) {
			int alphaRule = stream.readInt();
			// Only rule 0 is known. Any other rule leaves the parameter array empty. Rule 0 is
			// followed by the composite rule int and the alpha float.
			if (alphaRule == 0) {
				// AlphaComposite
				params = new Object[] { AlphaComposite.getInstance(stream.readInt(), stream.readFloat()) };
			}
		} else if (opcode == 13) {
			byte strokeNumber = stream.readByte();
			if (strokeNumber == 1) {
				// BasicStroke
				float width = stream.readFloat();
				int cap = stream.readInt();
				int join = stream.readInt();
				float miterLimit = stream.readFloat();
				float[] dash = new float[stream.readInt()];
				// BasicStroke rejects an empty dash array, so zero dashes must become null.
				if (dash.length == 0) {
					dash = null;
				} else {
					for (int i = 0; i < dash.length; i++) {
						dash[i] = stream.readFloat();
					}
				}
				// The phase follows the dash values even when there are none.
				float dashPhase = stream.readFloat();
				params = new Object[] {
					new BasicStroke(width, cap, join, miterLimit, dash, dashPhase)
				};
			} else if (strokeNumber == 2) {
				// CustomStroke
				params = new Object[] {
					new CustomStroke(readString(stream), readFont(stream), stream.readBoolean(), stream.readBoolean())
				};
			} else if (strokeNumber == 3) {
				// CustomStroke
				params = new Object[] {
					new CustomStroke(stream.readInt(), stream.readFloat())
				};
			}
		} else if (opcode == 59) {
			params = new Object[] {
				new Integer(stream.readInt()),
				new Integer(stream.readInt()),
				new Integer(stream.readInt()),
				new Integer(stream.readInt()),
			};
		} else if (opcode == 61) {
			String name = readString(stream);
			Rectangle bbox = new Rectangle(
				stream.readInt(), stream.readInt(),
				stream.readInt(), stream.readInt()
			);
			String s = readString(stream);
			int subrCount = stream.readInt();
			HashMap subrs = new HashMap();
			// Each entry is a key string then a value string. A repeated key keeps its last value.
			for (int i = 0; i < subrCount; i++) {
				subrs.put(readString(stream), readString(stream));
			}
			params = new Object[] {
				name, bbox, s, subrs
			};
		}

		return new DrawCommand(opcode, byteCount, params);
		} catch (IOException ioe) {
			// A block too short for its opcode gives a command with opcode 0 and no parameters
			// instead of null, so iteration goes on with the next block. Runtime exceptions are
			// not caught here.
			return new DrawCommand(0, 0, new Object[0]);
		}
	}

	/**
	 * Set font map for reading fonts.
	 * @param map a Map (java.util.Map) relating font names to fonts
	 */
	public static void setFontMap(java.util.Map map) {
		fontMap = map;
	}

	/**
	 * Create font. If the font map holds a font for this name,
	 * derives a font with the given style and size from it;
	 * otherwise instantiates java.awt.Font.
	 * @param name font name
	 * @param style font style
	 * @param size font size
	 * @return the font
	 * @see #setFontMap(java.util.Map)
	 */
	private static Font createFont(String name, int style, int size) {
		Font f = null;
		// Map entries act as templates. Each call derives a new font from the entry and leaves the
		// entry unchanged. The lookup uses the exact name.
		if (fontMap != null) {
			f = (Font) fontMap.get(name);
			if (f != null) {
				f = f.deriveFont(style, size);	
			}
		}
		if (f == null) {
			f = new Font(name, style, size);
		}
		return f;
	}

	/**
	 * Read font from input.
	 * @param input stream to read
	 */
	private static Font readFont(DataInputStream input)
		throws IOException
	{
		// A flag byte of 1 means name, style and size follow. Any other flag reads nothing more
		// and gives null.
		if (input.readByte() == 1) {
			String name = readString(input);
			int style = input.readInt();
			int size = input.readInt();
			return createFont(name, style, size);
		}
		return null;
	}

	/**
	 * Read unsigned byte from input.
	 * @param input stream to read
	 */
	private static int readUnsignedByte(DataInputStream input)
		throws IOException
	{
		// A signed byte becomes 0..255, for example -1 gives 255.
		int b = (int) (input.readByte());
		if (b < 0) {
			b += 256;
		}
		return b;
	}

	/**
	 * Read color from input. A flag byte of 1 is followed by four bytes,
	 * red, green, blue, alpha. Returns null for any other flag.
	 * @param input stream to read
	 */
	protected static Color readColor(DataInputStream input)
		throws IOException
	{
		if (input.readByte() == 1) {
			int red = readUnsignedByte(input);
			int green = readUnsignedByte(input);
			int blue = readUnsignedByte(input);
			int alpha = readUnsignedByte(input);
			Color c = new Color(red, green, blue, alpha);
			return c;
		}
		return null;
	}

	/**
	 * Read string from input, written as a length followed by UTF-8 bytes.
	 * @param input stream to read
	 */
	protected static String readString(DataInputStream input)
		throws IOException
	{
		// The length counts bytes, not characters: "é" is written with length 2.
		int length = input.readInt();
		byte[] b = new byte[length];
		input.read(b);
		return new String(b, ENCODING);
	}

	/**
	 * Read transform from input. A flag byte of 1 is followed by six doubles.
	 * Returns null for any other flag.
	 * @param input stream to read
	 */
	protected static AffineTransform readTransform(DataInputStream input)
		throws IOException
	{
		if (input.readByte() == 1) {
			AffineTransform t = new AffineTransform(
				input.readDouble(), input.readDouble(), input.readDouble(),
				input.readDouble(), input.readDouble(), input.readDouble()
			);
			return t;
		} else {
			return null;
		}
	}

	/**
	 * Read an Integer from input.
	 */
	private static Integer readInteger(DataInputStream input)
		throws IOException
	{
		return new Integer(input.readInt());
	}

	private static final String ENCODING = "UTF-8";
}
