/*
 * JpdViewer that shows XDoc documents by laying out each page and recording it into a Jpd
 * container. Every open path ends in open(XDoc): file or URL sources are read on a background
 * thread, and XML is parsed directly. When the document has data-entry defaults, a dialog collects
 * values and SaveDataTask sends them back and reopens the result here. The document field holds
 * the last opened DocData, which save writes out.
 */
package com.hg.xdoc;

import com.app.doc.RectItem;
import com.app.doc.DocData;
import com.app.doc.PageLayout;
import com.app.doc.ElementFactory;
import com.app.doc.BaseLayout;
import com.app.doc.DataEntryDialog;
import com.app.doc.DocumentIO;
import com.app.doc.OutlineEntry;
import com.hg.jpdprint.Jpd;
import com.hg.jpdprint.JpdViewer;
import com.hg.jpdprint.GraphicsRecorder;
import com.hg.jpdprint.UrlFileChooser;
import com.hg.jpdprint.FileExtensionFilter;
import com.sollatec.swing.ChartMapArea;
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

		UrlFileChooser chooser = new UrlFileChooser();
		// The chooser starts at currentFile, and a confirmed choice replaces it before opening.
		chooser.setFileOrUrl(currentFile);
		chooser.setDialogTitle("打开");
		chooser.setFileFilter(new FileExtensionFilter(ElementFactory.getReadFormats()));

		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			this.currentFile = chooser.getChosenPath();
			open(currentFile);
		}
	}

	/**
	 * 打开文档
	 *
	 * @param xdoc   XDoc文档
	 */

	public void open(XDoc xdoc) {
		document = xdoc.getDocData();
		// The layout computes the pages and is also installed as the document's pageStyle below.
		BaseLayout layout = new BaseLayout(document);

		// 创建一个JPD容器
		PageLayout pageLayout = document.getPageLayout();
		// The Jpd page size comes from the document's page layout; the title defaults to XDOC and
		// the other metadata to empty text.
		Jpd jpd = new Jpd(pageLayout.width,
				pageLayout.height);
		jpd.setTitle(document.getAttr("title", "XDOC"));
		jpd.setAuthor(document.getAttr("author", ""));
		jpd.setOrganization(document.getAttr("corporation", ""));
		jpd.setDescription(document.getAttr("description", ""));
		jpd.setThumb(document.getThumbnail());
		document.pageStyle = layout;

		int i, j;
		GraphicsRecorder page;
		RectItem entityPtr;
		ChartMapArea map;
		OutlineEntry bookmark;

		try {
			// 创建可打印文档
			document.items.clear();
			for (i = 0; i < layout.getPageCount(); i++) {
				setStatus(new StringBuffer("正在生成第").append(i + 1).append(
						"页...").toString());

				page = (GraphicsRecorder) jpd.addPage();
				// These lists are cleared so each page receives only the links, anchors and form
				// entities produced by its own print call.
				layout.links.clear();
				layout.anchors.clear();
				layout.entities.clear();
				layout.print(page, null, i);

				for (j = 0; j < layout.links.size(); j++) {
					map = (ChartMapArea) layout.links.get(j);
					page.drawNamedShape(map.label, map.shape);
				}
				for (j = 0; j < layout.anchors.size(); j++) {
					map = (ChartMapArea) layout.anchors.get(j);
					page.drawNamedOutline(map.label, map.shape);
				}
				for (j = 0; j < layout.entities.size(); j++) {
					entityPtr = (RectItem) layout.entities.get(j);
					page.beginForm(entityPtr.label,
							(Rectangle) entityPtr.shape, entityPtr.link,
							entityPtr.attributes);
				}
				// Each recorded page is disposed after its shapes and forms are added, before the
				// next page starts.
				page.dispose();
			}
			for (i = 0; i < document.items.size(); i++) {
				bookmark = (OutlineEntry) document.items.get(i);
				jpd.addHeading(bookmark.node.level,
						bookmark.node.toString(), bookmark.page, bookmark.x,
						bookmark.y);
			}
		} catch (Exception err) {
		}
		// Status is cleared even when page generation stopped with an exception.
		setStatus(null);

		try {
			jpd.close();
		} catch (IOException err) {
		}

		jpd.setViewer(this);

		// 判断是否有填报数据
		if (document.defaults.size() > 0) {
			try {
				DataEntryDialog movePanel = new DataEntryDialog(document.defaults, document, this);

				// With no parameters yet, an empty map is loaded so the dialog gets a map to fill.
				if (document.getParameters().size() == 0) {
					document.loadParameters(new HashMap());
				}
				movePanel.setValues(document.getParameters());
				movePanel.setVisible(true);

				// Only a confirmed dialog stores the values and starts SaveDataTask, whose
				// constructor runs the save and rethrows its error into the catch below.
				if (movePanel.confirmed) {
					document.loadParameters(movePanel.getValues());
					new SaveDataTask(this, document);
				}
			} catch (Exception err) {
				ErrorHandler.showErrorIn(null, err);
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
		// The read runs off the caller's thread, so open(XDoc) and its dialogs run on this new
		// thread too.
		new Thread(new Runnable() {
			public void run() {
				try {
					setStatus("正在读取文件...");
					open(XDocIO.read(source, format));
				} catch (Exception ex) {
					ErrorHandler.showErrorIn(XDocViewer.this, ex);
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
			ErrorHandler.showErrorIn(this, ex);
		}
	}

	/**
	 * 保存文档
	 */

	public void save() {
		JFileChooser chooser = new JFileChooser();
		for (int i = 0; i < WRITE_FORMATS.length; i++) {
			chooser.addChoosableFileFilter(new FileExtensionFilter(new String[] {WRITE_FORMATS[i]}));
		}
		// A default JFileChooser lists its accept-all filter first, so index 1 is the first added
		// filter, xdoc.
		chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
		chooser.setSelectedFile(new File(currentFile));
		chooser.setDialogTitle("保存");

		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			String filePath = chooser.getSelectedFile().getPath();

			// An extension is added only when the name has no dot: report with the pdf filter
			// becomes report.pdf, while report.v2 is kept as is.
			if (chooser.getSelectedFile().getName().indexOf(".") < 0
					&& chooser.getFileFilter() instanceof FileExtensionFilter) {
				filePath += "." + ((FileExtensionFilter) chooser.getFileFilter()).getExtensions()[0];
			}
			try {
				// currentFile is updated before saving, so it changes even if saveAs throws.
				currentFile = filePath;
				DocumentIO.saveAs(document, filePath);
			} catch (HgException e) {
				ErrorHandler.showErrorIn(this, e);
			}
		}
	}

	/** formats save offers; the first is the one chosen when the dialog opens */
	private static final String[] WRITE_FORMATS = {"xdoc", "pdf", "docx", "jpd", "jar", "png", "zip", "rtf", "htm", "txt", "csv"};

	public void about() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<html><b>XDOC文档阅读器 9.2.9</b><br>");
		buffer.append("授权给：").append("").append("<br>");
		buffer.append("网址：<a href=\"").append("http://www.docviewer.example").append("\">").append("http://www.docviewer.example")
		.append("</a><br>");
		buffer.append("邮箱：<a href=\"mailto:").append("support@docviewer.example").append("\">")
		.append("support@docviewer.example").append("</a><br>");
		buffer.append("Acme 版权所有（2005~2017）</html>");

		ErrorHandler.showMessageAt(this, buffer.toString());
	}

}
