/*
 * Shows a modal dialog with a two-column table that pairs each query field with a target column of
 * the named table, then reads the pairing back as the column list of an insert statement. The
 * constructor stores the table name and both field lists before building any panel, because
 * createMappingPanel reads them. The panel fills a RowSet with one row per query field and edits
 * the target column through a combo of target field names. getInsertSql and getColumnList read the
 * model of the table field that the panel sets, so they work only after the constructor has run.
 */
package com.hg.swing.dbtree;

import com.sollatec.swing.BaseDialog;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.RowSetTableModel;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * 列映射对话框
 */
public class ColumnMappingDialog extends BaseDialog {
	//表字段
	ArrayList tarFields;
	
	//查询字段
	ArrayList srcFields;
	
	//表名
	String tableName;
	
	/**
	 * Set by createMappingPanel, so it holds the table of the last panel built; getColumnList
	 * reads its model.
	 */
	JTable table;

	public ColumnMappingDialog(String tableName, ArrayList tarFields, ArrayList srcFields) {
		
		this.tarFields = tarFields;
		this.srcFields = srcFields;
		this.tableName = tableName;
		
		getContentPane().add(new JScrollPane(createMappingPanel()), BorderLayout.CENTER);
		
		//字段列表
		JPanel fieldListPanel = createMappingPanel();
		fieldListPanel.setBorder(BorderFactory.createEtchedBorder());
		getContentPane().add(fieldListPanel, BorderLayout.CENTER);
		
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		
		setSize(400, 300);
		centerOnScreen();
		setTitle("列匹配");
		setModal(true);
	}
	
	/**
	 * 创建映射面板
	 * @return
	 */
	protected JPanel createMappingPanel(){
		JPanel mappingPanel = new JPanel();
		mappingPanel.setLayout(new BorderLayout());
		
		//构造可编辑的表结构及查寻列结构
		ArrayList fieldLsit = new ArrayList();
		fieldLsit.add(new Field("TAR_FIELD_NAME"));
		fieldLsit.add(new Field("SRC_FIELD_NAME"));
		HashMap fieldValueMap = new HashMap();
		
		EditableComboBox combo = new EditableComboBox();
		
		fieldValueMap.put("TAR_FIELD_NAME", new StringBuffer("表<").append(tableName).append(">字段").toString());
		fieldValueMap.put("SRC_FIELD_NAME", "查询字段");
		
		RowSet rowSet = new RowSet(fieldLsit);
		Row row = null;
		// One row per query field; row i gets target field i as a default pairing when that many
		// target fields exist, so with 3 query fields and 2 target fields the third row starts
		// with no target.
		for(int i = 0; i < srcFields.size(); i++){
			try {
				row = rowSet.add();
				row.set("SRC_FIELD_NAME", ((Field)srcFields.get(i)).name);
				if(i < tarFields.size())
					row.set("TAR_FIELD_NAME", ((Field)tarFields.get(i)).name);
			} catch (HgException e) {
				// A failed row is reported and the loop goes on with the next field.
				ErrorHandler.showErrorIn(null, e);
			}
		}
		
		for(int i = 0; i < tarFields.size(); i++){
			combo.addItem(((Field)tarFields.get(i)).name);
		}
		
		RowSetTableModel fmodel = new RowSetTableModel(rowSet);//用RowSet创建表格
		fmodel.columnTitles = fieldValueMap;
		// Column 1 is SRC_FIELD_NAME, following the order in which the fields were added to
		// fieldLsit.
		fmodel.readOnlyColumns = new int[]{1};			
		table = new JTable(fmodel);
		table.setRowHeight(20);
		// Column 0 holds target names and is edited through the combo, which lists every target
		// field name.
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(combo));
		JScrollPane fpane = new JScrollPane(table);
		mappingPanel.add(fpane, BorderLayout.CENTER);
		
		return mappingPanel;
	}

	/**
	 * @return the insertSql
	 */
	public String getInsertSql() {
		// Table T with rows mapped to A and B gives "insert into T (A, B) ".
		StringBuffer buffer = new StringBuffer("insert into ");
		buffer.append(getColumnList());
		return buffer.toString();
	}
	
	public String getColumnList() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(tableName).append(" (");
		RowSetTableModel tableModel = (RowSetTableModel)table.getModel();
		RowSet rs = tableModel.rowSet;
		try {
			for(int i = 0; i < rs.size(); i++){
				Row row = rs.get(i);
				if(i > 0) buffer.append(", ");
				// Column 0 holds the chosen target field, so the column list follows row order.
				buffer.append(row.get(0));
			}
			buffer.append(") ");
		} catch (HgException e) {}
		return buffer.toString();
	}
	
}
