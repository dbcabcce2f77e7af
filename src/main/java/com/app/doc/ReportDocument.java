/*
 * A Page that holds a report page's link areas, action areas and rectangular items, and draws
 * itself by passing the graphics context and its page index to the BaseLayout's print. The
 * constructor copies each ChartMapArea into a label/shape pair and each RectItem into an Item.
 * Most other overrides return fixed empty results, so the content comes only from drawPage and the
 * stored areas and items.
 */
package com.app.doc;

import com.sollatec.swing.ChartMapArea;
import com.hg.jpdprint.Item;
import com.hg.jpdprint.Page;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表文档。
 * 保存页面中的超链接和动作区域。
 */
public class ReportDocument extends Page {
	/**
	 * Built once in the constructor, and collectItems returns this same list rather than a copy.
	 */
	private ArrayList items;
	private BaseLayout printer;

public ArrayList collectItems() {
	return items;
}

/**
 * 建立文档。
 * @param printer 打印工具。
 */
public ReportDocument(BaseLayout printer, int pageIndex, List items, List links, List actions) {
	super(null, pageIndex);
	this.printer=printer;
	linkAreas=new ArrayList();
	actionAreas=new ArrayList();
	for (int i=0; i<links.size(); i++) {
		ChartMapArea area=(ChartMapArea)links.get(i);
		linkAreas.add(new Object[] {area.label, area.shape});
	}
	for (int i=0; i<actions.size(); i++) {
		ChartMapArea area=(ChartMapArea)actions.get(i);
		actionAreas.add(new Object[] {area.label, area.shape});
	}
	this.items=new ArrayList();
	for (int i=0; i<items.size(); i++) {
		RectItem r=(RectItem)items.get(i);
		// the shape must be a Rectangle, or the cast throws ClassCastException.
		this.items.add(new Item(r.label, (Rectangle)r.shape, r.link, r.attributes));
	}
}

public InputStream openStream(String name) {
	return new ByteArrayInputStream(new byte[0]);
}

public BufferedImage getImage(int index) {
	return null;
}

public boolean drawLayers(Graphics2D g, int background, int foreground) {
	return true;
}

public void setScale(double scaleX, double scaleY) {
	// empty
}

public ArrayList getOutline() {
	return new ArrayList();
}

public ArrayList getPageList() {
	return new ArrayList();
}

public boolean prepareLayers() {
	return false;
}

public void drawPage(Graphics2D g, boolean completely) {
	try {
		// Passes null as the second argument. If print throws PrinterException, the page is left
		// as drawn up to that point.
		printer.print(g, null, pageIndex);
	} catch (PrinterException e) {
		// ignore
	}
}

}
