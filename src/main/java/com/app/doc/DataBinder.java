/*
 * Vertical helper toolbar for the document editor. Its buttons open a popup of element types that
 * inserts or converts the focused element, edit conditions, pick row colours, centre the
 * selection, type special characters, save the selection as a PNG, insert blank pages, start a
 * screen capture and show the document XML. The actions read the focused item or current view from
 * the DocBuilder given to the constructor, so they act on whatever has focus when clicked.
 * detectInputs is the larger path: it walks a sheet, slide or flow view and turns blank cells,
 * underscore runs, colon gaps, bracket gaps, date patterns and box-marked options into input
 * fields through splitLine and splitCheckOptions. assignFieldType then names and types each field,
 * and one label set shared across the run makes repeated labels unique.
 */
package com.app.doc;

import com.sollatec.swing.ClipboardSplitPane;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ExtensionFileFilter;
import com.sollatec.swing.Icons;
import com.sollatec.swing.PopupButton;
import com.sollatec.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A JToolBar whose buttons and popup entries all delegate to the editor; it keeps no document
 * state of its own beyond the popup and the special-character button.
 */
public class DataBinder extends JToolBar {
	private JPopupMenu popupMenu;
	private DocBuilder editor;
	private PopupButton charPanel;
	/**
	 * Display labels for the popup; index i must line up with elementTypes[i], because
	 * insertElement finds a label's index here and reads the type at the same index.
	 */
	private static String[] elementLabels = { "方框", "图形文本", "线", "椭圆", "多边形", "图形",
			"组合图形", "表格", "单元格", "图片", "输入项", "图表", "条形码", "子文档", "标记", "扩展元件",
			"计数循环", "列表循环", "条件判断", "字典", "分支", "分页列表循环", "分组表", "交叉表", "条件循环",

	};
	/**
	 * Element type keys that are parallel to elementLabels and are also used as icon names in the
	 * constructor.
	 */
	private static String[] elementTypes = { "rectangle", "text", "line",
			"ellipse", "polygon", "path", "gshape", "table2", "cross", "img",
			"textfield", "chart", "barcode", "xdoc", "html", "extele", "for",
			"table", "if", "dic", "switch", "pageset", "group" ,"crosstable","while"};
	/**
	 * Pairs of "type,label" joined by ';'; the constructor builds the input submenu from the
	 * labels, and insertElement maps a label back to its type by matching the ",label" suffix.
	 */
	private String inputTypes[] = ("text,文本框;textarea,大文本;date,日期;password,密码框;select,下拉框;list,列表;radio,单选框;check,复选框;image,图片;file,文件;button,按钮;sign,签名")
			.split(";");

	/**
	 * 辅助工具栏
	 */
	public DataBinder(final DocBuilder editor) {
		// The constructor wires every button's listener; the listeners capture the final editor
		// parameter, so they always act on the editor given here.
		super("辅助工具");
		this.editor = editor;
		setRollover(true);
		setOrientation(JToolBar.VERTICAL);

		// 组件列表
		JButton setStyle = new JButton(
				Resource.getIcon("setStyle"));
		setStyle.setToolTipText("转换为");
		setStyle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JComponent)
					showPopupMenu((JComponent) e.getSource());
			}
		});
		// One shared popup; the ElementAction items hide this menu themselves before running
		// insertElement.
		popupMenu = new JPopupMenu();

		JMenu pathMenu = new JMenu("图形");
		pathMenu.setIcon(Resource.getIcon("path"));
		JMenu inputItemMenu = new JMenu("输入项");
		inputItemMenu.setIcon(Resource.getIcon("textfield"));
		// Input submenu entries are named with a leading space, which insertElement uses to tell
		// an input type apart from an element label.
		for (int i = 0; i < inputTypes.length; i++) {
			String[] pairs = inputTypes[i].split(",");
			ElementAction ea = new ElementAction(" " + pairs[1],
					Resource.getIcon(TextUtil
							.toIconName(pairs[0])), popupMenu);
			inputItemMenu.add(ea);
		}
		JMenu extMenu = new JMenu("高级");
		extMenu.setIcon(Resource.getIcon("extele"));
		// Menu placement by index: 2–6 (line through gshape) go into the shape submenu, which is
		// added at index 2; index 10 adds the whole input submenu in place of its own action; 15
		// and above (extele onward) go into the advanced submenu, added at index 15; the rest go
		// straight into the popup.
		for (int i = 0; i < elementTypes.length; i++) {
			ElementAction ea = new ElementAction(elementLabels[i],
					Resource.getIcon(elementTypes[i]),
					popupMenu);
			if (i > 1 && i < 7) {
				if (i == 2) {
					popupMenu.add(pathMenu);
				}
				pathMenu.add(ea);
			} else if (i == 10) {
				popupMenu.add(inputItemMenu);
			} else if (i > 14) {
				if (i == 15) {
					popupMenu.add(extMenu);
				}
				extMenu.add(ea);
			} else {
				popupMenu.add(ea);
			}
		}
		JMenuItem miAddComponent = new JMenuItem(
				Resource.getIcon("xdoc"));
		miAddComponent.setText("文档组件");
		// The "document component" item wraps the current document as a component of the current
		// view rather than inserting an element type.
		miAddComponent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addComponent();
			}
		});
		popupMenu.addSeparator();
		popupMenu.add(miAddComponent);

		add(setStyle);

		JButton condif = new JButton(
				Resource.getIcon("if"));
		condif.setToolTipText("条件属性");
		condif.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ConditionDialog(editor).setVisible(true);
			}
		});
		add(condif);

		// 颜色面板
		JButton bbc = new JButton(
				Resource.getIcon("ccolor"));
		bbc.setToolTipText("隔行变色");
		bbc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showShapePicker((JComponent) e.getSource());
			}
		});
		add(bbc);

		// 居中
		JButton centrize = new JButton(
				Resource.getIcon("aligncenter"));
		centrize.setToolTipText("居中");
		centrize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				centerSelected();
			}
		});
		add(centrize);
		// Popup alignment 2 is passed through unchanged; the same value is used for the other
		// popups in this class.
		charPanel = new PopupButton("插入特殊字符", "char");
		charPanel.setPopupAlignment(2);
		// Fifteen characters plus the "…" button fill the 4x4 grid set up below.
		String[] specialChars = { "●", "○", "◆", "◇", "■", "□", "★", "☆", "※",
				"√", "☐", "☑", "☒", "§", "№" };
		// One listener serves every character button: it hides the popup, types the button's text
		// into the focused item, or for "…" asks for free text, defaulting to the current format
		// combo item, and does nothing on cancel or empty input.
		ActionListener charClickListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				charPanel.popupMenu.setVisible(false);
				String t = ((JButton) e.getSource()).getText();
				if (t.equals("…")) {
					t = ErrorHandler.inputTextWithDefault(
							editor, "特殊字符", editor.topBar.formatCombo.getSelectedItem()
									.toString());
					if (t == null || t.length() == 0)
						return;

				}
				editor.getFocusedItem().typeString(t);
			}
		};
		charPanel.popupMenu.setLayout(new GridLayout(4, 4));
		for (int i = 0; i < specialChars.length; i++) {
			JButton button = new JButton(specialChars[i]);
			button.addActionListener(charClickListener);
			charPanel.popupMenu.add(button);
		}
		final JButton more = new JButton("…");
		more.addActionListener(charClickListener);
		// The second listener hides the popup again after the prompt closes, because the prompt
		// runs inside the first listener.
		more.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				charPanel.popupMenu.setVisible(false);
			}
		});
		charPanel.popupMenu.add(more);
		add(charPanel);
		JButton homepage = new JButton((Resource.getIcon("saveas&img")));
		homepage.setToolTipText("将选中内容保存为图片");
		homepage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setSelectedFile(new File("xdoc.png"));
				fc.setFileFilter(new ExtensionFileFilter("png", "png文档"));
				if (fc.showSaveDialog(editor) == JFileChooser.APPROVE_OPTION) {
					try {
						File f = fc.getSelectedFile();
						// Adds ".png" when the chosen name lacks it, ignoring case, so "a.PNG"
						// stays as it is and "a" becomes "a.png".
						if (!f.getName().toLowerCase().endsWith(".png"))
							f = new File(f.getPath() + ".png");
						FileOutputStream fos = new FileOutputStream(f);
						// The image comes from getSelectedContent, which clones the selection (or
						// the element at the caret) into a Box sized to its content.
						ImageIO.write(ItemData.toImage((ItemData) getSelectedContent()), "PNG", fos);
						fos.close();
					} catch (Exception ex) {
						// Any failure while writing, including a missing selection, is reported
						// through the error dialog rather than thrown.
						ErrorHandler.showErrorIn(null, ex);
					}
				}
			}
		});
		add(homepage);

		JButton add = new JButton((Resource.getIcon("setup")));
		add.setToolTipText("插入页");
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Asks for the number of blank pages, defaulting to 1; zero or a negative number
				// does nothing.
				int count = ErrorHandler.inputInt(editor, "空页数量", 1);
				if (count > 0) {
					// Each view type adds pages its own way: slide views insert cells, sheet views
					// add tables, and flow canvases insert page-broken blocks after the current
					// row.
					if (editor.getCurrentView() instanceof SlideDocumentView) {
						SlideDocumentView ed = ((SlideDocumentView) editor
								.getCurrentView());
						for (int i = 0; i < count; i++)
							ed.slides.insertCell();
					} else if (editor.getCurrentView() instanceof EditorView) {
						EditorView ev = ((EditorView) editor.getCurrentView());
						for (int i = 0; i < count; i++)
							ev.addNewTable();
					} else {
						// This local name hides the editor field, so the outer DocBuilder is
						// reached through DataBinder.this.editor in the lines below.
						DocCanvas editor = ((DocCanvas) DataBinder.this.editor
								.getCurrentView());
						editor.rebuildFromRows();
						// If the current row's block is not found, index stays 0 and the new
						// blocks go in right after the first one.
						int index = 0;
						editor.getCurrentRow().block.setPageBreak(true);
						for (int i = 0; i < editor.floatingItems.size(); i++) {
							if (((ItemBlock) editor.floatingItems.get(i))
									.equals(editor.getCurrentRow().block)) {
								index = i;
								break;
							}
						}
						// Each new block holds one empty text item; all but the last get a page
						// break, so for count = 3 the blocks at index+1 and index+2 end a page and
						// the one at index+3 runs on into the following content.
						for (int i = 0; i < count; i++) {
							ItemBlock br = new ItemBlock(DataBinder.this.editor,editor.getDefaultDocument());
							if(i<count-1)
								br.setPageBreak(true);
							FlowItem ti = new FlowItem(br, editor.getDefaultDocument());
							ti.setText("");
							br.items.add(ti);
							editor.floatingItems.add(index + i + 1, br);
						}
						// Layout runs before the rows are rebuilt, so the new blocks get placed
						// before repaint.
						editor.layoutRows();
						editor.rebuildFromRows();
						editor.repaint();
					}
				}
			}
		});
		add(add);
		JButton hide = new JButton(Resource.getIcon("capture"));
		hide.setToolTipText("截屏");
		hide.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.startScreenCapture();
			}
		});
		add(hide);

		JButton xml = new JButton(
				(Resource.getIcon("xml")));
		xml.setToolTipText("查看XML");
		xml.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showXml();
			}
		});
		add(xml);
	}

	// 内容为空，或只有一个空文本的分组
	private static boolean isBlank(Box box) {
		// True for a box with no children, or with exactly one Group child that is empty or whose
		// only child is a TextRun2 of whitespace only; detectInputs and assignInputNames treat
		// such cells as slots for a new input field.
		if (box.children.size() == 0
				|| (box.children.size() == 1
						&& box.children.get(0) instanceof Group && (((Group) box.children
						.get(0)).children.size() == 0 || (((Group) box.children
						.get(0)).children.size() == 1
						&& ((Group) box.children.get(0)).children.get(0) instanceof TextRun2 && ((TextRun2) ((Group) box.children
						.get(0)).children.get(0)).text.trim().length() == 0))))
			return true;
		return false;
	}

	/**
	 * Replaces the current view's document with a new one whose single section holds a 120x160
	 * "content" export item wrapping the synced current document, titled by that document or by
	 * the default "组件" when the title is empty.
	 */
	protected void addComponent() {
		DocData td = new DocData();
		PageLayoutView pv = editor.getCurrentView();
		ExportRequest ti = new ExportRequest(td);
		ti.cachedDoc = pv.syncDocument();
		ti.text = ti.cachedDoc.getTitle();
		if (ti.text.length() == 0)
			ti.text = "组件";
		ti.width = 120;
		ti.height = 160;
		ti.tarType = "content";
		Group cp = new Group(td);
		cp.children.add(ti);
		td.sections.add(cp);
		pv.setDocument(td);
	}

	/**
	 * Serialises the synced current document to XML and shows it in an 800x600 dialog built on the
	 * mail dialog.
	 */
	protected void showXml() {
		ClipboardSplitPane cp = new ClipboardSplitPane();
		cp.showDocument(DocXml.toDocument(editor.getCurrentView()
				.syncDocument()));
		BaseMailDialog md = new BaseMailDialog(editor);
		md.getContentPane().add(cp, BorderLayout.CENTER);
		md.setSize(800, 600);
		md.centerOnScreen();
		md.setTitle("查看XML");
		md.setVisible(true);
	}

	/**
	 * Inserts a report element with a fixed query and link/text expressions at the caret, offset
	 * up and left by the editor's page-height pixel value; grid views are skipped.
	 */
	protected void addTemplateElement() {
		DocCanvas dv = editor.getFocusedItem();
		ReportBase fm = new ReportBase(dv.getDefaultDocument());
		fm.direction = 3;
		fm.sql = "from hs()";
		Group group = new Group(dv.getDefaultDocument());
		fm.children.add(group);
		TextRun2 t = group.getTextRun();
		t.text = "{%ht()%}";
		t.link = "#:{%hi()%}";
		fm.width = dv.getRowWidth();

		Point location = dv.getCursorPoint();
		fm.x = location.x - editor.getPageHeightPx();
		fm.y = location.y - editor.getPageHeightPx();

		if (!(dv instanceof GridView))
			dv.insertItem(ResizableElement.createFor(editor, fm));
	}

	public static HashMap cache;

	/**
	 * Turns the current view's content into input fields, using one label set for the whole run so
	 * assignFieldType can number duplicates. Sheet views are handled cell by cell here; slide and
	 * flow views go through assignInputNames. Finally it restarts the dragger, repaints and
	 * reports completion in the status bar.
	 */
	public void detectInputs() {
		HashSet<String> set = new HashSet<String>();
		PageLayoutView dv = editor.getCurrentView();
		if (dv instanceof SlideDocumentView)
			assignInputNames(((SlideDocumentView) dv).canvas.editor, set);
		else if (dv instanceof EditorView) {
			SheetModel sheet = ((EditorView) dv).getCurrentPage().getModel();
			int count = 0;
			// Iterates over a copy of the children because setCell below replaces entries in the
			// sheet while the loop runs.
			for (Iterator iter = new ArrayList(sheet.getSheet().children).iterator(); iter.hasNext();) {
				Box child = (Box) iter.next();
				CellPoint cp = new CellPoint(child.gridRow, child.gridCol);
				Box newChild = null;
				// Cells that are already input fields are left as they are.
				if (child instanceof TextAreaElement)
					continue;
				if (isBlank(child)) {
					TextAreaElement i = new TextAreaElement(dv.getDefaultDocument());
					i.color = child.color;
					boolean b = false;
					// A blank cell takes its label from the cell directly to its left when that
					// cell has a non-empty fixed name.
					if (cp.col > 0
							&& sheet.cellAt(cp.row, cp.col - 1) != null) {
						String name = XmlUtil.fixName(sheet.cellAt(
								cp.row, cp.col - 1).toString(),
								"");
						if (name.length() > 0) {
							i.label =name;
							assignFieldType(i, set);
							b = true;
						}
					}
					// Otherwise it searches upward in the same column for the nearest cell with a
					// name and appends the row distance after typing, so a blank two rows under
					// "Qty" gets label "Qty2" (or "Qty12" when "Qty" was already taken and renamed
					// "Qty1").
					if (!b && cp.row > 0) {
						for (int j = cp.row - 1; j >= 0; j--) {
							if (sheet.cellAt(j, cp.col) != null) {
								String n = XmlUtil.fixName(sheet.cellAt(j, cp.col).toString(), "");
								if (n.length() > 0) {
									i.label =n;
									assignFieldType(i, set);
									i.label+=cp.row - j;
									break;
								}
							}
						}
					}
					newChild = i;
				} else {
					// A non-blank cell is wrapped as an element and processed recursively, then
					// its synced model is detached from its old parent before it goes back into
					// the sheet.
					ResizableElement t = ResizableElement.createFor(editor,
							child);
					assignInputNames(t, set);
					newChild = (Box) t.syncModel();
					newChild.parent = null;
					// When the result is just a Group holding one input field, the field itself
					// replaces the wrapper and is set to black.
					if (newChild.children.size() == 1
							&& newChild.children.get(0) instanceof Group) {
						Group g = (Group) newChild.children.get(0);
						if (g.children.size() == 1
								&& g.children.get(0) instanceof TextAreaElement) {
							newChild = (Box) g.children.get(0);
							newChild.color = Color.BLACK;
						}
					}
				}
				sheet.setCell(cp.row, cp.col, newChild);
			}
		} else
			assignInputNames(dv, set);
		dv.dragger.start();
		dv.repaint();
		editor.showStatus("输入项自动识别完成");
	}

	/**
	 * Recursive worker for detectInputs. A TableCanvas is handled cell by cell and returns early.
	 * Any other canvas is processed row by row in five passes: split text into fields, merge
	 * year/month/day field triples, merge adjacent plain fields, label fields from preceding text,
	 * then fix sizes and types. It finally recurses into floatingItemsRoot and lays the rows out
	 * again.
	 */
	private void assignInputNames(DocCanvas dv, Set<String> set) {
		if (dv instanceof TableCanvas) {
			TableCanvas evclp = (TableCanvas) dv;
			int col = 0;
			for (int i = 0; i < evclp.cells.length; i++) {
				for (int j = 0; j < evclp.cells[i].length; j++) {
					// Skips empty slots, cells with a query, and cells that already hold an input
					// field.
					if (evclp.cells[i][j] != null
							&& evclp.cells[i][j].sql.length() == 0
							&& !(evclp.cells[i][j].getInnerElement() instanceof TextAreaElement)) {
						Box newChild = null;
						if (isBlank(evclp.cells[i][j].getInnerElement())) {
							TextAreaElement i2 = new TextAreaElement(evclp.model.context);
							i2.color = evclp.cells[i][j].getInnerElement().color;
							boolean b = false;
							int leftMost = 1;
							// Walks left to the nearest non-null cell without a query and stops
							// there whether or not its name is empty, so only that one neighbour
							// can supply the label.
							while (j - leftMost >= 0) {
								if (evclp.cells[i][j - leftMost] != null
										&& evclp.cells[i][j - leftMost].sql.length() == 0) {
									String name = XmlUtil
											.fixName(
													evclp.cells[i][j - leftMost]
															.toString(), "");
									if (name.length() > 0) {
										i2.label =name;
										assignFieldType(i2, set);
										b = true;
									}
									break;
								}
								leftMost++;
							}
							// With no left label, the nearest named cell above is used with the
							// row distance appended before typing, e.g. "Price" two rows up gives
							// "Price2".
							if (!b && i > 0) {
								for (int j2 = i - 1; j2 >= 0; j2--) {
									if (evclp.cells[j2][j] != null) {
										String name = XmlUtil.fixName(
												evclp.cells[j2][j].toString(),
												"");
										if (name.length() > 0) {
											i2.label=name + (i - j2);
											assignFieldType(i2, set);
											break;
										}
									}
								}
							}
							newChild = i2;
						} else {
							ResizableElement t = ResizableElement
									.createFor(
											editor,
											evclp.cells[i][j]
													.getInnerElement());
											assignInputNames(t, set);
											newChild = (Box) ((ResizableElement) t)
													.syncModel();
									newChild.parent = null;
									if (newChild.children.size() == 1
							&& newChild.children.get(0) instanceof Group) {
						Group g = (Group) newChild.children.get(0);
						if (g.children.size() == 1
								&& g.children.get(0) instanceof TextAreaElement) {
							newChild = (Box) g.children.get(0);
							newChild.color = Color.BLACK;
										}
						}
						}
						// The cell copies the new content in place, so the table's cell array
						// itself stays unchanged.
						evclp.cells[i][j].assignFrom(newChild);
					}
				}
			}
			return;
		}
				// Rebuilds the row structure first so floatingItems reflects the current content
				// before it is edited.
				dv.rebuildFromRows();
		for (int i = 0; i < dv.floatingItems.size(); i++) {
			ItemBlock row = (ItemBlock) dv.floatingItems.get(i);
			for (int k = 0; k < row.items.size(); k++) {
				if (row.items.get(k) instanceof FlowItem) {
					FlowItem ti = (FlowItem) row.items.get(k);
					// A text ending in an ASCII or full-width colon that is already followed by a
					// field is left unsplit, so running detection again does not add a second
					// field.
					if (k < row.items.size() - 1
							&& (ti.run.text.endsWith(":") || ti.run.text.endsWith("："))
							&& row.items.get(k + 1) instanceof TextUtil)
						continue;
					List split = splitLine(ti);
					if (split != null) {
						// The original text item is replaced by the split pieces at the same
						// position, new elements are registered with the canvas, and k moves past
						// the inserted pieces.
						row.items.remove(k);
						for (int h = 0; h < split.size(); h++) {
							if (split.get(h) instanceof ResizableElement)
								dv.addEmbeddedItem((ResizableElement) split
										.get(h));
							row.items.add(k + h, split.get(h));
						}
						k += split.size() - 1;
					}
				} else
					assignInputNames(((DocCanvas) row.items.get(k)), set);
			}
			for (int k = 0; k < row.items.size(); k++) {
				if (row.items.get(k) instanceof TextUtil) {
					// Finds the pattern field, "年", field, "月", field, "日…" and replaces the three
					// fields and the year/month texts with one 148x32 date field; the trailing
					// text loses everything up to and including its first "日", or is removed when
					// it is exactly "日".
					if (k + 5 < row.items.size()
							&& row.items.get(k + 1) instanceof FlowItem
							&& ((FlowItem) row.items.get(k + 1)).run.text
									.trim().equals("年")
							&& row.items.get(k + 2) instanceof TextUtil
							&& row.items.get(k + 3) instanceof FlowItem
							&& ((FlowItem) row.items.get(k + 3)).run.text
									.trim().equals("月")
							&& row.items.get(k + 4) instanceof TextUtil
							&& row.items.get(k + 5) instanceof FlowItem
							&& ((FlowItem) row.items.get(k + 5)).run.text
									.trim().startsWith("日")) {
						dv.removeEmbeddedItem((ResizableElement) row.items
								.remove(k));
						row.items.remove(k);
						dv.removeEmbeddedItem((ResizableElement) row.items
								.remove(k));
						row.items.remove(k);
						dv.removeEmbeddedItem((ResizableElement) row.items
								.remove(k));
						// After five removals the item at k is the text that held "日".
						FlowItem ti = (FlowItem) row.items
								.get(k);		
						if (ti.run.text.trim().equals("日"))
							row.items.remove(k);
						else
							ti.run.text = ti.run.text.substring(ti.run.text
									.indexOf("日") + 1);
						TextUtil ct = new TextUtil(editor, new TextAreaElement(row.group.context));
						copyFontStyle((TextAreaElement) ct.model, ti.run);
						ct.setProperty("type", "date");
						ct.setProperty("line", "0001");
						ct.setProperty("format", "d:yyyy年MM月dd日");
						ct.setSize(148, 32);
						dv.addEmbeddedItem(ct);
						row.items.add(k, ct);
						
					}
				}
			}
			for (int k = 0; k < row.items.size(); k++) {
				if (row.items.get(k) instanceof TextUtil) {
					TextUtil ct = (TextUtil) row.items.get(k);
					// Only plain text fields (type "text" or empty) are merged; the run stops at
					// the first field of another type.
					if (((TextAreaElement) ct.model).type.equals("text") || ((TextAreaElement) ct.model).type.equals("")) {
						while (k + 1 < row.items.size()
								&& row.items.get(k + 1) instanceof TextUtil) {
								TextUtil ct2 = (TextUtil) row.items.get(k + 1);
							if (((TextAreaElement) ct2.model).type.equals("text")
									|| ((TextAreaElement) ct2.model).type.equals("")) {
								dv.removeEmbeddedItem(ct2);
								row.items.remove(k + 1);
								ct.setSize(ct.getWidth() + ct2.getWidth(), ct
										.getHeight());
							} else
								break;
						}
						// A merged field wider than the row becomes a textarea of row width, one
						// default font line per row-width of content plus padding, e.g. width 900
						// on a 600 row gives ceil(1.5) = 2 lines.
						if (ct.getWidth() > dv.getRowWidth()) {
							((TextAreaElement) ct.model).type = "textarea";
							ct.setSize(
											dv.getRowWidth(),
											(int) Math.ceil((double) ct.getWidth()
													/ dv.getRowWidth())
											* TextRun2.defaultFontSize
									+ 4 * editor.getPageHeightPx());
						}
					
					}
				}
			}

			ArrayList items = row.items;
			// A text item directly before a field names that field with its fixed name; k then
			// skips the field so it is not looked at again here.
			for (int k = 0; k < items.size(); k++) {
				if (items.get(k) instanceof FlowItem) {
					FlowItem ti = (FlowItem) items.get(k);
					if (k + 1 < items.size()
							&& items.get(k + 1) instanceof TextUtil) {
						String name = XmlUtil.fixName(ti.run.text, "");
						if (name.length() > 0) {
							((TextUtil) items.get(k + 1)).model.label=name;
							k++;
						}
					}
				}
			}
			for (int k = 0; k < items.size(); k++) {
				if (items.get(k) instanceof TextUtil) {
					TextUtil ti = (TextUtil) items.get(k);
					TextAreaElement ff = (TextAreaElement) ti.model;
					int defFontSize = ValueConverter.toInt(ff.parseFont().get("size"), TextRun2.defaultFontSize);
					// Fields shorter than the font size plus 8 are raised to a scaled font size
					// plus 18; signature labels then force 180x88 and seal labels 168x168.
					if (ff.height < defFontSize + 8)
						ti.setSize(ti.getWidth(), editor.scaleToPx(defFontSize  + 18));
					if (ff.label.endsWith("签字")
							|| ff.label.endsWith("签名")) {
						ti.setSize(180, 88);
					} else if (ff.label.endsWith("盖章")
							|| ff.label.endsWith("公章")) {
						ti.setSize(168, 168);
					}
					assignFieldType(ff, set);
				}
			}
		}
		for (int i = 0; i < dv.floatingItemsRoot.size(); i++)
			assignInputNames(((DocCanvas) dv.floatingItemsRoot.get(i)),
					set);
		dv.layoutRows();
	}


	/**
	 * 将流文本拆分为输入项
	 */
	private List splitLine(FlowItem t) {
		List result = null;
		String s = t.getText();
		// For underlined text a space counts as one underscore and a tab, no-break space or
		// ideographic space as two, so visible blank runs are detected like underscores.
		if (t.getUnderline() > 0) {
			s = StringUtil.replace(s, new String[] { " ", "\t",
					String.valueOf('\u00A0'), String.valueOf('\u3000') },
					new String[] { "_", "__", "__", "__" });
		}
		int i = s.indexOf("__");
		int fontSize = t.getBaseFont().getSize();
		if (i >= 0) {
			result = new ArrayList();

			// Each round emits the text before the next "__" and then one field sized by the
			// underscore count; e.g. "Name____x" at size 12 gives "Name", a field 4*12/2 = 24 plus
			// padding wide, and then "x".
			while (i >= 0) {
				if (i > 0) {
					FlowItem sub = new FlowItem(t);
					sub.setText(s.substring(0, i));
					result.add(sub);
					s = s.substring(i);
				}
				for (int j = 0; j < s.length(); j++) {

					if (s.charAt(j) == '_') {
						// When underscores run to the end, the field is sized by one fewer than
						// their count and s is emptied, which ends the loop.
						if (j == s.length() - 1) {
							TextUtil p = new TextUtil(editor,new TextAreaElement(t.run.context));
							copyFontStyle((TextAreaElement) p.model, t.run);
							p.setSize(j * fontSize / 2 + 4 * editor.getPageHeightPx(),
											fontSize + 4 * editor.getPageHeightPx());
							p.setProperty("line", "0001");
							result.add(p);
							s = "";
						}
						continue;
					}
					TextUtil p = new TextUtil(editor, new TextAreaElement(t.run.context));
					p.setSize(j * fontSize / 2 + 4 * editor.getPageHeightPx(),
									fontSize + 4 * editor.getPageHeightPx());
					p.setProperty("line", "0001");
					copyFontStyle((TextAreaElement) p.model, t.run);
					s = s.substring(j);
					result.add(p);
					break;

				}
				i = s.indexOf("__");
			}
			if (s.length() > 0) {
				FlowItem sub = new FlowItem(t);
				sub.setText(s);
				result.add(sub);
			}
		} else if (s.indexOf("年") >= 0 && s.indexOf(" 月") > 0
				&& s.indexOf(" 日") > 0) {
			int iYear = s.indexOf("年");
			int iDay = s.indexOf(" 日");
			if (iDay > iYear) {
				if (s.substring(iYear, iDay + 2).replaceAll(" ", "").equals(
						"年月日")) {
					// Spaces before 年 belong to the date field, so they are dropped from the
					// prefix text.
					while (iYear > 0 && s.charAt(iYear - 1) == ' ')
						iYear--;

					result = new ArrayList();
					if (iYear > 0) {
						FlowItem sub = new FlowItem(t);
						sub.setText(s.substring(0, iYear));
						result.add(sub);
					}
					TextUtil ti = new TextUtil(editor,new TextAreaElement(t.run.context));
					ti.model.label = "日期";
					copyFontStyle((TextAreaElement) ti.model, t.run);
					ti.setProperty("type", "date");
					ti.setProperty("line", "0001");
					ti.setProperty("format", "d:yyyy年MM月dd日");
					ti.setSize(140, 32);
					result.add(ti);
					if (iDay + 2 < s.length()) {
						FlowItem sub = new FlowItem(t);
						sub.setText(s.substring(iDay + 2));
						result.add(sub);
					}
				}
			}
		} else if (s.indexOf(":") > 0 || s.indexOf("：") > 0) {
			StringBuffer sb = new StringBuffer();
			result = new ArrayList();
			// Each colon ends a label; the spaces after it decide the field width. No spaces at
			// the very end, or one or two spaces, give 12 half-characters; three or more use their
			// own count; no spaces mid-text gives no field.
			for (int j = 0; j < s.length(); j++) {
				char c = s.charAt(j);
				if (c == ':' || c == '：') {
					int empty = 0;
					while (j + 1 < s.length()) {
						j++;
						if (s.charAt(j) == ' ')
							empty++;
						else {
							j--;
							break;
						}
					}
					FlowItem ti = new FlowItem(t);
					ti.setText(sb.toString() + c);
					result.add(ti);

					if (empty == 0 && j == s.length() - 1 || (empty > 0 && empty < 3)) {
						empty = 12;
					}
					if (empty > 0) {
						TextUtil ct = new TextUtil(editor, new TextAreaElement(t.run.context));
						// The field is labelled with the fixed name of the text before the colon,
						// e.g. "Name:   Age:" gives a 3-space field labelled from "Name" and a
						// 12-wide field labelled from "Age".
						ct.model.label = XmlUtil.fixName(sb.toString(), "");
						copyFontStyle((TextAreaElement) ct.model, t.run);
						ct.setSize(empty * fontSize / 2 + 4 * editor.getPageHeightPx(),
										fontSize + 4 * editor.getPageHeightPx());
						ct.setProperty("line", "0001");
						result.add(ct);
					}
					sb.setLength(0);
				} else
					sb.append(c);
			}
			if (sb.length() > 0) {
				FlowItem ti = new FlowItem(t);
				ti.setText(sb.toString());
				result.add(ti);
			}
		} else {
			// Opening and closing brackets match by position in these two strings.
			String startTags = "<{([〖【《（";
			String endTags = ">})]〗】》）";
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < s.length(); j++) {
				char c = s.charAt(j);
				sb.append(s.charAt(j));
				int p = startTags.indexOf(c);
				if (p >= 0) {
					int q = j + 1;
					// Only spaces may sit between a bracket pair, and at least one is needed; "(
					// )" becomes "(", a field of 3 half-characters, then ")" starting the next
					// text.
					while (q < s.length()) {
						char cE = s.charAt(q);
						if (cE == ' ') {
							q++;
							continue;
						} else if (cE == endTags.charAt(p) && q > j + 1) {
							if (result == null) {
								result = new ArrayList();
							}
							FlowItem ti = new FlowItem(t);
							ti.setText(sb.toString());
							result.add(ti);
							TextUtil ct = new TextUtil(editor, new TextAreaElement(t.run.context));
							copyFontStyle((TextAreaElement) ct.model, t.run);
							ct.setSize(
									(q - j - 1) * fontSize / 2 + 4
											* editor.getPageHeightPx(),
									fontSize + 4 * editor.getPageHeightPx());
							ct.setProperty("line", "0001");
							result.add(ct);
							sb.setLength(0);
							sb.append(cE);
							j = q;
						}
						break;
					}
				}
			}
			if (result != null && sb.length() > 0) {
				FlowItem ti = new FlowItem(t);
				ti.setText(sb.toString());
				result.add(ti);
				
			}
		}
		// A first piece that starts with "□" is replaced by its check options, keeping the
		// remaining pieces after them.
		if (result != null&&result.size()>0) {
			if(result.get(0) instanceof FlowItem){
				String s2 = ((FlowItem) result.get(0)).run.text;
				if (s2.startsWith("□")) {
					result.remove(0);
					result.addAll(0, splitCheckOptions(t.run, s2));
				}
			}
		} else if (result == null && s.startsWith("□")) {
			result = splitCheckOptions(t.run, s);
		}
		return result;
	}

	/**
	 * Copies the run's font name, size, weight, slant and colour into the field's font properties,
	 * and also sets the field colour when the run has one.
	 */
	private void copyFontStyle(TextAreaElement p, TextRun2 r) {
		p.setFontProperty("name", r.font.getName());
		p.setFontProperty("size", String.valueOf(r.font.getSize()));
		p.setFontProperty("bold", String.valueOf(r.font.isBold()));
		p.setFontProperty("italic", String.valueOf(r.font.isItalic()));
		p.setFontProperty("color", ColorUtil.toHex(r.color));
		if (r.color != null)
			p.color = r.color;
	}

	/**
	 * Picks the type from label suffixes (signature, seal, attachment, date/time, gender, total,
	 * numeric) and the "rmb" format for a 大写 suffix. A label already in the set, unless the field
	 * is a check box, gets the smallest free number appended, so a second and third "Name" become
	 * "Name1" and "Name2"; the final label is then added to the set.
	 */
	private void assignFieldType(TextAreaElement p, Set set) {
		String s = p.label;
		
		if (s.endsWith("签字") || s.endsWith("签名")) {
			p.type = "sign";
			p.backImage = "";
			p.color = null;
		} else if (s.endsWith("盖章") || p.label.endsWith("公章")) {
			p.type = "image";
			p.backImage = "";
			p.color = null;
		} else if (s.endsWith("附件")) {
			p.type = "file";
		} else if (s.endsWith("日期") || s.endsWith("时间")) {
			p.type = "date";
		} else if (s.endsWith("性别")) {
			p.type = "select";
			p.option = "\n男\n女";
		} else if (s.equals("合计")) {
			p.type = "stat";
			p.value = "sum";
		} else if (s.endsWith("数")||s.endsWith("费")||s.endsWith("量")) {
			p.dataType = "number";
		} 
		if(s.endsWith("大写")){
			p.format = "rmb";  
		}
		if (set.contains(s)&&!p.type.equals("check")) { 
			int i=1;
			while(set.contains(s+i))
				i++;
			p.label=s+i;
		}
		set.add(p.label);
	}

	/**
	 * A lone "□" becomes one check field with no option; otherwise the text is split on "□" and
	 * each non-blank trimmed part becomes a check field with that part as its option and label,
	 * sized by part length plus two characters, so "□Yes □No" gives two fields.
	 */
	private List splitCheckOptions(TextRun2 ref, String s) {
		ArrayList result = new ArrayList();
		if (s.equals("□")) {
			TextUtil ct = new TextUtil(editor,new TextAreaElement(ref.context));
			copyFontStyle((TextAreaElement) ct.model, ref);
			ct.setProperty("color", "");
			ct.setProperty("type", "check");
			result.add(ct);
		} else {
			
			String[] parts = s.split("□");
			for (int j = 0; j < parts.length; j++) {
				parts[j] = parts[j].trim();
				if (parts[j].length() > 0) {
					TextUtil ct = new TextUtil(editor,new TextAreaElement(ref.context));
					copyFontStyle((TextAreaElement) ct.model, ref);
					ct.setSize(ref.font.getSize() * (parts[j].length() + 2)
									+ 4 * editor.getPageHeightPx(),
							ref.font.getSize() + 4 * editor.getPageHeightPx());
					ct.setProperty("color", "");
					ct.setProperty("type", "check");
					ct.setProperty("option", parts[j]);
					ct.model.label = XmlUtil.fixName(parts[j], "");
					result.add(ct);
				}
			}
		}
		return result;
	}

	/**
	 * The row colour popup only opens when a resizable element has focus; otherwise a message asks
	 * for a shape.
	 */
	protected void showShapePicker(JComponent c) {
		if (editor.getFocusedItem() instanceof ResizableElement) {
			RowColorPicker ti = new RowColorPicker(editor);
			Icons.showPopupMenu(c,ti.createPopupMenu(), 2);
		} else
			JOptionPane.showMessageDialog(null, "请选择图形");

	}

	/**
	 * Inserts or converts to the type chosen from the popup. A page view with text or empty "view"
	 * gets a new inbox text that receives focus, and the call then repeats on it; any other page
	 * view does nothing. Table selections and grid views set the type directly, while other
	 * elements are replaced in their parent canvas or page.
	 */
	protected void insertElement(String name) {
		DocCanvas dv = editor.getFocusedItem();
		if ((dv instanceof PageLayoutView)) {
			PageLayoutView pv = (PageLayoutView) dv;
			if (pv.getDefaultDocument().getAttr("view").equals("text") || pv
					.getDefaultDocument().getAttr("view").equals("")) {
				 ResizableElement ti=editor.menuFactory.addInboxText();
				 if(ti!=null){
					 editor.setFocusedItem(ti);
					 insertElement(name);
				 }
			}
			return;
		}
		int t = 0;
		String type=null;
		// 以空格开头的名称为输入项类型
		if (name.startsWith(" ")) {
			for (int i = 0; i < inputTypes.length; i++) {
				if (inputTypes[i].endsWith("," + name.substring(1))) {
					type = "textfield:" + inputTypes[i]
							.substring(0, inputTypes[i].indexOf(","));
					break;
				}
			}
			if (type == null)
				type = "textfield";
		} else {
			while (t < elementLabels.length
					&& !elementLabels[t].equals(name))
				t++;
			type = elementTypes[t];
		}
		if (dv instanceof TableCanvas
				&& ((TableCanvas) dv).hasActiveSelection()) {

			((TableCanvas) dv).setItemType(type);
		} else if (dv instanceof GridView) {
			((GridView) dv).setElementType(type);
		} else {
			ResizableElement ti = null;
			if (dv.getParent() instanceof DocCanvas) {
				ti = ((DocCanvas) dv.getParent()).replaceItemWithType(
						(ResizableElement) dv, type);
			} else if (dv.getParent() instanceof PageCanvas) {
				PageCanvas pe = (PageCanvas) dv.getParent();
				ti = DocCanvas.createItemFromTemplate(pe.getFrame(),
						(ResizableElement) dv, type);
				pe.showModel((Box) ti.syncModel());
			}
			if (ti != null) {
				editor.setFocusedItem((DocCanvas) ti);
				ti.selected = true;
				ti.requestFocus();
			}
		}
	}
	/**
	 * Sets and applies center alignment on the focused item's selection, then refreshes the
	 * document and re-focuses the same item.
	 */
	private void centerSelected() {
		editor.getFocusedItem().setPropertyOnSelection("align", "center");
		editor.getFocusedItem().applyPropertyToSelection("align", "center");
	
		editor.refreshCurrentDocument();
		editor.setFocusedItemAndRefresh(editor.getFocusedItem(),true);
	}
	private void showPopupMenu(JComponent c) {
		Icons.showPopupMenu(c, popupMenu, 2);
	}

	/**
	 * With an active selection the selection is extracted. A focused element is extracted from its
	 * parent canvas, or used directly when it has no parent canvas. Otherwise the text fragments
	 * or element at the caret are selected first and then extracted. The synced model is resized
	 * to fit its content.
	 */
	private Box getSelectedContent() {
		DocCanvas selectedItem = editor.getFocusedItem();
		ResizableElement cloned = null;
		if (selectedItem.hasActiveSelection()) {
			cloned = selectedItem.extractSelection(true, true);
		} else if (selectedItem instanceof ResizableElement) {
			if (selectedItem.getParent() instanceof DocCanvas)
				cloned = ((DocCanvas) selectedItem.getParent()).extractSelection(
						true, true);
			else
				cloned = (ResizableElement) selectedItem;
		} else {

			if (selectedItem.getCurrentItem() instanceof FlowItem)
				selectedItem.collectFragmentsAtCaret(true);
			else
				((ResizableElement) selectedItem.getCurrentItem()).selected = true;
			cloned = selectedItem.extractSelection(true, true);
		}
		Box box = (Box) cloned.syncModel();
		box.adjustSize();
				return box;
	}

	/**
	 * 弹出菜单中的元件类型项，选中后插入或转换为该类型
	 */
	private class ElementAction extends AbstractAction {
		private JPopupMenu menu;

		ElementAction(String name, Icon icon, JPopupMenu menu) {
			super(name, icon);
			this.menu = menu;
		}

		public void actionPerformed(ActionEvent e) {
			menu.setVisible(false);
			insertElement((String) getValue(NAME));
		}
	}
}
