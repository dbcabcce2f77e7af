/*
 * Leaf node for a session variable, labelled with its name; its formula is s( followed by the
 * quoted variable name and ).
 */
package com.hg.doc.tree2;

import com.app.doc.RowSetItem;
import com.hg.util.StringUtil;

/**
 * 会话变量
 */
public class VariableNode extends TreeNode2 {
	public RowSetItem variable;
	
	/**
	 * constructor
	 */
	public VariableNode(RowSetItem variable) {
		super();
		label = variable.name;
		this.variable = variable;
		leaf = true;
	}	
	
	public String getFormula() {
		return "s(" + StringUtil.quote(variable.name) + ")";
	}
}
