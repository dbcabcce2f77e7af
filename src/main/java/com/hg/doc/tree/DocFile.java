/*
 * Represents one folder or document on a remote document server, reached through
 * context.connection, as an item in a document tree and as a table view of a folder. loadChildren
 * builds child nodes from server listings: subfolders first, then documents whose names end in one
 * of the given extensions. createView builds a panel with a toolbar, a search field and a table,
 * and refresh fills that table from the server into entries. The row actions map selected table
 * rows to listing maps and send server paths, built as path plus NAME, to the connection. They
 * depend on createView having run in the connected branch, because it creates table and
 * searchField and its refresh sets entries; the methods ending in Current act on this item's own
 * path instead.
 */
package com.hg.doc.tree;

import com.app.doc.DocManager;
import com.app.doc.ElementFactory;
import com.app.doc.OverflowToolBar;
import com.hg.doc.dialog.RunDocDialog;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ExtensionFileFilter;
import com.sollatec.swing.ExtensionFileFilter2;
import com.sollatec.swing.Icons;
import com.sollatec.swing.MapTableModel;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.sollatec.swing.ToolbarAction;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DocFile extends DocItem implements ActionListener
{
    /**
     * Document extensions without the leading dot, since loadChildren tests "." + extension. When
     * null, loadChildren lists only subfolders.
     */
    private String[] extensions;
    private SearchField searchField;
    /**
     * True for document nodes; a folder node instead gets "/" appended to a non-empty path in the
     * constructor.
     */
    public boolean isFile;
    private javax.swing.JTable table;
    /**
     * Start location for the file choosers, shared across actions. After a choice it holds the
     * chosen file's full path, not only its directory.
     */
    private String currentDir;
    /**
     * Lowercase and with dots. runSelected refuses names ending in these, and the static block
     * appends them to the upload filter list.
     */
    private static String[] imageExtensions = new String[]{".jpg",".png",".gif",".bmp",".ttf"};
    private DocManager context;
    /**
     * Row maps from the last refresh. Indexes from getSelectedRows index straight into this list
     * because refresh hands the same list to the table model.
     */
    private List entries;
    private static String[] allowedExtensions;
    // document extensions followed by the image and font extensions
    static
    {
        // The document extensions come first, then the image and font ones. For example, 3
        // document extensions give an array of 8, with slots 3 to 7 holding ".jpg" through ".ttf".
        String[] tmp = ElementFactory.getExtensions();
        allowedExtensions = new String[tmp.length+imageExtensions.length];
        for(int i=0;i<tmp.length;i++) allowedExtensions[i] = tmp[i];
        for(int i=0;i<imageExtensions.length;i++) allowedExtensions[tmp.length+i] = imageExtensions[i];
    }
    /**
     * Server path relative to the root: "" for the root, and a folder path ends in "/", so a
     * child's path is simply path + name.
     */
    public String path;
    public DocFile(DocManager context,String p, String[] extensions, boolean selected)
    {
        this(context,p,extensions,false,selected);
    }

    public DocFile(DocManager context,String p, String[] extensions,boolean isFile, boolean selected)
    {
        this.isFile = isFile;
        // The display name is the last "/" segment of p, so "a/b/c.xml" becomes "c.xml". An empty
        // path, the root, gets a fixed label instead.
        if(p.length()==0) name = "我的文档";
        else if(p.indexOf("/")>=0)
        {
            name = p.substring(p.lastIndexOf("/")+1);
        }else name = p;
        setSelected(selected);
        this.extensions = extensions;
        this.context = context;
        this.path = p;
        if(!isFile)
        {
            // The root stays "" so its children get "x" rather than "/x", while "a/b" becomes
            // "a/b/".
            if(path.length()>0) {path += "/";}
        }
    }
    /**
     * Returns an empty list when disconnected. Each listing entry is a HashMap with NAME and
     * SHARE, and a SHARE value equal to "true" becomes the child's selected flag. Subfolders are
     * added before documents.
     */
    public ArrayList loadChildren() throws HgException
    {
        if(context.connection.isConnected()) {
        try
        {
            List list = context.connection.listDirectory(path);
            ArrayList arraylist = new ArrayList();
            for(int i = 0; i < list.size(); i++)
            {
                arraylist.add(new DocItemNode(new DocFile(context,path+((HashMap)list.get(i)).get("NAME").toString(), extensions, ((HashMap)list.get(i)).get("SHARE").equals("true"))));
            }

            if(extensions != null)
            {
                List list1 = context.connection.listDocuments(path);
                for(int j = 0; j < list1.size(); j++)
                {
                    for(int k = 0; k < extensions.length; k++)
                    {
                        // A case-sensitive suffix test. The break adds a document only once even
                        // if it matches several extensions; for example, "r.xml" with {"xml"} is
                        // added, while "R.XML" is not.
                        if(!((HashMap)list1.get(j)).get("NAME").toString().endsWith("." + extensions[k])) continue;
                        // Documents are built with isFile true, so their path keeps no trailing
                        // slash and they are treated as files.
                        arraylist.add(new DocItemNode(new DocFile(context,path+((HashMap)list1.get(j)).get("NAME").toString(), extensions, true, ((HashMap)list1.get(j)).get("SHARE").equals("true")), true));
                        break;
                    }
                }

            }
            return arraylist;
        }
        catch(Exception exception)
        {
            // Any failure during either listing or while reading the maps is wrapped in one
            // HgException.
            throw new HgException(exception);
        }}else return new ArrayList();
    }
    public Component createView()
    {
        // When disconnected an empty panel is returned, and table and searchField stay unset, so
        // the row actions must not be reached from this view.
        if(context.connection.isConnected()) {
        JPanel panel;
        panel = new JPanel();
        Icons.setFixedSize(panel);
        panel.setLayout(new BorderLayout());
        OverflowToolBar toolbar = new OverflowToolBar("工具条");
        toolbar.setRollover(true);
        Action deleteAction = null;
        Action renameAction = null;
        // The upload button runs importFiles, which uploads new local files, not uploadFiles,
        // which replaces selected rows.
        toolbar.add(new ToolbarAction("上传", Resource.getIcon("up"),this) {
                    public void actionPerformed(ActionEvent actionevent)
                    {
                        importFiles();
                    }
                });
        toolbar.add(new ToolbarAction("下载", Resource.getIcon( "down"),this) {
                    public void actionPerformed(ActionEvent actionevent)
                    {
                        downloadSelected();
                    }
                });
        deleteAction = new ToolbarAction("删除", Resource.getIcon( "delete"),this) {
                    public void actionPerformed(ActionEvent actionevent)
                    {
                        deleteSelected();
                    }
                };
        toolbar.add(deleteAction);
        renameAction = new ToolbarAction("重命名", Resource.getIcon( "edit"),this) {
                    public void actionPerformed(ActionEvent actionevent)
                    {
                        renameSelected();
                    }
                };
        toolbar.add(renameAction);
        toolbar.add(new ToolbarAction("编辑", Resource.getIcon("xdoc&edit") ,this) {
                    public void actionPerformed(ActionEvent actionevent)
                    {
                        openSelected();
                    }
                });
        toolbar.add(new ToolbarAction("在服务器端运行", Resource.getIcon( "run"),this) {
                    public void actionPerformed(ActionEvent actionevent)
                    {
                        runSelected();
                    }
                });
        Icons.setFixedSize(toolbar);
        searchField = new SearchField();
        int w = 120;
        int h = searchField.getPreferredSize().height;
        Icons.setComponentSize(searchField,w,h);
        // Both the search field (on Enter) and the search button notify this object, so either one
        // runs actionPerformed.
        searchField.addActionListener(this);
        JButton button1;
        button1 = new JButton("查找", Resource.getIcon( "query"));
        button1.addActionListener(this);
        toolbar.add(searchField);
        toolbar.add(button1);
        panel.add(toolbar, "North");
        try
        {
            table = new javax.swing.JTable();
            if(deleteAction != null)
            {
                // Binds Delete and F2 under the names "delete" and "rename". FileContextMenu looks
                // up the same names in this action map.
                table.getActionMap().put("delete", deleteAction);
                table.getInputMap().put(javax.swing.KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0), "delete");
                table.getActionMap().put("rename", renameAction);
                table.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename");
            }
            table.setDragEnabled(true);
            table.setTransferHandler(new DocTransferHandler(context));
            // Adds the shared right-click menu. Its items call back into the actions bound just
            // above.
            FileContextMenu.install(table);
            table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
            table.setRowHeight(24);
            table.addMouseListener(new java.awt.event.MouseListener() {

                        public void mouseClicked(MouseEvent mouseevent)
                        {
                            // A double-click runs openSelected on the current selection, not only
                            // on the clicked row.
                            if(mouseevent.getClickCount() == 2)
                            {
                                openSelected();
                            }
                        }

                        public void mousePressed(MouseEvent mouseevent)
                        {
                        }

                        public void mouseReleased(MouseEvent mouseevent)
                        {
                        }

                        public void mouseEntered(MouseEvent mouseevent)
                        {
                        }

                        public void mouseExited(MouseEvent mouseevent)
                        {
                        }

                    });
            panel.add(new JScrollPane(table), "Center");
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
        // Must come after the table is created, because refresh sets the model and column widths
        // on it.
        refresh();
        return panel;
        }else return new JPanel();
    }

    /**
     * When flag is true it shares each selected row, otherwise it unshares it, then refreshes. It
     * reads names from the model's rows list, which refresh fills with entries.
     */
    protected void removeSelected(boolean flag)
    {
        try
        {
            int ai[] = table.getSelectedRows();
            if(ai.length > 0)
            {
                List list = ((MapTableModel)table.getModel()).rows;
                for(int i = 0; i < ai.length; i++)
                {
                    if(flag)
                        context.connection.shareFile(path+((HashMap)list.get(ai[i])).get("NAME"));
                    else
                        context.connection.unshareFile(path+((HashMap)list.get(ai[i])).get("NAME"));
                }

                refresh();
            }
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    protected void openSelected()
    {
        try
        {
            int ai[] = table.getSelectedRows();
            if(ai.length > 0)
            {
                for(int i = 0; i < ai.length; i++)
                {
                    // Opens in the session when one exists and the extension after the last dot is
                    // a document extension. Otherwise it falls back to downloadSelected, which
                    // walks the whole selection itself. The dot test runs on the full path; for
                    // example, "a/" + "r.xml" passes.
                    String n = path+(String)((HashMap)entries.get(ai[i])).get("NAME");
                    if(context.session != null && n.indexOf(".") > 0
                      && ElementFactory.isDocExtension(n.substring(n.lastIndexOf(".")+1)))
                        context.session.openPath(ElementFactory.serverPrefix+n,"");
                    else downloadSelected();
                }

            }
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }
    protected void downloadSelected()
    {
        try
        {
            int ai[] = table.getSelectedRows();
            if(ai.length > 0)
            {
                for(int i = 0; i < ai.length; i++)
                {
                    String s = path+(String)((HashMap)entries.get(ai[i])).get("NAME");

                    // For a .ttf file with a session, the chooser starts in the session's font
                    // directory, which is created if it is missing.
                    if(context.session != null && s.toLowerCase().endsWith(".ttf"))
                    {
                        currentDir = context.session.getFontDirectory();
                        if(!(new File(currentDir)).exists())
                            (new File(currentDir)).mkdirs();
                    }

                    JFileChooser jfilechooser = new JFileChooser(currentDir);
                    jfilechooser.setSelectedFile(new File((String)((HashMap)entries.get(ai[i])).get("NAME")));

                    Icons.setFileIconView(jfilechooser);
            
                    jfilechooser.setDialogTitle("下载");
                    if(jfilechooser.showSaveDialog(Icons.getOwnerFrame()) == JFileChooser.APPROVE_OPTION)
                    {
                        // The chosen file's path becomes currentDir and is also the download
                        // target. After each successful download the session reloads its
                        // libraries.
                        currentDir = jfilechooser.getSelectedFile().getPath();
                        FileOutputStream fileoutputstream = null;
                        try
                        {
                            fileoutputstream = new FileOutputStream(currentDir);
                            context.connection.download(fileoutputstream, s);
                            if(context.session != null)
                                context.session.refreshLibraries();
                        }
                        catch(Exception exception)
                        {
                            ErrorHandler.showErrorIn(null, exception);
                        }
                        finally
                        {if(fileoutputstream != null) try {fileoutputstream.close();}catch(Exception e){}}                    
                    }


                }

            }
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    /**
     * For each selected row it asks for a local file and uploads it under that row's name, which
     * replaces the server file. The filter is set to the row's extension. The table is refreshed
     * only if at least one dialog was approved, and 0 is APPROVE_OPTION.
     */
    protected void uploadFiles()
    {
        try
        {
            int[] index = table.getSelectedRows();
            if (index.length > 0) {
                JFileChooser filechooser = new JFileChooser(currentDir);
                filechooser.setDialogTitle("上传");
                boolean flag = false;
                for (int i=0;i<index.length;i++) {
                    String fileName = (String) ((HashMap) entries.get(index[i])).get("NAME");
                    if (fileName.indexOf(".")>0) {
                        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                        filechooser.setFileFilter(new ExtensionFileFilter(ext, ext));
                    }
                    filechooser.setSelectedFile(new File(fileName));
                    if (filechooser.showOpenDialog(Icons.getOwnerFrame()) == 0) {
                        flag = true;
                        try {
                            currentDir = filechooser.getSelectedFile().getPath();
                            context.connection.upload(new FileInputStream(filechooser.getSelectedFile()), path + fileName);
                        } catch (Exception ex) {
                            ErrorHandler.showErrorIn(null, ex);
                        }
                    }
                }
                if (flag)
                    refresh();
            }
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    /**
     * Rows are handled in selection order. The first image or font name shows a message and ends
     * the loop, and rows before it have already opened their dialogs. Each dialog is non-modal and
     * is shown only if its modified field is false after construction.
     */
    protected void runSelected()
    {
        try
        {
            int ai[] = table.getSelectedRows();
            boolean runnable = true;
            for(int i = 0; i < ai.length; i++)
            {
                String fileName = (String)((HashMap)entries.get(ai[i])).get("NAME");
                for (int j=0;j<imageExtensions.length;j++)
                    if (fileName.toLowerCase().endsWith(imageExtensions[j])) {
                        JOptionPane.showMessageDialog(null,fileName+"不能运行");
                        runnable = false;
                        break;
                    }
                if (!runnable)
                    return;
                RunDocDialog runDocDialog = new RunDocDialog(context, path+fileName);
                runDocDialog.setModal(false);
                runDocDialog.setVisible(!runDocDialog.modified);
            }
        }
        catch(Exception ex)
        {
            ErrorHandler.showErrorIn(null, ex);
        }
    }
    /**
     * Reloads entries and builds a new read-only model keyed by ICON, NAME, SIZE and DATE. With
     * JTable's default column rebuild on setModel, the renderer and widths are set again on every
     * refresh.
     */
    private void refresh()
    {
        try
        {
            entries = context.connection.listDocuments(path);
            MapTableModel maptablemodel = new MapTableModel(new String[] {"ICON", "NAME", "SIZE", "DATE"}, new String[] {"", "名称", "大小", "修改日期"}, null, entries);
            maptablemodel.editable = false;
            table.setModel(maptablemodel);
            table.getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer());
            setColumnWidths(new int[] {24, 240, 80, 160});
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    /**
     * Width i goes to column i, so the array must not be longer than the column count.
     */
    private void setColumnWidths(int ai[])
    {
        javax.swing.table.TableColumnModel tablecolumnmodel = table.getColumnModel();
        for(int i = 0; i < ai.length; i++)
            tablecolumnmodel.getColumn(i).setPreferredWidth(ai[i]);

    }

    protected void deleteSelected()
    {
        try
        {
            int[] index = table.getSelectedRows();
            if(index.length > 0)
            {
                // Option type 0 is YES_NO_OPTION, and a result of 0 is YES. One confirmation
                // covers all selected rows.
                if(JOptionPane.showConfirmDialog(null, "确实要删除吗?", "删除", 0) == 0)
                {
                    List list = ((MapTableModel)table.getModel()).rows;
                    for(int i = 0; i < index.length; i++)
                        context.connection.removeFile(path+((HashMap)list.get(index[i])).get("NAME"));

                    refresh();
                }
            }
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    /**
     * Uploads each chosen local file into this folder under its local name, then refreshes once. A
     * failing upload stops the remaining ones and skips the refresh. The filter offers the
     * document, image and font extensions.
     */
    protected void importFiles()
    {
        JFileChooser filechooser = new JFileChooser(currentDir);
        filechooser.addChoosableFileFilter(new ExtensionFileFilter2(allowedExtensions));
        filechooser.setMultiSelectionEnabled(true);
        Icons.setFileIconView(filechooser);
        
        filechooser.setDialogTitle("打开");
        if(filechooser.showOpenDialog(Icons.getOwnerFrame()) == JFileChooser.APPROVE_OPTION)
            try
            {
                File files[] = filechooser.getSelectedFiles();
                for (int i=0;i<files.length;i++)
                {
                    currentDir = files[i].getPath();
                    context.connection.upload(new FileInputStream(files[i]),this.path+files[i].getName());
                }
                refresh();
            }
            catch(Exception exception)
            {
                ErrorHandler.showError(exception);
            }
        filechooser.setMultiSelectionEnabled(false);
    }

    /**
     * Prompts once per selected row, and a cancel (null) skips that row. An empty name throws,
     * which ends the loop, so earlier renames stay done but the table is not refreshed. An
     * unchanged name is not sent.
     */
    protected void renameSelected()
    {
        try
        {
            int[] index = table.getSelectedRows();
            boolean modified = false;
            for (int i = 0;i<index.length;i++)
            {
                String s = ErrorHandler.inputTextWithDefault(null, "新名称", ((HashMap)entries.get(index[i])).get("NAME").toString());
                if(s != null)
                {
                    if (s.length()<=0) throw new HgException("名称不能为空");
                    if(!s.equals(((HashMap)entries.get(index[i])).get("NAME")))
                    {
                        context.connection.renameFile(path+((HashMap)entries.get(index[i])).get("NAME"), s);
                        modified = true;
                    }
                }
            }
            if (modified)
                refresh();
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    /**
     * Creates path + name on the server. An empty name is rejected and a cancel does nothing; the
     * table is not refreshed here.
     */
    public void createFolder()
    {
        try
        {
            String s = ErrorHandler.inputTextWithDefault(null, "名称", "");
            if(s != null)
            {
                if (s.length()<=0) throw new HgException("名称不能为空");
                context.connection.makeDirectory(path+s);
            }
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    public void applyFlagToCurrent(boolean newflag)
    {
        try
        {
            // The trailing slash is stripped, so "a/b/" is sent as "a/b"; the root path "" is sent
            // as "".
            if (newflag)
                context.connection.shareFile((path.endsWith("/")?path.substring(0,path.length()-1):path));
            else
                context.connection.unshareFile((path.endsWith("/")?path.substring(0,path.length()-1):path));
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    public void deleteCurrent()
    {
        try
        {
            // Removes this item's own path, then asks the manager to refresh the parent node.
            context.connection.removeFile((path.endsWith("/")?path.substring(0,path.length()-1):path));
            context.refreshParent();
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }

    public void renameCurrent()
    {
        try
        {
            // Reduces "a/b/" to "a/b" and then to "b" for the prompt. renameFile gets the full
            // path and the bare new name.
            String curr = (path.endsWith("/")?path.substring(0,path.length()-1):path);
            if (curr.indexOf("/")>=0)
                curr = curr.substring(curr.lastIndexOf("/")+1);
            String s = ErrorHandler.inputTextWithDefault(null, "新名称", curr);
            if(s != null)
            {
                if (s.length()<=0) throw new HgException("新名称不能为空");
                if(!s.equals(curr))
                {
                    context.connection.renameFile((path.endsWith("/")?path.substring(0,path.length()-1):path), s);
                    context.refreshParent();
                }
            }
        }
        catch(Exception exception)
        {
            ErrorHandler.showErrorIn(null, exception);
        }
    }


    // searches below the selected row first, then wraps around to the top
    public void actionPerformed(ActionEvent e)
    {
        // Matching is a case-insensitive substring test on the name column (1), so empty text
        // matches the first row checked. With row 3 of 10 selected, rows 4 to 9 are checked, then
        // 0 to 3. With no selection, restart is true and one pass covers all rows.
        String s = searchField.getText().toLowerCase();
        int i = table.getSelectedRow() + 1;
        boolean restart = i == 0;
        boolean found = false;
        while(i < table.getRowCount()) 
            if(table.getValueAt(i, 1).toString().toLowerCase().indexOf(s) >= 0)
            {
                table.setRowSelectionInterval(i, i);
                table.scrollRectToVisible(table.getCellRect(i, 0, true));
                found = true;
                break;
            }
            else
            {
                i++;
            }
        if(!found && !restart)
        {
            for(int j = 0; j <= table.getSelectedRow(); j++)
                if(table.getValueAt(j, 1).toString().toLowerCase().indexOf(s) >= 0)
                {
                    table.setRowSelectionInterval(j, j);
                    table.scrollRectToVisible(table.getCellRect(j, 0, true));
                    found = true;
                    break;
                }
        
        }
        if(!found)
            JOptionPane.showMessageDialog(searchField, "未找到");
    }

}
