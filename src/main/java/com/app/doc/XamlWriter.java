/*
 * Renders the laid-out pages of a DocData as one XAML Canvas, with each page as a child Canvas
 * stacked by page height. writeTo walks every page and draws the back page, then the items of each
 * text line, then the body's sheets, boxes and lines. drawShape emits one element per box plus a
 * TextBlock for its text, and recurses into nested boxes. drawTable places the visible cells and
 * draws them through drawShape, and drawLine emits Line elements. Offsets are passed down the
 * calls, and text measurement reuses one lazily made Graphics2D.
 */
package com.app.doc;

import com.hg.util.ColorUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 将文档输出为XAML
 */
public class XamlWriter extends BaseLayout
{
	private Graphics2D scratchGraphics;
	
	public XamlWriter(DocData context)
	{
		super(context);
	}
	
	/**
	 * The image only backs text measurement, so a fixed 200 by 200 RGB image is enough, and its
	 * Graphics2D is reused for the writer's lifetime.
	 */
	private Graphics2D getScratchGraphics()
	{
		if (scratchGraphics == null)
		{
			BufferedImage img = new BufferedImage(200,200, BufferedImage.TYPE_INT_RGB);
			scratchGraphics = img.createGraphics();
		}
		return scratchGraphics;
	}
	
	public void writeTo(OutputStream os) throws Exception
	{
		Element root=DocumentHelper.createElement("Canvas");
		root.addAttribute(DocumentHelper.createQName(" xmlns"),"http://schemas.microsoft.com/client/2007");
		root.addAttribute(DocumentHelper.createQName("xmlns:x"),"http://schemas.microsoft.com/winfx/2006/xaml"); 	
		// The back page is drawn at the origin of every page Canvas, so its position is zeroed
		// once before the loop.
		doc.backPage.x=0; doc.backPage.y=0;
    	for(int p=0;p<doc.pageCount;p++)
    	{
			doc.pageNo=p+1;
			Element page=root.addElement("Canvas");
			// Page p starts p page heights down, so with 1123-high pages the third page's
			// Canvas.Top is 2246.
			page.addAttribute("Canvas.Top",String.valueOf(p*doc.getPageContext().getPageHeight()));
			page.addAttribute("Width",String.valueOf(doc.getPageContext().getPageWidth()));
			page.addAttribute("Height",String.valueOf(doc.getPageContext().getPageHeight()));
			drawShape(page,doc.backPage,0,0);
			Box body=(Box)pages.get(p);
			int x,y=0;
		    ArrayList lines=body.getLines();
		    for (int i = 0; i < lines.size(); i++)
		    {
		        Line2 line = (Line2)lines.get(i);
		        // Each line restarts x at its topPad divided by doc.scale, and every item moves x
		        // right by its width, so the items sit left to right at the y taken from
		        // line.margin.
		        x=(int)(line.topPad / doc.scale);
		        for(int j=0;j<line.items.size();j++)
		        {
		        	Object o = line.items.get(j);
		        	if(o instanceof TextRun2)
		        	{
		        		// A text run is wrapped in a temporary borderless Box named "$txt$" and
		        		// filled with the run's background, so drawShape emits it as a Rectangle
		        		// plus a TextBlock.
		        		Rectangle2D r=((TextRun2)o).measure(getScratchGraphics());
		        		Box b=new Box(doc);
		        		b.x=x;b.y=(int)(line.margin / doc.scale);
		        		// The box is 1.2 times the measured width, but x advances only by the
		        		// measured width: a run 50 wide gives a box 60 wide, and the next item
		        		// starts at x+50.
		        		b.width=(int)(r.getWidth()*1.2);
		        		b.height=(int)(r.getHeight());
		        		b.strokeColor=null;
		        		b.name="$txt$";
		        		b.fillColor=((TextRun2)o).background;
		        		Group g=new Group(doc);
		        		g.children.add(o);
		        		b.children.add(g);
		        		x += r.getWidth();
		        		drawShape(page,b,doc.getPageContext().marginLeft(),doc.getPageContext().marginTop());
		        	}
		        	else if(o instanceof Box)
		        	{
		        		Box b=(Box)o;
		        		b.x=x;
		        		b.y=(int)(line.margin / doc.scale);
		        		x += b.width;
		        		drawShape(page,b,doc.getPageContext().marginLeft(),doc.getPageContext().marginTop());
		        	}
		        }
		    }
		    for(int i=0;i<body.children.size();i++)
		    {
		    	if(body.children.get(i) instanceof Sheet)
		    	{
		    		Sheet sheet=(Sheet)body.children.get(i);
					int pageHeight=doc.getPageContext().getBodyHeight();
		    		// A sheet draws only the rows that fit within the body height; rows count from
		    		// the sheet's top, so the window starts at minus the scaled sheet.y.
		    		drawTable(page,sheet,0,doc.getPageContext().marginLeft(),doc.getPageContext().marginTop(),-doc.scaleUp(sheet.y),pageHeight);
		    	}
		    	else if(body.children.get(i) instanceof Box)
		    	{
		    		drawShape(page,(Box)body.children.get(i),doc.getPageContext().marginLeft(),doc.getPageContext().marginTop());
		    	}
		    	else if(body.children.get(i) instanceof ShapeRenderer)
		    	{
		    		drawLine(page,(ShapeRenderer)body.children.get(i),doc.getPageContext().marginLeft(),doc.getPageContext().marginTop());
		    	}
		    }
		}
    	// Closing the writer also closes the caller's stream os.
    	OutputStreamWriter w=new OutputStreamWriter(os,"UTF-8");
    	w.write(root.asXML());
    	w.flush();
    	w.close();
	}
	
	private void drawShape(Element page,Box item,int left,int top) throws Exception
	{
		// A table in a line of text draws its cells, as one in the body does.
		if(item instanceof Sheet)
		{
			drawTable(page,(Sheet)item,0,left,top,-doc.scaleUp(item.y),doc.getPageContext().getBodyHeight());
			return;
		}
		// Images, headers and paragraphs produce no XAML.
		if(item instanceof ImageNode)
		{
			return;
		}
		if(item instanceof HeaderElement)
		{
			return; //页眉
		}
		if(item instanceof ParagraphElement)
		{
			return; //段落
		}
		Element shape=null;
		if(item instanceof BoxElement)
		{
			shape=page.addElement("Ellipse");
		}
		else if(item instanceof Note) //批注
		{
			shape=page.addElement("Path");
			// The note's path is moved so its bounds start at 0,0, then scaled to the item's size.
			// Bounds 10,20,50,25 on a 100 by 50 note are moved to 0,0 and scaled 2 by 2.
			Shape path=GraphicsUtil.parsePath(((Note)item).path);
			AffineTransform tran=new AffineTransform();
			Rectangle2D r=path.getBounds2D();
			tran=new AffineTransform();
			tran.translate(-r.getX(),-r.getY());
			path=tran.createTransformedShape(path);
			tran=new AffineTransform();
			tran.scale(item.width / r.getWidth(), item.height / r.getHeight());
			path=tran.createTransformedShape(path);
			shape.addAttribute("Data",GraphicsUtil.shapeToIntPath(path));
		}
		else
		{
			shape=page.addElement("Rectangle");
		}
		if(item.fillColor!=null)
		{
			shape.addAttribute("Fill",ColorUtil.toHex(item.fillColor));
		}
		if(item.link==null && item.text.length()>0)
		{
			item.text.equals("0");
		}
		if(item.radius>0)
		{
			shape.addAttribute("RadiusX",String.valueOf(item.radius));
			shape.addAttribute("RadiusY",String.valueOf(item.radius));
		}
		if(item.strokeColor!=null)
		{
			shape.addAttribute("Stroke",ColorUtil.toHex(item.strokeColor));
		}
		shape.addAttribute("StrokeThickness",String.valueOf((int)Math.round(item.strokeWidth)));
		shape.addAttribute("Width",String.valueOf(item.width+1));
		shape.addAttribute("Height",String.valueOf(item.height+1));
		shape.addAttribute("Canvas.Left",String.valueOf(item.x+left));
		shape.addAttribute("Canvas.Top",String.valueOf(item.y+top));
		if(item.children.size()<=0)
		{
			return;
		}
		
		// The font and colour come from the first Group child whose first child is a TextRun2.
		TextRun2 t=null;
		for(int i=0;i<item.children.size() && t==null;i++)
		{
			if(item.children.get(i) instanceof Group && ((Group)item.children.get(i)).children.size()>0
				&& ((Group)item.children.get(i)).children.get(0) instanceof TextRun2)
			{
				t=(TextRun2)((Group)item.children.get(i)).children.get(0);
			}
		}
		// The TextBlock is added before the nested boxes are drawn, so their elements follow it in
		// the Canvas.
		Element text=page.addElement("TextBlock");
		if(t!=null)
		{
			text.addAttribute("FontSize",String.valueOf(t.font.getSize()));
			text.addAttribute("FontFamily",t.font.getFamily());
			if(t.font.isItalic())
			{
				text.addAttribute("FontStyle","Italic");
			}
			if(t.font.isBold())
			{
				text.addAttribute("FontWeight","Bold");
			}
			if(t.color!=null)
			{
				text.addAttribute("Foreground",ColorUtil.toHex(t.color));
			}
		}
		StringBuffer tsb=new StringBuffer();
		// Every child must be a ContainerNode. Each Group adds its toString text on its own line,
		// joined by CRLF. Nested boxes are offset by this box's position, while lines keep only
		// the outer left and top.
		for(int i=0;i<item.children.size();i++)
		{
			ContainerNode e=(ContainerNode)item.children.get(i);
			if(e instanceof Group)
			{
				if(tsb.length()>0)
				{
					tsb.append("\r\n");
				}
				tsb.append(e.toString());
			}
			else if(e instanceof Box)
			{
				drawShape(page,(Box)e,item.x+left,item.y+top);
			}
			else if(e instanceof ShapeRenderer)
			{
				drawLine(page,(ShapeRenderer)e,left,top);
			}
		}
		text.addAttribute("Canvas.Left",String.valueOf(item.x+left+2));
		text.addAttribute("Canvas.Top",String.valueOf(item.y+top+2));
		text.setText(tsb.toString());
	}

	private void drawLine(Element page,ShapeRenderer line,int left,int top)
	{
		Element shape=page.addElement("Line");
		shape.addAttribute("X1",String.valueOf(line.x1+left));
		shape.addAttribute("X2",String.valueOf(line.x2+left));
		shape.addAttribute("Y1",String.valueOf(line.y1+top));
		shape.addAttribute("Y2",String.valueOf(line.y2+top));
		if(line.strokeColor!=null)
		{
			shape.addAttribute("Stroke",ColorUtil.toHex(line.strokeColor));
		}
		shape.addAttribute("StrokeThickness",String.valueOf((int)Math.round(line.strokeWidth)));
	}
	
	private void drawTable(Element page,Sheet sheet,int x,int ex,int ey,int sy,int edgeHeight) throws Exception
	{
		// x1,y1 is the sheet's top-left corner on the page, and each cell is drawn relative to it.
		int x1=ex+sheet.x,y1=ey+sheet.y;
		// Both lists must be comma-separated integers; any other entry throws
		// NumberFormatException out of writeTo.
		String[] rs=sheet.rowHeights.split(",");
		String[] cs=sheet.columnWidths.split(",");
		int[] r=new int[rs.length];
		int[] c=new int[cs.length];
		for(int i=0;i<r.length;i++)
		{
			r[i]=Integer.parseInt(rs[i]);
		}
		for(int i=0;i<c.length;i++)
		{
			c[i]=Integer.parseInt(cs[i]);
		}
		Cell[][] cell=new Cell[r.length][c.length];
		for(int i=0;i<sheet.children.size();i++)
		{
			Cell e=(Cell)sheet.children.get(i);
			// Cells whose row or column lies outside the parsed lists are left out, and a later
			// Cell at the same position replaces an earlier one.
			if(e.gridRow < cell.length && e.gridCol < cell[e.gridRow].length)
			{
				cell[e.gridRow][e.gridCol]=e;
			}
		}
		int pos=0;
		for(int i=0;i<r.length;i++)
		{
			// pos is the scaled top of row i from the sheet's top, and a row is drawn only if it
			// lies wholly between sy and sy+edgeHeight. With sy 0, edgeHeight 50 and scaled rows
			// 24 high, rows 0 and 1 (0 to 48) are drawn, but row 2 (48 to 72) is not.
			if(pos>=sy && (pos+doc.scaleUp(r[i])<=sy+edgeHeight))
			{
				for(int j=0;j<c.length;j++)
				{
					if(cell[i][j]!=null)
					{
						// The cell's own geometry is overwritten with bounds taken from the
						// unscaled row and column lists before it is drawn.
						Rectangle b=computeCellBounds(r,c,cell,i,j);
						cell[i][j].x=b.x;
						cell[i][j].y=b.y;
						cell[i][j].width=b.width;
						cell[i][j].height=b.height;
						drawShape(page,cell[i][j],x1,y1);
					}
				}
			}
			pos+=doc.scaleUp(r[i]);
		}
	}
	
	/**
	 * Sums the sizes before row and col for the cell's offset, and over its spans for its size,
	 * stopping spans at the table edge. With columns 96,96,96, a cell at column 1 spanning 3 gets
	 * x 96 and width 192.
	 */
	private Rectangle computeCellBounds(int[] r,int[] c,Cell[][] cell,int row,int col)
	{
		Rectangle b=new Rectangle();
		int x=0,y=0,width=0,height=0;
		for(int i=0;i<row;i++)
		{
			y+=r[i];
		}
		for(int i=0;i<col;i++)
		{
			x+=c[i];
		}
		for(int i=0;i<cell[row][col].rowSpan;i++)
		{
			if(row+i < r.length)
			{
				height+=r[row+i];
			}
		}
		for(int i=0;i<cell[row][col].colSpan;i++)
		{
			if(col+i < c.length)
			{
				width+=c[col+i];
			}
		}
		b.setFrame(x,y,width,height);
		return b;
	}

}
