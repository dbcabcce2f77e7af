/*
 * A modal wizard dialog that reads the fields of the data behind a selected document element and
 * generates a styled layout for it: labels, data expressions, grouping levels and statistic cells.
 * The constructor builds the form, including an editable field table whose columns depend on
 * layoutType. loadTarget or showFor then queries the target's data with a row limit of one and
 * fills that table with one row per field. On confirm, applyLayout runs one generator chosen by
 * layoutType, which creates or fills elements inside the target. Each generator styles what it
 * makes through createStyle or applyStyle, which copy attributes from templates loaded from
 * LAYOUT_FILE into static maps shared by all instances.
 */
package com.app.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ArgSplitter;
import com.hg.sql.SqlConnection;
import com.sollatec.swing.CheckBoxCellRenderer;
import com.sollatec.swing.ColumnCheckBoxRenderer;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.ComboItemRenderer;
import com.sollatec.swing.DragDataMap;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FormField;
import com.sollatec.swing.RowSetTableModel;
import com.hg.util.HgException;
import com.hg.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * Implements ImageSource through toImage, which renders a half-scale preview of a named layout
 * template.
 */
public class LayoutWizard extends BaseMailDialog implements ImageSource {
    public static final int TYPE_CARD = 0;
    public static final int TYPE_GROUPED_STAT = 1;
    public static final int TYPE_CROSS_GROUP = 2;
    public static final int TYPE_LIST_PLAIN = 3;
    public static final int TYPE_TABLE = 4;
    public static final int TYPE_GROUP_TABLE = 5;
    public static final int TYPE_MATRIX = 6;
    /**
     * Decides which field-table columns buildFieldTable creates, which controls beforeShow adds
     * and which generator applyLayout runs. It must hold one of the TYPE_ constants above; any
     * other value makes applyLayout do nothing.
     */
    public int layoutType;
    
    /**
     * The owning editor window. It supplies the pixel sizes used for every placement and the data
     * panel used to list XML fields.
     */
    private DocBuilder frame;
    
    /**
     * Editable table with one row per field. Its RowSetTableModel's rowSet is read directly by
     * fillFieldRows and by every generator, so the row order in the table is the order in which
     * fields are laid out.
     */
    JTable fieldTable;
    /**
     * Created only when layoutType is TYPE_CARD; generateCardLayout reads its selected text to
     * choose among the card and list variants.
     */
    EditableComboBox typeCombo;
    private JPanel contentPanel;
    /**
     * Lists the template names. Its selected value is the key that createStyle and applyStyle look
     * up in layoutStyles, and its first entry has no style behind it.
     */
    private TooltipList templateList;
    
    /**
     * The element being laid out. loadTarget sets it, and each generator casts it to the element
     * class it expects for its layout type.
     */
    private ResizableElement target;
    /**
     * Set by loadTarget when the fetched rows hold a single $XPATH column; fillFieldRows then
     * strips a leading @ from attribute names to build labels.
     */
    private boolean xpathMode = false;
    
    public String caption;
    /** 排版的数据集名，默认数据集为null */
    private String dataSetName = null;
    /**
     * Created only for TYPE_GROUP_TABLE and TYPE_MATRIX. loadTarget fills it with sorted data set
     * names and shows it in a message box when more than one set is cached.
     */
    private EditableComboBox dataSetCombo;
    
    /**
     * Static map from template tag to a second map, which holds the whole template Box under ""
     * and the label, data or stat child Box under those keys. loadLayoutStyles builds it lazily,
     * and every wizard shares it.
     */
    private static HashMap layoutStyles;
    /**
     * Template tags in the order they were loaded, used to fill the template list after its fixed
     * first entry.
     */
    private static ArrayList layoutNames;
    /**
     * Read through ElementFactory.loadDocument each time loadLayoutStyles runs.
     */
    public final static String LAYOUT_FILE = "layout.xdoc"; 
    
    /**
     * The page size in pixels serves as the unit cell: its width is the default column width and
     * its height is the row pitch for the generated elements.
     */
    private int getPageWidth() {
        return frame.getPageSizePx().width;
    }
    
    private int getPageHeight() {
        return frame.getPageSizePx().height;
    }
    
    /**
     * Builds the whole form at once through beforeShow. layoutType must be set before that call,
     * since beforeShow and buildFieldTable both branch on it.
     */
    public LayoutWizard(DocBuilder frame, int layoutType) {
        super(frame);
        this.frame = frame;
        this.layoutType = layoutType;
        
        beforeShow();
        
        setModal(true);
    }
    
    private void fillFieldRows(ArrayList fields) {
        try {
            RowSet tableRows = ((RowSetTableModel)fieldTable.getModel()).rowSet;
            // Clearing first means that loading another target discards any edits made to the
            // previous rows.
            tableRows.clear();
            Row row = tableRows.add();
            row.set("layout", "false");
            row.set("NAME", "i");
            row.set("LABEL", "序号");
            row.set("WIDTH", String.valueOf(96));
            for (int i = 0; i < fields.size(); i++) {
                row = tableRows.add();
                row.set("layout", "true");
                if (!xpathMode) {
                    row.set("NAME", ((Field)fields.get(i)).name);
                    row.set("LABEL", ((Field)fields.get(i)).name);
                }
                else {
                    String fieldName = ((Field)fields.get(i)).name;
                    row.set("NAME", fieldName);
                    if (fieldName.startsWith("@"))
                        row.set("LABEL", fieldName.substring(1));
                    else
                        row.set("LABEL", fieldName);
                }
                row.set("WIDTH", String.valueOf(getPageWidth()));
            }
            // Refreshes the table view over the rows just written straight into the model's
            // rowSet.
            fieldTable.updateUI();
        } catch (HgException ex) {
            // If a row write fails, the table keeps whatever rows were added before the failure.
            ErrorHandler.showError(ex);
        }
    }
    
    public JPanel getContentPanel() {
        return contentPanel;
    }
    
    /**
     * Places the content panel in the dialog's centre. showFor calls this after loadFor and before
     * making the dialog visible.
     */
    public void addContentPanel() {
        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }
    
    /**
     * Assembles the form rows in order: the layout-type combo for cards, the field table with
     * weight 100 so it takes the spare height, and the template list. The content and button
     * panels come last.
     */
    public void beforeShow() {
        if (layoutType == TYPE_CARD) {
            typeCombo = new EditableComboBox();
            typeCombo.addItem("卡片");
            typeCombo.addItem("卡片(文字)");
            typeCombo.addItem("列表无标题");
            typeCombo.addItem("列表带标题");
            typeCombo.addItem("列表外标题");
            typeCombo.addItem("自动字段");
            // Choosing the last type entry hides the field table and the template list, because
            // generateCardLayout's automatic branch does not read the field rows. Any other choice
            // shows them again.
            typeCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (typeCombo.getSelectedItem().equals("自动字段")) {
                        fieldTable.setVisible(false);
                        templateList.setVisible(false);
                    } else {
                        fieldTable.setVisible(true);
                        templateList.setVisible(true);
                    }
                }
            });
            fields.add(new FormField("type", "布局类型", typeCombo));
        }
        
        // The field table must exist before the form row that wraps it in a scroll pane is
        // created.
        buildFieldTable();
        FormField fieldField = new FormField("fields", "字段", new JScrollPane(fieldTable));
        fieldField.weight = 100;
        fields.add(fieldField);
        
        // Only the group table and matrix layouts need a data set choice, so the combo stays null
        // for other types; loadTarget touches it only for those two.
        if (layoutType == TYPE_GROUP_TABLE || layoutType == TYPE_MATRIX)
            dataSetCombo = new EditableComboBox();
        
        // The list is filled before the panel is built, and refreshTemplateList loads the styles
        // file on first use.
        templateList = new TooltipList(this);
        refreshTemplateList();
        JScrollPane scrollPane = new JScrollPane(templateList);
        scrollPane.setMinimumSize(new Dimension(0, 80));
        fields.add(new FormField("template", "格式模板", scrollPane));
        
        contentPanel = createContentPanel();
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(460, 300);
        setTitle("布局向导");
        centerOnScreen();
    }
    
    /**
     * Rebuilds the list as a fixed first entry followed by every loaded template name. That first
     * entry matches no key in layoutStyles unless a template carries the same tag, so selecting it
     * leaves generated elements unstyled.
     */
    private void refreshTemplateList() {
        // layoutStyles is static, so the styles file is read once per process unless
        // refreshInstances reloads it.
        if (layoutStyles == null)
            loadLayoutStyles();
        ArrayList templates = new ArrayList();
        templates.add("无");
        templates.addAll(layoutNames);
        templateList.setListData(templates.toArray());
    }
    
    /**
     * Picks the columns for the current layoutType. For TYPE_CARD they are layout, LABEL, NAME,
     * WIDTH and STAT. For TYPE_CROSS_GROUP they are NAME, LGRP, TGRP and STAT, with no check
     * column, so the cross branch of applyLayout reads every row.
     */
    private void buildFieldTable() {
        ArrayList fields = new ArrayList();
        if (layoutType != TYPE_CROSS_GROUP)
            fields.add(new Field("layout"));
        if (layoutType != TYPE_CROSS_GROUP)
            fields.add(new Field("LABEL"));
        fields.add(new Field("NAME"));
        if (layoutType == TYPE_CARD || layoutType == TYPE_GROUPED_STAT || layoutType == TYPE_LIST_PLAIN)
            fields.add(new Field("WIDTH"));
        if (layoutType == TYPE_GROUPED_STAT || layoutType == TYPE_CROSS_GROUP || layoutType == TYPE_GROUP_TABLE || layoutType == TYPE_MATRIX)
            fields.add(new Field("LGRP"));
        if (layoutType == TYPE_CROSS_GROUP || layoutType == TYPE_MATRIX)
            fields.add(new Field("TGRP"));       
        if (layoutType != TYPE_LIST_PLAIN)
            fields.add(new Field("STAT"));
        HashMap headers = new HashMap();
        headers.put("layout", "布局");
        headers.put("LABEL", "标签");
        headers.put("NAME", "字段");
        headers.put("WIDTH", "宽度");
        // The same LGRP column gets a left-group header for the two-axis layouts and a plain group
        // header otherwise.
        headers.put("LGRP", layoutType == TYPE_CROSS_GROUP || layoutType == TYPE_MATRIX ? "左分组" : "分组");
        headers.put("TGRP", "上分组");
        headers.put("STAT", "统计");
        RowSet rows = new RowSet(fields);
        RowSetTableModel tableModel = new RowSetTableModel(rows);
        tableModel.columnTitles = headers;
      
        // DragTable lets the user reorder field rows by dragging, which changes the order in which
        // the generators lay the fields out.
        fieldTable = new DragTable(this, tableModel);
        
        for (int i = 0; i < fields.size(); i++) {
            String fieldName = ((Field)fields.get(i)).name;
            TableColumnModel colModel = fieldTable.getColumnModel();
            // STAT cells choose from a blank entry and five ComboItems. Generators take any
            // non-empty STAT string as the function name written before the field, as in
            // sum(PRICE).
            if (fieldName.equals("STAT")) {
                EditableComboBox combo = new EditableComboBox();
                combo.addItem("");
                combo.addItem(new ComboItem("count", "计数"));
                combo.addItem(new ComboItem("sum", "求和"));
                combo.addItem(new ComboItem("avg", "平均值"));
                combo.addItem(new ComboItem("max", "最大值"));
                combo.addItem(new ComboItem("min", "最小值"));
                colModel.getColumn(i).setCellEditor(new DefaultCellEditor(combo));
                colModel.getColumn(i).setCellRenderer(new ComboItemRenderer(combo));
                colModel.getColumn(i).setMaxWidth(80);
            }
            // Index 2 is where NAME sits whenever the layout and LABEL columns come before it,
            // which holds for every type except TYPE_CROSS_GROUP. There NAME is column 0 and stays
            // visible as the only name column; elsewhere it collapses to zero width and only
            // labels show.
            if (fieldName.equals("NAME") && layoutType != TYPE_CROSS_GROUP) {
                colModel.getColumn(2).setMaxWidth(0);
                colModel.getColumn(2).setMinWidth(0);
                colModel.getColumn(2).setPreferredWidth(0);
            }
            if (fieldName.equals("WIDTH")) {
                EditableComboBox combo = new EditableComboBox();
                combo.setEditable(true);
                // Offers fifteen widths from 80 to 360 in steps of 20 (80 + 14 × 20 = 360). The
                // combo is editable, so other numbers can be typed; generateCardLayout and
                // generateListLayout read the value with getInt.
                for (int j = 0; j < 15; j++)
                    combo.addItem(String.valueOf(80 + j * 20));
                colModel.getColumn(i).setCellEditor(new DefaultCellEditor(combo));
                colModel.getColumn(i).setMaxWidth(60);
            }
            // Group and check columns get checkbox editors. Generators compare their values to the
            // string true, so any other value counts as unchecked.
            if (fieldName.equals("LGRP") || fieldName.equals("TGRP") || fieldName.equals("layout")) {
                colModel.getColumn(i).setCellEditor(new DefaultCellEditor(new JCheckBox()));
                colModel.getColumn(i).setCellRenderer(new CheckBoxCellRenderer());
                colModel.getColumn(i).setMaxWidth(60);
            }
            // Replaces the default renderer of the whole table header, so every column title is
            // drawn by the ColumnCheckBoxRenderer, not only the layout column's.
            if (fieldName.equals("layout")) {
                fieldTable.getTableHeader().setDefaultRenderer(new ColumnCheckBoxRenderer(fieldTable, true));
            }
        }
        fieldTable.setRowHeight(20);
    }
    
    /**
     * applyLayout runs before the base confirm, so the target already holds the new elements when
     * the base class handles the confirm.
     */
    public void confirm() {
        applyLayout();
        super.confirm();
    }

    
    /**
     * Runs the generator for layoutType. The grouped and cross branches first write the chosen
     * group and statistic lists onto the target and refresh it, then call their generator, which
     * reads those lists back through the model's attributes. The other branches call their
     * generator directly.
     */
    public void applyLayout() {
        RowSet tableRows = ((RowSetTableModel)fieldTable.getModel()).rowSet;
        if (layoutType == TYPE_CARD) 
            generateCardLayout();
        else if (layoutType == TYPE_GROUPED_STAT) {
            // Example: row A with LGRP checked and row B with STAT sum give groupItems A and a
            // statItems entry of sum(B), a space, B, and then a fixed caption for the function.
            // Multiple items are joined by commas.
            StringBuffer groupITEMS = new StringBuffer();
            StringBuffer statITEMS = new StringBuffer();
            for (int i = 0; i < tableRows.size(); i++) {
                try {
                    Row row = tableRows.get(i);
                    // This branch does not consult the layout check column; LGRP and STAT alone
                    // decide what is collected.
                    if (row.getString("LGRP").equals("true")) {
                        if (groupITEMS.length() > 0)
                            groupITEMS.append(",");
                        groupITEMS.append(row.getString("NAME"));
                    }
                    String stat = row.getString("STAT");
                    if (stat.length() > 0) {
                        if (statITEMS.length() > 0)
                            statITEMS.append(",");
                        statITEMS.append(stat).append("(")
                                 .append(row.getString("NAME")).append(")");
                        statITEMS.append(" ").append(row.getString("NAME"));
                        if (stat.equals("count"))
                            statITEMS.append("计数");
                        else if (stat.equals("sum"))
                            statITEMS.append("合计");
                        else if (stat.equals("max"))
                            statITEMS.append("最大值");
                        else if (stat.equals("min"))
                            statITEMS.append("最小值");
                        else if (stat.equals("avg"))
                            statITEMS.append("平均值");
                    }
                } catch (HgException ex) {
                    // A row that fails to read is skipped, and the remaining rows are still
                    // collected.
                    ex.printStackTrace();
                }
            }
            GroupNode node = (GroupNode)target;
            node.setProperty("groupItems", groupITEMS.toString());
            // With no statistic chosen, the node still gets a single count item, so the footers
            // built by generateGroupedLayout have at least one statistic.
            if (statITEMS.length() == 0)
                statITEMS.append("COUNT() 计数");
            node.setProperty("statItems", statITEMS.toString());
            frame.setFocusedItemAndRefresh(node, true);
            generateGroupedLayout();
        }
        else if (layoutType == TYPE_CROSS_GROUP) {
            // Collects the same way as the grouped branch but into two group lists, and statistic
            // items take the form sum(B) B with no caption. A row may join both group lists.
            StringBuffer leftGroupITEMS = new StringBuffer();
            StringBuffer topGroupITEMS = new StringBuffer();
            StringBuffer statITEMS = new StringBuffer();
            for (int i = 0; i < tableRows.size(); i++) {
                try {
                    Row row = tableRows.get(i);
                    if (row.getString("LGRP").equals("true")) {
                        if (leftGroupITEMS.length() > 0)
                            leftGroupITEMS.append(",");
                        leftGroupITEMS.append(row.getString("NAME"));
                    }
                    if (row.getString("TGRP").equals("true")) {
                        if (topGroupITEMS.length() > 0)
                            topGroupITEMS.append(",");
                        topGroupITEMS.append(row.getString("NAME"));
                    }
                    if (row.getString("STAT").length() > 0) {
                        if (statITEMS.length() > 0)
                            statITEMS.append(",");
                        statITEMS.append(row.getString("STAT")).append("(")
                                .append(row.getString("NAME")).append(")");
                        statITEMS.append(" ").append(row.getString("NAME"));
                    }
                } catch (HgException ex) {
                }
            }
            // The target's model is assigned directly to fields named leftGroupItems,
            // topGroupItems and statItems; generateCrossTableLayout reads them back as attributes
            // with the same names.
            CrossTableItem item = (CrossTableItem)target;
            CheckboxElement editor = (CheckboxElement)item.model;
            editor.leftGroupItems = leftGroupITEMS.toString();
            editor.topGroupItems = topGroupITEMS.toString();
            editor.statItems = statITEMS.toString();
            frame.setFocusedItemAndRefresh(item, true);
            generateCrossTableLayout();
        }
        else if (layoutType == TYPE_TABLE) {
            generateTableLayout();
        }
        else if (layoutType == TYPE_GROUP_TABLE) {
            generateGroupTableLayout();
        }
        else if (layoutType == TYPE_MATRIX) {
            generateMatrixLayout();
        }
        else if (layoutType == TYPE_LIST_PLAIN) {
            generateListLayout();
        }
    }
    
    /**
     * Loads with no preset data set name, so group table and matrix layouts will ask for one.
     */
    public void loadFor(ResizableElement target) {
        loadTarget(target, null);
    }
    
    /**
     * Resolves the data set, fetches the target's data with a one-row limit and fills the field
     * table from the resulting field list. For group table and matrix with no name: an empty query
     * cache opens DataSetDialog to create a set, a single cached set is used directly, and several
     * cached sets bring up a chooser.
     */
    public void loadTarget(ResizableElement target, String dataSetName) {
        // A given name is kept on the instance for the SQL that the group generators build later.
        if (dataSetName != null)
            this.dataSetName = dataSetName;
        // The test uses the parameter, so a name passed in skips selection and only field loading
        // runs.
        if ((layoutType == TYPE_GROUP_TABLE || layoutType == TYPE_MATRIX) && dataSetName == null) {
            this.target = target;
            // Cancelling the new data set dialog leaves dataSet null and returns before the field
            // table is filled, so rows from any earlier load stay in place.
            if (target.getDefaultDocument().cachedQueries.size() == 0) {
                DataSetDialog dialog = new DataSetDialog(frame);
                dialog.showNew(this.target.getDefaultDocument());
                if (dialog.dataSet == null)
                    return;
                String key = dialog.dataSet.name;
                target.getDefaultDocument().cachedQueries.put(dialog.dataSet.name, dialog.dataSet);
            }
            // Keys are copied and sorted so the chooser lists data sets in natural string order
            // rather than map order.
            if (target.getDefaultDocument().cachedQueries.size() != 1) {
                dataSetCombo.removeAllItems();
                Iterator itr = this.target.getDefaultDocument().cachedQueries.keySet().iterator();
                ArrayList keys = new ArrayList();
                while (itr.hasNext())
                    keys.add(itr.next());
                Collections.sort(keys); 
                for (int i = 0; i < keys.size(); i++)
                    dataSetCombo.addItem(keys.get(i));
                JOptionPane.showMessageDialog(frame, dataSetCombo, "请选择数据集", JOptionPane.INFORMATION_MESSAGE);
                // The message box is modal, so the combo's selection when the user closes it
                // becomes the data set name for both the field load below and the later SQL.
                this.dataSetName = dataSetName = (String)dataSetCombo.getSelectedItem();
            }
            else
                this.dataSetName = dataSetName =(String)target.getDefaultDocument().cachedQueries.keySet().iterator().next();
        }
        // Assigned again here because the branch above sets it only for two layout types.
        this.target = target;
        // A session is opened for the target's document and closed in finally whatever happens in
        // between.
        SqlConnection cnx = QueryConfig.newSessionFor(target.getDefaultDocument());
        // The static rowLimit is set to 1 for the fetches below and put back to 0 in finally, even
        // when a fetch throws.
        QueryConfig.rowLimit = 1;
        try {
            // saveIfChanged runs on the data panel with the same session before any rows are
            // fetched.
            DataImporter.saveIfChanged(frame.dataPanel, cnx);
            // There are three sources. A Sheet model reads the chosen data set from the document.
            // A Cell model has its cached rowSets cleared so that getRowSet fetches again. Any
            // other model is cast to ReportBase.
            if (!(this.target.model instanceof Sheet)) {
                RowSet rowSet;
                if (this.target.model instanceof Cell) {
                    ((Cell)this.target.model).rowSets = null;
                    rowSet = ((Cell)this.target.model).getRowSet(cnx);
                }
                else
                    rowSet = ((ReportBase)this.target.model).fetchRows(cnx);

                // A single $XPATH column marks an XML node query. Its first cell holds the
                // expression, and the field list comes from the data panel's listFields for that
                // expression instead of from the row set.
                if (rowSet.size() > 0 && rowSet.fieldSize() == 1 && rowSet.fieldAt(0).name.equals("$XPATH")) { // XML节点查询
                    String expr = (String)rowSet.getCellValue(0, 0);
                    xpathMode = true;
                    fillFieldRows(frame.dataPanel.listFields(expr));
                }
                else {
                    xpathMode = false;
                    fillFieldRows(rowSet.cloneFields());
                }
            }
            else // sheet 
                fillFieldRows(this.target.getDefaultDocument().getRowSet(cnx, dataSetName, false).cloneFields());
        } catch (HgException ex) {
            // After an error the table is still rebuilt, holding only the serial row, so fields
            // from a previous target are not left behind.
            ErrorHandler.showError(ex);
            fillFieldRows(new ArrayList());
        } finally {
            try {
                cnx.close();
            } catch (Exception ex) {
            }
            QueryConfig.rowLimit = 0;
        }
    }
    
    /**
     * loadFor runs before the panel is added and the dialog is shown, so the field table is
     * already filled when it first appears.
     */
    public void showFor(ResizableElement target) {
        loadFor(target);
        addContentPanel();
        super.setVisible(true);
    }
    
    /**
     * Builds a card or list inside a TableItemEditor target, according to typeCombo. Each checked
     * row becomes a data element showing a variable expression for its NAME. A label is placed
     * beside it, above it or outside the target depending on the type. Rows with a STAT add a cell
     * to a shared statistics strip below the target.
     */
    protected void generateCardLayout() {
        TableItemEditor editor = (TableItemEditor)target;
        String type = typeCombo.getSelectedItem().toString();
        RowSet tableRows = ((RowSetTableModel)fieldTable.getModel()).rowSet;
        // The automatic branch ignores the field rows. It adds one data column bound to the
        // editor's row set with rowCount 1, whose text is an expression built from the editor's
        // name and the column's own name.
        if (type.equals("自动字段")) {
            // 首行首字段为零坐标
            ColumnItem col = new ColumnItem(frame, editor.getDefaultDocument());
            applyStyle(col.model, "data");
            ((FrameElement)col.model).rowSetName = editor.model.name;
            ((FrameElement)col.model).rowCount = 1;
            FlowItem item = (FlowItem)((ItemBlock)col.floatingItems.get(0)).items.get(0);
            item.setText("{%v('" + editor.model.name + "', v('" + col.model.name + "', 'name'))%}");
            col.setBounds(0, 0, getPageWidth() + frame.getPageHeightPx() * 2, getPageHeight() + frame.getPageHeightPx() * 2);
            editor.addFloatingItem(col);
            return;
        }
        // columnWidth holds the current row's WIDTH, col is the running x for list types, and
        // rowOffset is the running row index for the card type.
        int columnWidth = 0;
        int rowOffset = 0;
        ResizableElement child;
        ResizableElement dataLabelHolder;
        // 统计行容器，首个统计字段出现时创建
        ResizableElement statHolder = null;
        int col = 0;
        ItemBlock dataBlock;
        FlowItem dataItem;
        for (int i = 0; i < tableRows.size(); i++) {
            try {
                Row row = tableRows.get(i);
                // This continue also skips the rowOffset++ at the end of the loop, so unchecked
                // rows leave no empty line in the card.
                if (!row.getString("layout").equals("true"))
                    continue;
                columnWidth = row.getInt("WIDTH");
                // The text-card type adds one flowing paragraph per row, made of LABEL, a colon
                // and the value expression. Its continue skips both col and rowOffset.
                if (type.equals("卡片(文字)")) { 
                    // If the editor still holds only its single empty paragraph, that paragraph is
                    // removed so the first generated line is not preceded by a blank one.
                    if (editor.floatingItems.size() == 1 && ((ItemBlock)editor.floatingItems.get(0)).items.size() == 1 &&
                        ((ItemBlock)editor.floatingItems.get(0)).items.get(0) instanceof FlowItem &&
                        ((FlowItem)((ItemBlock)editor.floatingItems.get(0)).items.get(0)).run.text.length() == 0)
                        editor.floatingItems.clear();
                    dataBlock = new ItemBlock(frame, editor.model.context);
                    dataItem = new FlowItem(dataBlock, dataBlock.group.context);
                    dataItem.setText(row.getString("LABEL") + ":" + 
                            FileDialogs.varExpr(frame, editor.model.name, row.getString("NAME")));
                    dataBlock.items.add(dataItem);
                    editor.floatingItems.add(dataBlock);
                    editor.layoutRows();
                    editor.refreshEditorBounds();
                    editor.repaint();
                    continue;
                }
                // The plain list type places no labels; every other type creates a label element
                // first.
                if (!type.equals("列表无标题")) {
                    child = new ResizableElement(frame, createStyle("label"));
                    ((FlowItem)((ItemBlock)child.floatingItems.get(0)).items.get(0)).setText(row.getString("LABEL"));
                    // Card: the label sits at x 0 and the data at x equal to the page width, both
                    // at y = rowOffset × page height. With a page height of 20, the third checked
                    // field sits at y 40.
                    if (type.equals("卡片")) {  
                        child.setBounds(0, rowOffset * getPageHeight(), 
                                getPageWidth() + frame.getPageHeightPx() * 2, 
                                getPageHeight() + frame.getPageHeightPx() * 2);
                        editor.addFloatingItem(child);
                    }
                    else if (type.equals("列表带标题")) {
                        // Header list: labels share row 0, centred over their columns, and data
                        // sits one page height lower. With widths 100 and 120, the second column
                        // starts at x 100.
                        child.setBounds(col, 0, 
                                columnWidth + frame.getPageHeightPx() * 2, 
                                getPageHeight() + frame.getPageHeightPx() * 2);
                        ((ItemBlock)child.floatingItems.get(0)).setAlign("center");
                        editor.addFloatingItem(child);
                    }
                    else if (type.equals("列表外标题")) {
                        // Outside-title list: labels go into the editor's parent, one page height
                        // above the editor and offset by its position, while the data stays at y 0
                        // inside the editor.
                        child.setBounds(editor.getX() + col, editor.getY() - getPageHeight(), 
                                columnWidth + frame.getPageHeightPx() * 2, 
                                getPageHeight() + frame.getPageHeightPx() * 2);
                        ((ItemBlock)child.floatingItems.get(0)).setAlign("center");
                        ((DocCanvas)editor.getParent()).addFloatingItem(child);
                    }
                }
                // The data element is named from the editor's name and the row's LABEL, and that
                // name also becomes its tooltip.
                dataLabelHolder = new ResizableElement(frame, createStyle("data"));
                dataLabelHolder.model.name = editor.model.name + "_" + row.getString("LABEL");
                dataLabelHolder.setToolTipText(dataLabelHolder.model.name);
                ((FlowItem)((ItemBlock)dataLabelHolder.floatingItems.get(0)).items.get(0)).setText(FileDialogs.varExpr(frame, editor.model.name, row.getString("NAME")));
                
                if (type.equals("卡片")) {
                    dataLabelHolder.setBounds(getPageWidth(), rowOffset * getPageHeight(), 
                            columnWidth + frame.getPageHeightPx() * 2, 
                            getPageHeight() + frame.getPageHeightPx() * 2);
                } else if (type.equals("列表无标题") || type.equals("列表外标题")) {
                    dataLabelHolder.setBounds(col, 0, 
                            columnWidth + frame.getPageHeightPx() * 2, 
                            getPageHeight() + frame.getPageHeightPx() * 2);
                } else if (type.equals("列表带标题")) {
                    dataLabelHolder.setBounds(col, getPageHeight(), 
                            columnWidth + frame.getPageHeightPx() * 2, 
                            getPageHeight() + frame.getPageHeightPx() * 2);
                }
                editor.addFloatingItem(dataLabelHolder);

                // STAT defaults to empty here, so a missing STAT column counts as no statistic.
                if (row.getString("STAT", "").length() > 0) { // 统计信息
                    if (statHolder == null) {
                        statHolder = new ResizableElement(frame, createStyle("stat"));
                        // The strip spans the editor's width just below it. Its top property is an
                        // expression adding the editor's totalHeight to the editor's top, so its
                        // position comes from those attributes rather than the fixed y set here.
                        statHolder.setBounds(editor.getX(), editor.getY() + editor.getHeight(), 
                                editor.getWidth(), 
                                getPageHeight() * 2);
                        statHolder.setProperty("sizeType", "autosize");
                        statHolder.setProperty("top", "{%to_int(" + FileDialogs.buildAttrExpr(frame, editor.model.name, "top", false) + ") + " +
                                FileDialogs.buildAttrExpr(frame, editor.model.name, "totalHeight", false) +
                                "%}");
                    }
                    // Each statistic cell takes the same x as its data column, with text like
                    // {%sum(<editor style expression>, PRICE)%}.
                    child = new ResizableElement(frame, createStyle("stat"));
                    ((FlowItem)((ItemBlock)child.floatingItems.get(0)).items.get(0)).setText(
                        "{%" + row.getString("STAT", "") + "(" + 
                        FileDialogs.buildStyleExpr(frame, editor.model.name, false, false) + ", " +
                        row.getString("NAME") + ")%}");
                    child.setBounds(col, 0, 
                            columnWidth + frame.getPageHeightPx() * 2, 
                            getPageHeight() + frame.getPageHeightPx() * 2);
                    statHolder.addFloatingItem(child);
                }
                
                col += columnWidth;
            } catch (HgException ex) {
                ErrorHandler.showError(ex);
            }
            rowOffset++;
        }
        // If the editor has no parent, the strip is built but never added.
        if (statHolder != null && editor.getParent() != null)
            ((DocCanvas)editor.getParent()).addFloatingItem(statHolder);
    }
    
    /**
     *  比较查询(交叉)
     */
    protected void generateCrossTableLayout() {
        // Lays out a cross table from its model's group and statistic lists, using fixed names. lt
        // is the corner. For left group i, an lg cell sits in column i just below the corner with
        // an ls total cell beneath it. For top group i, a tg cell sits in row i just right of the
        // corner with a ts cell one column further. The d cells are the data.
        try {
            CrossTableItem groupTable = (CrossTableItem)target;
            String childBoxText = FileDialogs.varExpr(frame, groupTable.model.name, "");
            // ArgSplitter splits the comma-joined lists that applyLayout wrote. An empty statistic
            // list falls back to a single count.
            String[] lgrp = ArgSplitter.split((String)groupTable.model.getAttribute("leftGroupItems"));
            String[] tgrp = ArgSplitter.split((String)groupTable.model.getAttribute("topGroupItems"));
            String[] sitems = ArgSplitter.split((String)groupTable.model.getAttribute("statItems"));
            if (sitems.length == 0)
                sitems = new String[]{"COUNT()"};
            HeaderElement header = new HeaderElement(target.getDefaultDocument(), createStyle("data").saveAttributes());
            header.setAttribute("xname", "bias");
            // num is twice the larger group count minus one; with two left groups and one top
            // group it is 3.
            header.setAttribute("num", String.valueOf(Math.max(lgrp.length, tgrp.length) * 2 - 1));
            ResizableElement corner = new ResizableElement(frame, header);
            // The corner is one page width per left group wide and one page height per top group
            // high, plus the usual padding of twice getPageHeightPx. Subtracting that padding from
            // the corner's size gives the origin for the cells beside and below it.
            corner.setBounds(0, 0, 
                    getPageWidth() * lgrp.length + frame.getPageHeightPx() * 2, 
                    getPageHeight() * tgrp.length + frame.getPageHeightPx() * 2);
            corner.model.name = "lt";
            groupTable.addFloatingItem(corner);
            
            ResizableElement child;
            for (int i = 0; i < lgrp.length; i++) {
                child = new ResizableElement(frame, createStyle("data"));
                child.model.name = "lg" + (i + 1);
                groupTable.addFloatingItem(child);
                child.setBounds(i * getPageWidth(), 
                        corner.getHeight() - frame.getPageHeightPx() * 2, 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                child.setPlainText(childBoxText);
                ((ItemBlock)child.floatingItems.get(0)).setAlign("center");
                child.setAlign("center");
                child.layoutRows();
                
                child = new ResizableElement(frame, createStyle("stat"));
                child.model.name = "ls" + (i + 1);
                groupTable.addFloatingItem(child);
                child.setBounds(i * getPageWidth(), 
                        corner.getHeight() - frame.getPageHeightPx() * 2 + getPageHeight(), 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                // The outermost level, i = 0, gets one fixed caption, and deeper levels get
                // another.
                if (i == 0)
                    child.setPlainText("合计");
                else
                    child.setPlainText("小计");
                ((ItemBlock)child.floatingItems.get(0)).setAlign("center");
                child.setAlign("center");
                child.layoutRows();
            }
            for (int i = 0; i < tgrp.length; i++) {
                child = new ResizableElement(frame, createStyle("data"));
                child.model.name = "tg" + (i + 1);
                groupTable.addFloatingItem(child);
                child.setBounds(corner.getWidth() - frame.getPageHeightPx() * 2, 
                        i * getPageHeight(), 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                child.setPlainText(childBoxText);
                ((ItemBlock)child.floatingItems.get(0)).setAlign("center");
                child.setAlign("center");
                child.layoutRows();
                
                child = new ResizableElement(frame, createStyle("stat"));
                child.model.name = "ts" + (i + 1);
                groupTable.addFloatingItem(child);
                child.setBounds(corner.getWidth() - frame.getPageHeightPx() * 2 + getPageWidth(), 
                        i * getPageHeight(), 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                if (i == 0)
                    child.setPlainText("合计");
                else
                    child.setPlainText("小计");
                ((ItemBlock)child.floatingItems.get(0)).setAlign("center");
                child.setAlign("center");
                child.layoutRows();
            }
            // Statistic cells run rightwards from the corner's inner edge, one page width each,
            // and all of them show the same table-level expression as the group cells.
            for (int i = 0; i < sitems.length; i++) {
                child = new ResizableElement(frame, createStyle("data"));
                child.model.name = "d" + (i + 1);
                groupTable.addFloatingItem(child);
                child.setBounds(corner.getWidth() - frame.getPageHeightPx() * 2 + i * getPageWidth(), 
                        corner.getHeight() - frame.getPageHeightPx() * 2, 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                child.setPlainText(childBoxText);
                ((ItemBlock)child.floatingItems.get(0)).setAlign("center");
                child.setAlign("center");
                child.layoutRows();
            }
        } catch (Exception ex) {
            ErrorHandler.showError(ex);
        }
    }
    
    /**
     * Builds grouped bands inside a GroupNode: a general header gh, one header band per group item
     * (gh1, gh2 and so on), a detail band d, then footer bands from the innermost group outwards,
     * ending with gf. With page height 20 and two groups: gh at 0, gh1 at 60, gh2 at 120, d at
     * 200, gf2 at 260, gf1 at 320 and gf at 380.
     */
    private void generateGroupedLayout() {
        try {
            GroupNode grp = (GroupNode)target;
            String[] groupITEMS = ArgSplitter.split((String)grp.model.getAttribute("groupItems"));
            String[] statItems = ArgSplitter.split((String)grp.model.getAttribute("statItems"));
            // An empty statistic list falls back to a single count item so the footers are never
            // empty.
            if (statItems.length == 0)
                statItems = new String[]{"COUNT"};
            int top = 0;
            // Bands are half a page width narrower than the group node.
            int colSpan = grp.getWidth() - getPageWidth() / 2;
            ResizableElement child = new ResizableElement(frame, new Box(target.getDefaultDocument()));
            child.setBounds(0, 0, colSpan, getPageHeight() * 2 + frame.getPageHeightPx() * 2);
            child.model.name = "gh";
            child.model.sizeMode = "autoheight";
            child.model.fillColor = Color.LIGHT_GRAY;
            child.setPlainText("分组头");
            grp.addFloatingItem(child);
            top += getPageHeight() * 3;
            
            // Each header band shows a label with the group name and its value expression side by
            // side, both shifted right by one page width per nesting level.
            for (int i = 0; i < groupITEMS.length; i++) {
                child = new ResizableElement(frame, new Box(target.getDefaultDocument()));
                child.setBounds(0, top, 
                        colSpan, getPageHeight() * 2 + frame.getPageHeightPx() * 2);
                child.model.sizeMode = "autoheight";
                child.model.fillColor = Color.LIGHT_GRAY;
               
                child.model.name = "gh" + (i + 1);
                grp.addFloatingItem(child);
                int labelOffset = i * getPageWidth();
                
                ResizableElement label = new ResizableElement(frame, createStyle("label"));
                label.setBounds(labelOffset, 0, 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                label.setPlainText(groupITEMS[i]);
                child.addFloatingItem(label);
                
                label = new ResizableElement(frame, createStyle("data"));
                label.setBounds(labelOffset + getPageWidth(), 0, 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                label.setPlainText(FileDialogs.varExpr(frame, grp.model.name, groupITEMS[i]));
                child.addFloatingItem(label);
                
                top += getPageHeight() * 3;
            }
            // 最后一个分组头加高一行，用来放列标题
            ResizableElement grpHeader = child;
            // The last header grows by one page height to hold a row of column titles, and top
            // moves down by the same amount, which gives the extra 20 in the example above.
            grpHeader.setSize(grpHeader.getWidth(), grpHeader.getHeight() + getPageHeight());
            top += getPageHeight();
            
            child = new ResizableElement(frame, target.getDefaultDocument());
            child.setBounds(0, top, 
                    colSpan, getPageHeight() * 2 + frame.getPageHeightPx() * 2);
            child.model.name = "d";
            child.model.sizeMode = "autoheight";
            child.model.fillColor = Color.LIGHT_GRAY;
           
            // Only checked rows become detail columns.
            RowSet tableRows = ((RowSetTableModel)fieldTable.getModel()).rowSet;
            int x = 0;
            for (int i = 0;  i < tableRows.size(); i++) {
                Row row = tableRows.get(i);
                if (!row.getString("layout").equals("true"))
                    continue;
                // Fields already used as group items are left out of the detail band.
                boolean skip = false;
                for (int j = 0; j < groupITEMS.length; j++)
                    if (groupITEMS[j].equals(row.getString("NAME"))) {
                        skip = true;
                        break;
                    }
                if (skip)
                    continue;
                ResizableElement label = new ResizableElement(frame, createStyle("data"));
                // Example: with two group items and page width 80, the first detail column sits at
                // x 160, and its title sits in the last header at the same x, one row down.
                int contentOffsetX = groupITEMS.length * getPageWidth();
                label.setBounds(contentOffsetX + x * getPageWidth(), 0, 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                child.addFloatingItem(label);
                label.setPlainText(FileDialogs.varExpr(frame, grp.model.name, row.getString("NAME")));
                
                label = new ResizableElement(frame, createStyle("label"));
                label.setBounds(contentOffsetX + x * getPageWidth(), getPageHeight(), 
                        getPageWidth() + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                grpHeader.addFloatingItem(label);
                label.setPlainText(row.getString("LABEL"));
                x++;
            }
            grp.addFloatingItem(child);
    
            top += getPageHeight() * 3;
            // Runs from the innermost group down to i = -1, which makes the closing band gf. gf
            // uses offset 0, as gf1 does, while gfN is offset by N-1 page widths.
            for (int i = groupITEMS.length - 1; i >= -1; i--) {
                child = new ResizableElement(frame, new Box(target.getDefaultDocument()));
                child.setBounds(0, top, 
                        colSpan, getPageHeight() * 2 + frame.getPageHeightPx() * 2);
                child.model.sizeMode = "autoheight";
                child.model.fillColor = Color.LIGHT_GRAY;
                if (i >= 0)
                    child.model.name = "gf" + (i + 1);
                else
                    child.model.name = "gf";
                grp.addFloatingItem(child);
                // Each statistic takes two page widths: its item text as a label, then a value
                // expression for the same item. With page width 80, the second statistic's label
                // sits at offset + 160 and its value at offset + 240.
                for (int j = 0;  j < statItems.length; j++) {
                    ResizableElement label = new ResizableElement(frame, createStyle("label"));
                    int labelOffset;
                    if (i >= 0)
                        labelOffset = i * getPageWidth();
                    else
                        labelOffset = (i + 1) * getPageWidth();
                    if (i >= 0) 
                        label.setBounds(labelOffset + 2 * j * getPageWidth(), 0, 
                                getPageWidth() + frame.getPageHeightPx() * 2, 
                                getPageHeight() + frame.getPageHeightPx() * 2);
                    else
                        label.setBounds(labelOffset + 2 * j * getPageWidth(), 0, 
                                getPageWidth() + frame.getPageHeightPx() * 2, 
                                getPageHeight() + frame.getPageHeightPx() * 2);
                    label.setPlainText(statItems[j]);
                    child.addFloatingItem(label);
                    label = new ResizableElement(frame, createStyle("data"));
                    if (i >= 0) 
                        label.setBounds(labelOffset + (2 * j + 1) * getPageWidth(), 0, 
                                getPageWidth() + frame.getPageHeightPx() * 2, 
                                getPageHeight() + frame.getPageHeightPx() * 2);
                    else
                        label.setBounds(labelOffset + (2 * j + 1) * getPageWidth(), 0, 
                                getPageWidth() + frame.getPageHeightPx() * 2, 
                                getPageHeight() + frame.getPageHeightPx() * 2);
                    label.setPlainText(FileDialogs.varExpr(frame, grp.model.name, statItems[j]));
                    child.addFloatingItem(label);
                }
                top += getPageHeight() * 3;
            }
        } catch (Exception ex) {
            ErrorHandler.showError(ex);
        }
    }
    
    /**
     * Builds a paged list inside a PageSetNode: a header row of labels, then a table element whose
     * sql reads the page set's row set, then a footer showing the page position.
     */
    protected void generateListLayout() {
        PageSetNode pageSet = (PageSetNode)target;
        RowSet tableRows = ((RowSetTableModel)fieldTable.getModel()).rowSet;
        try {
            int rowOffset = 0;
            int colOffset = 0;
            Row row;
            ResizableElement child;
            // Labels run left to right using each row's WIDTH; widths 100 and 150 put the second
            // label at x 100.
            for (int i = 0; i < tableRows.size(); i++) {
                row = tableRows.get(i);
                if (!row.getString("layout").equals("true"))
                    continue;
                child = new ResizableElement(frame, createStyle("label"));
                child.setBounds(colOffset, 0, 
                        row.getInt("WIDTH") + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                pageSet.addFloatingItem(child);
                child.setPlainText(row.getString("LABEL"));
                child.layoutRows();
                colOffset += row.getInt("WIDTH");
            }
            rowOffset += 1;
            
            // The data cells below reference this table's name, and the footer reads the table's
            // top and totalHeight.
            TableItemEditor table = new TableItemEditor(frame, target.getDefaultDocument());
            applyStyle(table.model, "");
            table.model.sizeMode = "autosize";
            // The sql is a from clause over the page set's pageRowSet attribute expression.
            table.model.setAttribute("sql", "from " + FileDialogs.buildAttrExpr(frame, pageSet.model.name, "pageRowSet", false));
            pageSet.addFloatingItem(table);
            int labelOffset = 0;
            for (int i = 0; i < tableRows.size(); i++) {
                row = tableRows.get(i);
                if (!row.getString("layout").equals("true"))
                    continue;
                child = new ResizableElement(frame, createStyle("data"));
                child.setBounds(labelOffset, 0, 
                        row.getInt("WIDTH") + frame.getPageHeightPx() * 2, 
                        getPageHeight() + frame.getPageHeightPx() * 2);
                
                child.setPlainText(FileDialogs.varExpr(frame, table.model.name, row.getString("NAME")));
                table.addFloatingItem(child);
                labelOffset += row.getInt("WIDTH");
            }
            // The table sits one page height down and is as wide as all columns plus one page
            // width, plus padding.
            table.setBounds(0, getPageHeight(), 
                    labelOffset + getPageWidth() + frame.getPageHeightPx() * 2,
                    getPageHeight() * 2 + frame.getPageHeightPx() * 2);
                    
            // rowOffset ends at 3, so the footer's fixed y is three page heights, although its top
            // property places it from the table's top plus totalHeight.
            rowOffset += 2;
            child = new ResizableElement(frame, createStyle("stat"));
            pageSet.addFloatingItem(child);
            child.setBounds(0, rowOffset * getPageHeight(), 
                    labelOffset + frame.getPageHeightPx() * 2, 
                    getPageHeight() + frame.getPageHeightPx() * 2);
            child.setProperty("top", "{%to_int(" + FileDialogs.buildAttrExpr(frame, table.model.name, "top", false) + ")+" +
                   FileDialogs.buildAttrExpr(frame, table.model.name, "totalHeight", false) + "%}");
            // The footer text joins the page set's i and n attributes with a slash between them.
            child.setPlainText("{%" + FileDialogs.buildAttrExpr(frame, pageSet.model.name, "i", false) + " || '/' + " +
                    FileDialogs.buildAttrExpr(frame, pageSet.model.name, "n", false) + "%}");
            ((ItemBlock)child.floatingItems.get(0)).setAlign("center");
            child.layoutRows();
        } catch (Exception ex) {
            ErrorHandler.showError(ex);
        }
    }
    
    
    /**
     * Lays fields out in a grid from the selected cell. With direction 1, fields go down one row
     * each, with labels in the column to the left and statistics in the column to the right.
     * Otherwise fields go across, with labels above and statistics below. The first field is
     * written into the view itself.
     */
    protected void generateTableLayout() {
        // The target must be a ShapeFrameView inside a TableCanvas, or one holding one; otherwise
        // nothing is changed. Here rowSpan and colSpan serve as the cell's row and column index.
        ShapeFrameView view = (ShapeFrameView)target;
        // The parent canvas is preferred; the view's own table field is the fallback.
        TableCanvas table = null;
        if (view.getParent() != null && view.getParent() instanceof TableCanvas)
            table = (TableCanvas)view.getParent();
        if (table == null)
            table = view.table;
        if (table == null)
            return;
        RowSet tableRows = ((RowSetTableModel)fieldTable.getModel()).rowSet;
        Cell cell = (Cell)view.model;
        // hasStat adds one extra row or column for statistics, but only when some checked row has
        // one.
        boolean hasStat = false;
        Row row = null;
        for (int i = 0; i < tableRows.size(); i++) {
            try {
                row = tableRows.get(i);
            } catch (Exception ex) {
            }
            if (row.getString("layout").equals("true") && row.getString("STAT").length() > 0) {
                hasStat = true;
                break;
            }
        }
        
        // Example: a cell at row 2, column 1 with direction 1, three checked fields and one
        // statistic gives ensureRows(5) and ensureColumns(3). The fields go to rows 2 to 4 of
        // column 1, the labels to column 0 and the statistic to column 2.
        int rowSize = 0;
        for (int i = 0; i < tableRows.size(); i++) {
            try {
                row = tableRows.get(i);
                if (row.getString("layout").equals("true")) 
                    rowSize++;
            } catch (Exception ex) {
            }
        }
        
        if (cell.direction == 1) {
            table.ensureRows(cell.rowSpan + rowSize);
            table.ensureColumns(cell.colSpan + (hasStat ? 2 : 1));
        }
        else {
            table.ensureColumns(cell.colSpan + rowSize);
            table.ensureRows(cell.rowSpan + (hasStat ? 2 : 1));
        }
        
        // dataIndex counts only checked rows, so unchecked rows leave no gaps in the grid.
        int dataIndex = 0;
        for (int i = 0; i < tableRows.size(); i++) {
            try {
                row = tableRows.get(i);
            } catch (Exception ex) {
            }
            if (!row.getString("layout").equals("true"))
                continue;
            
            String fieldExpr = FileDialogs.varExpr(frame, view.model.name, row.getString("NAME"));
            // The first field goes through the view so the selected element updates; later fields
            // are written through the table by index.
            if (dataIndex == 0) { // 首列数据,要设置父元素
                view.setPlainText(fieldExpr);
                Box.setText(view.model, fieldExpr);
                applyStyle(view.model, "data");
            }
            else if (cell.direction == 1) {
                applyToCell(table, cell.rowSpan + dataIndex, cell.colSpan, "data");
                table.setCellText(cell.rowSpan + dataIndex, cell.colSpan, fieldExpr);
            }
            else {
                applyToCell(table, cell.rowSpan, cell.colSpan + dataIndex, "data");
                table.setCellText(cell.rowSpan, cell.colSpan + dataIndex, fieldExpr);
            }
            // 设置标题
            if (cell.direction == 1) {
                // In direction 1, no label is written when the cell is already in column 0.
                if (cell.colSpan > 0) {
                    applyToCell(table, cell.rowSpan + dataIndex, cell.colSpan - 1, "label");
                    table.setCellText(cell.rowSpan + dataIndex, cell.colSpan - 1, row.getString("LABEL"));
                }
            }
            else {
                // In row 0 the label style targets row -1, which applyToCell ignores, and the
                // label text is written only when a row above exists.
                applyToCell(table, cell.rowSpan - 1, cell.colSpan + dataIndex, "label");
                if (cell.rowSpan > 0)
                    table.setCellText(cell.rowSpan - 1, cell.colSpan + dataIndex, 
                        row.getString("LABEL"));
            }
            // 设置统计
            String statExpr = row.getString("STAT");
            if (statExpr.length() > 0) {
                // The statistic text calls the chosen function on the view's style expression and
                // the field name, as in {%sum(<expr>, PRICE)%}.
                statExpr = "{%" + row.getString("STAT") + "(" + 
                    FileDialogs.buildStyleExpr(frame, view.model.name, false, false) + ", " +
                    row.getString("NAME") + ")%}";
                if (cell.direction == 1) {
                    applyToCell(table, cell.rowSpan + dataIndex, cell.colSpan + 1, "stat");
                    table.setCellText(cell.rowSpan + dataIndex, cell.colSpan + 1, statExpr);
                }
                else {
                    applyToCell(table, cell.rowSpan + 1, cell.colSpan + dataIndex, "stat");
                    table.setCellText(cell.rowSpan + 1, cell.colSpan + dataIndex, statExpr);
                }
            }
            dataIndex++;
        }
        table.repaint();
    }
    
    /**
     * Styles one grid cell by index. Any exception, such as an index outside cells, is ignored and
     * the cell is left as it was.
     */
    private void applyToCell(TableCanvas table, int row, int col, String tag) {
        try {
            applyStyle(table.cells[row][col], tag);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Builds a grouped table from the selection start. One level cell per group field fills row
     * start.y from column start.x, each with its own SQL filtered by the outer groups. Detail
     * cells whose SQL filters on all groups follow, and statistic rows go below.
     */
    protected void generateGroupTableLayout() {
        // 获取表设置
        TableCanvas table = (TableCanvas)target;
        // 获取内容
        ArrayList lgrps = new ArrayList();
        // sab collects statistics as a comma-prefixed tail for a select list. Example: group A and
        // sum on B give sab ",sum(B) B", so the first level's SQL is select A,sum(B) B from
        // s('ds') group by A.
        ArrayList stats = new ArrayList();
        ArrayList cols = new ArrayList();
        RowSet tableRows = ((RowSetTableModel)fieldTable.getModel()).rowSet;
        StringBuffer sab = new StringBuffer();
        Row row;
        // Every checked row is classified here. An LGRP row becomes a group level and any other
        // row becomes a detail column.
        for (int i = 0; i < tableRows.size(); i++) {
            try {
                row = tableRows.get(i);
                if (!row.getString("layout").equals("true"))
                    continue;
                if (row.getString("LGRP").equals("true"))
                    lgrps.add(new Field(row.getString("NAME")));
                else
                    cols.add(new Field(row.getString("NAME")));
                // A group row's statistic is still collected, so it appears in both the level
                // queries and the statistic rows.
                if (row.getString("STAT").length() > 0) {
                    sab.append(",");
                    stats.add(new Field(row.getString("NAME")));
                    sab.append(row.getString("STAT")).append("(")
                        .append(row.getString("NAME")).append(") ")
                        .append(row.getString("NAME"));
                }
            } catch (HgException ex) {
            }
            
        }
        // 计算行列
        Point startCell = table.selectionStart;
        // Sizing columns by the full field-table row count, checked or not, never leaves fewer
        // columns than the level cells plus detail cells need.
        table.ensureRows(startCell.y + lgrps.size() + 3);
        table.ensureColumns(startCell.x + tableRows.size() + 2);
        
        // Each generated query reads the data set chosen in loadTarget through s('name').
        String from = " from s('" + dataSetName + "')";
        StringBuffer sql = new StringBuffer();
        Field field;
        Field prevField;
        Cell childCell;
        for (int i = 0; i < lgrps.size(); i++) {
            field = (Field)lgrps.get(i);
            sql.setLength(0);
            sql.append("select ").append(field.name).append(sab.toString()).append(from);
            // Level i is filtered on each outer level's current value, read with v(cellName,
            // field) from the level cells to its left. For level 2 of A, B: select B… from s('ds')
            // where A=v('c0','A') group by B, where c0 is the first level cell's name.
            if (i > 0) {
                sql.append(" where ");
                for (int j = 0; j < i; j++) {
                    if (j > 0)
                        sql.append(" and ");
                    prevField = (Field)lgrps.get(j);
                    sql.append(prevField.name).append("=");
                    sql.append("v('").append(table.cells[startCell.y][startCell.x + j].name)
                       .append("','").append(prevField.name).append("')");
                }
            }
            sql.append(" group by ").append(field.name);
            
            childCell = table.cells[startCell.y][startCell.x + i];
            // selectCell is given the span from the level cell down lgrps.size() - i rows in the
            // same column before the cell is styled.
            table.selectCell(startCell.y, startCell.x + i, 
                             startCell.y + lgrps.size() - i, startCell.x + i);
            applyStyle(childCell, "stat");
            childCell.sql = sql.toString();
            // Each level cell shows its own field through an expression that names the cell
            // itself.
            Cell.setText(childCell, FileDialogs.varExpr(frame, childCell.name, field.name));
        }
        
        // The detail cell just after the levels holds one query listing every non-group field,
        // filtered on all group levels. Without groups it has no where clause.
        sql.setLength(0);
        sql.append("select ");
        for (int i = 0; i < cols.size(); i++) {
            field = (Field)cols.get(i);
            if (i > 0)
                sql.append(",");
            sql.append(field.name);
        }
        sql.append(from);
        if (lgrps.size() > 0)
            sql.append(" where ");
        for (int i = 0; i < lgrps.size(); i++) {
            if (i > 0)
                sql.append(" and ");
            field = (Field)lgrps.get(i); 
            sql.append(field.name).append("=");
            sql.append("v('").append(table.cells[startCell.y][startCell.x + i].name)
               .append("','").append(field.name).append("')");
        }
        table.cells[startCell.y][startCell.x + lgrps.size()].sql = sql.toString();
        String cellName = table.cells[startCell.y][startCell.x + lgrps.size()].name;
        // Detail fields fill the level row from that cell rightwards, and each reads from the
        // detail cell's name.
        for (int i = 0; i < cols.size(); i++) {
            field = (Field)cols.get(i);
            childCell = table.cells[startCell.y][startCell.x + lgrps.size() + i];
            applyStyle(childCell, "data");
            Box.setText(childCell, FileDialogs.varExpr(frame, cellName, field.name));
        }
        // 设置行字段
        for (int i = 0; i < lgrps.size(); i++) {
            // Statistic row i + 1 reads from level lgrps.size() - i - 1, so the first row below
            // holds the innermost level's totals and the last row the outermost's. With two
            // levels, row 1 reads level 1 and row 2 reads level 0.
            for (int j = 0; j < stats.size(); j++) {
                field = (Field)stats.get(j); 
                childCell = table.cells[startCell.y + i + 1][startCell.x + lgrps.size() + j];
                applyStyle(childCell, "data");
                Box.setText(childCell, FileDialogs.varExpr(frame, 
                        table.cells[startCell.y][startCell.x + lgrps.size() - i - 1].name,
                        field.name));
            }
        }
    }
    
    /**
     * Builds a cross matrix from the selection start. Left group cells run rightwards in row
     * start.y + tgrps.size(). Top group cells run downwards in column start.x + lgrps.size().
     * Statistic cells fill the block below and to the right, one per combination of left depth,
     * top depth and statistic.
     */
    protected void generateMatrixLayout() {
        // 获取表设置
        TableCanvas table = (TableCanvas)target;
        // 获取内容
        ArrayList lgrps = new ArrayList();
        ArrayList tgrps = new ArrayList();
        
        ArrayList stats = new ArrayList();
        RowSet tableRows = ((RowSetTableModel)fieldTable.getModel()).rowSet;
        Row row;
        // Each row is read here, checked or not, and each statistic is stored as text such as
        // sum(B) in a Field name.
        for (int i = 0; i < tableRows.size(); i++) {
            try {
                row = tableRows.get(i);
                if (row.getString("LGRP").equals("true"))
                    lgrps.add(new Field(row.getString("NAME")));
                if (row.getString("TGRP").equals("true"))
                    tgrps.add(new Field(row.getString("NAME")));
                if (row.getString("STAT").length() > 0) 
                    stats.add(new Field(row.getString("STAT") + "("
                    + row.getString("NAME") + ") "));
            } catch (HgException ex) {
            }
        }
        // 计算行列
        Point startCell = table.selectionStart;
        table.ensureRows(startCell.y + tgrps.size() + lgrps.size() + 1);
        // Example: two left groups, one top group and two statistics with the start at (0,0) need
        // 4 rows and 1 × 2 + 2 + 2 = 6 columns, which the loops below fill up to row 3 and column
        // 5.
        table.ensureColumns(startCell.x + tgrps.size() * stats.size() + lgrps.size() + Math.max(stats.size(), 1));
        
        String from = " from s('" + dataSetName + "')";
        StringBuffer sql = new StringBuffer();
        Field field;
        Field prevField;
        Cell childCell;
        // Left levels are filtered on the outer left levels and sorted by their field; the top
        // levels below do the same down the column.
        for (int i = 0; i < lgrps.size(); i++) {
            field = (Field)lgrps.get(i);
            sql.setLength(0);
            sql.append("select ").append(field.name).append(from);
            if (i > 0) {
                sql.append(" where ");
                for (int j = 0; j < i; j++) {
                    if (j > 0)
                        sql.append(" and ");
                    prevField = (Field)lgrps.get(j);
                    sql.append(prevField.name).append("=");
                    sql.append("v('").append(table.cells[startCell.y + tgrps.size()][startCell.x + j].name)
                       .append("','").append(prevField.name).append("')");
                }
            }
            sql.append(" group by ").append(field.name);
            sql.append(" order by ").append(field.name);
            
            childCell = table.cells[startCell.y + tgrps.size()][startCell.x + i];
            childCell.sql = sql.toString();
            applyStyle(childCell, "label");
            Cell.setText(childCell, FileDialogs.varExpr(frame, childCell.name, field.name));
        }
        for (int i = 0; i < tgrps.size(); i++) {
            field = (Field)tgrps.get(i);
            sql.setLength(0);
            sql.append("select ").append(field.name).append(from);
            if (i > 0) {
                sql.append(" where ");
                for (int j = 0; j < i; j++) {
                    if (j > 0)
                        sql.append(" and ");
                    prevField = (Field)tgrps.get(j);
                    sql.append(prevField.name).append("=");
                    sql.append("v('").append(table.cells[startCell.y + j][startCell.x + lgrps.size()].name)
                       .append("','").append(prevField.name).append("')");
                }
            }
            sql.append(" group by ").append(field.name);
            sql.append(" order by ").append(field.name);
            
            childCell = table.cells[startCell.y + i][startCell.x + lgrps.size()];
            childCell.sql = sql.toString();
            // Only top-group cells get direction 1; left-group cells keep theirs.
            childCell.direction = 1;
            applyStyle(childCell, "label");
            Cell.setText(childCell, FileDialogs.varExpr(frame, childCell.name, field.name));
        }
        
        sql.setLength(0);
        // vab holds the left-axis filter, hab the top-axis filter, and fab the combined where
        // clause.
        StringBuffer vab = new StringBuffer(); // downWhereItems
        StringBuffer hab = new StringBuffer(); // rightWhereItems
        StringBuffer fab = new StringBuffer(); // from where
        // m and n walk from the deepest level down to -1. Level k filters on levels 0 to k, and -1
        // means no filter on that axis. With one left and one top group: (0,0) filters on both,
        // (0,-1) only on the left group, and (-1,-1) on neither.
        for (int m = lgrps.size() - 1; m >= -1; m--) {
            vab.setLength(0);
            for (int i = 0; i <= m; i++) {
                if (i > 0)
                    vab.append(" and ");
                field = (Field)lgrps.get(i); 
                vab.append(field.name).append("=");
                vab.append("v('").append(table.cells[startCell.y + tgrps.size()][startCell.x + i].name)
                    .append("','").append(field.name).append("')");
            }

            for (int n = tgrps.size() - 1; n >= -1; n--) {
                hab.setLength(0);
               
                for (int i = 0; i <= n; i++) {
                    if (i > 0)
                        hab.append(" and ");
                    field = (Field)tgrps.get(i); 
                    hab.append(field.name).append("=");
                    hab.append("v('").append(table.cells[startCell.y + i][startCell.x + lgrps.size()].name)
                        .append("','").append(field.name).append("')");
                }
                fab.setLength(0);
                // The where clause joins the two axis filters with and, and is left out entirely
                // when neither axis filters.
                if (vab.length() > 0 || hab.length() > 0) {
                    fab.append(" where ");
                    if (vab.length() > 0)
                        fab.append(vab);
                    if (hab.length() > 0) {
                        if (vab.length() > 0)
                            fab.append(" and ");
                        fab.append(hab);
                    }
                }
                for (int i = 0; i < stats.size(); i++) {
                    // The row offset lgrps.size() - 1 - m and the column offset (tgrps.size() - 1
                    // - n) × stats.size() put the deepest combination first in each direction.
                    childCell = table.cells[startCell.y + tgrps.size() + (lgrps.size() - 1 - m)]
                                         [startCell.x + lgrps.size() + (tgrps.size() - 1 - n) * stats.size() + i];
                    applyStyle(childCell, "data");
                    // Each statistic cell holds an inline query of the form {%select sum(B)  from
                    // s('ds') where …%}.
                    Box.setText(childCell, "{%select " + ((Field)stats.get(i)).name + from +
                            fab.toString() + "%}");
                }
            }
        }
    }
    
    /**
     * Returns a new Box carrying the selected template's attributes for the given role, minus the
     * keys in ElementFactory.filters. It also gets a copy of the template's first Group and,
     * inside it, that group's first TextRun2 with the text emptied. With no matching template or
     * role, a plain Box is returned.
     */
    public Box createStyle(String correspondStyle) {
        // With no selection, or with the fixed first entry selected, no holder is found and the
        // unstyled branch runs.
        HashMap holder = (HashMap)layoutStyles.get(templateList.getSelectedValue());
        TextRun2 text;
        if (holder != null && holder.containsKey(correspondStyle)) {
            Box template = (Box)holder.get(correspondStyle);
            HashMap attrs = template.saveAttributes();
            for (int i = 0; i < ElementFactory.filters.length; i++)
                attrs.remove(ElementFactory.filters[i]);
            Box result = new Box(target.getDefaultDocument(), attrs);
            
            for (int i = 0; i < template.children.size(); i++) {
                if (!(template.children.get(i) instanceof Group))
                    continue;
                Group grp = (Group)template.children.get(i);
                Group newGrp = new Group(target.getDefaultDocument(), grp.saveAttributes());
                result.children.add(newGrp);
                for (int k = 0; k < grp.children.size(); k++) {
                    if (!(grp.children.get(k) instanceof TextRun2))
                        continue;
                    attrs = ((TextRun2)grp.children.get(k)).saveAttributes();
                    // The text is blanked so the new element takes the template's run formatting
                    // but not its sample words.
                    attrs.put("TEXT", "");
                    text = new TextRun2(target.getDefaultDocument(), attrs);
                    newGrp.children.add(text);
                    return result;
                }
                return result;
            }
            return result;
        }
        else
            return new Box(target.getDefaultDocument());
    }
    
    /** 应用到特定元素 */
    private void applyStyle(Box target, String correspondStyle) {
        // Restyles an existing Box in place. It copies the template role's top-level attributes,
        // then the template's first Group and that group's first text run onto the target's first
        // Group and its first child, creating either one when it is missing. The target keeps its
        // group name and its text content.
        HashMap holder = (HashMap)layoutStyles.get(templateList.getSelectedValue());
        if (holder == null)
            return;
        if (holder.containsKey(correspondStyle)) {
            Box template = (Box)holder.get(correspondStyle);
            HashMap attrs = template.saveAttributes();
            for (int i = 0; i < ElementFactory.filters.length; i++)
                attrs.remove(ElementFactory.filters[i]);
            target.loadAttributes(attrs);
            Group childTemplateGrp = null;
            TextRun2 childTemplateTxt = null;
            for (int i = 0; i < template.children.size(); i++) {
                 if (!(template.children.get(i) instanceof Group))
                    continue;
                childTemplateGrp = (Group)template.children.get(i);
                for (int k = 0; k < childTemplateGrp.children.size(); k++) {
                    if (!(childTemplateGrp.children.get(k) instanceof TextRun2))
                        continue;
                    childTemplateTxt = (TextRun2)childTemplateGrp.children.get(k);
                    break;
                }
                break;
            }
            // A template with no Group holding a text run contributes only its top-level
            // attributes.
            if (childTemplateGrp == null || childTemplateTxt == null)
                return;
            Group childTargetGrp = null;
            TextRun2 childTargetTxt = null;
            for (int i = 0; i < target.children.size(); i++) {
                 Object child = target.children.get(i);
                 if (!(child instanceof Group))
                     continue;
                 childTargetGrp = (Group)child;
                 // The target group's first child is reused when it is a TextRun2; otherwise a new
                 // run is appended after the existing children.
                 child = childTargetGrp.children.get(0);
                 if (child instanceof TextRun2)
                     childTargetTxt = (TextRun2)child;
                 else {
                     childTargetTxt = new TextRun2(target.context);
                     childTargetGrp.children.add(childTargetTxt);
                 }
                 break;
            }
            // 应用第一个group
            attrs = childTemplateGrp.saveAttributes();
            // name is dropped so the target group keeps its own name, just as TEXT is dropped
            // below so the target keeps its own words.
            attrs.remove("name");
            if (childTargetGrp != null)
                childTargetGrp.loadAttributes(attrs);
            else {
                childTargetGrp = new Group(target.context, attrs);
                target.children.add(childTargetGrp);
            }
            attrs = childTemplateTxt.saveAttributes();
            attrs.remove("TEXT");
            if (childTargetTxt != null)
                childTargetTxt.loadAttributes(attrs);
            else {
                childTargetTxt = new TextRun2(target.context, attrs);
                childTargetGrp.children.add(childTargetTxt);
            }
        }
    }
    
    /**
     * Rebuilds both static collections from LAYOUT_FILE. Each top-level Box becomes a template
     * keyed by its tag, with "" mapped to the whole Box for previews, and its direct child Boxes
     * tagged label, data or stat mapped under those tags. A failure is logged and keeps the
     * templates read before it.
     */
    public static void loadLayoutStyles() {
        layoutStyles = new HashMap();
        layoutNames = new ArrayList();
        try {
            DocData doc = ElementFactory.loadDocument(LAYOUT_FILE);
            for (int i = 0; i < doc.bodyElements.size(); i++) {
                if (!(doc.bodyElements.get(i) instanceof Box))
                    continue;
                Box template = (Box)doc.bodyElements.get(i);
                HashMap holder = new HashMap();
                holder.put("", template);
                Box child;
                for (int j = 0; j < template.children.size(); j++) {
                    if (template.children.get(j) instanceof Box) {
                        child = (Box)template.children.get(j);
                        // If two children share one of these tags, the later one replaces the
                        // earlier.
                        if (child.tag.equals("label") || child.tag.equals("data")
                                || child.tag.equals("stat"))
                            holder.put(child.tag, child);
                    }
                }
                // A tag repeated across templates is listed twice but maps to the last template
                // read.
                layoutNames.add(template.tag);
                layoutStyles.put(template.tag, holder);
            }
        } catch (Exception ex) {
            Log.error("加载布局样式库失败：" + HgException.getStackTraceMsg(ex));
        }
    }
    
    /**
     * Reloads the style file once, then refreshes the template list of each wizard passed in,
     * skipping null entries.
     */
    protected static void refreshInstances(LayoutWizard[] wizards) {
        loadLayoutStyles();
        for (int i = 0; i < wizards.length; i++) 
            if (wizards[i] != null)
                wizards[i].refreshTemplateList();
    }
    
    /**
     * Looks up the item as a template tag and renders the whole template Box at half scale; the
     * scale is set on the template's own context before rendering. Any other item, such as the
     * fixed first list entry, gets a transparent 10 by 10 image.
     */
    public BufferedImage toImage(Object item) {
        if (layoutStyles.containsKey(item)) {
            Box box = (Box)((HashMap)layoutStyles.get(item)).get("");
            box.context.scale = 0.5;
            return Box.renderImage(box);
        }
        else {
            BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
            return image;
        }
    }
 
    /**
     * A JTable that acts as both drag source and drop target for its own rows. A drag carries the
     * selected row index, and a drop moves that row to the row under the pointer.
     */
    static class DragTable extends JTable implements DropTargetListener, DragSourceListener,
        DragGestureListener {
        DropTarget dropTarget;
        DragSource dragSource;
        final LayoutWizard wizard;
        
        public DragTable(LayoutWizard wizard, RowSetTableModel model) {
            super(model);
            this.wizard = wizard;
            // Registering the DropTarget routes the drop callbacks below to this table.
            dropTarget = new DropTarget(this, this);
            dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);   
        }
        public void dragEnter(DropTargetDragEvent e) {
        }
        /**
         * The selection follows the pointer while dragging, showing where the row will land.
         */
        public void dragOver(DropTargetDragEvent e) {
            int row = rowAtPoint(e.getLocation());
            setRowSelectionInterval(row, row);
        }
        public void dropActionChanged(DropTargetDragEvent e) {
        }
        public void dragExit(DropTargetEvent e) {
        }
        public void dragEnter(DragSourceDragEvent dsde) {
        }
        public void dragOver(DragSourceDragEvent dsde) {
        }
        public void dropActionChanged(DragSourceDragEvent dsde) {
        }
        public void dragExit(DragSourceEvent dse) {
        }
        public void dragDropEnd(DragSourceDropEvent dsde) {
        }
        public void dragGestureRecognized(DragGestureEvent e) {
            DragDataMap data = new DragDataMap();
            // Only the selected row index travels in the transfer, so one drag moves one row.
            data.put("row", new Integer(getSelectedRow()));
            e.startDrag(DragSource.DefaultMoveDrop, data, this);
        }

        public void drop(DropTargetDropEvent e) {
            Transferable transferable = e.getTransferable();
            // The drop is accepted before any transfer data is read, as the drag-and-drop API
            // requires.
            e.acceptDrop(DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE);
            DataFlavor[] flavors = transferable.getTransferDataFlavors();

            // Each offered flavor is tried in turn, and any flavor that yields an Integer triggers
            // a move.
            for (int j = 0; j < flavors.length; j++) {
                Object data = null;
                try {
                    data = transferable.getTransferData(flavors[j]);
                } catch (Exception ex) {
                }
                if (data != null && data instanceof Integer) {
                    int fromRow = ((Integer)data).intValue();
                    int toRow = rowAtPoint(e.getLocation());
                    // 拖动到另一行
                    RowSet rowSet = ((RowSetTableModel)getModel()).rowSet;
                    // A drop below the last row moves the row to the last index.
                    if (toRow < 0)
                        toRow = rowSet.size() - 1;
                    try {
                        // The row is removed before it is reinserted, so later indices shift up.
                        // With five rows, dragging row 1 onto row 3 gives the order 0, 2, 3, 1, 4.
                        Row theRow = rowSet.get(fromRow);
                        rowSet.remove(fromRow);
                        rowSet.add(toRow, theRow);
                    } catch (HgException ex) {
                    }
                }
            }
            updateUI();
            // Reports the drop as complete to the drag source.
            e.getDropTargetContext().dropComplete(true);
        }
    }
}
