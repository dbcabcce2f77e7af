/*
 * Swing component that embeds a DocBuilder editor and exposes tab, open, create, save, print, run
 * and settings operations as thin delegations, converting between XDoc objects and the editor's
 * DocData. Documents live in editor tabs: getXDoc reads the selected tab, setXDoc replaces its
 * document, and open and create add tabs. setXml, openXml, open(path, fmt), save(path, fmt) and
 * print(printerName) catch any Throwable and show it through ErrorHandler instead of throwing.
 */
package com.hg.xdoc;

import com.app.doc.DocBuilder;
import com.app.doc.DocumentIO;
import com.sollatec.swing.ErrorHandler;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * XDoc Design Component
 */
public class XDocBuilder extends JComponent {

    private DocBuilder editor;
    /**
     * Type names for create(String).
     */
    public static final String XDOC_TYPE_TEXT = "text";
    public static final String XDOC_TYPE_TABLE = "table";
    public static final String XDOC_TYPE_SLIDE = "slide";
    public static final String XDOC_TYPE_WEB = "web";

    public XDocBuilder() {
        SysMgr.init();
        editor = new DocBuilder();
        setLayout(new BorderLayout());
        add(editor, BorderLayout.CENTER);
        setPreferredSize(new Dimension(200, 200));
    }

    public int getXDocCount() {
        return editor.getTabCount();
    }

    public int activeIndex() {
        return editor.getSelectedTabIndex();
    }

    public void activeXDoc(int index) {
        editor.selectTab(index);
    }

    /**
     * Syncs the selected tab's view into its document before wrapping it, so the XDoc reflects
     * edits made so far.
     */
    public XDoc getXDoc() {
        return new XDoc(editor.getCurrentView().syncDocument());
    }

    /**
     * Selecting the tab is a lasting side effect: index stays selected after the call.
     */
    public XDoc getXDoc(int index) {
        editor.selectTab(index);
        return new XDoc(editor.getCurrentView().syncDocument());
    }

    public void setXDoc(XDoc xDoc) {
        editor.replaceDocument(xDoc.getCore());
    }

    public String getXml() {
        return getXDoc().toXml();
    }

    /**
     * A parse error is shown in the editor, and setXDoc is skipped, so the current document stays
     * as it was.
     */
    public void setXml(String xml) {
        try {
            setXDoc(new XDoc(xml));
        } catch (Throwable ex) {
            ErrorHandler.showErrorIn(editor, ex);
        }
    }

    /**
     * Open a document.
     */
    public void open() {
        editor.openFileDialog(false);
    }

    /**
     * Open an XDoc instance.
     *
     * @param xDoc the document to open
     */
    public void open(XDoc xDoc) {
        editor.addDocument(xDoc.getCore());
    }

    public void openXml(String xml) {
        try {
            open(new XDoc(xml));
        } catch (Throwable ex) {
            ErrorHandler.showErrorIn(editor, ex);
        }
    }

    /**
     * Open a document.
     *
     * @param path the path or url to the document
     */

    public void open(String path) {
        open(path, "");
    }

    /**
     * Open a document.
     *
     * @param path the path or url to the document
     * @param fmt  the format, or ""
     */

    public void open(String path, String fmt) {
        try {
            editor.openPath(path, fmt);
        } catch (Throwable ex) {
            ErrorHandler.showErrorIn(editor, ex);
        }
    }

    /**
     * Create a new document of the given type, such as text, table, slide or web.
     *
     * @param type the document type
     */
    public void create(String type) {
        editor.newDocumentOfType(type);
    }

    public void create() {
        editor.createInitialDocument();
    }

    /**
     * The given XDoc's own DocData has its name set to "" before it is added as a new tab.
     */
    public void create(XDoc xDoc) {
        xDoc.getCore().name = "";
        editor.addDocument(xDoc.getCore());
    }

    public void save() {
        editor.saveDocument(false);
    }

    /**
     * Writes the selected tab's synced document to path in fmt without going through the editor's
     * save action.
     */
    public void save(String path, String fmt) {
        try {
            DocumentIO.saveAsFormat(getXDoc().getCore(), path, fmt);
        } catch (Throwable ex) {
            ErrorHandler.showErrorIn(editor, ex);
        }
    }

    public void print() {
        editor.printDocument();
    }

    public void print(String printerName) {
        try {
            DocumentIO.printDocument(getXDoc().getCore(), printerName);
        } catch (Throwable ex) {
            ErrorHandler.showErrorIn(editor, ex);
        }
    }

    public void run() {
        run(new HashMap());
    }

    /**
     * Hands prop to the editor to apply to its current document; run() passes an empty map.
     */
    public void run(Map prop) {
        editor.applyMapToDocument(prop);
    }


    public void close() {
        editor.closeCurrentTab(true);
    }

    /**
     * Closes the selected tab while more than one remains, then once more. With no tabs open, the
     * loop is skipped and the final close still runs.
     */
    public void closeAll() {
        while (editor.getTabCount() > 1) {
            editor.closeCurrentTab(true);
        }
        editor.closeCurrentTab(true);
    }

    public void saveOption() {
        editor.saveSettings();
    }

    public void setLafVisible(boolean visible) {
        editor.setLookAndFeelVisible(visible);
    }

    /**
     * Passes visible to the editor's setRefreshEnabled.
     */
    public void setFullVisible(boolean visible) {
        editor.setRefreshEnabled(visible);
    }

    public void setViewExpand(boolean visible) {
        editor.setViewToggle(visible);
    }

    public void connect(String url, String user, String password) {
        editor.sendServerDoc(url, user, password);
    }

    public void about() {
        editor.showAboutDialog();
    }

    public void setUser(String user) {
        editor.userName = user;
    }

    /**
     * Starts the standalone editor through DocBuilder.main with the same arguments.
     */
    public static void main(String[] args) {
        DocBuilder.main(args);
    }

}
