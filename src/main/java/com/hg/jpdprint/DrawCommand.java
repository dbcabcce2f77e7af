/*
 * Replays one recorded drawing call onto a Graphics2D. Each command holds an integer opcode, the
 * index of its target graphics in a shared list, and the arguments for that call. execute looks up
 * the graphics by index and picks the branch for the opcode. It then unboxes the arguments in
 * order with a running cursor and calls the matching Graphics2D method. Shapes, images and
 * transforms are passed by index into the shapes list or the Page rather than inline. One opcode
 * appends a child graphics to the list, so later commands can target it by its new index. Commands
 * must be replayed in recording order, because clip, transform, paint, font and stroke changes
 * stay on the graphics for every command after them.
 */
package com.hg.jpdprint;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * One command per recorded call; it is built with its arguments already boxed and does its work
 * only when execute is called with the graphics list, page and shapes of the current replay.
 */
public class DrawCommand {

    /**
     * The branch in execute, not the constant's name, decides what each value does; values with no
     * branch there, including every reserved one, make execute do nothing.
     */
    public final static int OP_RESERVED_1 = 1;
    public final static int OP_RESERVED_2 = 2;
    public final static int OP_RESERVED_3 = 3;
    public final static int OP_RESERVED_4 = 4;
    public final static int OP_DRAW_STRING = 5;
    public final static int OP_RESERVED_6 = 6;
    public final static int OP_DRAW_TEXT = 7;
    public final static int OP_SET_COLOR = 8;
    public final static int OP_DRAW_SHAPE = 9;
    public final static int OP_FILL_SHAPE_LIST = 10;
    public final static int OP_CLIP_SHAPE = 11;
    public final static int OP_SET_PAINT = 12;
    public final static int OP_TRANSLATE_INT = 13;
    public final static int OP_SET_CLIP_SHAPE = 14;
    public final static int OP_TRANSLATE_DOUBLE = 15;
    public final static int OP_DRAW_POLYGON = 16;
    public final static int OP_DRAW_POLYLINE = 17;
    public final static int OP_TRANSFORM = 18;
    public final static int OP_SHEAR = 19;
    public final static int OP_SCALE = 20;
    public final static int OP_SET_TRANSFORM = 21;
    public final static int OP_SET_BACKGROUND = 22;
    public final static int OP_ROTATE_PIVOT = 23;
    public final static int OP_PUSH_GRAPHICS = 24;
    public final static int OP_SET_FOREGROUND = 25;
    public final static int OP_SET_PAINT_MODE = 26;
    public final static int OP_SET_XOR_MODE = 27;
    public final static int OP_SET_FONT = 28;
    public final static int OP_CLIP_RECT = 29;
    public final static int OP_SET_CLIP_RECT = 30;
    public final static int OP_SET_COMPOSITE = 31;
    public final static int OP_COPY_AREA = 32;
    public final static int OP_DRAW_LINE = 33;
    public final static int OP_FILL_RECT = 34;
    public final static int OP_CLEAR_RECT = 35;
    public final static int OP_DRAW_ROUND_RECT_OUTLINE = 36;
    public final static int OP_FILL_ROUND_RECT = 37;
    public final static int OP_DRAW_OVAL = 38;
    public final static int OP_FILL_OVAL = 39;
    public final static int OP_DRAW_ARC_OUTLINE = 40;
    public final static int OP_FILL_ARC_OUTLINE = 41;
    public final static int OP_FILL_ARC = 42;
    public final static int OP_DRAW_ROUND_RECT = 43;
    public final static int OP_ROTATE = 44;
    public final static int OP_DRAW_RENDERED_IMAGE_A = 45;
    public final static int OP_DRAW_ARC = 46;
    public final static int OP_SET_STROKE = 47;
    public final static int OP_DRAW_IMAGE_COLOR = 48;
    public final static int OP_DRAW_RENDERED_IMAGE = 49;
    public final static int OP_DRAW_IMAGE_SRC = 50;
    public final static int OP_DRAW_IMAGE_SRC_COLOR = 51;
    public final static int OP_DRAW_IMAGE_BG = 52;
    public final static int OP_DRAW_RENDERED_IMAGE_B = 53;
    public final static int OP_RESERVED_54 = 54;
    public final static int OP_DRAW_IMAGE = 55;
    public final static int OP_DRAW_IMAGE_SCALED = 56;
    public final static int OP_GET_TRANSFORM = 57;
    public final static int OP_DRAW_IMAGE_FULL = 58;
    public final static int OP_RESERVED_59 = 59;
    public final static int OP_RESERVED_60 = 60;
    public final static int OP_RESERVED_61 = 61;
    

    /**
     * Compared against the OP_ constants in execute to choose the single branch that runs.
     */
    public int opcode;
    /**
     * Position of the target in the graphics list passed to execute; it must be in range or the
     * lookup throws before any drawing.
     */
    public int graphicsIndex;
    /**
     * Read strictly by position; the count and boxed types must match what the chosen branch casts
     * them to, or a ClassCastException or ArrayIndexOutOfBoundsException is thrown.
     */
    public Object[] args;
    public static ArrayList cases = new ArrayList();

    /**
     * The argument array is stored as given, so the command sees whatever the array holds when
     * execute runs.
     */
    public DrawCommand(int opcode, int graphicsIndex, Object[] args) {
        this.opcode = opcode;
        this.graphicsIndex = graphicsIndex;
        this.args = args;
    }

    /**
     * Draws with the current font unless it cannot display some non-space character. In that case
     * the whole string is drawn in a Dialog font of the same style and size, and the original font
     * is put back afterwards, so later commands and the font checks in execute see the recorded
     * font.
     */
    private static void drawText(Graphics2D g, String str, float x, float y) {
        Font f = g.getFont();
        boolean useFallbackFont = false;
        for (int i = 0; i < str.length(); i++) {
            // Spaces are skipped, so a font with no glyph for a space alone never triggers the
            // fallback; one missing letter anywhere switches the whole string.
            if (!Character.isSpaceChar(str.charAt(i)) && !f.canDisplay(str.charAt(i))) {
                useFallbackFont = true;
                break;
            }
        }
        Font fallbackFont = useFallbackFont
            ? new Font("Dialog", f.getStyle(), f.getSize())
            : null;

        if (useFallbackFont) g.setFont(fallbackFont);
        g.drawString(str, x, y);
        // Restoring here keeps the fallback local to this one call.
        if (useFallbackFont)  g.setFont(f);
    }

    /**
     * The target is graphics.get(graphicsIndex). shapes supplies indexed shapes for the fill,
     * draw, clip and stroke branches, and page supplies images and stored transforms. The cursor i
     * advances once per argument read, and Java evaluates call arguments left to right, so args
     * must list values in the same order as the Graphics2D method's parameters.
     */
    public void execute(ArrayList graphics, Page page, ArrayList shapes) {
        int i;
        Graphics2D g = (Graphics2D) graphics.get(graphicsIndex);
        i = 0;
        
        if (opcode == OP_PUSH_GRAPHICS) {
            // Appends a copy of the target graphics; its index is the list size before the add,
            // and changes made through it leave the original's state untouched.
            graphics.add(g.create());

        } else if (opcode == OP_SET_PAINT_MODE) {
            g.setPaintMode();

        } else if (opcode == OP_DRAW_STRING) {
            // Layout: text, then x and y as Float.
            String s = (String) args[i++];
            float x = ((Float) args[i++]).floatValue();
            float y = ((Float) args[i++]).floatValue();
            drawText(g, s, x, y);


        } else if (opcode == OP_DRAW_IMAGE_SCALED) {
            // Layout: text, x, y, two slots that are skipped, an Integer size, then, only when
            // outlines are used, a float array of glyph triples.
            String s = (String) args[i++];
            float x = ((Float) args[i++]).floatValue();
            float y = ((Float) args[i++]).floatValue();
            // two unused arguments
            i += 2;
            int fontSize = ((Integer) args[i++]).intValue();
            // Text is drawn as a string when the current font's name is empty or equals its family
            // name; otherwise each glyph is filled as an outline taken from the page.
            if (g.getFont().getName().length() == 0 || g.getFont().getName().equals(g.getFont().getFamily())) {
                drawText(g, s, x, y);
            
            } else {
                // Glyph outlines stored in the page: index, x, y per glyph
                float glyphs[] = (float[])args[i++];
                // Outlines come from the page's shape list, not from the shapes parameter used by
                // the other branches.
                ArrayList pageSlides = page.getShapes();
                double xMinNew = 0;
                // The loop reuses i, so nothing more is read from args here; each step consumes
                // three floats: shape index, x and y.
                for (i = 0; i < glyphs.length; i += 3) {
                    
                    // The float index is truncated to int before the lookup, so it must hold a
                    // whole number within the page's list.
                    Shape glyphShape = (Shape)pageSlides.get((int)glyphs[i]);
                    Rectangle glyphBounds = glyphShape.getBounds();
                    xMinNew += glyphBounds.width / 1000.0;
                    
                    AffineTransform scaleAt = new AffineTransform();
                    // Outlines are scaled by fontSize / 1000 on both axes: with size 12 the factor
                    // is 0.012, so an outline 1000 units tall is filled 12 units tall.
                    scaleAt.scale(fontSize / 1000.0, fontSize / 1000.0);
                    Shape newShape = scaleAt.createTransformedShape(glyphShape);
                    AffineTransform moveAt = new AffineTransform();
                    // Scaling is applied first and the move second, so the recorded x and y are
                    // not themselves scaled.
                    moveAt.translate(glyphs[i + 1],
                                    glyphs[i + 2] + glyphBounds.y - glyphBounds.y);
                    g.fill(moveAt.createTransformedShape(newShape));
                }
            }


        } else if (opcode == OP_FILL_SHAPE_LIST) {
            // Indexed shapes
            g.fill((Shape)shapes.get(((Integer)args[0]).intValue()));


        } else if (opcode == OP_DRAW_SHAPE) {
            // Indexed shapes
            g.draw((Shape)shapes.get(((Integer)args[0]).intValue()));


        } else if (opcode == OP_ROTATE_PIVOT) {
            // Indexed shapes
            try {
                // Intersects the current clip with the indexed shape; if the lookup or cast
                // throws, clip(null) is called instead, which clears the clip.
                g.clip((Shape)shapes.get(((Integer)args[0]).intValue()));
            } catch (Exception ex) {
                g.clip(null);
            }

        } else if (opcode == OP_SET_COMPOSITE) {
            // Indexed shapes
            int index = ((Integer)args[0]).intValue();
            // A negative index means no shape and removes the clip, while a non-negative one
            // replaces the clip outright instead of intersecting it.
            if (index >= 0) {
                g.setClip((Shape)shapes.get(index));
            } else {
                g.setClip(null);
            }


        } else if (opcode == OP_SET_PAINT) {
            // The paint object travels inline in args, not by index.
            g.setPaint((Paint)args[0]);


        } else if (opcode == OP_DRAW_ROUND_RECT) {
            // Layout: x array, y array, point count; the count is the number of points used from
            // the arrays.
            g.drawPolygon((int[])args[i++], (int[])args[i++], ((Integer)args[i++]).intValue());


        } else if (opcode == OP_FILL_ARC) {
            // Same x array, y array and count layout, drawn as an open polyline.
            g.drawPolyline((int[])args[i++], (int[])args[i++], ((Integer)args[i++]).intValue());


        } else if (opcode == OP_ROTATE) {
            // Same x array, y array and count layout, filled as a closed polygon.
            g.fillPolygon((int[])args[i++], (int[])args[i++], ((Integer)args[i++]).intValue());


        } else if (opcode == OP_DRAW_RENDERED_IMAGE_A || opcode == OP_DRAW_RENDERED_IMAGE_B) {
            // Indexed images
            g.drawRenderedImage(page.getImage(((Integer)args[i++]).intValue()), (AffineTransform)args[i++]);


        } else if (opcode == OP_DRAW_IMAGE_BG) {
            // Indexed images
            g.drawImage(page.getImage(((Integer)args[i++]).intValue()), null, ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
                    

        } else if (opcode == OP_DRAW_ARC) {
            // Indexed images
            g.drawImage(page.getImage(((Integer)args[i++]).intValue()), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), null);
                    

        } else if (opcode == OP_DRAW_IMAGE_COLOR) {
            // Indexed images
            g.drawImage(page.getImage(((Integer)args[i++]).intValue()), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), (Color)args[i++], null);
            

        } else if (opcode == OP_SET_STROKE) {
            // Indexed images
            g.drawImage(page.getImage(((Integer)args[i++]).intValue()), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), null);


        } else if (opcode == OP_DRAW_RENDERED_IMAGE) {
            // Indexed images
            g.drawImage(page.getImage(((Integer)args[i++]).intValue()), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), (Color)args[i++], null);


        } else if (opcode == OP_DRAW_IMAGE_SRC) {
            // Indexed images
            g.drawImage(page.getImage(((Integer)args[i++]).intValue()), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), null);


        } else if (opcode == OP_DRAW_IMAGE_SRC_COLOR) {
            // Indexed images
            g.drawImage(page.getImage(((Integer)args[i++]).intValue()), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), (Color)args[i++], null);


        } else if (opcode == OP_DRAW_ARC_OUTLINE) {
            // Layout: x, y, width, height, start angle, arc angle, with the angles in degrees.
            g.drawArc(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());


        } else if (opcode == OP_FILL_ARC_OUTLINE) {
            // Same six-value layout as the arc outline branch, filled as a pie shape.
            g.fillArc(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());


        } else if (opcode == OP_DRAW_ROUND_RECT_OUTLINE) {
            // Layout: x, y, width, height, arc width, arc height.
            g.drawRoundRect(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());


        } else if (opcode == OP_FILL_ROUND_RECT) {
            // Same six-value layout as the rounded outline branch, but filled.
            g.fillRoundRect(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());

        
        } else if (opcode == OP_COPY_AREA) {
            // Layout: x, y, width, height, then dx and dy, the distance the area is copied.
            g.copyArea(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
            
            
        } else if (opcode == OP_CLIP_RECT) {
            // Intersects the current clip with the rectangle, so successive clips can only shrink
            // the visible area.
            g.clipRect(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
            
            
        } else if (opcode == OP_SET_CLIP_RECT) {
            // Replaces the clip with the rectangle, discarding any earlier clip.
            g.setClip(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
            
        
        } else if (opcode == OP_DRAW_LINE) {
            // Layout: start x, start y, end x, end y.
            g.drawLine(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
            
        
        } else if (opcode == OP_FILL_RECT) {
            g.fillRect(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
            
            
        } else if (opcode == OP_CLEAR_RECT) {
            // Fills with the background color, which OP_SET_BACKGROUND sets, not with the current
            // paint.
            g.clearRect(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
            
        
        } else if (opcode == OP_DRAW_OVAL) {
            // The four values give the bounding box of the oval: x, y, width, height.
            g.drawOval(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
            

        } else if (opcode == OP_FILL_OVAL) {
            g.fillOval(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());


        } else if (opcode == OP_SET_FONT) {
            // The font is kept on the graphics, and later text branches test it for missing glyphs
            // and for its name against its family.
            Font font = ((Font)args[i++]);
            g.setFont(font);


        } else if (opcode == OP_SET_XOR_MODE) {
            // Drawing stays in XOR mode with this color until an OP_SET_PAINT_MODE command runs.
            g.setXORMode((Color)args[i++]);
            
        
        } else if (opcode == OP_SET_FOREGROUND) {
            g.setColor((Color)args[i++]);


        } else if (opcode == OP_SET_BACKGROUND) {
            // Affects only later clear operations such as OP_CLEAR_RECT.
            g.setBackground((Color)args[i++]);


        } else if (opcode == OP_SET_TRANSFORM) {
            // Indexed transforms
            AffineTransform at = (AffineTransform)page.getTransform(((Integer)args[0]).intValue());
            // When the page returns null for the index, the current transform is left unchanged
            // instead of being reset.
            if (at != null) g.setTransform(at);


        } else if (opcode == OP_DRAW_IMAGE_FULL) {
            // Stores the current transform in the page; OP_SET_TRANSFORM reads transforms back
            // from the page by index.
            page.recordTransform(g.getTransform());


        } else if (opcode == OP_SCALE) {
            // Concatenates the given transform with the current one instead of replacing it.
            g.transform((AffineTransform)args[i++]);
            


        } else if (opcode == OP_SHEAR) {
            // Layout: x shear factor, then y shear factor, both Double.
            g.shear(((Double)args[i++]).doubleValue(), ((Double)args[i++]).doubleValue());
            


        } else if (opcode == OP_TRANSFORM) {
            // Layout: x scale, then y scale, both Double.
            g.scale(((Double)args[i++]).doubleValue(), ((Double)args[i++]).doubleValue());
            


        } else if (opcode == OP_TRANSLATE_DOUBLE) {
            g.translate(((Double)args[i++]).doubleValue(), ((Double)args[i++]).doubleValue());
            


        } else if (opcode == OP_SET_CLIP_SHAPE) {
            // Integer variant of translate; the arguments must be boxed as Integer, not Double.
            g.translate(((Integer)args[i++]).intValue(), ((Integer)args[i++]).intValue());
            


        } else if (opcode == OP_DRAW_POLYLINE) {
            // Layout: angle in radians, then the x and y of the pivot point.
            g.rotate(((Double)args[i++]).doubleValue(), ((Double)args[i++]).doubleValue(), ((Double)args[i++]).doubleValue());
            

        } else if (opcode == OP_DRAW_POLYGON) {
            // Rotates about the current origin by an angle in radians.
            g.rotate(((Double)args[i++]).doubleValue());
            

        } else if (opcode == OP_TRANSLATE_INT) {
            // For a CustomStroke with a non-negative mode, the stroke's stamp is replaced by the
            // shape at that index before the stroke is set, and the change stays on the stroke
            // object. A negative mode keeps its existing stamp.
            Stroke stroke = (Stroke)args[i++];
            if (stroke instanceof CustomStroke) {
                if (((CustomStroke)stroke).mode >= 0) {
                    ((CustomStroke)stroke).stamp = (Shape)shapes.get(((CustomStroke)stroke).mode);
                }                
            }
            g.setStroke(stroke);
            

        } else if (opcode == OP_CLIP_SHAPE) {
            // An empty argument array leaves the composite unchanged.
            if (args.length > 0) {
                g.setComposite((Composite)args[i++]);
            }            
        }
    }
}
