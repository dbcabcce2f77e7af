/*
 * Modal dialog for editing a chart's data as a grid whose first row holds the field names and
 * whose later rows hold the values. show selects the chart type in the combo and passes a RowSet,
 * or the default sample, to loadData, which builds a new MapTableModel and sets it on the table.
 * The toolbar actions then change model.rows and the table's view columns directly, and getData
 * turns the visible grid back into a RowSet. The static builders supply demo data for each chart
 * type, and createSampleData picks one by the combo key. loadData must run before any edit action
 * or getData, because model is only assigned there.
 */
package com.app.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.Icons;
import com.sollatec.swing.MapTableModel;
import com.sollatec.swing.Resource;
import com.sollatec.swing.ChartTypes;
import com.sollatec.swing.ToolbarAction;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.RowSetXml;
import com.hg.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class ChartDataDialog extends BaseMailDialog {
	private JTable table;
	/**
	 * Replaced by loadData on every load. Its rows list is the header row followed by the data
	 * rows, and the row actions change it in place.
	 */
	private MapTableModel model;
	/**
	 * Numbers the titles of appended columns. It starts at 3 and is never reset, so the first
	 * appended column is titled 列3 and the next 列4, even across loads.
	 */
	private int columnCounter=3;
	/**
	 * Holds ComboItem entries whose key strings choose the sample data and are returned by
	 * getSelectedType.
	 */
	private EditableComboBox typeCombo;

/**
 * 建立图表数据对话框。
 * @param owner 父框架。
 */
public ChartDataDialog(DocBuilder owner) {
	super(owner);
	// 建立工具条
	final Map actions=new HashMap();
	actions.put("insertRow", new ToolbarAction("插入行" // NOI18N
		, Resource.getIcon("addRow"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			insertRow();
		}
	});
	actions.put("appendRow", new ToolbarAction("追加行" // NOI18N
		, Resource.getIcon("appendRow"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			appendRow();
		}
	});
	actions.put("insertMRow", new ToolbarAction("插入多行..." // NOI18N
		, Resource.getIcon("addMRow"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			insertMultiRows();
		}
	});
	actions.put("insertCol", new ToolbarAction("插入列" // NOI18N
			, Resource.getIcon("addCol"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			insertColumn();
		}
	});
	actions.put("appendCol", new ToolbarAction("追加列" // NOI18N
			, Resource.getIcon("appendCol"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			appendColumn();
		}
	});
	actions.put("insertMCol", new ToolbarAction("插入多列..." // NOI18N
			, Resource.getIcon("addMCol"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			insertMultiColumns();
		}
	});
	actions.put("delRow", new ToolbarAction("删除行" // NOI18N
			, Resource.getIcon("delRow"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			removeSelectedRows();
		}
	});
	actions.put("delCol", new ToolbarAction("删除列" // NOI18N
			, Resource.getIcon("delCol"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			removeSelectedColumns();
		}
	});
	actions.put("ok", new ToolbarAction("确定" // NOI18N
			, Resource.getIcon("ok"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			confirm();
		}
	});
	actions.put("cancel", new ToolbarAction("取消" // NOI18N
			, Resource.getIcon("cancel"), this) { // NOI18N
		public void actionPerformed(ActionEvent evt) {
			cancel();
		}
	});
	JToolBar toolBar=new JToolBar("工具条"); // NOI18N
	toolBar.setRollover(true);
	toolBar.add((Action)actions.get("insertRow")); // NOI18N
	toolBar.add((Action)actions.get("appendRow")); // NOI18N
	toolBar.add((Action)actions.get("appendCol")); // NOI18N
	toolBar.add((Action)actions.get("delRow")); // NOI18N
	toolBar.add((Action)actions.get("delCol")); // NOI18N
	Icons.addToolBarSeparator(toolBar);
	typeCombo=ChartTypes.createChartTypes();
	toolBar.add(typeCombo);
	// 建立表
	ArrayList rows=new ArrayList();
	for (int i=0; i<5; i++) {
		rows.add(new HashMap());
	}
	table=new JTable(model);
	table.setRowHeight(20);
	table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	table.setCellSelectionEnabled(true);
	// 建立界面
	Container pane=getContentPane();
	pane.setLayout(new BorderLayout());
	pane.add(toolBar, BorderLayout.NORTH);
	pane.add(new JScrollPane(table), BorderLayout.CENTER);
	JPanel panel=new JPanel();
	JButton button=new JButton("生成演示数据"); // NOI18N
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			// Replaces the grid with demo data for the chart type now selected, discarding any
			// edits.
			loadData(createSampleData(((ComboItem)typeCombo.getSelectedItem()).key));
		}
	});
	panel.add(button);
	panel.add(new JLabel("     ")); // NOI18N
	
	// Building the buttons from the shared actions gives them the actions' labels and icons.
	button=new JButton((Action)actions.get("ok")); // NOI18N
	panel.add(button);
	button=new JButton((Action)actions.get("cancel")); // NOI18N
	panel.add(button);
	pane.add(panel, BorderLayout.SOUTH);
	// 最后初始化
	setTitle("图表数据"); // NOI18N
	setSize(340, 260);
	centerOnScreen();
	// Because the dialog is modal, the setVisible call in show returns only after the dialog
	// closes, so callers read getData after that.
	setModal(true);
}

/**
 * Picks sample data by chart-type key, and any key not listed falls back to defaultData. A null
 * type throws NullPointerException at the first equals.
 */
public static RowSet createSampleData(String type) {
	RowSet data=null;
	if (type.equals("scatter")) { // NOI18N
		data=scatterData();
	} 
	else if (type.equals("bubble")) { // NOI18N
		data=bubbleData();
	}
	else if (type.equals("gant")) { // NOI18N
		data=ganttData();
	}
	else if (type.equals("meter")) { // NOI18N
		data=meterData();
	}
	else if (type.equals("map")) { // NOI18N
		data=mapData();
	}
	else {
		data=defaultData();
	}
	return data;
}

protected void removeSelectedColumns() {
	int[] cols=table.getSelectedColumns();
	// Removes from the highest selected index down, so earlier removals do not shift the columns
	// still to go. Only the view column goes and the model keys stay, which matches getData
	// reading by view columns.
	for (int i=cols.length-1; i>=0; i--) {
		table.removeColumn(table.getColumnModel().getColumn(cols[i]));
	}
	table.updateUI();
}

protected void removeSelectedRows() {
	int[] selRows=table.getSelectedRows();
	// Same descending order as for columns. The size check stops removal once the list is empty.
	for (int i=selRows.length-1; i>=0; i--) {
		if (model.rows.size()>0) {
			model.rows.remove(selRows[i]);
		}
	}
	// Afterwards the selection returns to row 0, the field-name row, as long as any row is left.
	if (model.rows.size()>0) {
		table.setRowSelectionInterval(0, 0);
	}
	table.updateUI();
}

protected void insertMultiColumns() {
	// not implemented
}

protected void appendColumn() {
	// Grows the model's key and title arrays by one. The new column reads its values from each row
	// map under a key from StringUtil.newKey.
	String[] columnKeys=new String[model.columnKeys.length+1];
	System.arraycopy(model.columnKeys, 0, columnKeys, 0, model.columnKeys.length);
	columnKeys[columnKeys.length-1]=StringUtil.newKey();
	model.columnKeys=columnKeys;
	String[] columnTitles=new String[model.columnTitles.length+1];
	System.arraycopy(model.columnTitles, 0, columnTitles, 0, model.columnTitles.length);
	columnTitles[columnTitles.length-1]="列"+ columnCounter++; // NOI18N
	model.columnTitles=columnTitles;
	// The new view column points at the last model index. getData includes it because getData
	// walks the view columns.
	table.addColumn(new TableColumn(model.columnTitles.length-1));
}

protected void insertColumn() {
	// not implemented
}

protected void insertMultiRows() {
	// not implemented
}

protected void appendRow() {
	// Inserts an empty row just below the selected row. With no selection getSelectedRow returns
	// -1, so the row goes to index 0.
	model.rows.add(table.getSelectedRow()+1, new HashMap());
	table.updateUI();
}

/**
 * Converts defaultData to XML with RowSetXml and keeps the text from the first <data> tag onward.
 * If the conversion throws HgException, the result is an empty string.
 */
public static String getSampleXml(String type) {
	try {
		RowSet rs=defaultData();
		String xml=RowSetXml.toXml(rs);
		return xml.substring(xml.indexOf("<data>")); // NOI18N
	} catch (HgException e) {
		return ""; // NOI18N
	}
}

public static RowSet defaultData() {
	ArrayList fields=new ArrayList();
	fields.add(new Field("类别")); // NOI18N
	fields.add(new Field("数量")); // NOI18N
	RowSet rs=new RowSet(fields);
	
	// Builds five rows: categories A to E with quantities 10 to 50. For example, i=2 gives C and
	// 30.
	for (int i=0; i<5; i++) {
		try {
			Row row=rs.add();
			row.set(0, String.valueOf((char)('A'+i)));
			row.set(1, String.valueOf((i+1)*10));
		} catch (HgException e) {
			// empty
		}
	}
	return rs;
}

public static RowSet mapData() {
	ArrayList fields=new ArrayList();
	fields.add(new Field("城市")); // NOI18N
	fields.add(new Field("人口")); // NOI18N
	RowSet rs=new RowSet(fields);
	
	// All four cities share one try block, so a failure drops the remaining rows instead of
	// skipping just one.
	try {
		Row row=rs.add();
		row.set(0, "北京");
		row.set(1, "1560");
		
		row=rs.add();
		row.set(0, "上海");
		row.set(1, "1850");
		
		row=rs.add();
		row.set(0, "重庆");
		row.set(1, "1200");
		
		row=rs.add();
		row.set(0, "武汉");
		row.set(1, "1024");
	
	} catch (Exception e) {
		// empty
	}
	return rs;
}

public static RowSet scatterData() {
	ArrayList fields=new ArrayList();
	fields.add(new Field("X轴")); // NOI18N
	fields.add(new Field("Y轴")); // NOI18N
	RowSet rs=new RowSet(fields);
	// X and Y are equal (10, 20, … 50), so the five points lie on one diagonal.
	for (int i=0; i<5; i++) {
		try {
			Row row=rs.add();
			row.set(0, String.valueOf((i+1)*10));
			row.set(1, String.valueOf((i+1)*10));
		} catch (HgException e) {
			// empty
		}
	}
	return rs;
}

public static RowSet bubbleData() {
	ArrayList fields=new ArrayList();
	fields.add(new Field("X轴")); // NOI18N
	fields.add(new Field("Y轴")); // NOI18N
	fields.add(new Field("Z轴")); // NOI18N
	RowSet rs=new RowSet(fields);
	
	// Same points as scatterData, plus a third value from 1 to 5 for each point.
	for (int i=0; i<5; i++) {
		try {
			Row row=rs.add();
			row.set(0, String.valueOf((i+1)*10));
			row.set(1, String.valueOf((i+1)*10));
			row.set(2, String.valueOf(i+1));
		} catch (HgException e) {
			// empty
		}
	}
	return rs;
}

public static RowSet ganttData() {
	ArrayList fields=new ArrayList();
	fields.add(new Field("项目")); // NOI18N
	fields.add(new Field("开始日期")); // NOI18N
	fields.add(new Field("结束日期")); // NOI18N
	fields.add(new Field("进度")); // NOI18N
	RowSet rs=new RowSet(fields);
	// The calendar starts now and moves forward 10 days after each date is written, so the tasks
	// sit 10 days apart: A runs from day 0 to day 10, B from day 20 to day 30, and E from day 80
	// to day 90.
	Calendar c=Calendar.getInstance();
	for (int i=0; i<5; i++) {
		try {
			Row row=rs.add();
			row.set(0, String.valueOf((char)('A'+i)));
			row.set(1, DateUtil.formatDate(c.getTime()));
			c.add(Calendar.DAY_OF_MONTH, 10);
			row.set(2, DateUtil.formatDate(c.getTime()));
			c.add(Calendar.DAY_OF_MONTH, 10);
			// Progress is (i+1)*2/10.0, which gives 0.2, 0.4, 0.6, 0.8 and 1.0. Dividing by 10.0
			// keeps the value fractional.
			row.set(3, String.valueOf(((i+1)*2)/10.0));
		} catch (HgException e) {
			// empty
		}
	}
	return rs;
}

public static RowSet meterData() {
	ArrayList fields=new ArrayList();
	fields.add(new Field("值")); // NOI18N
	fields.add(new Field("开始")); // NOI18N
	fields.add(new Field("结束")); // NOI18N
	fields.add(new Field("单位")); // NOI18N
	fields.add(new Field("刻度")); // NOI18N
	RowSet rs=new RowSet(fields);
	
	// A single row: the value 20 on a 0-to-100 range in km/h.
	try {
		Row row=rs.add();
		row.set(0, "20"); // NOI18N
		row.set(1, "0");
		row.set(2, "100");
		row.set(3, "km/h"); // NOI18N
		// The last field is a list of triples separated by semicolons. Each triple holds a number,
		// a #rrggbb colour and a label, separated by commas.
		row.set(4, "70,#00ff00,正常;90,#ffff00,警告;100,#ff0000,危险"); // NOI18N
	} catch (HgException e) {
		
	}
	return rs;
}

/**
 * 显示图表数据对话框。
 * @param data 数据集。
 */
public void show(RowSet data, String type) {
	confirmed=false;
	// A null data set shows the default sample instead.
	if (data==null) {
		data=defaultData();
	}
	// Selects the combo entry whose key equals type. If nothing matches, including when type is
	// null, the previous selection stays.
	for (int i=0; i<typeCombo.getItemCount(); i++) {
		if (((ComboItem)typeCombo.getItemAt(i)).key.equals(type)) {
			typeCombo.setSelectedIndex(i);
			break;
		}
	}
	loadData(data);
	setVisible(true);
}

private void loadData(RowSet data) {
	String[] columnKeys=new String[data.fieldSize()];
	String[] columnTitles=new String[data.fieldSize()];
	ArrayList rows=new ArrayList();
	Map map=new HashMap();
	// Builds row 0: each generated key maps to its field's name, so the names appear as ordinary
	// editable cells.
	for (int i=0; i<columnTitles.length; i++) {
		columnKeys[i]=StringUtil.newKey();
		columnTitles[i]=data.fieldAt(i).name;
		map.put(columnKeys[i], data.fieldAt(i).name);
	}
	rows.add(map);
	for (int i=0; i<data.size(); i++) {
		try {
			// Each row map, keyed by field name, has its entries moved to the generated column
			// keys. For example, with fields 类别 and 数量, row A/10 becomes {key0: A, key1: 10}. A
			// row that throws HgException is skipped.
			Map row=data.get(i).toMap();
			for (int j=0; j<columnTitles.length; j++) {
				row.put(columnKeys[j], row.remove(columnTitles[j]));
			}
			rows.add(row);
		} catch (HgException e) {
			continue;
		}
	}
	// Titles are blanked because the names already show in row 0, and getData reads them from
	// there.
	for (int i=0; i<columnTitles.length; i++) {
		columnTitles[i]=" "; // NOI18N
	}
	// A new model replaces the old one, so edits made before a reload are lost.
	model=new MapTableModel(columnKeys, columnTitles, null, rows);
	table.setModel(model);
	table.updateUI();
}

/**
 * 获取编辑好的数据。
 * @return 数据集。
 */
public RowSet getData() {
	// Row 0 supplies the field names and rows 1 onward supply the values. Both are read through
	// table.getValueAt in view order, so view columns that were removed are left out and appended
	// ones are included. With only the header row, the result has fields but no rows.
	if (model.rows.size()>0) {
		ArrayList fields=new ArrayList();
		for (int i=0; i<table.getColumnCount(); i++) {
			fields.add(new Field((String)table.getValueAt(0, i)));
		}
		RowSet data=new RowSet(fields);
		for (int i=1; i<model.rows.size(); i++) {
			try {
				Row row=data.add();
				for (int j=0; j<table.getColumnCount(); j++) {
					// Values are stored as the objects the table returns. If a set throws
					// HgException, the row stays added with its remaining cells unset.
					row.set(j, table.getValueAt(i, j));
				}
			} catch (HgException e) {
				continue;
			}
		}
		return data;
	} else {
		return new RowSet();
	}
}

/**
 * 插入行。
 */
protected void insertRow() {
	// With no selection the empty row goes to index 0. The row that was selected moves down to
	// row+1 and is selected again.
	int row=table.getSelectedRow();
	if (row<0) {
		row=0;
	}
	model.rows.add(row, new HashMap());
	if (model.rows.size()>1) {
		table.setRowSelectionInterval(row+1, row+1);
	}
	table.updateUI();
}

public String getSelectedType() {
	// Throws NullPointerException if the combo has no selected item.
	return ((ComboItem)typeCombo.getSelectedItem()).key;
}

}
