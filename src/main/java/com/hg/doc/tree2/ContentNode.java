/*
 * Content root of the navigation tree; its children depend on the kind of view open in the owning
 * builder. A slide view gives one node for its canvas editor. An editor view gives one node for
 * the cell at the caret, if there is one. Any other view lists its floating elements, first the
 * root ones and then those held inside item blocks.
 */
package com.hg.doc.tree2;

import com.app.doc.Box;
import com.app.doc.CellPoint;
import com.app.doc.SheetModel;
import com.app.doc.DocBuilder;
import com.app.doc.EditorView;
import com.app.doc.ItemBlock;
import com.app.doc.PageLayoutView;
import com.app.doc.ResizableElement;
import com.app.doc.SlideDocumentView;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 内容根节点
 */
public class ContentNode extends TreeNode2 {	
	
	public ContentNode(DocBuilder owner) {
		super(owner, "内容");
	}
	
	public ArrayList listChildren() throws HgException {
		ArrayList v = new ArrayList();
				
		PageLayoutView view = owner.getCurrentView();		
		if (view instanceof SlideDocumentView) {
			SlideDocumentView slide = (SlideDocumentView)view;
			TreeNode2 entry = new FieldNode(owner, slide.canvas.editor);
			v.add(new LazyNode(entry));
		}		
		else {
			if (view instanceof EditorView) {
				SheetModel doc = ((EditorView)view).getCurrentPage().getModel();
				CellPoint anchor = doc.getCaret();
				// If no cell is found at the caret position, no child is added and the list stays
				// empty.
				Box cell = doc.cellAt(anchor.row, anchor.col);
				if (cell != null) {
					TreeNode2 entry = new FieldNode(owner, ResizableElement.createFor(owner, cell));
					v.add(new LazyNode(entry));
				}
			}
			else {
				for(int i = 0; i < view.floatingItemsRoot.size(); i = i+1) {
					ResizableElement field = (ResizableElement)view.floatingItemsRoot.get(i);
					
					TreeNode2 entry = new FieldNode(owner, field);
					v.add(new LazyNode(entry));						
				}
				
				// Item blocks can hold objects that are not elements, so only ResizableElement
				// items become nodes.
				for(int i = 0; i < view.floatingItems.size(); i = i + 1) {
					ItemBlock block = (ItemBlock)view.floatingItems.get(i);
					for(int j = 0; j < block.items.size(); j = j+1) {
						Object item = block.items.get(j);				
						if (item instanceof ResizableElement) {
							ResizableElement field = (ResizableElement)item;
							
							TreeNode2 entry = new FieldNode(owner, field);
							v.add(new LazyNode(entry));				
						}
					}
				}
			}
		}
		
		return v;
	}
	
}
