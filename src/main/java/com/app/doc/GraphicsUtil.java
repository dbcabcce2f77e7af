/*
 * Loads, converts and draws images and vector shapes for document rendering. createImage
 * dispatches on path prefixes: "$" asks for two-color recoloring, "?" for built-in images through
 * loadImage, "<" for another document box rendered to an image, and "data:" or "BASE64:" for
 * inline data; any other path is read through an optional timed cache, and the result is then
 * recolored, made white-transparent or flattened onto white. Extension image libraries are created
 * once from a system property and kept in the static xImgLibs list until resetXImgLibs clears it.
 * Grayscale, thresholding, outlining and bitmap tracing all use one integer luminance formula.
 * Path strings made of M, L, Q, C and Z are parsed into shapes and written back from shapes, and
 * other helpers scale, center, outline and encode images as PNG data URIs.
 */
package com.app.doc;

import com.sollatec.swing.FontFactory;
import com.sollatec.swing.Icons;
import com.hg.util.ColorUtil;
import com.hg.util.ExpiringValue;
import com.hg.util.FileUtils;
import com.hg.util.Log;
import com.hg.util.Reflect;
import com.hg.util.SysMgr;
import com.hg.util.StringUtil;
import com.hg.util.TimedCache;
import com.hg.util.ValueConverter;
import com.hg.xdoc.XImgLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class GraphicsUtil {

    /**
     * Filled lazily by initXImgLibs. A null value means the libraries have not been loaded yet, so
     * setting it back to null through resetXImgLibs makes the next use read the property again.
     */
    private static ArrayList xImgLibs;
    /**
     * When true, loadCachedImage keeps decoded images in imageCache, keyed by path. When false,
     * every call reads and decodes the stream again.
     */
    public static boolean cacheEnabled = false;
    /**
     * Created on the first cached load, not when the class is loaded.
     */
    private static TimedCache imageCache;
    /**
     * toDataUri scales down any image whose width or height is over this many pixels, so that its
     * longer side fits.
     */
    private static final int maxImageSize = 1200;

    /**
     * If set, applyQualityHints uses it as the text antialiasing hint. While it is null, the
     * Graphics2D keeps whatever text hint it already has.
     */
    public static Object textAntialiasHint = null;

    /**
     * Paths starting with "x" go to the extension libraries. The "x" is removed, and the rest must
     * begin with a library name followed by "_"; for example "xfoo_star" asks library "foo" for
     * "star". The first library whose name matches ends the search. If that library throws, the
     * loop goes on to later libraries. Any other path goes through reflection to the built-in
     * library's getImg. Any exception from that call leaves result null.
     */
    public static BufferedImage loadImage(String path) {
        BufferedImage result = null;
        if (path.startsWith("x")) {
            initXImgLibs();
            path = path.substring(1);
            for (int i = 0; i < xImgLibs.size(); i++) {
                try {
                    XImgLib lib = ((XImgLib) xImgLibs.get(i));
                    if (path.startsWith(lib.getName() + "_")) {
                        result = ((XImgLib) xImgLibs.get(i)).getImg(path.substring(lib.getName().length() + 1));
                        break;
                    }
                } catch (Throwable th) { }
            }
        } else {
            try {
                result = (BufferedImage) Reflect.invoke("com.hg.img.ImgLib", "getImg", new Class[] { String.class },
                        new Object[] { path });
            } catch (Exception ex) {
                result = null;
            }
        }

        // Because of this fallback, the method never returns null. Callers get a blank 16x16 ARGB
        // image, which is fully transparent because a new image starts with all pixels zero.
        if (result == null) {
            result = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        }
        return result;
    }

    /**
     * 灰度化
     */
    public static void toGrayscale(BufferedImage original) {
        // Changes the image in place, one pixel at a time.
        int w = original.getWidth();
        int h = original.getHeight();
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int rgb = original.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // The weights add up to 256, so the shift by 8 divides by 256. White gives
                // 255*256>>8 = 255 and black gives 0.
                int avg = (r * 77 + g * 151 + b * 28) >> 8;
                // Alpha is forced to 0xff, so any transparency in the source is lost.
                original.setRGB(x, y, 0xff000000 | (avg << 16) | (avg << 8) | avg);
            }
        }
    }

    /**
     * Reads a comma-separated list of class names from the property doc.xImgLib. Each class is
     * created with its no-argument constructor. A class that fails to load or cast is logged and
     * skipped, and the rest are still loaded. Nothing happens once the list exists, even if it is
     * empty.
     */
    public static void initXImgLibs() {
        if (xImgLibs == null) {
            xImgLibs = new ArrayList();
            String libs = SysMgr.getProperty("doc.xImgLib", "");
            if (libs.length() > 0) {
                String[] lib = libs.split(",");
                for (int i = 0; i < lib.length; i++) {
                    try {
                        xImgLibs.add((XImgLib) Class.forName(lib[i]).newInstance());
                    } catch (Throwable ex) {
                        Log.error("初始化扩展图片库" + lib[i] + "失败:" + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns null on any failure. With the cache off, an exception from readImage is caught by
     * the outer catch. With the cache on, an exception from the cache lookup is treated as a miss,
     * and a freshly read image is stored under its path wrapped in an ExpiringValue.
     */
    private static BufferedImage loadCachedImage(String path) {
        BufferedImage t = null;
        try {
            if (!cacheEnabled) {
                return readImage(path);
            } else {
                if (imageCache == null) {
                    imageCache = new TimedCache(300000L);
                }
                try {
                    t = (BufferedImage) imageCache.get(path);
                } catch (Exception ex) {}
                if (t == null) {
                    try {
                        t = readImage(path);
                        imageCache.put(path, new ExpiringValue(t));
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Throwable ex) {}
        return t;
    }

    /**
     * The finally block closes the stream even when decoding throws. ImageIO.read returns null
     * when no reader recognizes the data, so a null result can come back without any exception.
     */
    private static BufferedImage readImage(String path) throws Exception {
        InputStream in = ElementFactory.openStream(path);
        try {
            return ImageIO.read(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     *
     * @param color
     *            指定颜色色彩替换，color为空时用黑色
     * @param fillColor
     *            填充颜色，为空时用白色
     */
    public static BufferedImage createImage(DocData refDoc, ContainerNode refItem, String path,
            java.awt.Color color, java.awt.Color fillColor, boolean noWhiteEx) {
        // Null or empty paths give null here, unlike loadImage, which always returns an image.
        if (path == null || path.length() == 0) {
            return null;
        }
        // The two colors are used only by the "$" recoloring step: color replaces dark pixels and
        // fillColor replaces light ones.
        if (color == null) {
            color = Color.BLACK;
        }

        if (fillColor == null) {
            fillColor = Color.WHITE;
        }
        boolean bExchg = false;
        // The "$" mark is removed before the other prefix checks, so it can be combined with them.
        // For example, "$?star" recolors the built-in image "star".
        if (path.startsWith("$")) {
            path = path.substring(1);
            bExchg = true;
        }

        BufferedImage image = null;
        // loadImage never returns null, so every "?" path returns from inside this branch and
        // never reaches the loaders below.
        if (path.startsWith("?")) {// 内置图,需要检索
            BufferedImage bImg = loadImage(path.substring(1));
            if (bImg != null) {
                if (bExchg) {
                    image = recolorByThreshold(bImg, color, fillColor);
                } else if (noWhiteEx) // 白色透明替换
                {
                    image = removeColor(bImg, Color.WHITE);
                } else { // 否则强制白色填充
                    image = flattenOnWhite(bImg);
                }
                return image;
            }
        }

        // If no document is given, the reference is resolved against a new empty DocData. A box
        // equal to refItem is skipped, so an item that refers to itself is not rendered into its
        // own image. An unresolved "<" path leaves image null and falls through to the file load
        // below.
        if (path.startsWith("<")) { // 对象引用
            if (refDoc == null) {
                refDoc = new DocData();
            }
            Box refObj = ElementFactory.resolveBox(refDoc, path);
            if (refObj != null && !refObj.equals(refItem)) {
                image = ItemData.renderItem((ItemData) refObj);
            }
        }
        // decodeDataUri returns a blank image when decoding fails. After an exception, image is
        // non-null and the file load below is skipped.
        if (path.startsWith("data:")||path.startsWith("BASE64:")) { // data uri
            image = decodeDataUri(path);
        }
        // This runs only if no earlier branch produced an image. Paths containing "{%" or starting
        // with ":" are never loaded and leave image null.
        if (image == null && path.length() > 0
                && path.indexOf("{%") < 0
                && !path.startsWith(":")) {
            try {
                image = loadCachedImage(path);
            } catch (Exception ex) {
            }
        }
        // This is the same post-processing as the "?" branch. "$" gives a two-color RGB image.
        // noWhiteEx turns near-white pixels transparent. Otherwise the image is flattened onto
        // white.
        if (image != null) {
            if (bExchg) {
                image = recolorByThreshold(image, color, fillColor);
            } else if (noWhiteEx)
            {
                image = removeColor(image, Color.WHITE);
            } else {
                image = flattenOnWhite(image);
            }
        }
        return image;

    }

    /**
     * Only images whose type is neither INT_RGB nor INT_ARGB are redrawn onto white. For example,
     * a 4-byte ABGR PNG comes back as opaque RGB. An INT_ARGB image is returned unchanged,
     * transparency included.
     */
    private static BufferedImage flattenOnWhite(BufferedImage image) {
        if (image!=null&&image.getType()!=BufferedImage.TYPE_INT_RGB
                && image.getType()!=BufferedImage.TYPE_INT_ARGB) { //可能存在带alpha的图片 不透明化
            BufferedImage temp=new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g2=temp.getGraphics();
            g2.setColor(Color.WHITE);
            g2.fillRect(0,0,image.getWidth(), image.getHeight());
            g2.drawImage(image,0,0,null);
            image=temp;
        }
        return image;
    }

    /**
     * Each pixel gets one of two colors depending on its luminance. Alpha is not used, so a fully
     * transparent black pixel counts as dark.
     */
    public static BufferedImage recolorByThreshold(BufferedImage source, Color darkKeep, Color bright) {
        int w = source.getWidth();
        int h = source.getHeight();

        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int rgb = source.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;

                // 计算灰度
                int avg = (r * 77 + g * 151 + b * 28) >> 8;

                // 二值化：保留暗色，变白色
                if (avg < 128) {
                    result.setRGB(x, y, darkKeep.getRGB());
                } else {
                    result.setRGB(x, y, bright.getRGB());
                }
            }
        }

        return result;
    }

    /**
     * Calls the static getImgs method of the built-in library through reflection. Any failure,
     * including a missing class, gives an empty array instead of null.
     */
    public static String[] getImgNames() {
        String[] result;
        try {
            Class clazz = Class.forName("com.hg.img.ImgLib");
            Method m = clazz.getDeclaredMethod("getImgs");
            result = (String[]) m.invoke(null);
        } catch (Throwable ex) {
            result = new String[0];
        }
        return result;
    }

    /**
     * Loads the libraries first if needed, then returns the shared list itself, so changes made by
     * callers affect later loadImage calls.
     */
    public static ArrayList getXImgLibs() {
        initXImgLibs();
        return xImgLibs;
    }

    public static BufferedImage applyMask(BufferedImage base, String maskSpec, String maskColor) {
        return ImageFilters2.applyFilter(base, maskSpec, maskColor);
    }

    public static BufferedImage replaceColor(BufferedImage image, Color from, Color to) {
        return replaceColorWithTolerance(image, from, to, 0);
    }

    /**
     * An INT_ARGB image is changed in place and returned. Any other type is first copied into a
     * new ARGB image, so the caller's image is left untouched.
     */
    public static BufferedImage replaceColorWithTolerance(BufferedImage image, Color from, Color to, int tolerance) {
        BufferedImage image1 = null;
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            image1 = image;
        } else {
            image1 = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            image1.getGraphics().drawImage(image, 0, 0, null);
            image = image1;
        }
        for (int i = 0; i < image.getWidth(); i++) {
            for (int j = 0; j < image.getHeight(); j++) {
                // With no tolerance, the full ARGB values must match exactly, alpha included.
                if (tolerance == 0) {
                    if (image.getRGB(i, j) == from.getRGB()) {
                        image.setRGB(i, j, to.getRGB());
                    }
                } else {
                    // new Color(int) ignores the alpha bits, so only red, green and blue are
                    // compared. The bounds are strict: with tolerance 48 and white, a channel must
                    // lie between 208 and 255.
                    Color color = new Color(image.getRGB(i, j));
                    if (color.getRed() > from.getRed() - tolerance && color.getRed() < from.getRed() + tolerance
                            && color.getGreen() > from.getGreen() - tolerance
                            && color.getGreen() < from.getGreen() + tolerance
                            && color.getBlue() > from.getBlue() - tolerance && color.getBlue() < from.getBlue() + tolerance) {
                        image.setRGB(i, j, to.getRGB());
                    }
                }
            }
        }
        return image;
    }

    public static BufferedImage removeColor(BufferedImage image, Color color) {
        // The target color is white with alpha 0. With tolerance 48, pixels whose channels are all
        // 208 or more become fully transparent.
        return replaceColorWithTolerance(image, color, new Color(255, 255, 255, 0), 48);
    }

    /**
     * Keeps only the boundary of the dark regions. A dark pixel stays if it lies on the image edge
     * or if any of its eight neighbors is light; a dark pixel surrounded on all sides is cleared.
     */
    private static byte[][] erodeMask(BufferedImage image, int threshold) { // threshold==255
        // 时白色当作黑色处理，不为255时更大的值当黑色
        int w = image.getWidth();
        int h = image.getHeight();
        byte[][] mask = toBinaryMask(image, threshold);
        byte[][] dst = new byte[w][h];
        // 3*3范围内全为黑色的点为内部点，清除，只保留边缘
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (mask[x][y] == 1) {
                    // The edge tests come first, so the short-circuiting || never reaches a
                    // neighbor index outside the array.
                    if (x == 0 || x == w - 1 || y == 0 || y == h - 1 || mask[x - 1][y - 1] == 0 || mask[x - 1][y - 1] == 0
                            || mask[x][y - 1] == 0 || mask[x + 1][y - 1] == 0 || mask[x - 1][y] == 0 || mask[x + 1][y] == 0
                            || mask[x - 1][y + 1] == 0 || mask[x][y + 1] == 0 || mask[x + 1][y + 1] == 0) {
                        dst[x][y] = 1;
                    } else {
                        dst[x][y] = 0;
                    }
                } else {
                    dst[x][y] = 0;
                }
            }
        }
        return dst;
    }

    /**
     * Returns an array indexed [x][y] with 1 for dark pixels (luminance at most threshold) and 0
     * for the rest. With threshold 128, a gray of 128 maps to 1 and a gray of 129 maps to 0.
     */
    private static byte[][] toBinaryMask(BufferedImage image, int threshold) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[][] mask = new byte[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                int avg = (r * 77 + g * 151 + b * 28) >> 8;
                if (avg > threshold) {
                    mask[x][y] = 0;
                } else {
                    mask[x][y] = 1;
                }
            }
        }
        return mask;
    }

    /**
     * The mask must be at least w by h. The result is opaque RGB with exactly two colors.
     */
    private static BufferedImage maskToImage(byte[][] mask, int w, int h, Color dotColor, Color bgColor) {
        BufferedImage image2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (mask[x][y] == 1) {
                    image2.setRGB(x, y, dotColor.getRGB());
                } else {
                    image2.setRGB(x, y, bgColor.getRGB());
                }
            }
        }
        return image2;
    }

    /**
     * Dark regions become one-pixel outlines in dotColor on bgColor.
     */
    public static BufferedImage outlineImage(BufferedImage image, int threshold, Color dotColor, Color bgColor) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[][] mask = erodeMask(image, threshold);
        return maskToImage(mask, w, h, dotColor, bgColor);

    }

    /**
     * 二值化
     */
    public static BufferedImage thresholdImage(BufferedImage image, int threshold, Color dotColor, Color bgColor) {
        // Pixels with luminance at most threshold become dotColor and all others become bgColor.
        int w = image.getWidth();
        int h = image.getHeight();
        byte[][] mask = toBinaryMask(image, threshold);
        return maskToImage(mask, w, h, dotColor, bgColor);
    }

    /**
     * The input is upper-cased, so lowercase commands act like the uppercase ones. Spaces,
     * newlines and commas end a number. Command letters end the pending number and flush the
     * previous command. Any other character, including "-", is added to the current number text,
     * so "10-5" is read as a single token. For example, "M 0 0 L 10 0 10 10 Z" gives moveTo(0,0),
     * lineTo(10,0), lineTo(10,10), closePath.
     */
    public static Shape parsePath(String path) {
        GeneralPath shape = new GeneralPath();
        String upper = path.toUpperCase();
        ArrayList number = new ArrayList();
        StringBuffer sb = new StringBuffer();
        char lastcmd = ' ';
        for (int i = 0; i < upper.length(); i++) {
            char code = upper.charAt(i);
            if (code == 'M' || code == 'L' || code == 'Q' || code == 'C' || code == 'Z') {
                if (sb.length() > 0) {
                    number.add(new Double(ValueConverter.parseDouble(sb.toString())));
                }
                sb.setLength(0);
                // The flush happens before lastcmd changes, so the numbers collected so far go to
                // the command that came before this letter. The first flush, with lastcmd ' ',
                // drops any numbers that appear before the first command.
                flushPathCommand(shape, lastcmd, number);
                lastcmd = code;
            } else if (Character.isSpaceChar(code) || code == '\n' || code == ',') {
                if (sb.length() > 0) {
                    number.add(new Double(ValueConverter.parseDouble(sb.toString())));
                }
                sb.setLength(0);
            } else {
                sb.append(code);
            }
        }
        if (sb.length() > 0) {
            number.add(new Double(ValueConverter.parseDouble(sb.toString())));
        }
        // Flushes the last command, such as a closing Z or the final coordinates.
        flushPathCommand(shape, lastcmd, number);
        return shape;
    }

    /**
     * Uses the numbers in fixed-size groups: 2 for M and L, 4 for Q, 6 for C. Numbers left over at
     * the end are dropped; for example, L with 5 numbers makes two lineTo calls. Z ignores any
     * numbers. The list is always cleared for the next command.
     */
    private static void flushPathCommand(GeneralPath shape, char lastcmd, ArrayList number) {
        if (lastcmd == 'M') {
            for (int i = 0; i + 1 < number.size(); i += 2) {
                shape.moveTo(((Double) number.get(i)).floatValue(), ((Double) number.get(i + 1)).floatValue());
            }
        } else if (lastcmd == 'L') {
            for (int i = 0; i + 1 < number.size(); i += 2) {
                shape.lineTo(((Double) number.get(i)).floatValue(), ((Double) number.get(i + 1)).floatValue());
            }
        } else if (lastcmd == 'Q') {
            for (int i = 0; i + 3 < number.size(); i += 4) {
                shape.quadTo(((Double) number.get(i)).floatValue(), ((Double) number.get(i + 1)).floatValue(),
                        ((Double) number.get(i + 2)).floatValue(), ((Double) number.get(i + 3)).floatValue());
            }
        } else if (lastcmd == 'C') {
            for (int i = 0; i + 5 < number.size(); i += 6) {
                shape.curveTo(((Double) number.get(i)).floatValue(), ((Double) number.get(i + 1)).floatValue(),
                        ((Double) number.get(i + 2)).floatValue(), ((Double) number.get(i + 3)).floatValue(),
                        ((Double) number.get(i + 4)).floatValue(), ((Double) number.get(i + 5)).floatValue());
            }
        } else if (lastcmd == 'Z') {
            shape.closePath();
        }
        number.clear();
    }

    /**
     * Writes absolute coordinates as doubles, separated by spaces, in the command letters that
     * parsePath reads.
     */
    public static String shapeToPath(Shape shape) {
        StringBuffer sb = new StringBuffer();
        PathIterator pi = shape.getPathIterator(null);
        while (!pi.isDone()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            double[] v = new double[6];
            switch (pi.currentSegment(v)) {
            case PathIterator.SEG_CLOSE:
                sb.append("Z");
                break;
            case PathIterator.SEG_MOVETO:
                sb.append("M " + v[0] + " " + v[1]);
                break;
            case PathIterator.SEG_LINETO:
                sb.append("L " + v[0] + " " + v[1]);
                break;
            case PathIterator.SEG_QUADTO:
                sb.append("Q " + v[0] + " " + v[1] + " " + v[2] + " " + v[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                sb.append("C " + v[0] + " " + v[1] + " " + v[2] + " " + v[3] + " " + v[4] + " " + v[5]);
                break;
            default:
                break;
            }
            pi.next();
        }
        return sb.toString();
    }

    /**
     * Coordinates are cut to ints with a cast, which rounds toward zero. A quadratic segment is
     * written as a C command whose second control point is the segment's end point.
     */
    public static String shapeToIntPath(Shape shape) {
        StringBuffer sb = new StringBuffer();
        PathIterator pi = shape.getPathIterator(null);
        while (!pi.isDone()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            double[] v = new double[6];
            switch (pi.currentSegment(v)) {
            case PathIterator.SEG_CLOSE:
                sb.append("Z");
                break;
            case PathIterator.SEG_MOVETO:
                sb.append("M " + (int) v[0] + " " + (int) v[1]);
                break;
            case PathIterator.SEG_LINETO:
                sb.append("L " + (int) v[0] + " " + (int) v[1]);
                break;
            case PathIterator.SEG_QUADTO:
                sb.append("C " + (int) v[0] + " " + (int) v[1] + " " + (int) v[2] + " " + (int) v[3] + " " + (int) v[2] + " "
                        + (int) v[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                sb.append("C " + (int) v[0] + " " + (int) v[1] + " " + (int) v[2] + " " + (int) v[3] + " " + (int) v[4] + " "
                        + (int) v[5]);
                break;
            default:
                break;
            }
            pi.next();
        }
        return sb.toString();
    }

    /**
     * 打印字体所有字的轮廓
     */
    public static void dumpGlyphOutlines(String face, String allGlyphs) {
        // For each character in allGlyphs, gets a font of size 1000 and prints that character's
        // outline to standard output as a path. The first exception ends the loop without any
        // message.
        BufferedImage temp = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        try {
            FontRenderContext fontcontext = ((Graphics2D) temp.getGraphics()).getFontRenderContext();
            for (int a = 0; a < allGlyphs.length(); a++) {
                Font font = FontFactory.getFont(face, Font.PLAIN, 1000.0F);
                GlyphVector g = font.createGlyphVector(fontcontext, allGlyphs.substring(a, a + 1));
                Shape shape = g.getOutline();
                System.out.println(shapeToPath(shape));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * An image that is not already a RenderedImage is first drawn into an ARGB buffer of the same
     * size.
     */
    public static String toDataUri(java.awt.Image image) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        RenderedImage ri = null;
        if (image instanceof RenderedImage) {
            ri = (RenderedImage) image;
        } else {
            ri = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            ((BufferedImage) ri).getGraphics().drawImage(image, 0, 0, null);
        }
        // Images over the limit are rescaled by scaleToFit, which draws them onto white RGB, so
        // large images lose transparency. If PNG encoding fails, the result is the header followed
        // by whatever bytes were written.
        if (ri.getWidth() > maxImageSize || ri.getHeight() > maxImageSize) { // 缩放为合适大小
            if (!(ri instanceof BufferedImage)) {
                BufferedImage bi = new BufferedImage(ri.getWidth(), ri.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = (Graphics2D) bi.getGraphics();
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, ri.getWidth(), ri.getHeight());
                g2.drawImage((Image) image, new AffineTransform(), null);
                ri = bi;
            }
            ri = scaleToFit((BufferedImage) ri, maxImageSize);
        }
        try {
            ImageIO.write(ri, "png", output);
        } catch (Exception ex) {
        }

        return "data:image/png;base64," + StringUtil.base64Encode(output.toByteArray());
    }

    /**
     * Turns on quality rendering, antialiasing and fractional metrics. The text hint is set only
     * when one has been configured.
     */
    public static void applyQualityHints(Graphics2D g2) {
        if (textAntialiasHint != null) {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasHint);
        }
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /**
     * 返回由data uri生成的图片
     */
    public static BufferedImage decodeDataUri(String link) {
        // Looks for "base64," anywhere after the first character; if it is not found, a "BASE64:"
        // prefix is removed instead. Decoding errors give a blank 20x20 transparent image.
        // ImageIO.read can still return null for bytes it does not recognize.
        String base64Code = "";
        if (link.indexOf("base64,") > 0) {
            base64Code = link.substring(link.indexOf("base64,") + 7);
        } else if (link.startsWith("BASE64:")) {
            base64Code = link.substring(7);
        }

        try {
            ByteArrayInputStream bi = new ByteArrayInputStream(StringUtil.base64Decode(base64Code));
            return ImageIO.read(bi);
        } catch (Exception ex) {
            return new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        }
    }

    public static String embedFileAsDataUri(String src) {
        try {
            if ((!src.startsWith(ElementFactory.resourcePrefix) && (new File(src)).exists())
                    || src.startsWith("file://")) {
                InputStream in = (new FileUtils(src)).openInputStream();
                BufferedImage image = ImageIO.read(in);
                src = toDataUri(image);
                in.close();
            }
        } catch (Throwable th) {
        }
        return src;
    }

    /**
     * Drops the loaded libraries so that the next call to initXImgLibs reads the property again.
     */
    public static void resetXImgLibs() {
        xImgLibs = null;
    }

    /**
     * Scales by the longer side, using height when the sides are equal. For example, 2400x1000
     * with a maximum of 1200 gives a scale of 0.5 and a result of 1200x500 on white RGB. Images
     * already within the limit are returned as the same object.
     */
    public static BufferedImage scaleToFit(BufferedImage image, int maxSize) {
        if (image.getWidth() > maxSize || image.getHeight() > maxSize) {
            double scale;
            if (image.getWidth() > image.getHeight()) {
                scale = (double) maxSize / image.getWidth();
            } else {
                scale = (double) maxSize / image.getHeight();
            }
            BufferedImage scaled = new BufferedImage((int) (image.getWidth() * scale), (int) (image.getHeight() * scale),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D sg = (Graphics2D) scaled.getGraphics();
            sg.setColor(Color.WHITE);
            sg.fillRect(0, 0, scaled.getWidth(), scaled.getHeight());
            sg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            sg.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            sg.dispose();
            image = scaled;
        }
        return image;
    }

    /**
     * Fits the image inside the box without changing its shape, then centers it. For example, a
     * 200x100 image in a 100x100 box has ratio 2 > 1, so the scale is 0.5, and it is drawn 100x50
     * at (0,25).
     */
    public static void drawCentered(Graphics g, BufferedImage imgChart, int width, int height) {
        java.awt.Image image = imgChart;
        double imageRatio = (double) imgChart.getWidth() / (double) imgChart.getHeight();
        double boxRatio = (double) width / (double) height;
        double scale;
        if (imageRatio > boxRatio) {
            scale = (double) width / imgChart.getWidth();
        } else {
            scale = (double) height / imgChart.getHeight();
        }
        g.drawImage(image, (width - (int) (imgChart.getWidth() * scale)) / 2, (height - (int) (imgChart.getHeight() * scale))
                / 2, (int) (imgChart.getWidth() * scale), (int) (imgChart.getHeight() * scale), null);
    }

    /**
     * Draws spokes from the center of the outline's bounds out to points spaced quadNum apart
     * along the flattened outline. Each spoke is a pair of quadratic curves that bow sideways by
     * multiplierFactor times the length of that edge.
     */
    public static Shape radialFill(Shape outline, double multiplierFactor, int quadNum) {
        GeneralPath gp = new GeneralPath();
        Rectangle rb = outline.getBounds();
        Point origin = new Point((int) rb.getCenterX(), (int) rb.getCenterY());
        gp.moveTo(origin.x, origin.y);
        double flatness = 10;
        // With flatness 10, the flattening iterator returns only move, line and close segments, so
        // quadratic and cubic cases are not needed.
        PathIterator srcPi = new FlatteningPathIterator(outline.getPathIterator(null), flatness);
        float coords[] = new float[6];

        float wx = 0, wy = 0, ox = 0, oy = 0, mx = 0, my = 0;
        float onext = 0;

        double baselineOffset = multiplierFactor;
        double deviation = 0;

        // A quadNum below 1 is raised to 1 so that the step is always positive.
        if (quadNum < 1) {
            quadNum = 1;
        }

        while (!srcPi.isDone()) {
            int type = srcPi.currentSegment(coords);
            switch (type) {
            // Uses the subpath start as the end point and falls through to the line case, so the
            // closing edge also gets spokes.
            case PathIterator.SEG_CLOSE:
                coords[0] = mx;
                coords[1] = my;
                gp.closePath();

                // fall into
            case PathIterator.SEG_LINETO: {
                float x, y, dx, dy;
                x = coords[0];
                y = coords[1];
                dx = x - ox;
                dy = y - oy;
                float theta = (float) Math.atan2(dy, dx);
                float len = (float) Math.sqrt(dx * dx + dy * dy);
                if (len >= onext) {
                    float fac = 1f / len;
                    deviation = baselineOffset * len;
                    // We'll alternate the arc segments.. some go "left",
                    // and some go "right".
                    gp.moveTo(origin.x, origin.y);
                    // quadNum/2 uses integer division, so quadNum 4 on an edge of length 10
                    // samples at 2, 6 and 10. onext finishes at 14 and the edge length is then
                    // subtracted, leaving 4. A following edge shorter than 4 gets no spokes. The
                    // next edge long enough to sample starts again at quadNum/2.
                    for (onext = quadNum / 2; onext <= len; onext += quadNum) {
                        wx = ox + onext * dx * fac;
                        wy = oy + onext * dy * fac;
                        gp.quadTo((float) (wx - deviation * Math.cos(theta)), (float) (wy - deviation * Math.sin(theta)), wx,
                                wy);
                        gp.quadTo((float) (wx + deviation * Math.cos(theta)), (float) (wy + deviation * Math.sin(theta)),
                                origin.x, origin.y);
                    }
                }
                onext -= len;
                ox = x;
                oy = y;
                break;
            }

            // A new subpath resets the carried distance and records the start point that SEG_CLOSE
            // returns to.
            case PathIterator.SEG_MOVETO: {
                wx = mx = coords[0];
                wy = my = coords[1];
                ox = wx;
                oy = wy;
                gp.moveTo(wx, wy);
                onext = 0;
                break;
            }
            }
            srcPi.next();
        }

        return gp;
    }

    /**
     * Draws a halo in the inverted current color, using a round stroke one fifth of the font size
     * wide along the text outline. The text itself is then drawn over it in the original color.
     * Afterwards the stroke is a default BasicStroke, not the caller's earlier stroke.
     */
    public static void drawOutlinedText(Graphics2D g2, String s, int x, int y) {
        Color oldColor = g2.getColor();
        Font oldFont = g2.getFont();

        g2.setColor(ColorUtil.invert(oldColor)); // 绘制背景
        TextLayout tl = new TextLayout(s, oldFont, g2.getFontRenderContext());
        Stroke s2 = new BasicStroke(oldFont.getSize2D() / 5F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2.setStroke(s2);
        AffineTransform at = new AffineTransform();
        at.translate(x, y);
        g2.draw(tl.getOutline(at));

        g2.setStroke(new BasicStroke());
        g2.setColor(oldColor); // 绘制正式的字
        g2.drawString(s, x, y);
    }

    /**
     * Scans each row for runs of dark pixels (luminance below 128) and adds each run as a
     * one-pixel-high rectangle to the Area. For example, the row "..##.#" adds a rectangle at x=2
     * with width 2 and one at x=5 with width 1.
     */
    public static Shape bitmapToArea(java.awt.image.BufferedImage image) {
        int imgWd = image.getWidth();
        int imgHt = image.getHeight();
        Area area = new Area();
        for (int y = 0; y < imgHt; y++) {
            int x0 = -1;
            for (int x = 0; x < imgWd; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                int avg = (r * 77 + g * 151 + b * 28) >> 8;
                if (avg < 128) {
                    if (x0 < 0) { // reached first black
                        x0 = x;
                    }
                } else if (x0 >= 0) { // end of black run
                    area.add(new Area(new Rectangle(x0, y, x - x0, 1)));
                    x0 = -1;
                }
            }
            // Closes a run that reaches the right edge, since no light pixel ended it.
            if (x0 >= 0) {
                area.add(new Area(new Rectangle(x0, y, imgWd - x0, 1))); // finish line
            }
        }
        return area;
    }

    /**
     * A BufferedImage is returned as the same object. Any other image is drawn onto an opaque
     * white RGB image.
     */
    public static BufferedImage toBufferedImage(java.awt.Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        } else {
            BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
            Graphics g = result.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, result.getWidth(), result.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
            return result;
        }
    }

    /**
     * Makes a 50-pixel preview using renderShape.
     */
    public static BufferedImage shapeToImage(Shape shape) {
        return renderShape(shape, 50);
    }

    /**
     * Scales the shape on each axis separately to size-2 pixels, so its aspect ratio is not kept;
     * for example, 100x200 bounds at size 50 scale by 0.48 and 0.24. It is then moved to the
     * origin, filled with a gradient from the selection background to white, and outlined in black
     * with a 0.5 stroke.
     */
    public static BufferedImage renderShape(Shape shape, int size) {
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D) result.getGraphics();
        g2.setColor(Color.white);
        g2.fillRect(0, 0, size, size);
        Color m_shapeColor = Color.BLACK;

        g2.setColor(m_shapeColor);

        Rectangle2D ob = shape.getBounds2D();
        AffineTransform at = new AffineTransform();
        at.scale((size - 2) / ob.getWidth(), (size - 2) / ob.getHeight());
        shape = at.createTransformedShape(shape);
        ob = shape.getBounds2D();
        at = new AffineTransform();
        at.translate(-ob.getX(), -ob.getY());
        Shape shape2 = at.createTransformedShape(shape);
        applyQualityHints(g2);
        Paint paint = new GradientPaint(0, 0, Icons.getTranslucentSelectionBackground(), result.getWidth(), result.getHeight(),
                Color.WHITE);
        g2.setPaint(paint);
        g2.fill(shape2);
        g2.setColor(m_shapeColor);
        g2.setStroke(new BasicStroke(.5f));
        g2.draw(shape2);

        g2.dispose();
        return result;
    }

    /**
     * The image drawn onto an opaque background of the given color.
     */
    public static BufferedImage withBackground(BufferedImage image, Color background) {
        // Transparent pixels in the source show the background, and the result has no alpha
        // channel.
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * Replaces exact matches only. Like replaceColor, it changes an INT_ARGB input in place.
     */
    public static BufferedImage recolor(BufferedImage image, Color from, Color to) {
        return replaceColor(image, from, to);
    }

    /**
     * A named outline in a 100 x 100 square: ellipse (oval, circle), roundRect, triangle, diamond;
     * a name starting with M is read as a path (parsePath); anything else is the square.
     */
    public static Shape shapeFor(String name) {
        if (name.equals("ellipse") || name.equals("oval") || name.equals("circle")) {
            return new java.awt.geom.Ellipse2D.Double(0, 0, 100, 100);
        }
        if (name.equals("roundRect")) {
            return new java.awt.geom.RoundRectangle2D.Double(0, 0, 100, 100, 20, 20);
        }
        if (name.equals("triangle")) {
            // The apex is at the top center and the base runs along the bottom edge.
            return parsePath("M 50 0 L 100 100 0 100 Z");
        }
        if (name.equals("diamond")) {
            return parsePath("M 50 0 L 100 50 50 100 0 50 Z");
        }
        // The named shapes above match only with exact case, so "Ellipse" does not start with M
        // and falls through to the square. Names starting with "m" are accepted too, because
        // parsePath upper-cases its input.
        if (name.toUpperCase().startsWith("M")) {
            return parsePath(name);
        }
        return new Rectangle(0, 0, 100, 100);
    }

    /** images can be read to size the elements that show them (HtmlDocumentParser; WP4) */
    public static boolean available = true;
}
