/*
 * Turns a string into a vector QR code. The encoder is loaded by reflection, so the library only
 * has to be there at run time. Each dark module becomes one square, and the squares are joined
 * into a single Area, centered and scaled to fit.
 */
package com.app.doc;

import com.hg.util.Reflect;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Draws a QR code as a shape (the dark modules) through the optional zxing library.
 */
public class QrRenderer
{
    /**
     * The modules of value's QR code, fitted into width x height inside margin.
     */
    public static Shape render(String value, int width, int height, int margin) throws Exception
    {
        Class writerClass = Reflect.loadClass("zxing");
        Class formatClass = Reflect.loadClass("com.google.zxing.BarcodeFormat");
        Object writer = writerClass.newInstance();
        Object qr = Enum.valueOf(formatClass, "QR_CODE");
        // A 0 x 0 request returns the matrix at its natural size, one entry per module.
        Object matrix = writerClass.getMethod("encode", new Class[] { String.class, formatClass,
            int.class, int.class }).invoke(writer, new Object[] { value, qr, new Integer(0),
            new Integer(0) });
        int cols = ((Integer) matrix.getClass().getMethod("getWidth", new Class[0])
            .invoke(matrix, new Object[0])).intValue();
        int rows = ((Integer) matrix.getClass().getMethod("getHeight", new Class[0])
            .invoke(matrix, new Object[0])).intValue();
        java.lang.reflect.Method get = matrix.getClass().getMethod("get",
            new Class[] { int.class, int.class });
        // The square fits the smaller side: width 200, height 100, margin 10 gives 80. With 25
        // modules each cell is 3.2, so left = 60 and top = 10.
        double size = Math.min(width - margin * 2, height - margin * 2);
        double cell = size / Math.max(cols, rows);
        double left = (width - cell * cols) / 2;
        double top = (height - cell * rows) / 2;
        Area area = new Area();
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                if (((Boolean) get.invoke(matrix, new Object[] { new Integer(x), new Integer(y) }))
                    .booleanValue())
                    area.add(new Area(new Rectangle2D.Double(left + x * cell, top + y * cell,
                        cell, cell)));
        return area;
    }
}
