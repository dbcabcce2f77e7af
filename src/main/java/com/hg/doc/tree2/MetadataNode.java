/*
 * Metadata node listing one template expression per metadata key, paired by index with the labels
 * array, followed by a thumbnail entry.
 */
package com.hg.doc.tree2;

import com.app.doc.DocBuilder;
import com.app.doc.ElementFactory;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 元数据
 */
public class MetadataNode extends TreeNode2 {
	
	public MetadataNode(DocBuilder owner) {
		super(owner, "元数据");
	}
	
	/**
	 * list child node
	 */
	public ArrayList listChildren() throws HgException {
		ArrayList v = new ArrayList();
		
		for(int i = 0; i < ElementFactory.METADATA_KEYS.length; i = i+1) {
			// For key k the expression is {%$m.k%}; the labels array must be at least as long as
			// the keys array.
			TreeNode2 entry = new TextRun2(ElementFactory.METADATA_LABELS[i], "{%$m."+ElementFactory.METADATA_KEYS[i]+"%}");
			v.add(new LazyNode(entry));
		}
		
		TreeNode2 entry = new TextRun2("缩略图", "{%$m.thumb%}");
		v.add(new LazyNode(entry));
		
		return v;
	}
}
