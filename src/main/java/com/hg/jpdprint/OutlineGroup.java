package com.hg.jpdprint;

import java.util.ArrayList;

public class OutlineGroup extends BaseNode {

	/**
	 * The list is kept as given, not copied, so later changes to it show up in getChildren.
	 */
	public OutlineGroup( ArrayList  columns,  String title) {
		this.title = title;
		this.sections = columns;
	}

	/**
	 * Builds new wrapper nodes on every call, one per column, in list order.
	 */
	public ArrayList getChildren() {
		ArrayList result = new ArrayList();
		for (int i = 0; i < sections.size(); i++) {
			BookmarkNode node = new BookmarkNode(new GroupNode((Column) sections.get(i)));
			result.add(node);
		}
		return result;
	}
	
	public ArrayList  sections;

}
