/*
 * A vertical split panel for browsing and editing reference XML data held in a DocData, and for
 * turning nodes from that data into canvas elements. The top half is an address bar whose button
 * picks a data source and can trigger an import. The bottom half is an XmlSearchPanel tree with a
 * toolbar of actions and a column of drag-type toggles. The action toolbar's buttons go through
 * ToolAction, which dispatches on the action's name to methods that edit the dom4j document in
 * document.document and then reload the affected tree nodes. A lock toggle switches editing on and
 * off. createItem maps a data string, chosen by its prefix, to the matching element view and binds
 * hrefs and image sources to XPath expressions.
 */
package com.app.doc;

import com.sollatec.swing.DragTextArea;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ExtensionFileFilter;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;
import com.hg.sql.LookupField;
import com.hg.swing.xml.AttributeNode;
import com.hg.swing.xml.AttributeTreeNode;
import com.hg.swing.xml.XmlElementHolder;
import com.hg.swing.xml.XmlNode;
import com.hg.swing.xml.XmlNodeSource;
import com.hg.swing.xml.XmlSearchPanel;
import com.hg.swing.xml.XmlSelectionHandler;
import com.hg.swing.xml.XmlTree;
import com.hg.util.FileUtils;
import com.hg.util.Reflect;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XmlDataPanel extends JSplitPane implements XmlSelectionHandler {
  /**
   * Search-enabled tree showing document.document; the constructor registers this panel as its
   * XmlSelectionHandler.
   */
  public XmlSearchPanel dataTree;
  /**
   * One toggle per drag type, all in one ButtonGroup; each button's name holds the type id that
   * getSelectedDragType returns.
   */
  private JToggleButton[] dragTypeButtons;
  private DocBuilder owner;
  /**
   * Selected means locked, so isEditable and setEditEnabled both read or write it inverted.
   */
  private JToggleButton lockButton;
  /**
   * Collapsible group wrapping the first nine drag-type buttons; its initial state comes from the
   * moreXmlDrag setting.
   */
  public CollapsibleButton commonDragTypes;

  public String getAddressText() {
    return addressField.getText();
  }

  public void setAddressText(String value) {
    addressField.setText(value);
  }

  public boolean isEditable() {
    return !lockButton.isSelected();
  }

  /**
   * Pushes one edit state to several places: the lock button (inverted), the add, edit and delete
   * actions, the tree's edit mode and the owner's current view. Any exception while reaching the
   * current view is swallowed, so the panel-side changes made above still take effect.
   */
  public void setEditEnabled(boolean enabled) {
    lockButton.setSelected(!enabled);
    String[] names = {ACTION_ADD_ELEMENT, ACTION_EDIT, ACTION_DELETE};
    ActionMap actions = getActionMap();
    for (int i = 0; i < names.length; i++) {
      Action action = actions.get(names[i]);
      action.setEnabled(enabled);
    }
    dataTree.setEditMode(enabled);
    try {
      owner.getCurrentView().editEnabled = enabled;
    } catch (Exception e) {
    }
  }

  /**
   * Actions are built before the toolbars because the toolbars and the lock button are created
   * from the ActionMap entries. The constructor ends with setEditEnabled(false), so a new panel
   * starts locked.
   */
  public XmlDataPanel(DocBuilder owner) {
    super(JSplitPane.VERTICAL_SPLIT);
    this.owner = owner;
    setBorder(BorderFactory.createEmptyBorder());
    setOneTouchExpandable(true);

    // Each row holds the ActionMap key, the tooltip and the icon name. The key also becomes the
    // action's Name, which ToolAction dispatches on.
    String[][] actionInfo = {{ACTION_IMPORT, "\u5bfc\u5165\u53c2\u8003", "imp"},
        {ACTION_EXPORT, "\u5bfc\u51fa\u53c2\u8003", "exp"},
        {ACTION_LOCK, "\u9501\u5b9a\u7f16\u8f91", "lock"},
        {ACTION_ADD_ELEMENT, "\u6dfb\u52a0", "add"}, {ACTION_EDIT, "\u7f16\u8f91", "edit"},
        {ACTION_DELETE, "\u5220\u9664", "delete"}};
    ActionMap actions = getActionMap();
    for (int i = 0; i < actionInfo.length; i++) {
      actions.put(actionInfo[i][0], new ToolAction(this, actionInfo[i][0], actionInfo[i][1],
          actionInfo[i][2]));
    }
    OverflowToolBar actionBar = new OverflowToolBar("XML\u5de5\u5177\u6761");
    actionBar.add(actions.get(ACTION_IMPORT));
    actionBar.add(actions.get(ACTION_EXPORT));
    Icons.addToolBarSeparator(actionBar);
    // The lock action is wrapped in a toggle button so that its selected state can stand for
    // locked. Its text is cleared so only the icon shows.
    lockButton = new JToggleButton(actions.get(ACTION_LOCK));
    lockButton.setText("");
    actionBar.add(lockButton);
    actionBar.add(actions.get(ACTION_ADD_ELEMENT));
    actionBar.add(actions.get(ACTION_EDIT));
    actionBar.add(actions.get(ACTION_DELETE));

    JPanel treePanel = new JPanel(new BorderLayout());
    treePanel.add(actionBar, BorderLayout.NORTH);
    dataTree = new XmlSearchPanel();
    dataTree.setEditMode(true);
    dataTree.handler = this;
    treePanel.add(dataTree, BorderLayout.CENTER);

    // Each row holds the drag type id, the tooltip and the icon name; the id is stored as the
    // button's name.
    String[][] dragTypes = {{"txt", "\u6570\u503c", "xval"}, {"list", "\u5217\u8868", "table"},
        {"guide", "\u5411\u5bfc", "guide"}, {"barcode", "\u6761\u5f62\u7801", "barcode"},
        {"stxt", "\u56fe\u5f62\u6587\u672c", "text"},
        {"input", "\u8f93\u5165\u9879", "textfield"}, {"ml", "\u6807\u8bb0", "html"},
        {"ext", "\u6269\u5c55\u5143\u4ef6", "extele"}, {"sum", "\u6c42\u548c", "sum"},
        {"count", "\u8ba1\u6570", "count"}, {"max", "\u6700\u5927\u503c", "max"},
        {"avg", "\u5e73\u5747\u503c", "avg"}, {"min", "\u6700\u5c0f\u503c", "min"},
        {"link", "\u5408\u5e76\u5b57\u7b26\u4e32", "strsum"}};
    OverflowToolBar optionBar = new OverflowToolBar("\u62d6\u62fd\u7c7b\u578b",
        JToolBar.VERTICAL);
    optionBar.setFloatable(false);
    ButtonGroup options = new ButtonGroup();
    dragTypeButtons = new JToggleButton[dragTypes.length];
    for (int i = 0; i < dragTypes.length; i++) {
      dragTypeButtons[i] = new JToggleButton();
      dragTypeButtons[i].setIcon(Resource.getIcon(dragTypes[i][2]));
      dragTypeButtons[i].setToolTipText(dragTypes[i][1]);
      // Only the first type, txt, starts selected, so the group has a selection from the start.
      dragTypeButtons[i].setSelected(i == 0);
      dragTypeButtons[i].setName(dragTypes[i][0]);
      options.add(dragTypeButtons[i]);
    }
    // The first nine buttons are shared with commonDragTypes; the same button objects are also
    // added to the vertical bar below.
    JToggleButton[] commons = new JToggleButton[9];
    for (int i = 0; i < commons.length; i++) {
      commons[i] = dragTypeButtons[i];
    }
    commonDragTypes = new CollapsibleButton("\u5e38\u7528\u62d6\u62fd\u7c7b\u578b", commons,
        true);
    optionBar.add(commonDragTypes);
    for (int i = 0; i < dragTypes.length; i++) {
      // A separator goes before sum, splitting the aggregate types from the rest.
      if (dragTypeButtons[i].getName().equals("sum")) {
        Icons.addToolBarSeparator(optionBar);
      }
      optionBar.add(dragTypeButtons[i]);
    }
    treePanel.add(optionBar, BorderLayout.WEST);
    commonDragTypes.setSelected(AppSettings.getBoolean("moreXmlDrag", true));
    Icons.setFixedSize(treePanel);

    // The address bar goes on top and the tree panel below.
    setTopComponent(getToolBar());
    setBottomComponent(treePanel);
    setEditEnabled(false);
  }

  /**
   * Re-attaches the address bar, sizes the divider to the bar's minimum height and turns import
   * confirmation back on.
   */
  public void resetTopComponent() {
    setTopComponent(getToolBar());
    setDividerLocation(getToolBar().getMinimumSize().height);
    confirmImport = true;
  }

  /**
   * Falls back to list when no toggle is selected.
   */
  public String getSelectedDragType() {
    for (int i = 0; i < dragTypeButtons.length; i++) {
      if (dragTypeButtons[i].isSelected()) {
        return dragTypeButtons[i].getName();
      }
    }
    return "list";
  }

  /**
   * When true, importData asks before importing the chosen source; resetTopComponent restores it
   * to true.
   */
  private boolean confirmImport = true;

  public void setConfirmImport(boolean value) {
    confirmImport = value;
  }

  private JToolBar toolBar;
  private DragTextArea addressField;

  /**
   * Built lazily, once. The constructor calls it, so addressField exists by the time the address
   * getters and setDocument run.
   */
  public JToolBar getToolBar() {
    if (toolBar == null) {
      toolBar = new JToolBar();
      toolBar.setRollover(true);
      toolBar.setFloatable(false);
      toolBar.setLayout(new BorderLayout());
      toolBar.add(new JLabel("\u5730\u5740:"), BorderLayout.WEST);
      addressField = new DragTextArea();
      addressField.addKeyListener(AutoCloseKeyListener.forEditor(owner));
      addressField.setLineWrap(true);
      toolBar.add(new JScrollPane(addressField), BorderLayout.CENTER);
      JButton button = new JButton(Resource.getIcon("open"));
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          importData();
        }
      });
      toolBar.add(button, BorderLayout.EAST);
    }
    return toolBar;
  }

  /**
   * Puts the picked source in the address field even when no import follows. A null from the
   * picker leaves everything unchanged.
   */
  protected void importData() {
    String value = chooseText();
    if (value != null) {
      addressField.setText(value);
      if (confirmImport) {
        if (JOptionPane.showConfirmDialog(this, "\u662f\u5426\u5bfc\u5165\u53c2\u8003\u6570\u636e?",
            "\u5bfc\u5165", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          DataImporter.importFile(this);
        }
      }
    }
  }

  /**
   * Writes document.document to a user-chosen file and remembers the path as the next starting
   * location. The name gets .xml appended when it lacks that ending in any letter case, e.g.
   * data.XML is kept and data becomes data.xml.
   */
  protected void exportData() {
    if (hasData()) {
      JFileChooser chooser = new JFileChooser(exportPath);
      chooser.setDialogTitle("\u5bfc\u51fa\u53c2\u8003\u6570\u636e");
      Icons.setFileIconView(chooser);
      chooser.setSelectedFile(new File("xdata.xml"));
      chooser.setFileFilter(new ExtensionFileFilter("xml", "xml"));
      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
        String path = chooser.getSelectedFile().getPath();
        if (!path.toLowerCase().endsWith(".xml")) {
          path += ".xml";
        }
        exportPath = path;
        FileOutputStream output = null;
        try {
          // Text trimming is off in the output format; XmlUtil.trimText is applied to the root
          // element just before writing instead.
          OutputFormat outformat = OutputFormat.createPrettyPrint();
          outformat.setTrimText(false);
          output = new FileOutputStream(exportPath);
          XMLWriter writer = new XMLWriter(output, outformat);
          XmlUtil.trimText(document.document.getRootElement());
          writer.write(document.document);
          writer.close();
        } catch (Exception e) {
          ErrorHandler.showError(e);
        } finally {
          // The stream is closed here as well, so it is released when writing fails; an error
          // while closing is ignored.
          if (output != null) {
            try {
              output.close();
            } catch (IOException e) {
            }
          }
        }
      }
    }
  }

  /**
   * Starts a fresh empty document before showing the dialog, so a cancel must set
   * document.document back to null. On confirm, the root gets the dialog's name and, if non-empty,
   * its value as text. The tree is then rebuilt, the root row selected and the _xdata parameter
   * updated. Returns the new root, or null when cancelled.
   */
  private Element createRootElement() {
    document.document = DocumentHelper.createDocument();
    getEditDialog().open("元素", false);
    if (getEditDialog().confirmed) {
      Element root = document.document.addElement(getEditDialog().getText2("name"));
      String value = getEditDialog().getText2("value");
      if (value.length() > 0) {
        root.setText(value);
      }
      refreshView();
      dataTree.tree.setSelectionRow(0);
      updateDataParam();
      return document.document.getRootElement();
    } else {
      document.document = null;
    }
    return null;
  }

  private NodeEditDialog editDialog;
  public DocData document;

  private NodeEditDialog getEditDialog() {
    if (editDialog == null) {
      editDialog = new NodeEditDialog(owner);
      editDialog.setLocationRelativeTo(this);
    }
    return editDialog;
  }

  /**
   * Without a document this only creates the root. Otherwise it adds children to the selected
   * element, or to the root when nothing is selected. The dialog repeats while its saved flag is
   * set, so several children can be entered in a row, and the selected node is reloaded at the
   * end.
   */
  protected void addElement() {
    if (document.document == null) {
      createRootElement();
    } else {
      // When an attribute is selected, getSelectedElement first turns it into a child element,
      // which then receives the new children.
      Element owner = getSelectedElement();
      if (owner != null) {
        boolean isFirst = true;
        while (isFirst || getEditDialog().saved) {
          isFirst = false;
          getEditDialog().prepareAdd("元素");
          if (getEditDialog().confirmed) {
            Element child = owner.addElement(getEditDialog().getText2("name"));
            String value = getEditDialog().getText2("value");
            if (value.length() > 0) {
              child.setText(value);
            }
          }
        }
      }
      refreshTree();
    }
  }

  /**
   * Reloads the children of the selected node and expands it. An attribute selection is moved up
   * to its owning element, because the attribute's tree node is reloaded through its parent.
   */
  private void refreshTree() {
    if (dataTree.tree.getSelectionPath() != null) {
      TreePath selectionPath = dataTree.tree.getSelectionPath();
      Object selectedNode = selectionPath.getLastPathComponent();
      if (selectedNode instanceof AttributeTreeNode) {
        selectionPath = selectionPath.getParentPath();
        selectedNode = selectionPath.getLastPathComponent();
      }
      try {
        ((XmlNode) selectedNode).loadChildren();
        dataTree.tree.expandPath(selectionPath);
        dataTree.tree.updateUI();
      } catch (Exception e) {
        ErrorHandler.showError(e);
      }
    }
  }

  /**
   * Works like addElement, except that a missing document leads straight on to adding attributes
   * to the newly created root. Each confirmed dialog adds one attribute. If the root dialog is
   * cancelled, owner is null and nothing else happens.
   */
  protected void addAttribute() {
    Element owner = null;
    if (document.document == null) {
      owner = createRootElement();
    } else {
      owner = getSelectedElement();
    }
    if (owner != null) {
      boolean isFirst = true;
      while (isFirst || getEditDialog().saved) {
        isFirst = false;
        getEditDialog().prepareAdd("属性");
        if (getEditDialog().confirmed) {
          owner.addAttribute(getEditDialog().getText2("name"), getEditDialog().getText2("value"));
        }
      }
      refreshTree();
    }
  }

  /**
   * Shows a message and returns false when there is no document; export, delete and edit all start
   * with this check.
   */
  private boolean hasData() {
    if (document.document == null) {
      ErrorHandler.showMessageAt(this, "没有数据");
      return false;
    } else {
      return true;
    }
  }

  /**
   * Deletes every selected node after confirmation. A selected root (a path with no parent) clears
   * the whole document and stops at once. Otherwise each element or attribute is detached from its
   * dom4j parent, and the parent tree node reloads its children.
   */
  protected void deleteSelected() {
    if (hasData()) {
      TreePath[] selections = dataTree.tree.getSelectionPaths();
      if (selections == null || selections.length == 0) {
        return;
      }
      if (JOptionPane.showConfirmDialog(this, "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        if (selections != null) {
          try {
            for (int i = 0; i < selections.length; i++) {
              TreePath parentPath = selections[i].getParentPath();
              if (parentPath == null) {
                document.document = null;
                refreshView();
                return;
              }
              Object obj = ((XmlNode) selections[i].getLastPathComponent()).getUserObject();
              if (obj instanceof XmlElementHolder) {
                XmlElementHolder holder = (XmlElementHolder) obj;
                holder.element.getParent().remove(holder.element);
              } else {
                AttributeNode attribute = (AttributeNode) obj;
                attribute.attribute.getParent().remove(attribute.attribute);
              }
              ((XmlNode) parentPath.getLastPathComponent()).loadChildren();
            }
          } catch (Exception e2) {
            ErrorHandler.showErrorIn(this, e2);
          }
          // Repaints once after the loop, including after an error partway through.
          dataTree.tree.updateUI();
        }
      }
    }
  }

  /**
   * Edits the selected node or, with nothing selected, the root. The tree reloads only when the
   * dialog was confirmed.
   */
  protected void editSelected() {
    if (hasData()) {
      Object obj = getSelectedUserObject();
      if (obj instanceof XmlElementHolder) {
        XmlElementHolder holder = (XmlElementHolder) obj;
        getEditDialog().editNode(holder.element);
      } else {
        AttributeNode attribute = (AttributeNode) obj;
        getEditDialog().editNode(attribute.attribute);
      }
      if (getEditDialog().confirmed) {
        refreshTree();
      }
    }
  }

  /**
   * With no selection, the tree model's root stands in, so callers get the root's user object.
   */
  private Object getSelectedUserObject() {
    TreePath selectionPath = dataTree.tree.getSelectionPath();
    Object obj;
    if (selectionPath == null) {
      obj = ((XmlNode) dataTree.tree.getModel().getRoot()).getUserObject();
    } else {
      Object selectedNode = selectionPath.getLastPathComponent();
      obj = ((XmlNode) selectedNode).getUserObject();
    }
    return obj;
  }

  private Element getSelectedElement() {
    Object obj = getSelectedUserObject();
    Element element;
    if (obj instanceof XmlElementHolder) {
      XmlElementHolder list = (XmlElementHolder) obj;
      element = list.element;
    } else {
      AttributeNode attribute = (AttributeNode) obj;
      Attribute attr = attribute.attribute;
      TreePath path = dataTree.tree.getSelectionPath();
      int index = path.getPathCount();
      Object node = path.getPathComponent(index - 2);
      XmlElementHolder h = (XmlElementHolder) ((XmlNode) node).getUserObject();
      h.element.remove(attr);
      Element elem = h.element.addElement(attr.getName());
      elem.setText(attr.getText());
      element = elem;
    }
    return element;
  }

  /**
   * These keys serve both as ActionMap keys and as the Name values that ToolAction compares
   * against.
   */
  private static final String ACTION_IMPORT = "imp";
  private static final String ACTION_EXPORT = "exp";
  private static final String ACTION_LOCK = "lock";
  private static final String ACTION_ADD_ELEMENT = "addEle";
  private static final String ACTION_ADD_ATTRIBUTE = "addAtt";
  private static final String ACTION_EDIT = "edit";
  private static final String ACTION_DELETE = "delete";
  /**
   * Last export path, used as the chooser's start; it is null before the first export.
   */
  private String exportPath;

  /**
   * One class serves every toolbar action. The name passed to super becomes Action.NAME, which
   * actionPerformed reads back to pick the panel method.
   */
  static class ToolAction extends AbstractAction {
    final XmlDataPanel panel;

    public ToolAction(XmlDataPanel panel, String name, String tooltip, String icon) {
      super(name, Resource.getIcon(icon));
      this.panel = panel;
      putValue(SHORT_DESCRIPTION, tooltip);
    }

    public void actionPerformed(ActionEvent e) {
      String cmd = (String) getValue("Name");
      if (cmd.equals(ACTION_IMPORT)) {
        DataImporter.importFile(panel);
      } else if (cmd.equals(ACTION_EXPORT)) {
        panel.exportData();
      } else if (cmd.equals(ACTION_LOCK)) {
        // By the time the action fires, the toggle has already changed state, so selected now
        // means locked and editing is turned off.
        panel.setEditEnabled(!panel.lockButton.isSelected());
      } else if (cmd.equals(ACTION_ADD_ELEMENT)) {
        panel.addElement();
      } else if (cmd.equals(ACTION_ADD_ATTRIBUTE)) {
        panel.addAttribute();
      } else if (cmd.equals(ACTION_EDIT)) {
        panel.editSelected();
      } else if (cmd.equals(ACTION_DELETE)) {
        panel.deleteSelected();
      }
    }

  }

  private static void bindHref(ResizableElement shape, String key) {
    List elementList;
    if (key.indexOf("''") >= 0) {
      elementList = shape.model.context.document.selectNodes(StringUtil.replace(key, "''", "'"));
    } else {
      elementList = shape.model.context.document.selectNodes(key);
    }
    if (elementList.size() > 0) {
      Node elem = (Node) elementList.get(0);
      if ((elem instanceof Element) && ((Element) elem).getName().equals("a")) {
        shape.model.setAttribute(
            "href",
            new StringBuffer(String.valueOf(resolveUrl(((Element) elem).attributeValue("href", ""), shape.model.context.dataSource)))
                .append("{%xv('").append(key).append("/@href')%}").toString());
      }
      if (StringUtil.isUrl(elem.getText())) {
        shape.model.setAttribute(
            "href",
            new StringBuffer(String.valueOf(resolveUrl(elem.getText(), shape.model.context.dataSource)))
                .append("{%xv('").append(key).append("')%}").toString());
      }
    }
  }

  /**
   * Builds the canvas element for a data string, choosing by prefix, and sets this panel's
   * document to sheet. For the stxt, img and barcode prefixes the value is expected in the form
   * {%xv('path')%}, and fixed substring offsets cut it back to path.
   */
  public ResizableElement createItem(DocData sheet, String data, Point loc, DocCanvas canvas) {
    document = sheet;
    if (data.startsWith("from ")) {
      ReportBase report = new ReportBase(sheet);
      report.connName = "";
      report.rowSetName = "";
      report.sql = data;
      TableItemEditor table = new TableItemEditor(owner, report);
      // Drops the first eight characters and the last one before unwrapping, e.g. from xs('/r/i')
      // gives '/r/i'. A table whose node is an attribute or has content gets the plain text
      // {%xv()%}.
      String key = ElementFactory.resolvePath(StringUtil.unwrap(data.substring(8, data.length() - 1)), sheet.document);
      Node node = sheet.document.selectSingleNode(key);
      if (node != null
          && (node instanceof Attribute || node.hasContent())) {
        table.setPlainText("{%xv()%}");
      }
      return table;
    } else if (data.startsWith("stxt:")) {
      ParagraphElement para = new ParagraphElement(sheet);
      para.width = 200;
      para.height = 100;
      para.color = Color.BLACK;
      para.background = null;
      para.text = data.substring(5);
      ParagraphView shape = new ParagraphView(owner, para);
      // Offset 11 skips stxt: plus {%xv(' and the last four characters drop ')%}, e.g.
      // stxt:{%xv('/a/b')%} gives /a/b.
      bindHref(shape, ElementFactory.resolvePath(data.substring(11, data.length() - 4), sheet.document));
      return shape;
    } else if (data.startsWith("dic:")) {
      ResizableElement shape = new DicView(owner, sheet);
      shape.setPlainText(data.substring(4));
      return shape;
    } else if (data.startsWith("img:")) {
      ImageNode img = new ImageNode(sheet);
      img.width = 120;
      img.height = 120;
      img.sizeMode = "autosize";
      img.source = data.substring(4);
      ClickableImageView shape = new ClickableImageView(owner, img);
      // Offset 10 is img: plus {%xv('.
      bindHref(shape, ElementFactory.resolvePath(data.substring(10, data.length() - 4), sheet.document));
      return shape;
    } else if (data.startsWith("ext:")) {
      HeaderElement el = new HeaderElement(sheet);
      el.width = 120;
      el.height = 120;
      HashMap attr = new HashMap();
      attr.put("xname", HeaderElement.defaultName);
      attr.put("value", data.substring(4));
      el.putAttributes(attr);
      ExtraTextElement shape = new ExtraTextElement(owner, el);
      return shape;
    } else if (data.startsWith("barcode:")) {
      Hidden b = new Hidden(sheet);
      b.width = 120;
      b.height = 120;
      // QRCode is chosen only when Reflect.isClassPresent reports zxing; otherwise the type is
      // Code128.
      b.barcodeType = (Reflect.isClassPresent("zxing")) ? "QRCode" : "Code128";
      b.barcodeValue = data.substring(8);
      BarcodeField shape = new BarcodeField(owner, b);
      // Offset 14 is barcode: plus {%xv('.
      bindHref(shape, ElementFactory.resolvePath(data.substring(14, data.length() - 4), sheet.document));
      return shape;
    } else if (data.startsWith("input:")) {
      TextAreaElement textarea = new TextAreaElement(sheet);
      textarea.value = data.substring(6);
      textarea.format = "0001";
      TextUtil shape = new TextUtil(owner, textarea);
      return shape;
    } else if (data.startsWith("guide:") && canvas != null) {
      String filePath = data.substring(6);
      String key = ElementFactory.resolvePath(filePath, sheet.document);
      // For HTML tables the key is extended to row level so that columns are collected from a row,
      // e.g. /html/body/table becomes /html/body/table/tbody/tr.
      if (key.startsWith("/html")) {
        if (key.endsWith("/table")) {
          key = new StringBuffer(String.valueOf(key)).append("/tbody/tr").toString();
        } else if (key.endsWith("/table/tbody")) {
          key = new StringBuffer(String.valueOf(key)).append("/tr").toString();
        }
      }
      // The wizard receives from xs('path') with the original, unextended path, while fieldList
      // comes from the extended key. No element is returned in this case.
      data = new StringBuffer("xs('").append(data.substring(6)).append("')").toString();
      Node el = sheet.document.selectSingleNode(key);
      ArrayList fieldList = XmlNodeSource.collectColumns(el);
      owner.getDataWizard().openForComponent(
          document,
          new StringBuffer("from ").append(data).toString(),
          loc,
          canvas,
          fieldList);
      return null;
    }
    // Generic case: a text element that holds data unchanged.
    ResizableElement shape = new ResizableElement(owner, sheet);
    shape.model.text = "";
    shape.setPlainText(data);
    // Text with a colon before a template, in either ASCII or full-width form and not at position
    // zero, gets double width, e.g. Name:{%xv('/n')%}.
    if (data.indexOf(":{%") > 0
        || data.indexOf("：{%") > 0) {
      shape.setSize(shape.getWidth() * 2, shape.getHeight());
    }
    if (data.startsWith("{%xv")) {
      // A binding ending in true)%} becomes an HTML text box. Its docType is xdoc when the root
      // element is named xdoc, otherwise html.
      if (data.endsWith("true)%}")) {
        TextBoxElement textBox = new TextBoxElement(sheet);
        String docType = "html";
        if (sheet.document.getRootElement().getName().equals("xdoc")) {
          docType = "xdoc";
        }
        textBox.docType = docType;
        textBox.width = 120;
        textBox.height = 120;
        textBox.targetType = "content";
        textBox.html = data;
        Box.setText(textBox, "");
        shape = new HtmlDoc(owner, textBox);
      } else {
        // Strips {%xv(' and ')%}, e.g. {%xv('/a/b')%} gives /a/b.
        String key = data.substring(6, data.length() - 4);
        List nodeList;
        if (key.indexOf("''") >= 0) {
          nodeList = sheet.document.selectNodes(StringUtil.replace(key, "''", "'"));
        } else {
          nodeList = sheet.document.selectNodes(key);
        }
        if (nodeList.size() > 0) {
          Node elem = (Node) nodeList.get(0);
          if (elem instanceof Element) {
            if (((Element) elem).getName().equals("a")) {
              shape.model.setAttribute(
                  "href",
                  new StringBuffer(String.valueOf(
                      resolveUrl(((Element) elem).attributeValue("href", ""), sheet.dataSource)))
                      .append("{%xv('").append(key).append("/@href')%}").toString());
            } else if (((Element) elem).getName().equals("img")) {
              // An img element replaces the text element with an image view whose src is bound to
              // key/@src. The data-source prefix is added only for keys under /html.
              shape = new ClickableImageView(owner, sheet);
              shape.model.setAttribute(
                  "src",
                  new StringBuffer(String.valueOf(key.startsWith("/html") ? resolveUrl(((Element) elem)
                      .attributeValue("src", ""), sheet.dataSource) : "")).append("{%xv('").append(
                      key).append("/@src')%}").toString());
            }
          }
          // These text checks run after the element checks. An image URL in the text therefore
          // replaces any shape made above, and a plain URL sets href to a binding of key with no
          // prefix.
          String text = elem.getText();
          if (StringUtil.isImageUrl(text)) {
            shape = new ClickableImageView(owner, sheet);
            shape.model.setAttribute(
                "src",
                new StringBuffer(String.valueOf(key.startsWith("/html") ? resolveUrl(text, sheet.dataSource) : ""))
                    .append("{%xv('").append(key).append("')%}").toString());
          } else if (StringUtil.isUrl(text)) {
            shape.model.setAttribute("href", new StringBuffer("{%xv('").append(key).append("')%}")
                .toString());
          }
        }
      }
    }
    return shape;
  }

  /**
   * Returns only a base prefix, never the URL itself: empty for anything starting with http,
   * otherwise dataSource with a trailing slash, which callers follow with the binding expression.
   */
  private static String resolveUrl(String url, String dataSource) {
    return (url.startsWith("http")) ? "" : FileUtils.withTrailingSlash(dataSource);
  }

  /**
   * Expects a non-null document. It shows the document's data source in the address field and
   * rebuilds the tree.
   */
  public void setDocument(DocData document) {
    this.document = document;
    addressField.setText(document.dataSource);
    refreshView();
  }

  /**
   * The tree that already has the double-click listener, so refreshView adds that listener only
   * once per tree instance.
   */
  private Object mouseListenedTree;

  /**
   * Rebuilds the tree from document.document and reapplies its setup; export is enabled only when
   * there is data. The popup menu, Delete key binding and transfer handler are set on every call.
   * The mouse listener is added only when the tree differs from mouseListenedTree.
   */
  protected void refreshView() {
    getActionMap().get(ACTION_EXPORT).setEnabled(document.document != null);
    if (document.document != null) {
      dataTree.setElement(document.document.getRootElement());
      EditPopupMenu.install(dataTree.tree);
      dataTree.tree.getActionMap().put(ACTION_DELETE, getActionMap().get(ACTION_DELETE));
      dataTree.tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), ACTION_DELETE);
      dataTree.tree.setDragEnabled(true);
      dataTree.tree.setTransferHandler(new TreeNodeTransferHandler());
      if (mouseListenedTree != dataTree.tree) {
      mouseListenedTree = dataTree.tree;
      dataTree.tree.addMouseListener(new MouseListener() {
        public void mouseClicked(MouseEvent e) {
          // A left double-click on a node opens the edit dialog only while the panel is unlocked;
          // clicks on empty space are ignored.
          if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
            if (isEditable()
                && dataTree.tree.getPathForLocation(e.getX(), e.getY()) != null) {
              editSelected();
            }
          }
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
      });
      }
    } else {
      dataTree.setElement(null);
    }
    // Edit mode needs both a document and an unlocked panel.
    dataTree.setEditMode(document.document != null && isEditable());
  }

  public ArrayList listFields(String key) {
    ArrayList fields = new ArrayList();
    if (document.document != null) {
      Node node = document.document.selectSingleNode(key);
      if (node != null) {
        if (node instanceof Element) {
          Element element = (Element) node;
          String filter = "";
          List attributes = element.attributes();
          // 列出node的属性。
          for (int i = 0; i < attributes.size(); i++) {
            String name = ((Attribute) attributes.get(i)).getName();
            LookupField f = new LookupField(new StringBuffer("@").append(name).toString(),
                Types.VARCHAR);
            f.aliases.put("ALISE", name);
            fields.add(f);
          }
          List children = element.elements();
          boolean repeat = false;
          int repeatIndex = 0;
          // 检测node的子结点的重复性。
          for (int i = 0; i < children.size(); i++) {
            String name = ((Element) children.get(i)).getName();
            repeat = false;
            // Counting stops as soon as a second sibling with the same name is found.
            int repeatNum = 0;
            for (int j = 0; j < children.size(); j++) {
              if (((Element) children.get(j)).getName().equals(name)) {
                repeatNum++;
                if (repeatNum > 1) {
                  repeat = true;
                  break;
                }
              }
            }
            repeatIndex = 0;
            if (repeat) {
              // The index is the 1-based position among same-named siblings, found by counting
              // those before i.
              repeatIndex = 1;
              for (int j = 0; j < i; j++) {
                if (((Element) children.get(j)).getName().equals(name)) {
                  repeatIndex++;
                }
              }
            }
            LookupField f = new LookupField(((repeatIndex > 0) ? (name + "[" + repeatIndex + "]")
                : name), Types.VARCHAR);
            f.aliases.put("ALISE",
                repeatIndex > 0 ? (name + "_" + repeatIndex) : name);
            fields.add(f);
          }
        }
        if (fields.size() == 0) {
          LookupField f = new LookupField("/", Types.VARCHAR);
          f.aliases.put("ALISE", node.getName());
          fields.add(f);
        }
      }
    }
    return fields;
  }

  /**
   * importData treats a null result as nothing chosen.
   */
  private String chooseText() {
    getPicker().setLocationRelativeTo(toolBar);
    return getPicker().choose();
  }

  private DataChooserDialog pickerDialog;

  public DataChooserDialog getPicker() {
    if (pickerDialog == null) {
      pickerDialog = new DataChooserDialog(owner);
    }
    return pickerDialog;
  }

  /**
   * Writes path as the text of the selected element or attribute; without a selection nothing
   * changes.
   */
  public void handleSelection(XmlTree tree, String path) {
    TreePath selectionPath = tree.getSelectionPath();
    if (selectionPath != null) {
      Object obj = ((XmlNode) selectionPath.getLastPathComponent()).getUserObject();
      if (obj instanceof XmlElementHolder) {
        XmlElementHolder holder = (XmlElementHolder) obj;
        holder.element.setText(path);
      } else {
        AttributeNode attribute = (AttributeNode) obj;
        attribute.attribute.setText(path);
      }
    }
  }

  /**
   * Keeps one _xdata default parameter in step with document.dataSource. An existing one only has
   * its title updated before the method returns. Otherwise a new file-type parameter is appended
   * and the parameter panel is reloaded.
   */
  public void updateDataParam() {
    for (int i = 0; i < document.defaults.size(); i++) {
      ParamItem param = (ParamItem) document.defaults.get(i);
      if (param.key.equals("_xdata")) {
        param.title = document.dataSource;
        return;
      }
    }
    ParamItem param = new ParamItem("_xdata", document.dataSource, "数据");
    param.type = "file";
    document.defaults.add(param);
    owner.paramPanel.setDocument(document);
  }
}
