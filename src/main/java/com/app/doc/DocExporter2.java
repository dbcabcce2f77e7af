/*
 * Renders a DocData into a Jpd document written to the given stream. A BaseLayout lays out each
 * page, and every page is recorded through a GraphicsRecorder along with the named shapes,
 * outlines and forms the layout collected for it. Entries in props ("_viewtype", "_withviewer",
 * "_embedfont") override defaults taken from the document's attributes or from defaultEmbedFont,
 * and the document's attributes also supply the metadata. Headings are added only after all pages
 * are printed, and any exception is rethrown as HgException.
 */
package com.app.doc;

import com.hg.jpdprint.GraphicsRecorder;
import com.hg.jpdprint.Jpd;
import com.hg.jpdprint.JpdGraphics;
import com.sollatec.swing.ChartMapArea;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.Map;

public class DocExporter2 {
    /**
     * Used only when props has no "_embedfont" entry; being static and mutable, changing it alters
     * the default for every later export.
     */
    public static boolean defaultEmbedFont = false; //是否内嵌字体到Jpd文档中

    public static void export(DocData doc, OutputStream ouput, Map props)
        throws HgException {
        try {
            BaseLayout pl = new BaseLayout(doc);
            PageLayout pc = doc.getPageContext();

            JpdGraphics graphics = new JpdGraphics(ouput);
            Jpd jpd = graphics.addJpd(pc.getPixelWidth(),
                                         pc.getPixelHeight());
            // Example: with no "_viewtype" in props and the view attribute "slide", the viewer
            // type is 1; any other view value gives 0.
            graphics.setViewerType(
                MapUtil.getInt(props, "_viewtype",
                    doc.getAttr("view").equals("slide") ? 1 : 0));
            graphics.setWithViewer(MapUtil.getBoolean(props, "_withviewer", true));
            jpd.setEmbedFont(MapUtil.getBoolean(props, "_embedfont", defaultEmbedFont));
            jpd.setId(doc.getAttr("id", StringUtil.newId()));
            jpd.setTitle(doc.getAttr("title", ""));
            jpd.setAuthor(doc.getAttr("author", ""));
            jpd.setOrganization(doc.getAttr("corporation", ""));
            jpd.setDescription(doc.getAttr("description", ""));
            jpd.setAction(doc.getAttr("action", ""));
            jpd.setThumb(doc.getThumbnail());
            jpd.setBack(pl.getBack());

            // The source is embedded unless the system property is exactly "false".
            if (!SysMgr.getProperty("doc.withSource").equals("false")) {
                DocXml.writeSource(doc, jpd.setSource());
            }

            GraphicsRecorder g;
            doc.pageStyle = pl;

            // doc.items is cleared before the page loop and read after it, so only entries
            // gathered while this export prints become headings.
            doc.items.clear();

            for (int i = 0; i < doc.pageCount; i++) {
                g = (GraphicsRecorder) jpd.addPage();
                // The same layout serves every page, so these lists are emptied before each print;
                // otherwise a page would replay shapes, outlines and forms from earlier pages.
                // Example: pageCount 3 prints pages 0, 1 and 2 into three recorders.
                pl.shapes.clear();
                pl.outlines.clear();
                pl.forms.clear();
                pl.print(g, null, i);

                ChartMapArea cd;

                //将元素保存起来
                for (int j = 0; j < pl.shapes.size(); j++) {
                    cd = (ChartMapArea) pl.shapes.get(j);
                    g.drawNamedShape(cd.label, cd.shape);
                }

                //将大纲保存起来
                for (int j = 0; j < pl.outlines.size(); j++) {
                    cd = (ChartMapArea) pl.outlines.get(j);
                    g.drawNamedOutline(cd.label, cd.shape);
                }

                //将表单保存起来
                RectItem r;

                for (int j = 0; j < pl.forms.size(); j++) {
                    r = (RectItem) pl.forms.get(j);
                    g.beginForm(r.label, (Rectangle) r.shape, r.link,
                                r.attributes);
                }

                g.dispose();
            }

            OutlineEntry tn;

            for (int i = 0; i < doc.items.size(); i++) {
                tn = (OutlineEntry) doc.items.get(i);
                jpd.addHeading(tn.target.level, tn.target.toString(),
                                tn.pageIndex, tn.x,
                                tn.y);
            }

            doc.pageStyle = null;
            graphics.close();
        } catch (Exception ex) {
            throw new HgException(ex);
        }
    }
}
