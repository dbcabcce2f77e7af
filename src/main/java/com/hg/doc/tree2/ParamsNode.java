/*
 * Lists the current view's default-document parameters as OptionNode children, one per ParamItem
 * and in list order. Every call builds fresh nodes.
 */
package com.hg.doc.tree2;

import com.app.doc.DocBuilder;
import com.app.doc.ParamItem;
import com.hg.util.HgException;

import java.util.ArrayList;

public class ParamsNode extends TreeNode2 {
	
	public ParamsNode(DocBuilder parent) {
		super(parent, "参数");
	}

	@Override
	public ArrayList listChildren() throws HgException {
		ArrayList subNodes = new ArrayList();
		ArrayList defaults = owner.getCurrentView().getDefaultDocument().defaults;
		for(int i = 0; i < defaults.size(); i++) {
			ParamItem def = (ParamItem) defaults.get(i);
			subNodes.add(new LazyNode(new OptionNode(owner, def)));
		}
		// Documents whose name starts with [子文档]: also get four built-in entries, _txt, _xdoc,
		// _width and _height, placed after the declared parameters.
		if(owner.getCurrentView().getDefaultDocument().name.startsWith("[子文档]:")) {
			subNodes.add(new LazyNode(new OptionNode(owner, new ParamItem("_txt", "", "文本"))));
			subNodes.add(new LazyNode(new OptionNode(owner, new ParamItem("_xdoc", "", "XDOC"))));
			subNodes.add(new LazyNode(new OptionNode(owner, new ParamItem("_width", "", "宽度"))));
			subNodes.add(new LazyNode(new OptionNode(owner, new ParamItem("_height", "", "高度"))));
		}
		return subNodes;
	}
	
}
