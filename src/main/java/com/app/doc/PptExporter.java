/*
 * Turns the laid-out pages into an HSLF slide show with one slide per page and writes it to a
 * stream. For each page, writeTo adds the back page, then every item of every line, then the
 * page's own graphic items, then the front page, so later shapes lie above earlier ones. Text runs
 * become temporary Box shapes, and grids are split into one shape per cell. Every shape goes
 * through addTextShape, which may also render the box as a PNG picture through addImageShape and
 * registerImage, and which calls itself for child boxes. The lazily built graphics context is
 * shared across all pages and is used only to measure text.
 */
package com.app.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Writes the document pages as a PowerPoint slide show, one slide per page.
 */
public class PptExporter extends BaseLayout 
{
private Graphics2D graphics;

/**
 * Builds the context on first call, on a 200x200 RGB image, and returns the same instance
 * afterwards; it is used for measuring only.
 */
private Graphics2D getGraphics()
{
	if (graphics == null)
		{
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		graphics = image.createGraphics();

		}
	
	return graphics;
}

/**
 * Creates a new PptExporter.
 * 
 * @param c
 */
public PptExporter(DocData c) 
{
	super(c);
}

public void writeTo(OutputStream os) throws Exception
{
    SlideShow slideShow = new SlideShow();

    // Sets the slide size to the page context's width and height as they stand.
    slideShow.setPageSize(new Dimension(document.getPageContext().getWidth(), document.getPageContext().getHeight()));

    // Reset the positions of the back and front page
    
    document.backPage.x = 0;
    // The back and front pages are drawn at the origin with a zero offset, so their own position
    // must be reset here.
    document.backPage.y = 0;

    document.frontPage.x = 0;
    document.frontPage.y = 0;
    
    for (int i=0; i < document.pageCount; i++)
    	{
    	// Sets the 1-based page number before any shape of this page is built.
    	document.pageNo = i + 1;
    	
        Slide slide = slideShow.createSlide(); 

    	// Write back page
        
      	addTextShape(slideShow, slide, document.backPage, 0, 0);
       	
        // Write text
    	
       	Box page = (Box) pages.get(i);
       	    	
       	int columnOffset = 0;
		ArrayList<Line2> lines = page.getLines();
				
		for (int j = 0; j < lines.size(); j++)
			{
			Line2 line = lines.get(j);
			
			// The run's start x is line.topPad divided by scale; with topPad 40 and scale 2, the
			// first item starts at x 20.
			int x = (int) (line.topPad / document.scale);
			
			// Break down paragraphs into line fragments
			
			for (int k = 0; k < line.items.size(); k++)
				{
				Object item = line.items.get(k);
				
				if (item instanceof TextRun2)
					{
					TextRun2 tn = (TextRun2) item;
					
					Rectangle2D size = tn.measure(getGraphics());
						
					Box bn = new Box(document);
					bn.x = x;
					// Every item of a line gets the same y, which is line.margin divided by scale.
					bn.y = (int) (line.margin / document.scale);
					
					// Make width a little wider than the text
					bn.width =  (int) (size.getWidth() * 1.2);
					bn.height = (int) size.getHeight();
					
					// A null stroke means addTextShape sets no line colour for the wrapper.
					bn.strokeColor = null;
					
					// This marker makes addTextShape set word wrap mode 2 on the resulting text
					// box.
					bn.elementType = "$txt$";
					
					// Copy attributes
					bn.fillColor = tn.background;
						
					Group block = new Group(document);
					// Wrapping the run in a Group as the box's first child lets addTextShape take
					// its font attributes from it and write it as a paragraph.
					block.children.add(tn);
					
					bn.children.add(block);
					
					// Move to the right
					x += size.getWidth();
					
					// Write the block
					addTextShape(slideShow, slide, bn, document.getPageContext().getOffsetX(), document.getPageContext().getOffsetY());								
					}
				else if (item instanceof Box)
					{
					// Inline boxes keep their own width and height but are moved to the running x
					// and the line's y.
					Box bn = (Box) item;
					
					// Move to the correct position
					bn.x = x;
					bn.y = (int) (line.margin / document.scale);
					
					// Move to the right
					x += bn.width;
					
					addTextShape(slideShow, slide, bn, document.getPageContext().getOffsetX(), document.getPageContext().getOffsetY());
					}
				}			
			}
		
		// Convert graphics elements
		
		ArrayList graphics = page.getItems();
        
		// A Sheet goes to the grid path, a Box to the shape path and a HorizontalRule to the line
		// path, all with the page context offset; other items are skipped.
		for (int j = 0; j < graphics.size(); j++)
			{
			if (graphics.get(j) instanceof Sheet)
				addGridShape(slideShow, slide, (Sheet) graphics.get(j), document.getPageContext().getOffsetX(), document.getPageContext().getOffsetY());
			else if (graphics.get(j) instanceof Box)
				addTextShape(slideShow, slide, (Box) graphics.get(j), document.getPageContext().getOffsetX(), document.getPageContext().getOffsetY());
			else if (graphics.get(j) instanceof HorizontalRule)
				addLineShape(slide, (HorizontalRule) graphics.get(j), document.getPageContext().getOffsetX(), document.getPageContext().getOffsetY());
			}
			
		// Write front page
		
		addTextShape(slideShow, slide, document.frontPage, 0, 0);											
    	}
    
    // Write the slide show
    
    slideShow.write(os);		
	}

/**
 * Paints the box into an ARGB image that is one pixel larger than its scaled size in each
 * direction. If the box is visible, the image is added as a picture anchored at the scaled
 * position plus the offset. The slide may be a Slide or a SlideMaster; for any other type, nothing
 * is added.
 */
private void addImageShape(SlideShow slideShow, Object slide, Box bn, int dxp, int dyp) throws Exception
{
	BufferedImage image = new BufferedImage(
				document.scaleUp(bn.width) + 1, 
				document.scaleUp(bn.height) + 1, 
				BufferedImage.TYPE_INT_ARGB);
	
	boolean visible = true;
	
	if (bn instanceof ImageNode)
		{
		((ImageNode) bn).paintContent(image.createGraphics());
		// An ImageNode with an empty source is still painted, but no picture is added for it.
		visible = ((ImageNode) bn).source.length() > 0;
		}
	else if (bn instanceof HeaderElement)
		{
		((HeaderElement) bn).paintContent(image.createGraphics());
		}
	else if (bn.backImage != null && bn.backImage.length() > 0)
		{
		bn.paintContent(image.createGraphics());
		}
	else
		{
		bn.paintContent(image.createGraphics());
		}
	
	if (visible) // skip images without a source
		{
		// The picture refers to the slide show's picture store by the index that registerImage
		// returns.
		Picture picture = new Picture(registerImage(slideShow, image));
				
		picture.setAnchor(new Rectangle(
				document.scaleUp(bn.x + dxp), 
				document.scaleUp(bn.y + dyp),
				document.scaleUp(bn.width),
				document.scaleUp(bn.height)));
		
		if (slide instanceof Slide)
			((Slide) slide).addShape(picture);
		else if (slide instanceof SlideMaster)
			((SlideMaster) slide).addShape(picture);
		}
	}

private int registerImage(SlideShow slideShow, BufferedImage image) throws IOException
{
	// Encodes the image as PNG in memory and stores the bytes in the slide show, returning the
	// index that addPicture gives.
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	ImageIO.write(image, "png", out);
	
	byte[] bs = out.toByteArray();
	
	int index = slideShow.addPicture(bs, org.apache.poi.hslf.model.Picture.PNG);
	
	return index;
 }

private void addTextShape(SlideShow slideShow, Object slide, Box bn, int dxp, int dyp) throws Exception
{
	boolean addImage = false;
	
	// Any of these conditions sends the box to the picture path first. Boxes with a background
	// image, or with a fill colour whose bgMode is neither empty nor "0", are drawn as pictures.
	if ( // transfer images 
		bn instanceof ImageNode ||
		bn instanceof SvgElement ||
		bn instanceof HeaderElement ||
		bn instanceof ParagraphElement ||
		bn instanceof TextBoxElement ||
		bn instanceof ShapePicture ||
		bn instanceof ExportRequest ||
		// transfer box nodes with set fill colors
		(bn.backImage != null && bn.backImage.length() > 0) ||
		(bn.fillColor != null && bn.bgMode.length() > 0 && !bn.bgMode.equals("0")) ||
		(bn.label != null && bn.label.length() > 0) ||
		(bn.hint != null && bn.hint.length() > 0)) 
		{
		addImageShape(slideShow, slide, bn, dxp, dyp);
		// Once a picture is drawn, the text box below gets no fill, line colour, dashing or width,
		// so the picture stays visible.
		addImage = true;
		}
	

	// A box with a background image produces only the picture, with no text box and no text.
	if (bn.backImage != null && bn.backImage.length() > 0)
		{
		// Nodes with a URL are transferred as image only
		}
	else
		{
		TextBox shape = new TextBox();
		
		// Picture2 gets shape type 3 and a box with a positive radius gets type 2; all others keep
		// the TextBox default.
		if (bn instanceof Picture2)
			shape.setShapeType(3);
		else if (bn.radius > 0)
			shape.setShapeType(2);
		
		if (slide instanceof Slide)
			((Slide) slide).addShape(shape);
		else if (slide instanceof SlideMaster)
			((SlideMaster) slide).addShape(shape);
	
		if (!addImage)
			{
			// This is reached only when the box was not drawn as a picture, so a fill colour is
			// applied only when bgMode is empty or "0".
			if (bn.fillColor != null && (bn.bgMode.length() == 0 || bn.bgMode.equals("0")))
				shape.setFillColor(bn.fillColor);   			

			if (bn.strokeColor != null)
				shape.setLineColor(bn.strokeColor);

			// A stroke style other than "" or "0" maps to the same dashing.
			if (bn.strokeStyle.length() > 0 && !bn.strokeStyle.equals("0"))
				shape.setLineDashing(4);
			
			// Line width is set even when no stroke colour was set.
			shape.setLineWidth(bn.strokeWidth);
			}
		
		if (bn.elementType.equals("$txt$"))
			shape.setWordWrap(2);
				
		// Set Escher property 191 of the text box to 1
		short propId = 191;
		shape.setEscherProperty(propId, 1);

		// The anchor is the box position plus the offset, scaled up, with the scaled width and
		// height.
		shape.setAnchor(new Rectangle(
						document.scaleUp(bn.x + dxp), 
						document.scaleUp(bn.y + dyp),
						document.scaleUp(bn.width),
						document.scaleUp(bn.height)));
		
		// WRITE TEXT
		
		if (bn.children.size() > 0)
			{            	
			// Take the text attributes from the first text node

			Group paragraph = null;
			
			// Font attributes come from the first text node of the first paragraph, or from a new
			// TextRun2's defaults if there is none.
			if (bn.children.size() > 0 && bn.children.get(0) instanceof Group)
				paragraph = (Group) bn.children.get(0);
			
			// Attributes for the whole text box come from this single run, so formatting in later
			// runs or paragraphs is lost.
			TextRun2 tn;
			
			if (
					paragraph == null ||
					paragraph.children.size() < 1 ||
					!(paragraph.children.get(0) instanceof TextRun2))
				{
				tn = new TextRun2(bn.context);
				}
			else
				{
				tn = (TextRun2) paragraph.children.get(0);
				}

			// Set text attributes
			
			RichTextRun rtr = shape.getTextRun().getRichTextRuns()[0];
			// The font size is reduced by 2 before scaling; a 12-point font becomes scaleUp(10).
			rtr.setFontSize( 	document.scaleUp(tn.font.getSize() - 2));
			
			// Font names longer than 32 characters are not set
			if (tn.font.getName().length() <= 32)
				rtr.setFontName(	tn.font.getName());
			
			rtr.setBold(		tn.font.isBold());
			rtr.setItalic(		tn.font.isItalic());
			
			rtr.setUnderlined(	tn.underline > 0);
			rtr.setStrikethrough(tn.strike);

			if (tn.color != null)
				rtr.setFontColor(tn.color);
			
			StringBuffer sb = new StringBuffer();
			
			// Write all paragraphs
			
			for (int i = 0; i < bn.children.size(); i++)
				{
				// Every child must be a ContainerNode, or the cast throws ClassCastException.
				ContainerNode node = (ContainerNode) bn.children.get(i);
				
				if (node instanceof Group)
					{				
					// Write paragraph
					
					if (sb.length() > 0)
						{
						// Separate paragraphs by a line break
						sb.append("\r\n");
						}
					
					// Each Group adds its toString text, and paragraphs after the first are
					// preceded by CRLF.
					sb.append(node.toString());
					
					continue;
					}
				else if (node instanceof Box)
					{
					// Child boxes become separate shapes offset by the parent's position, so they
					// are not part of this box's text.
					addTextShape(slideShow, slide, (Box) node, bn.x + dxp, bn.y + dyp);
					}
				else if (node instanceof HorizontalRule)
					{
					addLineShape(slide, (HorizontalRule) node, dxp, dyp);
					}
				}
			
			// Only the first paragraph's align value is used: "center" maps to 1, "right" maps to
			// 2, and anything else keeps the default.
			if (paragraph != null)
				{
				if (paragraph.align.equals("center"))
					{
					rtr.setAlignment(1);
					}
				else if (paragraph.align.equals("right"))
					rtr.setAlignment(2);
				}
			
			shape.setText(sb.toString());
			}
		}
}

private void addLineShape(Object slide, HorizontalRule node, int dxp, int dyp)
{
	// The offsets are scaled and added to the rule's bounds, so those bounds are already in scaled
	// units.
	Rectangle bounds = HorizontalRule.getBounds(node);
	
	bounds.setLocation(
			(int)(bounds.getX() + document.scaleUp(dxp)), 
			(int)(bounds.getY() + document.scaleUp(dyp)));
	
	// Define lines
	Line line = new Line();
	line.setAnchor(bounds);
	line.setLineColor(node.lineColor);

	// Any dash style other than "0" maps to dashing 4; the rule's line width is set as is.
	if (!node.dashStyle.equals("0"))
		line.setLineDashing(4);
	
	line.setLineWidth(node.lineWidth);
	
	if (slide instanceof Slide)
		((Slide) slide).addShape(line);
	else if (slide instanceof SlideMaster)
		((SlideMaster) slide).addShape(line);
}

private void addGridShape(SlideShow slideShow, Object slide, Sheet node, int dxp, int dyp) throws Exception
{
	// The absolute offset of the sheet, which is applied to every cell it contains.
	int dx = dxp + node.x;
	int dy = dyp + node.y;
	
	// Find rows and columns
	String[] rs = node.rowHeights.split(",");
	// Row heights and column widths are comma-separated integers; a non-numeric entry throws
	// NumberFormatException.
	String[] cs = node.columnWidths.split(",");
	
	int[] rows = new int[rs.length];
	int[] columns = new int[cs.length];
	
	for (int i = 0; i < rows.length; i++) rows[i] = Integer.parseInt(rs[i]);
	for (int i = 0; i < columns.length; i++) columns[i] = Integer.parseInt(cs[i]);
	
	// Create table
	Cell[][] cells = new Cell[rows.length][columns.length];
	
	// Distribute blocks into table
	for (int i = 0; i < node.children.size(); i++)
		{
		Cell block = (Cell) node.children.get(i);
	
		// Cells outside the declared grid are dropped, and a later child with the same row and
		// column replaces an earlier one.
		if (block.gridRow < rows.length && block.gridCol < columns.length)
			cells[block.gridRow][block.gridCol] = block;
		}
		
	int dz = 0;
	
	// Render table
	for (int j = 0; j < rows.length; j++)
		{
		for (int i = 0; i < columns.length; i++)
			{
			if (cells[j][i] != null)
				{
				// Cell bounds are relative to the sheet and are written back into the Cell before
				// it is drawn, so the cell's own position and size are replaced.
				Rectangle cellBounds = computeCellBounds(rows, columns, cells, j, i);
				
				// Position node				
				cells[j][i].x = cellBounds.x; cells[j][i].y = cellBounds.y;
				cells[j][i].width = cellBounds.width; cells[j][i].height = cellBounds.height;
								
				// Convert cell to shape
				addTextShape(slideShow, slide, cells[j][i], dx, dy);
				}
			}
			
		dz += document.scaleUp(rows[j]);
		}	
}




/**
 * Calculates the bounds of a cell with respect to row and column settings and spanning.
 * 
 * @param rowHeights
 * @param columnWidths
 * @param table
 * @param row
 * @param column
 * @return the bounds, based with respect to rowHeights and columnWidths.
 */
private Rectangle computeCellBounds(int[] rowHeights, int[] columnWidths, Cell[][] table, int row, int column)
{
	// Sums the row heights above the cell and the column widths to its left to get the origin,
	// then sums the spanned rows and columns for the size. With rows 10,20,30, row 1 and rowSpan
	// 2, y is 10 and the height is 50.
	Rectangle bounds = new Rectangle();
	
	int dx = 0;
	int dy = 0;
	int dw = 0;
	int dh = 0;
	
	for (int i = 0; i < row; i++) dy += rowHeights[i];
	for (int i = 0; i < column; i++) dx += columnWidths[i];

	for (int i = 0; i < table[row][column].rowSpan; i++) 
		{
		// Spans that run past the grid are clipped, so rowSpan 5 on the last row gives just that
		// row's height.
		if (row + i < rowHeights.length)
			dh += rowHeights[row + i];
		}
	
	for (int i = 0; i < table[row][column].colSpan; i++) 
		{
		if (column + i < columnWidths.length)
			dw += columnWidths[column + i];
		}
		
	bounds.setFrame(dx, dy, dw, dh);
	
	return bounds;
}

}
