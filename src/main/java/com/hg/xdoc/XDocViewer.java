package com.hg.xdoc;

import com.app.doc.EntityArea;
import com.app.doc.DocData;
import com.app.doc.PageLayout;
import com.app.doc.ElementFactory;
import com.app.doc.BaseLayout;
import com.app.doc.DataEntryDialog;
import com.app.doc.DocFileChooser;
import com.app.doc.HeadingEntry;
import com.app.doc.AppPaths;
import com.hg.jpdprint.Jpd;
import com.hg.jpdprint.JpdViewer;
import com.hg.jpdprint.GraphicsRecorder;
import com.sollatec.swing.SuffixFileFilter;
import com.sollatec.swing.ChartMapArea;
import com.sollatec.swing.FormatFileFilter;
import com.sollatec.swing.ErrorHandler;
import com.hg.util.HgException;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JFileChooser;

/**
 * 此控件提供XDoc格式文档查看功能
 */

public class XDocViewer extends JpdViewer {
	private DocData document;

	/**
	 * 构造函数
	 */
	public XDocViewer(JApplet owner) {
		super(owner);
		document = new DocData();
	}
	/**
	 * 构造函数
	 */
	public XDocViewer() {
		this(null);
	}

	/**
	 * 打开文档
	 */

	public void open() {

		DocFileChooser chooser = new DocFileChooser();
		chooser.setPath(filePath);
		chooser.setDialogTitle("打开");
		chooser.setFileFilter(new FormatFileFilter(ElementFactory.getReadFormats()));

		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			this.filePath = chooser.getPath();
			open(filePath);
		}
	}

	/**
	 * 打开文档
	 *
	 * @param xdoc   XDoc文档
	 */

	public void open(XDoc xdoc) {
		// Rebuilds a printable Jpd from a fresh layout of the document, replacing whatever was
		// shown before.
		document = xdoc.getDocData();
		BaseLayout layout = new BaseLayout(document);

		// 创建一个JPD容器
		PageLayout pageLayout = document.getPageLayout();
		Jpd jpd = new Jpd(pageLayout.width,
				pageLayout.height);
		jpd.setTitle(document.getProperty("title", "XDOC"));
		jpd.setAuthor(document.getProperty("author", ""));
		jpd.setOrganization(document.getProperty("organization", ""));
		jpd.setDescription(document.getProperty("description", ""));
		jpd.setThumb(document.getThumb());
		document.layout = layout;

		int i, j;
		GraphicsRecorder page;
		EntityArea entityPtr;
		ChartMapArea map;
		HeadingEntry bookmark;

		// Any failure during page generation is ignored, and the pages built so far are still
		// shown.
		try {
			// 创建可打印文档
			document.headings.clear();
			// Headings are cleared once and then filled again while pages print, so the outline
			// covers only this layout.
			for (i = 0; i < layout.getPageCount(); i++) {
				// Page indexes start at 0, while the status shows i+1: index 0 is shown as page 1.
				setStatus(new StringBuffer("正在生成第").append(i + 1).append(
						"页...").toString());

				page = (GraphicsRecorder) jpd.addPage();
				// These lists are cleared before each page is printed, so links, anchors and
				// entities attach only to the page that produced them.
				layout.links.clear();
				layout.anchors.clear();
				layout.entities.clear();
				layout.print(page, null, i);

				for (j = 0; j < layout.links.size(); j++) {
					map = (ChartMapArea) layout.links.get(j);
					page.addLink(map.name, map.bounds);
				}
				for (j = 0; j < layout.anchors.size(); j++) {
					map = (ChartMapArea) layout.anchors.get(j);
					page.addAnchor(map.name, map.bounds);
				}
				for (j = 0; j < layout.entities.size(); j++) {
					entityPtr = (EntityArea) layout.entities.get(j);
					page.addEntity(entityPtr.name,
							(Rectangle) entityPtr.bounds, entityPtr.type,
							entityPtr.value);
				}
				// Disposed only after all regions are recorded on the page.
				page.dispose();
			}
			for (i = 0; i < document.headings.size(); i++) {
				bookmark = (HeadingEntry) document.headings.get(i);
				jpd.addHeading(bookmark.node.level,
						bookmark.node.toString(), bookmark.page, bookmark.x,
						bookmark.y);
			}
		} catch (Exception err) {
		}
		setStatus(null);

		try {
			// The Jpd is closed before it is attached to the viewer, and a close error is ignored.
			jpd.close();
		} catch (IOException err) {
		}

		jpd.setViewer(this);

		// 判断是否有填报数据
		if (document.inputFields.size() > 0) {
			try {
				DataEntryDialog movePanel = new DataEntryDialog(document.inputFields, document, this);

				// An empty params map is replaced with a new map before the dialog fills it.
				if (document.params.size() == 0) {
					document.setParams(new HashMap());
				}
				movePanel.setValues(document.params);
				movePanel.setVisible(true);

				// Data is saved only on confirm. SaveDataTask blocks until done, reopens this
				// viewer with the result, and throws any error, which is shown here.
				if (movePanel.confirmed) {
					document.setParams(movePanel.getValues());
					new SaveDataTask(this, document);
				}
			} catch (Exception err) {
				ErrorHandler.showError(null, err);
			}
		}
	}

	/**
	 * 打开文档
	 *
	 * @param source   输入路径
	 */

	public void open(String source) {
		open(source, "");
	}

	/**
	 * 在后台线程中打开文档
	 *
	 * @param source   输入路径
	 * @param format   输入格式
	 */

	public void open(final String source, final String format) {
		// Reading runs on a new thread, and open(XDoc) with its rendering also runs on that
		// thread, not the Swing thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					setStatus("正在读取文件...");
					open(XDocIO.read(source, format));
				} catch (Exception ex) {
					ErrorHandler.showError(XDocViewer.this, ex);
				}
			}
		}).start();
	}

	/**
	 * 打开文档
	 *
	 * @param xml  XML格式文档
	 */

	public void openXml(String xml) {
		try {
			open(new XDoc(xml));
		} catch (Exception ex) {
			ErrorHandler.showError(this, ex);
		}
	}

	/**
	 * 保存文档
	 */

	public void save() {
		JFileChooser chooser = AppPaths.createSaveChooser();
		chooser.setSelectedFile(new File(filePath));
		chooser.setDialogTitle("保存");

		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			filePath = chooser.getSelectedFile().getPath();

			// When the chosen name has no dot and the filter is a suffix filter, the filter's
			// string form is appended to the path.
			if (filePath.indexOf(".") < 0
					&& chooser.getFileFilter() instanceof SuffixFileFilter) {
				filePath += chooser.getFileFilter().toString();
			}
			try {
				ElementFactory.save(document, filePath);
			} catch (HgException e) {
				ErrorHandler.showError(this, e);
			}
		}
	}

	public void about() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<html><b>XDOC文档阅读器 9.2.9</b><br>");
		buffer.append("授权给：").append("").append("<br>");
		buffer.append("网址：<a href=\"").append("http://www.docviewer.example").append("\">").append("http://www.docviewer.example")
		.append("</a><br>");
		buffer.append("邮箱：<a href=\"mailto:").append("support@docviewer.example").append("\">")
		.append("support@docviewer.example").append("</a><br>");
		buffer.append("Acme 版权所有（2005~2017）</html>");

		ErrorHandler.showMessage(this, buffer.toString());
	}

}
