/*
 * Navigator side panel: a search bar above a DocTree, and a vertical toolbar on the left holding
 * refresh, locate-current-item and element-type toggle buttons. selectPath and expandAndSelect
 * walk the tree by element names to select the node for a chain of canvas elements, forcing each
 * level to reload on the way. search steps through visible rows, expanding as it goes.
 * createElement turns prefixed text into a canvas element of the matching kind.
 */
package com.hg.doc.tree2;

import com.app.doc.BarcodeField;
import com.app.doc.Box;
import com.app.doc.Cell;
import com.app.doc.SheetModel;
import com.app.doc.CellPoint;
import com.app.doc.ClickableImageView;
import com.app.doc.DicView;
import com.app.doc.DocBuilder;
import com.app.doc.DocData;
import com.app.doc.DocData;
import com.app.doc.ExtraTextElement;
import com.app.doc.GridView;
import com.app.doc.HeaderElement;
import com.app.doc.Hidden;
import com.app.doc.HtmlDoc;
import com.app.doc.ImageNode;
import com.app.doc.OverflowToolBar;
import com.app.doc.ParagraphElement;
import com.app.doc.ParagraphView;
import com.app.doc.ParamItem;
import com.app.doc.ReportBase;
import com.app.doc.ResizableElement;
import com.app.doc.ShapeFrameView;
import com.app.doc.TableCanvas;
import com.app.doc.TableItemEditor;
import com.app.doc.TextAreaElement;
import com.app.doc.TextBoxElement;
import com.app.doc.TextUtil;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.hg.util.HgException;
import com.hg.util.Reflect;
import com.hg.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.tree.TreePath;

public class NavigatorPanel extends JPanel {

	private SearchField search;
	/**
	 * The tree itself, despite the name; it shares its name with the selectPath method.
	 */
	private DocTree selectPath;
	private JToggleButton[] typeButtons;
	/**
	 * Selects the tree node for a chain of elements, outermost first, under the root child at
	 * nodeGroupIndex. An empty list selects that section node itself. Otherwise each element is
	 * matched by name one level deeper than the last.
	 */
	public void selectPath(ArrayList selectedFields, int nodeGroupIndex) {
		ArrayList childIds = new ArrayList();
		LazyNode node = (LazyNode) selectPath.getModel().getRoot();
		childIds.add(node);
		LazyNode target = (LazyNode) node.getChildAt(nodeGroupIndex);
		if(selectedFields.size() == 0) {
			try {
				// reload rebuilds the children from the current document, and ensureLoaded then
				// marks the node loaded so a later expansion keeps this list; the same pair recurs
				// below.
				target.reload();
				target.ensureLoaded();
			} catch (Exception e) {
			}
			selectPath.setSelectionPath(new TreePath(target.getPath()));
			selectPath.scrollPathToVisible(selectPath.getSelectionPath());
			return;
		}
		// For sections 2 and 3 the name search starts one level deeper, at the section's first
		// child.
		if(nodeGroupIndex == 2 || nodeGroupIndex == 3){
			try {
				target.reload();
				target.ensureLoaded();
				target = (LazyNode) target.getChildAt(0);
			} catch (HgException e) {
			}
		}
		childIds.add(target);
		try {
			expandAndSelect(target, selectedFields, 0);
			selectPath.updateUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One recursive step: rebuild node's children, find the child whose label equals the name of
	 * selectedFields[index], then either descend toward the next element or select that child. If
	 * no child matches, nothing is selected and the walk stops without error.
	 */
	private void expandAndSelect(LazyNode node, ArrayList selectedFields, int index) throws HgException {
		node.reload();
		node.ensureLoaded();
		ResizableElement selected = (ResizableElement) selectedFields.get(index);
		String name = selected.getName();
		for (int i = 0; i < node.getChildCount(); i++) {
			LazyNode ci = (LazyNode) node.getChildAt(i);
			if (ci.toString().equals(name)) {
				index++;
				ci.reload();
				ci.ensureLoaded();
				if(index < selectedFields.size()){
					// The next element is looked for under the matched child's first child, not
					// under the matched child itself.
					LazyNode c = (LazyNode) ci.getChildAt(0);
					c.reload();
					c.ensureLoaded();
					// A table lists its rows last ("行"), one node per grid row, so a cell view is
					// reached through the row of its gridRow.
					if(selectedFields.get(index - 1) instanceof TableCanvas && selectedFields.get(index) instanceof ShapeFrameView) {
						c = (LazyNode) ci.getChildAt(ci.getChildCount() - 1);
						c.reload();
						c.ensureLoaded();
						c = (LazyNode) c.getChildAt(  ((Cell)((ShapeFrameView)selectedFields.get(index)).model).gridRow  );
						c.reload();
						c.ensureLoaded();
					}
					expandAndSelect(c, selectedFields, index);
				}
				else {
					// When the last element is a table with an active selection, the selection
					// goes down to the selected cell. It takes child 0, then the child at
					// selectionStart.y, then the child at selectionStart.x; selectionStart (x=1,
					// y=2) picks child 1 of child 2 of child 0.
					if(ci.getUserObject() instanceof FieldNode && ((FieldNode)ci.getUserObject()).field instanceof TableCanvas) {
						TableCanvas table = (TableCanvas) ((FieldNode)ci.getUserObject()).field;
						if(table.hasActiveSelection()) {
							LazyNode r = (LazyNode) ci.getChildAt(0);
							r.reload();
							r.ensureLoaded();
							LazyNode cll = (LazyNode) r.getChildAt( table.selectionStart.y );
							cll.reload();
							cll.ensureLoaded();
							ci = (LazyNode) cll.getChildAt( table.selectionStart.x );
						}
					}
					// expandPath opens the chosen node, which fires the will-expand listener and
					// loads it, and scrollPathToVisible brings it into view.
					selectPath.setSelectionPath(new TreePath(ci.getPath()));
					selectPath.expandPath(selectPath.getSelectionPath());
					selectPath.scrollPathToVisible(selectPath.getSelectionPath());
				}
				break;
			}
		}
	}
	
	public NavigatorPanel(DocBuilder owner) {
		selectPath = new DocTree(owner, this);
		setLayout(new BorderLayout());

		JToolBar bar = new JToolBar();
		bar.setLayout(new BorderLayout());
		bar.setRollover(true);
		bar.setFloatable(false);
		bar.add(new JLabel("查找:"), BorderLayout.WEST);
		search = new SearchField();
		search.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter on an empty field is ignored, while the button below calls search
				// directly, which warns about empty input.
				if(search.getText().length() > 0)
					search();
			}
		});
		bar.add(search, BorderLayout.CENTER);
		JButton btn = new JButton(Resource.getIcon("query"));
		btn.setToolTipText("查找");
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				search();
			}
		});
		bar.add(btn, BorderLayout.EAST);
		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(selectPath), BorderLayout.CENTER);

		// Each row is {button name, tooltip, icon key}. The name is what selectedType returns, and
		// every name except txt matches a prefix that createElement tests for.
		String[][] na = new String[][] {
			{"txt", "数值", "xval"},
			{"barcode", "条形码", "barcode"},
			{"stxt", "图形文本", "text"},
			{"input", "输入项", "textfield"},
			{"ml", "标记", "html"},
			{"ext", "扩展元件", "extele"},
			{"list", "列表", "table"},
			};
		
		OverflowToolBar toolBar = new OverflowToolBar("工具条", 1);
		toolBar.setFloatable(false);
		btn = new JButton(Resource.getIcon("refresh"));
		btn.setToolTipText("刷新节点");
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectPath.refresh();
			}
		});
		toolBar.add(btn);

		btn = new JButton(Resource.getIcon("inbox"));
		btn.setToolTipText("定位当前编辑项");
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A ResizableElement is shown through the document itself. For a grid, the cell
				// under the caret is wrapped with ResizableElement.createFor and looked up under
				// section 1. With no caret cell or any other focus, section 1 itself is selected.
				if(selectPath.document.getFocusedItem() instanceof ResizableElement)
					selectPath.document.showInTree((ResizableElement) selectPath.document.getFocusedItem());
				else if(selectPath.document.getFocusedItem() instanceof GridView){
					SheetModel dm = ((GridView)selectPath.document.getFocusedItem()).getModel();
					CellPoint cellA = dm.getCaret();
					Box cell = dm.cellAt(cellA.row, cellA.col);
					if(cell != null){
						ArrayList ls = new ArrayList();
						ls.add(ResizableElement.createFor(selectPath.document, cell));
						selectPath(ls, 1);
					}
					else
						selectPath(new ArrayList(), 1);
				}
				else
					selectPath(new ArrayList(), 1);
			}
		});
		toolBar.add(btn);
		Icons.addToolBarSeparator(toolBar);
		
		// The ButtonGroup makes the toggles exclusive, and the first starts selected.
		ButtonGroup group = new ButtonGroup();
		typeButtons = new JToggleButton[na.length];
		for(int i = 0; i < na.length; i++) {
			typeButtons[i] = new JToggleButton(Resource.getIcon(na[i][2]));
			typeButtons[i].setToolTipText(na[i][1]);
			typeButtons[i].setSelected(i == 0);
			typeButtons[i].setName(na[i][0]);
			group.add(typeButtons[i]);
			toolBar.add(typeButtons[i]);
		}
		add(toolBar, BorderLayout.WEST);
	}

	public String selectedType() {
		for(int i = 0; i < typeButtons.length; i++) {
			if(typeButtons[i].isSelected()) {
				return typeButtons[i].getName();
			}
		}
		// Fallback when no toggle is selected.
		return "txt";
	}
	
	/**
	 * Finds the next node after the selected row whose label contains the search text, ignoring
	 * case, and wraps to the top once. With row 5 selected it scans rows 6 onward and then rows 0
	 * through 5; with no selection it scans from row 0 in a single pass.
	 */
	protected void search() {
		if(search.getText().length() > 0) {
			String text = search.getText().toLowerCase();
			int start = 0;
			if(selectPath.getSelectionRows() != null && selectPath.getSelectionRows().length > 0)
				start = selectPath.getSelectionRows()[0] + 1;
			boolean found = false;
			boolean wrap = start == 0;
			for(int i = start; i < selectPath.getRowCount(); i++) {
				// Expanding each visited row loads it through the will-expand listener, and
				// getRowCount is read again on every pass, so newly shown children are searched
				// too and unopened branches are reached.
				selectPath.expandRow(i);
				if(pathText(selectPath.getPathForRow(i)).toLowerCase().indexOf(text) >= 0) {
					found = true;
					selectPath.setSelectionRow(i);
					selectPath.scrollRowToVisible(i);
					break;
				}
			}
			if(!found && !wrap) {
				// wrap search
				for(int i = 0; i <= selectPath.getSelectionRows()[0]; i++) {
					selectPath.expandRow(i);
					if(pathText(selectPath.getPathForRow(i)).toLowerCase().indexOf(text) >= 0) {
						found = true;
						selectPath.setSelectionRow(i);
						selectPath.scrollRowToVisible(i);
						break;
					}					
				}
			}
			if(!found) {
				JOptionPane.showMessageDialog(this, "未找到");
			}
		} else {
			JOptionPane.showMessageDialog(this, "请输入待查找字符串");
			search.requestFocus();
		}
	}

	/**
	 * The label is the user object's toString, the same text LazyNode.toString gives and
	 * expandAndSelect compares against element names.
	 */
	public String pathText(TreePath path) {
		return ((LazyNode) path.getLastPathComponent()).getUserObject().toString();
	}
	public boolean isNameType() {
		return selectedType().equals("name");
	}

	public boolean isInputType() {
		// Compares against the input toggle's button name.
		return selectedType().equals("input");
	}

	/**
	 * Builds a canvas element from text whose prefix picks the kind; the text after the prefix
	 * becomes that element's content. Prefixes are tested in order and the first match wins. Text
	 * with no known prefix becomes a plain ResizableElement holding the whole text.
	 */
	public ResizableElement createElement(DocBuilder parent, DocData model, String text) {
		if(text.startsWith("stxt:")) {
			ParagraphElement stxt = new ParagraphElement(model);
			stxt.width = 200;
			stxt.height = 100;
			stxt.color = Color.BLACK;
			stxt.background = null;
			stxt.text = text.substring("stxt:".length());
			ParagraphView r = new ParagraphView(parent, stxt);
			return r;
		} else if(text.startsWith("img:")) {
			ImageNode se = new ImageNode(model);
			se.width = 120;
			se.height = 120;
			se.sizeMode = "autosize";
			se.source = text.substring("img:".length());
			ClickableImageView r = new ClickableImageView(parent, se);
			return r;
		} else if(text.startsWith("dic:")) {
			ResizableElement r = new DicView(parent, model);
			r.setPlainText(text.substring("dic:".length()));
			return r;
		} else if(text.startsWith("barcode:")) {
			Hidden se = new Hidden(model);
			se.width = 120;
			se.height = 120;
			// QRCode when Reflect.isAvailable reports zxing, otherwise Code128.
			se.barcodeType = Reflect.isAvailable("zxing")?"QRCode":"Code128";
			se.barcodeValue = text.substring("barcode:".length());
			BarcodeField r = new BarcodeField(parent, se);
			return r;
		} else if(text.startsWith("input:")) {
			TextAreaElement se = new TextAreaElement(model);
			se.name = text.substring("input:".length());
			se.format = "0001";
			TextUtil r = new TextUtil(parent, se);
			return r;
		} else if(text.startsWith("pinput:")) {
			TextAreaElement se = new TextAreaElement(model);
			se.name = text.substring("pinput:".length());
			// Copies type, label, value and options from the first parameter whose key equals the
			// name; with no match those fields keep their defaults.
			for(int i = 0; i < model.defaults.size(); i++) { // use parameter properties
				ParamItem defaultValue = (ParamItem) model.defaults.get(i);
				if(defaultValue.key.equals(se.name)) {
					se.type = defaultValue.type;
					se.label = defaultValue.caption;
					se.value = defaultValue.title;
					se.option = defaultValue.options;
					break;
				}
			}
			TextUtil r = new TextUtil(parent, se);
			return r;
		} else if(text.startsWith("ml:")) {
			TextBoxElement se = new TextBoxElement(model);
			se.width = 120;
			se.height = 120;
			se.targetType = "content";
			se.html = text.substring("ml:".length());
			HtmlDoc r = new HtmlDoc(parent, se);
			return r;
		} else if(text.startsWith("ext:")) {
			HeaderElement se = new HeaderElement(model);
			se.width = 120;
			se.height = 120;
			HashMap attrs = new HashMap();
			attrs.put("xname", HeaderElement.defaultName);
			attrs.put("value", text.substring("ext:".length()));
			se.putAttributes(attrs);
			ExtraTextElement r = new ExtraTextElement(parent, se);
			return r;
		} else if(text.startsWith("list:")) {
			ReportBase se = new ReportBase(model);
			se.connName = "";
			se.rowSetName = "";
			String rowSetName = text.substring("list:".length());
			// A {%…%} payload is unwrapped and used as a raw expression, so list:{%rs%} gives from
			// rowset(rs); any other name is passed through StringUtil.quote first.
			if(rowSetName.startsWith("{%") && rowSetName.endsWith("%}"))
				rowSetName = rowSetName.substring(2, rowSetName.length() - 2);
			else
				rowSetName = StringUtil.quote(rowSetName);
			se.sql = new StringBuffer("from rowset(").append(rowSetName).append(")").toString();
			TableItemEditor r = new TableItemEditor(parent, se);
			return r;
		}
		
		ResizableElement r = new ResizableElement(parent, model);
		// Text containing :{% or the full-width ：{% after its first character gets double width,
		// room for a label plus an expression.
		if(text.indexOf(":{%") > 0 || text.indexOf("：{%") > 0)
			r.setSize(r.getWidth() * 2, r.getHeight());
		r.model.text = "";
		r.setPlainText(text);
		return r;
	}

}
