/*
 * Implements a format brush. Toggling the button on captures the focused item's shape, paragraph
 * and text style into copiedStyle. While the button stays on, applyStyle pushes those attributes
 * onto whatever item is focused. Capture reads a different source for each kind of item: table
 * cells, resizable elements, grid carets, text areas with a parsed font spec, or the caret run of
 * a flowing text item.
 */
package com.app.doc;

import com.sollatec.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JToggleButton;

public class FormatPainter {
	public Cursor brushCursor = Toolkit.getDefaultToolkit().createCustomCursor(Resource.getIcon("curbrush").getImage(), new Point(0, 10), "brush");
	public JToggleButton brushButton;
	public FormatStyle copiedStyle = new FormatStyle();
	/**
	 * One DocData instance is handed to every Box, Group and TextRun2 built here.
	 */
	private DocData attributeMap = new DocData();
	private DocBuilder editor;
	public FormatPainter(DocBuilder editor) {
		this.editor = editor;
		brushButton = new JToggleButton(Resource.getIcon("brush"));
		brushButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(((JToggleButton)event.getSource()).isSelected()) {
					captureStyle();
					FormatPainter.this.editor.setCursor(brushCursor);
				}
				else {
					FormatPainter.this.editor.setCursor(Cursor.getDefaultCursor());
				}
			}
		});
		brushButton.setToolTipText("格式刷");
	}
	public void captureStyle() {
		copiedStyle = readStyle();
	}
	public FormatStyle readStyle() {
		return buildStyle(true);
	}
	/**
	 * The shape comes from one of these sources: the table's selection-start cell or the whole
	 * table, a resizable element's model, or the grid's caret cell. The grid's cell is kept as the
	 * live Box rather than rebuilt. Other items get no shape.
	 */
	public FormatStyle buildStyle(boolean f) {
		FormatStyle style = new FormatStyle();
		DocCanvas item = editor.getFocusedItem();
		if(item instanceof TableCanvas) {
			TableCanvas b = (TableCanvas)item;
			if(b.hasActiveSelection()) {
				style.shape = new Box(attributeMap, b.cells[b.selectionStart.y][b.selectionStart.x].getInnerElement().toMap());
			}
			else {
				style.shape = new Box(attributeMap, b.model.toMap());
			}
		}
		else if(item instanceof ResizableElement) {
			style.shape = new Box(attributeMap, ((ResizableElement)item).model.toMap());
		}
		else if(item instanceof GridView) {
			GridView grid = (GridView)item;
			CellPoint sp = grid.getModel().getCaret();
			Box box = grid.getModel().cellAt(sp.row, sp.col);
			style.shape = box;
			if(box != null) {
				ArrayList par = box.getGroups();
				if(par.size() > 0) {
					Group p = (Group)par.get(0);
					style.paragraph = new Group(attributeMap, p.getAttributes());
					if(p.children.size() > 0) {
						if(p.children.get(0) instanceof TextRun2) {
							style.text = new TextRun2(attributeMap, ((TextRun2)p.children.get(0)).getAttributes());
						}
					}
				}
			}
		}
		else {
			style.shape = null;
		}
		// For tables, the paragraph and text style come from the selection-start cell even without
		// an active selection. They are taken from its first group, and from that group's first
		// child if it is a TextRun2.
		if(item instanceof TableCanvas) {
			Box b = ((TableCanvas)item).cells[((TableCanvas)item).selectionStart.y][((TableCanvas)item).selectionStart.x].getInnerElement();
			if(b.getGroups().size() > 0) {
				Group p = (Group)b.getGroups().get(0);
				style.paragraph = new Group(attributeMap, p.getAttributes());
				if(p.children.size() > 0 && p.children.get(0) instanceof TextRun2) {
					style.text = new TextRun2(attributeMap, ((TextRun2)p.children.get(0)).getAttributes());
				}
			}
		}
		else if(item instanceof GridView) {
			// paragraph and text styles of a grid were taken above
		}
		else if(item instanceof TextUtil) {
			TextAreaElement te = (TextAreaElement)((TextUtil)item).model;
			Map props = te.parseFont();
			style.paragraph = new Group(attributeMap);
			if(props.containsKey("align")) {
				style.paragraph.align = (String)props.get("align");
			}
			style.text = new TextRun2(attributeMap);
			if(props.containsKey("color")) {
				style.text.color = ColorUtil.parseColor((String)props.get("color"), null);
			}
			int fontStyle = 0;
			if(props.containsKey("bold")) {
				fontStyle |= 1;
			}
			if(props.containsKey("italic")) {
				fontStyle |= 2;
			}
			style.text.font = new Font(MapUtil.getString(props, "name"), fontStyle, MapUtil.getInt(props, "size", TextRun2.defaultFontSize));
		}
		else {
			// Any other item is read at the caret's row and item; when the caret item is not a
			// FlowItem, the text style is a default run.
			Row2 row = (Row2)item.rows.get(item.caret.line);
			style.paragraph = new Group(attributeMap, row.block.group.getAttributes());
			if(row.items.get(item.caret.item) instanceof FlowItem) {
				FlowItem fi = (FlowItem)row.items.get(item.caret.item);
				style.text = new TextRun2(attributeMap, fi.run.getAttributes());
			}
			else {
				style.text = new TextRun2(attributeMap);
			}
		}
		return style;
	}
	/**
	 * Does nothing unless the brush is toggled on, and repaints the document after applying.
	 */
	public void applyStyle() {
		if(brushButton.isSelected()) {
			applyStyleTo(editor.getFocusedItem());
			editor.refreshCurrentDocument();
		}
	}
	/**
	 * Every key is sent with a leading colon, the raw-attribute form that FlowItem.setProperty
	 * stores directly. The name key is never copied, and text is skipped so the target keeps its
	 * content. Shape keys listed in ElementFactory.filters are dropped first.
	 */
	private void applyStyleTo(DocCanvas item) {
		if(copiedStyle.paragraph != null) {
			HashMap map = copiedStyle.paragraph.getAttributes();
			for(String key : (Set<String>)map.keySet()) {
				if(!key.equals("name")) {
					item.setPropertyOnSelection(new StringBuffer(":").append(key).toString(), map.get(key));
				}
			}
		}
		if(copiedStyle.text != null) {
			HashMap map = copiedStyle.text.getAttributes();
			for(String key : (Set<String>)map.keySet()) {
				if(!key.equals("name") && !key.equals("text")) {
					item.applyPropertyAtCaret(new StringBuffer(":").append(key).toString(), map.get(key));
				}
			}
		}
		if(copiedStyle.shape != null) {
			HashMap map = copiedStyle.shape.toMap();
			for(int i = 0; i < ElementFactory.filters.length; i++) {
				map.remove(ElementFactory.filters[i]);
			}
			for(String key : (Set<String>)map.keySet()) {
				item.applyPropertyToSelection(new StringBuffer(":").append(key).toString(), map.get(key));
			}
		}
	}
}
