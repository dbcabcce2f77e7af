/*
 * Writes linear and radial gradient paints to a data stream and reads them back. writePaint first
 * writes a type tag, 3 for radial and 4 for linear, and then the fields. readPaint expects the
 * caller to have read that tag already and passed it in as modifier. Both sides must keep the same
 * field order: the two points, the fractions, the colors, the names of the cycle method and color
 * space, the transform, and finally the radius for a radial paint.
 */
package com.hg.jpdprint;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaintReader {

	/**
	 * A paint of any other type writes nothing, not even a tag.
	 */
	public static void writePaint(DataOutputStream dos, Paint paint) throws IOException {
		if (paint instanceof RadialGradientPaint) {
			RadialGradientPaint rgp = (RadialGradientPaint) paint;
			dos.writeInt(3);
			writePoint(dos, rgp.getCenterPoint());
			writePoint(dos, rgp.getFocusPoint());
			writeFloats(dos, rgp.getFractions());
			writeColors(dos, rgp.getColors());
			GraphicsRecorder.writeString(dos, rgp.getCycleMethod().name());
			GraphicsRecorder.writeString(dos, rgp.getColorSpace().name());
			GraphicsRecorder.writeTransform(dos, rgp.getTransform());
			// The radius goes last, after the transform, which is where readPaint reads it.
			dos.writeFloat(rgp.getRadius());
		}
		else if (paint instanceof LinearGradientPaint) {
			LinearGradientPaint lgp = (LinearGradientPaint) paint;
			dos.writeInt(4);
			writePoint(dos, lgp.getStartPoint());
			writePoint(dos, lgp.getEndPoint());
			writeFloats(dos, lgp.getFractions());
			writeColors(dos, lgp.getColors());
			GraphicsRecorder.writeString(dos, lgp.getCycleMethod().name());
			GraphicsRecorder.writeString(dos, lgp.getColorSpace().name());
			GraphicsRecorder.writeTransform(dos, lgp.getTransform());
		}
	}

	/**
	 * Each array is written as an int count followed by its elements, which is the form readColors
	 * and readFloats expect.
	 */
	private static void writeColors(DataOutputStream dis, Color[] colors) throws IOException {
		dis.writeInt(colors.length);
		for (int i = 0; i < colors.length; i++) {
			GraphicsRecorder.writeColor(dis, colors[i]);
		}
	}

	private static void writeFloats(DataOutputStream dis, float[] fractions) throws IOException {
		dis.writeInt(fractions.length);
		for (int i = 0; i < fractions.length; i++) {
			dis.writeFloat(fractions[i]);
		}
	}

	private static void writePoint(DataOutputStream dis, Point2D point) throws IOException {
		dis.writeDouble(point.getX());
		dis.writeDouble(point.getY());
	}
	
	private static Point2D readPoint(DataInputStream dis) throws IOException {
		return new Point2D.Double(dis.readDouble(), dis.readDouble());
	}

	public static Paint readPaint(DataInputStream dis, int modifier) throws IOException {
		Point2D p0 = readPoint(dis);
		Point2D p1 = readPoint(dis);
		float[] fractions = readFloats(dis);
		Color[] colors = readColors(dis);
		String cycle = RecordReader.readString(dis);
		String space = RecordReader.readString(dis);
		AffineTransform t = RecordReader.readTransform(dis);

		MultipleGradientPaint result;
		// 3 marks a radial gradient, anything else a linear one
		if (modifier == 3) { 
			// The radius is read here, after the transform, to match the write order. The
			// constructor's order is center, radius, focus. An unknown cycle or color space name
			// makes valueOf throw IllegalArgumentException.
			result = new RadialGradientPaint(p0, dis.readFloat(), p1, fractions, colors,
					MultipleGradientPaint.CycleMethod.valueOf(cycle),
					MultipleGradientPaint.ColorSpaceType.valueOf(space), t);
		}
		else {
			result = new LinearGradientPaint(p0, p1, fractions, colors,
					MultipleGradientPaint.CycleMethod.valueOf(cycle),
					MultipleGradientPaint.ColorSpaceType.valueOf(space), t);
		}
		
		return result;
	}

	private static Color[] readColors(DataInputStream dis) throws IOException {
		int count = readCount(dis);
		// The initial capacity is capped at 16, so a large count from the stream does not reserve
		// memory up front. The list then grows only as elements are actually read.
		List<Color> colors = new ArrayList<Color>(Math.min(count, 16));
		for (int i = 0; i < count; i++) {
			colors.add(RecordReader.readColor(dis));
		}
		return colors.toArray(new Color[colors.size()]);
	}

	private static float[]	readFloats(DataInputStream dis) throws IOException {
		int count = readCount(dis);
		// Starts with at most 16 slots and doubles the array as needed, up to count. For count 40
		// the array goes from 16 to 32 to 40.
		float[] floats = new float[Math.min(count, 16)];
		for (int i = 0; i < count; i++) {
			if (i == floats.length)
				floats = Arrays.copyOf(floats, (int) Math.min((long) count, floats.length * 2L));
			floats[i] = dis.readFloat();
		}
		return floats;
	}

	private static int readCount(DataInputStream dis) throws IOException {
		int count = dis.readInt();
		// A negative count would break the loops and allocations above, so it is reported as a
		// stream error instead.
		if (count < 0)
			throw new IOException("Invalid element count: " + count);
		return count;
	}

}
