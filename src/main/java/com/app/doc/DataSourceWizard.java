/*
 * A modal wizard that collects a data source, a query and a display type, then builds a new data
 * component and inserts it into the host document. The current step is a card name held in step;
 * goNext and goBack change it, then updateStepView and cardLayout.show bring the title, buttons
 * and visible card into line with it. When the user leaves the compType step, goNext builds
 * currentEditor for the chosen type, configureEditor copies the connection, query or rowset and
 * the bounds onto it, and one of the host's cached component panels edits it on the layout card.
 * confirm inserts or pastes that editor into the host's focused item, applies the cached layout
 * and sets accepted, while cancel clears accepted.
 */
package com.app.doc;

import com.hg.data.Field;
import com.hg.jdbc.HgConnection;
import com.hg.sql.ArgSplitter;
import com.hg.sql.LookupField;
import com.sollatec.swing.ActionBase;
import com.sollatec.swing.ChartTypes;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.DbSession;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FontFactory;
import com.sollatec.swing.FormField;
import com.sollatec.swing.FormPanel;
import com.sollatec.swing.QueryDialog;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.hg.util.MapUtil;
import com.hg.util.XsdSampleBuilder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 新建数据组件向导: 数据源类型; 数据库连接/XML地址; SQL查询; 显示方式; 布局选项;
 */
public class DataSourceWizard extends BaseMailDialog {
	/**
	 * Each card panel is added to cardPanel under the step name that goNext and goBack store in
	 * step.
	 */
	private JPanel cardPanel, dsTypePanel,xmlPanel, connPanel, sqlPanel, compTypePanel, layoutPanel;
	/**
	 * Chart property form shown on the layout card when the chart type is chosen; confirm copies
	 * its values onto the chart model.
	 */
	private FormPanel propertyEditor;
	//数据类型
	private JRadioButton radioConn, radioXml, radioRowset; 
	//组件类型
	private JRadioButton radioCard, radioPaged, radioCross, radioChart, radioGroupDetail,
	radioList, radioGroupTable, radioCrossTable;
	/**
	 * Step cards are laid out with a 50 pixel gap on each side.
	 */
	private CardLayout cardLayout;
	private EditableComboBox connCombo;
	private TextEditor sqlEditor; //SQL查询编辑器
	private JComboBox rowsetCombo;
	/**
	 * Maps each step name to the text updateStepView puts in the title label, so its keys must
	 * match the card names.
	 */
	private HashMap stepLabels = new HashMap();

	/**
	 * Set by open and openForComponent; supplies cachedQueries and connectionConfigs to the rowset
	 * list, the new-connection button and the editors built in goNext.
	 */
	private DocData dataDocument;
	private DocBuilder host;
	/**
	 * Top-left corner that configureEditor gives to the new component.
	 */
	private Point origin		= new Point(0, 0);
	/**
	 * Field list passed to openForComponent; confirm uses it only for charts, to build a select
	 * list, and open resets it to null.
	 */
	private ArrayList fieldList;
	private JLabel titleLabel;
	private JButton prevButton, nextButton;
	public  JCheckBox showOnNewCheckBox;
	/**
	 * Name of the card on show, and also the key into stepLabels.
	 */
	private String step			= "dsType";
	/**
	 * Component built on the move from compType to layout; confirm inserts or pastes it.
	 */
	private ResizableElement currentEditor;
	/**
	 * True only after confirm, so callers can tell after the modal dialog closes whether a
	 * component was added.
	 */
	public boolean accepted	= false;
	
	/**
	 * Turns on or off the four component types that are not table based. When they are turned off
	 * and one of them is selected, selection moves to the table list so that a disabled option is
	 * not left selected.
	 */
	public void setTypeOptionsEnabled(boolean enabled) {
		radioCard.setEnabled(enabled);
		radioPaged.setEnabled(enabled);
		radioGroupDetail.setEnabled(enabled);
		radioCross.setEnabled(enabled);
		if(!enabled && (radioCard.isSelected() || radioPaged.isSelected()
				|| radioGroupDetail.isSelected() || radioCross.isSelected())) {
			radioList.setSelected(true);
		}
	}

	/**
	 * Starts the wizard at the first step for a new component. The insertion point comes from the
	 * focused item's cursor; any exception in that lookup, including a missing focused item, falls
	 * back to (116, 116). The non-table types are turned off when the focused item is a table or
	 * grid, and setVisible blocks here because the dialog is modal.
	 */
	public void open(DocData doc) {
		dataDocument = doc;
		fieldList = null;
		reloadRowsetChoices();

		// 插入位置
		try {
			origin = host.getFocusedItem().getCursorPoint();
		} catch (Exception e) {
			origin = new Point(116, 116);
		}
		host.dataPanel.setConfirmImport(false);
		// The host data panel's toolbar becomes the content of the XML address card.
		xmlPanel.add(host.dataPanel.getToolBar(), BorderLayout.CENTER);

		step = "dsType";
		cardLayout.show(cardPanel, step);
		updateStepView();
		setTypeOptionsEnabled(!(host.getFocusedItem() instanceof TableCanvas) &&
				!(host.getFocusedItem() instanceof GridView));
		setVisible(true);
	}

	/**
	 * Starts the wizard at the compType step with a query already supplied, so the source and
	 * query steps are skipped unless the user goes back. A null item leaves every component type
	 * turned on.
	 */
	public void openForComponent(DocData doc, String sql, Point p,
			DocCanvas item, ArrayList fields) {
		dataDocument = doc;
		reloadRowsetChoices();
		origin = p;

		sqlEditor.setText(sql);
		fieldList = fields;

		host.dataPanel.setConfirmImport(false);
		xmlPanel.add(host.dataPanel.getToolBar(), BorderLayout.CENTER);

		step = "compType";

		cardLayout.show(cardPanel, step);
		updateStepView();
		setTypeOptionsEnabled(item == null || (!(item instanceof TableCanvas) &&
			!(item instanceof GridView)));
		setVisible(true);
	}

	/**
	 * Fills the connection combo again from the host and selects the earlier value again, since
	 * refilling may change the selection.
	 */
	private void refreshConnections() {
		host.fillSourceCombo(connCombo);
		Object val = connCombo.getSelectedItem();
		connCombo.setSelectedItem(val);

		// A selected but disabled rowset option falls back to XML.
		if(radioRowset.isSelected() && !radioRowset.isEnabled()) {
			radioXml.setSelected(true);
		}
	}

	/**
	 * Rebuilds the rowset list from the document's cached queries and keeps the earlier selection
	 * if there was one.
	 */
	private void reloadRowsetChoices() {
		Object val = rowsetCombo.getSelectedItem();
		rowsetCombo.removeAllItems();
		String[] names = MapUtil.keyArray(dataDocument.cachedQueries);
		for (int i = 0; i < names.length; i++) {
			rowsetCombo.addItem(names[i]);
		}
		// With no earlier selection the combo keeps the first item added, which Swing selects on
		// its own when the list starts out empty.
		if (val != null) // null: 选中第一项
			rowsetCombo.setSelectedItem(val);

		// With no cached queries both the combo and the rowset option are turned off, and a
		// selected rowset option moves to XML.
		rowsetCombo.setEnabled(rowsetCombo.getItemCount() > 0);
		radioRowset.setEnabled(rowsetCombo.isEnabled());
		if(radioRowset.isSelected() && !radioRowset.isEnabled()) {
			radioXml.setSelected(true);
		}
	}

	/**
	 * Builds the dialog. The title and button panels must be made before initComponents, because
	 * it ends with updateStepView, which reads titleLabel, prevButton and nextButton.
	 */
	public DataSourceWizard(DocBuilder host) {
		super(host);
		this.host = host;
		addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			}

			// Closing the window counts as cancel, so accepted is cleared and the data panel is
			// reset.
			public void windowClosing(WindowEvent e) {
				cancel();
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
		});
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		
		JPanel titlePanel = (JPanel) createTitlePanel();
		pane.add(titlePanel, "North");
		JPanel buttonPanel = createButtonPanel();
		pane.add(buttonPanel, "South");

		cardPanel = new JPanel();
		cardLayout = new CardLayout(50, 50);
		cardPanel.setLayout(cardLayout);
		pane.add(cardPanel, "Center");

		initComponents();

		// setSize comes before centerOnScreen, which needs the final width and height.
		setSize(640, 480);
		setTitle("数据组件向导");
		centerOnScreen();
		// Modal, so setVisible in open and openForComponent does not return until confirm or
		// cancel hides the dialog.
		setModal(true);
	}

	/**
	 * Creates one card for each step and adds it to cardPanel under the step name.
	 */
	private void initComponents() {
		cardPanel.setBorder(BorderFactory.createEtchedBorder());

		dsTypePanel = new JPanel(new GridLayout(2, 2));
		ButtonGroup bg = new ButtonGroup();
		radioConn = new JRadioButton("数据库");
		radioXml = new JRadioButton("XML数据(xml,xdat,html,xls,txt...)");
		radioRowset = new JRadioButton("数据集");
		bg.add(radioConn);
		bg.add(radioXml);
		bg.add(radioRowset);

		// XML is placed first and selected by default. The rowset option is added later with its
		// combo in a row fixed at 24 pixels high.
		dsTypePanel.add(radioXml);
		radioXml.setSelected(true);
		dsTypePanel.add(radioConn);

		rowsetCombo = new JComboBox();
		JPanel rowsetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		rowsetPanel.setPreferredSize(new Dimension(0, 24));
		rowsetPanel.add(radioRowset);
		rowsetPanel.add(rowsetCombo);
		// Focusing the rowset combo selects the rowset option, so picking a rowset also picks it
		// as the source type.
		rowsetCombo.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				radioRowset.setSelected(true);
			}

			public void focusLost(FocusEvent e) {
			}
		});
		dsTypePanel.add(rowsetPanel); // 数据集选择组合框
		cardPanel.add(dsTypePanel, "dsType");

		xmlPanel = new JPanel(new BorderLayout());
		cardPanel.add(xmlPanel, "xmlUrl");

		connPanel = new JPanel(new BorderLayout());
		JToolBar tb = new JToolBar();
		tb.setLayout(new BorderLayout());
		tb.setFloatable(false);
		connCombo = new EditableComboBox();
		connCombo.setEditable(true);
		connCombo.addItem("");
		// Restores the connection saved under guideConn, which goNext stores when the user leaves
		// the conn step.
		connCombo.setSelectedItem((AppSettings.getString("guideConn", "")));
		JButton button  = new JButton(Resource.getIcon("add"));
		button.setToolTipText("新建连接...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ConnectionDialog dialog = new ConnectionDialog(host);
				dialog.showCreateDialog();
				// A new connection whose name already exists in the document is rejected with a
				// message. Otherwise it is stored, the combo is refilled and selected, and the
				// host's connection section is reloaded.
				if (dialog.confirmed) {
					if (dataDocument.connectionConfigs.get(dialog.connInfo.name) != null) {
						JOptionPane.showMessageDialog(null, "数据库连接" + dialog.connInfo.name
								+ "已经存在");
					} else {
						dataDocument.connectionConfigs.put(dialog.connInfo.name, dialog.connInfo);
						refreshConnections();
						connCombo.setSelectedItem(dialog.connInfo.name);
						// 刷新连接选择页面
						host.paramPanel.reloadSection("conn");
					}
				}
			}
		});
		tb.add(connCombo, BorderLayout.CENTER); // 添加 连接下拉框
		tb.add(button, BorderLayout.EAST); // 添加 新建连接按钮
		connPanel.add(tb, BorderLayout.NORTH);
		cardPanel.add(connPanel, "conn");
		

		sqlPanel = new JPanel(new BorderLayout());
		sqlEditor = new TextEditor(host);

		JButton qryBuilder = new JButton("设计查询", Resource.getIcon("qrybld"));
		qryBuilder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openQueryBuilder();
			}
		});
		sqlPanel.add(sqlEditor, BorderLayout.CENTER);
		sqlPanel.add(qryBuilder, BorderLayout.SOUTH);
		cardPanel.add(sqlPanel, "sql");

		// The 4 x 2 grid places each free-form type beside its table-based form. The paged list
		// and the chart share the last row.
		compTypePanel = new JPanel(new GridLayout(4, 2));
		ButtonGroup rgType = new ButtonGroup();
		radioCard = new JRadioButton("卡片/普通列表");
		radioPaged = new JRadioButton("分页列表");
		radioGroupDetail = new JRadioButton("分组明细表");
		radioCross = new JRadioButton("交叉表");
		radioList = new JRadioButton("列表(表格)");
		radioGroupTable = new JRadioButton("分组明细表(表格)");
		radioCrossTable = new JRadioButton("交叉表(表格)");
		radioChart = new JRadioButton("图表");
		radioCard.setSelected(true);
		rgType.add(radioCard);
		rgType.add(radioGroupDetail);
		rgType.add(radioCross);
		rgType.add(radioChart);
		rgType.add(radioList);
		rgType.add(radioGroupTable);
		rgType.add(radioCrossTable);
		rgType.add(radioPaged);
		compTypePanel.add(radioCard);
		compTypePanel.add(radioList);
		compTypePanel.add(radioGroupDetail);
		compTypePanel.add(radioGroupTable);
		compTypePanel.add(radioCross);
		compTypePanel.add(radioCrossTable);
		compTypePanel.add(radioPaged);
		compTypePanel.add(radioChart);

		cardPanel.add(compTypePanel, "compType");

		layoutPanel = new JPanel(new BorderLayout());
		cardPanel.add(layoutPanel, "layout");
		// The legend item values are an empty string for automatic, visible and hidden.
		EditableComboBox legendCombo = new EditableComboBox();
		legendCombo.addItem(new ComboItem("", "自动"));
		legendCombo.addItem(new ComboItem("visible", "显示"));
		legendCombo.addItem(new ComboItem("hidden", "隐藏"));

		propertyEditor = new FormPanel();
		// The field keys become attribute names on the chart model when confirm calls
		// putAttributes.
		propertyEditor.addField(new FormField("chartType", "类型", ChartTypes.createChartTypes()));
		propertyEditor.addField(new FormField("title", "标题", new SearchField()));
		propertyEditor.addField(new FormField("subTitle", "副标题", new SearchField()));
		propertyEditor.addField(new FormField("labelX", "X轴标签", new SearchField()));
		propertyEditor.addField(new FormField("labelY", "Y轴标签", new SearchField()));
		propertyEditor.addField(new FormField("legend", "图例", legendCombo));
		propertyEditor.layoutFields();

		stepLabels.put("dsType", "数据源类型");
		stepLabels.put("xmlUrl", "XML/HTML URL地址");
		stepLabels.put("conn", "数据库连接");
		stepLabels.put("sql", "选择数据");
		stepLabels.put("compType", "显示方式");
		stepLabels.put("layout", "布局选项");
		cardLayout.show(cardPanel, "dsType");
		updateStepView();
	}

	/**
	 * Back is turned off on the first step and Next becomes Finish on the layout step. The title
	 * shows the stepLabels text for the current step.
	 */
	public void updateStepView() {
		prevButton.setEnabled(!step.equals("dsType"));
		if(step.equals("layout")) nextButton.setText("完成");
		else nextButton.setText("下一步");
		titleLabel.setText((String) stepLabels.get(step));
	}

	/**
	 * White title strip whose label text updateStepView replaces on each step, shown in a 26 point
	 * font.
	 */
	private Component createTitlePanel() {
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
		p.setBackground(Color.WHITE);

		titleLabel = new JLabel("向导");
		titleLabel.setIcon(Resource.getIcon("wiz"));
		Font font = titleLabel.getFont();
		titleLabel.setFont(FontFactory.getFont(font.getName(), font.getStyle(), 26.0F));
		p.add(titleLabel);

		return p;
	}

	public void showMessage(String msg) {
		JOptionPane.showMessageDialog(this, msg);
	}

	public void showError(Exception e) {
		ErrorHandler.showErrorIn(this, e);
	}

	/**
	 * Places the dialog in the middle of the screen; for example a 640 x 480 dialog on a 1920 x
	 * 1080 screen goes to (640, 300).
	 */
	public void centerOnScreen() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((dim.width - getWidth()) / 2, (dim.height - getHeight()) / 2);
	}

	/**
	 * Builds the bottom row: the show-on-new check box, Back, Next or Finish, and Cancel, with
	 * label fillers for spacing.
	 */
	protected JPanel createButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		showOnNewCheckBox = new JCheckBox("新建文档时显示");
		panel.add(showOnNewCheckBox);

		JLabel filler = new JLabel("          ");
		panel.add(filler);
		prevButton = new JButton("上一步", Resource.getIcon("undo"));
		prevButton.addActionListener(new ActionBase(this) {
			public void actionPerformed(ActionEvent e) {
				goBack();
			}
		});
		panel.add(prevButton);
		nextButton = new JButton("下一步", Resource.getIcon("redo"));
		nextButton.addActionListener(new ActionBase(this) {
			public void actionPerformed(ActionEvent e) {
				goNext();
			}
		});
		panel.add(nextButton);

		JButton button = createCancelButton();
		panel.add(button);
		filler = new JLabel("     ");
		panel.add(filler);

		return panel;
	}

	/**
	 * Reverses goNext. From sql it returns to conn or xmlUrl according to the source type. From
	 * compType it returns to dsType when a rowset is the source, since that path skips the query
	 * step. On dsType nothing changes.
	 */
	protected void goBack() {
		if (step.equals("conn") || step.equals("xmlUrl")) {
			step = "dsType";
		} else if (step.equals("sql")) {
			if (radioConn.isSelected()) {
				step = "conn";
			} else {
				step = "xmlUrl";
			}
		} else if (step.equals("compType")) {
			if (radioRowset.isSelected()) {
				step = "dsType";
			} else {
				step = "sql";
			}
		} else if (step.equals("layout")) {
			step = "compType";
		}

		updateStepView();
		cardLayout.show(cardPanel, step);
	}

	/**
	 * Copies the chosen source onto currentEditor. The conn property is the selected connection
	 * only for a database source, and an empty string otherwise.
	 */
	private void configureEditor() {
		if (radioConn.isSelected()) { // 选择了 数据库
			currentEditor.setProperty("conn", connCombo.getSelectedItem());
		} else {
			currentEditor.setProperty("conn", "");
		}

		// A rowset source sets rowset on most editors, but a ShapeFrameView gets a query of the
		// form from s(name) with the rowset name quoted. Other sources pass the query text as sql.
		if (radioRowset.isSelected()) { // 选择了 数据集
			if(currentEditor instanceof ShapeFrameView) {
				String sql = "from s(" + ArgSplitter.quote(rowsetCombo.getSelectedItem().toString()) + ")";
				currentEditor.setProperty("sql", sql);
			} else {
				currentEditor.setProperty("rowset", rowsetCombo.getSelectedItem().toString());
			}
		} else {
			currentEditor.setProperty("sql", sqlEditor.getText());
		}
		// Each new component starts at 400 x 300 pixels at origin.
		currentEditor.setBounds(origin.x, origin.y, 400, 300);
	}

	/**
	 * Moves forward one step. A failed check shows a message and returns before step changes. On
	 * the compType step the layout card is rebuilt for the chosen type, and on the layout step
	 * confirm ends the wizard.
	 */
	protected void goNext() {
		if (step.equals("dsType")) {
			if (radioConn.isSelected()) {
				step = "conn"; // 选择了数据库，继续选择 数据库连接
				refreshConnections(); // 重新载入 数据库连接
			} else if (radioRowset.isSelected()) {
				// A rowset already holds its query, so the conn, xmlUrl and sql steps are skipped.
				step = "compType"; // “选择了数据集”跳过“SQL查询”步骤
			} else {
				step = "xmlUrl";
			}
		} else if (step.equals("conn") || step.equals("xmlUrl")) {
			if (step.equals("xmlUrl") && host.dataPanel.getAddressText().length() == 0) {
				JOptionPane.showMessageDialog(this, "请输入XML地址");
				return;
			}
			if (step.equals("conn")) {
				// Remembers the chosen connection so the next wizard opens with it selected.
				AppSettings.setString("guideConn", connCombo.getSelectedItem().toString());
			}
			step = "sql";
		} else if (step.equals("sql")) {
			if (sqlEditor.getText().length() == 0) {
				JOptionPane.showMessageDialog(this, "请输入查询");
				openQueryBuilder();
				return;
			}
			step = "compType";
		} else if (step.equals("compType")) {
			step = "layout";
			// The layout card is cleared each time, because the user may go back and choose a
			// different type.
			layoutPanel.removeAll();

			// Each free-form type uses its own host component cache: 0 card, 3 paged, 1 group
			// detail, 2 cross. confirm applies layout from the same index.
			if (radioCard.isSelected()) { // 选择了 卡片/列表
				currentEditor = new TableItemEditor(host, dataDocument);
				configureEditor();
				host.getCompCache(0).loadFor(currentEditor);
				layoutPanel.add(host.getCompCache(0).getContentPanel(), BorderLayout.CENTER);
			} else if (radioPaged.isSelected()) { // 选择了 分页列表
				currentEditor = new PageSetNode(host, dataDocument);
				configureEditor();
				host.getCompCache(3).loadFor(currentEditor);
				layoutPanel.add(host.getCompCache(3).getContentPanel(), BorderLayout.CENTER);
			} else if (radioGroupDetail.isSelected()) { // 选择了 分组明细表
				currentEditor = new GroupNode(host, dataDocument);
				configureEditor();
				host.getCompCache(1).loadFor(currentEditor);
				layoutPanel.add(host.getCompCache(1).getContentPanel(), BorderLayout.CENTER);
			} else if (radioCross.isSelected()) { // 选择了 交叉表
				currentEditor = new CrossTableItem(host, dataDocument);
				configureEditor();
				host.getCompCache(2).loadFor(currentEditor);
				layoutPanel.add(host.getCompCache(2).getContentPanel(), BorderLayout.CENTER);
			} else if (radioList.isSelected()) { // 选择了 列表(表格)
				// The table list uses a 2 x 2 sheet. Cell [1][0] is selected and holds the
				// connection and query, and a ShapeFrameView on that cell is what cache 4 edits.
				Sheet sheet = new Sheet(dataDocument);
				sheet.sizeMode = "autosize";
				sheet.setGridSize(2, 2);
				TableCanvas table = new TableCanvas(host, sheet);
				currentEditor = table;
				table.selectionStart = new Point(1, 0);
				Cell cell = table.cells[1][0];
				if (radioConn.isSelected()) { // 选择了 数据库
					cell.connection = (String) connCombo.getSelectedItem();
				}
				cell.sql = sqlEditor.getText();
				configureEditor();
				ShapeFrameView sfv = new ShapeFrameView(host, cell);
				sfv.table = table;
				host.getCompCache(4).loadFor(sfv);
				layoutPanel.add(host.getCompCache(4).getContentPanel(), BorderLayout.CENTER);
			} else if (radioCrossTable.isSelected()) { // 选择了 交叉表(表格)
				addRowsetView(6);

			} else if (radioGroupTable.isSelected()) { // 选择了 分组明细表(表格)
				addRowsetView(5);
			} else if (radioChart.isSelected()) {
				// A chart starts with sample data for its default chart type and is edited through
				// propertyEditor, not a component cache.
				currentEditor = new ChartItem(host, dataDocument);
				((Picture2) currentEditor.model).data = ChartDataDialog.
						getSampleXml(((Picture2) currentEditor.model).chartType);
				configureEditor();
				layoutPanel.add(propertyEditor, BorderLayout.CENTER);
			}
		} else if (step.equals("layout")) {
			confirm();
			return;
		}
		updateStepView();
		cardLayout.show(cardPanel, step);

		// On arrival at an empty query step the query builder opens at once.
		if (step.equals("sql") && sqlEditor.getText().length() == 0) {
			openQueryBuilder();
		}
		// On arrival at an empty XML address the import dialog opens. If that fills the address,
		// goNext is called again and moves on to sql.
		if (step.equals("xmlUrl") && host.dataPanel.getAddressText().length() == 0) {
			host.dataPanel.importData();
			if (host.dataPanel.getAddressText().length() > 0) {
				goNext();
			}
		}
	}

	/**
	 * Builds a suggested rowset name from a fixed prefix and the index.
	 */
	private String nextRowsetName(int newIndex) {
		return "数据集" + newIndex;
	}

	/**
	 * Builds a 1 x 1 table editor for a table-based group or cross view and binds it to a rowset.
	 * componentId picks the host cache, 5 for group and 6 for cross.
	 */
	private void addRowsetView(int componentId) {
		Sheet sheet = new Sheet(dataDocument);
		sheet.sizeMode = "autosize";
		sheet.setGridSize(1, 1);
		currentEditor = new TableCanvas(host, sheet);
		
		configureEditor();
		String qryName = "";
		// When the source is not an existing rowset, the query is saved as a new rowset. The
		// suggested index is the first unused one; for example, with names ending in 0 and 1
		// already taken, the suggestion ends in 2.
		if (!radioRowset.isSelected()) {
			int newIndex = 0;
			while (dataDocument.cachedQueries.containsKey(nextRowsetName(newIndex))) {
				newIndex++;
			}
			SearchField text = new SearchField(nextRowsetName(newIndex));
			JOptionPane.showMessageDialog(host, text, "数据集名称", JOptionPane.INFORMATION_MESSAGE);
			// Asks again until the name in the field is not in cachedQueries. The new RowSetItem
			// gets the connection only for a database source, and the host's rowset section is
			// reloaded.
			while (true) {
				if (!dataDocument.cachedQueries.containsKey(text.getText())) {
					dataDocument.cachedQueries.put(text.getText(),
							new RowSetItem(dataDocument, text.getText(),
									radioConn.isSelected() ? 
											(String) connCombo.getSelectedItem() : "",
									sqlEditor.getText()));
					host.paramPanel.reloadSection("rowset");
					qryName = text.getText();
					break;
				}
				JOptionPane.showMessageDialog(host, text, "数据集已经存在，请重新输入",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} else {
			qryName = rowsetCombo.getSelectedItem().toString();
		}
		// The cache edits currentEditor against the rowset named here.
		host.getCompCache(componentId).loadTarget(currentEditor, qryName);

		layoutPanel.add(host.getCompCache(componentId).getContentPanel(), BorderLayout.CENTER);
	}

	/**
	 * Opens the query designer and puts its query into sqlEditor if the user confirms. Any
	 * exception is shown through showError.
	 */
	private void openQueryBuilder() {
		Connection connection = null;
		DbSession session = null;
		try {
			QueryDialog builder = null;
			// A database source with a named connection uses the host's connection. With an empty
			// name it uses a session built from the document.
			if (radioConn.isSelected()) {
				String connName = (String) connCombo.getSelectedItem();
				if (connName != null && connName.length() > 0) {
					connection = host.getConnection(connName);
					session = new QueryRunner(connection);
					builder = new QueryDialog(session);
				} else {
					builder = new QueryDialog(new QueryRunner(new HgConnection(
							QueryConfig.newSessionFor(dataDocument))));
				}
			} else {
				// For XML the designer has no session. It gets the root element of the document
				// loaded from the address in the data panel.
				builder = new QueryDialog(null);
				if (host.dataPanel.getAddressText().length() > 0) {
					dataDocument.dataSource = host.dataPanel.getAddressText();
					dataDocument.load(QueryConfig.newSessionFor(dataDocument));
					if (dataDocument.document != null) {
						Document doc = dataDocument.document;
						Element root = doc.getRootElement();
						// A root named xs:schema or xsd:schema may, if the user agrees, be turned
						// into a sample instance document first.
						if ((root.getQualifiedName().equals("xs:schema") ||
								root.getQualifiedName().equals("xsd:schema")) &&
								JOptionPane.showConfirmDialog(this,
									"该XML可能是XML Schema，是否转换为普通XML?", 
									"导入", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							doc = new XsdSampleBuilder(doc).convert();
							root = doc.getRootElement();
						}
						// For an xdata root whose first child element is row, that child is parsed
						// again as the document, so the designer starts from the row.
						if (root.getName().equals("xdata")) {
							Element child = (Element) root.elementIterator().next();
							if (child != null && child.getName().equals("row")) {
								dataDocument.document = DocumentHelper.parseText(child.asXML());
								root = dataDocument.document.getRootElement();
							}
						}
						builder.setRootElement(root);
					}
				}
			}
			builder.setVisible(true);

			if (builder.confirmed) {
				sqlEditor.setText(builder.getSql());
			}
		} catch (Exception e) {
			showError(e);
		}
	}

	/**
	 * Builds the Cancel button. Escape is bound in the WHEN_IN_FOCUSED_WINDOW map, so it cancels
	 * from anywhere in the dialog.
	 */
	protected JButton createCancelButton() {
		JButton button = new JButton("取消", Resource.getIcon("cancel"));

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				cancel();
			}
		});
		Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				cancel();
			}
		};

		// Esc
		KeyStroke key = KeyStroke.getKeyStroke('\u001b');
		InputMap inputMap = ((JComponent) button).getInputMap(JComponent.
				WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = ((JComponent) button).getActionMap();
		if ((inputMap != null) && (actionMap != null)) {
			inputMap.put(key, "cancel");
			actionMap.put("cancel", cancelAction);
		}
		return button;
	}

	/**
	 * Ends the wizard and places the new component in the host's focused item.
	 */
	public void confirm() {
		DocCanvas item = host.getFocusedItem();
		// A table editor is resized from its grid. For example, 2 columns at page width 600 with
		// page height 800 give 2 × 600 + 800 × 2 = 2800 pixels wide. Setting zero first makes the
		// following setSize a change from a known size.
		if (currentEditor instanceof TableCanvas) {
			TableCanvas table = (TableCanvas)currentEditor;
			Dimension psize = host.getPageSizePx();
			currentEditor.setSize(new Dimension(0, 0));
			currentEditor.setSize(new Dimension(
					table.colWidths.length * psize.width + host.getPageHeightPx() * 2,
					table.rowHeights.length * psize.height + host.getPageHeightPx() * 2));
		}
		// A table editor is inserted only when the focused item is neither a table nor a grid. In
		// those two cases it is pasted into the item at the end.
		if(!(currentEditor instanceof TableCanvas) || 
				(!(item instanceof TableCanvas) && !(item instanceof GridView))) {
			item.insertItem(currentEditor);
		}
		// The layout is applied from the same cache index that goNext used to load the editor.
		if (radioCard.isSelected()) {
			host.getCompCache(0).applyLayout();
		} else if (radioPaged.isSelected()) {
			host.getCompCache(3).applyLayout();
		} else if (radioGroupDetail.isSelected()) {
			host.getCompCache(1).applyLayout();
		} else if (radioCross.isSelected()) {
			host.getCompCache(2).applyLayout();
		} else if (radioCrossTable.isSelected()) { // 选择了 交叉表(表格)
			host.getCompCache(6).applyLayout();
		} else if (radioGroupTable.isSelected()) { // 选择了 分组明细表(表格)
			host.getCompCache(5).applyLayout();
		} else if (radioList.isSelected()) { // 选择了 列表
			host.getCompCache(4).applyLayout();
		} else if (radioChart.isSelected()) {
			currentEditor.model.putAttributes(propertyEditor.getValues());
			// For a from xs( query with known fields, a select list is put in front. For example,
			// fields a and b, with b having ALISE x, give select a, then b x on the next line,
			// then the query.
			if(sqlEditor.getText().startsWith("from xs(") && fieldList != null) {
				StringBuffer sb = new StringBuffer();
				sb.append("select ");
				for(int i = 0; i < fieldList.size(); i++) {
					if(i > 0) sb.append(",\n");
					Field fld = (Field)fieldList.get(i);
					sb.append(fld.name);
					if(fld instanceof LookupField) {
						String alise = ((LookupField)fld).lookup("ALISE");
						if(alise.length() > 0) sb.append(" ").append(alise);
					}
				}
				sb.append("\n").append(sqlEditor.getText());
				
				currentEditor.model.setAttribute("sql", sb.toString());
			}
		}
		if(currentEditor instanceof TableCanvas && item instanceof TableCanvas) {
			((TableCanvas)item).pasteTable((TableCanvas)currentEditor);
		} else if(currentEditor instanceof TableCanvas && item instanceof GridView) {
			((GridView)item).pasteTable((TableCanvas)currentEditor);
		}
		// The data panel is reset before the dialog hides, since it is shared with the host.
		accepted = true;
		host.dataPanel.resetTopComponent();
		setVisible(false);
	}

	/**
	 * Closes without changes to the document: accepted is cleared and the shared data panel is
	 * reset.
	 */
	public void cancel() {
		accepted = false;
		host.dataPanel.resetTopComponent();
		setVisible(false);
	}
}
