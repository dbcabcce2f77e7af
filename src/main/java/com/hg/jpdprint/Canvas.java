package com.hg.jpdprint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Simple Graphics2D like API
 *
 * Command codes: 0 font, 1 color, 2 paint, 3 stroke, 4 text,
 * 5 draw, 6 fill, 7 image.
 */
public class Canvas
{
  /**
   * Holds DrawCommand2 objects in call order. replay casts every element, so adding any other type
   * fails with ClassCastException at replay time. Font, color, paint and stroke commands only take
   * effect on the draw and fill commands recorded after them.
   */
  protected ArrayList commands = new ArrayList();
  /**
   * Viewer associated with this canvas
   */
  public JpdViewer viewer;

  /**
   * draw all of the commands in canvas
   *
   * @param g a {@link java.awt.Graphics2D} object
   */
  protected void replay(Graphics2D g)
  {
    // Replays strictly in insertion order, so reordering the list changes which state applies to
    // which shape.
    for (int i = 0; i < commands.size(); i++)
    {
      DrawCommand2 cmd = (DrawCommand2)commands.get(i);
      cmd.draw(g);
    }
  }

  /**
   * reset all commands
   */
  public void clear()
  {
    commands.clear();
  }

  /**
   * set font based on name, style and size
   *
   * @param fontName a {@link java.lang.String} object
   * @param attributes a {@link java.lang.String} object
   * @param size a int
   */
  public void setFont(String fontName, String attributes, int size)
  {
    int style = Font.PLAIN;
    // A style letter may appear anywhere in attributes. For example, "bi" or "ib" give
    // BOLD|ITALIC, and "" gives PLAIN. A null attributes throws NullPointerException before any
    // command is added.
    if (attributes.indexOf("i") >= 0)
    {
      style |= Font.ITALIC;
    }
    if (attributes.indexOf("b") >= 0)
    {
      style |= Font.BOLD;
    }
    commands.add(new DrawCommand2(0, new Object[]
      { new Font(fontName, style, size)}));
  }

  /**
   * <p>setFont.</p>
   *
   * @param font a {@link java.awt.Font} object
   */
  public void setFont(Font font)
  {
    commands.add(new DrawCommand2(0, new Object[]
      { font }));
  }

  /**
   * <p>setColor.</p>
   *
   * @param color a {@link java.lang.String} object
   */
  public void setColor(String color)
  {
    // Color.BLACK is the fallback handed to parseColor for this string form.
    commands.add(new DrawCommand2(1, new Object[]
      { DrawCommand2.parseColor(color, Color.BLACK) }));
  }

  /**
   * <p>setColor.</p>
   *
   * @param color a {@link java.awt.Color} object
   */
  public void setColor(Color color)
  {
    commands.add(new DrawCommand2(1, new Object[]
      { color }));
  }

  /**
   * <p>setPaint.</p>
   *
   * @param paint a {@link java.lang.String} object
   */
  public void setPaint(String paint)
  {
    // Three forms are accepted. A string starting with "#" is a solid color. A string starting
    // with ":" is a gradient. Anything else is recorded as the raw string.
    if (paint.startsWith("#"))
    {
      commands.add(new DrawCommand2(2, new Object[]
        { DrawCommand2.parseColor(paint, Color.BLACK) }));
    }
    else if (paint.startsWith(":"))
    {
      // Gradient form is ":x1,y1,c1,x2,y2[,c2[,cycled]]". For example, ":0,0,C,100,50" runs from
      // (0,0) to (100,50), with the second color white and cycling on.
      String[] values = paint.substring(1).split(",");
      // Coordinates must be integers, because "1.5" fails Integer.parseInt. Any parse failure, or
      // fewer than five values (ArrayIndexOutOfBounds), is swallowed and no paint command is
      // recorded.
      try
      {
        float x1 = Integer.parseInt(values[0]);
        float y1 = Integer.parseInt(values[1]);
        Color p1 = DrawCommand2.parseColor(values[2], Color.BLACK);
        float x2 = Integer.parseInt(values[3]);
        float y2 = Integer.parseInt(values[4]);
        Color p2 = Color.WHITE;
        if (values.length > 5)
        {
          p2 = DrawCommand2.parseColor(values[5], Color.WHITE);
        }
        boolean cycled = true;
        if (values.length > 6)
        {
          // Boolean.parseBoolean yields true only for "true" in any case. Every other value turns
          // cycling off.
          cycled = Boolean.parseBoolean(values[6]);
        }
        commands.add(new DrawCommand2(2, new Object[]
          { new GradientPaint(x1, y1, p1, x2, y2, p2, cycled) }));
      }
      catch (Exception e)
      {}
    }
    else
    {
      commands.add(new DrawCommand2(2, new Object[]
        { paint }));
    }
  }

  /**
   * <p>setPaint.</p>
   *
   * @param p a {@link java.awt.Paint} object
   */
  public void setPaint(Paint p)
  {
    commands.add(new DrawCommand2(2, new Object[]
      { p }));
  }

  /**
   * set stroke with line width
   *
   * @param width a int
   */
  public void setStroke(int width)
  {
    commands.add(new DrawCommand2(3, new Object[]
      { new BasicStroke(width) }));
  }

  /**
   * set stroke with line width and dash pattern
   *
   * @param width a int
   * @param dash a {@link java.lang.String} object
   */
  public void setStroke(int width, String dash)
  {
    // Example: "5,2.5,0" gives {5, 2.5, 1}. Values under 1 are raised to 1, and entries that fail
    // to parse become 0.
    String[] values = dash.split(",");
    float[] dashPattern = new float[values.length];
    for (int i = 0; i < values.length; i++)
    {
      try
      {
        dashPattern[i] = (float)(Double.parseDouble(values[i]));
        if (dashPattern[i] < 1.0)
        {
          dashPattern[i] = 1.0f;
        }
      }
      catch (Exception e)
      {
        // If every entry fails to parse, the pattern is all zeros and BasicStroke rejects it. For
        // example, "" splits to one empty entry and becomes {0}, which ends in the solid fallback
        // below.
        dashPattern[i] = 0f;
      }
    }
    BasicStroke stroke;
    try
    {
      // Miter limit 20 and dash phase 1. IllegalArgumentException from a rejected dash array falls
      // through to the undashed stroke of the same width.
      stroke = new BasicStroke(width, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 20f, dashPattern, 1f);
    }
    catch (Exception e)
    {
      stroke = new BasicStroke(width, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 20f);
    }

    commands.add(new DrawCommand2(3, new Object[]
      { stroke }));
  }

  /**
   * <p>setStroke.</p>
   *
   * @param s a {@link java.awt.Stroke} object
   */
  public void setStroke(Stroke s)
  {
    commands.add(new DrawCommand2(3, new Object[]
      { s }));
  }

  /**
   * <p>drawString.</p>
   *
   * @param text a {@link java.lang.String} object
   * @param x a int
   * @param y a int
   */
  public void drawString(String text, int x, int y)
  {
    // Command 4 payload order is text, x, y. Replay reads it by position, so the order must not
    // change.
    commands.add(new DrawCommand2(4, new Object[]
      { text, new Integer(x), new Integer(y) }));
  }

  /**
   * <p>drawLine.</p>
   *
   * @param x1 a int
   * @param y1 a int
   * @param x2 a int
   * @param y2 a int
   */
  public void drawLine(int x1, int y1, int x2, int y2)
  {
    commands.add(new DrawCommand2(5, new Object[]
      { new Line2D.Double(x1, y1, x2, y2) }));
  }

  /**
   * <p>drawRect.</p>
   *
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void drawRect(int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(5, new Object[]
      { new Rectangle2D.Double(x, y, width, height) }));
  }

  /**
   * <p>drawRoundRect.</p>
   *
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   * @param raduis a int
   */
  public void drawRoundRect(int x, int y, int width, int height, int raduis)
  {
    // The single value is used for both corners' arc sizes.
    drawRoundRect(x, y, width, height, raduis, raduis);
  }

  /**
   * <p>drawRoundRect.</p>
   *
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   * @param radusX a int
   * @param radusY a int
   */
  public void drawRoundRect(int x, int y, int width, int height, int radusX,
    int radusY)
  {
    // radusX and radusY go to RoundRectangle2D as arc width and arc height.
    commands.add(new DrawCommand2(5, new Object[]
      { new RoundRectangle2D.Double(x, y, width, height, radusX, radusY) }));
  }

  /**
   * <p>drawEllipse.</p>
   *
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void drawEllipse(int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(5, new Object[]
      { new Ellipse2D.Double(x, y, width, height) }));
  }

  /**
   * <p>fillRect.</p>
   *
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void fillRect(int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(6, new Object[]
      { new Rectangle2D.Double(x, y, width, height) }));
  }

  /**
   * <p>fillRoundRect.</p>
   *
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   * @param radius a int
   */
  public void fillRoundRect(int x, int y, int width, int height, int radius)
  {
    fillRoundRect(x, y, width, height, radius, radius);
  }

  /**
   * <p>fillRoundRect.</p>
   *
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   * @param radusX a int
   * @param radusY a int
   */
  public void fillRoundRect(int x, int y, int width, int height, int radusX,
    int radusY)
  {
    commands.add(new DrawCommand2(6, new Object[]
      { new RoundRectangle2D.Double(x, y, width, height, radusX, radusY) }));
  }

  /**
   * <p>fillEllipse.</p>
   *
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void fillEllipse(int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(6, new Object[]
      { new Ellipse2D.Double(x, y, width, height) }));
  }

  /**
   * draw shape from path info
   *
   * @param path a {@link java.lang.String} object
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void drawShape(String path, int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(5, new Object[]
      { DrawCommand2.fitPath(path, x, y, width, height) }));
  }

  /**
   * <p>drawShape.</p>
   *
   * @param shape a {@link java.awt.Shape} object
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void drawShape(Shape shape, int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(5, new Object[]
      { DrawCommand2.fitShape(shape, x, y, width, height) }));
  }

  /**
   * <p>fillShape.</p>
   *
   * @param path a {@link java.lang.String} object
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void fillShape(String path, int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(6, new Object[]
      { DrawCommand2.fitPath(path, x, y, width, height) }));
  }

  /**
   * <p>fillShape.</p>
   *
   * @param shape a {@link java.awt.Shape} object
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void fillShape(Shape shape, int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(6, new Object[]
      { DrawCommand2.fitShape(shape, x, y, width, height) }));
  }
  /**
   * draw the image
   *
   * @param url a {@link java.lang.String} object
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void drawImage(String url, int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(7, new Object[]
      { url, new Integer(x), new Integer(y),
      new Integer(width), new Integer(height) }));
  }
  /**
   * draw the image
   *
   * @param image a {@link java.awt.image.BufferedImage} object
   * @param x a int
   * @param y a int
   * @param width a int
   * @param height a int
   */
  public void drawImage(BufferedImage image, int x, int y, int width, int height)
  {
    commands.add(new DrawCommand2(7, new Object[]
      { image, new Integer(x), new Integer(y),
      new Integer(width), new Integer(height) }));
  }
  /**
   * <p>drawImage.</p>
   *
   * @param url a {@link java.lang.String} object
   * @param x a int
   * @param y a int
   */
  public void drawImage(String url, int x, int y)
  {
    // Records -1 for width and height, unlike the BufferedImage overload, which records the
    // image's own size.
    commands.add(new DrawCommand2(7, new Object[]
      { url, new Integer(x), new Integer(y), new Integer(-1), new Integer(-1)}));
  }
  /**
   * <p>drawImage.</p>
   *
   * @param image a {@link java.awt.image.BufferedImage} object
   * @param x a int
   * @param y a int
   */
  public void drawImage(BufferedImage image, int x, int y)
  {
    // A null image throws NullPointerException here, while the width and height are being read.
    commands.add(new DrawCommand2(7, new Object[]
      { image, new Integer(x), new Integer(y), 
      new Integer(image.getWidth()), new Integer(image.getHeight())}));
  }
}
