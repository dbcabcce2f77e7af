/*
 * Editor element for an embedded document. Its ExportRequest model either names a path to load or
 * holds an inline DocData on the request. Painting shows a thumbnail of that document, built once
 * and stored on the request. resolveDocument returns the document and fills in default parameters,
 * and a double click opens the document.
 */
package com.app.doc;

import com.hg.util.XmlUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public class LinkItem extends ResizableElement
{
    /**
     * Caches the last path resolveDocument loaded and its trimmed document; a copy made by
     * createCopy starts with both empty.
     */
    private String cachedPath = "";
    private DocData cachedDoc = null;

    public LinkItem(DocBuilder frame, ExportRequest model)
    {
        super(frame, model);
    }

    public LinkItem(DocBuilder frame, DocData doc)
    {
        this(frame, new ExportRequest(doc));
    }

    protected ResizableElement createCopy()
    {
        return new LinkItem(app, (ExportRequest) model.clone());
    }

    protected String getIconName()
    {
        return "xdoc";
    }

    protected void paintContent(Graphics g)
    {
        BufferedImage icon = null;
        ExportRequest request = (ExportRequest) model;

        // The thumbnail is built only while request.image is null. If loading fails or there is no
        // source, it stays null and the next paint tries again.
        if (request.image == null)
        {
            try
            {
                if (request.url.length() > 0)
                {
                    DocData doc = ElementFactory.loadDocument(request.url);
                    icon = doc.createThumbnail(true);
                }
                else if (request.cachedDoc != null)
                {
                    icon = request.cachedDoc.createThumbnail(true);
                }

                request.image = icon;
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            icon = request.image;
        }

        if (icon != null)
        {
            // Drawing uses the bounds scaled by the editor zoom: a 100 by 50 box at zoom 2 draws
            // into 200 by 100.
            Rectangle rc = getTransformedShape((Graphics2D) g).getBounds();
            Graphics temp = g
                .create(rc.x, rc.y, (int) (rc.width * app.getZoom()),
                    (int) (rc.height * app.getZoom()));
            GraphicsUtil.drawCentered(temp, icon,
                (int) (rc.width * app.getZoom()),
                (int) (rc.height * app.getZoom()));
        }

        super.paintContent(g);
    }

    public DocData resolveDocument()
    {
        DocData doc;
        ExportRequest request = (ExportRequest) model;

        // An empty url means an inline document. It is created on the request if missing, and on
        // every call it is renamed ":" plus the request name.
        if (request.url.length() == 0)
        {
            if (request.cachedDoc == null)
            {
                request.cachedDoc = new DocData();
            }

            request.cachedDoc.name = ":" + (request.name);
            doc = request.cachedDoc;
        }
        else if (cachedDoc != null && request.url.equals(cachedPath))
        {
            doc = cachedDoc;
        }
        else
        {
            try
            {
                doc = ElementFactory.loadDocument(request.url);
                // Sections and body elements are cleared before caching, so the returned document
                // keeps its other data, such as the defaults read below. A failed load returns an
                // empty document and caches nothing, so the next call retries.
                doc.sections.clear();
                doc.bodyElements.clear();
                cachedDoc = doc;
                cachedPath = request.url;
            }
            catch (Exception ex)
            {
                doc = new DocData();
            }
        }

        // Only an empty param is filled, so edited parameters are kept. Two defaults give
        // "k1=t1\nk2=t2", with each title encoded as an XML attribute.
        if(((ExportRequest)model).param.length()==0)
        {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < doc.defaults.size(); i++)
            {
                ParamItem p = (ParamItem) doc.defaults.get(i);

                if (i > 0)
                {
                    sb.append("\n");
                }

                sb.append(p.key).append("=").append(XmlUtil.attEncode(p.title));
            }

            ((ExportRequest)model).param = sb.toString();
        }

        return doc;
    }

    protected void onDoubleClick(MouseEvent e)
    {
        if (!isEditing())
        {
            ExportRequest request = (ExportRequest) model;

            if (request.url.length() == 0)
            {
                // 加载子文档
                if (request.cachedDoc == null)
                {
                    request.cachedDoc = new DocData();
                }

                // Unlike resolveDocument, this path names the inline document with the "[子文档]:"
                // prefix before opening it with its tree.
                request.cachedDoc.name = "[子文档]:" + request.name;
                app.addDocumentWithTree(request.cachedDoc, request);
            }
            else
            {
                app.openPath(request.url, request.format);
            }
        }
        else
        {
            super.onDoubleClick(e);
        }
    }
}
