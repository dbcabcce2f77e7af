/*
 * Callback that receives the search panel's tree and value text.
 */
package com.hg.swing.xml;

public interface XmlSelectionHandler{
	/** 将XML树的选择结果转换为内容 */
	public void handleSelection(XmlTree tree,String text);
}
