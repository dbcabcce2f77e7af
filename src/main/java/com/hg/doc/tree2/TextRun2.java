package com.hg.doc.tree2;

/**
 * 表达式节点: a leaf whose label is shown and whose formula is dragged into the document.
 */
public class TextRun2 extends TreeNode2 {
	private String formula;

	public TextRun2(String label, String formula) {
		super(label);
		this.formula = formula;
		// Set after super(label), so this node reports as a leaf whatever the superclass set.
		leaf = true;
	}

	public String getFormula() {
		return formula;
	}
}
