/*
 * Leaf node for one document option, labelled with its display name; its formula is the property
 * expression for the option key, while drags in input mode use the raw key.
 */
package com.hg.doc.tree2;

import com.app.doc.FileDialogs;
import com.app.doc.DocBuilder;
import com.app.doc.ParamItem;

/**
 * 文档的可选项节点
 */

public class OptionNode extends TreeNode2 {
	public ParamItem option;

	
	/**
	 * constructor
	 */
	public OptionNode(DocBuilder owner,  ParamItem option) {
		super(owner, option.getDisplayName());
		this.option = option;
		leaf = true;
	}			
	
	/**
	 * propExpr(owner, option.key)
	 */
	public String getFormula() {
		String key = option.key;
		return FileDialogs.propExpr(owner, key);
	}
}
