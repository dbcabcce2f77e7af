/*
 * Shows the current view's default document as a tree of parameter, connection and rowset
 * sections, with a toolbar, a right-click menu and the tree's clipboard keys all bound to the same
 * action objects. registerActions fills the actions map, and the constructor must call it before
 * the toolbar, the popup and the tree's ActionMap read from that map. Deletes, pastes and built-in
 * parameter imports change the DocData from context.getCurrentView().getDefaultDocument(). They
 * then reload one section node or rebind the whole tree with setBundle, and finish with updateUI.
 * Copy writes the selection as document XML plus a plain-text listing, and paste reads that XML
 * back and merges it.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Resource;
import com.sollatec.swing.ToolbarAction;
import com.sollatec.swing.ListTransferable;
import com.hg.util.HgException;
import com.hg.util.Record;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class DocTreePanel extends JPanel {
	private DocTree tree;
	private DocBuilder context;
	/**
	 * Action objects keyed by short name ("add", "edit", "del", "copy", "paste", "cut" and
	 * others), so a toolbar button, a menu item and a key binding for one command run the same
	 * object.
	 */
	public HashMap actions=new HashMap();
	private JPopupMenu contextMenu;
	/**
	 * Reloads one top-level section chosen by name: "param", "conn" or "rowset"; any other name
	 * only repaints. nodeStructureChanged after load makes the model forget its old child layout
	 * for that node, and a load failure is shown to the user rather than thrown.
	 */
	public void reloadSection(String name){
		DocTreeModel model=(DocTreeModel)tree.getModel();
		try{
		if (name.equals("param")){
			model.paramsNode.load();
			model.nodeStructureChanged(model.paramsNode);
		}else if(name.equals("conn")){
			model.connsNode.load();
			model.nodeStructureChanged(model.connsNode);			
		}else if(name.equals("rowset")){
			model.rowsetsNode.load();
			model.nodeStructureChanged(model.rowsetsNode);			
		}
		tree.updateUI();
		}catch(Exception ex){
			ErrorHandler.showError(ex);
		}
	}
	public DocTreePanel(DocBuilder owner) {
		super(new BorderLayout());
		context=owner;
		tree = new DocTree(owner);
		// Children of a section node are loaded just before it expands; a load failure is reported
		// but does not veto the expansion, so the node opens with whatever children it already
		// has.
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				Object o = event.getPath().getLastPathComponent();
				try{
					if (o instanceof DocNode) {
						DocNode n = (DocNode) o;
						n.load();
					}
				}catch(Exception ex){
					ErrorHandler.showError(ex);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
			}
		});
		// A right click opens the context menu, but only if something is already selected (see
		// showContextMenu), and a left double-click edits the selected item.
		tree.addMouseListener(new java.awt.event.MouseListener(){

			public void mouseClicked(MouseEvent e) {
				if (e.getButton()==MouseEvent.BUTTON3){
					showContextMenu(e.getX(),e.getY());
				}
				if (e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2){
					editNode();
				}
				
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
			
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);

		JToolBar toolbar=new JToolBar("参数与数据");
		toolbar.setRollover(true);
		// Must run before the lookups below, which all read from the map it fills.
		registerActions();
		toolbar.add((ToolbarAction)actions.get("addInnerParam"));
		toolbar.add((ToolbarAction)actions.get("add"));
		toolbar.add((ToolbarAction)actions.get("edit"));
		toolbar.add((ToolbarAction)actions.get("del"));
		add(toolbar,BorderLayout.NORTH);
		contextMenu=new JPopupMenu();
		contextMenu.add((ToolbarAction)actions.get("add"));
		contextMenu.add((ToolbarAction)actions.get("edit"));
		contextMenu.addSeparator();
		contextMenu.add((ToolbarAction)actions.get("cut")).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		contextMenu.add((ToolbarAction)actions.get("copy")).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		contextMenu.add((ToolbarAction)actions.get("paste")).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		contextMenu.add((ToolbarAction)actions.get("del"));
		// Replacing the tree's own "copy", "paste" and "cut" ActionMap entries routes the tree's
		// standard clipboard keystrokes to these actions instead of the default ones.
		ActionMap am=tree.getActionMap();
		am.put("copy",(ToolbarAction)actions.get("copy"));
		am.put("paste",(ToolbarAction)actions.get("paste"));
		am.put("cut",(ToolbarAction)actions.get("cut"));
	}

	private void registerActions() {
		actions.put("add", new AddAction(this,"添加", Resource.getIcon("add"),this));
		actions.put("addInnerParam", new ImportInnerParamAction(this,"导入内置参数", Resource.getIcon("imp"),this));
		actions.put("edit", new EditAction(this,"编辑", Resource.getIcon("edit"),this));
		actions.put("del", new DeleteAction(this,"删除", Resource.getIcon("delete"),this));
		
		actions.put("copy", new CopyAction(this,"复制", Resource.getIcon("copy"),this));
		actions.put("paste", new PasteAction(this,"粘贴", Resource.getIcon("paste"),this));
		actions.put("cut", new CutAction(this,"剪切", Resource.getIcon("cut"),this));
		actions.put("refresh", new RefreshAction(this,"刷新", Resource.getIcon("refresh"),this));
		
	}
	/**
	 * Checks the clipboard's flavors by identity. A docTreeFlavor payload is the XML string
	 * written by copySelection; it is parsed and merged into the current document. An
	 * mRectXmlFlavor payload is an array of element XML strings; each one is rebuilt as an
	 * element, and for link items the cached document of their export request is merged through
	 * context.paramPanel. Exceptions in either branch end that branch silently, with no message.
	 */
	protected void pasteFromClipboard(){
		Clipboard c=Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable td=c.getContents(null);
		DataFlavor[] flavors=td.getTransferDataFlavors();
		for(int i=0;i<flavors.length;i++){
			if (flavors[i]==DataFlavors.docTreeFlavor){
				try {
					mergeDocument(DocXml.parse((String)td.getTransferData(flavors[i])));
				} catch (Exception e) {
				}
			}else if (flavors[i]==DataFlavors.mRectXmlFlavor){
				// pasted elements may carry their own parameters; merge those into this panel
				try {
					String[] xmls=(String[])td.getTransferData(flavors[i]);
					for(int j=0;j<xmls.length;j++){
						ResizableElement e=ResizableElement.createFor(context,(ElementFactory.parse(context.getCurrentView().getDefaultDocument(),xmls[j])));
						if(e instanceof LinkItem){
							LinkItem li=(LinkItem)e;
							ExportRequest req=(ExportRequest)li.model;
							if (req.cachedDoc!=null){
								context.paramPanel.mergeDocument(req.cachedDoc);
							}
						}
					}
				} catch (Exception e) {
				}				
				// Scanning stops after the element flavor, but it goes on after a document-tree
				// flavor.
				break;
			}
		}
	}
	/**
	 * Parameters keep list order: one whose key matches an existing entry replaces it at that
	 * index, and the rest are appended. For example, current [a,b] with incoming [b',c] gives
	 * [a,b',c]. Connections and rowsets are maps, so an incoming entry overwrites by name. When
	 * all three incoming collections are empty, nothing happens, not even a repaint.
	 */
	public void mergeDocument(DocData other){
		if((other.defaults.size()>0) || (other.connectionConfigs.size()>0) || (other.cachedQueries.size())>0){
			DocData doc=context.getCurrentView().getDefaultDocument();
			for(int i=0;i<other.defaults.size();i++){
				ParamItem p=(ParamItem)other.defaults.get(i);
				// a parameter with the same name is replaced in place
				for(int j=0;j<doc.defaults.size();j++){
					if(((ParamItem)doc.defaults.get(j)).key.equals(p.key)){
						doc.defaults.set(j,p);
						// Clearing p marks it as placed, so the append below is skipped.
						p=null;
						break;
					}
				}
				if (p!=null){
					doc.defaults.add(p);
				}
			}
			Iterator iter=other.connectionConfigs.keySet().iterator();
			while(iter.hasNext()){
				String k=(String)iter.next();
				doc.connectionConfigs.put(k,other.connectionConfigs.get(k));
			}
			iter=other.cachedQueries.keySet().iterator();
			while(iter.hasNext()){
				String k=(String)iter.next();
				doc.cachedQueries.put(k,other.cachedQueries.get(k));
			}
			// The whole tree is rebound because any of the three sections may have changed.
			tree.setBundle(doc);
			tree.updateUI();
		}
	}
	/**
	 * Each selected row whose parent is a section node goes into a fresh DocData, filed by that
	 * parent's key ("params", "dbconns", "rowsets"). Two strings are built alongside. sb holds one
	 * line per item: parameters go through FileDialogs.propExpr, the others use their name. tb is
	 * a comma-joined list of keys that becomes the title attribute; selecting parameters x and y
	 * gives "x,y". Nothing reaches the clipboard when no row matched.
	 */
	protected void copySelection(){
		if(tree.getSelectionPaths()!=null){
			DocData doc=new DocData();
			try {
				TreePath[] paths=tree.getSelectionPaths();
				StringBuffer sb=new StringBuffer();
				StringBuffer tb=new StringBuffer();
				for(int i=0;i<paths.length;i++){
					Object last=paths[i].getLastPathComponent();
					Object pr=paths[i].getParentPath().getLastPathComponent();
					if(pr instanceof DocNode){
						Object o=((DefaultMutableTreeNode)last).getUserObject();
						if(((DocNode)pr).key.equals("params")){
							doc.defaults.add(o);
							if(sb.length()>0)sb.append("\n");
							sb.append(FileDialogs.propExpr(context,((ParamItem)o).key));
							if(tb.length()>0)tb.append(",");
							tb.append(((ParamItem)o).key);						
						}else if(((DocNode)pr).key.equals("dbconns")){
							Record r=(Record)o;
							doc.connectionConfigs.put(r.name, r);
							if(sb.length()>0)sb.append("\n");
							sb.append(r.name);
							if(tb.length()>0)tb.append(",");
							tb.append(r.name);							
						}else if(((DocNode)pr).key.equals("rowsets")){
							RowSetItem r=(RowSetItem)o;
							doc.cachedQueries.put(r.name, r);
							if(sb.length()>0)sb.append("\n");
							sb.append(r.name);
							if(tb.length()>0)tb.append(",");
							tb.append(r.name);							
						}
					}
				}
				if(doc.defaults.size()>0 || doc.connectionConfigs.size()>0 || doc.cachedQueries.size()>0){
				doc.attributes.put("title", tb.toString());
				// The payloads are listed in the same order as the flavors: document XML for
				// docTreeFlavor, which pasteFromClipboard reads back, and the text listing for
				// stringFlavor.
				ListTransferable l=new ListTransferable(new Object[]{DocXml.toXml(doc),sb.toString()},new DataFlavor[]{
						DataFlavors.docTreeFlavor,
						DataFlavor.stringFlavor
						
				});
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(l, null);
				}
			} catch (Exception e) {
				ErrorHandler.showErrorIn(this,e);
			}
		}
	}	
	protected void showContextMenu(int x, int y){
		if (tree.getSelectionPath()!=null)
		contextMenu.show(tree, x, y);
	}
	/**
	 * Built-in parameters, read on first use from innerParam.xdoc next to ResourceLoader's class;
	 * addInnerParam indexes into this list.
	 */
	private ArrayList innerParams=null;
	private JPopupMenu innerParamMenu=null;
	/**
	 * Builds the menu once and reuses it afterwards. Each item stores its list index as its name,
	 * and the shared listener parses it back, so the third item has name "2" and calls
	 * addInnerParam(2). If the resource read fails, innerParams stays null and the next click
	 * tries again. The popup opens under the component that fired the event, using its position
	 * inside its parent.
	 */
	protected void showInnerParamMenu(ActionEvent e){
		try {
		if (innerParams==null){
				innerParams=(ArrayList)DocXml.read(ResourceLoader.getOwnClass().getResourceAsStream("innerParam.xdoc")).defaults.clone();
				innerParamMenu=new JPopupMenu();
				// each menu item carries the index of its parameter as its name
				ActionListener istener=new ActionListener(){

					public void actionPerformed(ActionEvent e) {
						addInnerParam(Integer.valueOf(((JMenuItem)e.getSource()).getName()).intValue());
					}
					
				};
				for(int i=0;i<innerParams.size();i++){
					ParamItem p=(ParamItem)innerParams.get(i);
					JMenuItem mi=new JMenuItem(p.toString());
					mi.setName(String.valueOf(i));
					mi.addActionListener(istener);
					innerParamMenu.add(mi);
				}
		}				
		JComponent c=(JComponent)e.getSource();
		innerParamMenu.show(c.getParent(), c.getX(), c.getY() + c.getHeight());
				
		} catch (Exception ex) {
			ErrorHandler.showErrorIn(this,ex);
		}
	}
	/**
	 * If the document already holds a parameter with the same key, a message naming that key is
	 * shown and nothing is added. The tree is rebound either way.
	 */
	protected void addInnerParam(int index){
		DocData d=context.getCurrentView().getDefaultDocument();
		ParamItem p=(ParamItem)innerParams.get(index);
		boolean b=false;
		for(int i=0;i<d.defaults.size();i++){
			ParamItem p2=(ParamItem)d.defaults.get(i);
			if (p2.key.equals(p.key)){
				JOptionPane.showMessageDialog(this, new StringBuffer("参数").append(p.key).append("已经存在").toString());
				b=true;
				break;
			}
		}		
		if (!b){
			// A copy is added so that later edits in the document don't change the cached built-in
			// entry.
			d.defaults.add(((ParamItem)innerParams.get(index)).copy());
		}
		tree.setBundle(d);
		tree.updateUI();
	}
	/**
	 * Run by the refresh action: it reloads the children of the selected row when that row is a
	 * section node. Item rows and an empty selection do nothing, and no repaint follows.
	 */
	protected void editSelected(){
		if (tree.getSelectionPath()!=null){
		Object o=tree.getSelectionPath().getLastPathComponent();
		try{
		if (o instanceof DocNode) {
			DocNode n = (DocNode) o;
			n.load();
		}
		}catch(Exception ex){
			ErrorHandler.showError(ex);
		}		
		}
	}
	/**
	 * The parent's section key picks the store: a parameter is removed from the list as an object,
	 * while connections and rowsets are removed from their maps by name. Only the document changes
	 * here; the caller updates the tree.
	 */
	private void removeNode(TreePath path) throws HgException {
		Object last=path.getLastPathComponent();
		Object pr=path.getParentPath().getLastPathComponent();
		if(pr instanceof DocNode){
			Object o=((DefaultMutableTreeNode)last).getUserObject();
			if(((DocNode)pr).key.equals("params")){
				context.getCurrentView().getDefaultDocument().defaults.remove((ParamItem)o);
			}else if(((DocNode)pr).key.equals("dbconns")){
				context.getCurrentView().getDefaultDocument().connectionConfigs.remove(((Record)o).name);
			}else if(((DocNode)pr).key.equals("rowsets")){
				context.getCurrentView().getDefaultDocument().cachedQueries.remove(((RowSetItem)o).name);
			}
		}
	}
	/**
	 * The first pass records whether all selected paths share one parent (same), and whether any
	 * path is longer than two, meaning it sits below a section. For example, two parameters give
	 * same=true and only the parameter section reloads. A parameter plus a connection give
	 * same=false, and the tree is rebound to the whole document. Selecting only sections removes
	 * nothing.
	 */
	protected void deleteSelected(){
		if(tree.getSelectionPaths()!=null){
			try {
				TreePath[] paths=tree.getSelectionPaths();
				boolean same=true;
				boolean removed=false;;
				TreePath prt=null;
				for(int i=0;i<paths.length;i++){
					if(prt!=null && !prt.equals(paths[i].getParentPath())){
						same=false;
					}
					if(paths[i].getPath().length>2){
						removed=true;
					}
					prt=paths[i].getParentPath();
				}
				if(removed){
					for(int i=0;i<paths.length;i++){
						removeNode(paths[i]);
					}
					// with one common parent only that node is reloaded, otherwise the whole document
					if(same){
						// When same is true, prt holds the last path's parent, which is the shared
						// parent.
						Object o=prt.getLastPathComponent();
						try{
						if (o instanceof DocNode) {
							DocNode n = (DocNode) o;
							n.load();
						}
						}catch(Exception ex){
							ErrorHandler.showError(ex);
						}						
					}else{
						tree.setBundle(context.getCurrentView().getDefaultDocument());
					}
					tree.updateUI();
				}
			} catch (Exception e) {
				ErrorHandler.showErrorIn(this, e);
			}
		}
	}
	/**
	 * Hands the selected item's user object to its parent section node's applyEdit. The root, and
	 * rows whose parent is not a section node, are ignored.
	 */
	protected void editNode(){
		TreePath path=tree.getSelectionPath();
		if(path!=null && path.getParentPath()!=null){
			Object o=path.getLastPathComponent();
			Object pr=path.getParentPath().getLastPathComponent();
			if (pr instanceof DocNode){
				DocNode node=(DocNode)pr;
				node.applyEdit(((DefaultMutableTreeNode)o).getUserObject());
				tree.updateUI();
			}
		}
	}
	/**
	 * If the root alone is selected, the selection first moves to row 1, so the path has a node
	 * below the root. Then every DocNode on the selected path, from the root down, is saved and
	 * reloaded in turn, with a repaint after each. A failure is shown for that node and the loop
	 * continues.
	 */
	protected void addItem(){
		if(tree.getSelectionPath()!=null){
			Object[] os=tree.getSelectionPath().getPath();
			if(os.length==1){
				tree.setSelectionInterval(1,1);
				os=tree.getSelectionPath().getPath();					
			}
				for(int i=0;i<os.length;i++){			
					if(os[i] instanceof DocNode){
						try {
							((DocNode)os[i]).save();
							((DocNode)os[i]).load();
							tree.updateUI();
						} catch (Exception e) {
							ErrorHandler.showError(e);
						}
					}
				}
		}
	}
	public void setDocument(DocData doc){
		tree.setBundle(doc);
		// Selecting row 1 gives add and the context menu a selection to start from.
		tree.setSelectionInterval(1,1);
	}

}
