/*
 * Provides the right-click menu and the edit toolbar for a DocBuilder's focused document canvas.
 * getActions builds a map of named ToolbarAction objects on its first call and caches it, so the
 * popup built by createMenuItems and the bar built by createToolBar share the same action
 * instances. Most actions find their target in the same way: they use the focused canvas when it
 * has an active selection, or else its parent canvas when the focused item is a ResizableElement
 * inside a DocCanvas. Grouping stores a selection as XML in an SvgElement shown by an SvgView, and
 * ungrouping parses that XML back into elements. The remaining commands box up or unbox text and
 * reset formatting to the defaults of freshly built model objects.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FormField;
import com.sollatec.swing.Resource;
import com.sollatec.swing.ToolbarAction;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.dom4j.DocumentHelper;

public class PopupItemBuilder extends JPopupMenu
{
	/**
	 * The builder whose focused item, current view and panels every action and helper reads when
	 * it runs.
	 */
	DocBuilder editor;
	public PopupItemBuilder(DocBuilder owner)
	{
		editor = owner;
		// The constructor fills the popup with the list from createMenuItems, in that list's
		// order.
		ArrayList sb = createMenuItems();
		for (int i = 0; i < sb.size(); i++)
		{
			add((JMenuItem) sb.get(i));
		}
	}

	/**
	 * Picks the canvas for the copy actions in three steps: the focused canvas when it has an
	 * active selection, then the parent canvas of a focused ResizableElement. Otherwise it selects
	 * something before returning the focused canvas, so a copy with no selection acts on the item
	 * at the caret instead of on nothing.
	 */
	final DocCanvas getTargetItem()
	{
		if (editor.getFocusedItem().hasActiveSelection())
			return editor.getFocusedItem();
		if ((editor.getFocusedItem() instanceof ResizableElement) && ((editor.getFocusedItem().getParent()) instanceof DocCanvas))
			return (DocCanvas)editor.getFocusedItem().getParent();
		else
		{
			// nothing selected: select the current item first
			DocCanvas dw = editor.getFocusedItem();
			// A flowing item gets the fragments at the caret collected; any other current item is
			// marked as selected.
			if (dw.getCurrentItem() instanceof FlowItem)
				dw.collectFragmentsAtCaret(true);
			else
				((ResizableElement) dw.getCurrentItem()).selected = true;
			return dw;
		}
	}
	/**
	 * Null until the first getActions call, and reused after that, so every menu item and toolbar
	 * button is bound to one instance per key.
	 */
	private HashMap actions;

	public HashMap getActions()
	{
		if (actions == null)
		{
			actions = new HashMap();

			actions.put("cut", new ToolbarAction("剪切", Resource.getIcon("cut")) {
				public void actionPerformed(ActionEvent ae)
				{
					// Unlike the copy actions, cut selects nothing itself: with no selection and
					// no parent canvas to act on, it does nothing.
					if (editor.getFocusedItem().hasActiveSelection())
						editor.getFocusedItem().cut();
					else if ((editor.getFocusedItem() instanceof ResizableElement) && ((editor.getFocusedItem().getParent()) instanceof DocCanvas))
						((DocCanvas)editor.getFocusedItem().getParent()).cut();
				}
			});
			actions.put("copy", new ToolbarAction("复制", Resource.getIcon("copy"))
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Because this goes through getTargetItem, copy with nothing selected first
					// selects the current item and then copies it.
					getTargetItem().copyToClipboard();
				}
			});

			actions.put("copyXml", new ToolbarAction("XDOC文本", Resource.getIcon("xml")) {

				public void actionPerformed(ActionEvent ae)
				{
					// The copy-as actions differ only in the format key passed to copyAs: "xml",
					// "xdoc", "svg", "txt", "img" or "imguri".
					getTargetItem().copyAs("xml");
				}
			});
			actions.put("copyXmlFile", new ToolbarAction("分享.xdoc", Resource.getIcon("xdoc")) {

				public void actionPerformed(ActionEvent ae)
				{
					getTargetItem().copyAs("xdoc");
				}
			});

			actions.put("copySvg", new ToolbarAction("SVG文本", Resource.getIcon("svg")) {
				public void actionPerformed(ActionEvent ae)
				{
					getTargetItem().copyAs("svg");
				}
			});
			actions.put("copyTxt", new ToolbarAction("纯文本", Resource.getIcon("txt")) {
				public void actionPerformed(ActionEvent ae)
				{
					getTargetItem().copyAs("txt");
				}
			});

			actions.put("copyImg", new ToolbarAction("图片", Resource.getIcon("img")) {
				public void actionPerformed(ActionEvent ae)
				{
					getTargetItem().copyAs("img");
				}
			});

			actions.put("copyImgUri", new ToolbarAction("图片(URI)", Resource.getIcon("img")) {
				public void actionPerformed(ActionEvent ae)
				{
					getTargetItem().copyAs("imguri");
				}
			});

			actions.put("paste", new ToolbarAction("粘贴", Resource.getIcon("paste")) {
				public void actionPerformed(ActionEvent ae)
				{
					// Paste always goes to the focused canvas, with no parent fallback.
					editor.getFocusedItem().paste();
				}
			});
			actions.put("delete", new ToolbarAction("删除", Resource.getIcon("delete")) {
				public void actionPerformed(ActionEvent ae)
				{
					if (editor.getFocusedItem().hasActiveSelection())
						editor.getFocusedItem().deleteSelectionAndRemove();
					else if ((editor.getFocusedItem() instanceof ResizableElement) && ((editor.getFocusedItem().getParent()) instanceof DocCanvas))
					{
						// For a focused element inside a parent canvas, the parent deletes its
						// selection, and focus then moves to that parent.
						DocCanvas dw = (DocCanvas)editor.getFocusedItem().getParent();
						dw.deleteSelectionAndRemove();
						editor.setFocusedItem(dw);
					}
				}
			});
			actions.put("search", new ToolbarAction("查找替换", Resource.getIcon("query")) {
				public void actionPerformed(ActionEvent ae)
				{
					editor.getDataSourceHolder().loadSelection();
				}
			});
			actions.put("selectAll", new ToolbarAction("全选", Resource.getIcon("selectall")) {

				public void actionPerformed(ActionEvent ae)
				{

					editor.getFocusedItem().selectAll();
				}
			});
			actions.put("undo", new ToolbarAction("撤销", Resource.getIcon("undo")) {

				public void actionPerformed(ActionEvent ae)
				{
					// Undo and redo use the current view's dragger, not the focused item, so they
					// work whatever is focused.
					editor.getCurrentView().dragger.undo();
				}
			});
			actions.put("redo", new ToolbarAction("重做", Resource.getIcon("redo")) {

				public void actionPerformed(ActionEvent ae)
				{
					editor.getCurrentView().dragger.redo();
				}
			});
			actions.put("inout", new ToolbarAction("浮动/嵌入转换", Resource.getIcon("inout")) {

				public void actionPerformed(ActionEvent ae)
				{
					// A TableCanvas with a selection skips the first branch and falls through to
					// the parent-canvas check.
					if (editor.getFocusedItem().hasActiveSelection() && !(editor.getFocusedItem() instanceof TableCanvas))
						editor.getFocusedItem().toggleFloating();
					else if ((editor.getFocusedItem() instanceof ResizableElement) && ((editor.getFocusedItem().getParent()) instanceof DocCanvas))
						((DocCanvas)((DocCanvas)editor.getFocusedItem().getParent())).toggleFloating();
				}
			});
			actions.put("edit", new ToolbarAction("编辑文本", Resource.getIcon("edit")) {

				public void actionPerformed(ActionEvent ae)
				{
					// If keyboard focus is on a Swing text component, that component is edited in
					// place of the canvas.
					Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					if (c instanceof JTextComponent)
						editor.getComponentLib().openEditor(new FormField("", "", (JTextComponent)c));
					else
					{
						DocCanvas dwv = editor.getFocusedItem();
						if (dwv instanceof TableCanvas)
						{
							((TableCanvas)dwv).startEditingSelected();
							// The focused item is read again after startEditingSelected, so the
							// editor opens on whatever holds focus once cell editing has started.
							dwv = editor.getFocusedItem();
						}
						editor.getComponentLib().openEditor(new FormField("", "", dwv));
					}
				}
			});
			actions.put("group", new ToolbarAction("组合", Resource.getIcon("g")) {

				public void actionPerformed(ActionEvent ae)
				{
					groupShapes();
				}
			});
			actions.put("ungroup", new ToolbarAction("取消组合", Resource.getIcon("ug")) {

				public void actionPerformed(ActionEvent ae)
				{
					ungroupShapes();
				}
			});
			actions.put("inbox", new ToolbarAction("入框", Resource.getIcon("inbox")) {

				public void actionPerformed(ActionEvent ae)
				{
					addInboxText();
				}
			});
			actions.put("outbox", new ToolbarAction("出框", Resource.getIcon("outbox")) {

				public void actionPerformed(ActionEvent ae)
				{
					moveOutOfBox();
				}
			});
			actions.put("brush", new ToolbarAction("格式刷", Resource.getIcon("brush")) {
				public void actionPerformed(ActionEvent ae)
				{
					// Clicking the select tool's own brush button keeps this action and the
					// toolbar's brush button on one shared state.
					editor.selectTool.brushButton.doClick();
				}
			});
		}
		return actions;
	}

	/**
	 * Has three outcomes. An embedded canvas gets a group element inserted through dataBinder. A
	 * canvas with a non-empty selection has that selection wrapped into one SvgView. A single
	 * floating element is wrapped on its own.
	 */
	final void groupShapes()
	{

		DocCanvas focused = editor.getFocusedItem();
		if (!focused.isEmbedded())
		{
			Rectangle bds = focused.getSelectionBounds();
			if (bds.width > 0)
			{
				ResizableElement box = focused.extractSelection(false, true);
				int pgap = editor.getPageHeightPx();
				// Pads the group's bounds by the page-height value on every side. For example,
				// bounds of (100, 50, 200, 80) with a padding of 10 become (90, 40, 220, 100), and
				// the extracted box is then sized 221 by 101 at the origin.
				bds.setBounds(bds.x - pgap, bds.y - pgap, bds.width + pgap * 2, bds.height + pgap * 2);
				box.setBounds(0, 0, bds.width + 1, bds.height + 1);
				SvgElement svgItem = new SvgElement(focused.getDefaultDocument());
				// With refName cleared, xml carries the grouped XML, which is the form
				// ungroupShapes checks with startsWith("<").
				svgItem.refName = null;
				svgItem.xml = DocXml.toElement(box.syncModel()).asXML();
				SvgView shapeItem = new SvgView(editor, svgItem);
				shapeItem.setBounds(bds);
				// The selected items are removed only after the new shape exists, and the shape
				// takes their place as one floating item.
				focused.removeSelectedItems();
				focused.addFloatingItem(shapeItem);
				shapeItem.selected = true;
				shapeItem.requestFocus();
				editor.refreshCurrentDocument();
			}
			else if (focused instanceof ResizableElement)
			{
				DocCanvas dw = (DocCanvas)focused.getParent();
				// Table cells, and page-layout items that are not among the floating items, are
				// left ungrouped.
				if (dw instanceof TableCanvas || (dw instanceof PageLayoutView && !dw.floatingItemsRoot.contains(focused)))
					return;
				SvgElement svgItem = new SvgElement(focused.getDefaultDocument());

				svgItem.xml = DocXml.toElement(((ResizableElement)focused).syncModel()).asXML();
				SvgView shapeItem = new SvgView(editor, svgItem);
				shapeItem.setBounds(((ResizableElement)focused).getBounds());
				dw.removeFloatingItem((ResizableElement)focused);
				dw.addFloatingItem(shapeItem);
				shapeItem.selected = true;
				dw.requestFocus();
				editor.refreshCurrentDocument();
			}
			else
				ErrorHandler.showMessageAt(editor, "请选择图形");
		}
		else
			editor.dataBinder.insertElement("组合图形");
	}

	/**
	 * Only an SvgView whose xml holds XML can be split; any other xml does
	 * nothing. A "__blank" Box is spread back into its children, any other Box is restored as one
	 * element, and nodes that are not a Box leave the shape in place.
	 */
	final void ungroupShapes()
	{
		DocCanvas focused = (DocCanvas)editor.getFocusedItem();
		if (!focused.isEmbedded())
		{
			if (focused instanceof SvgView)
			{
				// The group's stored source, written by groupShapes as the XML of a box model.
				String source = ((SvgElement)((SvgView)focused).model).xml;
				// only sources stored as XML can be split up again
				if (source.startsWith("<"))
				{
					try
					{
						// Parsing failures and element-creation errors go to the catch below and
						// are shown as an error.
						ContainerNode node = DocXml.createElement(focused.getDefaultDocument(), DocumentHelper.parseText(source).getRootElement());
						DocCanvas dw = (DocCanvas)focused.getParent();
						if (node instanceof Box)
						{
							if (node.name.equals("__blank"))
							{
								ArrayList tc = ((Box)node).getItems();
								for (int i = 0; i < tc.size(); i++)
								{
									// Child positions are relative to the group, so they are
									// shifted by the group's location. A child at (10, 10) in a
									// group at (90, 40) lands at (100, 50).
									ResizableElement tt = ResizableElement.createFor(editor, ((ItemData)tc.get(i)));
									tt.setBounds(focused.getLocation().x + tt.getLocation().x, focused.getLocation().y + tt.getLocation().y, tt.getWidth(), tt.getHeight());
									tt.selected = true;
									dw.addFloatingItem(tt);
								}
								// If the group shape itself holds editable content, that content
								// is kept as a separate box with the same attributes and children.
								if (focused.hasEditableContent())
								{
									Box td = (Box)((SvgView)focused).syncModel();
									Box stem = new Box(td.context, td.getAttributes());
									stem.children.addAll(td.children);
									dw.addFloatingItem(new ResizableElement(editor, stem));
								}
							}
							else
							{
								ResizableElement tt = ResizableElement.createFor(editor, ((ItemData)node));
								tt.setLocation(((ResizableElement)focused).getLocation());
								dw.addFloatingItem(tt);
								if (focused.hasEditableContent())
								{
									Box td = (Box)((SvgView)focused).syncModel();
									Box stem = new Box(td.context, td.getAttributes());
									stem.children.addAll(td.children);
									dw.addFloatingItem(new ResizableElement(editor, stem));
								}
							}
							// The group shape is removed only after its replacements are added to
							// the same parent.
							dw.removeFloatingItem((ResizableElement)focused);
							dw.requestFocus();
							editor.refreshCurrentDocument();
						}
					}
					catch (Exception e)
					{
						ErrorHandler.showErrorIn(editor, e);
					}
				}
			}
			else
				ErrorHandler.showMessageAt(editor, "请选择组合图形");
		}   else
				editor.dataBinder.insertElement("方框");
	}

	/**
	 * List order fixes the popup order. The copy-as submenu items have no accelerators, while
	 * Delete uses the plain Delete key with no modifier.
	 */
	public ArrayList createMenuItems()
	{
		ArrayList items = new ArrayList();
		HashMap aMap = getActions();
		JMenuItem jitem = new JMenuItem((ToolbarAction)aMap.get("inout"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
		items.add(jitem);
		jitem = new JMenuItem((ToolbarAction)aMap.get("cut"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		items.add(jitem);

		jitem = new JMenuItem((ToolbarAction)aMap.get("copy"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		items.add(jitem);

		JMenu mu2 = new JMenu("复制为");
		mu2.setIcon(Resource.getIcon("copy"));

		mu2.add(new JMenuItem((ToolbarAction)aMap.get("copyXml")));
		mu2.add(new JMenuItem((ToolbarAction)aMap.get("copyXmlFile")));
		mu2.add(new JMenuItem((ToolbarAction)aMap.get("copySvg")));
		mu2.add(new JMenuItem((ToolbarAction)aMap.get("copyTxt")));
		mu2.add(new JMenuItem((ToolbarAction)aMap.get("copyImg")));
		mu2.add(new JMenuItem((ToolbarAction)aMap.get("copyImgUri")));
		items.add(mu2);

		jitem = new JMenuItem((ToolbarAction)aMap.get("paste"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
		items.add(jitem);
		jitem = new JMenuItem((ToolbarAction)aMap.get("delete"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		items.add(jitem);

		jitem = new JMenuItem((ToolbarAction)aMap.get("selectAll"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
		items.add(jitem);
		jitem = new JMenuItem((ToolbarAction)aMap.get("edit"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
		items.add(jitem);

		jitem = new JMenuItem((ToolbarAction)aMap.get("group"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK));
		items.add(jitem);

		jitem = new JMenuItem((ToolbarAction)aMap.get("ungroup"));
		// Ungroup and move-out share their keys with group and box-in, told apart only by Shift.
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK + InputEvent.SHIFT_DOWN_MASK));
		items.add(jitem);

		jitem = new JMenuItem((ToolbarAction)aMap.get("inbox"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
		items.add(jitem);

		jitem = new JMenuItem((ToolbarAction)aMap.get("outbox"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK + InputEvent.SHIFT_DOWN_MASK));
		items.add(jitem);

		jitem = new JMenuItem((ToolbarAction)aMap.get("search"));
		jitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
		items.add(jitem);
		return items;

	}

	public JToolBar createToolBar()
	{
		JToolBar tool = new JToolBar("编辑");
		tool.setRollover(true);
		JButton btn;
		HashMap aMap = getActions();
		// Toolbar button order follows this array, followed by the brush, search and clear-format
		// buttons.
		String[] arr =
			{
				"undo", "redo", "cut", "copy", "paste", "delete", "selectAll", "inout"
		};
		for (int i = 0; i < arr.length; i++)
		{
			tool.add((ToolbarAction)aMap.get(arr[i]));
		}
		// A Swing component has only one parent, so adding the select tool's brush button here
		// moves it into this bar.
		tool.add(editor.selectTool.brushButton);
		tool.add((ToolbarAction)aMap.get("search"));
		btn = new JButton(Resource.getIcon("clear"));
		btn.setToolTipText("清除格式");
		btn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				clearFormat();
			}
		});
		tool.add(btn);
		return tool;
	}

	/**
	 * Resets formatting in three passes, each sending attribute keys prefixed with ":": box
	 * defaults go to the selection, text-run defaults go to the caret, and group defaults go to
	 * the selection.
	 */
	private void clearFormat()
	{
		// Defaults come from a new Box. Name, geometry and table-position keys are removed so that
		// clearing keeps the item's identity, place, size and cell span.
		HashMap attribs = new Box(null).getAttributes();
		attribs.remove("name");
		attribs.remove("left");
		attribs.remove("top");
		attribs.remove("width");
		attribs.remove("height");
		attribs.remove("row");
		attribs.remove("col");
		attribs.remove("rowSpan");
		attribs.remove("colSpan");

		Iterator attribItr = attribs.keySet().iterator();

		DocCanvas focus = editor.getFocusedItem();
		// Image, link, HTML, chart and barcode items get an empty color value, while shapes,
		// boxes, polygons, paths and paragraphs get a "line" value of "0000".
		if (focus instanceof ClickableImageView
			|| focus instanceof LinkItem
			|| focus instanceof HtmlDoc
			|| focus instanceof ChartItem
			|| focus instanceof BarcodeField)
		{
			attribs.put("color", "");
		}
		else if (focus instanceof ShapeItem
				 || focus instanceof BoxView
				 || focus instanceof PolygonShape
				 || focus instanceof PathItemEditor
				 || focus instanceof ParagraphView)
		{
			attribs.put("line", "0000");
		}
		while (attribItr.hasNext())
		{
			String key = (String) attribItr.next();
			focus.applyPropertyToSelection(":" + key, attribs.get(key));
		}

		TextRun2 tun = new TextRun2(null);
		FlowItem blockItem = new FlowItem(null, tun);

		// The top bar's current style is loaded into a fresh run, and that run's attributes, minus
		// name and text, become the caret style.
		editor.topBar.loadStyle(blockItem);
		attribs = tun.getAttributes();
		attribs.remove("name");
		attribs.remove("TEXT");
		Iterator itr = attribs.keySet().iterator();
		while (itr.hasNext())
		{
			String key = (String) itr.next();
			focus.applyPropertyAtCaret(":" + key, attribs.get(key));
		}

		Group group = new Group(null);
		// The group defaults are whatever the top-bar handler writes into an empty Group.
		editor.topBarHandler.writeTo(new ItemBlock(editor, group));
		attribs = group.getAttributes();
		attribs.remove("name");

		itr = attribs.keySet().iterator();
		while (itr.hasNext())
		{
			String key = (String) itr.next();
			focus.setPropertyOnSelection(":" + key, attribs.get(key));
		}
		editor.refreshCurrentDocument();

		// The item that was focused on entry is focused and refreshed again after the whole
		// document refresh.
		editor.setFocusedItemAndRefresh(focus, true);
	}


	public ResizableElement addInboxText()
	{

		DocCanvas dw = editor.getFocusedItem();
		// Without a selection the fragments at the caret are selected first, and the method
		// returns null if the selection is still empty afterwards.
		if(!dw.selection.isRangeNonEmpty())
			dw.collectFragmentsAtCaret(true);
		
		if (!dw.selection.isRangeNonEmpty())
		{
			return null;
		}
		else
		{
			// The selection is cut out into a new box element, whose floating blocks get zero
			// padding so the box fits the text tightly.
			ResizableElement docbox = dw.extractSelection(dw.getDefaultDocument(), true, false);
			docbox.syncModel();
			for (int i = 0; i < docbox.floatingItems.size(); i++)
				((ItemBlock)docbox.floatingItems.get(i)).style.padding = 0;
			docbox.model.name = "";
			docbox.model.sizeMode = "autosize";
			// The size is first fitted to the content. If the height then exceeds the row width,
			// the height is capped at that width and only the other side is refitted. For example,
			// an autosized height of 500 with a row width of 400 is recomputed with the height
			// fixed at 400.
			docbox.model.adjustSize();
			if (docbox.model.height > dw.getRowWidth())
			{
				docbox.model.sizeMode = "autoheight";
				docbox.model.height = dw.getRowWidth();
				docbox.model.adjustSize();
			}
			// After applyBounds, the box keeps the computed size in normal mode.
			docbox.model.sizeMode = "normal";
			docbox.applyBounds();
			// The screen point of the selection start is taken before the text is deleted, because
			// deleting shifts positions. The caret is then set back from that point, and the box
			// is inserted there.
			Point p = dw.caretLocation(dw.selection.start);
			dw.deleteSelectedText();
			dw.caret = dw.positionAtPoint(p);
			dw.insertItemAtCaret(docbox);
			docbox.requestFocus();
			// The new box is focused and loaded into the bottom panel before it is returned.
			editor.bottomPanel.load(docbox);
			return docbox;
		}
	}


	/**
	 * Works only on an embedded ResizableElement. It selects the element in its row, deletes it
	 * from the flow, and adds it back at the same point through addItemAtCaret.
	 */
	public void moveOutOfBox()
	{
		DocCanvas item = editor.getFocusedItem();
		if (!(item instanceof ResizableElement) || !((ResizableElement)item).isEmbedded())
		{
			return;
		}
		else
		{

			DocCanvas dw = (DocCanvas)item.getParent();
			dw.selectItemInRow(item);
			// As in addInboxText, the point is captured before deletion, so the caret can be
			// placed again from screen coordinates.
			Point p = dw.getCursorPoint();
			dw.deleteSelectedText();
			dw.caret = dw.positionAtPoint(p);
			dw.addItemAtCaret((ResizableElement)item, p);
			if (item instanceof ParagraphView)
			{
				Box doc = new Box(item.getDefaultDocument());
				Group node = new Group(doc.context);
				// A text element also brings back its text, as a run in a Group inside a new
				// Box.
				node.children.add(new TextRun2(doc.context, ((ResizableElement)item).model.text));
				doc.children.add(node);
				dw.addItemAtCaret(new ResizableElement(item.app, doc), p);
			}
			else if (item instanceof BarcodeField)
			{
				// A barcode field leaves its barcode value behind as plain text at the caret.
				dw.insertText(((Hidden)((BarcodeField)item).model).barcodeValue);
			}
		}
	}
}
