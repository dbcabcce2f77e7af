/*
 * Swing component that embeds a DocBuilder in preview mode and exchanges its content as XDoc
 * objects or XML strings; every incoming document passes through loadDocument, and outgoing ones
 * are synced from the current view first.
 */
package com.hg.xdoc;

import com.app.doc.DocBuilder;
import com.app.doc.DocData;
import com.sollatec.swing.ErrorHandler;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * 此控件提供XDoc格式文档查看、编辑功能
 *
 * @see XDoc
 */
public class XDocEditor extends JComponent {
    private DocBuilder editor;

    /**
     * 构造函数
     */
    public XDocEditor() {
        SysMgr.init();
        editor = new DocBuilder();
        editor.enterPreviewMode(true);
        setLayout(new BorderLayout());
        loadDocument(new DocData());
        add(editor, BorderLayout.CENTER);
        setPreferredSize(new Dimension(200,200));
    }

    /**
     * Every document, including the empty one from the constructor, is switched to the web view
     * before it replaces the builder's content.
     */
    private void loadDocument(DocData data) {
        data.setView("web");
        editor.replaceDocument(data);

    }

    /**
     * 获取现有文档
     *
     * @return 文档对象
     */
    public XDoc getXDoc() {
        // Syncs the current view into a DocData before wrapping it, the same step getXml uses.
        return new XDoc(editor.getCurrentView().syncDocument());
    }

    /**
     * 打开文档
     *
     * @param xdoc XDoc文档
     */
    public void setXDoc(XDoc xdoc) {
        loadDocument(xdoc.getDocData());
    }

    /**
     * 获取当前文档
     *
     * @return XML文档内容
     */
    public String getXml() {
        return new XDoc(editor.getCurrentView().syncDocument()).toXml();
    }

    /**
     * 打开文档
     *
     * @param xml XML文档内容
     */
    public void setXml(String xml) {
        // Malformed XML shows an error in this component, and loadDocument is not reached, so the
        // previous document stays loaded.
        try {
            loadDocument(new XDoc(xml).getDocData());
        } catch (Exception ex) {
            ErrorHandler.showErrorIn(this, ex);
        }
    }

    /**
     * 显示版本信息
     *
     */
    public void about() {
        editor.showAboutDialog();
    }
}
