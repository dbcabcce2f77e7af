/*
 * Renders a DocData into a Jpd page pool and shows it in a JpdViewer, and also prints it through
 * Printable. setDocument must run before print, because it creates the BaseLayout renderer that
 * both use.
 */
package com.app.doc;

import com.hg.jpdprint.GraphicsRecorder;
import com.hg.jpdprint.Jpd;
import com.hg.jpdprint.JpdViewer;
import com.sollatec.swing.ChartMapArea;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;

import javax.swing.JComponent;

public class SheetPanel
    extends JComponent implements Printable {
  private DocData document;
  private BaseLayout renderer;
  private JpdViewer viewer;

  public void onPageChange(PageLayout pageLayout) {

  }

  public void onScaleChange(double newScale) {

  }

  public void onSelection(Group g) {

  }

  public void setDocument(DocData doc) {
    document = doc;
    renderer = new BaseLayout(document);
    PageLayout layout = document.getPageContext();
    Jpd pool = new Jpd(layout.width, layout.height);
    pool.setEmbedFont(DocExporter2.defaultEmbedFont);
    pool.setTitle(document.getAttr("title"));
    pool.setAuthor(document.getAttr("author"));
    pool.setOrganization(document.getAttr("organization"));
    pool.setDescription(document.getAttr("description"));
    pool.setThumb(document.getThumbnail());
    pool.setAction(document.getAttr("action"));

    // While rendering, the document uses the renderer as pageStyle and a scale of 1. The finally
    // block restores both even when rendering fails.
    document.pageStyle = renderer;
    double docScale = document.scale;
    document.scale = 1;
    try {
      pool.setBack(renderer.getBackground());
      document.items.clear();
      // For each page, the renderer's shape, outline and form lists are cleared and the page is
      // printed into a recorder. What the lists then hold is replayed onto that page as named
      // shapes, named outlines and forms.
      for (int i = 0; i < renderer.getPageCount(); i++) {
        GraphicsRecorder g = (GraphicsRecorder) pool.addPage();
        // draw by the default driver first.
        renderer.shapes.clear();
        renderer.outlines.clear();
        renderer.forms.clear();
        renderer.print(g, null, i);
        // draw named shapes.
        for (int j = 0; j < renderer.shapes.size(); j++) {
          ChartMapArea ma = (ChartMapArea) renderer.shapes.get(j);
          g.drawNamedShape(ma.label, ma.shape);
        }
        // draw named outlines.
        for (int j = 0; j < renderer.outlines.size(); j++) {
          ChartMapArea ma = (ChartMapArea) renderer.outlines.get(j);
          g.drawNamedOutline(ma.label, ma.shape);
        }
        // draw forms.
        for (int j = 0; j < renderer.forms.size(); j++) {
          RectItem fi = (RectItem) renderer.forms.get(j);
          g.beginForm(fi.label, (Rectangle) fi.shape, fi.link, fi.attributes);
        }

        g.dispose();
      }

      // document.items was emptied before the pages were drawn, so only entries present after this
      // pass become headings.
      for (int i = 0; i < document.items.size(); i++) {
        OutlineEntry item = (OutlineEntry) document.items.get(i);
        pool.addHeading(item.target.level, item.target.toString(), item.pageIndex,
                        item.x, item.y);
      }

      // Opening and saving are enabled only when the pool holds a form. An exception anywhere in
      // rendering is swallowed, leaving the viewer with whatever was built.
      getViewer().setOpenEnable(pool.hasForm);
      getViewer().setSaveEnable(pool.hasForm);
    } catch (Exception e) {
    }
    finally {
      document.scale = docScale;
      document.pageStyle = null;
    }
    try {
      pool.close();
    }
    catch (IOException ex) {
    }
    getViewer().setHrefPrefix(context.getServerDocName());
    pool.setViewer(getViewer());
  }

  public JpdViewer getViewer() {
    // The viewer is created once, with printing off and writeState doing nothing, and placed in
    // the centre.
    if (viewer == null) {
      viewer = new JpdViewer() {
        public void writeState() {
        }
      };
      viewer.setPrintEnable(false);
      this.add(viewer, BorderLayout.CENTER);
    }
    return viewer;
  }

  public DocData getDocument() {
    return document;
  }

  public int print(Graphics g, PageFormat pf, int pageIndex) throws
      PrinterException {
    // The scale is set to 0.75 and left there after printing.
    document.scale = 0.75;
    return renderer.print(g, pf, pageIndex);
  }

  private DocBuilder context;

  public SheetPanel(DocBuilder context) {
    this.context = context;
    this.setLayout(new BorderLayout());

  }

}
