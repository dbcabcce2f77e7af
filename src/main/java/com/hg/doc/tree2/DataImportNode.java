/*
 * Groups the document's data into six sections (parameters, content, foreground, background,
 * metadata and constants), each wrapped in a LazyNode so its own children load only when first
 * expanded.
 */
package com.hg.doc.tree2;

import com.app.doc.DocBuilder;
import com.hg.util.HgException;

import java.util.ArrayList;

public class DataImportNode extends TreeNode2 {

	public DataImportNode(DocBuilder parent) {
		super(parent, "数据向导");
	}

	@Override
	public ArrayList listChildren() throws HgException {
		// Child order matters because callers address sections by index, as
		// NavigatorPanel.selectPath does with 1, 2 and 3.
		ArrayList nodes = new ArrayList();
		nodes.add(new LazyNode(new ParamsNode(owner)));
		nodes.add(new LazyNode(new ContentNode(owner)));
		nodes.add(new LazyNode(new ForegroundNode(owner)));
		nodes.add(new LazyNode(new BackgroundNode(owner)));
		nodes.add(new LazyNode(new MetadataNode(owner)));
		nodes.add(new LazyNode(new ConstNode()));
		return nodes;
	}

}
