/*
 * Loads XML data into an XmlDataPanel from the address typed in it, through a database session
 * made for the panel's document. importFile runs the interactive import: confirmations, an
 * optional schema-to-sample conversion, reducing an xdata result to its first row, and a refresh.
 * saveIfChanged reloads without prompts, using the caller's connection, and only when the address
 * has changed.
 */
package com.app.doc;

import com.hg.sql.SqlConnection;
import com.sollatec.swing.ErrorHandler;
import com.hg.util.HgException;
import com.hg.util.XsdSampleBuilder;

import javax.swing.JOptionPane;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 用于数据导入。
 */
public class DataImporter {

    protected static void importFile(XmlDataPanel panel) {
        try {
            if (panel.getAddressText().length()>0) {
                // Confirmation is asked only when a document is already loaded; an empty panel
                // imports at once.
                if ( panel.document.document==null || panel.document.document!=null && JOptionPane.showConfirmDialog(panel,"导入将覆盖现有的，是否继续?", "导入", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    SqlConnection conn = QueryConfig.newSessionFor(panel.document);
                    try {
                        panel.document.dataSource = panel.getAddressText();
                        panel.document.load(conn);
                        // root is read once, before any schema conversion, so the xdata check
                        // below tests the root as loaded.
                        Element root = panel.document.document.getRootElement();
                        if (root.getQualifiedName().equals("xs:schema") || root.getQualifiedName().equals("xsd:schema")) {
                            if (JOptionPane.showConfirmDialog(panel,"该XML可能是XML Schema，是否转换为普通XML?", "导入", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                panel.document.document = new XsdSampleBuilder(panel.document.document).convert();
                            }
                        }
                        // For an xdata root whose first child is named row, the document is
                        // replaced by that first row alone, parsed again from its XML.
                        if (root.getName().equals("xdata") && root.elementIterator().hasNext()) {
                            Element row = (Element)root.elementIterator().next();
                            if (row!=null && row.getName().equals("row")) {
                                panel.document.document = DocumentHelper.parseText(row.asXML());
                            }
                        }

                        panel.setDocument(panel.document);
                        panel.refreshView();
                        panel.updateDataParam();
                        JOptionPane.showMessageDialog(panel,"导入完毕，请选择结点，拖拽到编辑器中！");
                    } finally {
                        // The session is closed whether or not the load succeeded, and any
                        // exception from close is discarded.
                        try { conn.close(); } catch(Exception e) {}
                    }
                }
            } else {
                JOptionPane.showMessageDialog(panel,"请输入地址");
            }
        } catch(Exception ex) {
            ErrorHandler.showError(ex);
        }
    }

    public static void saveIfChanged(XmlDataPanel panel,SqlConnection conn) throws HgException {
        // Reloads only when the typed address differs from the stored dataSource; conn belongs to
        // the caller, which must close it.
        if (!panel.getAddressText().equals(panel.document.dataSource)) {
            panel.document.dataSource = panel.getAddressText();
            panel.document.load(conn);
            panel.refreshView();
        }
    }
}
