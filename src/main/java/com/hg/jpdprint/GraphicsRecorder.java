/*
 * Records Java2D drawing calls as a binary command stream, while forwarding state changes to a
 * delegate Graphics2D so that queries such as getFont, getClip, getTransform and getFontMetrics
 * still answer correctly. Each call becomes a DrawCommand carrying an opcode and this recorder's
 * index. writeCommand then encodes it as a length-prefixed record on the output stream. Shapes,
 * images and glyph outlines are encoded once into pools in the shared Jpd resources, and records
 * refer to them by pool index. create() makes child recorders that share the stream, the sibling
 * list, the resources and the transform list, so a reader can tell which context issued each
 * record by its index. The delegate field must be assigned before any call that reads state or
 * changes the transform, font or clip.
 */
package com.hg.jpdprint;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class GraphicsRecorder extends Graphics2D
{
   /**
    * Shared by every recorder made through create(). getTransform appends transforms not yet
    * present, and setTransform looks them up by equals(), so restoring a saved transform is
    * recorded as its position in this list.
    */
   public ArrayList transforms;
   /**
    * Every recorder that shares this list appends itself in its constructor. A recorder's index is
    * its position here, and that index is written into each of its records.
    */
   public ArrayList siblings;
   /**
    * Set once in the constructor from siblings.size(), taken before the recorder adds itself, so
    * it always equals its own position in siblings.
    */
   public int index;
   /**
    * Children from create() wrap the same underlying stream again, so the records of a whole
    * family interleave on one stream in call order.
    */
   public DataOutputStream out;
   /**
    * When true, drawString records glyph outline references (opcode 56) instead of plain text
    * (opcode 5). create() copies the flag to children.
    */
   public boolean textAsOutlines = false;
   /**
    * Not set by the constructor. It holds the live graphics state, so transforms, fonts, clips and
    * metrics reported by this recorder come from it. Most drawing primitives are recorded without
    * touching it.
    */
   public Graphics2D delegate;
   /**
    * Passed unchanged to children by create() and only read through getDepth.
    */
   private int depth = 0;
   /**
    * Pools shared with all siblings: encoded shape paths, PNG image bytes, glyph outlines and the
    * map from glyph keys to outline indices.
    */
   private Jpd resources;
   /**
    * Kept here and not in the delegate. It starts as null, so getColor returns null until setColor
    * receives a non-null value.
    */
   private Color color;
   
   
   public int getDepth() { return depth; }
   public Jpd getResources() { return resources; }
   
   /**
    * Registers the new recorder in siblings. For example, with an empty list the root gets index 0
    * and its first create() child gets index 1. The delegate is left unset for the caller to
    * assign.
    */
   public GraphicsRecorder(OutputStream out, 
      int depth, ArrayList siblings, Jpd resources, ArrayList transforms)
   {
      this.out = new DataOutputStream(out);
      this.depth = depth;
      this.siblings = siblings;
      this.resources = resources;
      this.transforms = transforms;
      index = this.siblings.size();
      this.siblings.add(this);
   }
   
   /**
    * Rendering hints go only to the delegate and produce no record.
    */
   public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) { delegate.setRenderingHint(hintKey, hintValue); }
   public Object getRenderingHint(RenderingHints.Key hintKey) { return delegate.getRenderingHint(hintKey); }
   public void setRenderingHints(Map hints) { delegate.setRenderingHints(hints); }
   public void addRenderingHints(Map hints) { delegate.addRenderingHints(hints); }
   public RenderingHints getRenderingHints() { return delegate.getRenderingHints(); }

   /**
    * Always reports no hit, whatever the rectangle, shape or stroke flag.
    */
   public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return false; }
   
   /**
    * Marks the shared resources as containing a form, then writes opcode 61. writeCommand writes
    * the values of viewTransform through toString, and its keys must be Strings.
    */
   public void beginForm(String typeName, Rectangle bbox, String viewTransformName, Map viewTransform)
   {
      resources.hasForm = true;
      writeCommand(out, new DrawCommand(61, index, new Object[]{ typeName, bbox, viewTransformName, viewTransform } ));
   }
   
   /**
    * The contour is moved into device space with the current transform before pooling, unlike fill
    * and draw, which pool the shape as given. The getTransform call also emits an opcode 58 record
    * ahead of the 57 record.
    */
   public void drawNamedShape(String markupName, Shape contour)
   {
      Shape s = getTransform().createTransformedShape(contour);
      writeCommand(out, new DrawCommand(57, index, new Object[]{ markupName, new Integer(storeShape(s)), } ));
   }

   /**
    * Works like drawNamedShape but records opcode 60. The outline is transformed by the current
    * transform before pooling.
    */
   public void drawNamedOutline(String markupName, Shape outline)
   {
      Shape s = getTransform().createTransformedShape(outline);
      writeCommand(out, new DrawCommand(60, index, new Object[]{ markupName, new Integer(storeShape(s)), } ));
   }
   
   public void drawString(String str, int x, int y)
   {
      drawString(str, (float)x, (float)y);
   }
   
   /**
    * absX and absY add only the translation part of the current transform, so rotation and scale
    * do not enter them. For example, translate(100,50) with x=10 and y=20 gives absX=110 and
    * absY=70. Each of the two getTransform calls here also writes an opcode 58 record.
    */
   public void drawString(String str, float x, float y)
   {
      Font font = delegate.getFont();
      float absX = (float)getTransform().getTranslateX() + x;
      float absY = (float)getTransform().getTranslateY() + y;
      if(textAsOutlines)
      {
         // Each outline is taken at size 1000, so one outline per font name, style and character
         // serves every point size. The real size travels in the record as font.getSize().
         Font fontAt1000 = font.deriveFont(font.getStyle(), 1000f);
         FontRenderContext frc = delegate.getFontRenderContext();
         
         // Holds three floats per character: glyph pool index, x and y. The glyph index is stored
         // as a float, so it is exact only while the pool stays below 2^24 entries.
         float[] glyphs = new float[str.length()*3];
         float origX = x;
         for(int glyphStrIdx = 0; glyphStrIdx < str.length(); glyphStrIdx++)
         {
            // The key is font name, style and the character, without the size. This matches the
            // single size-1000 outline kept per key.
            String key = new StringBuffer()
               .append(font.getName()).append(",")
               .append(font.getStyle()).append(",")
               .append(str.charAt(glyphStrIdx))
               .toString();
            int glyphIndex = -1;
            // The first use of a key adds its outline to resources.fonts and maps the key to that
            // list position. Later uses, from any sibling, reuse the stored index.
            if(!resources.resources.containsKey(key))
            {
               GlyphVector glyphVector = fontAt1000.createGlyphVector(frc, new char[]{str.charAt(glyphStrIdx)});
               Shape outline = glyphVector.getOutline();
               resources.fonts.add(outline);
               glyphIndex = resources.fonts.size()-1;
               resources.resources.put(key, new Integer(glyphIndex));
            }
            else
            {
               glyphIndex = ((Integer)(resources.resources.get(key))).intValue();
            }
            // Glyph positions are in the caller's user space, not absolute. Only the record header
            // carries absX and absY.
            glyphs[glyphStrIdx*3] = glyphIndex;
            glyphs[glyphStrIdx*3+1] = x;
            glyphs[glyphStrIdx*3+2] = y;
            // The pen advances by the width of the single character under the delegate's current
            // font, measured through getFontMetrics(). For example, "AB" at x=10 where "A"
            // measures 7 places B at x=17. Pair kerning does not enter because each character is
            // measured alone.
            x += getFontMetrics().getStringBounds(String.valueOf(str.charAt(glyphStrIdx)), this).getWidth();
         }
         // origX keeps the starting x, because x was advanced through the loop.
         writeCommand(out, new DrawCommand(56, index, new Object[]{ str, new Float(origX), new Float(y), 
            new Float(absX), new Float(absY), new Integer(font.getSize()), glyphs } ));
      }
      else
      {
         // Opcode 5 has the same layout as opcode 56 but without the glyph array.
         writeCommand(out, new DrawCommand(5, index, new Object[]{ str, new Float(x), new Float(y), 
            new Float(absX), new Float(absY), new Integer(font.getSize()) }));
      }
   }
   
   public void drawString(AttributedCharacterIterator iterator, int x, int y) 
   {
      this.drawString(iterator, (float)x, (float)y);
   }
   /**
    * Only the attributes at the iterator's current position are read, and they apply to the whole
    * text. The font is always PLAIN. If SIZE is missing, the NullPointerException from toString is
    * caught and 12 is kept. A size of "10.5" is truncated to 10.
    */
   public void drawString(AttributedCharacterIterator iterator, float x, float y)
   {
      if(iterator.getAttribute(TextAttribute.FAMILY) != null)
      {
         String name = iterator.getAttribute(TextAttribute.FAMILY).toString();
         int size = 12;
         try
         {
            size = (int)Double.parseDouble(iterator.getAttribute(TextAttribute.SIZE).toString());
         }
         catch(Exception ignore) {}
         setFont(new Font(name, Font.PLAIN, size));
      }
      // The color goes through setColor, so it is recorded only if it differs from the last
      // recorded color.
      if(iterator.getAttribute(TextAttribute.FOREGROUND) != null)
      {
         setColor((Color)iterator.getAttribute(TextAttribute.FOREGROUND));
      }

      StringBuffer str = new StringBuffer();
      // Reads endIndex minus beginIndex characters, starting from wherever the iterator currently
      // stands, and advances it past them.
      for(int i=iterator.getBeginIndex();i<iterator.getEndIndex();i++)
      {
         str.append(iterator.current());
         iterator.next();
      }
      drawString(str.toString(), x, y);
   }
   
   /**
    * The glyph vector becomes one outline shifted by (x,y) and is recorded as an opcode 10 fill,
    * not as text. The current transform is not applied to it here.
    */
   public void drawGlyphVector(GlyphVector g,float x, float y)
   {
      AffineTransform at = new AffineTransform();
      at.translate(x, y);
      Shape outline = at.createTransformedShape(g.getOutline());
      fill(outline);
   }

   /**
    * Records only the pooled path index. The shape is stored as given, and transforms reach the
    * stream as their own records.
    */
   public void draw(Shape shape)
   {
      writeCommand(out, new DrawCommand(9, index, new Object[]{ new Integer(storeShape(shape)) }));
   }
   
   // Returns the pool index of the PNG-encoded image, adding it if not yet present.
   private int storeImage(RenderedImage bi)
   {
      // A null image is written as reference -1.
      if(bi == null) return -1;
         
      byte[] pngData = encodePng(bi);
      int index = -1;
      // Compares byte for byte against each pooled entry, checking lengths first, and stops at the
      // first full match. The local index here is a pool position, not the recorder's index field.
      // For example, with two pooled images where the new bytes equal entry 1, the result is 1 and
      // nothing is added.
      for(int z=0;z<resources.images.size();z++)
      {
         byte[] imgData = (byte[])(resources.images.get(z));
         if(pngData.length == imgData.length)
         {
            index = z;
            for(int q=0;q<pngData.length;q++)
            {
               if(pngData[q] != imgData[q])
               {
                  index = -1;
                  break;
               }
            }
         }
         if(index != -1)
         {
            break;
         }
      }
      if(index == -1) 
      {
         resources.images.add(pngData);
         index = resources.images.size()-1;
      }
      return index;
   }
   
   // Returns the pool index of the encoded path, adding it if not yet present.
   private int storeShape(Shape shape)
   {
      // A null shape gives -1. An IOException while encoding stores an empty path, which then
      // matches any earlier empty entry.
      if(shape == null) return -1;
         
      byte[] pathData = null;
      try
      {
         pathData = encodePath(shape);
      }
      catch(IOException ex) 
      {
         pathData = new byte[0];
      }
      int index = -1;
      // This is the same linear byte comparison as storeImage. Filling an identical rectangle
      // twice pools its path once, and both fill records carry the same index.
      for(int z=0;z<resources.shapes.size();z++)
      {
         byte[] path = (byte[])(resources.shapes.get(z));
         if(pathData.length == path.length)
         {
            index = z;
            for(int q=0;q<pathData.length;q++)
            {
               if(pathData[q] != path[q])
               {
                  index = -1;
                  break;
               }
            }
         }
         if(index != -1)
         {
            break;
         }
      }
      if(index == -1) 
      {
         resources.shapes.add(pathData);
         index = resources.shapes.size()-1;
      }
      return index;
   }
   
   public void fill(Shape s)
   {
      writeCommand(out, new DrawCommand(10, index, new Object[]{ new Integer(storeShape(s)) }));
   }

   public GraphicsConfiguration getDeviceConfiguration() 
   {
      return delegate.getDeviceConfiguration();
   }

   /**
    * Only AlphaComposite is recorded. Other composites reach the delegate alone, because
    * writeCommand encodes only alpha composites.
    */
   public void setComposite(Composite composite) 
   {
      if(composite instanceof AlphaComposite) writeCommand(out, new DrawCommand(11, index, new Object[]{ composite }));
      delegate.setComposite(composite);
   }

   /**
    * The delegate is updated first, then the paint is recorded. A null paint is still recorded and
    * is encoded with tag 3.
    */
   public void setPaint(Paint paint) 
   {
      delegate.setPaint(paint);
      writeCommand(out, new DrawCommand(12, index, new Object[]{ paint }));
   }

   public void setStroke(Stroke stroke) 
   {
      delegate.setStroke(stroke);
      writeCommand(out, new DrawCommand(13, index, new Object[]{ stroke }));
   }

   /**
    * Each transform change is applied to the delegate before it is recorded, so getTransform keeps
    * returning the transform the stream has built up. The int form uses opcode 14 and the double
    * form uses opcode 15.
    */
   public void translate(int x, int y) 
   {
      delegate.translate(x,y);
      writeCommand(out, new DrawCommand(14, index, new Object[]{ new Integer(x), new Integer(y) }));
   }

   public void translate(double tx, double ty) 
   {
      delegate.translate(tx,ty);
      writeCommand(out, new DrawCommand(15, index, new Object[]{ new Double(tx), new Double(ty) }));
   }

   public void rotate(double theta) 
   {
      delegate.rotate(theta);
      writeCommand(out, new DrawCommand(16, index, new Object[]{ new Double(theta) }));
   }

   public void rotate(double theta, double x, double y) 
   {
      delegate.rotate(theta,x,y);
      writeCommand(out, new DrawCommand(17, index, new Object[]{ new Double(theta), new Double(x), new Double(y) }));
   }

   public void scale(double sx, double sy) 
   {
      delegate.scale(sx,sy);
      writeCommand(out, new DrawCommand(18, index, new Object[]{ new Double(sx), new Double(sy) }));
   }

   public void shear(double shx, double shy) 
   {
      delegate.shear(shx,shy);
      writeCommand(out, new DrawCommand(19, index, new Object[]{ new Double(shx), new Double(shy) }));
   }

   public void transform(AffineTransform Tx) 
   {
      delegate.transform(Tx);
      writeCommand(out, new DrawCommand(20, index, new Object[]{ Tx }));
   }

   public void setTransform(AffineTransform Tx) 
   {
      // The index is looked up by equals() in the list that getTransform fills. A transform not in
      // the list is recorded relative to the current one, so the replay keeps its own base transform.
      int ix = transforms.indexOf(Tx);
      // For example, if the current transform is translate(5,5) and Tx is translate(8,5), rel is
      // translate(3,0). It is recorded as opcode 20, the same record transform() writes.
      if(ix < 0)
      {
         try
         {
            AffineTransform rel = delegate.getTransform().createInverse();
            rel.concatenate(Tx);
            writeCommand(out, new DrawCommand(20, index, new Object[]{ rel }));
            delegate.setTransform(Tx);
            return;
         }
         catch(NoninvertibleTransformException e)
         {
         }
      }
      delegate.setTransform(Tx);
      writeCommand(out, new DrawCommand(21, index, new Object[]{ new Integer(ix) }));
   }

   /**
    * Every call writes an opcode 58 record with no payload, even when it only reads. The usual
    * pattern, saved = getTransform() followed later by setTransform(saved), finds saved in the
    * list and records opcode 21 with its position.
    */
   public AffineTransform getTransform() 
   {
      AffineTransform at = delegate.getTransform();
      if(transforms.indexOf(at) < 0) transforms.add(at);
      writeCommand(out, new DrawCommand(58, index, new Object[]{  }));
      return at;
   }

   public Paint getPaint() 
   {
      return delegate.getPaint();
   }

   public Composite getComposite() 
   {
      return delegate.getComposite();
   }

   /**
    * A background equal to the delegate's current one writes nothing. A null color throws
    * NullPointerException at equals before anything is recorded.
    */
   public void setBackground(Color color) 
   {
      if(color.equals(delegate.getBackground())) return;
      writeCommand(out, new DrawCommand(22, index, new Object[]{ color }));
      delegate.setBackground(color);
   }

   public Color getBackground() 
   {
      return delegate.getBackground();
   }

   public Stroke getStroke() 
   {
      return delegate.getStroke();
   }

   /**
    * The clip shape is pooled as given, in user space, before the delegate narrows its own clip.
    */
   public void clip(Shape s) 
   {
      writeCommand(out, new DrawCommand(23, index, new Object[]{ new Integer(storeShape(s)) }));
      delegate.clip(s);
   }

   public FontRenderContext getFontRenderContext() 
   {
      return delegate.getFontRenderContext();
   }

   /**
    * The opcode 24 record carries the parent's index. The child then gets the next free sibling
    * index, the same depth, the shared stream, pools and transform list, and a delegate created
    * from the parent's delegate.
    */
   public Graphics create() 
   {
      writeCommand(out, new DrawCommand(24, index, new Object[]{  }));
      GraphicsRecorder g = new GraphicsRecorder(out, 
         depth, siblings, resources, transforms);
      g.textAsOutlines = this.textAsOutlines;
      g.color = this.color;
      g.delegate = (Graphics2D)delegate.create();
      return g;
   }

   public Color getColor() { return color; }
   /**
    * Null colors and repeats of the last recorded color are skipped. Only this field changes; the
    * delegate's color is left as it is.
    */
   public void setColor(Color color) 
   {
      if(color == null || color.equals(this.color)) return;
      this.color = color;
      writeCommand(out, new DrawCommand(25, index, new Object[]{ color }));
   }

   public void setPaintMode() 
   {
      delegate.setPaintMode();
      writeCommand(out, new DrawCommand(26, index, new Object[]{  }));
   }

   public void setXORMode(Color c1) 
   {
      delegate.setXORMode(c1);
      writeCommand(out, new DrawCommand(27, index, new Object[]{ c1 }));
   }

   public Font getFont() 
   {
      return delegate.getFont();
   }

   /**
    * Null fonts and fonts equal to the delegate's current font write nothing. The record is
    * written before the delegate switches.
    */
   public void setFont(Font font) 
   {
      if(font == null || font.equals(delegate.getFont())) return;
      writeCommand(out, new DrawCommand(28, index, new Object[]{ font }));
      delegate.setFont(font);
   }

   public FontMetrics getFontMetrics(Font f) 
   {
      return delegate.getFontMetrics(f);
   }

   public Rectangle getClipBounds() 
   {
      return delegate.getClipBounds();
   }

   public Shape getClip() 
   {
      return delegate.getClip();
   }

   /**
    * A null clip is pooled as reference -1 and then passed to the delegate's setClip.
    */
   public void setClip(Shape clip) 
   {
      writeCommand(out, new DrawCommand(31, index, new Object[]{ new Integer(storeShape(clip)) }));
      delegate.setClip(clip);
   }

   /**
    * Integer rectangle clips are written as four ints under opcodes 29 and 30, not as pooled
    * paths.
    */
   public void clipRect(int x, int y, int width, int height) 
   {
      writeCommand(out, new DrawCommand(29, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height) }));
      delegate.clipRect(x, y, width, height);
   }

   public void setClip(int x, int y, int width, int height) 
   {
      writeCommand(out, new DrawCommand(30, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height) }));
      delegate.setClip(x, y, width, height);
   }

   /**
    * This primitive and the ones below are written with their int arguments only, and the delegate
    * is not drawn on.
    */
   public void drawLine(int x1, int y1, int x2, int y2) 
   {
      writeCommand(out, new DrawCommand(33, index, 
         new Object[]{ new Integer(x1), new Integer(y1),
         new Integer(x2), new Integer(y2) }));
   }

   public void fillRect(int x, int y, int width, int height) 
   {
      writeCommand(out, new DrawCommand(34, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height) }));
   }

   public void clearRect(int x, int y, int width, int height) 
   {
      writeCommand(out, new DrawCommand(35, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height) }));
   }

   public void drawOval(int x, int y, int width, int height) 
   {
      writeCommand(out, new DrawCommand(38, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height) }));
   }

   public void fillOval(int x, int y, int width, int height) 
   {
      writeCommand(out, new DrawCommand(39, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height) }));
   }

   public void copyArea(int x, int y, int width, int height, int dx, int dy) 
   {
      writeCommand(out, new DrawCommand(32, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height), new Integer(dx), new Integer(dy) }));
   }
   
   public void drawRoundRect(int x, int y, int width, int height,int arcWidth, int arcHeight) 
   {
      writeCommand(out, new DrawCommand(36, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height),
         new Integer(arcWidth), new Integer(arcHeight) }));
   }

   public void fillRoundRect(int x, int y, int width, int height,int arcWidth, int arcHeight) 
   {
      writeCommand(out, new DrawCommand(37, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height),
         new Integer(arcWidth), new Integer(arcHeight) }));
   }

   public void drawArc(int x, int y, int width, int height,int startAngle, int arcAngle) 
   {
      writeCommand(out, new DrawCommand(40, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height),
         new Integer(startAngle), new Integer(arcAngle) }));
   }

   public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) 
   {
      writeCommand(out, new DrawCommand(41, index, 
         new Object[]{ new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height),
         new Integer(startAngle), new Integer(arcAngle) }));
   }

   /**
    * writeCommand writes only the first nPoints entries of each array.
    */
   public void drawPolyline(int[] xPoints, int[] yPoints,int nPoints) 
   {
      writeCommand(out, new DrawCommand(42, index, 
         new Object[]{ xPoints, yPoints, 
         new Integer(nPoints) }));
   }

   public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) 
   {
      writeCommand(out, new DrawCommand(43, index, 
         new Object[]{ xPoints, yPoints, 
         new Integer(nPoints) }));
   }

   public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) 
   {
      writeCommand(out, new DrawCommand(44, index, 
         new Object[]{ xPoints, yPoints, 
         new Integer(nPoints) }));
   }

   private BufferedImage toBufferedImage(Image img, ImageObserver observer)
   {
      // The size comes from the observer at call time. An image that is still loading can report
      // -1 here, and then null is returned, which is recorded as image reference -1.
      if(img.getWidth(observer) <= 0 || img.getHeight(observer) <= 0) return null;
      // The copy goes into a TYPE_INT_ARGB buffer, so later PNG encoding keeps transparency
      // whatever the source image type.
      BufferedImage bi = new BufferedImage(img.getWidth(observer), 
         img.getHeight(observer), BufferedImage.TYPE_INT_ARGB);
      Graphics g = bi.getGraphics();
      g.drawImage(img, 0, 0, observer);
      g.dispose();
      return bi;
   }
   
   /**
    * The image is copied right away, but it is PNG-encoded and pooled only when writeCommand
    * writes its reference. All drawImage forms return true.
    */
   public boolean drawImage(Image img, int x, int y, ImageObserver observer) 
   {
      writeCommand(out, new DrawCommand(46, index, new Object[]{ 
         toBufferedImage(img, observer), 
         new Integer(x), new Integer(y) }));
      return true;
   }

   public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) 
   {
      writeCommand(out, new DrawCommand(48, index, new Object[]{ 
         toBufferedImage(img, observer), 
         new Integer(x), new Integer(y), bgcolor }));
      return true;
   }

   public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) 
   {
      writeCommand(out, new DrawCommand(47, index, new Object[]{ 
         toBufferedImage(img, observer), 
         new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height) }));
      return true;
   }

   public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) 
   {
      writeCommand(out, new DrawCommand(49, index, new Object[]{ 
         toBufferedImage(img, observer), 
         new Integer(x), new Integer(y), 
         new Integer(width), new Integer(height), bgcolor }));
      return true;
   }

   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
      int sx1, int sy1, int sx2, int sy2, ImageObserver observer) 
   {
      writeCommand(out, new DrawCommand(50, index, new Object[]{ 
         toBufferedImage(img, observer), 
         new Integer(dx1), new Integer(dy1), 
         new Integer(dx2), new Integer(dy2), 
         new Integer(sx1), new Integer(sy1), 
         new Integer(sx2), new Integer(sy2) }));
      return true;
   }
   
   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
      int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) 
   {
      writeCommand(out, new DrawCommand(51, index, new Object[]{ 
         toBufferedImage(img, observer), 
         new Integer(dx1), new Integer(dy1), 
         new Integer(dx2), new Integer(dy2), 
         new Integer(sx1), new Integer(sy1), 
         new Integer(sx2), new Integer(sy2), 
         bgcolor }));
      return true;
   }
   
   /**
    * The BufferedImage is pooled directly without copying. The record holds only the image and the
    * position.
    */
   public void drawImage(BufferedImage img, BufferedImageOp filter, int x, int y) 
   {
      writeCommand(out, new DrawCommand(52, index, new Object[]{ 
         img, 
         new Integer(x), new Integer(y) }));
   }
   
   /**
    * The transform is written in full by writeTransform, or as a single 0 byte when null.
    */
   public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) 
   {
      writeCommand(out, new DrawCommand(45, index, new Object[]{ 
         toBufferedImage(img, obs), 
         xform }));
      return true;
   }

   public void drawRenderedImage(RenderedImage img,AffineTransform xform) 
   {
      writeCommand(out, new DrawCommand(53, index, new Object[]{ 
         img, 
         xform }));
   }

   public void drawRenderableImage(RenderableImage img,AffineTransform xform) 
   {
      BufferedImage bimg = new BufferedImage((int)img.getWidth(), (int)img.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = (Graphics2D)bimg.getGraphics();
      g2.drawRenderableImage(img, new AffineTransform());
      bimg.getGraphics().dispose();
      // The image is painted into bimg untransformed, and the xform is applied once when the
      // result is recorded.
      drawRenderedImage(bimg, xform);
   }

   /**
    * Only the delegate is released. The stream is shared with the siblings and stays open.
    */
   public void dispose() 
   {
      delegate.dispose();
   }
   
   // Serializes the command and writes it to the stream as a length-prefixed record.
   public void writeCommand(DataOutputStream out, DrawCommand cmd)
   {
      try
      {
         // The record is built in memory so its length is known. It is laid out as an int length,
         // a byte opcode, an int graphics index, and then the opcode's payload. An exception while
         // building drops the whole record, because nothing reaches out until the buffer is
         // complete. Opcodes with no branch below, such as 24, 26 and 58, carry only the five
         // header bytes.
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         DataOutputStream cmdOut = new DataOutputStream(buf);
      
         // writeByte keeps only the low 8 bits of the opcode. Every opcode used here fits in one
         // byte.
         cmdOut.writeByte(cmd.opcode);
         cmdOut.writeInt(cmd.graphicsIndex);
         
         int arg = 0;
         // The text payload is the UTF-8 string with its byte count, four floats (x, y, absX,
         // absY) and the font size as an int.
         if(cmd.opcode == 5 || cmd.opcode == 56)
         {
            String str = (String)cmd.args[arg++];
            float x = ((Float)cmd.args[arg++]).floatValue();
            float y = ((Float)cmd.args[arg++]).floatValue();
            float absX = ((Float)cmd.args[arg++]).floatValue();
            float absY = ((Float)cmd.args[arg++]).floatValue();
            
            writeString(cmdOut, str);
            cmdOut.writeFloat(x);
            cmdOut.writeFloat(y);
            cmdOut.writeFloat(absX);
            cmdOut.writeFloat(absY);
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue()); // fontsize
            // The written count is the number of floats, three per character, so "Hi" writes 6
            // followed by six floats.
            if(cmd.opcode == 56)
            {
               float[] glyphs = (float[])cmd.args[arg++];
               cmdOut.writeInt(glyphs.length);
               for(int i=0;i<glyphs.length;i++)
               {
                  cmdOut.writeFloat(glyphs[i]);
               }
            }
         }
         else if(cmd.opcode == 57 || cmd.opcode == 60)
         {
            writeString(cmdOut, (String)cmd.args[arg++]);
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
         }
         else if(cmd.opcode == 10 || cmd.opcode == 9 || cmd.opcode == 23 || cmd.opcode == 31)
         {
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
         }
         else if(cmd.opcode == 12) // set paint
         {
            Paint paint = (Paint)cmd.args[arg++];
            if(paint != null)
            {
               if(paint instanceof Color)
               {
                  cmdOut.writeInt(0);
                  writeColor(cmdOut, (Color)paint);
               }
               else if(paint instanceof TexturePaint)
               {
                  TexturePaint texturePaint = (TexturePaint)paint;
                  cmdOut.writeInt(1);
                  writeImageRef(cmdOut, texturePaint.getImage());
                  Rectangle2D rect2D = texturePaint.getAnchorRect();
                  cmdOut.writeDouble(rect2D.getX());
                  cmdOut.writeDouble(rect2D.getY());
                  cmdOut.writeDouble(rect2D.getWidth());
                  cmdOut.writeDouble(rect2D.getHeight());
               }
               else if(paint instanceof GradientPaint)
               {
                  cmdOut.writeInt(2);
                  GradientPaint gp = (GradientPaint)paint;
                  Point2D point = gp.getPoint1();
                  cmdOut.writeFloat((float)point.getX());
                  cmdOut.writeFloat((float)point.getY());
                  writeColor(cmdOut, gp.getColor1());
                  point = gp.getPoint2();
                  cmdOut.writeFloat((float)point.getX());
                  cmdOut.writeFloat((float)point.getY());
                  writeColor(cmdOut, gp.getColor2());
                  cmdOut.writeBoolean(gp.isCyclic());
               }
               else
               {
                  // The two newer gradient kinds are recognized by class name suffix and written
                  // by PaintReader. Any other paint writes no tag at all, leaving only the header.
                  if(paint.getClass().getName().endsWith("RadialGradientPaint") ||
                     paint.getClass().getName().endsWith("LinearGradientPaint"))
                  {
                     PaintReader.writePaint(cmdOut, paint);
                  }
               }
            }
            else
            {
               cmdOut.writeInt(3);
            }
         }
         else if(cmd.opcode == 43 || cmd.opcode == 42 || cmd.opcode == 44)
         {
            int[] xpoints = (int[])cmd.args[arg++];
            int[] ypoints = (int[])cmd.args[arg++];
            int nPoints = ((Integer)cmd.args[arg++]).intValue();
            
            // For example, a triangle with nPoints 3 writes 4 + 12 + 12 = 28 payload bytes: the
            // count, then all three x values, then all three y values.
            cmdOut.writeInt(nPoints);
            // Exactly nPoints entries of each array are written, matching the count above.
            for(int i=0;i<nPoints;i++) cmdOut.writeInt(xpoints[i]);
            for(int i=0;i<nPoints;i++) cmdOut.writeInt(ypoints[i]);
         }
         else if(cmd.opcode == 45 || cmd.opcode == 53)
         {
            RenderedImage bi = (RenderedImage)cmd.args[arg++];
            AffineTransform xform = (AffineTransform)cmd.args[arg++];
            writeImageRef(cmdOut, bi);
            writeTransform(cmdOut, xform);
         }
         else if(cmd.opcode == 52 || cmd.opcode == 46 || cmd.opcode == 48)
         {
            RenderedImage bi = (RenderedImage)cmd.args[arg++];
            int x = ((Integer)cmd.args[arg++]).intValue();
            int y = ((Integer)cmd.args[arg++]).intValue();
            writeImageRef(cmdOut, bi);
            cmdOut.writeInt(x);
            cmdOut.writeInt(y);
            if(cmd.opcode == 48)
            {
               Color bgColor = (Color)cmd.args[arg++];
               writeColor(cmdOut, bgColor);
            }
         }
         else if(cmd.opcode == 47 || cmd.opcode == 49)
         {
            RenderedImage bi = (RenderedImage)cmd.args[arg++];
            int x = ((Integer)cmd.args[arg++]).intValue();
            int y = ((Integer)cmd.args[arg++]).intValue();
            int width = ((Integer)cmd.args[arg++]).intValue();
            int height = ((Integer)cmd.args[arg++]).intValue();
            writeImageRef(cmdOut, bi);
            cmdOut.writeInt(x);
            cmdOut.writeInt(y);
            cmdOut.writeInt(width);
            cmdOut.writeInt(height);
            if(cmd.opcode == 49)
            {
               Color bgColor = (Color)cmd.args[arg++];
               writeColor(cmdOut, bgColor);
            }
         }
         else if(cmd.opcode == 50 || cmd.opcode == 51)
         {
            RenderedImage bi = (RenderedImage)cmd.args[arg++];
            int dx1 = ((Integer)cmd.args[arg++]).intValue();
            int dy1 = ((Integer)cmd.args[arg++]).intValue();
            int dx2 = ((Integer)cmd.args[arg++]).intValue();
            int dy2 = ((Integer)cmd.args[arg++]).intValue();
            int sx1 = ((Integer)cmd.args[arg++]).intValue();
            int sy1 = ((Integer)cmd.args[arg++]).intValue();
            int sx2 = ((Integer)cmd.args[arg++]).intValue();
            int sy2 = ((Integer)cmd.args[arg++]).intValue();
            writeImageRef(cmdOut, bi);
            cmdOut.writeInt(dx1);
            cmdOut.writeInt(dy1);
            cmdOut.writeInt(dx2);
            cmdOut.writeInt(dy2);
            cmdOut.writeInt(sx1);
            cmdOut.writeInt(sy1);
            cmdOut.writeInt(sx2);
            cmdOut.writeInt(sy2);
            if(cmd.opcode == 51)
            {
               writeColor(cmdOut, (Color)cmd.args[arg++]); // bgcolor
            }
         }
         else if(cmd.opcode == 21)
         {
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
         }
         else if(cmd.opcode == 25 || cmd.opcode == 22 || cmd.opcode == 27)
         {
            Color c = (Color)cmd.args[arg++];
            writeColor(cmdOut, c);
         }
         else if(cmd.opcode == 20)
         {
            AffineTransform at = (AffineTransform)cmd.args[arg++];
            writeTransform(cmdOut, at);
         }
         else if(cmd.opcode == 19 || cmd.opcode == 18 || cmd.opcode == 15)
         {
            cmdOut.writeDouble(((Double)cmd.args[arg++]).doubleValue());
            cmdOut.writeDouble(((Double)cmd.args[arg++]).doubleValue());
         }
         else if(cmd.opcode == 14)
         {
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
         }
         else if(cmd.opcode == 17)
         {
            cmdOut.writeDouble(((Double)cmd.args[arg++]).doubleValue());
            cmdOut.writeDouble(((Double)cmd.args[arg++]).doubleValue());
            cmdOut.writeDouble(((Double)cmd.args[arg++]).doubleValue());
         }
         else if(cmd.opcode == 16)
         {
            cmdOut.writeDouble(((Double)cmd.args[arg++]).doubleValue());
         }
         else if(cmd.opcode == 13)
         {
            Stroke stroke = (Stroke)cmd.args[arg++];
            if(stroke instanceof BasicStroke)
            {
               cmdOut.writeByte(1);
               BasicStroke basicStroke = (BasicStroke) stroke;
               cmdOut.writeFloat(basicStroke.getLineWidth());
               cmdOut.writeInt(basicStroke.getEndCap());
               cmdOut.writeInt(basicStroke.getLineJoin());
               cmdOut.writeFloat(basicStroke.getMiterLimit());
               float[] dashes = basicStroke.getDashArray();
               // A solid stroke has no dash array and is written with dash count 0.
               if(dashes != null)
               {
                  cmdOut.writeInt(dashes.length);
                  for(int d=0;d<dashes.length;d++) 
                     cmdOut.writeFloat(dashes[d]);
               }
               else
               {
                  cmdOut.writeInt(0);
               }
               cmdOut.writeFloat(basicStroke.getDashPhase());
            }
            else if(stroke instanceof CustomStroke)
            {
               CustomStroke customStroke = (CustomStroke)stroke;
               if(customStroke.stamp == null)
               {
                  cmdOut.writeByte(2);
                  writeString(cmdOut, customStroke.text);
                  writeFont(cmdOut, customStroke.font);
                  cmdOut.writeBoolean(customStroke.antiAlias);
                  cmdOut.writeBoolean(customStroke.repeat);
               }
               else
               {
                  cmdOut.writeByte(3);
                  cmdOut.writeInt(storeShape(customStroke.stamp));
                  cmdOut.writeFloat(customStroke.spacing);
               }
            }
         }
         else if(cmd.opcode == 11)
         {
            // setComposite passes only AlphaComposite here. It writes tag 0, then the rule and
            // then the alpha.
            Composite composite = (Composite)cmd.args[arg++];
            if(composite instanceof AlphaComposite)
            {
               cmdOut.writeInt(0);
               cmdOut.writeInt(((AlphaComposite)composite).getRule());
               cmdOut.writeFloat(((AlphaComposite)composite).getAlpha());
            }
         }
         else if(cmd.opcode == 28)
         {
            Font font = (Font)cmd.args[arg++];
            writeFont(cmdOut, font);
         }
         else if(cmd.opcode == 59)
         {
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
         }
         else if(cmd.opcode == 61)
         {
            writeString(cmdOut, (String)cmd.args[arg++]);
            Rectangle r = (Rectangle)cmd.args[arg++];
            String name = (String)cmd.args[arg++];
            Map viewTransform = (Map)cmd.args[arg++];

            cmdOut.writeInt(r.x);
            cmdOut.writeInt(r.y);
            cmdOut.writeInt(r.width);
            cmdOut.writeInt(r.height);
            writeString(cmdOut, name);
            cmdOut.writeInt(viewTransform.size());
            Set keys = viewTransform.keySet();
            for(Object key : keys)
            {
               writeString(cmdOut, (String)key);
               writeString(cmdOut, viewTransform.get(key).toString());
            }
         }
         else if(cmd.opcode == 29 || cmd.opcode == 30 || 
                 cmd.opcode == 33 || cmd.opcode == 34 || 
                 cmd.opcode == 35 || cmd.opcode == 38 || 
                 cmd.opcode == 39)
         {
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
         }
         else if(cmd.opcode == 40 || cmd.opcode == 41 || 
                 cmd.opcode == 36 || cmd.opcode == 37 ||
                 cmd.opcode == 32)
         {
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
            cmdOut.writeInt(((Integer)cmd.args[arg++]).intValue());
         }
         
         cmdOut.close();
         byte[] cmdData = buf.toByteArray();

         // The length prefix lets a reader skip a whole record without knowing its opcode.
         out.writeInt(cmdData.length);
         out.write(cmdData);
      }
      catch(Exception ex) { } 
   }
   
   /**
    * A presence byte comes first, 1 then name, style and size, or 0 alone for a null font.
    */
   private static void writeFont(DataOutputStream out, Font font) throws IOException
   {
      if(font != null)
      {
         out.writeByte(1);
         writeString(out, font.getName());
         out.writeInt(font.getStyle());
         out.writeInt(font.getSize());
      }
      else
      {
         out.writeByte(0);
      }
   }
   
   /**
    * Maps effect names to their codes. The values are stored as strings and parsed again on each
    * lookup.
    */
   private static HashMap transitionCodes = new HashMap();
   /**
    * Lookup is case sensitive. An unknown name, or null, gives -2, the same as "none". For
    * example, "moveTop" gives 14.
    */
   public static int codeOf(String transitionEffect)
   {
      if(transitionCodes.containsKey(transitionEffect))
      {
         return Integer.parseInt((String)(transitionCodes.get(transitionEffect)));
      }
      return -2;
   }
   static 
   {
      transitionCodes.put("none", "-2");
      transitionCodes.put("random", "-1");
      transitionCodes.put("left", "0");
      transitionCodes.put("right", "1");
      transitionCodes.put("top", "2");
      transitionCodes.put("bottom", "3");
      transitionCodes.put("box", "4");
      transitionCodes.put("shutterx", "5");
      transitionCodes.put("shuttery", "6");
      transitionCodes.put("convolute1", "7");
      transitionCodes.put("convolute2", "8");
      transitionCodes.put("convolute3", "9");
      transitionCodes.put("convolute4", "10");
      transitionCodes.put("convolute8", "11");
      transitionCodes.put("moveLeft", "12");
      transitionCodes.put("moveRight", "13");
      transitionCodes.put("moveTop", "14");
      transitionCodes.put("moveBottom", "15");
      transitionCodes.put("moveLeftTop", "16");
      transitionCodes.put("moveRightTop", "17");
      transitionCodes.put("moveLeftBottom", "18");
      transitionCodes.put("moveRightBottom", "19");
      transitionCodes.put("rotate", "20");
   }
   /**
    * Writes opcode 59 on this recorder's index. The effect code is not checked against the table.
    */
   public void recordTransition(int effect, int durationMS, int pieces, int direction)
   {
      writeCommand(out, new DrawCommand(59, index, new Object[]{
         new Integer(effect), new Integer(durationMS), 
         new Integer(pieces), new Integer(direction) }));
   }
   /**
    * Unknown effect names are converted through codeOf and recorded as -2.
    */
   public void recordTransition(String effect, int durationMS, int pieces, int direction)
   {
      recordTransition(codeOf(effect), durationMS, pieces, direction);
   }

   /**
    * The image is PNG-encoded and pooled at write time. A null image is written as -1.
    */
   private void writeImageRef(DataOutputStream out, RenderedImage image) 
      throws IOException 
   {
      out.writeInt(storeImage(image));
   }

   /**
    * The int written is the UTF-8 byte count, not the character count, so "é" writes 2 then two
    * bytes. A null string throws, and the enclosing record is dropped.
    */
   protected static void writeString(DataOutputStream out, String str)
      throws IOException
   {
      byte[] bytes = str.getBytes("UTF-8");
      out.writeInt(bytes.length);
      out.write(bytes);
   }
   
   /**
    * A flag byte comes first. The six doubles follow in AffineTransform.getMatrix order: scaleX,
    * shearY, shearX, scaleY, translateX, translateY.
    */
   protected static void writeTransform(DataOutputStream out, AffineTransform at) 
      throws IOException 
   {
      if(at == null)
      {
         out.writeByte(0);
      }
      else
      {
         out.writeByte(1);
         out.writeDouble(at.getScaleX());
         out.writeDouble(at.getShearY());
         out.writeDouble(at.getShearX());
         out.writeDouble(at.getScaleY());
         out.writeDouble(at.getTranslateX());
         out.writeDouble(at.getTranslateY());
      }
   }
   
   /**
    * Uses five bytes when present: the flag, then red, green, blue and alpha. Each component from
    * 0 to 255 is cast to a signed byte, so 200 is stored as the bit pattern 0xC8, which reads back
    * as -56 unless masked.
    */
   protected static void writeColor(DataOutputStream out, Color color) throws IOException
   {
      if(color != null)
      {
         out.writeByte(1);
         out.write(new byte[]{ (byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue(), (byte)color.getAlpha() });
      }
      else
      {
         out.writeByte(0);
      }
   }
   
   /**
    * If ImageIO finds no PNG writer or throws, the bytes written so far are returned, possibly
    * none. Empty results are then pooled and deduplicated like any other image.
    */
   private static byte[] encodePng(RenderedImage bi)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         ImageIO.write(bi, "png", out);
         out.flush();
         out.close();
      }
      catch(IOException ex)
      {
      }
      return out.toByteArray();
   }
   
   /**
    * Each segment is written as its int type followed by its points as floats, with a count that
    * depends on the type: none for close, 2 for move and line, 4 for quad, 6 for cubic. For
    * example, a triangle of moveto, two linetos and close takes 4×4 + 6×4 = 40 bytes.
    */
   public static byte[] encodePath(Shape shape) throws IOException
   {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      
      // A null transform makes the iterator return the shape's own coordinates unchanged.
      PathIterator pi = shape.getPathIterator(null);
      while(!pi.isDone())
      {
         // currentSegment fills only as many entries as the segment type uses. The rest stay zero
         // and are not written.
         double[] data = new double[6];
         int type = pi.currentSegment(data);
         
         out.writeInt(type);
         switch(type)
         {
            case PathIterator.SEG_CLOSE:
               break;
            case PathIterator.SEG_CUBICTO:
               out.writeFloat((float)data[0]);
               out.writeFloat((float)data[1]);
               out.writeFloat((float)data[2]);
               out.writeFloat((float)data[3]);
               out.writeFloat((float)data[4]);
               out.writeFloat((float)data[5]);
               break;
            case PathIterator.SEG_LINETO:
               out.writeFloat((float)data[0]);
               out.writeFloat((float)data[1]);
               break;
            case PathIterator.SEG_MOVETO:
               out.writeFloat((float)data[0]);
               out.writeFloat((float)data[1]);
               break;
            case PathIterator.SEG_QUADTO:
               out.writeFloat((float)data[0]);
               out.writeFloat((float)data[1]);
               out.writeFloat((float)data[2]);
               out.writeFloat((float)data[3]);
               break;
         }
         pi.next();
      }
      out.flush();
      out.close();
      
      return buf.toByteArray();
   }
}
