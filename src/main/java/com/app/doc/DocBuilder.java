/*
 * Builds the main Swing window of a document designer. It has a file and options toolbar on top, a
 * left split with parameter, data and outline tabs above library tabs that are built on first use,
 * a tab strip of document views beside a property panel, and a bottom strip of three view toggles
 * whose index picks a CardLayout card. Each document tab wraps a PageLayoutView, and commands
 * reach the selected one through getCurrentView and syncDocument; the run view renders into a
 * separate SheetPanel. Opening, saving and closing go through ElementFactory and AppSettings, and
 * targets starting with ElementFactory.serverPrefix go to a DocManager instead of the disk. The
 * constructor runs initUI, which builds every widget the other methods use; startApplication hosts
 * one instance in a static frame, and main starts it on the event thread.
 */
package com.app.doc;

import com.hg.doc.outline.ElementNode;
import com.hg.doc.outline.OutlinePanel;
import com.hg.doc.outline.OutlineWrapper;
import com.hg.doc.tree2.NavigatorPanel;
import com.hg.jpdprint.UrlFileChooser;
import com.hg.sql.SqlConnection;
import com.sollatec.swing.ClosableTab;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.ExtensionFileFilter;
import com.sollatec.swing.ExtensionFileFilter2;
import com.sollatec.swing.FilePreview;
import com.sollatec.swing.FontFactory;
import com.sollatec.swing.FullScreenWindow;
import com.sollatec.swing.MenuButton;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.sollatec.swing.StatusBar;
import com.sollatec.swing.StatusRegion;
import com.sollatec.swing.ToolbarAction;
import com.sollatec.swing.Icons;
import com.hg.util.DateUtil;
import com.hg.util.DbConnector;
import com.hg.util.FileUtil;
import com.hg.util.HgException;
import com.hg.util.MacAddressUtil;
import com.hg.util.SysMgr;
import com.hg.util.SystemProperties;
import com.hg.util.ValueConverter;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Receives server connect and disconnect callbacks through onConnected and onDisconnected, and
 * frame events as a WindowListener, where only windowClosing does any work.
 */
public class DocBuilder extends JComponent implements XdocListener,
		WindowListener {
	/**
	 * Loaded from the root directory by createInitialDocument as the starting document; it is also
	 * the first entry of DEFAULT_TEMPLATES, so recordRecent keeps it out of the recent list.
	 */
	private static final String TEMPLATE_NAME = "template.xdoc";
	public JMenuBar menuBar;
	protected JSplitPane splitMain;
	private SheetPanel sheetPanel;
	public StatusBar statusBar;
	/**
	 * Set by startApplication after the first file is opened. When true, closing the window asks
	 * about every tab and ends the JVM; when false, the frame is only hidden.
	 */
	private boolean exitOnClose = false;
	private EditableComboBox stepCombo;
	/**
	 * Alignment step in document units, kept equal to the step combo (1 to 8, default 4).
	 * getStepPx scales it by the zoom.
	 */
	private int stepSize = 4;
	public JToolBar rightToolBar;
	private WindowHelper windowHelper;
	private DocMenuHelper newDocMenuHelper;
	/** 是否显示向导 */
	private boolean showGuide = false;
	/**
	 * Keys such as "new", "save" and "print" are shared by createActions, bindKeyStrokes,
	 * createFileToolBar and createMenuBar, so a key renamed in one place must be renamed in all of
	 * them.
	 */
	private HashMap<String, Action> actions = new HashMap<String, Action>();
	public DocManager serverPanel;
	/**
	 * Last file or folder used by the file dialogs. It may name a file or a directory, so
	 * getBaseDirectory and chooseSaveFile check which; initUI restores it from setting "url" and
	 * saveSettings writes it back.
	 */
	private String currentPath = "";
	private FilePreview filePreview;
	/**
	 * Rows of {file name, menu label}. The built-in submenu of refreshRecentMenu finds a row by
	 * its label, and recordRecent compares the file names under the root directory.
	 */
	private static final String[][] DEFAULT_TEMPLATES = {
			{ TEMPLATE_NAME, "缺省模板" }, { "layout.xdoc", "布局模板" },
			{ "slide.xdoc", "幻灯片版式" } };
	public ElementPalette designTabs;
	public TextEditPanel bottomPanel;
	public RightPanel rightPanel;
	public DataBinder dataBinder;
	public FontToolBar topBar;
	public ParagraphToolBar topBarHandler;
	public NavigatorPanel libPanel;
	public JFrame frame;
	public EditableComboBox maxRowsCombo;
	protected JTabbedPane docTabs;
	public LibraryPanel componentLib;
	public StyleLib styleLib;
	public XmlDataPanel dataPanel;
	public DocPropertyPanel propertyPanel;
	/** the floating window of the property panel while it is undocked; null while docked */
	public WXWindow propertyPane;
	private JToggleButton antiAliasButton;
	private JTabbedPane libTabs;
	private JLabel pathLabel;
	private OutlinePanel outlinePanel;
	private JToggleButton gridButton;
	protected PopupItemBuilder menuFactory;
	protected TablePopupMenu statusFactory;
	public FormatPainter selectTool;
	private CardLayout cardLayout;
	private JPanel cardHost;
	protected DocTreePanel paramPanel;
	private JTabbedPane baseTabs;
	protected JSplitPane rightSplit;
	/**
	 * Three toggles in one ButtonGroup. The selected index is both the card name shown in cardHost
	 * and the value of getActiveTabIndex: 0 design, 1 run, 2 server.
	 */
	private JToggleButton[] viewToggles;
	private CollapsibleButton showViewButton;
	protected JPanel topToolPanel;
	private MenuButton recentMenuButton;
	private MenuButton templateMenuButton;
	private JButton fullScreenButton;
	private CollapsibleButton moreOptionsButton;
	private JToggleButton enterMarkButton;
	private JButton lafButton;
	private JButton mailButton;
	protected OverflowToolBar fileToolBar;
	protected JSplitPane fieldTreeSplit;
	/**
	 * Non-null exactly while full screen is on; toggleFullScreen uses the null check as its on/off
	 * state.
	 */
	private FullScreenWindow fullScreenWindow = null;
	/**
	 * Shared by every ClosableTab that addTab installs. It closes whichever tab is selected
	 * through closeCurrentTab(false), so unsaved changes are still confirmed.
	 */
	private ActionListener tabCloseListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			closeActiveTab();
		}
	};
	public String userName = "";
	/**
	 * Cache for getSerialNumber; null until its first call.
	 */
	private String sn0 = null;
	/**
	 * Last canvas handed to setFocusedItem. getFocusedItem ignores it when it is null or no longer
	 * has a parent.
	 */
	private DocCanvas focusedItem;
	/**
	 * Multiplier for scaleToPx and pxToUnit. Change it only through setZoom, which also recomputes
	 * pageSizePx and pageHeightPx.
	 */
	private double zoomFactor = 1;
	/**
	 * Seven slots, indexed by component type, filled on demand by getCompCache; updateLayoutCache
	 * empties all of them.
	 */
	private LayoutWizard[] compCache = new LayoutWizard[7];
	private int pageHeightPx;
	private Dimension pageSizePx;
	/**
	 * Static, so startApplication builds the frame and the editor once per JVM; later calls only
	 * show the frame again.
	 */
	private static JFrame mainFrame;
	private static final String APP_TITLE = "XDOC Builder 9.2.9";
	private JPopupMenu actionsMenu;
	private ImageLib imageLibHolder;
	private ComponentLibHolder componentLibHolder;
	private FindReplaceDialog menuHolder;
	private DataSourceWizard dataWizard;
	private PopupItemBuilder popupHolder;
	private ShapeLib shapeLibHolder;
	private TextStyleDialog editorHolder;

	/**
	 * Created on first use and reused afterwards. showPageSetup reads the helper's confirmed flag
	 * right after setVisible(true), and the same instance keeps the last page setup.
	 */
	public WindowHelper getWindowHelper() {
		if (windowHelper == null) {
			windowHelper = new WindowHelper(this);
		}
		return windowHelper;
	}

	/**
	 * Created on first use. It is a separate helper from the recent-files popup, which
	 * refreshRecentMenu builds directly.
	 */
	public DocMenuHelper getRecentMenu() {
		if (newDocMenuHelper == null) {
			newDocMenuHelper = new DocMenuHelper();
		}
		return newDocMenuHelper;
	}

	/**
	 * Every tab component is a DocTab. The index must be a valid tab index; -1, which means
	 * nothing is selected, makes getComponentAt throw.
	 */
	public PageLayoutView getViewAt(int index) {
		return ((DocTab) docTabs.getComponentAt(index)).getView();
	}

	/**
	 * Ends cell editing when the focused canvas sits inside a TableCanvas. saveDocument and
	 * onViewChanged call it before syncDocument.
	 */
	private void refreshParentPanel() {
		DocCanvas f = getFocusedItem();
		if (f != null && f.getParent() != null
				&& f.getParent() instanceof TableCanvas) {
			((TableCanvas) f.getParent()).stopEditing();
		}
	}

	public PageLayoutView getCurrentView() {
		return getViewAt(docTabs.getSelectedIndex());
	}

	/**
	 * The design toggle (index 0) yields the synced document of the current tab; any other
	 * selected toggle reads the SheetPanel's document instead.
	 */
	public DocData getCurrentDocument() {
		return (getActiveTabIndex() == 0 ? getCurrentView()
				.syncDocument() : sheetPanel.getDocument());
	}

	/**
	 * Writes "x/y" into status region 1, the 60-pixel region created with "0/0" in
	 * createToolBarPanel.
	 */
	public void showPosition(int x, int y) {
		statusBar.setText(1, new StringBuffer().append(x).append("/").append(y)
				.toString());
	}

	public void showStatusMessage(String text) {
		statusBar.setMessage(text);
	}

	/** 由窗口关闭事件处理程序调用 */
	public void onWindowClose() {
		// Each tab is selected in turn because confirmClose works on the current view. A Cancel on
		// any tab stops the exit and leaves every tab open; settings are saved only after all tabs
		// pass.
		if (exitOnClose) {
			for (int i = 0; i < docTabs.getTabCount(); i++) {
				docTabs.setSelectedIndex(i);
				if (!confirmClose()) {
					return;
				}
			}
			saveSettings();
			System.exit(0);
		} else if (frame != null) {
			frame.setVisible(false);
		}
	}

	/**
	 * Writes UI state to AppSettings key by key, then calls AppSettings.save once. Library states
	 * are stored only for libraries that were actually created, so a library never opened keeps
	 * its old setting.
	 */
	public void saveSettings() {
		AppSettings.set("maxRows", maxRowsCombo.getSelectedItem()
				.toString());
		if (dataWizard != null) {
			// The guide flag follows the wizard's checkbox only once the wizard exists; otherwise
			// the value read at startup is written back unchanged.
			showGuide = dataWizard.showOnNewCheckBox.isSelected();
		}
		AppSettings.set("showGuide", String.valueOf(showGuide));
		AppSettings.set("antialias", String.valueOf(
				antiAliasButton.isSelected()));
		if (componentLib != null) {
			AppSettings.set("compLib", componentLib.serializeState());
		}
		if (styleLib != null) {
			AppSettings.set("styleLib", styleLib.serializeState());
		}
		if (imageLibHolder != null && imageLibHolder.imageLibrary != null) {
			AppSettings.set("imgLib", imageLibHolder.imageLibrary.serializeState());
		}
		if (shapeLibHolder != null && shapeLibHolder.shapeLibrary != null) {
			AppSettings.set("shapeLib", shapeLibHolder.shapeLibrary.serializeState());
		}
		AppSettings.set("splitLocation", String.valueOf(splitMain
				.getDividerLocation()));
		AppSettings.set("step", stepCombo.getSelectedItem().toString());
		AppSettings.set("grid", String.valueOf(gridButton.isSelected()));
		AppSettings.setInt("toolTabInx",
				libTabs.getSelectedIndex());
		AppSettings.setInt("baseTabInx",
				baseTabs.getSelectedIndex());
		AppSettings.setInt("leftSplit",
				fieldTreeSplit.getDividerLocation());
		// Stores the property panel's width, not the divider position. For a split 1000 wide with
		// its divider at 750, 250 is stored; restorePropertySplit later puts the divider at 950 on
		// a split 1200 wide.
		AppSettings.setInt("propSplit",
				rightSplit.getWidth() - rightSplit.getDividerLocation());
		AppSettings.set("moreShape", String.valueOf(designTabs.shapeGroup
				.isSelected()));
		AppSettings.set("moreComp", String.valueOf(designTabs.advancedGroup
				.isSelected()));
		AppSettings.set("moreInput", String.valueOf(designTabs.inputGroup
				.isSelected()));
		AppSettings.set("moreOption", String.valueOf(moreOptionsButton
				.isSelected()));
		AppSettings.set("moreAlign", String
				.valueOf(rightPanel.moreAlignButton.isSelected()));
		AppSettings.set("moreXmlDrag", String.valueOf(dataPanel.commonDragTypes
				.isSelected()));
		AppSettings.set("showView", String
				.valueOf(showViewButton.isSelected()));
		AppSettings.set("enterMark", String.valueOf(enterMarkButton
				.isSelected()));
		AppSettings.set("url", currentPath);
		AppSettings.save();
	}

	/**
	 * Picks a default save name in steps: the file name of the document path without its last
	 * extension; otherwise the trimmed text of the first floating item's group, passed through
	 * XmlUtil.fixName; then anything up to the last colon is dropped, and "xdoc" is used when
	 * nothing is left.
	 */
	private String suggestDocName() {
		String name = getCurrentView().getDefaultDocument().path;
		if (name.length() > 0) {
			name = FileUtil.baseName(name);
			// A dot at position 0 does not count, so a name such as ".xdoc" keeps its text. If
			// FileUtil.baseName gives "report.v2.xdoc", cutting at the last dot leaves
			// "report.v2".
			if (name.indexOf(".") > 0) {
				name = name.substring(0, name.lastIndexOf("."));
			}
		}
		if (name.length() == 0 && getCurrentView().floatingItems.size() > 0) {
			name = ((ItemBlock) getCurrentView().floatingItems.get(0)).toGroup().toString()
					.trim();
			if (name.length() > 0) {
				name = XmlUtil.fixName(name);
			}
		}
		// 58 is the code of ':'. For example "ns:title" becomes "title".
		if (name.indexOf(58) >= 0) {
			name = name.substring(name.lastIndexOf(58) + 1);
		}
		if (name.length() == 0) {
			name = "xdoc";
		}
		return name;
	}

	/**
	 * Returns the chosen path, or "" on cancel. Either way currentPath is updated: to the chosen
	 * file, or to the folder the user was browsing.
	 */
	private String chooseSaveFile(String defaultName, String saveFileTitle) {
		String result = "";
		JFileChooser chooser = FileDialogs.createFileChooser();
		File f;
		// A bare name is placed in the folder of currentPath (or in currentPath itself when it is
		// a directory); a name that already contains a separator is used unchanged.
		if (defaultName.indexOf("/") < 0 && defaultName.indexOf("\\") < 0) {
			File f2 = new File(currentPath);
			if (f2.isDirectory()) {
				f = new File(new StringBuffer().append(f2.getPath()).append(
						"/").append(defaultName).toString());
			} else {
				f = new File(new StringBuffer().append(f2.getParent()).append(
						"/").append(defaultName).toString());
			}
		} else {
			f = new File(defaultName);
		}
		chooser.setSelectedFile(f);
		chooser.setDialogTitle(saveFileTitle);
		Icons.setFileIconView(chooser);
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			result = chooser.getSelectedFile().getPath();
			// A name typed without any dot gets the text of the active ExtensionFileFilter's
			// toString appended. Other filter types add nothing.
			if (chooser.getSelectedFile().getName().indexOf(".") < 0
					&& chooser.getFileFilter() instanceof ExtensionFileFilter) {
				result = new StringBuffer().append(result).append(
						chooser.getFileFilter().toString()).toString();
			}
			currentPath = result;
		} else {
			currentPath = chooser.getCurrentDirectory().getPath();
		}
		return result;
	}

	/**
	 * Saves the run view's document or the current tab's document. The target can be the tab's
	 * owner (no file written), the document's own path, a name typed for the server, or a file
	 * chosen in a dialog. A successful write clears the modified flag that confirmClose reads
	 * through getHasHeader.
	 */
	public void saveDocument(boolean saveAs) {
		String saveFileTitle = saveAs ? "另存为" : "保存";
		String targetFileName = "";
		String name = "";
		// Run view: the name comes from the sheet document's "title" attribute, and the user
		// always picks the file.
		if (getActiveTabIndex() == 1) {
			name = sheetPanel.getDocument().getAttr("title");
			if (name.length() > 0) {
				name = XmlUtil.fixName(name);
			}
			if (name.length() == 0) {
				name = "xdoc";
			}
			targetFileName = chooseSaveFile(name, saveFileTitle);
		} else {
			// A plain save of a tab with an owner writes back into the owner and returns at once,
			// so nothing reaches the disk or the recent list.
			if (saveAs == false) {
				if (getCurrentView().owner != null) {
					if (getCurrentView().owner.name.equals("$thumb$")) {
						// 保存缩略图
						String tx;
						DocData saved = getCurrentView()
								.syncDocument();
						// The thumbnail is the XML of the first item. With no items, a Box holding
						// all sections is laid out to fit them and then serialised instead.
						if (saved.items.size() > 0) {
							tx = DocXml
									.toElement((ItemData) saved.items
											.get(0)).asXML();
						} else {
							Box box = new Box(saved);
							box.parent = null;
							// sizeMode is "autosize" only while layout runs and is "normal" again
							// when the box is serialised.
							box.sizeMode = "autosize";
							box.children.addAll(saved.sections);
							box.layout();
							box.sizeMode = "normal";
							tx = DocXml.toElement(box).asXML();
						}
						getCurrentView().owner.context.attributes.put("thumb", tx);
					} else {
						getCurrentView().owner.cachedDoc = getCurrentView()
								.syncDocument();
					}
					getCurrentView().setHasHeader(false);
					return;
				}
				name = getCurrentView().getDefaultDocument().path;
			}
			// An empty name means either save-as or a document that has never been saved; both ask
			// where to save.
			if (name.length() == 0) {
				name = suggestDocName();
				// When a server URL is configured but no server panel exists yet, the login prompt
				// comes first so that the server option can be offered.
				if (serverPanel == null && SysMgr
						.getProperty("serverUrl").length() > 0) {
					getServerPanel().promptLogin();
				}
				if (isServerConnected()) {
					SearchField nameField = new SearchField(
							new StringBuffer().append(name).append(".xdoc")
							.toString());
					// The dialog reopens while OK is pressed with an empty name. Choice 0 saves to
					// the server, choice 2 falls back to the file dialog, and any other result
					// (including closing the dialog, -1) leaves targetFileName empty, so nothing
					// is saved.
					while (true) {
						int k = JOptionPane.showOptionDialog(this, new Object[] {
								"保存到服务器", nameField }, saveFileTitle,
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE, null, new Object[] {
										"确定", "取消", "保存到文件" }, null);
						if (k == 0) {
							String tmp = nameField.getText();
							if (tmp.length() > 0) {
								String path = serverPanel
										.getCurrentName();
								// With the server folder "reports" and the typed name "a.xdoc",
								// the target becomes serverPrefix + "reports/a.xdoc".
								if (path.length() > 0) {
									path = new StringBuffer().append(path)
											.append("/").toString();
								}
								// Server targets carry ElementFactory.serverPrefix in front of the
								// folder and name. The upload branch below strips it again, and
								// the prefix is how such targets are recognised.
								targetFileName = new StringBuffer().append(
										ElementFactory.serverPrefix).append(path)
										.append(tmp).toString();
								break;
							} else
								ErrorHandler.showMessage("名称不能为空");
						} else {
							if (k == 2) {
								targetFileName = chooseSaveFile(name, saveFileTitle);
							}
							break;
						}
					}
				} else {
					targetFileName = chooseSaveFile(name, saveFileTitle);
				}
			} else {
				// A path without a document extension (for example an imported file) loses its
				// extension and goes through the file dialog; cancelling there gives "" and skips
				// the save.
				if (!ElementFactory.isDocExtension(FileUtil.fileExtension(name))) {
					if (name.indexOf(".") > 0) {
						name = name.substring(0, name.lastIndexOf("."));
					}
					name = chooseSaveFile(name, saveFileTitle);
				}
				targetFileName = name;
			}
		}
		// Empty means the user cancelled somewhere above.
		if (targetFileName.length() > 0) {
			DocData toSave;
			if (getActiveTabIndex() == 1) {
				toSave = sheetPanel.getDocument();
			} else {
				refreshParentPanel();
				toSave = getCurrentView().syncDocument();
				// The tab's current scale is stored with the document.
				toSave.scale = getCurrentView().getScale();
			}
			// Only document formats rebind the document's path, so exporting to another format
			// leaves the tab tied to its old file.
			if (ElementFactory.isDocExtension(FileUtil.fileExtension(targetFileName))) {
				toSave.path = targetFileName;
			}
			try {
				// Server targets are rendered in memory, in the format named by the target's
				// extension, and passed to the server panel without the prefix.
				if (targetFileName.startsWith(ElementFactory.serverPrefix)) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					DocumentIO
							.writeAsFormat(toSave, out,
									DocumentIO
											.getFileType(targetFileName));
					serverPanel.loadFromStream(new java.io.ByteArrayInputStream(out.toByteArray()), targetFileName
							.substring(ElementFactory.serverPrefix
									.length()));
					getCurrentView().setHasHeader(false);
				} else {
					ElementFactory.save(toSave, targetFileName);
					// The modified flag is cleared only for document formats saved from the design
					// view; an export leaves the tab marked as modified.
					if (getActiveTabIndex() == 0
							&& ElementFactory.isDocExtension(FileUtil
									.fileExtension(targetFileName))) {
						getCurrentView().setHasHeader(false);
					}
				}
				// Only names with a known extension enter the recent list, and recordRecent
				// further skips the built-in templates.
				if (targetFileName.lastIndexOf('.') > 0
						&& ElementFactory.isKnownExtension(targetFileName
								.substring(targetFileName.lastIndexOf('.') + 1))) {
					recordRecent(targetFileName);
					refreshRecentMenu();
				}
				updateLayoutCache(targetFileName);
				showStatusMessage("保存完毕");
				updateTabTitle();
			} catch (Exception e1) {
				ErrorHandler.showErrorIn(this, e1);
				// After the error is shown, save-as runs again; this repeats while each attempt
				// fails and the user keeps choosing a file.
				saveDocument(true); // 再尝试另存一次
			}
		}
	}

	/**
	 * Saving over layout.xdoc in the root directory empties every compCache slot, so getCompCache
	 * builds new LayoutWizards on the next request.
	 */
	private void updateLayoutCache(String targetFileName) {
		if (targetFileName.equals(new StringBuffer().append(
				FileDialogs.getRootDir()).append("/").append(
				"layout.xdoc").toString())) {
			java.util.Arrays.fill(compCache, null);
		}
	}

	/**
	 * Returns the index of the selected view toggle, or 0 when none is selected.
	 */
	private int getActiveTabIndex() {
		for (int i = 0; i < viewToggles.length; i++) {
			if (viewToggles[i].isSelected())
				return i;
		}
		return 0;
	}

	/**
	 * True only when the server panel exists and its connection reports connected.
	 */
	public boolean isServerConnected() {
		if (serverPanel != null && serverPanel.connection.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * An untitled document shows "文档" followed by the tab count, e.g. "文档3" with three tabs. The
	 * tooltip keeps the full path, and the title uses the path with the extension stripped.
	 */
	protected void updateTabTitle() {
		int selIndex = docTabs.getSelectedIndex();
		String title = getCurrentView().getDefaultDocument().path;
		if (title.length() == 0) {
			title = new StringBuffer().append("文档").append(docTabs.getTabCount())
					.toString();
		}
		docTabs.setToolTipTextAt(selIndex, title);
		docTabs.setTitleAt(selIndex, FileDialogs.stripXdocExt(title));
		try {
			// getTabComponentAt is looked up by reflection. If the method is missing or the tab
			// has no component, the exception is swallowed and only the text title changes.
			Component c = (Component) docTabs.getClass().getMethod(
					"getTabComponentAt", new Class[] { int.class }).invoke(
					docTabs, new Integer[] { new Integer(
							docTabs.getSelectedIndex()) });
			c.doLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the synced document of the current tab to the stream; the run view is not considered.
	 */
	public void writeDocument(OutputStream out) throws HgException {
		DocXml.write(getCurrentView()
				.syncDocument(), out);
	}

	public ResizableElement getEditorByName(String name) {
		return getCurrentView().findItemByName(name);
	}

	/**
	 * For an existing file, returns its parent folder, or "" when it has none. Otherwise returns
	 * currentPath as it is, whether it is a folder or does not exist.
	 */
	public String getBaseDirectory() {
		File f = new File(currentPath);
		if (f.isFile()) {
			f = f.getParentFile();
			if (f != null) {
				return f.getPath();
			} else {
				return "";
			}
		} else {
			return f.getPath();
		}
	}

	/**
	 * The preview accessory is built once and reused; each call attaches it to a new chooser and
	 * registers it as that chooser's property listener. asTemplate is passed on to openFile.
	 */
	public void openFileDialog(boolean asTemplate) {
		UrlFileChooser chooser = new UrlFileChooser();
		chooser.setFileFilter(new ExtensionFileFilter2(ElementFactory.getExtensions()));
		chooser.setFileOrUrl(currentPath);
		if (filePreview == null) {
			filePreview = new DocFilePreview(this, chooser);
			filePreview.setPreferredSize(new Dimension(140, 0));
		}
		filePreview.chooser = chooser;
		chooser.addPropertyChangeListener(filePreview);
		chooser.setAccessory(filePreview);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			currentPath = chooser.getChosenPath();
			openFile(currentPath, "", asTemplate);
		} else {
			currentPath = chooser.getCurrentDirectory().getPath();
		}
	}

	public void addDocument(DocData doc) {
		addDocumentWithTree(doc, null);
	}

	/**
	 * With an owner, a tab already showing that same owner object is selected instead of opening a
	 * second copy. A document without an "id" attribute gets one before its view is built.
	 */
	public void addDocumentWithTree(DocData doc, ExportRequest owner) {
		if (owner != null) {
			for (int i = 0; i < docTabs.getTabCount(); i++) {
				if (owner == ((DocTab) docTabs.getComponentAt(i)).getView().owner) {
					docTabs.setSelectedIndex(i);
					return;
				}
			}
		}
		if (doc.getAttr("id").length() == 0) {
			doc.generateId();
		}
		PageLayoutView view = createView(doc);
		view.owner = owner;
		addTab(view);
		// selectViewToggle clicks the design toggle, which runs onViewChanged and leaves any run
		// view; the new tab then starts its dragger and begins unmodified.
		selectViewToggle(0);
		view.dragger.start();
		view.setHasHeader(false);
		view.requestFocus();
		updateTabTitle();
	}

	/**
	 * Rebuilds the recent-files popup from AppSettings.recentFiles: one item per non-empty path,
	 * labelled without the extension, with the full path in the tooltip that the listener opens.
	 * The clear item appears only when at least one entry was added.
	 */
	private void refreshRecentMenu() {
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem mi = (JMenuItem) e.getSource();
				try {
					openPath(mi.getToolTipText(), "");
				} catch (Exception e1) {
					ErrorHandler.showError(e1);
				}
			}
		};
		ArrayList recent = AppSettings.recentFiles;
		JPopupMenu menu = recentMenuButton.getPopupMenu();
		menu.removeAll();
		boolean has = false;
		for (int i = 0; i < recent.size(); i++) {
			if (((String) recent.get(i)).length() > 0 && menu != null) {
				has = true;
				JMenuItem mi = new JMenuItem(FileDialogs
						.stripXdocExt((String) recent.get(i)));
				mi.setIcon(Icons.getFileTypeIcon((String) recent.get(i)));
				mi.setToolTipText((String) recent.get(i));
				mi.addActionListener(al);
				menu.add(mi);
			}
		}
		if (has) {
			menu.addSeparator();
			JMenuItem mi = new JMenuItem("清除", Resource.getIcon("clear"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AppSettings.recentFiles.clear();
					refreshRecentMenu();
				}
			});
			menu.add(mi);
		}
		menu.addSeparator();
		// Built-in templates are found by comparing the item text with column 1 of
		// DEFAULT_TEMPLATES, then loaded from the column 0 file name as a new document.
		ActionListener al2 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem mi = (JMenuItem) e.getSource();
				for (int i = 0; i < DEFAULT_TEMPLATES.length; i++) {
					if (mi.getText().equals(DEFAULT_TEMPLATES[i][1])) {
						try {
							addDocument(ElementFactory
									.loadBuiltin(DEFAULT_TEMPLATES[i][0]));
						} catch (Exception e1) {
							ErrorHandler.showError(e1);
						}
						break;
					}
				}
			}
		};
		JMenu buitInTemplates = new JMenu("内置");
		menu.add(buitInTemplates);
		for (int i = 0; i < DEFAULT_TEMPLATES.length; i++) {
			buitInTemplates.add(
					new JMenuItem(DEFAULT_TEMPLATES[i][1]))
					.addActionListener(al2);
		}
	}

	/**
	 * Without force, a Cancel in confirmClose keeps the tab. There is always at least one tab:
	 * when the last tab closes, a fresh initial document is inserted at index 1 first, and only
	 * then is the old tab at index 0 stopped and removed.
	 */
	public void closeCurrentTab(boolean force) {
		if (force || confirmClose()) {
			if (docTabs.getTabCount() > 1) {
				getCurrentView().dragger.stop();
				docTabs.remove(docTabs.getSelectedIndex());
			} else {
				// 关闭第一个tab
				createInitialDocument();
				getViewAt(0).dragger.stop();
				docTabs.remove(0);
				updateTabTitle();
			}
		}
	}

	public void closeActiveTab() {
		closeCurrentTab(false);
	}

	/**
	 * Prints through the default print service: the machine's, else JPD (JpdPrintService). The
	 * page is given at 96 units per inch, e.g. 794x1123 becomes about 8.27x11.7 in, which is
	 * matched to a media size.
	 */
	public void printDocument() {
		// When no default print service exists, the method does nothing.
		PrintRequestAttributeSet aset;
		DocFlavor flavor;
		PrintService[] services;
		PrintService defService;
		PrintService service;
		aset = new HashPrintRequestAttributeSet();
		flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		services = PrintServiceLookup.lookupPrintServices(flavor, aset);
		defService = PrintServiceLookup.lookupDefaultPrintService();
		if (defService != null) {
			// The run view prints the SheetPanel itself; the design view prints a BaseLayout built
			// from the synced document.
			DocData prop0 = getActiveTabIndex() == 1 ? sheetPanel.getDocument()
					: getCurrentView().syncDocument();
			aset.add(new JobName(prop0.getTitle(), Locale.getDefault()));
			PageLayout pl = prop0.getPageLayout();
			MediaSizeName mediaName = MediaSize.findMedia(pl.width / 96f,
					pl.height / 96f, Size2DSyntax.INCH);
			if (mediaName != null) {
				aset.add(mediaName);
			}
			// A wide page asks for landscape and gives the printable area with its sides swapped.
			// For example, 1123x794 becomes 11.7x8.27 in, so the area is 8.27 wide and 11.7 high.
			if (pl.width > pl.height) {
				aset.add(OrientationRequested.LANDSCAPE);
				aset.add(new MediaPrintableArea(0, 0, pl.height / 96f,
						pl.width / 96f, Size2DSyntax.INCH));
			} else {
				aset.add(OrientationRequested.PORTRAIT);
				aset.add(new MediaPrintableArea(0, 0, pl.width / 96f,
						pl.height / 96f, Size2DSyntax.INCH));
			}
			// The dialog opens at screen position 200,200 and returns null when cancelled, which
			// skips printing.
			service = ServiceUI.printDialog(null, 200, 200, services,
					defService, flavor, aset);
			if (service != null) {
				try {
					DocPrintJob pj = service.createPrintJob();
					HashDocAttributeSet das = new HashDocAttributeSet();
					double scale = prop0.scale;
					try {
						SimpleDoc doc;
						if (getActiveTabIndex() == 1) {
							doc = new SimpleDoc(sheetPanel, flavor,
									das);
						} else {
							// 0.75 equals 72/96, the step from the document's 96 units per inch to
							// the 72 units per inch of Java printing. The finally block restores
							// the saved scale even when printing throws.
							prop0.scale = .75;
							BaseLayout pl0 = new BaseLayout(prop0);
							doc = new SimpleDoc(pl0, flavor, das);
						}
						pj.print(doc, aset);
					} finally {
						prop0.scale = scale;
					}
				} catch (Exception e) {
					ErrorHandler.showErrorIn(this, e);
				}
			}
		}
	}

	/**
	 * The new page style is applied only if the helper reports confirmed; the document is then
	 * restarted through its dragger.
	 */
	public void showPageSetup() {
		getWindowHelper().setPageSetup(getCurrentView()
				.getLayoutStyle());
		getWindowHelper().setVisible(true);
		if (getWindowHelper().confirmed) {
			getCurrentView().setPageStyle(
					getWindowHelper().getPageSetup());
			refreshCurrentDocument();
		}
	}

	/**
	 * Fills the shared action map; the keys here must match those read in bindKeyStrokes,
	 * createFileToolBar and createMenuBar. "refresh" restarts the current dragger and is bound to
	 * F5 in initUI.
	 */
	private void createActions() {
		actions.put("new", new NewDocumentAction(this, "新建", Resource
				.getIcon("new"), this));
		actions.put("open", new OpenDocumentAction(this, "打开", Resource
				.getIcon("open"), this));
		actions.put("close", new CloseTabAction(this, "关闭", Resource
				.getIcon("close"), this));
		actions.put("save", new SaveAction(this, "保存", Resource
				.getIcon("save"), this));
		actions.put("saveas", new SaveAsAction(this, "另存为",
				Resource.getIcon("saveas"), this));
		actions.put("print", new PrintAction(this, "打印", Resource
				.getIcon("print"), this));
		actions.put("pageSetup", new PageSetupAction(this, "页面设置", Resource
				.getIcon("setup"), this));
		actions.put("guide", new DataWizardAction(this,
				"数据组件向导", Resource.getIcon("guide"), this));
		actions.put("addjar", new LoadLibraryAction(this, "加载Java程序库",
				Resource.getIcon("addjar"), this));
		actions.put("capture", new ScreenCaptureAction(this, "屏幕截图",
				Resource.getIcon("capture"), this));
		actions.put("mail", new SendMailAction(this, "发送邮件", Resource
				.getIcon("mail"), this));
		actions.put("about", new AboutAction(this, "关于", Resource
				.getIcon("about"), this));
		actions.put("refresh", new ToolbarAction("刷新", Resource.getIcon("refresh")) {
			public void actionPerformed(ActionEvent e) {
				refreshCurrentDocument();
			}
		});
	}

	public void openPath(String path, String userName) {
		openFile(path, userName, false);
	}

	/**
	 * For server paths, the login prompt is shown first; the document is then loaded through
	 * ElementFactory.
	 */
	public DocData loadDocument(String path, String userName) throws Exception {
		ensureServerReady(path);
		return ElementFactory.load(path, userName);
	}

	/**
	 * Only paths that start with the server prefix trigger a login; false means the user left the
	 * connection closed, and openFile then gives up silently.
	 */
	private boolean ensureServerReady(String path) {
		if (path.startsWith(ElementFactory.serverPrefix)) {
			connectServer();
			if (!serverPanel.connection.isConnected()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Built on first use, registered as the connection listener so onConnected and onDisconnected
	 * reach this class, and added as card "2" to match the server toggle's index.
	 */
	private DocManager getServerPanel() {
		if (serverPanel == null) {
			serverPanel = new DocManager();
			serverPanel.session = this;
			serverPanel.connection.listener = this;
			cardHost.add(serverPanel, "2");
		}
		return serverPanel;
	}

	public void connectServer() {
		getServerPanel().promptLogin();
	}

	/**
	 * The loaded document's "type" attribute decides where it goes: "comp" and "style" open in
	 * library tabs 0 and 1 and widen the left pane to at least 220 px, "img" and "shape" open
	 * their library windows, and anything else opens as a new tab.
	 */
	public void openFile(String path, String userName, boolean asTemplate) {
		if (!ensureServerReady(path))
			return;
		try {
			DocData doc = ElementFactory.load(path, userName);
			if (doc.getAttr("type").equals("comp")) {
				// Selecting the tab first lets updateLibraryTab create the library that the next
				// line uses.
				libTabs.setSelectedIndex(0);
				componentLib.openLibrary(path);
				if (splitMain.getDividerLocation() < 220) {
					splitMain.setDividerLocation(220);
				}
				ErrorHandler.showMessageAt(this, "组件库打开完成");
			} else if (doc.getAttr("type").equals("style")) {
				libTabs.setSelectedIndex(1);
				styleLib.openLibrary(path);
				if (splitMain.getDividerLocation() < 220) {
					splitMain.setDividerLocation(220);
				}
				ErrorHandler.showMessageAt(this, "样式库打开完成");
			} else if (doc.getAttr("type").equals("img")) {
				getImageLib().load(path);
				getImageLib().setVisible(true);
			} else if (doc.getAttr("type").equals("shape")) {
				getShapeLib().load(path);
				getShapeLib().setVisible(true);
			} else {
				// A template gets an empty path and a fresh id, so its first save asks for a name
				// instead of overwriting the template, and it goes to the recent-template list.
				doc.path = asTemplate ? "" : path;
				addDocument(doc);
				if (!asTemplate) {
					recordRecent(path);
					refreshRecentMenu();
				} else {
					doc.generateId();
					AppSettings.addRecentTemplate(path);
					refreshNewMenus();
				}
			}
		} catch (Exception e) {
			// A failed open removes the path from the matching recent list and rebuilds that menu
			// only if something was removed.
			if (!asTemplate) {
				if (AppSettings.removeRecentFile(path))
					refreshRecentMenu();
			} else {
				if (AppSettings.removeRecentTemplate(path))
					refreshNewMenus();
			}
			ErrorHandler.showErrorIn(this, e);
		}
	}

	/**
	 * Paths of the built-in templates under the root directory are left out of the recent files.
	 */
	private void recordRecent(String path) {
		String dir = FileDialogs.getRootDir();
		for (int i = 0; i < DEFAULT_TEMPLATES.length; i++) {
			if (path.equals(new StringBuffer().append(dir).append("/").append(
					DEFAULT_TEMPLATES[i][0]).toString())) {
				return;
			}
		}
		AppSettings.addRecentFile(path);
	}

	/** 屏幕截图: the screen is captured and the region the user drags is inserted as an image. */
	public void startScreenCapture() {
		ScreenCaptureDialog.install(frame, this);
	}

	public boolean isAntiAliasOn() {
		return antiAliasButton.isSelected();
	}

	/**
	 * The "xdoc" icon is registered before initUI and later used by startApplication as the window
	 * icon.
	 */
	public DocBuilder() {
		Resource.setIcon("xdoc", new ImageIcon(ElementFactory.getLogo(16)));
		initUI();
	}

	/**
	 * Actions and key strokes are paired by position, so each pair of arrays must keep the same
	 * length and order. Edit actions come from menuFactory, which initUI creates before this call.
	 */
	private void bindKeyStrokes() { // 快捷键
		ActionMap actionMap = getActionMap();
		// 文件动作
		String s[] = { "new", "open", "close", "save", "saveas", "print" };
		InputMap imap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		KeyStroke[] k = { KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0),
				KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK) };
		for (int i = 0; i < s.length; i++) {
			actionMap.put(s[i], (Action) actions.get(s[i]));
			imap.put(k[i], s[i]);
		}
		HashMap panelActions = menuFactory.getActions();
		// 编辑动作
		String s2[] = { "undo", "redo", "copy", "brush", "paste", "cut",
				"search", "selectAll", "inout", "edit", "group", "ungroup",
				"inbox", "outbox" };
		KeyStroke[] k2 = { KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_DOWN_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_DOWN_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_DOWN_MASK) };
		for (int i = 0; i < s2.length; i++) {
			actionMap.put(s2[i], (Action) panelActions.get(s2[i]));
			imap.put(k2[i], s2[i]);
		}
	}

	public String getFontDirectory() {
		return new StringBuffer().append(FileDialogs.getRootDir()).append(
				"/font").toString();
	}

	/**
	 * Build order matters: actions and menuFactory come before the key bindings and the file
	 * toolbar; createToolBarPanel creates viewToggles before createInitialDocument reads them; the
	 * library tab listener is added only after the first document exists; autosaved documents open
	 * last.
	 */
	public void initUI() {
		Icons.enabled = true;
		TextAreaElement.usePaintComponents = true;
		menuFactory = new PopupItemBuilder(this);
		selectTool = new FormatPainter(this);
		createActions();
		bindKeyStrokes();
		GraphicsUtil.cacheEnabled = true;
		FontFactory.setFontDirectory(getFontDirectory());
		userName = SystemProperties.getPropertyOrDefault("user.name", "");
		setLayout(new BorderLayout());
		add(createFileToolBar(), "North");
		splitMain = new JSplitPane();
		splitMain.setOneTouchExpandable(true);
		splitMain.setDividerLocation(200);
		// The stored location replaces the 200 set just above; with no stored value, the string
		// "0" is parsed.
		splitMain.setDividerLocation(ValueConverter.toInt(AppSettings
				.get("splitLocation", "0")));
		baseTabs = new JTabbedPane();
		baseTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		initOutlinePanel();
		baseTabs.addTab("参数", paramPanel = new DocTreePanel(this));
		baseTabs.addTab("数据", dataPanel = new XmlDataPanel(this));
		baseTabs.addTab("大纲", outlinePanel);
		int bt = AppSettings.getInt("baseTabInx", 0);
		// A stored tab index is used only while it is within the current tab count.
		if (bt >= 0 && bt < baseTabs.getTabCount()) {
			baseTabs.setSelectedIndex(bt);
		}
		baseTabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ev) {
				// The outline is filled when its tab (index 2) is chosen and a document tab is
				// selected.
				if (baseTabs.getSelectedIndex() == 2
						&& docTabs != null
						&& docTabs.getSelectedIndex() >= 0)
					outlinePanel.showDocument(getCurrentView().getDefaultDocument());
			}
		});
		designTabs = new ElementPalette();
		designTabs.setOrientation(JToolBar.VERTICAL);
		bottomPanel = new TextEditPanel(this);
		rightPanel = new RightPanel(this);
		dataBinder = new DataBinder(this);
		rightPanel.setDataBinder(dataBinder);
		topBar = new FontToolBar(this);
		topBarHandler = new ParagraphToolBar(this);
		topBar.setHandler(topBarHandler);
		JPanel docPanel = new JPanel();
		docPanel.setLayout(new BorderLayout());
		docPanel.add(topBar, "North");

		docTabs = new ReorderableTabbedPane();
		docTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		docTabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ev) {
				// The property panel is cleared first, then onDocumentChanged binds the panels to
				// the newly selected document.
				propertyPanel.bindElement(null);
				onDocumentChanged();
			}
		});
		docTabs.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent evt) {
				// A double click inside any tab's bounds closes the selected tab through
				// closeActiveTab, so unsaved changes are still confirmed.
				if (evt.getClickCount() == 2) {
					for (int i = 0; i < docTabs.getTabCount(); i++) {
						if (docTabs.getBoundsAt(i).contains(evt.getX(),
								evt.getY())) {
							closeActiveTab();
							break;
						}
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

		propertyPanel = new DocPropertyPanel(this);
		rightSplit = new JSplitPane();
		rightSplit.setBorder(null);
		rightSplit.setOneTouchExpandable(true);
		// A resize weight of 1 gives all extra width to the document side, so the property panel
		// keeps its width when the window grows.
		rightSplit.setResizeWeight(1);
		JPanel docEditPanel = new JPanel(new BorderLayout());
		rightToolBar = getStatusFactory().createToolBar();
		rightToolBar.setVisible(false);
		docEditPanel.add(rightToolBar, "South");
		docEditPanel.add(docTabs, "Center");
		docEditPanel.add(designTabs, "West");
		docEditPanel.add(rightPanel, "East");

		rightSplit.setLeftComponent(docPanel);
		Icons.setFixedSize(propertyPanel.mainPanel);
		rightSplit.setRightComponent(propertyPanel.mainPanel);
		docPanel.add(docEditPanel, "Center");
		docPanel.add(bottomPanel, "South");

		libTabs = new JTabbedPane();
		libTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		String rawPath = new StringBuffer().append(FileDialogs.getRootDir())
				.append("/").toString();
		// Default library files live under the root directory; ComponentLib and StyleLib fall back
		// to them when no state is stored in the settings.
		ComponentLib.defaultPath = new StringBuffer().append(rawPath).append("comp/我的组件库.xdoc")
				.toString();
		StyleLib.defaultPath = new StringBuffer().append(rawPath).append(
				"style/我的样式库.xdoc").toString();
		// Library tabs start without content; updateLibraryTab adds a panel when a tab is
		// selected.
		libTabs.addTab("组件库", null);
		libTabs.addTab("样式库", null);
		libTabs.addTab("数据向导", null);
		Icons.style(libTabs);
		currentPath = AppSettings.getString("url");
		Icons.style(baseTabs);
		fieldTreeSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		fieldTreeSplit.setMinimumSize(new Dimension(0, 0));
		fieldTreeSplit.setOneTouchExpandable(true);
		fieldTreeSplit.setBorder(BorderFactory.createEmptyBorder());
		fieldTreeSplit.setDividerLocation(AppSettings.getInt("leftSplit", 320));
		fieldTreeSplit.add(baseTabs, "top");
		fieldTreeSplit.add(libTabs, "bottom");

		splitMain.add(fieldTreeSplit, "left");
		docPanel.setMinimumSize(new Dimension(0, 0));
		splitMain.add(rightSplit, "right");
		cardLayout = new CardLayout();
		cardHost = new JPanel(cardLayout);
		// Card "0" is the design split. The SheetPanel ("1") and the server panel ("2") are added
		// later, and their names equal the toggle indices.
		cardHost.add(splitMain, "0");
		add(cardHost, "Center");
		add(createToolBarPanel(), "South");

		KeyStroke refreshKey = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
		splitMain.registerKeyboardAction((ToolbarAction) actions
				.get("refresh"), refreshKey, WHEN_IN_FOCUSED_WINDOW);

		showGuide = AppSettings.get(
				"showGuide", "false").equals("true");
		createInitialDocument();

		// 库标签在选中时才创建
		libTabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateLibraryTab();
			}
		});
		// Restoring the tab index may not fire a change event (it does not when the index stays
		// 0), so updateLibraryTab is called explicitly afterwards.
		int ts = AppSettings.getInt("toolTabInx", 0);
		if (ts >= 0 && ts < libTabs.getTabCount()) {
			libTabs.setSelectedIndex(ts);
		}
		updateLibraryTab();
		setZoom(Double.parseDouble(AppSettings.get("scale", "1")));
		openRecentFiles();
	}

	/**
	 * Runs after every tab switch. It binds the parameter, data and outline panels to the new
	 * document, enables data editing according to view.needsRelayout, and takes over the view's
	 * zoom.
	 */
	protected void onDocumentChanged() {
		if (docTabs.getSelectedIndex() >= 0) {
			PageLayoutView view = getCurrentView();
			paramPanel.setDocument(view.getDefaultDocument());
			dataPanel.setDocument(view.getDefaultDocument());
			dataPanel.setEditEnabled(view.needsRelayout);
			refreshOutline();
			setFocusedItem(view);
			setZoom(view.getScale());
		}
	}

	// 属性框优先宽高
	public void keepPropertyPanelWide() {
		// For a split 1000 wide with its divider at 850, the panel is 150 wide, which is under
		// 200, so the divider moves to 800.
		if (rightSplit.getWidth() - rightSplit.getDividerLocation() < 200) {
			rightSplit.setDividerLocation(rightSplit.getWidth() - 200);
		}
	}

	/**
	 * Both a selection change and a double click in the outline tree scroll the document to the
	 * chosen node.
	 */
	private void initOutlinePanel() {
		outlinePanel = new OutlinePanel();
		JButton rb = new JButton(Resource.getIcon("refresh"));
		rb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshOutline();
			}
		});
		rb.setHorizontalAlignment(SwingConstants.LEFT);
		rb.setToolTipText("刷新");
		outlinePanel.toolBar.add(rb, "Center");
		outlinePanel.tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent ev) {
				selectOutlineNode();
			}
		});
		outlinePanel.tree.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					selectOutlineNode();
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

	/**
	 * Does nothing unless the outline tab (index 2) is showing.
	 */
	protected void refreshOutline() {
		if (baseTabs.getSelectedIndex() == 2)
			outlinePanel.showDocument(getCurrentView().syncDocument());
	}

	/** 按照当前选中的标签初始化 */
	protected void updateLibraryTab() {
		int selected = libTabs.getSelectedIndex();
		JPanel tab = null;
		if (selected == 0) { // 组件库
			if (componentLib == null) {
				tab = componentLib = new ComponentLib(this, AppSettings
						.get("compLib", ComponentLib.defaultPath));
			}
		} else if (selected == 1) {
			if (styleLib == null) {
				tab = styleLib = new StyleLib(this, AppSettings.get(
						"styleLib", StyleLib.defaultPath));
			}
		} else if (selected == 2) {
			if (libPanel == null) {
				tab = libPanel = new NavigatorPanel(this);
			}
		}
		if (tab != null)
			libTabs.setComponentAt(selected, tab);
	}

	/**
	 * Builds the bottom strip of view toggles with mnemonics D, R and S, plus the status bar and
	 * the hidden full-screen button.
	 */
	private Component createToolBarPanel() {
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		toolBar.setBorder(BorderFactory.createEmptyBorder());
		String viewBts[][] = { { "设计(D)", "qrybld" }, { "运行(R)", "run" },
				{ "服务器(S)", "server" } };
		ButtonGroup group = new ButtonGroup();
		viewToggles = new JToggleButton[viewBts.length];
		ActionListener selectAL = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onViewChanged();
			}
		};
		char[] mis = { 'D', 'R', 'S' };
		for (int i = 0; i < viewBts.length; i++) {
			viewToggles[i] = new JToggleButton(viewBts[i][0], Resource
					.getIcon(viewBts[i][1]));
			group.add(viewToggles[i]);
			viewToggles[i].addActionListener(selectAL);
			viewToggles[i].setMnemonic(mis[i]);
			toolBar.add(viewToggles[i]);
		}
		// setSelected does not fire the action listener, so onViewChanged does not run at startup.
		viewToggles[0].setSelected(true);
		Icons.styleToolBar(toolBar);
		showViewButton = new CollapsibleButton("视图",
				viewToggles, false);
		showViewButton.setSelected(AppSettings.getBoolean("showView", true));
		toolBar.add(showViewButton, 0);
		topToolPanel = new JPanel(new BorderLayout());
		topToolPanel.add(toolBar, BorderLayout.WEST);

		// Region 0 (120 wide) shows messages, and region 1 (60 wide) shows the position written by
		// showPosition.
		statusBar = new StatusBar(new StatusRegion[] {
				new StatusRegion("", 120), new StatusRegion("0/0", 60) });
		topToolPanel.add(statusBar, BorderLayout.CENTER);
		fullScreenButton = new JButton(Resource.getIcon("full"));
		fullScreenButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleFullScreen();
			}
		});
		// Stays hidden until setRefreshEnabled(true).
		fullScreenButton.setVisible(false);
		JToolBar tb = new JToolBar();
		tb.setRollover(true);
		tb.setFloatable(false);
		tb.setBorder(BorderFactory.createEmptyBorder());
		tb.add(fullScreenButton);
		topToolPanel.add(tb, BorderLayout.EAST);
		topToolPanel.setPreferredSize(new Dimension(0, 24));
		return topToolPanel;
	}

	/**
	 * setSelected fires no action event, so onViewChanged is called directly to run the document
	 * with the loaded parameters.
	 */
	public void applyMapToDocument(Map params) {
		getCurrentView().getDefaultDocument().loadParameters(params);
		viewToggles[1].setSelected(true);
		onViewChanged();
	}

	/**
	 * Shows the card that matches the selected toggle, creating the sheet and server cards on
	 * first use. Leaving the run view gives the SheetPanel an empty document. Entering it runs the
	 * synced design document once, after asking for parameter values when the document declares
	 * defaults.
	 */
	protected void onViewChanged() {
		int index = getActiveTabIndex();
		if (index == 1 && sheetPanel == null) {
			sheetPanel = new SheetPanel(this);
			cardHost.add(sheetPanel, String.valueOf(index));
		}
		if (index == 2 && serverPanel == null) {
			getServerPanel();
		}
		cardLayout.show(cardHost, String.valueOf(index));
		if (index != 1 && sheetPanel != null) {
			sheetPanel.setDocument(new DocData());
		}
		if (index == 1) { // 运行
			if (sheetPanel.getDocument() == null) {
				sheetPanel.setDocument(new DocData());
			}
			// The row limit is a global setting that applies only while this call runs; the
			// finally block resets it to 0.
			applyRowLimit();

			try {
				refreshParentPanel();
				DocData doc = getCurrentView().syncDocument();
				if (doc.defaults.size() > 0) {
					DataEntryDialog dialog = new DataEntryDialog(doc.defaults, doc,
							this);
					if (doc.parameters.size() == 0) {
						// A document without parameters is first loaded with an empty map before
						// the dialog receives its values.
						doc.loadParameters(new HashMap());
					}
					dialog.setValues(doc.parameters);
					dialog.setVisible(true);
					if (dialog.confirmed) {
						doc.loadParameters(dialog.getValues());
						new DocRunner(this, sheetPanel, doc);
					} else {
						// Cancelling the parameter dialog returns to design. doClick re-enters
						// this method with index 0, which empties the sheet.
						selectViewToggle(0);
					}
				} else {
					new DocRunner(this, sheetPanel, doc);
				}

			} catch (Exception e1) {
				selectViewToggle(0);
				ErrorHandler.showErrorIn(null, e1);
			} finally {
				QueryConfig.rowLimit = 0;
			}
		} else if (index == 2) {
			serverPanel.promptLogin();
		}
	}

	/**
	 * Each menu button is created before the refresh call that fills its popup, because
	 * refreshNewMenus and refreshRecentMenu read these fields.
	 */
	private JToolBar createFileToolBar() {
		fileToolBar = new OverflowToolBar("文件");
		fileToolBar.setRollover(true);
		fileToolBar.add((ToolbarAction) actions.get("new"));
		templateMenuButton = new MenuButton("由模板创建");
		refreshNewMenus();
		fileToolBar.add(templateMenuButton);
		fileToolBar.add((ToolbarAction) actions.get("open"));
		recentMenuButton = new MenuButton("最近打开文档");
		refreshRecentMenu();
		fileToolBar.add(recentMenuButton);

		// 标签页不支持关闭按钮时，工具栏提供关闭动作
		try {
			// Probes JTabbedPane for setTabComponentAt. Without it, addTab cannot install close
			// buttons, so a close action is put on the toolbar instead.
			JTabbedPane.class
					.getMethod("setTabComponentAt", new Class[] {
							int.class,
							Component.class });
		} catch (Exception ex) {
			fileToolBar.add((ToolbarAction) actions.get("close"));
		}

		fileToolBar.add((ToolbarAction) actions.get("save"));
		fileToolBar.add((ToolbarAction) actions.get("saveas"));

		mailButton = new JButton((ToolbarAction) actions.get("mail"));
		mailButton.setToolTipText(mailButton.getText());
		mailButton.setText(null);
		mailButton.setVisible(false);
		fileToolBar.add(mailButton);
		fileToolBar.add((ToolbarAction) actions.get("print"));
		fileToolBar.add((ToolbarAction) actions.get("pageSetup"));
		fileToolBar.add((ToolbarAction) actions.get("guide"));
		JButton ab = new JButton(Resource.getIcon("ainput"));
		ab.setToolTipText("自动识别输入项");
		ab.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dataBinder.detectInputs();
			}
		});
		fileToolBar.add(ab);

		JToolBar optionsToolBar = new JToolBar("选项");
		optionsToolBar.setRollover(true);
		maxRowsCombo = new EditableComboBox();
		maxRowsCombo.addItem(new ComboItem("0", "全部"));
		maxRowsCombo.addItem(new ComboItem("10", "10"));
		maxRowsCombo.addItem(new ComboItem("100", "100"));
		maxRowsCombo.addItem(new ComboItem("200", "200"));
		maxRowsCombo.addItem(new ComboItem("500", "500"));
		maxRowsCombo.setToolTipText("记录限制");
		maxRowsCombo.setPreferredSize(new Dimension(70, Icons.getButtonHeight()));
		maxRowsCombo.setMaximumSize(new Dimension(70, Icons.getButtonHeight()));
		// The stored value selects the item whose value matches; with no match, the combo keeps
		// its first item, "0".
		String maxRows = AppSettings.get("maxRows", "0");
		for (int i = 0; i < maxRowsCombo.getItemCount(); i++) {
			if (((ComboItem) maxRowsCombo.getItemAt(i)).value.equals(maxRows)) {
				maxRowsCombo.setSelectedIndex(i);
			}
		}
		optionsToolBar.add(maxRowsCombo);
		stepCombo = new EditableComboBox();
		// The listener is added before the items, so adding "1" and later setSelectedItem both
		// update stepSize, which ends equal to the selected item.
		stepCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stepSize = ValueConverter.toInt(stepCombo
						.getSelectedItem());
			}
		});
		stepCombo.setToolTipText("对齐精度");
		for (int i = 1; i <= 8; i++) {
			stepCombo.addItem(String.valueOf(i));
		}
		stepCombo.setMaximumSize(new Dimension(50, Icons.getButtonHeight()));
		stepSize = ValueConverter.toInt(AppSettings
				.get("step", "4"));
		stepCombo.setSelectedItem(String.valueOf(stepSize));
		optionsToolBar.add(stepCombo);
		gridButton = new JToggleButton(Resource.getIcon("table2"));
		gridButton.setToolTipText("显示网格");
		gridButton.setSelected(AppSettings.get("grid", "false")
				.equals("true"));
		gridButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				PageLayoutView view = getCurrentView();
				// Slide views paint through their inner canvas, so that canvas is repainted
				// instead of the view.
				if (view instanceof SlideDocumentView) {
					((SlideDocumentView) view).canvas.repaint();
				} else {
					view.repaint();
				}
			}
		});
		optionsToolBar.add(gridButton);
		antiAliasButton = new JToggleButton(Resource.getIcon("anti"));
		antiAliasButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getCurrentView().repaint();
			}
		});
		antiAliasButton.setToolTipText("抗锯齿");
		antiAliasButton.setSelected(AppSettings.get("antialias", "true")
				.equals("true"));
		optionsToolBar.add(antiAliasButton);
		enterMarkButton = new JToggleButton(Resource.getIcon("enter2"));
		enterMarkButton.setToolTipText("显示回车标记");
		enterMarkButton.setSelected(AppSettings.get("enterMark", "true")
				.equals("true"));
		// showEnterMark is static, so the setting applies to every open view at once; it is set
		// here at startup and again on each toggle.
		Row2.showEnterMark = enterMarkButton.isSelected();
		enterMarkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Row2.showEnterMark = enterMarkButton.isSelected();
				getCurrentView().repaint();
			}
		});
		optionsToolBar.add(enterMarkButton);

		lafButton = new JButton(Resource.getIcon("laf"));
		lafButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Icons.showPopupMenu(lafButton,
						getLookMenu());
			}
		});
		lafButton.setToolTipText("外观主题");
		// Hidden until startApplication calls setLookAndFeelVisible(true); the window built there
		// also shows the mail button.
		lafButton.setVisible(false);
		optionsToolBar.add(lafButton);

		optionsToolBar.add((ToolbarAction) actions.get("about"));

		// Groups the option widgets under one collapsible button, whose state is restored from
		// "moreOption".
		moreOptionsButton = new CollapsibleButton("选项",
				new JComponent[] { maxRowsCombo, stepCombo, gridButton,
						antiAliasButton, enterMarkButton }, false);
		moreOptionsButton.setSelected(AppSettings.getBoolean("moreOption", false));
		optionsToolBar.add(moreOptionsButton, 0);

		// Moves the edit toolbar from menuFactory and the options toolbar into the file toolbar.
		fileToolBar.absorb(menuFactory.createToolBar());
		fileToolBar.absorb(optionsToolBar);
		Icons.styleToolBar(fileToolBar);
		return fileToolBar;
	}

	protected void toggleFullScreen() {
		if (fullScreenWindow == null) {
			fullScreenButton.setIcon(Resource.getIcon("unfull"));
			fullScreenWindow = new FullScreenWindow(this, APP_TITLE);
		} else {
			fullScreenButton.setIcon(Resource.getIcon("full"));
			fullScreenWindow.windowClosing(null);
			fullScreenWindow = null;
		}
	}

	/**
	 * The "view" attribute chooses the view class in createView; a slide gets a 640x480 page with
	 * style 0.
	 */
	public void newDocumentOfType(String type) {
		DocData doc = new DocData();
		doc.attributes.put("view", type);
		if (type.equals("slide")) {
			PageLayout pl = doc.getPageLayout();
			pl.width = 640;
			pl.height = 480;
			pl.setStyle(0);
		}
		addDocument(doc);
	}

	/**
	 * Rebuilds the "new from template" popup: four blank document kinds, a template chooser, then
	 * the recent templates, each opened as a template through its tooltip path.
	 */
	private void refreshNewMenus() {
		ArrayList recent = AppSettings.recentTemplates;
		JPopupMenu menu = templateMenuButton.getPopupMenu();
		menu.removeAll();
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem mi = (JMenuItem) e.getSource();
				String type = "text";
				String title = mi.getText();
				// The document kind comes from the label's ending: "表格" gives table, "幻灯片" slide,
				// "网页" web, and any other label text.
				if (title.endsWith("表格")) {
					type = "table";
				} else if (title.endsWith("幻灯片")) {
					type = "slide";
				} else if (title.endsWith("网页")) {
					type = "web";
				}
				newDocumentOfType(type);
			}
		};
		JMenuItem b4 = new JMenuItem("文字", Resource.getIcon("txt"));
		menu.add(b4);
		b4.addActionListener(al);

		JMenuItem b3 = new JMenuItem("表格", Resource.getIcon("table"));
		menu.add(b3);
		b3.addActionListener(al);

		JMenuItem b35 = new JMenuItem("幻灯片", Resource.getIcon("slide"));
		menu.add(b35);
		b35.addActionListener(al);

		JMenuItem b5 = new JMenuItem("网页", Resource.getIcon("format"));
		menu.add(b5);
		b5.addActionListener(al);
		menu.addSeparator();

		JMenuItem b2 = new JMenuItem("选择模板", Resource.getIcon("open"));
		menu.add(b2);
		b2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFileDialog(true);
			}
		});

		ActionListener al2 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem mi = (JMenuItem) e.getSource();
				try {
					openFile(mi.getToolTipText(), "", true);
				} catch (Exception e1) {
					ErrorHandler.showError(e1);
				}
			}
		};
		boolean has = false;
		for (int i = 0; i < recent.size(); i++) {
			if (((String) recent.get(i)).length() > 0 && menu != null) {
				has = true;
				JMenuItem mi = new JMenuItem(FileDialogs
						.stripXdocExt((String) recent.get(i)));
				mi.setIcon(Icons.getFileTypeIcon((String) recent.get(i)));
				mi.setToolTipText((String) recent.get(i));
				mi.addActionListener(al2);
				menu.add(mi);
			}
		}
		if (has) {
			menu.addSeparator();
			JMenuItem mi = new JMenuItem("清除", Resource.getIcon("clear"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AppSettings.recentTemplates.clear();
					refreshNewMenus();
				}
			});
			menu.add(mi);
		}
	}

	/**
	 * Heading nodes scroll the view to that heading, using the heading's position in the outline's
	 * section list; any other node scrolls to the top-left corner.
	 */
	protected void selectOutlineNode() {
		TreePath path = outlinePanel.tree.getSelectionPath();
		if (path != null) {
			Object obj = ((OutlineWrapper) path
					.getLastPathComponent()).getUserObject();
			if (obj instanceof ElementNode) {
				Group heading = ((ElementNode) obj).element.heading;
				getCurrentView().scrollToItem(heading, outlinePanel.sections.indexOf(heading));
			} else {
				getCurrentView().scrollRectToVisible(new Rectangle(0, 0, 1, 1));
			}
		}
	}

	/**
	 * The selected item is converted to an int, with 0 when that fails; 0 is the item labelled
	 * "全部".
	 */
	public void applyRowLimit() {
		QueryConfig.rowLimit = ValueConverter.toIntOr(
				maxRowsCombo.getSelectedItem(), 0);
	}

	/**
	 * "table" gives an EditorView, "slide" a SlideDocumentView, and anything else a
	 * PageLayoutView, which for "web" shows no page breaks.
	 */
	private PageLayoutView createView(DocData doc) {
		PageLayoutView ret;
		String viewType = doc.getAttr("view");
		if (viewType.equals("table")) {
			ret = new EditorView(this, doc);
		} else if (viewType.equals("slide")) {
			ret = new SlideDocumentView(this, doc);
		} else {
			ret = new PageLayoutView(this, doc);
			if (viewType.equals("web")) {
				ret.setPaginated(false);
			}
		}
		return ret;
	}

	/**
	 * Loads template.xdoc from the root directory with a new id. If that fails in any way, it
	 * builds one section holding a single empty TextRun2. The empty path makes the first save ask
	 * for a name.
	 */
	public void createInitialDocument() {
		DocData doc;
		try {
			doc = DocXml.load(new StringBuffer().append(
					FileDialogs.getRootDir()).append("/")
					.append(TEMPLATE_NAME).toString());
			doc.generateId();
		} catch (Throwable ex) {
			doc = new DocData();
			Group root = new Group(doc, new HashMap());
			root.children.add(new TextRun2(doc));
			doc.sections.add(root);
		}
		doc.attributes.put("author", userName);
		doc.attributes.put("createDate", DateUtil.now());
		doc.path = "";
		PageLayoutView view = createView(doc);
		addTab(view);
		if (getActiveTabIndex() != 0)
			selectViewToggle(0);
		propertyPanel.bindElement(null);
		view.dragger.start();
		view.setHasHeader(false);
		updateTabTitle();

		// The data wizard replaces the usual focus request when the guide setting is on and this
		// component is visible.
		if (showGuide && isVisible()) {
			showDataWizard();
		} else {
			view.requestFocus();
		}
	}

	/**
	 * doClick fires the toggle's action listener, so onViewChanged runs exactly as if the user had
	 * clicked.
	 */
	private void selectViewToggle(int index) {
		viewToggles[index].doClick();
	}

	final void showDataWizard() {
		getDataWizard().open(getCurrentView().getDefaultDocument());
	}

	/**
	 * Inserts after the selected tab, or at 0 when none is selected (-1 + 1). A close button is
	 * installed through reflection, and on runtimes without setTabComponentAt the exception is
	 * swallowed.
	 */
	private void addTab(PageLayoutView view) {
		int index = docTabs.getSelectedIndex();
		docTabs
				.insertTab("", null,
						new DocTab(view), null,
						index + 1);
		docTabs.setSelectedIndex(index + 1);
		try {
			docTabs.getClass()
					.getMethod("setTabComponentAt",
							new Class[] { int.class, Component.class })
					.invoke(
							docTabs,
							new Object[] {
									new Integer(docTabs.getSelectedIndex()),
									new ClosableTab(docTabs,
											tabCloseListener) });
		} catch (Exception jdk15) {
		}
		setZoom(view.getScale());
	}

	/**
	 * Tabs with an owner are written back without asking and lose their cached image. Other tabs
	 * ask only when modified: Yes saves, No discards, and Cancel returns false so the caller keeps
	 * the tab.
	 */
	private boolean confirmClose() {
		if (getCurrentView().owner != null) {
			saveDocument(false);
			getCurrentView().owner.image = null;
		} else if (getCurrentView().getHasHeader()) {

			int r = JOptionPane.showConfirmDialog(this,
					"文档"
							+ "\""
							+ docTabs.getTitleAt(docTabs
									.getSelectedIndex())
							+ "\""
							+ "已经修改，是否保存?",
					"保存",
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (r == JOptionPane.YES_OPTION) {
				saveDocument(false);
			} else if (r == JOptionPane.CANCEL_OPTION) {
				return false;
			}
		}
		return true;
	}

	public void showAboutDialog() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body><h2>").append(APP_TITLE).append("</h2>");
		sb.append("序号：<font color='#fc6600'>").append(getSerialNumber())
				.append("</font><br>");
		sb.append("授权给：").append("").append("<br>");
		sb.append("网址：<a href=\"").append("http://www.docbuilder.example").append(
				"\">").append("http://www.docbuilder.example").append("</a><br>");
		sb.append("邮箱：<a href=\"mailto:").append("support@docbuilder.example").append(
				"\">").append("support@docbuilder.example").append("</a><br>");
		sb.append("ACME 版权所有（2005~2017）</body></html>");

		ErrorHandler.showHtmlDialog(this, sb.toString(),
				new ImageIcon(ElementFactory.getLogo(100)));
	}

	/**
	 * Keeps only letters and digits of the address text, e.g. "00-1A-2B" becomes "001A2B", and
	 * caches the result.
	 */
	private String getSerialNumber() {
		if (sn0 == null) {
			String sn = MacAddressUtil.getAddress();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sn.length(); i++) {
				if (Character.isLetterOrDigit(sn.charAt(i))) {
					sb.append(sn.charAt(i));
				}
			}
			sn0 = sb.toString();
		}
		return sn0;
	}

	public int getViewCount() {
		return designTabs.getSelectedIndex();
	}

	/**
	 * Falls back to the current view when no live focused item exists, then resolves composite
	 * views to their inner editor: the current page of an EditorView, or a slide view's canvas
	 * editor.
	 */
	public DocCanvas getFocusedItem() {
		DocCanvas item = (focusedItem == null || focusedItem.getParent() == null) ? getCurrentView()
				: focusedItem;
		// 当前项是复合项
		if (item instanceof EditorView) {
			item = ((EditorView) item).getCurrentPage();
		} else if (item instanceof SlideDocumentView) {
			item = ((SlideDocumentView) item).canvas.editor;
		}
		return item;
	}

	/**
	 * The table toolbar is visible only while a TableCanvas has focus; the property panel is
	 * updated without forcing a rebind.
	 */
	public void setFocusedItem(DocCanvas item) {
		focusedItem = item;
		rightToolBar.setVisible(item instanceof TableCanvas);
		updatePropertyPanel(getFocusedItem(), false);
	}

	public TablePopupMenu getStatusFactory() {
		if (statusFactory == null) {
			statusFactory = new TablePopupMenu(this);
		}
		return statusFactory;
	}

	public void setFocusedItemAndRefresh(DocCanvas item, boolean force) {
		focusedItem = item;
		updatePropertyPanel(getFocusedItem(), force);
	}

	/**
	 * Elements rebind only when they differ from the bound object or force is set, which avoids
	 * resetting the panel on every focus event. Page views clear it, and other canvases leave it
	 * unchanged.
	 */
	private void updatePropertyPanel(DocCanvas item, boolean force) {
		if (item instanceof ResizableElement) {
			// 仅元素对象才关注
			if (propertyPanel.currentObject == null
					|| !propertyPanel.currentObject.equals((ResizableElement) item)
					|| force) {
				propertyPanel.bindElement((ResizableElement) item);
			}
		} else if (item instanceof PageLayoutView) {
			propertyPanel.bindElement(null);
		}
	}

	public void showSelectedInPanel() {
		designTabs.reset();
	}

	public int getPageHeightPx() {
		return pageHeightPx;
	}

	/** The frame around every element view in px (handles and corner marks): the same as getPageHeightPx. */
	public int getItemMargin() {
		return pageHeightPx;
	}

	/**
	 * Pixel sizes are truncated from document units: zoom 1.5 gives 144x36 and 6, zoom 0.9 gives
	 * 86x21 and 3.
	 */
	public void setZoom(double zoom) {
		zoomFactor = zoom;
		pageSizePx = new Dimension(scaleToPx(96), scaleToPx(24));
		pageHeightPx = scaleToPx(4);
	}

	public int scaleToPx(double unit) {
		return (int) (unit * zoomFactor);
	}

	/**
	 * Truncates toward zero; at zoom 1.5, 10 px becomes 6 units.
	 */
	public int pxToUnit(int px) {
		return (int) (px / zoomFactor);
	}

	/**
	 * Selects the data-tree node for an element's XML binding, and only when an XML document is
	 * loaded. The form "{%xv('a/b')%}" gives "a/b" (cutting the 6-character head and 4-character
	 * tail); table editors bound by "{%xv()%" take the name from a "from xs('" query; images
	 * without a path use their source.
	 */
	public void selectXmlNode(DocCanvas item, String newXPath) {
		XmlDataPanel xd = dataPanel;
		if (xd.document.document != null) {
			String xsName = "";
			if (newXPath.equals("{%xv()%") && (item instanceof TableItemEditor)) {
				if (((ReportBase) ((TableItemEditor) item).model).sql
						.startsWith("from xs('")) {
					xsName = ((ReportBase) ((TableItemEditor) item).model).sql
							.substring(9);
					xsName = xsName.substring(0, xsName.length() - 1);
				}
			} else {
				if (newXPath.length() == 0 && (item instanceof ClickableImageView)) {
					newXPath = ((ImageNode) ((ClickableImageView) item).model).source;
				}
				if (newXPath.startsWith("{%xv('") && newXPath.endsWith("')%}")) {
					xsName = newXPath.substring(6, newXPath.length() - 4);
				}
			}
			if (xsName.length() > 0) {
				String path = ElementFactory.resolvePath(xsName,
								xd.document.document);
				xd.dataTree.selectNode(xd.document.document.selectSingleNode(path));
			}
		}
	}

	/**
	 * Collects the target and its DocCanvas ancestors, outermost first, until a page view, grid or
	 * slide canvas is reached. If the outermost is a front or back page, it is dropped and
	 * underTitle becomes 2 or 3. Any other parent type ends the method without selecting anything.
	 */
	public void showInTree(ResizableElement target) {
		ArrayList list = new ArrayList();
		list.add(target);
		Container parent = target;
		int underTitle = 1;
		while (true) {
			if (parent.getParent() instanceof PageLayoutView) {
				if (parent.equals(((PageLayoutView) parent.getParent()).frontPage)) {
					list.remove(0);
					underTitle++;
				} else if (parent.equals(((PageLayoutView) parent.getParent()).backPage)) {
					list.remove(0);
					underTitle += 2;
				}
				break;
			} else if (parent.getParent() instanceof GridView) {
				break;
			} else if (parent.getParent() instanceof PageCanvas) {
				SlideDocumentView slideView = ((PageCanvas) parent.getParent()).getDoc();
				if (parent.equals(slideView.frontPage)) {
					list.remove(0);
					underTitle++;
				} else if (parent.equals(slideView.backPage)) {
					list.remove(0);
					underTitle += 2;
				}
				break;
			} else if (parent.getParent() instanceof DocCanvas) {
				parent = parent.getParent();
				list.add(0, parent);
			} else {
				return;
			}
		}
		// Selecting tab 2 makes sure the navigator panel exists before selectPath is called on it.
		libTabs.setSelectedIndex(2);
		libPanel.selectPath(list, underTitle);
	}

	public void setPathLabel(String virtualPath, String realPath) {
		if (pathLabel != null) {
			pathLabel.setText(new StringBuffer().append("<html><a href='#'>")
					.append(virtualPath).append("</a>&nbsp;</html>")
					.toString());
			pathLabel.setName(realPath);
		}
	}

	/**
	 * Switches the editor to server resources: the project, the base URL minus its last five
	 * characters for the data picker, the server's font list, one QueryRunner per name in
	 * "doc.dbConns" (empty names are skipped, so "a,,b" gives two), and a connection provider.
	 */
	public void onConnected(XdocClient info) {
		try {
			ElementFactory.project = info;
			String url = info.getBaseUrl();
			url = url.substring(0, url.length() - 5);
			dataPanel.getPicker().setPluginValue(url);
			Properties props = info.getEnvironment();
			String fonts = props.getProperty("doc.sFont", "");
			if (fonts.length() > 0) {
				// The server's font list replaces the local one while the project is open.
				FontFactory.setFamilyNames(fonts.split(","));
				// Each refresh has its own try block, so a failure in the font toolbar does not
				// stop the property panel refresh.
				try {
					topBar.populateFontNames();
				} catch (Exception e) {
				}
				try {
					propertyPanel.refreshCombos();
				} catch (Exception e) {
				}
			}
			String[] conns = props.getProperty("doc.dbConns", "").split(",");
			Map connPanels = DataSourceRegistry.getCache();
			connPanels.clear();
			for (int i = 0; i < conns.length; i++) {
				if (conns[i].length() > 0)
					connPanels.put(conns[i], new QueryRunner(
							new DocConnection(info, conns[i]), false));
			}

			DbConnector.provider = new ConnectionFactory(info);
			if (imageLibHolder != null) {
				imageLibHolder.projectButton.setVisible(true);
			}
		} catch (Exception e2) {
			ErrorHandler.showErrorIn(this, e2);
		}
	}

	/**
	 * Undoes onConnected: clears the project and connection provider, restores the font list,
	 * empties the connection registry and hides the image library's project button.
	 */
	public void onDisconnected(XdocClient info) {
		try {
			ElementFactory.project = null;
			FontFactory.setFamilyNames((String[]) null);
			topBar.populateFontNames();
			propertyPanel.refreshCombos();
			DbConnector.provider = null;
			DataSourceRegistry.getCache().clear();

			if (imageLibHolder != null) {
				imageLibHolder.projectButton.setVisible(false);
			}
		} catch (Exception e1) {
			ErrorHandler.showErrorIn(this, e1);
		}
	}

	public int getTabCount() {
		return docTabs.getTabCount();
	}

	/**
	 * Indices beyond the last tab are ignored.
	 */
	public void selectTab(int tabIndex) {
		if (docTabs.getTabCount() > tabIndex) {
			docTabs.setSelectedIndex(tabIndex);
		}
	}

	/**
	 * The new document keeps the tab's path. A document with the same view kind is swapped into
	 * the existing view; a different kind gets a new view built by createView.
	 */
	public void replaceDocument(DocData doc) {
		doc.path = getCurrentView().getDefaultDocument().path;
		if (getCurrentView().getDefaultDocument().getView()
				.equals(doc.getView())) {
			getCurrentView().setDocument(doc);
		} else {
			replaceDocumentInTab(doc);
		}
	}

	protected void replaceDocumentInTab(DocData doc) {
		((DocTab) docTabs.getComponentAt(docTabs.getSelectedIndex()))
				.setView(createView(doc));
	}

	public int getSelectedTabIndex() {
		return docTabs.getSelectedIndex();
	}

	public void showStatus(String text) {
		showStatusMessage(text);
	}

	/**
	 * Grid views are skipped; otherwise the group of the focused item's current row is shown, and
	 * the panel is widened to at least 200 px.
	 */
	public void showSelectedInPropertyPanel() {
		if (!(getFocusedItem() instanceof GridView)) {
			propertyPanel.bindElement(
					getFocusedItem().getCurrentRow().block.group);
			keepPropertyPanelWide();
		}
	}

	public void showTextInPropertyPanel() {
		if (!(getFocusedItem() instanceof GridView)) {
			propertyPanel.bindElement(getFocusedItem().getCurrentItem());
			keepPropertyPanelWide();
		}
	}

	public void clearPropertyPanel() {
		propertyPanel.bindElement(null);
		keepPropertyPanelWide();
	}

	public double getZoom() {
		return zoomFactor;
	}

	/**
	 * A step of 4 at zoom 1.5 gives 6 px.
	 */
	public double getStepPx() {
		return scaleToPx(stepSize);
	}

	/**
	 * compType must be 0 to 6; each slot is built once and cleared again by updateLayoutCache.
	 */
	public LayoutWizard getCompCache(int compType) {
		if (compCache[compType] == null) {
			compCache[compType] = new LayoutWizard(this,
					compType);
		}
		return compCache[compType];
	}

	/**
	 * Restarts the current view's dragger; bound to F5 and used after page setup.
	 */
	public void refreshCurrentDocument() {
		getCurrentView().dragger.start();
	}

	public Dimension getPageSizePx() {
		return pageSizePx;
	}

	public static void openEmpty() {
		startApplication((String[]) null, false);
	}

	public static void openWithAutoSave(boolean exitOnClose) {
		startApplication((String[]) null, exitOnClose);
	}

	/**
	 * Only the first call builds the frame and the editor and opens args[0]. Later calls only show
	 * and maximise the frame, because appFrame stays null. DO_NOTHING_ON_CLOSE leaves the close
	 * decision to onWindowClose.
	 */
	public static void startApplication(String args[], boolean exitOnClose) {
		DocBuilder appFrame = null;
		if (mainFrame == null) {
			mainFrame = new JFrame();
			// The window icon is set only when closing the window exits the program.
			if (exitOnClose) {
				Icons.setWindowIcon(mainFrame, Resource
						.getIcon("xdoc").getImage());
			}
			mainFrame.setTitle(APP_TITLE);
			mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			appFrame = new DocBuilder();
			appFrame.frame = mainFrame;
			appFrame.setLookAndFeelVisible(true);
			appFrame.mailButton.setVisible(true);
			mainFrame.addWindowListener(appFrame);
			mainFrame.getContentPane().add(appFrame);
			mainFrame.setJMenuBar(appFrame.createMenuBar());
			mainFrame.setBounds(0, 0, 800, 600);
			if (args != null && args.length > 0) {
				try {
					appFrame.openPath(args[0], "");
				} catch (Exception e) {
					ErrorHandler.showError(e);
				}
			}
			appFrame.exitOnClose = exitOnClose;
		}
		mainFrame.setVisible(true);
		if (appFrame != null) {
			appFrame.getCurrentView().requestFocus();
			// Runs after setVisible, when rightSplit has a real width for restorePropertySplit to
			// subtract from.
			appFrame.restorePropertySplit();
		}
		mainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
	}

	/**
	 * Subtracts the stored panel width from the current width; with no setting the divider goes to
	 * the right edge.
	 */
	public void restorePropertySplit() {
		rightSplit.setDividerLocation(rightSplit.getWidth()
				- AppSettings.getInt("propSplit", 0));
	}

	/**
	 * Built once; its accelerators repeat those in bindKeyStrokes, and the edit menu takes its
	 * items from menuFactory.
	 */
	private JMenuBar createMenuBar() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			JMenu cmb = new JMenu("文件(F)");
			cmb.setMnemonic('F');
			cmb.add((ToolbarAction) actions.get("new")).setAccelerator(
					KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
			cmb.add((ToolbarAction) actions.get("open")).setAccelerator(
					KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
			cmb.add((ToolbarAction) actions.get("close")).setAccelerator(
					KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_MASK));
			cmb.add((ToolbarAction) actions.get("save")).setAccelerator(
					KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
			cmb.add((ToolbarAction) actions.get("saveas")).setAccelerator(
					KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
			cmb.add((ToolbarAction) actions.get("mail"));
			cmb.add((ToolbarAction) actions.get("pageSetup"));

			cmb.add((ToolbarAction) actions.get("print")).setAccelerator(
					KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
			menuBar.add(cmb);
			cmb = new JMenu("编辑(E)");
			cmb.setMnemonic('E');
			ArrayList list = menuFactory.createMenuItems();
			for (int i = 0; i < list.size(); i++) {
				cmb.add((JMenuItem) list.get(i));
			}
			menuBar.add(cmb);
			cmb = new JMenu("工具(T)");
			cmb.setMnemonic('T');
			cmb.add((ToolbarAction) actions.get("guide"));
			cmb.add((ToolbarAction) actions.get("addjar"));
			cmb.add((ToolbarAction) actions.get("capture"));
			menuBar.add(cmb);
			cmb = new JMenu("帮助(H)");
			cmb.setMnemonic('H');
			cmb.add((ToolbarAction) actions.get("about"));
			menuBar.add(cmb);
		}
		return menuBar;
	}

	/**
	 * Each item's name holds the look-and-feel key ("cross", "nimrod" or "system"). A choice is
	 * stored in the settings and in the system property, and main reads it at the next start.
	 */
	private JPopupMenu getLookMenu() {
		if (actionsMenu == null) {
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionsMenu.setVisible(false);
					String look = ((JMenuItem) e.getSource()).getName();
					AppSettings.set("lookAndFeel", look);
					SysMgr.setProperty("userLookAndFeel", look);
					ErrorHandler.showMessageAt(DocBuilder.this,
							"外观主题已经修改,重新打开设计器生效！");
				}
			};
			actionsMenu = new JPopupMenu();
			String[][] items = { { "cross", "Java" },
					{ "nimrod", "NimROD" }, { "system", "操作系统" } };
			for (int i = 0; i < items.length; i++) {
				JMenuItem mi = new JMenuItem(items[i][1]);
				mi.setName(items[i][0]);
				mi.addActionListener(al);
				actionsMenu.add(mi);
			}
		}
		return actionsMenu;
	}

	public void setLookAndFeelVisible(boolean visible) {
		if (lafButton != null)
			lafButton.setVisible(visible);
	}

	/**
	 * The look-and-feel property is set before SysMgr.init, and the window is built on the event
	 * thread with exitOnClose true.
	 */
	public static void main(final String[] args) {
		SysMgr.setProperty("userLookAndFeel",
				AppSettings.get(
						"lookAndFeel", "cross"));
		SysMgr.init();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				startApplication(args, true);
			}
		});
	}

	/**
	 * Created on first use; saveSettings and the connect callbacks check the field for null
	 * instead of calling this.
	 */
	public ImageLib getImageLib() {
		if (imageLibHolder == null) {
			imageLibHolder = new ImageLib(this);
		}
		return imageLibHolder;
	}

	public void refreshLibraries() {
		FontFactory.reloadFontDirectory();
	}

	public ComponentLibHolder getComponentLib() {
		if (componentLibHolder == null) {
			componentLibHolder = new ComponentLibHolder(this);
		}
		return componentLibHolder;
	}

	public FindReplaceDialog getDataSourceHolder() {
		if (menuHolder == null) {
			menuHolder = new FindReplaceDialog(this);
		}
		return menuHolder;
	}

	public DataSourceWizard getDataWizard() {
		if (dataWizard == null) {
			dataWizard = new DataSourceWizard(this);
		}
		return dataWizard;
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * The only window event with an effect; the frame itself does nothing on close.
	 */
	public void windowClosing(WindowEvent e) {
		onWindowClose();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Reopens every .xdoc file in the autosave folder as a tab. Its "url" attribute becomes the
	 * document path, and the tab's dragger is pointed back at the autosave file. A file that fails
	 * to load shows an error and the loop goes on.
	 */
	public void openRecentFiles() {
		File dir = new File(FileDialogs.getAutosavePath());
		File[] docs = dir.listFiles();
		for (int i = 0; i < docs.length; i++) {
			if (docs[i].getName().endsWith(".xdoc")) {
				try {
					DocData doc = DocXml.load(docs[i].getPath());
					doc.path = (String) doc.attributes.get("url");
					addDocument(doc);
					getCurrentView().dragger.autoSavePath = docs[i]
							.getPath();
				} catch (HgException e) {
					ErrorHandler.showErrorIn(this, e);
				}
			}
		}
	}

	/** The autosave interval in minutes (DragHandler); 0: no autosave. */
	public int getStatusCode() {
		return 0;
	}

	public void setRefreshEnabled(boolean enabled) {
		fullScreenButton.setVisible(enabled);
	}

	/**
	 * A separate PopupItemBuilder from menuFactory, created on first use.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupHolder == null) {
			popupHolder = new PopupItemBuilder(this);
		}
		return popupHolder;
	}

	private ShapeLib getShapeLib() {
		if (shapeLibHolder == null) {
			shapeLibHolder = new ShapeLib(this);
		}
		return shapeLibHolder;
	}

	public String resolveShape(String name) {
		return getShapeLib().resolve(name);
	}

	public boolean isGridOn() {
		return gridButton.isSelected();
	}

	public void setViewToggle(boolean b) {
		showViewButton.setSelected(b);
	}

	/**
	 * Returns the server's base URL without its last five characters, or "" when not connected.
	 */
	public String getServerDocName() {
		if (isServerConnected()) {
			String url = serverPanel.connection.getBaseUrl();
			return url.substring(0, url.length() - 5);
		}
		return "";
	}

	/**
	 * If opening fails while not connected, the user is asked to log in and the open is tried once
	 * more after a successful login; in every other case the original exception is rethrown.
	 */
	public Connection getConnection(String name) throws HgException {
		try {
		return getCurrentView().getDefaultDocument().openConnection((SqlConnection) null, name).getConnection();
		} catch( HgException he) {
			if (!isServerConnected()) {
				getServerPanel().promptLogin();
				if (serverPanel.connection.isConnected()) {
					return getCurrentView().getDefaultDocument().openConnection((SqlConnection) null, name).getConnection();
				}
			}
			throw he;
		}
	}

	public void sendServerDoc(String doc, String path, String fileName) {
		getServerPanel().login(doc, path, fileName);

	}

	/**
	 * Fills the combo with a blank entry followed by the sorted names of the document's
	 * connections and the registry's connections; on a duplicate name the registry entry wins, and
	 * each name appears once. A login prompt comes first when a server URL is configured.
	 */
	public void fillSourceCombo(EditableComboBox combo) {
		if (SysMgr.getProperty("serverUrl", "")
				.length() > 0) {
			connectServer();
		}
		HashMap sources = new HashMap();
		sources.putAll(getCurrentView().getDefaultDocument().connectionConfigs);

		sources.putAll(DataSourceRegistry.getCache());
		Iterator it = sources.keySet().iterator();
		ArrayList keys = new ArrayList();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		Collections.sort(keys);
		combo.removeAllItems();
		combo.addItem("");
		for (int i = 0; i < keys.size(); i++) {
			combo.addItem(keys.get(i));
		}
	}

	/**
	 * Hides both toolbars, collapses the left pane and hides the tab strip, leaving only documents
	 * and property panel.
	 */
	public void enterPreviewMode(boolean animate) {
		topToolPanel.setVisible(false);
		fileToolBar.setVisible(false);
		splitMain.setDividerLocation(0);
		splitMain.setBorder(BorderFactory.createEmptyBorder());
		// the split has no width yet (an embedding component calls this while it is built)
		rightSplit.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentResized(java.awt.event.ComponentEvent e) {
				// The listener removes itself, so the property split is restored only on the first
				// resize.
				rightSplit.removeComponentListener(this);
				restorePropertySplit();
			}
		});
		docTabs.setUI(new HiddenTabsUI(this));
	}

	/**
	 * Builds the text style dialog on first use and returns the component name of that dialog.
	 */
	public String getEditorHolderNameDefault() {
		if (editorHolder == null) {
			editorHolder = new TextStyleDialog(this);
		}
		return editorHolder.getName();
	}
}
