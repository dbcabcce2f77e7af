/*
 * Turns a laid-out document model into HTML text. writeHtml and toHtml write the page head, then
 * pass each top-level group to writeBlock and each positioned element to writeElement. Those two
 * call each other recursively, with writeTable and writeFormControl handling sheets and input
 * controls, and buildStyle turning a box's geometry, border and fill into an inline style
 * attribute. The flag v switches drawn boxes from span elements to VML v:shape elements that carry
 * a path. writeTable overwrites each cell's width and height with the sheet's column and row sizes
 * before writing the cell.
 */
package com.app.doc;

import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class HtmlExporter3 {
	/**
	 * Shared Graphics2D from Renderer, passed to createShape when a box's outline is built for a
	 * VML path.
	 */
	private static Graphics2D scratchGraphics() {
		return Renderer.scratch;
	}

	/**
	 * Writes a complete UTF-8 page to os, then closes the writer, which also closes os. Sections
	 * come first as flowing blocks, then body elements with absolute positioning. When v is true,
	 * the html tag declares the VML namespace and the style sheet binds v: and o: tags to the VML
	 * behavior.
	 */
	public static void writeHtml(DocData doc, OutputStream os, boolean v) throws Exception {
		PrintWriter pw=new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
		
		if (v) {
			pw.println("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">");
		} else {
			pw.println("<html>");
		}
		pw.println("<head>");
		pw.println("<title>"+StringUtil.escapeHtml(doc.getAttr("title","XDOC"))+"</title>");
		pw.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		pw.println("<meta name=\"Generator\" content=\"HG XDOC 9.2.9\">");
		pw.println("<meta name=\"DateTime\" content=\""+DateUtil.currentDateTime()+"\">");
		pw.println("<style>");
		pw.println("span {display:inline-block;overflow:hidden;}");
		pw.println("div {overflow:hidden;}");
		if (v) {   
	        pw.println("v\\:* { behavior: url(#default#VML);}");
	        pw.println("o\\:* { behavior: url(#default#VML);}");   
	    }   
		pw.println("</style>");
		pw.println("</head>");
		// The body background comes from the back page fill; when that fill is null, the body tag
		// gets no style.
		pw.println("<body"+(doc.backPage.fillColor!=null ? " style=\"background-color:"+ColorUtil.toHexString(doc.backPage.fillColor,false)+";\"" :"") +">");
		pw.flush();
		// One form holds the document's inputs, so that a button submits them.
		pw.println("<form method=\"post\">");
		// Sections are cast to Group and body elements to ItemData, so an entry of another type
		// throws ClassCastException.
		for  (int i=0;i<doc.sections.size();i++) {
			writeBlock(pw,(Group)doc.sections.get(i),v);
		}
		for  (int i=0;i<doc.bodyElements.size();i++) {
			writeElement(pw,(ItemData)doc.bodyElements.get(i),true,v);
		}

		pw.println("</form>");
		pw.println("</body>");
		pw.println("</html>");
		pw.flush();
		pw.close();
	}
	
	/**
	 * Writes one Group as a div, with an h1 to h6 wrapper inside it when level is 1 to 6; any
	 * other level, 0 included, gets none. Text runs go to writeTextRun, and every other child is
	 * cast to ItemData and written in flow (absolute false), so it gets no left or top.
	 */
	private static void writeBlock(PrintWriter pw,Group block, boolean v) {

		StringBuffer style=new StringBuffer();
		pw.print("<div");
		if (!block.align.equals("left")) {
			style.append("text-align:"+StringUtil.escapeHtml(block.align)+";");
		}
		if (block.indent!=0) {
			// The indent is written as a bare number with no unit.
			style.append("margin-left:"+block.indent+";");
		}
		//a block holding a single embedded element floats with its alignment
		if (block.children.size()==1 && (block.children.get(0) instanceof ItemData) && ((ItemData)block.children.get(0)).kind.equals("embed") ) {
			// This changes the model: an empty align becomes left, so the float always has a
			// value.
			if (block.align.length()==0) block.align="left";
			style.append("float:"+StringUtil.escapeHtml(block.align)+";");
		}

		if (block.background!=null) {
			// The background is appended last and has no trailing semicolon, so it must stay the
			// final declaration.
			style.append("background-color:"+ColorUtil.toHexString(block.background,false));
		}
		if (style.length()>0) {
			pw.print(" style=\"");
			pw.print(style.toString());
			pw.print("\">");
			style.setLength(0);
		} else {
			pw.print(">");
		}
		if (block.level>0 && block.level<7) pw.print("<h"+block.level+">");
		Object item;
		// When an order is set, the ordered children are written; otherwise the plain children
		// are written.
		if (block.order.length()>0 ) {
			// When order is set, orderedChildren supplies the sequence.
			ArrayList list=block.orderedChildren();	
			for  (int i=0;i<list.size();i++) {
				item=list.get(i);
				if (item instanceof TextRun2) {
					writeTextRun(pw,(TextRun2)item);
				} else {
					writeElement(pw,(ItemData)item, false,v);
				}
			}
		} else {
		for  (int i=0;i<block.children.size();i++) {
			item=block.children.get(i);
			if (item instanceof TextRun2) {
				writeTextRun(pw,(TextRun2)item);
			} else {
				writeElement(pw,(ItemData)item, false,v);
			}
		}
		}
		if (block.level>0 && block.level<7) pw.print("</h"+block.level+">");
		pw.println("</div>");
	}
	
	/**
	 * Shorthand that always includes position and size.
	 */
	private static String buildStyle(Box box,boolean absolute,boolean v) {
		return buildStyle(box,absolute,v,true);
	}
	
	/**
	 * Returns a whole style attribute, quotes included, ready to follow a tag name. With withSize
	 * set, width and height are scaled and grown by one pixel, and absolute left and top are
	 * pulled back by one. For example, if scaleUp gives 10 for x and 50 for width, the result is
	 * left:9px and width:51px.
	 */
	private static String buildStyle(Box box,boolean absolute,boolean v,boolean withSize) {
		StringBuffer style=new StringBuffer("style=\"padding:"+box.context.scaleUp(box.padding)+"px;");
		if (box instanceof Sheet) style.append("border-collapse:collapse;");

		if (withSize) {
			if (absolute) {
				style.append("position:absolute;");
				// Only "bottom" sends the box behind the page, with z-index -1; every other value
				// gets z-index 1.
				if (box.zPosition.equals("bottom")) {
					style.append("z-index:-1;");
				} else {
					style.append("z-index:1;");
				}
				style.append("left:"+(box.context.scaleUp(box.x)-1)+"px;");
				style.append("top:"+(box.context.scaleUp(box.y)-1)+"px;");
			}
			style.append("width:"+(box.context.scaleUp(box.width)+1)+"px;");
			style.append("height:"+(box.context.scaleUp(box.height)+1)+"px;");
		}
		// Only top and center map to CSS; other values, such as bottom, add nothing.
		if (box.verticalAlign!=null) {
			if (box.verticalAlign.equals("top")) style.append("vertical-align:top;");
			else if (box.verticalAlign.equals("center")) style.append("vertical-align:middle;");
		}

		if (box.direction.equals("v")) {
			style.append("layout-flow:vertical-ideographic;");
		}
		
		// In VML mode, non-cell boxes skip the CSS border and fill, because writeElement puts
		// strokecolor, fillcolor and strokeweight on the v:shape instead.
		if (!v || box instanceof Cell) {
			if (box.borderColor!=null) {
				// The width uses context.scale directly and is rounded, not passed through
				// scaleUp. For example, scale 1.5 and borderWidth 3 give 4.5, which rounds to 5.
				// The value is written without a unit.
				int width=(int)Math.round(box.context.scale*box.borderWidth);
				// borderSides holds four flags in the order left, top, right, bottom. Empty or
				// "1111" means all sides. For example, "1010" zeroes every side and then restores
				// left and right.
				if (box.borderSides.length()>0 && !box.borderSides.equals("1111")) { 
					style.append("border-width:0;");
					if (box.borderSides.length()>0 && box.borderSides.charAt(0)=='1') style.append("border-left-width:"+width+";");
					if (box.borderSides.length()>0 && box.borderSides.charAt(1)=='1') style.append("border-top-width:"+width+";");
					if (box.borderSides.length()>0 && box.borderSides.charAt(2)=='1') style.append("border-right-width:"+width+";");
					if (box.borderSides.length()>0 && box.borderSides.charAt(3)=='1') style.append("border-bottom-width:"+width+";");
				} else {
					style.append("border-width:"+width+";");
				}
			    // borderStyle "0" is solid; any other value is dotted.
			    if (box.borderStyle.equals("0")) {
			    	style.append("border-style:solid;");
			    } else  
			    	style.append("border-style:dotted;");
				style.append("border-color:"+ColorUtil.toHexString(box.borderColor,false)+";");
			}
			if (box.fillColor!=null) {
				style.append("background-color:"+ColorUtil.toHexString(box.fillColor,false)+";");
			}
		}
		
		style.append("\"");
		
		return style.toString();
	}
	
	/**
	 * rowHeights and columnWidths are comma lists; 20 and 60 are the defaults passed for entries
	 * that do not convert. Each cell goes to its gridRow and gridCol. Cells outside the grid are
	 * dropped, and a later cell at the same position replaces an earlier one.
	 */
	private static void writeTable(PrintWriter pw,Sheet sheet,boolean absolute,boolean v) {
			pw.print("<table cellspacing=0 cellpadding=0 ");
			pw.print(buildStyle(sheet,absolute,v));
			pw.print(">");

			String[] hs=sheet.rowHeights.split(",");
			String[] ws=sheet.columnWidths.split(",");
			int[] rowHeights=new int[hs.length];
			int[] colWidths=new int[ws.length];
			int i,j;
			for(i=0;i<rowHeights.length;i++) {
				rowHeights[i]=ValueConverter.toIntOrDefault(hs[i],20);
			}
			for(i=0;i<colWidths.length;i++) {
				colWidths[i]=ValueConverter.toIntOrDefault(ws[i],60);
			}
			Cell[][] grids=new Cell[rowHeights.length][colWidths.length];
			Cell cell;
			for  (i=0;i<sheet.children.size();i++) {
				cell=(Cell)sheet.children.get(i);
				if (cell.gridRow<rowHeights.length && cell.gridCol<colWidths.length) {
					grids[cell.gridRow][cell.gridCol]=cell;
				}
			}
			for(i=0;i<rowHeights.length;i++) {
				pw.print("<tr>");
				for(j=0;j<colWidths.length;j++) {
					// Empty positions and cells with a non-null owner produce no td.
					if (grids[i][j]==null || grids[i][j].owner!=null) continue;
					cell=grids[i][j];
					// This changes the model: each written cell takes its column's width and its
					// row's height, in unscaled units.
					cell.width=colWidths[j];
					cell.height=rowHeights[i];
					writeElement(pw,cell,false,v);
				}
				pw.print("</tr>");
			}
			pw.print("</table>");
	}

	/**
	 * Chooses the markup from control.type. A button becomes a submit input, image and file become
	 * a file input, combo, select and list become a select (list adds multiple), radio and check
	 * become one input per option, and any unknown type becomes an input of that type carrying the
	 * value.
	 */
	private static void writeFormControl(PrintWriter pw,TextAreaElement control,boolean absolute,boolean v) {
		String type=control.type;
		if (type.equals("button")) {
			// The option's lines are the URL the button submits to, its target and its method.
			String[] go=(control.option==null ? "" : control.option).split("\n");
			String[] attrs={"formaction","formtarget","formmethod"};
			StringBuffer sb=new StringBuffer();
			// Only non-empty lines set an attribute, and at most three lines are read. For
			// example, "/save\n\npost" sets formaction and formmethod but no formtarget.
			for  (int i=0;i<go.length && i<attrs.length;i++) {
				if (go[i].length()>0) sb.append(" "+attrs[i]+"=\""+StringUtil.escapeHtml(go[i])+"\"");
			}
			pw.print("<input name=\""+StringUtil.escapeHtml(control.name)+"\""+"  type=\"submit\" value=\""+StringUtil.escapeHtml(control.value)+"\""+sb+" "+buildStyle(control,absolute,v)+">");
		} else if (type.equals("image") || type.equals("file")) {
			pw.print("<input name=\""+StringUtil.escapeHtml(control.name)+"\""+" type=\"file\" "+buildStyle(control,absolute,v)+">");
		} else if (type.equals("textarea")) {
			pw.print("<textarea name=\""+StringUtil.escapeHtml(control.name)+"\" "+buildStyle(control,absolute,v)+">"+StringUtil.escapeHtml(control.value));
			pw.print("</textarea>");
		} else if (type.equals("combo") || type.equals("select") || type.equals("list")) {
			pw.print("<select"+" name=\""+StringUtil.escapeHtml(control.name)+"\" "+buildStyle(control,absolute,v)+(type.equals("list") ? " multiple=true " : "" )+ ">");
			// Each line is "value,label", split at the first comma; a line without a comma serves
			// as both. For example, "1,One,First" gives value 1 and label "One,First". A null or
			// empty option still yields one empty option, since split returns a single element.
			String[] values=(control.option==null ? "" : control.option).split("\n");
			String[][] options=new String[values.length][2];
			int i;
			for  (i=0;i<values.length;i++) {
				if (values[i].indexOf(",")>=0) {
					options[i][0]=values[i].substring(0,values[i].indexOf(","));
					options[i][1]=values[i].substring(values[i].indexOf(",")+1);
				} else {
					options[i][0]=values[i];
					options[i][1]=values[i];
				}
			}
			for  (i=0;i<options.length;i++) {
				pw.print("<option value=\""+StringUtil.escapeHtml(options[i][0])+"\">"+StringUtil.escapeHtml(options[i][1])+"</option>");
			}
			pw.print("</select>");
		} else if (type.equals("radio") || type.equals("check")) {
			// Options are parsed the same way as for a select. Each label is printed as plain text
			// after its input, and these inputs get no style attribute.
			String[] values=(control.option==null ? "" : control.option).split("\n");
			String[][] options=new String[values.length][2];
			int i;
			for  (i=0;i<values.length;i++) {
				if (values[i].indexOf(",")>=0) {
					options[i][0]=values[i].substring(0,values[i].indexOf(","));
					options[i][1]=values[i].substring(values[i].indexOf(",")+1);
				} else {
					options[i][0]=values[i];
					options[i][1]=values[i];
				}
			}
			if (type.equals("check")) type="checkbox";
			for  (i=0;i<options.length;i++) {
				pw.print("<input name=\""+StringUtil.escapeHtml(control.name)+"\" type=\""+StringUtil.escapeHtml(type)+"\" value=\""+StringUtil.escapeHtml(options[i][0])+"\">"+StringUtil.escapeHtml(options[i][1]));
			}
		} else {
			pw.print("<input name=\""+StringUtil.escapeHtml(control.name)+"\" type=\""+StringUtil.escapeHtml(type)+"\" value=\""+StringUtil.escapeHtml(control.value)+"\" "+buildStyle(control,absolute,v)+">");
		} 
	}
	
	/**
	 * ShapeRenderer prints only a horizontal rule, Sheet and TextAreaElement go to their own
	 * writers, and everything else is cast to Box. Cells become td, images become img, the listed
	 * drawn types are rendered and inlined as images, and the rest become a span or a v:shape,
	 * optionally wrapped in a link. After the opening tag, the children are written recursively.
	 */
	private static void writeElement(PrintWriter pw,ItemData element,boolean absolute,boolean v) {
		Box box;
		if (element instanceof ShapeRenderer) {
			pw.print("<hr>");
			return;
		} else if (element instanceof Sheet) {
			writeTable(pw, (Sheet)element, absolute, v);
			return;
		} else if (element instanceof TextAreaElement) {
			writeFormControl(pw, (TextAreaElement)element, absolute, v);
			return;
		} 
		box=(Box)element;
		if (box instanceof Cell) {
			Cell cell=(Cell)box;
			pw.print("<td ");
			if (cell.colSpan>1) pw.print(" colspan="+cell.colSpan+" ");
			if (cell.rowSpan>1) pw.print(" rowspan="+cell.rowSpan+" ");
			// The td's style comes from the cell's inner element, with no position or size.
			pw.print(buildStyle(cell.getInnerElement(),absolute,v,false));
		} else if (box instanceof ImageNode) {
			ImageNode elem=(ImageNode)box;
			if (elem.source.length()>0) {
				// The seven-character BASE64: prefix is stripped and the rest is emitted as a PNG
				// data URI; any other source is used as the src unchanged.
				if (elem.source.startsWith("BASE64:")) {
					pw.print("<img src=\"data:image/png;base64,"+StringUtil.escapeHtml(elem.source.substring(7))+"\" ");
				} else {
					pw.print("<img src=\""+StringUtil.escapeHtml(elem.source)+"\" ");
				}
			} else {
				pw.print("<img ");
			}
			pw.print(buildStyle(box,absolute,v));
			pw.print("/>");
			return;
		} else if (box instanceof Picture2 || box instanceof Hidden || box instanceof HeaderElement
				|| box instanceof LineElement || box instanceof BoxElement || box instanceof Note
				|| box instanceof SvgElement) {
			// These types are drawn by ItemData.renderImage and embedded as a data URI; their
			// children are not written.
			pw.print("<img src=\""+GraphicsUtil.toDataUri((Image)ItemData.renderImage((ItemData)box))+"\" ");
			pw.print(buildStyle(box,absolute,v));
			pw.print("/>");
			return;
		} else {
			if (box.link.length()>0 && box.link.length()>0) {
				// The first line of link is the URL and the optional second line is the target;
				// without a second line the target is _blank.
				String[] links=box.link.split("\n");
				pw.print("<a href=\""+StringUtil.escapeHtml(links[0])+"\"");
				if (links.length>1) pw.print(" target=\""+StringUtil.escapeHtml(links[1])+"\"");
				else pw.print(" target=\"_blank\"");
				pw.print(">");
			}
			if (v) {
				// coordsize is the scaled width and height plus one. The path comes from
				// createShape, is scaled by context.scale when that is not 1, and is written as
				// integer coordinates.
				pw.print("<v:shape coordsize=\""+(box.context.scaleUp(box.width)+1)+","+(box.context.scaleUp(box.height)+1)+"\" path=\"");
				Shape shape=box.createShape(scratchGraphics());
				if (box.context.scale!=1) {
					AffineTransform transform=new AffineTransform();
					transform.scale(box.context.scale,box.context.scale);
					shape=transform.createTransformedShape(shape);
				}
				pw.print(GraphicsUtil.shapeToIntPath(shape));
				pw.println("\" ");
			} else {
				pw.print("<span ");
			}
		    pw.print(buildStyle(box,absolute,v));
			if (v) {
				if (box.borderColor!=null) {
					pw.print(" strokecolor=\""+ColorUtil.toHexString(box.borderColor,false)+"\" ");
				}
				if (box.fillColor!=null) {
					pw.print(" fillcolor=\""+ColorUtil.toHexString(box.fillColor,false)+"\" ");
				}
				// strokeweight is rounded the same way as the CSS border width in buildStyle.
				int width=(int)Math.round(box.context.scale*box.borderWidth);
				pw.print(" strokeweight="+width+" ");
			}
		}
		pw.print(">");
		
		ArrayList children=box.children;
		// A cell whose inner element is the cell itself writes its own children. Otherwise the
		// inner element is written in flow inside the td in its place.
		if (!(box instanceof Cell) || ((Cell)box).getInnerElement()==box) {
			ContainerNode item;
			for  (int i=0;i<children.size();i++) {
				item=(ContainerNode)children.get(i);
				if (item instanceof Group) {
					writeBlock(pw,(Group)item, v);
				} else if (item instanceof Box) {
					// Nested boxes are positioned absolutely by their x and y.
					writeElement(pw,(Box)item,true,v);
				}
			}
		} else {
			HtmlExporter3.writeElement(pw,((Cell)box).getInnerElement(),false,v);
		}
		if (box instanceof Cell) {
			pw.print("</td>");
		} else if (v) {
			pw.println("</v:shape>");
		} else {
			pw.println("</span>");
		}

		if (box.link.length()>0) {
			pw.println("</a>");
		}
		
	}
	
	/**
	 * An empty run writes only &nbsp;, with none of its styles.
	 */
	private static void writeTextRun(PrintWriter pw,TextRun2 run) {
		if (run.text.length()>0) {
			StringBuffer buf=new StringBuffer("<span style=\"");
			
			if (run.verticalAlign!=null) {
				if (run.verticalAlign.equals("top")) buf.append("vertical-align:top;");
				else if (run.verticalAlign.equals("center")) buf.append("vertical-align:middle;");
			}

			buf.append("font-family:"+StringUtil.escapeHtml(run.font.getName())+";");
			// The font size passes through scaleUp and is written in pixels.
			buf.append("font-size:"+run.context.scaleUp(run.font.getSize())+"px;");
			if (run.font.isBold()) {
				buf.append("font-weight:bold;");
			}
			if (run.font.isItalic()) {
				buf.append("font-style:italic;");
			}
			// Both underline and strike set text-decoration, so when both are present only
			// underline is written.
			if (run.underline>0) {
				buf.append("text-decoration:underline;");
			} else if (run.strike) {
				buf.append("text-decoration:line-through;");
			}
			if (run.color!=null) {
				buf.append("color:"+ColorUtil.toHexString(run.color,false)+";");
			}
			if (run.background!=null) {
				buf.append("background-color:"+ColorUtil.toHexString(run.background,false)+";");
			}
			buf.append("\">");
			// The link sits inside the styled span and uses the same URL and target lines as box
			// links.
			if (run.link.length()>0) {
				String[] links=run.link.split("\n");
				buf.append("<a href=\""+StringUtil.escapeHtml(links[0])+"\"");
				if (links.length>1) buf.append(" target=\""+StringUtil.escapeHtml(links[1])+"\"");
				else buf.append(" target=\"_blank\"");
				buf.append(">");
			}
			buf.append(StringUtil.escapeHtml(run.getText()));
			if (run.link.length()>0) {
				buf.append("</a>");
			}
			buf.append("</span>");
			pw.print(buf.toString());
		} else {
			pw.print("&nbsp;");
		}
	}
	
	/**
	 * Builds a page in memory from one box's children, always without VML, and returns it as a
	 * string. Unlike writeHtml, it writes no style block, no body background and no form element.
	 */
	public static String toHtml(Box box) {
		StringWriter sw = new StringWriter();
		PrintWriter pw=new PrintWriter(sw);

		pw.println("<html>");
		pw.println("<head>");
		pw.println("<title>HG XDOC</title>");
		pw.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		pw.println("<meta name=\"Generator\" content=\"HG XDOC 9.2.9\">");
		pw.println("<meta name=\"DateTime\" content=\""+DateUtil.currentDateTime()+"\">");
		pw.println("</head>");
		pw.println("<body>");
		pw.flush();
		ContainerNode item;
		for  (int i=0;i<box.children.size();i++) {
			item=(ContainerNode)box.children.get(i);
			if (item instanceof Group) {
				writeBlock(pw,(Group)item,false);
			} else if (item instanceof Box) {
				writeElement(pw,(Box)item,true,false);
			}
		}

		pw.println("</body>");
		pw.println("</html>");
		pw.flush();
		pw.close();
		return sw.toString();
	}
}
