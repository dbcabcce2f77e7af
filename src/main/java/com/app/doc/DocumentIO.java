/*
 * Saves, exports, imports and prints DocData documents in many file formats, each chosen by a
 * lowercase type string. Writing funnels through writeFormat. Names ending in .zip wrap the output
 * in a ZipOutputStream holding the document source, numbered page entries and a meta.xml; registry
 * formats are tried next, then built-in exporters and image writers. Reading funnels through
 * readStreamWithOptions, which splits a "type,charset" string, picks an importer and ends with a
 * plain-text fallback. Several writers change document fields or a static flag and restore them in
 * finally blocks, so other users of the same document see those changes until the call returns.
 */
package com.app.doc;

import com.hg.util.DateUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Reflect;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import com.sollatec.swing.ChartMapArea;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public class DocumentIO {
    
    /**
     * 获取文件的扩展名
     */
    public static String getFileType(String fileName) {
        // Names without a usable extension default to xdoc; a dot at index 0, as in ".hidden",
        // also counts as no extension.
        String type = "xdoc";
        int iPos = fileName.lastIndexOf(".");
        if(iPos > 0) {
            type = fileName.substring(iPos + 1).toLowerCase();
            // jpeg and html are folded into jpg and htm, so later equality checks need only one
            // spelling each.
            if(type.equals("jpeg")) type = "jpg";
            if(type.equals("html")) type = "htm";
            // For zip files the previous extension is kept as a compound type: a.b.jpg.zip gives
            // jpg.zip, which writeFormat treats as a zipped jpg export, while x.zip has no earlier
            // dot and stays zip, the project-archive type.
            if(type.equals("zip")) {
                String name = fileName.substring(0, iPos);
                iPos = name.lastIndexOf(".");
                if(iPos > 0) 
                    type = name.substring(iPos + 1).toLowerCase() + ".zip";
            }
        }
        return type;
    }
    
    /**
     * Write the document as a CSV file
     */
    public static void writeCsv(DocData doc, OutputStream stream, 
            Map attributes) throws HgException {
        try { 
            // The charset comes from the _charset option through createPrintWriter; any failure,
            // including an unsupported charset name, is rethrown wrapped in HgException.
            CsvWriter writer = new CsvWriter(doc, createPrintWriter(stream, attributes));
            writer.layout();
        }
        catch(Exception err) {
            throw new HgException(err);
        }
    }
    
    /**
     * Save the text content to the file
     */
    public static void writeTextFile(DocData doc, OutputStream stream, 
            Map attributes) throws HgException {
        try {
            DocTextWriter writer = new DocTextWriter();
            writer.writeDocument(doc, createPrintWriter(stream, attributes));
        }
        catch(Exception err) {
            throw new HgException(err);
        }
    }
    
    /**
     * 输出 HTML 文件，属性 _vml 为 true 时含 VML 矢量图形
     * @param doc the document to print
     */
    public static void writeVml(DocData doc, OutputStream out, Map attributes) throws HgException {
        try {
            // _vml defaults to false when the option is absent, so plain HTML is produced unless
            // the caller asks for vector graphics; writeFormat sends every type starting with htm
            // here.
            HtmlExporter3.writeHtml(doc, out, MapUtil.getBoolean(attributes, "_vml", false));
        }
        catch(Exception err) {
            throw new HgException(err);
        }
    }
    
    /**
     * 将文件保存为 HTML(XML) 动态式网页文件
     * @param doc the document to print
     */
    public static void writeDhtml(DocData doc, OutputStream out) throws HgException {
        try {
            // Used for types starting with dhtm; writeHtmlGallery uses the same exporter but turns
            // on binaryMode first.
            HtmlExporter exporter = new HtmlExporter(doc);
            exporter.writeDocument(out);
        }
        catch(Exception exp) {
            throw new HgException("写入HTML文件错误", exp);
        }
    }
    
    /**
     * 将文件保存为 PDF 格式
     * @param doc the document to save
     */
    public static void writePdf(DocData doc, OutputStream out) throws HgException {
        // check itext library
        if(Reflect.hasLibrary("itext")) {
            // When itext is available the dedicated exporter writes the file; otherwise the vector
            // path is taken, which calls requireLibrary for fgio first.
            PdfExporter.writePdf(doc, out);
        }
        else {
            writeVector(doc, "pdf", out);
        }
    }
    
    /**
     * 将文件导出为 Excel 文件，使用 poi 实现
     */
    public static void writeXls(DocData doc, OutputStream out) throws HgException {
        Reflect.requireLibrary("poi");
        // A document whose view is table goes to export2, and every other view goes to the general
        // exporter; both wrap any failure in HgException.
        if(doc.getView().equals("table")) {
            try {
                ExcelExporter.export2(doc, out);
            }
            catch(Exception err) {
                throw new HgException(err);
            }
        }
        else {
            try {
                DocExporter.export(doc, out);
            }
            catch(Exception err) {
                throw new HgException(err);
            }
        }
    }
    
    /**
     * 导出为 PPT(PowerPoint) 文件格式，使用 poi library
     */
    public static void writePpt(DocData doc, OutputStream out) throws HgException {
        Reflect.requireLibrary("poi");
        // Scale is forced to 1 for the export, and the caller's value is put back in finally, so a
        // failing export still leaves the document's scale unchanged.
        double scale = doc.scale;
        doc.scale = 1;
        try {
            PptExporter exporter = new PptExporter(doc);
            exporter.writeTo(out);
        }
        catch(Exception err) {
            throw new HgException(err);
        }
        finally {
            doc.scale = scale;
        }
    }
    
    /**
     * Export as xaml
     */
    public static void writeXaml(DocData doc, OutputStream out) throws HgException {
        try {
            XamlWriter writer = new XamlWriter(doc);
            writer.writeTo(out);
        }
        catch(Exception err) {
            throw new HgException(err);
        }
    }
    
    /**
     * 导出为矢量格式文件
     * @param type pdf|emf|swf|svg|ps|eps
     */
    public static void writeVector(DocData doc, String type, OutputStream out) throws HgException {
        // All vector types (pdf, emf, swf, svg, ps, eps) go to the same exporter after the fgio
        // library check.
        Reflect.requireLibrary("fgio");
        DocumentExporter.export(doc, type, out);
    }
    
    /**
     * 将各页输出为图片并生成浏览网页；htm、dhtm 类型直接输出 HTML 文档
     */
    public static void writeHtmlGallery(DocData doc, String type, OutputStream out) throws HgException {
        try {
            // Types such as htm or dhtml skip the gallery and produce one HTML document in binary
            // mode; a format of htm.mht, for example, reaches here as htm. Other types, image
            // formats, build the gallery below.
            if(type.startsWith("htm") || type.startsWith("dhtm")) {
                HtmlExporter exporter = new HtmlExporter(doc);
                exporter.binaryMode = true;
                exporter.writeDocument(out);
                return;
            }
            
            // Both the HTML text and the page images go into this EncodedOutput: the text through
            // the PrintWriter, the images through addImage under their file names.
            EncodedOutput sptOut = new EncodedOutput(out, "UTF-8");
            PrintWriter writer = new PrintWriter(sptOut);
            
            StringBuffer sb = new StringBuffer("<html>\n");
            sb.append("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">\n");
            sb.append("<meta name=\"Generator\" content=\"HG XDOC ").append(
                    "9.2.9").append("\">\n");
            sb.append("<meta name=\"DateTime\" content=\"").append(
                    DateUtil.currentDateTime()).append("\">\n");
            
            sb.append("<style>\n");
            sb.append("A {\n");
            sb.append("text-decoration: none\n");
            sb.append("}\n");
            sb.append("A:hover {\n");
            sb.append("background-color: #f0f0f0; text-decoration: underline\n");
            sb.append("}\n");
            sb.append("IMG {\n");
            sb.append("border:0px;background-color:white;\n");
            sb.append("}\n");
            sb.append("div.label {\n");
            sb.append("display:block; background-color:#f0f0f0;\n");
            sb.append("}\n");
            sb.append("</style>\n");
            
            sb.append("<body scroll=no style=\"margin:0;background-color:c0c0c0;\">\n");
            writer.println(sb.toString());
            writer.println("<table cellspacing=0 cellpadding=0 >");
            writer.println("<tr>");
            
            writer.println("<td>");
            writer.println("<div id=\"__thumb\" style=\"padding:5px;border:inset 1px;overflow:auto;\">");
            BaseLayout style = new BaseLayout(doc);
            PageLayout ps = doc.getPageContext();
            int width = ps.getPixelWidth();
            int height = ps.getPixelHeight();
            // Thumbnails fit a 100 by 100 box and keep the page aspect: an 800 by 600 page gives
            // 100 by 75, and a 600 by 800 page gives 75 by 100. The int cast truncates fractions.
            int tw = 100;
            int th = 100;
            if(width > height)
                th = (int)((double)height / (double)width * 100);
            else
                tw = (int)((double)width / (double)height * 100);
            StringBuffer buf;
            // Each page contributes a thumbnail link to its anchor, a numbered label and a
            // rendered image. Image names are zero-based (0.png for the first page), while labels
            // show k + 1.
            for(int k = 0; k < doc.pageCount; k++) {
                // 缩略图
                writer.println("<div align=center style=\"padding:2px;\">");
                
                buf = new StringBuffer("<a href=\"#a_").append(k).append("\"><img width=\"");
                buf.append(tw).append("\" height=\"").append(th);
                buf.append("\" src=\"");
                buf.append(k).append(".").append(type).append("\"><a>");
                writer.println(buf.toString());
                
                buf = new StringBuffer("<a href=\"#a_").append(k).append("\"><div class=\"label\">");
                buf.append(k + 1).append("</div><a>");
                writer.println(buf.toString());
                
                writer.println("</div>");
                
                // bmp pages get an opaque RGB image because the ImageIO bmp writer takes no alpha
                // channel; other types keep ARGB, so areas the layout does not paint stay
                // transparent.
                BufferedImage image = new BufferedImage(width, height, 
                        type.equals("bmp")? BufferedImage.TYPE_INT_RGB : 
                            BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = image.createGraphics();
                GraphicsUtil.applyQualityHints(g2d);
                // No background is filled before printing, unlike the other image writers in this
                // class.
                style.print(g2d, null, k);
                g2d.dispose();
                
                // Each image is handed over as soon as it is drawn, so this loop holds only one
                // page image at a time.
                sptOut.addImage(k + "." + type, image);
            }
            writer.println("<div>");
            writer.println("</td>");
            
            writer.println("<td>");
            writer.println("<div id=\"__content\" align=center style=\"padding:5px;border:inset 1px;overflow:auto;\">");
            // The content column repeats each image at full size under anchor a_k, which the
            // thumbnail links jump to.
            for(int k = 0; k < doc.pageCount; k++) {
                writer.println("<a name=\"a_" + k
                        + "\"><img src=\"" + k + "." + type + "\"></a>");
            }
            writer.println("</div>");
            writer.println("</td>");
            
            writer.println("</tr>");
            writer.println("</table>");
            
            // 调整尺寸
            writer.println("<script>");
            // The emitted script sets both columns to the window height and gives the content
            // column the remaining width. It subtracts 18 pixels more when the thumbnail column
            // overflows vertically and so shows a scrollbar.
            writer.println("function resize() {");
            writer.println("var h = document.body.clientHeight;");
            writer.println("var thumb = document.getElementById(\"__thumb\");");
            writer.println("var content = document.getElementById(\"__content\")");
            writer.println("thumb.style.height = h;");
            writer.println("content.style.height = h;");
            writer.println("content.style.width = document.body.clientWidth - thumb.clientWidth - (thumb.scrollHeight > thumb.clientHeight ? 18 : 0);");
            writer.println("}");
            writer.println("document.body.onresize=resize;");
            writer.println("resize();");
            writer.println("</script>");
            
            writer.println("</body>");
            writer.println("</html>");
            
            // 直接输出: the writer's buffer goes into sptOut first
            writer.flush();
            sptOut.finish();
            
            sptOut.close();
         }
         catch (Exception ex) {
             throw new HgException(ex);
         }
    }
    
    /**
     * 以固定宽度，按内容的实际高度生成图像文件
     */
    public static void writePngAutoHeight(DocData doc, OutputStream out) throws HgException {
        // 限定测试尺寸
        PageLayout pc = doc.getPageContext();
        // Every page-context value changed below is saved first, so the finally block can restore
        // it even when rendering fails.
        int oldWidth = pc.width;
        int oldHeight = pc.height;
        int oldLeft = pc.getLeftMargin();
        int oldRright = pc.getRightMargin();
        int oldTop = pc.getTopMargin();
        int oldBottom = pc.getBottomMargin();
        
        // Rendering uses a fixed 440-unit width with 16 on each margin; the height is left to the
        // autoheight render mode.
        pc.width = 440;
        pc.setAllMargins(16);
        String oldRenderMode = doc.renderMode;
        doc.renderMode = "autoheight";
        
        try {
            // On a non-zip stream writeMultiPageImages writes only the first page; inside a zip it
            // writes every page and meta.xml.
            writeMultiPageImages(doc, "png", out);
        }
        finally {
            doc.renderMode = oldRenderMode;
            pc.width = oldWidth;
            // Height is restored although it is not set here, so any change made during the
            // autoheight render is undone. The front and back pages are then given the restored
            // page size.
            pc.height = oldHeight;
            doc.backPage.width = pc.width;
            doc.backPage.height = pc.height;
            doc.frontPage.width = pc.width;
            doc.frontPage.height = pc.height;
            
            pc.setLeftMargin(oldLeft);
            pc.setRightMargin(oldRright);
            pc.setTopMargin(oldTop);
            pc.setBottomMargin(oldBottom);
        }
    }
    
    /**
     * Stacks the pages vertically into one image w wide and h times the page count tall, frames
     * each page with a light gray rectangle, encodes the image with ImageIO and closes out. The
     * doc.maxImgPage property, default 10, caps the pages drawn: 25 pages with the default give a
     * strip 10 pages tall, and a value of 0 or less removes the cap.
     */
    private static void writeImageStrip(DocData doc, String type, OutputStream out) throws HgException {
        try {
            BaseLayout style = new BaseLayout(doc);
            PageLayout ps = doc.getPageContext();
            int w = ps.getPixelWidth();
            int h = ps.getPixelHeight();
            int pageCount = doc.pageCount;
            int maxPages = ValueConverter.toInt(SysMgr.getProperty("doc.maxImgPage", "10"));
            if(maxPages > 0 && pageCount > maxPages)
                pageCount = maxPages;
            // BufferedImage rejects a zero dimension, so each size is raised to at least 1.
            if(w == 0) w = 1;
            if(h == 0) h = 1;
            // The layout is stored on the document as its page style before any page is printed.
            doc.pageStyle = style;
            // TYPE_INT_RGB has no alpha, so the whole strip is filled white first to give every
            // page a white ground.
            BufferedImage thumb = new BufferedImage(w, h * pageCount, BufferedImage.TYPE_INT_RGB);
            
            Graphics2D g2d = (Graphics2D)thumb.getGraphics();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, thumb.getWidth(), thumb.getHeight());
            GraphicsUtil.applyQualityHints(g2d);
            BasicStroke pen = new BasicStroke(1.0f);
            // An image has no form layer, so inputs and buttons are drawn as their components.
            boolean paintComponents = TextAreaElement.usePaintComponents;
            // The static flag is shared by every caller; restoring it in finally keeps a failed
            // page from leaving it set.
            TextAreaElement.usePaintComponents = true;
            try {
                for(int k = 0; k < pageCount; k++) {
                    g2d.setStroke(pen);
                    g2d.setColor(Color.LIGHT_GRAY);
                    g2d.drawRect(0, k * h, w - 1, h - 1);
                    // Each page prints into a child graphics translated down by k times h and
                    // clipped to one page, so the layout always draws at the origin.
                    Graphics2D g2d2 = (Graphics2D)g2d.create(0, k * h, w, h);
                    style.print(g2d2, null, k);
                    g2d2.dispose();
                }
            }
            finally {
                TextAreaElement.usePaintComponents = paintComponents;
            }
            
            ImageIO.write(thumb, type, out);
            // The stream is closed here, so callers cannot write anything after the image.
            out.close();
        }
        catch(Exception err) {
            throw new HgException(err);
        }
    }
    
    /**
     * 将文档内容输出为指定格式的图片，多页文档将合并为一张图片输出
     */
    public static void writeImage(DocData doc, String type, OutputStream out) throws HgException {
        // A zip stream gets one image entry per page; any other stream gets a single tall strip of
        // all pages.
        if(out instanceof ZipOutputStream)
            writeMultiPageImages(doc, type, out);
        else
            writeImageStrip(doc, type, out);
    }
    
    /**
     * 将文档内容输出为多张图片，每页保存为一张图片。
     * 如果输出流是一个 ZipOutputStream 压缩流，那么多页文件将生成一个 ZIP 文件
     */
    public static void writeMultiPageImages(DocData doc, String type, OutputStream out) throws HgException {
        try {
            // Layout and page size are computed once and reused for every page; zero sizes become
            // 1 so that BufferedImage accepts them.
            BaseLayout style = new BaseLayout(doc, !(out instanceof ZipOutputStream));
            PageLayout ps = doc.getPageContext();
            int w = ps.getPixelWidth();
            int h = ps.getPixelHeight();
            if(w == 0) w = 1;
            if(h == 0) h = 1;
            doc.pageStyle = style;
            
            // collect the hyperlinks and toolTips
            ArrayList hrefs = new ArrayList();
            ArrayList toolTips = new ArrayList();
            ArrayList inputs = new ArrayList();
            
            // Areas are gathered across pages. The layout's own lists are cleared at each page
            // start, so after printing they hold only that page's areas, which are stamped with
            // the zero-based page index and copied into the lists above.
            for(int k = 0; k < doc.pageCount; k++) {
                style.hyperlinks.clear();
                style.toolTips.clear();
                style.inputs.clear();
                
                // The caller must have opened the first entry (writeFormat opens 1.type), and
                // later pages get entries numbered from 2 up. On a plain stream the loop stops
                // after page one, so only the first page is written.
                if(k > 0) {
                    if(out instanceof ZipOutputStream) {
                        // Create a new zip entry for the next page
                        ((ZipOutputStream)out).closeEntry();
                        ((ZipOutputStream)out).putNextEntry(
                                new ZipEntry((k + 1) + "." + type));
                    }
                    else { // single file output
                        break;
                    }
                }
                
                // Each page gets a fresh white RGB image at the full page pixel size.
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, w, h);
                GraphicsUtil.applyQualityHints(g2d);
                style.print(g2d, null, k);
                g2d.dispose();
                
                // save links, page index from zero
                ChartMapArea area;
                for(int i = 0; i < style.hyperlinks.size(); i++) {
                    area = (ChartMapArea)style.hyperlinks.get(i);
                    area.order = k;
                    hrefs.add(area);
                }
                
                // save toolTips
                for(int i = 0; i < style.toolTips.size(); i++) {
                    area = (ChartMapArea)style.toolTips.get(i);
                    area.order = k;
                    toolTips.add(area);
                }
                
                // save inputs
                for(int i = 0; i < style.inputs.size(); i++) {
                    area = (ChartMapArea)style.inputs.get(i);
                    area.order = k;
                    inputs.add(area);
                }
                
                // The page is encoded into a byte buffer first, so its bytes reach out in a single
                // write to the current entry.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIO.write(image, type, bos);
                
                out.write(bos.toByteArray());
            }
            
            // Only the zip form carries meta.xml with the link, tooltip and input areas and the
            // layout's background image; on a plain stream the collected lists are dropped.
            if(out instanceof ZipOutputStream) {
                writeMetaXml((ZipOutputStream)out, doc, w, h, hrefs, toolTips, inputs, style.getBackgroundImage());
            }
            
            // Closing here also finishes the zip archive when out is one, so nothing can follow
            // meta.xml.
            out.close();
        }
        catch(Exception err) {
            throw new HgException(err);
        }
    }
    
    /**
     * Lays out every page and writes each one, as the xdoc document getPageDocument returns, into
     * the current stream. It follows writeMultiPageImages but prints onto a 1 by 1 scratch image,
     * since only the layout is needed. writeFormat calls it for xdoc.zip: page 1 goes to the
     * 1.xdoc entry the caller opened, later pages to 2.xdoc and up, and meta.xml ends the archive.
     * On a plain stream only the first page is written.
     */
    public static void writeXdocPages(DocData doc, OutputStream out) throws HgException {
        try {
            BaseLayout style = new BaseLayout(doc);
            PageLayout ps = doc.getPageContext();
            int w = ps.getPixelWidth();
            int h = ps.getPixelHeight();
            if(w == 0) w = 1;
            if(h == 0) h = 1;
            // doc.items is emptied here, so the outline that writeMetaXml builds from it holds
            // only entries added while these pages are laid out.
            doc.items.clear();
            doc.pageStyle = style;
            
            // collect the hyperlinks and toolTips
            ArrayList hrefs = new ArrayList();
            ArrayList toolTips = new ArrayList();
            ArrayList inputs = new ArrayList();
            
            for(int k = 0; k < doc.pageCount; k++) {
                style.hyperlinks.clear();
                style.toolTips.clear();
                style.inputs.clear();
                
                if(k > 0) {
                    if(out instanceof ZipOutputStream) {
                        // Create a new zip entry for the next page
                        ((ZipOutputStream)out).closeEntry();
                        ((ZipOutputStream)out).putNextEntry(
                                new ZipEntry((k + 1) + ".xdoc"));
                    }
                    else { // single file output
                        break;
                    }
                }
                
                // calculate every page layout
                Graphics2D g2d = (new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)).createGraphics();
                style.print(g2d, null, k);
                g2d.dispose();
                
                // save links, page index from zero
                ChartMapArea area;
                for(int i = 0; i < style.hyperlinks.size(); i++) {
                    area = (ChartMapArea)style.hyperlinks.get(i);
                    area.order = k;
                    hrefs.add(area);
                }
                
                // save toolTips
                for(int i = 0; i < style.toolTips.size(); i++) {
                    area = (ChartMapArea)style.toolTips.get(i);
                    area.order = k;
                    toolTips.add(area);
                }
                
                // save inputs
                for(int i = 0; i < style.inputs.size(); i++) {
                    area = (ChartMapArea)style.inputs.get(i);
                    area.order = k;
                    inputs.add(area);
                }
                
                // Each page's document is serialized into a buffer and then written in one call to
                // the current entry.
                DocData pageDoc = style.getPageDocument(k);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DocXml.write(pageDoc, bos);
                out.write(bos.toByteArray());
            }
            
            if(out instanceof ZipOutputStream) {
                writeMetaXml((ZipOutputStream)out, doc, w, h, hrefs, toolTips, 
                        inputs, style.getBackgroundImage());
            }
            
            out.close();
        }
        catch(Exception err) {
            throw new HgException(err);
        }
    }
    
    /**
     * Export as a jar file
     */
    public static void writeJar(DocData doc, OutputStream out, Map attributes) throws HgException {
        // Options in attributes pass straight through; writeFormat sets _withviewer to false for
        // jpd before calling here.
        DocExporter2.export(doc, out, attributes);
    }
    
    /**
     * 生成背景图和 meta.xml 描述文件，该文件为 XML 格式，包括以下内容
     * <ol>
     * <li>页尺寸</li>
     * <li>文档属性</li>
     * <li>大纲</li>
     * <li>超链接、提示和输入项</li>
     * </ol>
     */
    public static void writeMetaXml(ZipOutputStream out, DocData doc, int width, int height, 
            List hrefs, List toolTips, List inputs, BufferedImage background) throws IOException {
        // When the layout has a background, it is stored as back.png ahead of meta.xml; closing
        // the current entry first ends the last page entry.
        if(background != null) {
            out.closeEntry();
            out.putNextEntry(new ZipEntry("back.png"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(background, "png", bos);
            bos.flush();
            out.write(bos.toByteArray());
            out.flush();
        }
        
        // prepare the meta.xml file
        out.closeEntry();
        // meta.xml is the last entry. Its root meta holds a page element with the pixel width,
        // height and page count, one child per document attribute, and then optional outline,
        // hrefs, toolTips and inputs sections.
        out.putNextEntry(new ZipEntry("meta.xml"));
        Document dom = DocumentHelper.createDocument();
        Element root = dom.addElement("meta");
        Element el = root.addElement("page");
        el.addAttribute("width", String.valueOf(width));
        el.addAttribute("height", String.valueOf(height));
        el.addAttribute("count", String.valueOf(doc.pageCount));
        
        // Each document attribute becomes an element named after its key, with the value as CDATA.
        // thumb is replaced by the thumbnail image as a data URI, or left empty when there is
        // none, and action is attribute-encoded first.
        Iterator it = doc.attributes.keySet().iterator();
        while(it.hasNext()) {
            String name = (String)it.next();
            Element node = root.addElement(name);
            if(name.equals("thumb")) {
                BufferedImage thumb = doc.getThumbnail();
                if(thumb != null)
                    node.addCDATA(GraphicsUtil.toDataUri((Image)thumb));
            }
            else if(name.equals("action")) {
                node.addCDATA(XmlUtil.attEncode(doc.getAttr(name)));
            }
            else {
                node.addCDATA(doc.getAttr(name));
            }
        }
        
        // The outline appears only when doc.items has entries; headings are refreshed before
        // appendNodes copies their labels and positions.
        if(doc.items.size() > 0) {
            ElementFactory.updateHeadings(doc);
            Element outline = root.addElement("outline");
            
            appendNodes(outline, doc.items);
        }
        
        // Area bounds are the integer bounding rectangle of each shape, and page numbers are
        // one-based: an area stamped with order 0 is written as page 1. Link text is
        // attribute-encoded, while tooltip text is written as is.
        if(hrefs.size() > 0) {
            Element links = root.addElement("hrefs");
            ChartMapArea area;
            Rectangle rect;
            for(int k = 0; k < hrefs.size(); k++) {
                area = (ChartMapArea)hrefs.get(k);
                el = links.addElement("href");
                el.addAttribute("text", XmlUtil.attEncode(area.label));
                el.addAttribute("page", String.valueOf(area.order + 1));
                rect = area.shape.getBounds();
                el.addAttribute("x", String.valueOf(rect.x));
                el.addAttribute("y", String.valueOf(rect.y));
                el.addAttribute("width", String.valueOf(rect.width));
                el.addAttribute("height", String.valueOf(rect.height));
            }
        }
        
        if(toolTips.size() > 0) {
            Element tips = root.addElement("toolTips");
            ChartMapArea el0;
            Rectangle rect;
            for(int k = 0; k < toolTips.size(); k++) {
                el0 = (ChartMapArea)toolTips.get(k);
                el = tips.addElement("toolTip");
                el.addAttribute("text", el0.label);
                el.addAttribute("page", String.valueOf(el0.order + 1));
                rect = el0.shape.getBounds();
                el.addAttribute("x", String.valueOf(rect.x));
                el.addAttribute("y", String.valueOf(rect.y));
                el.addAttribute("width", String.valueOf(rect.width));
                el.addAttribute("height", String.valueOf(rect.height));
            }
        }
        
        // Inputs go through appendInputs, which recurses into nested items.
        if(inputs.size() > 0)
            appendInputs(root, inputs);
        
        // write the document
        XMLWriter writer = new XMLWriter(out); // use output stream directly
        // dom4j's XMLWriter serializes the tree straight into the meta.xml entry.
        writer.write(dom);
        writer.flush();
        writer.close();
        
        out.flush();
    }
    
    /**
     * Writes one input element per area, with its name, one-based page, bounding box and the
     * area's link value as type. It then copies each entry of the area's attribute map as an extra
     * attribute and recurses into child items, so nested inputs become nested elements.
     */
    private static void appendInputs(Element parent, List inputs) {
        Element el = parent.addElement("inputs");
        Element comp;
        Rectangle rect;
        RectItem input;
        for(int k = 0; k < inputs.size(); k++) {
            input = (RectItem)inputs.get(k);
            comp = el.addElement("input");
            comp.addAttribute("name", input.label);
            comp.addAttribute("page", String.valueOf(input.order + 1));
            rect = input.shape.getBounds();
            comp.addAttribute("x", String.valueOf(rect.x));
            comp.addAttribute("y", String.valueOf(rect.y));
            comp.addAttribute("width", String.valueOf(rect.width));
            comp.addAttribute("height", String.valueOf(rect.height));
            comp.addAttribute("type", input.link);
            
            // line breaks in values are escaped
            Iterator it;
            String key, value;
            if(input.attributes != null)  {
                it = input.attributes.keySet().iterator();
                while (it.hasNext()) {
                    key = (String)it.next();
                    value = input.attributes.get(key).toString();
                    // A value of a, newline, b is stored as a, backslash, n, b, which keeps the
                    // attribute on one line; all other characters pass through unchanged.
                    if(value.indexOf("\n") >= 0)
                        value = StringUtil.replace(value, "\n", "\\n");
                    comp.addAttribute(key, value);
                }
            }
            
            if(input.items != null)
                appendInputs(comp, input.items);
        }
    }
    
    /**
     * An empty or missing _charset falls back to the platform default encoding of
     * OutputStreamWriter. An unknown name throws UnsupportedEncodingException, an IOException,
     * which the callers wrap in HgException.
     */
    private static PrintWriter createPrintWriter(OutputStream stream, 
            Map attributes) throws IOException {
        String charset = MapUtil.getString(attributes, "_charset", "");
        if(charset.length() > 0)
            return new PrintWriter(new OutputStreamWriter(stream, charset));
        else
            return new PrintWriter(new OutputStreamWriter(stream));
    }
    
    /**
     * Copies the outline tree recursively: each entry becomes a node with its label, one-based
     * page and x, y position, and its children become nested nodes.
     */
    private static void appendNodes(Element parent, ArrayList ls) {
        OutlineEntry he;
        Element el;
        for(int i = 0; i < ls.size(); i++) {
            he = (OutlineEntry)ls.get(i);
            el = parent.addElement("node");
            el.addAttribute("label", he.getLabel());
            el.addAttribute("page", String.valueOf(he.page + 1));
            el.addAttribute("x", String.valueOf(he.x));
            el.addAttribute("y", String.valueOf(he.y));
            
            if(he.children != null)
                appendNodes(el, he.children);
        }
    }
    
    /**
     * Save the document as the given file
     */
    public static void saveAs(DocData doc, String filePath) throws HgException {
        // Saves with no options and lets the file extension pick the format.
        Map attributes = new HashMap();
        saveAsWithOptions(doc, filePath, attributes);
    }
    
    /**
     * Save the document to a file by the given attributes
     */
    public static void saveAsWithOptions(DocData doc, String filePath, Map attributes) throws HgException {
        // The type comes from the extension: report.pdf gives pdf, pages.png.zip gives png.zip,
        // and a name without an extension gives xdoc.
        String type = getFileType(filePath);
        saveToFile(doc, filePath, type, attributes);
    }
    
    /**
     * Save document as the given type
     */
    public static void saveAsFormat(DocData doc, String filePath, String type) throws HgException {
        // Here the caller's type wins over the file's extension.
        Map attributes = new HashMap();
        saveToFile(doc, filePath, type, attributes);
    }
    
    /**
     * Save document to a file with the given format
     */
    public static void saveToFile(DocData doc, String filePath, String type, Map options) throws HgException {
        // The stream is opened before the try, so a failure to open it propagates without the
        // cleanup below.
        FileUtils fu = new FileUtils(filePath);
        OutputStream out = fu.openOutputStream();
        
        try {
            writeFormat(doc, out, type, options);
        }
        catch(HgException err) {
            // HgException passes through unchanged, and unchecked exceptions propagate too; in
            // both cases the finally block still closes the stream.
            throw err;
        }
        finally {
            // Close errors are swallowed so they never replace an exception already being thrown.
            try {
                out.flush();
                out.close();
            }
            catch(IOException err) {
                // ignored
            }
        }
    }
    
    /**
     * 将文件保存为指定的格式
     * <p>
     * 压缩文件包括：xdoc.zip, swf.zip, b.jpg.zip 等
     */
    public static void writeAsFormat(DocData doc, OutputStream out, String format) throws HgException {
        // A fresh map keeps any option the dispatcher adds, such as _withviewer for jpd, local to
        // this call.
        Map attributes = new HashMap();
        writeFormat(doc, out, format, attributes);
    }
    
    /**
     * Write this document as given format.
     */
    public static void writeFormat(DocData doc, OutputStream out, 
            String type, Map attributes) throws HgException {
        // Lowercasing makes the dispatch case-insensitive: PDF and Pdf both select pdf.
        String format = type.toLowerCase();
        
        // A ZipOutputStream is left unwrapped because writeImage, writeMultiPageImages and
        // writeXdocPages test out with instanceof to decide on per-page entries, and a buffer
        // wrapper would hide the zip stream from them.
        if(!(out instanceof ZipOutputStream))
            out = new BufferedOutputStream(out);
        
        // fpd 按 swf.zip 输出
        if ("fpd".equals(format))
            format = "swf.zip";
            
        // Compound types drop their last four characters: png.zip gives png, and a bare .zip gives
        // an empty inner type, which stores only the source entry.
        if(format.endsWith(".zip")) {
            String format2 = format.substring(0, format.length() - 4);
            ZipOutputStream zos = new ZipOutputStream(out);
            
            // Unless the doc.withSource property is false, the full document is stored first as
            // xdoc.xdoc.
            if(!SysMgr.getProperty("doc.withSource").equals("false")) {
                try {
                    zos.putNextEntry(new ZipEntry("xdoc.xdoc"));
                    DocXml.write(doc, zos);
                }
                catch(IOException err) {
                    throw new HgException(err);
                }
            }
            
            // The first page's entry, 1.png for png.zip, is opened here; the inner writer adds
            // entries from 2 onward and meta.xml.
            if(format2.length() > 0) {
                try {
                    String entry = "1." + format2;
                    zos.putNextEntry(new ZipEntry(entry));
                }
                catch(IOException err) {
                    throw new HgException(err);
                }
                
                // xdoc pages need the per-page writer, because recursing with xdoc would reach the
                // branch below, which writes the whole document once. Every other inner type
                // recurses with the zip stream as out.
                if(format2.equals("xdoc"))
                    writeXdocPages(doc, zos);
                else
                    writeFormat(doc, zos, format2, attributes);
            }
            
            // Closing the zip stream also closes the stream it wraps.
            try {
                zos.flush();
                zos.close();
            }
            catch (IOException err) {
                throw new HgException(err);
            }
        }
        
        // 文本类输出
        else if(format.equals("xdoc")) {
            DocXml.write(doc, out);
        }
        
        // xdoc 工程文件
        else if(format.equals("zip")) {
            // A bare zip type, without a prefix before .zip, is the project archive written by
            // DocXml.writeZip.
            DocXml.writeZip(doc, out);
        }
        
        // 其它格式
        else {
            // Formats registered in FormatRegistry take precedence over all built-in exporters
            // below; a writeable format receives the document as XML rather than as DocData.
            WriteableFormat wf = FormatRegistry.createWriteable(format);
            if(wf != null) {
                try {
                    wf.write(out, DocXml.toXml(doc));
                }
                catch(Exception err) {
                    throw new HgException(err);
                }
            }
            
            // 可以矢量渲染的文件
            else {
                // A paintable format is driven page by page: begin with the page pixel size, one
                // nextPage graphics per page, then end. A null graphics skips that page's drawing.
                PaintableFormat pf = FormatRegistry.createPaintable(format);
                if(pf != null) {
                    try {
                        Graphics2D g2;
                        BaseLayout style = new BaseLayout(doc);
                        PageLayout ps = doc.getPageContext();
                        pf.begin(out, ps.getPixelWidth(), ps.getPixelHeight());
                        
                        for(int k = 0; k < doc.pageCount; k++) {
                            g2 = pf.nextPage();
                            if(g2 != null) {
                                style.print(g2, null, k);
                                g2.dispose();
                            }
                        }
                        pf.end();
                    }
                    catch(Exception err) {
                        throw new HgException(err);
                    }
                }
                
                else {
                    // 输出 pdf
                    if(format.equals("pdf")) {
                        writePdf(doc, out);
                    }
                    
                    // 输出 html
                    else if(format.startsWith("htm")) {
                        writeVml(doc, out, attributes);
                    }
                    
                    // /导出为 xhtml 文件
                    else if(format.startsWith("dhtm")) {
                        writeDhtml(doc, out);
                    }
                    
                    else if(format.equals("mht") || format.endsWith(".mht")) {
                        // mht alone gives png page images, and a prefixed form uses its prefix:
                        // jpg.mht uses jpg, while htm.mht reaches writeHtmlGallery as htm, which
                        // writes a single HTML document instead.
                        String imgFormat = "png";
                        if(format.indexOf(".") > 0)
                            imgFormat = format.substring(0, format.indexOf("."));
                        
                        writeHtmlGallery(doc, imgFormat, out);
                    }
                    
                    // 输出 CSV (Excel 可读的文件格式)
                    else if(format.equals("csv")) {
                        writeCsv(doc, out, attributes);
                    }
                    
                    // 输出 Excel 文件
                    else if(format.equals("xls")) {
                        writeXls(doc, out);
                    }
                    
                    // 输出 PowerPoint 文件
                    else if(format.equals("ppt")) {
                        writePpt(doc, out);
                    }
                    
                    // 输出 XAML 文件
                    else if(format.equals("xaml")) {
                        writeXaml(doc, out);
                    }
                    
                    // 输出为矢量格式文件，需要额外的类库 fgio
                    else if(format.equals("svg") || 
                            format.equals("emf") || 
                            format.equals("ps") ||
                            format.equals("eps") || 
                            format.equals("pdf") || 
                            format.equals("swf")) {
                        writeVector(doc, format, out);
                    }
                    
                    else if (format.equals("jar")) {
                        writeJar(doc, out, attributes);
                    }
                    
                    else if (format.equals("jpd")) {
                        // This writes into the caller's attributes map, so the option stays set
                        // there after the call.
                        attributes.put("_withviewer", "false");
                        writeJar(doc, out, attributes);
                    }
                    
                    // Save as the Word document
                    else if(format.equals("doc") 
                            || format.equals("rtf")
                            || format.equals("wps")
                            || format.equals("dot")) {
                        // doc, rtf, wps and dot all produce RTF content through the itext-based
                        // writer; readStreamWithOptions checks for the RTF header to read such
                        // doc, wps and dot files back.
                        Reflect.requireLibrary("itext");
                        RtfExporter.writeRtf(doc, out);
                    }
                    
                    // Save as the docx document
                    else if(format.equals("docx")) {
                        new DocxConverter().write(doc, out);
                    }
                    
                    else if(format.equals("epub")) {
                        try {
                            new EpubWriter().write(doc, out);
                        }
                        catch (Exception e) {
                            throw new HgException(e);
                        }
                    }
                    
                    // Save as the b.png file
                    else if(format.equals("b.png")){
                        // b.png renders at a fixed width with a height driven by the content; see
                        // writePngAutoHeight.
                        writePngAutoHeight(doc, out);
                    }
                    
                    // Save as images
                    else if(ImageIO.getImageWritersByFormatName(format).hasNext()) {
                        // Any name with an installed ImageIO writer, such as png or jpg, goes to
                        // writeImage; every format named above reaches its own branch first.
                        writeImage(doc, format, out);
                    }
                    
                    else if(ElementFactory.isTextFormat(format)) {
                        // Only formats that ElementFactory accepts as text fall back to plain
                        // text; anything else raises an HgException naming the format.
                        writeTextFile(doc, out, attributes);
                    }
                    
                    else
                        throw new HgException("不支持的输出格式" + format);
                }
            }
            
            try {
                // This pushes bytes out of the BufferedOutputStream wrapper, since the caller
                // holds only the unwrapped stream. The stream is not closed here, and failures are
                // reported to the caller.
                out.flush();
            }
            catch (Exception e) {
                throw new HgException(e);
            }
        }
    }
    
    /**
     * Read the file as a DocData
     */
    public static DocData readFile(String fileName) throws Exception {
        // An empty type lets readFileAs use the type FileUtils reports.
        return readFileAs(fileName, "");
    }
    
    /**
     * Read the file as the document
     */
    public static DocData readFileAs(String fileName, String encoding) throws Exception {
        FileUtils fu = new FileUtils(fileName);
        InputStream is = fu.openInputStream();
        
        // The type string is built as type,charset: a csv type with a detected charset of GBK
        // gives csv,GBK. A caller-given encoding replaces only the type part, and the file's
        // charset is still appended.
        if(encoding == null || encoding.length() == 0) encoding = fu.getMimeType();
        if(fu.getEncoding().length() > 0) encoding += "," + fu.getEncoding();
        try {
            return readStreamWithCharset(is, encoding, fileName);
        }
        finally {
            // The stream opened here is closed here in every case, after the reader finishes or
            // throws.
            is.close();
        }
    }
    
    /**
     * Read from a stream directly
     */
    public static DocData readStream(InputStream in, String imageType) throws Exception {
        // The second parameter is used as the type string, optionally followed by a comma and a
        // charset. The path is empty, so a text import takes its title from its first section.
        return readStreamWithCharset(in, imageType, "");
    }
    
    /**
     * Read from a stream as the given type (optionally followed by ",charset") and file name
     */
    public static DocData readStreamWithCharset(InputStream in, String encoding, String path) throws Exception {
        Map attributes = new HashMap();
        return readStreamWithOptions(in, encoding, path, attributes);
    }
    
    /**
     * 从输入流中读取文档内容
     */
    public static DocData readStreamWithOptions(InputStream in, String encoding, String path, Map attributes) throws Exception {
        // Buffering lets the doc branch mark and reset to peek at the header. On success the
        // buffer is closed at the end, which also closes in.
        BufferedInputStream bis = new BufferedInputStream(in);
        
        DocData doc;
        String charset = null;
        // Only a comma after at least one character splits the string: csv,UTF-8 gives type csv
        // and charset UTF-8, while ,UTF-8 is kept whole as the type.
        if(encoding != null && encoding.indexOf(",") > 0) {
            charset = encoding.substring(encoding.indexOf(",") + 1);
            encoding = encoding.substring(0, encoding.indexOf(","));
        }
        
        // A missing or empty type, or xdoc, reads the native XML format.
        if(encoding == null || encoding.length() == 0 || encoding.equals("xdoc")) {
            doc = DocXml.read(bis);
        }
        else if(encoding.equals("zip") || encoding.equals("fpd")) {
            // Archives are read from their first entry only. That entry name's extension becomes
            // the new type, and the method recurses on the zip stream positioned at that entry; a
            // charset given with zip is not passed on.
            ZipInputStream zis = new ZipInputStream(bis);
            ZipEntry entry = zis.getNextEntry();
            encoding = DocumentIO.getFileType(entry.getName());
            doc = readStreamWithCharset(zis, encoding, path);
        }
        else {
            // 优先使用自定模板阅读处理格式
            ReadableFormat importer = FormatRegistry.createReadable(encoding);
            if(importer != null) {
                doc = DocXml.parse(importer.read(bis));
            }
            
            // 可以直接导入的 HTML 文件
            else if(encoding.startsWith("htm")) {
                // HTML uses the given charset, or else a reader from StreamUtils.detectReader; the
                // path is passed to the parser as well.
                if(charset != null)
                    doc = HtmlDocumentParser.parse(new InputStreamReader(bis, charset), path);
                else
                    doc = HtmlDocumentParser.parse(StreamUtils.detectReader(bis), path);
            }
            
            // Import epub document
            else if(encoding.equals("epub")) {
                doc = new EpubReader().read(bis);
            }
            
            // Import word document
            else if(encoding.equals("doc") 
                    || encoding.equals("wps")
                    || encoding.equals("dot")) {
                // 以RTF写出的doc、wps、dot（本程序的写法）按RTF读
                bis.mark(5);
                // The mark limit equals the five bytes read, so reset returns to the start. A file
                // shorter than five bytes yields a shorter string and is not taken as RTF.
                boolean rtf = new String(bis.readNBytes(5), "ISO-8859-1").equals("{\\rtf");
                bis.reset();
                if (rtf) {
                    doc = RtfReader.readRtf(bis);
                } else {
                    // Content without the RTF header is treated as a binary Word file, which
                    // requires poi.
                    Reflect.requireLibrary("poi");
                    doc = new WordDocConverter().convert(bis, attributes);
                }
            }
            
            // Import the docx
            else if(encoding.equals("docx")) {
                doc = new DocxConverter().read(bis);
            }
            
            // Import rtf document
            else if(encoding.equals("rtf")) {
                doc = RtfReader.readRtf(bis);
            }
            
            // import as the xdoc(stored as the jar file)
            else if(encoding.equals("jar") || encoding.equals("jpd")) {
                // jar and jpd, the formats writeJar produces, are read back as a zipped document.
                doc = DocumentZipReader.readDocument(bis);
            }
            
            // import the ppt
            else if(encoding.equals("ppt")) {
                Reflect.requireLibrary("poi");
                doc = new SlideShowConverter().convert(bis, attributes);
            }
            
            // Import pptx document
            else if(encoding.equals("pptx")) {
                doc = new PptxReader().read(bis);
            }
            
            // Import xlsx document
            else if(encoding.equals("xlsx")) {
                doc = new XlsxReader().read(bis);
            }
            
            // Import xls document
            else if(encoding.equals("xls")) {
                Reflect.requireLibrary("poi");
                SheetImporter imot = new SheetImporter();
                doc = imot.readStream(bis);
            }
            
            // 导入 pdf 文件
            else if(encoding.equals("pdf")) {
                // PDFRenderer is used when present; otherwise itext is required.
                if (Reflect.hasLibrary("PDFRenderer")) {
                    doc = new PdfImporter().convert(bis, attributes);
                } else {
                    Reflect.requireLibrary("itext");
                    ItextPdfImporter imp = new ItextPdfImporter();
                    doc = imp.read(bis);
                }
            }
            
            // 导入 csv 文件
            else if(encoding.equals("csv")) {
                // As with HTML, an explicit charset wins over detection.
                Reader reader;
                if(charset != null)
                    reader = new InputStreamReader(bis, charset);
                else
                    reader = StreamUtils.detectReader(bis);
                
                CsvReader cr = new CsvReader();
                doc = cr.parse(reader);
            }
            
            // Import code file  as the syntax(code)
            else if(Syntax.getMimeType(encoding) != null) {
                // Types known to Syntax become a code document: the whole text is read at once and
                // split into sections by RSyntaxSupport. The title drops the first five characters
                // of the type string, which for a type starting with text/ leaves what follows the
                // slash.
                doc = new DocData();
                
                BufferedReader reader;
                if(charset != null)
                    reader = new BufferedReader(new InputStreamReader(bis, charset));
                else
                    reader = new BufferedReader(StreamUtils.detectReader(bis));
                
                String type = Syntax.getMimeType(encoding);
                doc.sections = RSyntaxSupport.toSections(doc, StreamUtils.readAll(reader), type);
                doc.attributes.put("title", type.substring(5));
                reader.close();
            }
            
            else if(ImageIO.getImageReadersByFormatName(encoding).hasNext()) {
                // An image becomes a one-page slide document. The page size equals the image size
                // in pixels, margins are zero, and a single section holds one image node whose
                // source is the image as a data URI, so the file is not referenced afterwards.
                doc = new DocData();
                doc.attributes.put("view", "slide");
                
                BufferedImage image = ImageIO.read(bis);
                doc.getPageContext().width = image.getWidth();
                doc.getPageContext().height = image.getHeight();
                doc.getPageContext().setAllMargins(0);
                
                // 创建图片
                ImageNode imgElement = new ImageNode(doc);
                imgElement.source = GraphicsUtil.toDataUri((Image)image);
                imgElement.width = image.getWidth();
                imgElement.height = image.getHeight();
                
                Group section = new Group(doc);
                section.children.add(imgElement);
                doc.sections.add(section);
            }
            
            // check if a text file
            else {
                // The fallback treats any other input as text, with one section of kind 4 per
                // line, empty lines included.
                doc = new DocData();
                
                BufferedReader reader;
                if(charset != null)
                    reader = new BufferedReader(new InputStreamReader(bis, charset));
                else
                    reader = new BufferedReader(StreamUtils.detectReader(bis));
                
                // 阅读文件内容并生成段落
                Group section;
                String text;
                boolean txtStart = false;
                char[] bookTokens = { '章', '节', '回' };
                while((text = reader.readLine()) != null) {
                    section = new Group(doc);
                    section.kind = 4;
                    
                    // Lines starting with 第 after trimming are chapter candidates, and only their
                    // first six characters are searched for 章, 节 or 回 after position 0. For 第一章 开始
                    // the token sits at index 2, so the line becomes a level 1 heading and body
                    // indentation is switched on.
                    if(text.trim().startsWith("第")) {
                        // The full line is kept as the section text before the local copy is cut
                        // to six characters, so the cut never shortens the heading. A 第 line with
                        // no token stays as plain, unindented text.
                        section.getTextElement().text = text;
                        if(text.length() > 6)
                            text = text.substring(0, 6);
                        for(int n = 0; n < bookTokens.length; n++) {
                            if(text.indexOf(bookTokens[n]) > 0) {
                                ElementFactory.applyHeading(section, 1);
                                txtStart = true;
                                break;
                            }
                        }
                        
                        if(section.level <= 0 && 
                                text.indexOf("节") > 0) {
                            ElementFactory.applyHeading(section, 2);
                            txtStart = true;
                        }
                    }
                    else if(txtStart && text.length() > 0
                            && !text.startsWith(" ") && !text.startsWith("\t")) {
                        // After the first heading, each non-empty line not already indented by a
                        // space or tab gets four leading spaces. Lines before the first heading,
                        // and empty or indented lines, are kept as read.
                        section.getTextElement().appendText("    " + text);
                    }
                    else {
                        section.getTextElement().appendText(text);
                    }
                    
                    doc.sections.add(section);
                }
                
                // 读取文件名称
                String fileName = path;
                // The title is the last path segment without an extension matching the type:
                // books/novel.txt with type txt gives novel. A slash is looked for first, and a
                // backslash only when no slash sits after index 0. With an empty path the first
                // section's text form is used, or an empty title when there are no sections.
                if(path.length() > 0) {
                    if(path.indexOf("/") > 0)
                        fileName = path.substring(path.lastIndexOf("/") + 1);
                    else if(path.indexOf("\\") > 0)
                        fileName = path.substring(path.lastIndexOf("\\") + 1);
                    if(fileName.endsWith("." + encoding)) {
                        fileName = fileName.substring(0, 
                                fileName.length() - encoding.length() - 1);
                    }
                }
                else if(doc.sections.size() > 0)
                    fileName = doc.sections.get(0).toString();
                doc.attributes.put("title", fileName);
                
                reader.close();
            }
        }
        
        // Closing the buffer also closes in; when an exception is thrown earlier this point is not
        // reached, and readFileAs closes its own stream.
        bis.close();
        
        return doc;
    }
    
    /**
     * 打印文档
     * @param printer 打印服务名称，为空时使用默认打印服务
     */
    public static void printDocument(DocData doc, String printer) throws HgException {
        // Only services that accept a Printable are searched by name. A null or empty name takes
        // the default service instead, and when no service is found an HgException names the
        // printer.
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        DocFlavor.SERVICE_FORMATTED flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(flavor, attrs);
        PrintService ps = null;
        if(printer == null || printer.length() == 0) {
            ps = PrintServiceLookup.lookupDefaultPrintService();
        }
        else {
            for(int i = 0; i < printers.length; i++) {
                // Names must match exactly, case included.
                if(printers[i].getName().equals(printer)) {
                    ps = printers[i];
                    break;
                }
            }
        }
        
        if(ps != null) {
            attrs.add(new JobName("XDOC", Locale.getDefault()));
            PageLayout ps2 = doc.getPageContext();
            // Media is found from inch sizes at 96 pixels per inch, truncated to whole inches: a
            // 794 by 1123 pixel page gives 8 by 11, and findMedia picks the closest standard size.
            attrs.add(MediaSize.findMedia((int)(ps2.getPixelWidth() / 96f),
                 (int)(ps2.getPixelHeight() / 96f), MediaSize.INCH));
            
            // A page wider than tall is sent as landscape, and its printable area is given with
            // width and height swapped, so the area is described in portrait terms from the
            // origin.
            if(ps2.width > ps2.height) {
                attrs.add(OrientationRequested.LANDSCAPE);
                attrs.add(new MediaPrintableArea (0, 0, (int)(ps2.getPixelHeight() / 96f), (int)(ps2.getPixelWidth() / 96f),  MediaPrintableArea.INCH));
            }
            else {
                attrs.add(OrientationRequested.PORTRAIT);
                attrs.add(new MediaPrintableArea (0, 0, (int)(ps2.getPixelWidth() / 96f), (int)(ps2.getPixelHeight() / 96f),  MediaPrintableArea.INCH));
            }
            
            DocPrintJob pj = ps.createPrintJob();
            BaseLayout style = new BaseLayout(doc);
            // The layout itself is the printable data handed to the job.
            javax.print.Doc psDoc = new SimpleDoc(style, flavor, new HashDocAttributeSet());
            
            double oldScale = doc.scale;
            try {
                // 0.75 is 72 over 96, which scales 96-per-inch pixel coordinates to the
                // 72-per-inch units of Java printing; the old scale comes back in finally even
                // when printing fails.
                doc.scale = 0.75;
                pj.print(psDoc, attrs);
            }
            catch(Exception ex) {
                throw new HgException(ex);
            }
            finally {
                doc.scale = oldScale;
            }
        }
        else
            throw new HgException("打印服务" + printer + "不存在");
    }
}
