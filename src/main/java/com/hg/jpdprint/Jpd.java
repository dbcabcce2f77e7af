package com.hg.jpdprint;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Document resource manager
 *
 */
public class Jpd
{
  /**
   * no animation
   */
  public static final int atype_none   = -2;  
  /**
   * randomly pick an animation
   */
  public static final int atype_random = -1; 
  /**
   * animation from left edge
   */
  public static final int atype_left   = 0;  
  /**
   * animation from right edge
   */
  public static final int atype_right  = 1;  
  /**
   * animation from top edge
   */
  public static final int atype_top    = 2;  
  /**
   * animation from bottom edge
   */
  public static final int atype_bottom = 3;  
  /**
   * animation from edges to center
   */
  public static final int atype_box    = 4;
  /**
   * animation along X axis
   */
  public static final int atype_shutterx = 5;
  /**
   * animation along Y axis
   */
  public static final int atype_shuttery = 6;
  /**
   * convolute animation from center to one edge
   */
  public static final int atype_convolute1 = 7;
  /**
   * convolute animation from center to two opposite edges
   */
  public static final int atype_convolute2 = 8;
  /**
   * convolute animation from center to one edge and its middle
   */
  public static final int atype_convolute3 = 9;
  /**
   * convolute animation from center to two opposite edges and their middles
   */
  public static final int atype_convolute4 = 10;
  /**
   * convolute animation to all edges and middels
   */
  public static final int atype_convolute8 = 11;
  /**
   * a vanishing image move from left edge to outside
   */
  public static final int atype_move_left = 12;  
  /**
   * a vanishing image move from right edge to outside
   */
  public static final int atype_move_right = 13;  
  /**
   * a vanishing image move from top edge to outside
   */
  public static final int atype_move_top = 14;  
  /**
   * a vanishing image move from bottom to outside
   */
  public static final int atype_move_bottom = 15;  
  /**
   * a vanishing image move to left top corner
   */
  public static final int atype_move_lt = 16;
  /**
   * a vanishing image move to right top corner
   */
  public static final int atype_move_rt = 17;
  /**
   * a vanishing image move to left bottom corner
   */
  public static final int atype_move_lb = 18;
  /**
   * a vanishing image move to right bottom corner
   */
  public static final int atype_move_rb = 19;
  /**
   * a vanishing image rotate an angle
   */
  public static final int atype_rotate = 21;  
  /**
   * destination stream
   */
  private ZipOutputStream zipStream;
  /**
   * document name used in entry paths
   */
  private String docName; 
  /**
   * pages added so far
   */
  protected int pageCount = 0; 
  /**
   * global page width
   */
  private int width = 0;
  /**
   * global page height
   */
  private int height = 0;
  /**
   * heading info
   */
  private ArrayList headings = new ArrayList();
  /**
   * imported shapes
   */
  protected ArrayList shapes = new ArrayList();
  /**
   * imported images
   */
  protected ArrayList images = new ArrayList();
  /**
   * imported fonts
   */
  protected ArrayList fonts = new ArrayList();
  /**
   * all of imported resources
   */
  protected HashMap resources = new HashMap();
  /**
   * document title
   */
  private String title = "";
  /**
   * document author
   */
  private String author = "";
  /**
   * document description
   */
  private String description = "";
  /**
   * organization of the author
   */
  private String organization = "";
  /**
   * document action
   */
  private String action = ""; 
  /**
   * whether embed font
   */
  private boolean embedFont = false; 
  /**
   * whether document has form
   */
  public boolean hasForm = false; 
  /**
   * document id
   */
  private String id = "";
  /**
   * format version
   */
  private static final int formatVersion = 32;
  /**
   * whether this pool closed
   */
  private boolean closed = false; 

  /**
   * output streams which associated with document structure
   */
  protected HashMap streams = new HashMap();
  
  /**
   * page thumb image
   */
  private BufferedImage thumb; 
  
  /**
   * open a stream
   *
   * @param key a {@link java.lang.String} object
   * @return a {@link java.io.OutputStream} object
   * @throws java.io.IOException if any.
   */
  private OutputStream openStream(String key)
    throws IOException
  {
    // With a zip stream, every key becomes an entry of that one shared stream, and the same stream
    // object is returned each time. A caller must finish writing before the next openStream call,
    // because starting a new entry closes the previous one. Without a zip stream, each key gets a
    // fresh in-memory buffer stored in streams, and a repeated key replaces the earlier buffer.
    if (zipStream != null)
    {
      try
      {
        // Example: docName "report" and key "3" give the entry "com/hg/jpd/report/3". If the entry
        // cannot be started, for example because the name is a duplicate, the error is passed on
        // to the caller.
        zipStream.putNextEntry(new ZipEntry(new StringBuffer("com/hg/jpd/").append(docName).append("/").append(key).toString()));
      }
      catch(IOException e)
      {
        throw e;
      }
      return zipStream;
    }
    else
    {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      streams.put("" + key, o);
      return o;
    }
  }
  
  /**
   * Constructor for Jpd.
   *
   * @param stream
   * @param name
   * @param w
   * @param h
   */
  protected Jpd(ZipOutputStream stream, String name, int w, int h)
  {
    // Zip-mode constructor. The public constructor leaves zipStream null, so all output goes to
    // the in-memory streams map.
    zipStream = stream;
    docName = name;
    width = w;
    height = h;
  }

  /**
   * constructor
   *
   * @param w
   * @param h
   */
  public Jpd(int w, int h)
  {
    width = w;
    height = h;
  }
  
  /**
   * set whether embed font
   *
   * @param b a boolean
   */
  public void setEmbedFont(boolean b)
  {
    embedFont = b;
  }
  /**
   * is font embedded
   *
   * @return a boolean
   */
  public boolean isEmbedFont()
  {
    return embedFont;
  }

  /**
   * <p>Getter for the field <code>id</code>.</p>
   *
   * @return a {@link java.lang.String} object
   */
  public String getId()
  {
    return id;
  }
  /**
   * <p>Setter for the field <code>id</code>.</p>
   *
   * @param id a {@link java.lang.String} object
   */
  public void setId(String id)
  {
    this.id = id;
  }

  /**
   * <p>Getter for the field <code>author</code>.</p>
   *
   * @return a {@link java.lang.String} object
   */
  public String getAuthor()
  {
    return author;
  }

  /**
   * <p>Setter for the field <code>author</code>.</p>
   *
   * @param author a {@link java.lang.String} object
   */
  public void setAuthor(String author)
  {
    this.author = author;
  }

  /**
   * <p>Getter for the field <code>organization</code>.</p>
   *
   * @return a {@link java.lang.String} object
   */
  public String getOrganization()
  {
    return organization;
  }

  /**
   * <p>Setter for the field <code>organization</code>.</p>
   *
   * @param organization a {@link java.lang.String} object
   */
  public void setOrganization(String organization)
  {
    this.organization = organization;
  }

  /**
   * <p>Getter for the field <code>description</code>.</p>
   *
   * @return a {@link java.lang.String} object
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * <p>Setter for the field <code>description</code>.</p>
   *
   * @param description a {@link java.lang.String} object
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * <p>Getter for the field <code>title</code>.</p>
   *
   * @return a {@link java.lang.String} object
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * <p>Setter for the field <code>title</code>.</p>
   *
   * @param title a {@link java.lang.String} object
   */
  public void setTitle(String title)
  {
    this.title = title;
  }

  /**
   * set page thumb image
   *
   * @param i
   */
  public void setThumb(BufferedImage i)
  {
    thumb = i;
  }

  /**
   * get page thumb image
   *
   * @return a {@link java.awt.image.BufferedImage} object
   */
  public BufferedImage getThumb()
  {
    return thumb;
  }

  /**
   * <p>Getter for the field <code>action</code>.</p>
   *
   * @return a {@link java.lang.String} object
   */
  public String getAction()
  {
    return action;
  }

  /**
   * <p>Setter for the field <code>action</code>.</p>
   *
   * @param action a {@link java.lang.String} object
   */
  public void setAction(String action)
  {
    this.action = action;
  }

  /**
   * add column heading
   *
   * @param sqlType a int
   * @param name a {@link java.lang.String} object
   * @param size a int
   * @param scale a int
   * @param precision a int
   */
  public void addHeading(int sqlType,
    String name,
    int size,
    int scale,
    int precision)
  {
    headings.add(new Column(sqlType, name, size, scale, precision));
  }

  /**
   * get a graphcs to paint on a new page
   *
   * @return a {@link java.awt.Graphics2D} object
   * @throws java.io.IOException if any.
   */
  public Graphics2D addPage()
    throws IOException
  {
    // Incremented first, so page entry keys are 1-based ("1" for the first page), while the
    // recorder receives the 0-based index.
    pageCount++;
    OutputStream stream = openStream("" + pageCount);
    GraphicsRecorder recorder = new GraphicsRecorder(stream, 
      pageCount - 1, 
      new ArrayList(), 
      this,
      new ArrayList());
    // The 10x10 image only supplies a Graphics2D delegate. Render hints are applied to it before
    // the recorder is returned.
    recorder.delegate = (Graphics2D)new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
    PageDocument.setRenderHints(recorder.delegate);
    // With embedFont set, text is recorded as outlines.
    recorder.textAsOutlines = embedFont;
    return recorder;
  }

  /**
   * print all pages of a printable
   *
   * @param printable a {@link java.awt.print.Printable} object
   * @param format a {@link java.awt.print.PageFormat} object
   * @throws java.io.IOException if any.
   */
  public void addPage(Printable printable, PageFormat format)
    throws IOException
  {
    // Always opens one page more than the printable supplies. For example, a two-page printable
    // opens three pages, and the final decrement leaves the count raised by two. The extra page's
    // key has already been opened. A PrinterException ends the loop in the same way, and that page
    // is not counted.
    int result = Printable.PAGE_EXISTS;
    int currentPageIndex = 0;
    do
    {
      Graphics g = addPage();
      try
      {
        result = printable.print(g, format, currentPageIndex++);
      }
      catch (PrinterException e)
      {
        result = Printable.NO_SUCH_PAGE;
      }
      g.dispose();
    }
    while (result != Printable.NO_SUCH_PAGE);

    //there is no page
    pageCount--;
  }

  /**
   * add pages from a pageable
   *
   * @param pages
   */
  public void addPage(Pageable pages)
    throws IOException
  {
    int count = pages.getNumberOfPages();
    // Known count: pages are added up to count. An exception on any page uncounts that page and
    // stops, while the pages before it stay counted.
    if (count != Pageable.UNKNOWN_NUMBER_OF_PAGES)
    {
      int currentPageIndex = 0;
      while (currentPageIndex < count)
      {
        Graphics2D g = addPage();
        try
        {
          Printable p = pages.getPrintable(currentPageIndex);
          p.print(g, pages.getPageFormat(currentPageIndex), currentPageIndex++);
        }
        catch(Exception e)
        {
          pageCount--;
          return;
        }
      }
    }
    else
    {
      // Unknown count: pages are probed like the Printable form until NO_SUCH_PAGE or an
      // exception, and the last opened page is not counted.
      int result = Printable.PAGE_EXISTS;
      int currentPageIndex = 0;
      do
      {
        Graphics2D g = addPage();
        try
        {
          Printable p = pages.getPrintable(currentPageIndex);
          result = p.print(g, pages.getPageFormat(currentPageIndex), currentPageIndex++);
        }
        catch(Exception e)
        {
          result = Printable.NO_SUCH_PAGE;
        }
        if (result == Printable.NO_SUCH_PAGE)
        {
          pageCount--;
          break;
        }
      }
      while (result != Printable.NO_SUCH_PAGE);
    }
  }

  /**
   * close file writer.
   *
   * @throws java.io.IOException if any.
   */
  public void close()
    throws IOException
  {
    // The closed flag makes repeated calls do nothing. The zip stream is only flushed here and is
    // never closed. The write order below defines the "info" layout readers must follow. writeUTF
    // throws NullPointerException on a null field and UTFDataFormatException above 65535 encoded
    // bytes.
    if (!closed)
    {
      //write document info
      DataOutputStream o = new DataOutputStream(openStream("info"));
      o.writeInt(formatVersion);
      o.writeInt(pageCount);
      o.writeInt(width);
      o.writeInt(height);
      o.writeUTF(title);
      o.writeUTF(author);
      o.writeUTF(organization);
      o.writeUTF(description);
      o.writeLong(System.currentTimeMillis());
      // This count must equal the number of img0..imgN-1 entries written at the end.
      o.writeInt(images.size());
      o.writeUTF(id);
      o.writeBoolean(hasForm);
      // Without a thumb, the length 0 is written and no bytes follow.
      byte[] b = new byte[0];
      if (thumb != null)
      {
        ByteArrayOutputStream o2 = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", o2);
        o2.flush();
        b = o2.toByteArray();
      }
      o.writeInt(b.length);
      o.write(b);
      
      o.writeUTF(action);
      o.flush();

      //write header info
      o = new DataOutputStream(openStream("heading"));
      // No record count is written. The heading entry is just consecutive five-field records.
      for (int i = 0; i < headings.size(); i++)
      {
        Column column = (Column)headings.get(i);
        o.writeInt(column.sqlType);
        o.writeUTF(column.name);
        o.writeInt(column.size);
        o.writeInt(column.scale);
        o.writeInt(column.precision);
      }
      o.flush();

      //write shape info
      o = new DataOutputStream(openStream("shape"));
      // Each shape is stored as a length prefix followed by its bytes.
      for (int i = 0; i < shapes.size(); i++)
      {
        b = (byte[])shapes.get(i);
        o.writeInt(b.length);
        o.write(b);
      }
      o.flush();

      //write font info
      o = new DataOutputStream(openStream("font"));
      for (int i = 0; i < fonts.size(); i++)
      {
        // Fonts are kept as Shapes and only encoded here, when the document is closed.
        b = GraphicsRecorder.encodePath((Shape)fonts.get(i));
        o.writeInt(b.length);
        o.write(b);
      }
      o.flush();

      //write image info
      for (int i = 0; i < images.size(); i++)
      {
        b = (byte[])images.get(i);
        // One entry per image, named "img" plus its index, holding the raw bytes with no length
        // prefix.
        o = new DataOutputStream(openStream("img" + i));
        o.write(b);
        o.flush();
      }

      closed = true;
    }
  }

  /**
   * set document viewer which used to preview the document
   *
   * @param viewer a {@link com.hg.jpdprint.JpdViewer} object
   */
  public void setViewer(JpdViewer viewer)
  {
    // Only a PageDocument built from this object is handed to the viewer. The viewer itself is not
    // stored.
    PageDocument doc = new PageDocument(this);
    viewer.showDocument2(doc);
  }
  /**
   * associate a hyperlink with current graphics.
   *
   * @param g a {@link java.awt.Graphics} object
   * @param href a {@link java.lang.String} object
   * @param s a {@link java.awt.Shape} object
   */
  public static void addHref(Graphics g, String href, Shape s)
  {
    // Any other Graphics leaves this call without effect, so the same printing code can also run
    // on ordinary graphics.
    if (g instanceof GraphicsRecorder)
    {
      ((GraphicsRecorder)g).drawNamedShape(href, s);
    }
  }
  /**
   * associate a tool tip with current graphics.
   *
   * @param g a {@link java.awt.Graphics} object
   * @param tip a {@link java.lang.String} object
   * @param s a {@link java.awt.Shape} object
   */
  public static void addToolTip(Graphics g, String tip, Shape s)
  {
    if (g instanceof GraphicsRecorder)
    {
      ((GraphicsRecorder)g).drawNamedOutline(tip, s);
    }
  }
  /**
   * set the animation of current graphics.
   *
   * @param g a {@link java.awt.Graphics} object
   * @param type a int
   * @param duration a int
   * @param stay a int
   * @param delay a int
   */
  public static void setAnimate(Graphics g, int type, int duration, int stay, int delay)
  {
    if (g instanceof GraphicsRecorder)
    {
      ((GraphicsRecorder)g).recordTransition(type, duration, stay, delay);
    }
  }
  /**
   * <p>setSource.</p>
   *
   * @throws java.io.IOException if any.
   * @return a {@link java.io.OutputStream} object
   */
  public OutputStream setSource()
    throws IOException
  {
    // In zip mode this is the shared stream, so the source must be fully written before another
    // stream is opened.
    return openStream("src");
  }
  
  /**
   * <p>setPage.</p>
   *
   * @param pageno a int
   * @param page a {@link com.hg.jpdprint.Page} object
   */
  public void setPage(int pageno, Page page)
  {
    // Shares the map with the in-memory page buffers and replaces any buffer recorded under the
    // same page number, so the map holds mixed value types.
    streams.put("" + pageno, page);
  }

  /**
   * set backgroud image
   *
   * @param back a {@link java.awt.image.BufferedImage} object
   * @throws java.io.IOException if any.
   */
  public void setBack(BufferedImage back)
    throws IOException
  {
    // A null image writes nothing, so no "back" entry is created.
    if (back != null)
    {
      OutputStream o = openStream("back");
      ImageIO.write(back, "png", o);
      o.flush();
    }
  }
}
