package com.app.doc;

import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditPopupMenu;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.util.DateUtil;
import com.hg.util.FileUtil;
import com.hg.util.FileUtils;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * This panel contains controls for managing a list of stored custom elements.
 */
public class LibraryPanel extends JPanel implements ImageSource,MouseListener
{
    /** The list of currently loaded elements. */
    protected List items = new ArrayList();

    /** The size of the thumbnails created for the elements. */
    public static final int thumbSize = 50;

    /** The editor required for access to some methods. */
    protected DocBuilder editor;

    /** The list of elements. */
    protected TooltipList list;

    /** Used for selecting different library (xdoc) files. */
    private EditableComboBox combo;
    /** Button to close the current library file. */
    private JButton closeButton;
    /** The main toolbar. */
    public JToolBar toolBar;
    /**
     * Another toolbar used for library management.
     */
    public JToolBar libraryBar;

    /**
     * The library document for the selected combo entry. reloadLibrary replaces it, and
     * saveLibrary rewrites its body elements and sections in place from items.
     */
    protected DocData document;

    /**
     * Creates a new LibraryPanel.
     * @param editor The editor required for access to some methods.
     * @param libPath The path to the library file (.xdoc). The path may also contain multiple lines,
     * each one being a file name. The last line is then the index of the selected library file.
     */
    public LibraryPanel(DocBuilder editor,String libPath)
    {
        this.editor=editor;
        this.combo=new EditableComboBox();
        // Format written by serializeState: one library path per line, then the selected index on
        // the last line. A single line is just one path with no index. serializeState always emits
        // at least two lines, so its output always takes the first branch.
        String[] files=libPath.split("\n");
        if (files.length>1) {
            for (int i=0;i<files.length-1;i++) {
                combo.addItem(new ComboItem(files[i],FileDialogs.stripXdocExt(files[i])));
            }
            // An unparsable index line falls back to the default given as the second argument.
            combo.setSelectedIndex(ValueConverter.toInt(files[files.length-1],0));
        } else {
            combo.addItem(new ComboItem(files[0],FileDialogs.stripXdocExt(files[0])));
        }
        
        // initUI must run before the first reloadLibrary, because refreshList needs the list it
        // creates.
        this.initUI();
        // The listener is registered only after the initial items and selection are set, so
        // filling the combo here does not trigger a reload.
        combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                reloadLibrary();
            }
        });
        this.reloadLibrary();
        // Only the default single-path state gets the other files of the library folder appended.
        if (libPath.equals(this.defaultLibraryPath())) {
            addLibraryFiles();
        }
    }

    /**
     * Appends every regular file in the library folder under the root dir; subfolders are skipped,
     * and a missing folder adds nothing.
     */
    private void addLibraryFiles() {
        File libFolder=new File(FileUtils.withTrailingSlash(FileDialogs.getRootDir())+libraryFolder());
        if (libFolder.exists()) {
            File files[]=libFolder.listFiles();
            for (int i=0; i<files.length; i++) {
                if (files[i].isFile()) {
                    combo.addItem(new ComboItem(files[i].getPath(),FileDialogs.stripXdocExt(files[i].getPath())));
                }
            }
        }
    }

    /**
     * Method of interface MouseListener. Used for inserting items (double-click).
     * @param evt The mouse event.
     */
    public void mouseClicked(MouseEvent evt) {
        // Only a left-button double click inserts; single clicks just select.
        if(evt.getButton()==1) {
            if(evt.getClickCount()==2) {
                this.insertSelectedAtClick();
            }
        }
    }

    /**
     * Method of interface MouseListener. Not used.
     * @param evt The mouse event.
     */
    public void mousePressed(MouseEvent evt) {
    }

    /**
     * Method of interface MouseListener. Not used.
     * @param evt The mouse event.
     */
    public void mouseReleased(MouseEvent evt) {
    }

    /**
     * Method of interface MouseListener. Not used.
     * @param evt The mouse event.
     */
    public void mouseEntered(MouseEvent evt) {
    }

    /**
     * Method of interface MouseListener. Not used.
     * @param evt The mouse event.
     */
    public void mouseExited(MouseEvent evt) {
    }

    /**
     * @return the key of the combo item selected in the combobox (== the currently selected library file).
     */
    public String getSelectedPath() {
        // Assumes the combo has a selected item; the key is the library file path.
        return ((ComboItem)combo.getSelectedItem()).key;
    }

    /**
     * Creates the user interface.
     */
    protected void initUI()
    {
        this.toolBar=new OverflowToolBar("\u5de5\u5177\u6761");

        this.toolBar.setRollover(true);
        // Each action receives this panel both as its owner and as its target.
        this.toolBar.add(new ImportAction(this,"\u5bfc\u5165",
                Resource.getIcon("imp"),this));
        this.toolBar.add(new LibraryAddAction(this,"\u6dfb\u52a0",
        		Resource.getIcon("add"),this));
        LibraryDeleteAction deleteAction=new LibraryDeleteAction(this,"\u5220\u9664",
        		Resource.getIcon("delete"),this);
        this.toolBar.add(deleteAction);
        this.toolBar.add(new ReplaceAction(this,"\u66ff\u6362",
                Resource.getIcon("uplib"),this));
        Icons.addToolBarSeparator(this.toolBar);

        this.setLayout(new BorderLayout());
        this.add(this.toolBar,BorderLayout.NORTH);

        // The panel is the ImageSource behind the list's thumbnails, so list entries are resolved
        // back through toImage.
        this.list=new TooltipList(new ImageCache(this));
        list.addMouseListener(this);
        list.setTransferHandler(new ImageElementFactory());
        list.setDragEnabled(true);
        this.add(new JScrollPane(this.list),BorderLayout.CENTER);
        
        this.libraryBar=new JToolBar("\u5e93");
        this.libraryBar.setLayout(new BorderLayout());
        this.libraryBar.setRollover(true);
        JButton openButton=new JButton(Resource.getIcon("open"));
        openButton.setToolTipText("\u6253\u5f00\u5e93");
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                String libPath=FileDialogs.openFileDialog(editor,ElementFactory.fileFilters(),getSelectedPath());
                if (libPath!=null) {
                    openLibrary(libPath);
                }
            }
        });
        this.libraryBar.add(openButton,BorderLayout.WEST);
        
        this.libraryBar.add(this.combo,BorderLayout.CENTER);

        this.closeButton=new JButton(Resource.getIcon("close"));
        closeButton.setToolTipText("\u5173\u95ed\u5e93");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeLibrary();
            }
        });
        this.libraryBar.add(closeButton,BorderLayout.EAST);
        this.add(libraryBar,BorderLayout.SOUTH);
        
        // The Delete key reuses the toolbar's DeleteAction, so both paths ask for confirmation.
        list.getActionMap().put("delete",deleteAction);
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"delete");
        
        final EditPopupMenu popup=new EditPopupMenu();
        // The label is built once here, so an overridden libraryName must be valid during
        // construction.
        JMenuItem exportMenu=new JMenuItem(new StringBuffer("\u5206\u4eab").append(libraryName()).append(".xdoc").toString(),
                        Resource.getIcon("xdoc"));
        exportMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportShared();
            }
        });
        popup.addSeparator();
        popup.add(exportMenu);
        list.addMouseListener(popup);
    }
    
    /**
     * Exports selected items to a new document.
     */
    protected void exportShared() {
        // Writes each selected item into its own section of a new shared document; nothing happens
        // when nothing is selected.
        int indices[]=this.selectedIndices(false);
        if (indices.length>0) {
            DocData shareDoc=new DocData();
            shareDoc.attributes.put("title","\u5206\u4eab"+libraryName());
            shareDoc.attributes.put("runTip",libraryFolder());
            shareDoc.attributes.put("author",this.editor.userName);
            shareDoc.attributes.put("createDate",DateUtil.currentDateTime());
            for (int i=0;i<indices.length;i++) {
                Group section=new Group(shareDoc);
                // The node from items itself is added, not a copy.
                section.children.add(this.elementAt(indices[i]));
                shareDoc.sections.add(section);
            }
            FileDialogs.shareDocumentNamed(shareDoc,this.libraryName());
        }
        
    }

    /**
     * Adds a library file after the current one in the combobox and selects it.
     * @param fileName The path to the library file.
     */
    protected void openLibrary(String fileName) {
        // Inserts right after the current entry; with no selection (-1) that is position 0. The
        // selection change then loads the file through the combo listener.
        combo.insertItemAt(new ComboItem(fileName,FileDialogs.stripXdocExt(fileName)),combo.getSelectedIndex()+1);
        combo.setSelectedIndex(combo.getSelectedIndex()+1);
    }
    
    /**
     * Closes the currently loaded library file.
     */
    protected void closeLibrary() {
        // If the last entry is closed, the default library and the folder files are re-added, so
        // the combo is never left empty.
        this.combo.removeItemAt(this.combo.getSelectedIndex());
        if (combo.getItemCount()==0) {
            openLibrary(defaultLibraryPath());
            addLibraryFiles();
        }
    }
    
    /**
     * @return the path of the default library file.
     */
    protected String defaultLibraryPath() {
        return "lib.xdoc";
    }
    
    /**
     * Imports the contents of a library file into the current library.
     * @param fileName Path to the library file to import (may be a path to a template).
     */
    protected void mergeLibrary(String fileName) {
        // rebuildItems must run before saveLibrary, because saving rewrites the document from
        // items. Otherwise the merged sections would be dropped. If reading fails, the current
        // library is unchanged.
        try {
            DocData doc=ElementFactory.loadDocument(fileName);
            document.sections.addAll(doc.sections);
            document.bodyElements.addAll(doc.bodyElements);
            this.rebuildItems();  
            this.refreshList();
            saveLibrary();
        } catch(Exception e) {
            ErrorHandler.showErrorIn(this,e);
        }

    }

    /**
     * Inserts the element currently selected in the list into the DocEditor.
     */
    protected void insertSelectedAtClick() {
        // Uses only the first selected item and does nothing when none is selected.
        int i=this.selectedIndex(false);
        if (i>=0) {
            DocCanvas canvasFrag=this.editor.getFocusedItem();
            ResizableElement fragment;
            try {
                fragment=ResizableElement.createFor(this.editor,
                    ElementFactory.parse(canvasFrag.getDefaultDocument(),(String)this.elementXml(i)));
            } catch(HgException e) {
                ErrorHandler.showErrorIn(this,e);
                return;
            }
            Point pt=canvasFrag.getCursorPoint();
            // The fragment is offset from the cursor by getPageHeightPx() on both axes.
            fragment.setLocation(pt.x-editor.getPageHeightPx(),pt.y-editor.getPageHeightPx());
            canvasFrag.insertItem(fragment);
        }
    }

    
    /**
     * Loads the currently selected library file and sets it as the current document,
     * reloads the lib in the list.
     */
    protected void reloadLibrary() {
        // Any load failure leaves an empty document, so the panel shows an empty list instead of
        // an error.
        try {
            combo.setToolTipText(this.getSelectedPath());
            document=editor.loadDocument(this.getSelectedPath(),"");
        } catch(Exception e) {
            document=new DocData();
        }
        this.rebuildItems();
        this.refreshList();
    }
    
    /**
     * Wraps a section in an autosizing, ownerless box named "__blank". labelOf recognises that
     * name to build a label from the first child.
     */
    private Box wrapSection(Group section) {
        Box elem=new Box(section.context);
        elem.name="__blank";
        elem.children.add(section);
        elem.parent=null;
        elem.sizeMode="autosize";
        elem.layout();
        return elem;
    }
    
    /**
     * Takes the body elements and the group nodes from the current document, and pushes these elements into
     * the list of "really displayed" nodes.
     */
    protected void rebuildItems() {
        // Body elements come first, then one item per section. A single Box child is used as
        // is. A single non-empty text child, or several children, are wrapped. Empty sections and
        // other single children are dropped. Since saveLibrary stores each item as a one-child
        // section, a saved "__blank" box reloads as that same box.
        this.items.clear();
        this.items.addAll(document.bodyElements);
        for (int i=0;i<document.sections.size();i++) {
            Group section=(Group)document.sections.get(i);
            if (section.children.size()==1) {
                if (section.children.get(0) instanceof Box) {
                    items.add(section.children.get(0));
                } else if (section.children.get(0) instanceof TextRun2 && ((TextRun2)section.children.get(0)).text.length()>0) {
                    items.add(wrapSection(section));
                }
            } else if (section.children.size()>1) {
                items.add(wrapSection(section));
            }
        }
    }
    
    /**
     * @param msgOnEmpty Whether to show a message if no list item is selected.
     * @return the selected index of the list, or -1 if nothing is selected.
     */
    public int selectedIndex(boolean msgOnEmpty) {
        // List positions equal positions in items, because refreshList builds one entry per item
        // in order.
        int i=this.list.getSelectedIndex();
        if (msgOnEmpty && i<0) {
            ErrorHandler.showMessageAt(this,"\u8bf7\u5148\u9009\u62e9\u6570\u636e");
        }
        return i;
    }

    /**
     * @param msgOnEmpty Whether to show a message if no list item is selected.
     * @return the indices of the selected list items.
     */
    public int[] selectedIndices(boolean msgOnEmpty) {
        int[] indices=this.list.getSelectedIndices();
        if (msgOnEmpty && indices.length==0) {
            ErrorHandler.showMessageAt(this,"\u8bf7\u5148\u9009\u62e9\u6570\u636e");
        }
        return indices;
    }

    /**
     * Deletes the elements selected in the list.
     * @param noConfirmation Whether to skip asking the user for confirmation.
     */
    protected void deleteSelected(boolean noConfirmation) {
        // Selected indices arrive in ascending order.
        int indices[]=this.selectedIndices(false);
        if (indices.length>0) {
            if (noConfirmation || JOptionPane.showConfirmDialog(toolBar,
                "\u786e\u5b9e\u8981\u5220\u9664\u5417?",
                    "\u5220\u9664",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
                for (int i=0;i<indices.length;i++) {
                    // Each earlier removal shifts later items down by one. Example: selection
                    // {1,3,4} removes 1, then 3-1=2, then 4-2=2.
                    this.items.remove(indices[i]-i);
                }
                this.refreshList();
                this.saveLibrary();
            }
        }
        
    }
    
    /**
     * @return the relative folder name where this library's items are to be stored.
     */
    protected String libraryFolder() {
        return "lib";
    }
    
    /**
     * @return the user readable name of this library.
     */
    protected String libraryName() {
        return "\u5e93";
    }
    
    /**
     * Merges the list elements back into the original document and stores it.
     */
    protected void saveLibrary() {
        try {
            // An alias, not a copy: the loaded document is rewritten in place, and every item,
            // body elements included, becomes its own section.
            DocData newLib=this.document;
            newLib.attributes.put("runTip",libraryFolder());
            this.document.name=this.resolveLibraryPath();
            newLib.bodyElements.clear();
            newLib.sections.clear();
            for (int i=0;i<items.size();i++) {
                Group section=new Group(newLib);
                section.children.add(this.items.get(i));
                newLib.sections.add(section);
            }
            ElementFactory.saveDocument(newLib,newLib.name);
        }catch(Exception e) {
            ErrorHandler.showErrorIn(this,e);
        }
    }
    
    /**
     * Tries to determine the path for this library. This is either the path from the file name
     * selector (if it is a local file), or a path within the document root folder.
     * @return the determined library path.
     */
    protected String resolveLibraryPath() {
        String p=((ComboItem)combo.getSelectedItem()).key;
        // Non-local or template paths are redirected into the library folder under the root dir.
        // The combo key is updated so later reloads and serializeState use the new location.
        if (!FileUtils.isLocalPath(p) || p.startsWith(ElementFactory.TEMPLATE_PREFIX)) {
            p=FileDialogs.getRootDir()+"/"+libraryFolder()+"/"+FileUtil.baseName(p);
            ((ComboItem)combo.getItemAt(combo.getSelectedIndex())).key=p;
            combo.setToolTipText(p);
        }
        // Example: "mylib" becomes "mylib.xdoc".
        if (!p.endsWith(".xdoc")) {
            p+=".xdoc";
            ((ComboItem)combo.getItemAt(combo.getSelectedIndex())).key=p;
            combo.setToolTipText(p);
        }
        return p;
    }

    /**
     * Uses the current selection to build a new item to add to the library.
     * @return the built item.
     */
    protected Object buildItem() throws HgException {
        // The focused canvas yields the item in one of three ways. An active selection is copied.
        // A canvas that is itself a ResizableElement returns its own model. Otherwise the fragment at
        // the caret, or the current item, is selected first and then copied.
        DocCanvas canvasList=this.editor.getFocusedItem();
        ResizableElement cont;
        if (canvasList.hasActiveSelection()) {
            cont=canvasList.extractSelection(true,true);
        } else {
            if (canvasList instanceof ResizableElement) {
                ResizableElement fe=(ResizableElement)canvasList;
                return ElementFactory.toLibraryItem(this.document,(Box)fe.syncModel());
            } else if (canvasList.getCurrentItem() instanceof FlowItem) {
                canvasList.collectFragmentsAtCaret(true);
            } else {
                 ((ResizableElement)canvasList.getCurrentItem()).selected=true;
            }
            cont=canvasList.extractSelection(true,true);
        }
        ContainerNode container=cont.syncModel();
        // A copy holding a single box is unwrapped, so the library stores that box rather than its
        // container.
        if (container.children.size()==1 && container.children.get(0) instanceof Box) {
            container=(ContainerNode)container.children.get(0);
        }
        ((Box)container).layout();
        return ElementFactory.toLibraryItem(this.document,(Box)container);
    }
    
    /**
     * Adds the currently selected fragment from the editor to the library.
     * @throws HgException when the fragment cannot be serialized.
     */
    public void addElement() throws HgException {
        Object item=buildItem();
        // Inserts before the selected item, or appends when nothing is selected.
        int index=selectedIndex(false);
        if (index<0) {
            index=items.size();
        }
        items.add(index,item);
        saveLibrary();
        refreshList();
        afterAdd(item);
    }

    /**
     * Callback after an item has been added (does nothing).
     * @param node the node added.
     */
    protected void afterAdd(Object node) {
    }
    
    /**
     * Replaces the selected fragment in the library. Asks for user confirmation.
     * @throws HgException when the fragment cannot be serialized.
     */
    public void replaceElement() throws HgException {
        // Replacing needs a selection; a message is shown when there is none.
        int index=selectedIndex(true);
        if (index<0) {
            return;
        }
        if (JOptionPane.showConfirmDialog(toolBar,"\u786e\u5b9e\u8981\u66ff\u6362\u5417?",
                "\u66ff\u6362",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
            Object item=buildItem();
            items.set(index,item);
            saveLibrary();
            refreshList();
            onReplaced(item);
        }
    }
    
    /**
     * Callback after an item has been replaced in the library (does nothing).
     * @param node the node added. 
     */
    protected void onReplaced(Object node) {
    }
    
    /**
     * Creates a thumbnail for a given library item.
     * @param element The library item, which is an instance of ComboItem with the key being
     * the list data index.
     * @return a rendered thumbnail of the fragment identified by this item.
     */
    public BufferedImage toImage(Object element) {
        // The key is the item's position as text, set by refreshList; a non-numeric key throws.
        int index=Integer.parseInt(((ComboItem)element).key);
        return this.renderThumbnail(index);
    }

    /**
     * Renders a thumbnail for a given library item.
     * @param index The library index of the item.
     * @return a rendered thumbnail of the fragment identified by this item.
     */
    public BufferedImage renderThumbnail(int index) {
        // A 51x51 white canvas (thumbSize+1 on each side).
        BufferedImage img=new BufferedImage(thumbSize+1,thumbSize+1,BufferedImage.TYPE_INT_RGB);
        Graphics2D g2D=(Graphics2D)img.getGraphics();
        GraphicsUtil.applyQualityHints(g2D);
        Rectangle rect=new Rectangle(0,0,img.getWidth(),img.getHeight());
        g2D.setColor(Color.WHITE);
        g2D.fill(rect);
        BufferedImage frag=null;
        if (items.get(index) instanceof ExportRequest) {
            ExportRequest req=(ExportRequest)items.get(index);
            // The rendered thumbnail is cached on the request; a failed or empty render leaves it
            // null, so it is retried next time.
            if (req.image==null) {
                try {
                    if (req.cachedDoc!=null) {
                        frag=req.cachedDoc.createThumbnail(true);
                    } else if (req.url.length()>0) {
                        frag=ElementFactory.loadDocument(req.url).createThumbnail(true);
                    }
                    req.image=frag;
                } catch(Exception e) {
                    // no thumbnail available
                }
            } else {
                frag=req.image;
            }
            if (frag!=null) {
                GraphicsUtil.drawCentered(g2D,frag,thumbSize,thumbSize);
                // The overlay icon depends on the request's run value; any other value gets the
                // "xdoc" icon.
                String iconId="xdoc";
                if (req.run.equals("__template")) {
                    iconId="new";
                } else if (req.run.equals("__back")) {
                    iconId="back";
                } else if (req.run.equals("__front")) {
                    iconId="front";
                } else if (req.run.equals("__param")) {
                    iconId="xparam";
                }
                ImageIcon icon=Resource.getIcon(iconId);
                g2D.drawImage(icon.getImage(),null,null);
            }
        }
        // Boxes are drawn only when no fragment image was produced.
        if (frag==null && items.get(index) instanceof Box) {
            Box boxThumb=(Box)items.get(index);
            ImageIcon icon=iconFor(boxThumb);
            if (icon!=null) {
                g2D.drawImage(icon.getImage(),null,null);
            }
            // Fits the longer side to thumbSize and centres the shorter one. Example: 200x100
            // gives scale 0.25, a 50x25 image, and a vertical offset of (50-25)/2=12.
            double scale;
            if ((double)boxThumb.width/boxThumb.height>1.0) {
                scale=(double)(thumbSize)/boxThumb.width;
            } else {
                scale=(double)(thumbSize)/boxThumb.height;
            }
            g2D.translate((thumbSize-(int)(boxThumb.width*scale))/2,(thumbSize-(int)(boxThumb.height*scale))/2);
            g2D.scale(scale,scale);
            g2D.translate(-boxThumb.x,-boxThumb.y);
            // The type icon was drawn first, so the scaled element paints over it where they
            // overlap.
            boxThumb.render(g2D);
        }        
        g2D.dispose();        
        return img;
    }

    /**
     * The first matching type wins. Types not listed get no icon (null).
     */
    private ImageIcon iconFor(Box boxThumb) {
        String iconId=null;
        if (boxThumb instanceof LookupTable) {
            iconId="dic";
        } else if (boxThumb instanceof SwitchElement) {
            iconId="switch";
        } else if (boxThumb instanceof GroupReport) {
            iconId="group";
        } else if (boxThumb instanceof FrameElement) {
            iconId="column";
        } else if (boxThumb instanceof TextBoxElement) {
            iconId="html";
        } else if (boxThumb instanceof CheckboxElement) {
            iconId="crosstable";
        } else if (boxThumb instanceof SelectElement) {
            iconId="pageset";
        } else if (boxThumb instanceof ReportBase) {
            iconId="table";
        } else if (boxThumb instanceof ListElement) {
            iconId="for";
        } else if (boxThumb instanceof TextAreaElement) {
            iconId="textfield";
        } else if (boxThumb instanceof IfBox) {
            iconId="if";
        } else if (boxThumb instanceof TableCellElement) {
            iconId="while";
        }
        if (iconId!=null) {
            return Resource.getIcon(iconId);
        } else {
            return null;
        }
    }

    /**
     * Renders a label for a fragment in the library.
     * @param element The library element.
     * @return The element's name, or for wrapped sections a shortened text of the first child.
     */
    protected String labelOf(Object element) {
        // Assumes a Box. A "__blank" wrapper shows its first child's text: over 20 characters
        // it is cut to 20 plus "...", otherwise "..." marks further children.
        String s=((Box)element).name;
        if (s.equals("__blank")) {
            Box elem=(Box)element;
            if (elem.children.size()>0) {
                s=elem.children.get(0).toString();
            }
            if (s.length()>20) {
                s=s.substring(0,20)+"...";
            } else if (elem.children.size()>1) {
                s+="...";
            }
        }
        return s;
    }

    /**
     * Reloads the element list.
     */
    protected void refreshList() {
        // The selection is restored by position, not by item, so after a delete it falls on
        // whatever now occupies those positions.
        int sel[]=list.getSelectedIndices();
        // This local array shadows the items field, hence this.items below.
        Object items[]=new Object[this.items.size()];
        for (int i=0;i<this.items.size();i++) {
            items[i]=new ComboItem(String.valueOf(i),labelOf(this.items.get(i)));
        }
        this.list.setListData(items);
        list.setSelectedIndices(sel);
    }
    
    /**
     * @param listIndex index within the list
     * @return the document element at the given position.
     */
    protected Box elementAt(int listIndex) {
        // A null entry yields a new empty box of this document instead.
        Box item=(Box)items.get(listIndex); 
        if (item==null) {
            item=new Box(this.document);
        }
        return item;
    }
    
    protected Object elementXml(int listIndex) {
        Box item=this.elementAt(listIndex);
        return DocXml.toElement(item).asXML();
    }

    /**
     * Inserts an item into the library.
     * @param index The desired insertion position.
     * @param item The item to insert.
     */
    public void insertElement(int index,Box item) {
        // Neither refreshes the list nor saves; callers must do both.
        this.items.add(index,item);
    }

    /**
     * @return a String representation of this panel, consists of the paths of the loaded
     * library files, separated by newline, followed by the index of the currently selected file.
     */
    public String serializeState() {
        // Example: entries a.xdoc and b.xdoc with the second selected give "a.xdoc\nb.xdoc\n1",
        // which the constructor reads back.
        StringBuffer buff=new StringBuffer();
        for (int i=0;i<combo.getItemCount();i++) {
            buff.append(((ComboItem)combo.getItemAt(i)).key).append("\n");;
        }
        buff.append(combo.getSelectedIndex());
        return buff.toString();
    }
    
}
