/*
 * Handles drag and drop of documents for the DocManager's tree and file table, using the manager's
 * tree, connection and reload. Dragging exports the selected paths both as a string array under
 * docFlavor and as newline-joined text, and only COPY is offered. A drop of docFlavor copies each
 * path into the folder selected in the tree through the connection. A drop of a system file list
 * recreates folders and uploads files there. Either kind of drop is followed by a tree reload.
 */
package com.hg.doc.tree;

import com.app.doc.DocManager;
import com.app.doc.ResourceLoader;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ListTransferable;
import com.sollatec.swing.MapTableModel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class DocTransferHandler extends TransferHandler {
    private DocManager manager;

    /**
     * canImport and importData compare flavors to this exact instance with ==, not with equals.
     */
    public static final DataFlavor docFlavor = new DataFlavor(
            ResourceLoader.getOwnClass(), "rmtDocs");

    public DocTransferHandler(DocManager dm) {
        manager = dm;
    }

    /**
     * Assumes the selected node holds a DocFile; an empty string means nothing is selected.
     */
    private String selectedKey() {
        if (manager.tree.getSelectionPath() != null) {
            DocFile doc = (DocFile) ((DocItemNode) manager.tree
                    .getSelectionPath().getLastPathComponent()).getUserObject();
            return doc.path;
        }
        return "";
    }

    // keys of the selected tree nodes or of the selected table rows
    private String[] getSelectedKeys(JComponent c) {
        String[] res = null;
        if (c instanceof DocTree) {
            TreePath[] paths = ((DocTree) c).getSelectionPaths();
            if (paths != null) {
                res = new String[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    DocFile doc = (DocFile) ((DocItemNode) paths[i]
                            .getLastPathComponent()).getUserObject();
                    res[i] = doc.path;
                }
            }
        } else if (c instanceof JTable) {
            DocFile head = (DocFile) ((DocItemNode) manager.tree
                    .getSelectionPath().getLastPathComponent()).getUserObject();
            JTable table = (JTable) c;
            int[] row = table.getSelectedRows();
            MapTableModel mtm = (MapTableModel) table.getModel();
            List curTable = mtm.rows;
            res = new String[row.length];
            for (int i = 0; i < row.length; i++) {
                Object name = ((HashMap) curTable.get(row[i])).get("NAME");
                res[i] = head.path + name;
            }
        }
        // Null for any other component or an empty tree selection; createTransferable then returns
        // null and nothing is exported.
        return res;
    }

    protected Transferable createTransferable(JComponent c) {
        String[] obj = getSelectedKeys(c);
        if (obj != null) {
            // Keys a and b become the text "a\nb\n".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < obj.length; i++) {
                sb.append(obj[i]).append("\n");
            }
            // The data objects are passed in the same order as the flavors: the key array first,
            // then the text.
            return new ListTransferable(new Object[] { obj, sb.toString() },
                    new DataFlavor[] { docFlavor, DataFlavor.stringFlavor });
        }
        return null;
    }

    public int getSourceActions(JComponent c) {
        return COPY;
    }

    /**
     * One acceptable flavor is enough; any others offered are ignored.
     */
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i] == DocTransferHandler.docFlavor) {
                return true;
            } else if (flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor)){
                return true;
            }
        }
        return false;
    }

    protected void exportDone(JComponent c, Transferable t, int a) {
    }

    public boolean importData(JComponent c, Transferable t) {
        // The target is the folder selected in the tree, not the node under the drop point.
        String cur = selectedKey(); // selected folder
        // Each flavor is handled on its own. A failure is shown to the user, the tree is still
        // reloaded, and true is returned in every case.
        for (DataFlavor flavor:t.getTransferDataFlavors()){
            if (flavor==DocTransferHandler.docFlavor){
                try {
                    String[] source = (String[]) t.getTransferData(flavor);
                    for (int i = 0; i < source.length; i++) {
                        manager.connection.copyFile(source[i], cur);
                    }
                } catch (Exception e) {
                    ErrorHandler.showError(e);
                }
                manager.reloadTree();
            }else if (flavor.isMimeTypeEqual(DataFlavor.javaFileListFlavor)){
                try{
                    @SuppressWarnings("unchecked")
                    List<File> files=((List<File>)t.getTransferData(flavor));
                    for (int i=0;i<files.size();i++){
                        importFile(files.get(i),cur);
                    }
                }catch(Exception e){
                    ErrorHandler.showError(e);
                }
                manager.reloadTree();
            }
        }
        return true;
    }
    
    /**
     * Anything that is not a plain file is treated as a directory. It is created under cur and its
     * entries are imported into it recursively, so a dropped folder x holding file y becomes cur/x
     * and cur/x/y.
     */
    private void importFile(File f,String cur) throws Exception{
        if (!f.isFile()){
            manager.connection.makeDirectory(cur+"/"+f.getName());
            File[] subf=f.listFiles();
            for (int i=0;i<subf.length;i++){
                importFile(subf[i],cur+"/"+f.getName());
            }
            return;
        }
        // An error during upload is shown and the stream is still closed, so the remaining files
        // go on. An error opening the file is thrown instead and ends the whole drop in
        // importData.
        FileInputStream fis=new FileInputStream(f);
        try{
            manager.loadFromStream(fis, cur+"/"+f.getName());
        }catch(Exception e){
            ErrorHandler.showError(e);
        }
        fis.close();
    }
}
