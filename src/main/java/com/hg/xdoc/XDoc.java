package com.hg.xdoc;

import com.app.doc.DocData;
import com.app.doc.DocPropertyUtil;
import com.app.doc.DocXml;
import com.app.doc.ElementFactory;
import com.app.doc.GraphicsUtil;
import com.app.doc.BaseLayout;
import com.hg.util.HgException;
import com.hg.xdoc.model.Body;
import com.hg.xdoc.model.Container;
import com.hg.xdoc.model.Meta;
import com.hg.xdoc.model.Paper;
import com.hg.xdoc.model.Rect;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.io.DOMWriter;
import org.w3c.dom.Document;

/**
 * An XDoc document with its meta data, paper, front, back and body parts.
 */
public class XDoc extends Container {
    public static final String VERSION = Version.VERSION;
    private DocData doc;
    private Meta meta = new Meta();
    private Paper paper = new Paper();
    private Rect front = new Rect("front");
    private Rect back = new Rect("back");
    private Body body = new Body();

    /**
     * Uses the wrapped DocData when present. Otherwise each call builds a new one from this
     * container's elements. A conversion failure yields a document built from the exception
     * instead of throwing.
     */
    protected DocData getCore() {
        if (this.doc != null) {
            return this.doc;
        } else {
            try {
                return DocXml.fromElement(this.toElement());
            } catch (HgException e) {
                return ElementFactory.fromException(e);
            }
        }
    }

    protected XDoc(DocData doc) {
        // Runs the default constructor first so the meta, paper, front, back and body children
        // exist even when a parsed document is wrapped.
        this();
        this.doc = doc;
    }

    /**
     * Deserialize XDoc from XML.
     *
     * @param xml the xml
     * @throws Exception when the xml is not a valid xdoc
     */
    public XDoc(String xml) throws Exception {
        this(DocXml.parse(xml));
    }

    public String getName() {
        return this.getCore().getTitle();
    }

    public String toXml() {
        return DocXml.toXml(this.getCore());
    }

    public Document toDocument() throws Exception {
        return new DOMWriter().write(DocXml.toDocument(this.getCore()));
    }

    public BufferedImage toImg() {
        return this.toImg(1.0D);
    }

    /**
     * Sets the core's scale only while rendering. The finally restores it even if rendering
     * throws.
     */
    public BufferedImage toImg(double scale) {
        DocData doc = this.getCore();
        double oldScale = doc.scale;
        doc.scale = scale;

        try {
            BaseLayout ctx = new BaseLayout(doc);
            // Page size is read after the scale is set, so the image size follows the scale.
            BufferedImage img = new BufferedImage(doc.getPageContext().getWidth(), doc.getPageContext().getHeight(), 2);

            try {
                Graphics2D gd = (Graphics2D) img.getGraphics();
                GraphicsUtil.applyQualityHints(gd);
                // A printer exception is swallowed and the image is returned as drawn so far.
                ctx.print(gd, null, 0);
            } catch (PrinterException e) {
                //noop
            }

            return img;
        } finally {
            doc.scale = oldScale;
        }
    }

    public XDoc run() throws Exception {
        return this.run(new HashMap());
    }

    public XDoc run(String dataXml) throws Exception {
        HashMap properties = new HashMap();
        properties.put("_xdata", dataXml);
        return this.run(properties);
    }

    /**
     * Writes into the caller's map, so the map must be mutable and keeps the _runinput entry
     * afterwards.
     */
    public XDoc runInput(Map properties) throws Exception {
        properties.put("_runinput", "true");
        return this.run(properties);
    }

    /**
     * The result is a new XDoc wrapping the output of applyProperties.
     */
    public XDoc run(Map properties) throws Exception {
        return new XDoc(DocPropertyUtil.applyProperties(this.getCore(), properties));
    }

    /**
     * The children are added in this fixed order under the root element.
     */
    public XDoc() {
        super("xdoc");
        this.setAttribute("version", VERSION);
        this.add(this.meta);
        this.add(this.paper);
        this.add(this.front);
        this.add(this.back);
        this.add(this.body);
    }

    /**
     * Front and back are resized to the paper on every get, so later paper changes carry over.
     */
    public Rect getBack() {
        this.back.setWidth(this.paper.getWidth());
        this.back.setHeight(this.paper.getHeight());
        return this.back;
    }

    public Body getBody() {
        return this.body;
    }

    public Rect getFront() {
        this.front.setWidth(this.paper.getWidth());
        this.front.setHeight(this.paper.getHeight());
        return this.front;
    }

    public Meta getMeta() {
        return this.meta;
    }

    public Paper getPaper() {
        return this.paper;
    }

    /**
     * Save this xdoc file.
     *
     * @param file the file to write
     * @throws Exception when (explained by an exception) something goes wrong
     */
    public void save(File file) throws Exception {
        XDocIO.write(this, file);
    }

    /**
     * Save this xdoc file.
     *
     * @param file   the file to write
     * @param format the format to save, such as pdf, docx, epub or png
     * @throws Exception when (explained by an exception) something goes wrong
     */
    public void save(String file, String format) throws Exception {
        XDocIO.write(this, file, format);
    }

    /**
     * Save this xdoc file.
     *
     * @param stream the stream to write the document to
     * @param format the format to save, such as pdf, docx, epub or png
     * @throws Exception when (explained by an exception) something goes wrong
     */
    public void save(OutputStream stream, String format) throws Exception {
        XDocIO.write(this, stream, format);
    }

    public void savePdf(OutputStream stream) throws Exception {
        this.save(stream, "pdf");
    }

    public void saveDocx(OutputStream stream) throws Exception {
        this.save(stream, "docx");
    }

    public void saveEpub(OutputStream stream) throws Exception {
        this.save(stream, "epub");
    }

    public void savePng(OutputStream stream) throws Exception {
        this.save(stream, "png");
    }

    /**
     * The document model behind this XDoc (see getCore).
     */
    public DocData getDocData() {
        return this.getCore();
    }

}
