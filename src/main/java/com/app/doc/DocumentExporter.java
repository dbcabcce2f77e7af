/*
 * Renders a DocData through BaseLayout onto FreeHEP vector graphics. PDF and PS become one
 * multi-page stream; SWF, SVG, EMF and EPS become one file per page, which goes to numbered
 * entries when the output is a ZipOutputStream and otherwise stops after the first page. While
 * printing it collects each page's text, image and link areas, tags them with the page index and
 * passes them to DocumentIO.writeMetaXml for zip output. toSvgString renders a single Box to SVG
 * text without comments or desc elements.
 */
package com.app.doc;

import com.sollatec.swing.ChartMapArea;
import com.hg.util.HgException;
import com.hg.util.XmlUtil;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

public class DocumentExporter
{
	/**
	 * Sets FreeHEP defaults once at class load, so every later SWF and SVG graphics object,
	 * including toSvgString's, gets them: SWF images compressed with ZLIB, SVG not compressed and
	 * text kept as text rather than shapes.
	 */
	static
	{
		SWFGraphics2D.getDefaultProperties().setProperty(SWFGraphics2D.WRITE_IMAGES_AS, "ZLIB");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.COMPRESS, "false");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE, "XDOC 9.2.9");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TEXT_AS_SHAPES, "false");
	}

	/**
	 * 输出到PDF、PS多页文件，输出到其它格式为多个文件（zip）
	 */
	public static void export(DocData data, String format, OutputStream output) throws HgException
	{
		try
		{
			// format must be one of pdf, ps, eps, swf, svg or emf; any other value leaves doc null, and
			// the failure surfaces as HgException.
			boolean multiFiles = !(format.equals("pdf") || format.equals("ps"));

			// The flag is true only for a per-page format written to a plain stream, the case
			// where the loop stops after the first page.
			BaseLayout layout = new BaseLayout(data, (multiFiles && !(output instanceof ZipOutputStream)));
			
			// pageStyle must be set before getPageContext is asked for the page size.
			data.pageStyle = layout;

			PageLayout style = data.getPageContext();
			int w = style.getPixelWidth();
			int h = style.getPixelHeight();
			
			VectorGraphics doc = null;
			Dimension size = new Dimension(w, h);

			if (format.equals("pdf"))
			{
				doc = new PDFGraphics2D(output, new Dimension(w, h));
				((MultiPageDocument) doc).setMultiPage(true);
			}
			else if (format.equals("ps"))
			{
				doc = new PSGraphics2D(output, new Dimension(w, h));
				((MultiPageDocument) doc).setMultiPage(true);
			}

			// For PDF and PS a single document is started before the page loop and finished after
			// it.
			if (!multiFiles)
			{
				GraphicsUtil.applyQualityHints((Graphics2D) doc);
				doc.startExport();
			}

			Graphics2D g2 = null;

			data.items.clear();
			List ii = new ArrayList();
			List ti = new ArrayList();
			List hi = new ArrayList();
			
			// 多文件是指SWF、SVG和EMF格式
			for (int i = 0; i < data.pageCount; i++)
			{
				// Cleared for every page so the area lists hold only the areas printed on this
				// page.
				layout.textAreas.clear();
				layout.imageAreas.clear();
				layout.linkAreas.clear();

				if (!multiFiles)
				{
					((MultiPageDocument) doc).openPage(new Dimension(w, h), String.valueOf(i + 1));

					layout.print(doc, null, i);
					endPostScriptPage(doc);

					((MultiPageDocument) doc).closePage();
				}
				else
				{
					// Page 0 goes into whatever entry the zip stream has open; each later page
					// closes that entry and opens one named after its page, e.g. page index 2 in
					// svg becomes "3.svg". A plain stream gets only the first page.
					if (i > 0)
					{
						if (output instanceof ZipOutputStream)
						{
							ZipOutputStream zipOutput = ((ZipOutputStream) output);
							zipOutput.closeEntry();
							zipOutput.putNextEntry(new ZipEntry(new StringBuffer().append(i + 1).append(".").append(format).toString()));
						}
						else
						{
							break;
						}
					}

					// Each page is rendered into its own buffer and written out only after
					// endExport has completed it.
					ByteArrayOutputStream newOutput = new ByteArrayOutputStream();
					if (format.equals("swf"))
					{
						doc = new SWFGraphics2D(newOutput, size);
					}
					else if (format.equals("svg"))
					{
						doc = new SVGGraphics2D(newOutput, size);
						doc.setDeviceIndependent(true);
					}
					else if (format.equals("emf"))
					{
						doc = new EMFGraphics2D(newOutput, size);
					}
					else if (format.equals("eps"))
					{
						doc = new PSGraphics2D(newOutput, size);
					}
					GraphicsUtil.applyQualityHints((Graphics2D) doc);
					doc.startExport();

					layout.print(doc, null, i);
					endPostScriptPage(doc);

					doc.dispose();
					doc.endExport();
					output.write(newOutput.toByteArray());
					output.flush();
				}

				// Each area's order records the zero-based page it was printed on.
				for (int j = 0; j < layout.textAreas.size(); j++)
				{
					ChartMapArea map = (ChartMapArea) layout.textAreas.get(j);
					map.order = i;
					ti.add(map);
				}

				for (int j = 0; j < layout.imageAreas.size(); j++)
				{
					ChartMapArea map = (ChartMapArea) layout.imageAreas.get(j);
					map.order = i;
					ii.add(map);
				}

				for (int j = 0; j < layout.linkAreas.size(); j++)
				{
					ChartMapArea map = (ChartMapArea) layout.linkAreas.get(j);
					map.order = i;
					hi.add(map);
				}
			}

			if (!multiFiles)
			{
				doc.dispose();
				doc.endExport();
			}

			// Only zip output gets the metadata entry with the area lists and a preview image.
			if (output instanceof ZipOutputStream)
			{
				DocumentIO.writeMetaXml((ZipOutputStream) output, data, w, h, ti, ii, hi, layout.getPreviewImage());
			}

			output.flush();
			// Closes the caller's stream, so nothing can be written to it after this call.
			output.close();
		}
		catch (Exception he)
		{
			throw new HgException("写入" + format + "文件错误", he);
		}
	}

	/**
	 * FreeHEP opens each PostScript page with save and two dictionaries and never closes them nor
	 * prints the page; the line after this comment does, so each page of the document is a page.
	 */
	private static void endPostScriptPage(VectorGraphics doc) throws IOException
	{
		// Other graphics types are left unchanged.
		if (doc instanceof PSGraphics2D)
		{
			((PSGraphics2D) doc).writeComment("end of page\nend end restore showpage");
		}
	}

	/**
	 * 将图形绘制为SVG文本，去掉注释和desc元素
	 */
	public static String toSvgString(Box bg)
	{
		// Renders at the box's own width and height, then parses the SVG back with dom4j to edit
		// it; any failure while parsing or writing returns an empty string.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		SVGGraphics2D g2 = new SVGGraphics2D(output, new Dimension(bg.width, bg.height));
		g2.setDeviceIndependent(true);
		g2.startExport();
		bg.paintTo(g2);
		g2.dispose();
		g2.endExport();

		try
		{
			StringWriter writer = new StringWriter();
			Document doc = XmlUtil.createSAXReader().read(new ByteArrayInputStream(output.toByteArray()));
			Element root = doc.getRootElement();
			Element desc = root.element("desc");
			if (desc != null)
			{
				root.remove(desc);
			}

			// The document iterator only sees top-level nodes, such as comments before the root;
			// they are gathered first and removed after the loop so the iteration is not
			// disturbed.
			Iterator it = doc.nodeIterator();
			List ll = new ArrayList();
			while (it.hasNext())
			{
				Node n = (Node) it.next();
				if ((n instanceof Comment) || ((n instanceof Element) && (n.getName().equals("desc"))))
				{
					ll.add(n);
				}
			}

			for (int i = 0; i < ll.size(); i++)
			{
				doc.remove((Node) ll.get(i));
			}
			// Removes comments at every depth below the root.
			stripComments(root);

			OutputFormat format = OutputFormat.createPrettyPrint();
			// Keeps text content's whitespace unchanged while the markup is indented.
			format.setTrimText(false);
			XMLWriter xw = new XMLWriter(writer, format);
			xw.write(doc);
			xw.close();

			return writer.toString();
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	/**
	 * Depth first: gathers this element's comment nodes, removes them after iterating, then
	 * repeats for each child element.
	 */
	private static void stripComments(Element e)
	{
		List ll = new ArrayList();
		Iterator it = e.nodeIterator();
		while (it.hasNext())
		{
			Node n = (Node) it.next();
			if (n instanceof Comment)
			{
				ll.add(n);
			}
		}

		for (int i = 0; i < ll.size(); i++)
		{
			e.remove((Node) ll.get(i));
		}

		Iterator cit = e.elementIterator();
		while (cit.hasNext())
		{
			Element child = (Element) cit.next();
			stripComments(child);
		}
	}
}
