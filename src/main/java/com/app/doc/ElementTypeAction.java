/*
 * Opens the extended-property view for the panel's current object, choosing one of the frame's
 * component caches by the object's type.
 */
package com.app.doc;

import com.sollatec.swing.ActionBase;

import java.awt.event.ActionEvent;

/** 元素扩展属性回调，按当前元素类型分别处理 */
final class ElementTypeAction extends ActionBase {
	/**
	 * @param owner 当前实例。
	 * @param context 上下文对象。
	 */
	ElementTypeAction(DocPropertyPanel owner, Object context) {
		super(context);
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		// Branch order matters: the cross table, group and page-set objects are cast to
		// ResizableElement, so they must be tested before the last branch, which sends every other
		// resizable element to cache 0. Objects of no listed type are ignored.
		if (owner.currentObject instanceof CrossTableItem) {
			owner.frame.getCompCache(2).showFor((ResizableElement) owner.currentObject);
		} else if (owner.currentObject instanceof GroupNode) {
			owner.frame.getCompCache(1).showFor((ResizableElement) owner.currentObject);
		} else if (owner.currentObject instanceof PageSetNode) {
			owner.frame.getCompCache(3).showFor((ResizableElement) owner.currentObject);
		} else if (owner.currentObject instanceof ShapeFrameView) {
			owner.frame.getCompCache(4).showFor((ShapeFrameView) owner.currentObject);
		} else if (owner.currentObject instanceof ResizableElement) {
			owner.frame.getCompCache(0).showFor((ResizableElement) owner.currentObject);
		}
	}

	final DocPropertyPanel owner;
}
