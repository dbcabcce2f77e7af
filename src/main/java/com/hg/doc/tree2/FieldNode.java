/*
 * Navigation node for one document element, listing what can be inserted from it. Children are
 * built in order: a property list of attribute expressions, then either a field list read from a
 * one-row query for data-bound element kinds or a name expression for text elements, then nested
 * elements, and for table canvases one node per row. Each field becomes a FunctionNode that offers
 * aggregate expressions, and nested elements recurse as further FieldNodes.
 */
package com.hg.doc.tree2;

import com.app.doc.FileDialogs;
import com.app.doc.CrossTableItem;
import com.app.doc.DataImporter;
import com.app.doc.DocBuilder;
import com.app.doc.TextUtil;
import com.app.doc.GroupNode;
import com.app.doc.PageSetNode;
import com.app.doc.QueryConfig;
import com.app.doc.ResizableElement;
import com.app.doc.ShapeFrameView;
import com.app.doc.TableCanvas;
import com.app.doc.TableItemEditor;
import com.app.doc.ItemBlock;
import com.sollatec.swing.ErrorHandler;
import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 元素容器，包括：文本框、表格和形状框
 */
public class FieldNode extends TreeNode2 {
	public ResizableElement field;
	/**
	 * constructor
	 */
	public FieldNode(DocBuilder owner, ResizableElement field) {
		super(owner, field.getName());
		this.field = field;
	}
	
	/**
	 * list child nodes
	 */
	public ArrayList listChildren() throws HgException {	
		ArrayList v = new ArrayList();
		ArrayList props = new ArrayList();		
		// The property list node is added first and filled afterwards; it holds the same list
		// object, so the later additions appear under it.
		v.add(new LazyNode(new ListNode("属性", props)));
		
		// list all attributes of element 
		ArrayList attrs = owner.propertyPanel.getPropertyRows(field);
		for(int i = 0; i < attrs.size(); i = i+1) {
			// Each property row is a pair: index 0 is the attribute key used in the expression,
			// and index 1 is the label shown.
			String[] prop = (String[])attrs.get(i);
			
			TreeNode2 entry = new TextRun2(prop[1], FileDialogs.buildAttrExpr(owner, field.getName(), prop[0], true));
			props.add(new LazyNode(entry));	
		}
		
	    if ((field instanceof TableItemEditor || field instanceof PageSetNode || field instanceof GroupNode || 
	    	field instanceof CrossTableItem || field instanceof ShapeFrameView)) {		    			
		    ArrayList fields = new ArrayList();
		     
		    try {
		        // The field list node is added before the query runs, so it stays in the tree,
		        // possibly empty, even if the query fails.
		        v.add(new LazyNode(new ListNode("字段", fields)));
		       		         
		        RowSet rs = null;
	        
		        SqlConnection session = QueryConfig.newSessionFor(field.getDefaultDocument());
		        DataImporter.saveIfChanged(owner.dataPanel, session);
		        // rowLimit is static shared state set to 1 so the query returns at most one row;
		        // the finally block resets it to 0 whatever happens.
		        QueryConfig.rowLimit = 1;
		        try {
			        // Exactly one branch matches, because the enclosing check admits only these
			        // five types.
			        if (field instanceof TableItemEditor) rs = ((TableItemEditor) field).queryRowSet(session);
			        else if (field instanceof PageSetNode) rs = ((PageSetNode) field).fetchRowSet(session);
			        else if(field instanceof GroupNode) rs = ((GroupNode) field).fetchGroupRowSet(session);
			        else if(field instanceof CrossTableItem) rs = ((CrossTableItem) field).query(session);
			        else if(field instanceof ShapeFrameView) rs = ((ShapeFrameView) field).query(session);
		        
			        // 若是XPath，在二级目录列出所有的名称
		            if (rs.size() > 0 && rs.fieldSize() == 1 && rs.fieldAt(0).name.equals("$XPATH")) {
		                // The first cell of the single $XPATH column holds the XPath text that the
		                // data panel expands into field names.
		                String xpaths = (String) rs.getCellValue(0, 0);
		                ArrayList xfields = owner.dataPanel.listFields(xpaths);
		                
		                for(int i = 0; i < xfields.size(); i = i+1) {
		                	// This local field shadows the member, which is why the element name
		                	// is read through this.field.
		                	Field field = (Field)xfields.get(i);
		                	// A name starting with @ is shown without the @ but keeps it in the
		                	// expression; for example, @id is labelled id with the expression @id.
		                	if (field.name.startsWith("@")) {
		                		fields.add(new LazyNode(new FunctionNode(owner, field.name.substring(1), this.field.getName(), field.name)));
		                	}
		                	else {             
		                		fields.add(new LazyNode(new FunctionNode(owner, field.name, this.field.getName(), field.name)));
		                	}
		                }
		            }
		            else {
		                // 循环每一个字段，并列出所提供字段支持的操作
		                for (int i = 0; i < rs.fieldSize(); i++) {
		                	Field field = rs.fieldAt(i);
		                    fields.add(new LazyNode(new FunctionNode(owner, field.name, this.field.getName(), field.name)));
		                }
		            }
		        }finally {
		        	// Close errors are ignored so that the row limit is still reset.
		        	try {session.close();}catch(Exception ex) {}
		            QueryConfig.rowLimit = 0;
		        }
		    } catch (Exception ex) {
		    	// Any query error is shown to the user, and the node keeps whatever children were
		    	// listed before it.
		    	ErrorHandler.showError(ex);
		    }
		}
	    else if (field instanceof TextUtil) {
	    	// Text elements get a single entry for their name attribute expression.
	    	v.add(new LazyNode(new TextRun2("字段名", FileDialogs.attrExpr(owner, field.getName(), "name"))));
	    }
	    
	    // Table canvases are skipped here because their content is listed row by row below.
	    if (!(field instanceof TableCanvas) && (field.floatingItemsRoot.size() + field.embeddedItems.size()) > 0) {
	    	ArrayList children = new ArrayList();
			v.add(new LazyNode(new ListNode("子对象", children)));
			for(int i = 0; i < field.floatingItemsRoot.size(); i = i+1) {
				ResizableElement obj = (ResizableElement)field.floatingItemsRoot.get(i);
				
				TreeNode2 item = new FieldNode(owner,obj);
				children.add(new LazyNode(item));
			}
			
			// ItemBlock
			for(int i = 0; i < field.floatingItems.size(); i = i + 1) {
				ItemBlock block = (ItemBlock)field.floatingItems.get(i);
				for(int j = 0; j < block.items.size(); j++) {
					Object item = block.items.get(j);
					
					
					// Only ResizableElement entries of an item block become child nodes.
					if (item instanceof ResizableElement) {
						ResizableElement obj = (ResizableElement)item;
						
						TreeNode2 item2 = new FieldNode(owner,obj);
						children.add(new LazyNode(item2));
					}
				}
			}
		}	    
	    
	    // for TableEditor
 		if(field instanceof TableCanvas){
 			TableCanvas table = (TableCanvas)field;
 			ArrayList lines = new ArrayList();
 			v.add(new LazyNode(new ListNode("行", lines)));
 			
 			// One row node is made per entry in rowHeights, each given the matching row of cells,
 			// so cells must have at least as many rows.
 			for(int i = 0; i < table.rowHeights.length; i++){
 				TreeNode2 entry = new LineNode(owner, i, table.cells[i]);
 				lines.add(new LazyNode(entry));
 			} 			
 		}
		
		return v;
	}
}
