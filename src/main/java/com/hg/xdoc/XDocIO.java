package com.hg.xdoc;

import com.app.doc.DocumentIO;
import com.app.doc.DocData;
import com.app.doc.ElementFactory;
import com.app.doc.FormatConfig;
import com.app.doc.ItemData;
import com.app.doc.DocumentIO2;
import com.app.doc.ContainerNode;
import com.app.doc.DocXml;
import com.hg.util.SysMgr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Map;

import org.dom4j.io.SAXReader;

/**
 *文档IO操作
 *
 *<p>1.读XDoc</p>
 *<p>XDoc xdoc = XDocIO.read(String src);</p>
 *<p>String source = "d:\\我的文档.xdoc"; // 文件路径</p>
 *<p>String source = "http://localhost/demp/我的文档.xdoc"; // URL路径</p>
 *<pre>
 *  try{
 *      XDoc xdoc = XDocIO.read(source);
 *  } catch(Exception ex){
 *      System.out.println(ex.getMessage());
 *  }
 *</pre>
 *<p>2.写XDoc</p>
 * XDocIO.write(XDoc xdoc, String dest); <br>
 * XDocIO.write(XDoc xdoc, OutputStream out); <br>
 * XDocIO.write(XDoc xdoc, String dest, String format); <br>
 * XDocIO.write(XDoc xdoc, String dest, String format, Map options); <br>
 * XDocIO.write(XDoc xdoc, OutputStream out, String format); <br>
 * XDocIO.write(XDoc xdoc, OutputStream out, String format, Map options); <br>
 * <p>XDocIO.convert(source, dest);</p><br>
 *<pre>
 * try {
 *      XDocIO.write(xdoc, "d:\\新建的文档.xdoc");
 * } catch(Exception ex){
 *      System.out.println(ex.getMessage());
 * }
 *</pre>
 * <p>或(使用OutputStream)</p><br>
 *<pre>
 * try {
 *      File file = new File("d:\\新建的文档.xdoc");
 *      OutputStream out = new FileOutputStream( file );
 *      XDocIO.write(xdoc, out);
 *      out.close();
 * } catch(Exception ex){
 *      System.out.println(ex.getMessage());
 *}
 * </pre>
 *
 * 注意:在使用OutputStream写文件操作时,要记得close()底层流操作
 *
 * @see XDoc
 *
 */
public class XDocIO {
    /**读入格式 - XDOC格式*/
    public static final String READ_FORMAT_XDOC = "xdoc";
    /**读入格式 - 文本文件*/
    public static final String READ_FORMAT_TXT = "txt";
    /**读入格式 - HTML*/
    public static final String READ_FORMAT_HTM = "htm";
    /**读入格式 - Rich Text Format*/
    public static final String READ_FORMAT_RTF = "rtf";
    /**读入格式 - Word文档*/
    public static final String READ_FORMAT_DOC = "doc";
    /**读入格式 - Word2007文档*/
    public static final String READ_FORMAT_DOCX = "docx";
    /**读入格式 - Epub电子书*/
    public static final String READ_FORMAT_EPUB = "epub";
    /**读入格式 - Powerpoint演示文稿*/
    public static final String READ_FORMAT_PPT = "ppt";
    /**读入格式 - Powerpoint2007演示文稿*/
    public static final String READ_FORMAT_PPTX = "pptx";
    /**读入格式 - Excel电子表格*/
    public static final String READ_FORMAT_XLS = "xls";
    /**读入格式 - Excel电子表格*/
    public static final String READ_FORMAT_XLSX = "xlsx";
    /**读入格式 - Portable Document Format*/
    public static final String READ_FORMAT_PDF = "pdf";
    /**读入格式 - XDoc数据档*/
    public static final String READ_FORMAT_ZIP = "zip";
    /**读入格式 - 矢量文档*/
    public static final String READ_FORMAT_JPD = "jpd";
    /**读入格式 - 逗号分隔数据文档*/
    public static final String READ_FORMAT_CSV = "csv";
    /**导入文档的起始页码参数*/
    public static final String READ_PARAM_FIRST_PAGE = "firstPage";

    /**导出格式 - XDOC格式*/
    public static final String WRITE_FORMAT_XDOC = "xdoc";
    /**导出格式 - XDOC数据档*/
    public static final String WRITE_FORMAT_ZIP = "zip";
    /**导出格式 - Powerpoint演示文稿*/
    public static final String WRITE_FORMAT_PPT = "ppt";
    /**导出格式 -XAML文档格式*/
    public static final String WRITE_FORMAT_XAML = "xaml";
    /**导出格式 - Excel电子表格*/
    public static final String WRITE_FORMAT_XLS = "xls";
    /**导出格式 - Word文档*/
    public static final String WRITE_FORMAT_DOC = "doc";
    /**导出格式 - Word2007文档*/
    public static final String WRITE_FORMAT_DOCX = "docx";
    /**导出格式 - Epub电子书*/
    public static final String WRITE_FORMAT_EPUB = "epub";
    /**导出格式 - Rich Text Format*/
    public static final String WRITE_FORMAT_RTF = "rtf";
    /**导出格式 - Java 归档文件*/
    public static final String WRITE_FORMAT_JAR = "jar";
    /**导出格式 - 矢量文档*/
    public static final String WRITE_FORMAT_JPD = "jpd";
    /**导出格式 - Hypertext Markup Language*/
    public static final String WRITE_FORMAT_HTML = "html";
    /**导出格式 - 单文件网页*/
    public static final String WRITE_FORMAT_MHT = "mht";
    /**导出格式 - 逗号分隔数据文档*/
    public static final String WRITE_FORMAT_CSV = "csv";
    /**导出格式 - 文本文档*/
    public static final String WRITE_FORMAT_TXT = "txt";
    /**导出格式 - Dhtml文档*/
    public static final String WRITE_FORMAT_DHTM = "dhtm";
    /**导出格式 - Graphics Interchange Format*/
    public static final String WRITE_FORMAT_GIF = "gif";
    /**导出格式 - Windows Bitmap*/
    public static final String WRITE_FORMAT_BMP = "bmp";
    /**导出格式 - Joint Photographic Experts Group*/
    public static final String WRITE_FORMAT_JPG = "jpg";
    /**导出格式 - Portable Network Graphic*/
    public static final String WRITE_FORMAT_PNG = "png";
    /**导出格式 - Portable Document Format*/
    public static final String WRITE_FORMAT_PDF = "pdf";
    /**导出格式 - Scalable Vector Graphic*/
    public static final String WRITE_FORMAT_SVG = "svg";
    /**导出格式 - Enhanced Metafile*/
    public static final String WRITE_FORMAT_EMF = "emf";
    /**导出格式 - Flash*/
    public static final String WRITE_FORMAT_SWF = "swf";
    /**导出格式 - 固定版式文档*/
    public static final String WRITE_FORMAT_FPD = "fpd";
    /**导出格式 - PostScript*/
    public static final String WRITE_FORMAT_EPS = "eps";

    static{
        // System setup runs when the class loads, so the static methods work without a separate
        // init call.
        SysMgr.init();
    }

    /**
     * 读取文档
     *
     * @param file    文件
     * @return XDoc
     * @throws Exception
     */
    public static XDoc read(File file) throws Exception {
        // Goes through read(String), so the format-detection retry applies to File arguments too.
        return read(file.getPath());
    }

    /**
     * 读取文档,失败时按路径推断的格式重新读取
     *
     * @param source  文件路径或URL路径
     * @return XDoc
     * @throws Exception
     */
    public static XDoc read(String source) throws Exception {
        // The first attempt passes an empty format. On any failure it retries with the format
        // detected from the path. The first exception is dropped, and only the second one reaches
        // the caller.
        try {
            return read(source, "");
        } catch (Exception err) {
            return read(source, ElementFactory.detectFormat(source));
        }
    }

    /**
     * 读取文档
     *
     * @param source  文件路径或URL路径
     * @param format  文档格式：xdoc,xls,doc,html等
     *
     * @return XDoc
     * @throws Exception
     */
    public static XDoc read(String source, String format) throws Exception {
        // Unlike read(String), this makes no retry: a wrong format fails at once.
        return new XDoc(DocumentIO2.loadDocument(source, format));
    }

    /**
     * 读取文档
     *
     * @param in     XML文档输入流
     *
     * @return XDoc
     * @throws Exception
     */
    public static XDoc read(Reader in) throws Exception {
        // Readers and plain input streams are always parsed as XDoc XML; no format detection is
        // done.
        return new XDoc(DocXml.read(in));
    }

    /**
     * 读取文档
     *
     * @param in     输入流
     *
     * @return XDoc
     * @throws Exception
     */
    public static XDoc read(InputStream in) throws Exception {
        return new XDoc(DocXml.read(in));
    }

    /**
     * 读取文档
     *
     * @param in      输入流
     * @param format  文档格式：xdoc,xls,doc,html等
     *
     * @return XDoc
     * @throws Exception
     */
    public static XDoc read(InputStream in, String format) throws Exception {
        return new XDoc(DocumentIO2.parseStream(in, format));
    }

    /**
     * 读取文档
     *
     * @param in      输入流
     * @param format  文档格式：xdoc,xls,doc,html等
     * @param options 选项
     *
     * @return XDoc
     * @throws Exception
     */

    public static XDoc read(InputStream in, String format,
                                    Map options) throws Exception {
        // Passes an empty string as the third argument to the converter.
        return new XDoc(DocumentIO2.parseStreamWith(in, format, "", options));
    }

    /**
     * 写文档内容到文件
     *
     * @param xdoc       XDoc
     * @param destFile   文件
     *
     * @throws Exception
     */

    public static void write(XDoc xdoc, File destFile) throws Exception {
        // Only the path is passed on, so the converter picks the output format the same way as
        // write(xdoc, String).
        DocumentIO2.saveDocument(xdoc.getDocData(), destFile.getPath());
    }

    /**
     * 写文档内容到文件
     *
     * @param xdoc       XDoc
     * @param dest       文件路径
     *
     * @throws Exception
     */

    public static void write(XDoc xdoc, String dest) throws Exception {
    	DocumentIO2.saveDocument(xdoc.getDocData(), dest);
    }

    /**
     * 写文档内容到输出流
     *
     * @param xdoc       XDoc
     * @param out        输出流(xml格式)
     *
     * @throws Exception
     */
    public static void write(XDoc xdoc, OutputStream out) throws Exception {
        // Stream and Writer targets always receive XML. The caller keeps ownership of the stream
        // and must close it.
        DocXml.write(xdoc.getDocData(), out);
    }

    /**
     * 写文档内容到输出流
     *
     * @param xdoc       XDoc
     * @param writer     Writer
     *
     * @throws Exception
     */
    public static void write(XDoc xdoc, Writer writer) throws Exception {
        DocXml.write(xdoc.getDocData(), writer);
    }

    /**
     * 写文档内容到文件
     *
     * @param xdoc        XDoc
     * @param dest        文件路径
     * @param format      文档格式：xdoc,xls,doc,html等
     *
     * @throws Exception
     */
    public static void write(XDoc xdoc, String dest, String format) throws Exception {
        DocumentIO2.saveDocumentTo(xdoc.getDocData(), dest, format);
    }

    /**
     * 写文档内容到输出流
     *
     * @param xdoc         XDoc
     * @param out          输出流
     * @param format       文档格式：xdoc,xls,doc,html等
     *
     * @throws Exception
     */
    public static void write(XDoc xdoc,  OutputStream out, String format) throws Exception {
        // The caller also closes this stream after the call.
        DocumentIO2.writeDocument(xdoc.getDocData(), out, format);
    }


    /**
     * 写文档内容到文件
     *
     * @param xdoc        XDoc
     * @param dest        文件路径
     * @param format      文档格式：xdoc,xls,doc,html等
     * @param options     选项
     *
     * @throws Exception
     */
    public static void write(XDoc xdoc, String dest, String format, Map options) throws Exception {
    	DocumentIO2.saveDocumentWith(xdoc.getDocData(), dest, format, options);
    }

    /**
     * 写文档内容到输出流
     *
     * @param xdoc         XDoc
     * @param out          输出流
     * @param format       文档格式：xdoc,xls,doc,html等
     * @param options      选项
     *
     * @throws Exception
     */
    public static void write(XDoc xdoc, OutputStream out, String format, Map options) throws Exception {
        DocumentIO2.writeDocumentWith(xdoc.getDocData(), out, format, options);
    }

    /**
     * 在各种格式之间转换
     *
     * @param srcFile       输入文档路径
     * @param destFile      输出文档路径
     *
     * @throws Exception
     */
    public static void convert(String srcFile, String destFile)
            throws Exception {
        // Reads with the detection retry. Because no format is given for the write, DocumentIO2
        // chooses it from the destination path alone.
        XDoc xdoc = read(srcFile);
        write(xdoc, destFile);
    }

    /**
     * 打印XDoc
     *
     * @param xdoc          XDoc
     * @param printerName   打印机名称
     * @throws Exception
     */
    public static void print(XDoc xdoc, String printerName) throws Exception
    {
        DocumentIO.printDocument(xdoc.getDocData(), printerName);
    }

    /**
     * 设置导出xdoc版本号
     */


    public static void setXFormat(String version ) {
        // Sets a global version used by later exports anywhere in the JVM, not just by this call.
        FormatConfig.setVersion(version);
    }

    /**
     * xml转为图片
     *
     * @param xml
     * @return 图片
     * @throws Exception
     */
    public static BufferedImage toImg (String xml) throws Exception
    {
        // External general and parameter entities and external DTD loading are turned off before
        // parsing, so only the given string is read.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        ContainerNode docElem =
            DocXml.createElement(new DocData(),
                                        reader.read(new StringReader(xml)).getRootElement());

        // Only item elements can be drawn. Any other element gives a 1x1 RGB image instead of
        // null.
        if(docElem instanceof ItemData)
            return ItemData.toImage((ItemData)docElem);
        else
            return new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Usage: source then destination. With fewer than two arguments it does nothing, and errors
     * are only printed.
     */
    public static void main(String[] args) {

        if (args.length > 1) {
            try {

                XDoc xdoc = read(args[0]);
                write(xdoc, new File(args[1]));

            } catch (Exception e) {

                e.printStackTrace();

            }
        }
    }
}
