/*
 * Navigation node for a table cell. If the cell has SQL, it first lists a field list filled from a
 * one-row query run through a ShapeFrameView over the cell. It then always lists a property list
 * of attribute expressions for the cell, wrapped as a ResizableElement.
 */
package com.hg.doc.tree2;

import com.app.doc.Cell;
import com.app.doc.FileDialogs;
import com.app.doc.DocBuilder;
import com.app.doc.QueryConfig;
import com.app.doc.ShapeFrameView;
import com.app.doc.ResizableElement;
import com.sollatec.swing.ErrorHandler;
import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 表格对象
 */
public class TableNode extends TreeNode2 {
	public Cell table;
	

	public TableNode(DocBuilder owner, Cell table) {
		super(owner, table.name);
		this.table = table;
	}
	
	/**
	 * list child nodes
	 */
	public ArrayList listChildren() throws HgException {
		ArrayList v = new ArrayList();
		ArrayList fields = new ArrayList();
		
		// Cells with empty SQL get only the property list.
		if (table.sql.length() > 0) {
			try {
				// Added before the query runs, so the field list appears even when it ends up
				// empty.
				v.add(new LazyNode(new ListNode("字段", fields)));
				
				
				RowSet rs = null;
				SqlConnection session = QueryConfig.newSessionFor(table.context);
				// Static row limit shared with other queries; it is reset to 0 in the finally
				// block.
				QueryConfig.rowLimit = 1;
				try {
					rs = (new ShapeFrameView(owner, table)).query(session);
				}
				catch(Exception ex) {}
				finally {
					try {session.close();}catch(Exception ex) {}
					QueryConfig.rowLimit = 0;
				}
				
				// 若是XPath，在二级目录列出所有的名称
	            if (rs.size() > 0 && rs.fieldSize() == 1 && rs.fieldAt(0).name.equals("$XPATH")) {
	                String xpaths = (String) rs.getCellValue(0, 0);
	                ArrayList xfields = owner.dataPanel.listFields(xpaths);
	                
	                for(int i = 0; i < xfields.size(); i = i+1) {
	                	Field field = (Field)xfields.get(i);
	                	// A name starting with /@ drops both characters, and any other name drops
	                	// its first; for example, /@id shows id and /name shows name, while the
	                	// full name stays as the expression.
	                	if (field.name.startsWith("/@")) {
	                		fields.add(new LazyNode(new FunctionNode(owner, field.name.substring(2), table.name, field.name)));
	                	}
	                	else {                                
	                		fields.add(new LazyNode(new FunctionNode(owner, field.name.substring(1), table.name, field.name)));
	                	}
	                }
	            }
	            else {
	                // 循环每一个字段，并列出所提供字段支持的操作
	                for (int i = 0; i < rs.fieldSize(); i++) {                   
	                	Field field = rs.fieldAt(i);
	                    fields.add(new LazyNode(new FunctionNode(owner, field.name, table.name, field.name)));
	                }
	            }
			}
			catch(Exception ex) {
		    	// Errors while listing fields are shown to the user; the property list below is
		    	// still built.
		    	ErrorHandler.showError(ex);
		    }
		}
		
		
		// list all attributes of element 
		ArrayList props = new ArrayList();	
		// Properties are read through a ResizableElement built over the cell, and unlike FieldNode
		// they are listed after the fields.
		ArrayList attrs = owner.propertyPanel.getPropertyRows(new ResizableElement(owner, table));
		for(int i = 0; i < attrs.size(); i = i+1) {
			String[] prop = (String[])attrs.get(i);
			
			TreeNode2 entry = new TextRun2(prop[1], FileDialogs.buildAttrExpr(owner, table.name, prop[0], true));
			props.add(new LazyNode(entry));	
		}
		v.add(new LazyNode(new ListNode("属性", props)));
		
		return v;
	}
}
