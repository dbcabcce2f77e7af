/*
 * Table model over a list of maps: each row is a Map, and column i reads and writes the key
 * columnKeys[i] under the title columnTitles[i]. Adding and removing listeners do nothing.
 */
package com.sollatec.swing;

import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * 实现TableModel的表格数据模型
 * 利用List of Map存储和显示数据
 */
public class MapTableModel implements TableModel{
	/** 表格的列对应的键值,在rows中对应的Map中可通过该键获得相应列的内容 */
	public String[] columnKeys;
	/** 表格列名 */
	public String[] columnTitles;
	/** 表格数据,每行为一个Map,其键值由columnKeys决定 */
	public List rows;
	
	/** 指定列的编辑器 */
	public TableCellEditor[] columnEditors;
	
	/** 是否可编辑 */
	public boolean editable = true;
	
	/** 构造函数 */
	public MapTableModel(String[] columnNames,String[] columnTitles,TableCellEditor[] columnEditors,List rows){
		// The arrays and list are stored by reference, so the caller's later changes to them show
		// up in the table.
		this.columnKeys = columnNames;
		this.columnTitles = columnTitles;
		this.rows = rows;
		this.columnEditors = columnEditors;
	}

	// 实现 javax.swing.table.TableModel 接口 -----------------------------------
	public void addTableModelListener(TableModelListener l) {}
	public void removeTableModelListener(TableModelListener l) {}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnKeys.length;
	}

	public String getColumnName(int columnIndex) {
		return columnTitles[columnIndex];
	}

	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Editing is all or nothing for the whole model; columnEditors is not consulted here.
		return editable;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// The cell shows whatever the row map returns for the column's key.
		return ((Map)rows.get(rowIndex)).get(columnKeys[columnIndex]);
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		((Map)rows.get(rowIndex)).put(columnKeys[columnIndex],value);
	}
}
