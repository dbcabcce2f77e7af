/*
 * Dialog that edits a conditional attribute of the editor's focused item as a decode expression of
 * the form {%decode(item,value,result,...,default)%}. The constructor builds a form with the data
 * item name and the target attribute, plus a table of value and result rows. It then fills them
 * from any decode expression already on the item, through loadCondition. Picking an attribute in
 * the combo swaps the renderer and editor of the result column. confirm turns the rows back into
 * an expression, writes it to the chosen property and hides the dialog.
 */
package com.app.doc;

import com.sollatec.swing.AlphaPicker;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.FormField;
import com.sollatec.swing.FormPanel;
import com.sollatec.swing.IconItem;
import com.sollatec.swing.ListItemRenderer;
import com.sollatec.swing.MapTableModel;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * 条件属性设置对话框，生成 decode 条件表达式
 */
public class ConditionDialog extends BaseMailDialog {
    /**
     * Two columns: val, the data value to match, and attVal, the attribute value used when it
     * matches.
     */
    private JTable attrTable; //属性对应
    private MapTableModel attrTableModel;

    /**
     * attrNames, attrIcons and attrDisplayNames are parallel arrays read with the same index when
     * the combo is filled. The order of attrNames also decides which expression the constructor
     * loads when several attributes hold one.
     */
    private String[] attrNames = {"fillColor","fillImg","color","prefix","fontColor","backColor",
            "text","visible","filter"};
    private String[] attrIcons = {"cfill","cfill&img","cline","prefix","cfont","cfontb","txt","rectangle","filter"};
    private String[] attrDisplayNames={"填充色","填充图","边框色","段落前缀图标","字体色","字体背景色","文本","显示","滤镜"};
    private DocBuilder editor;

    private FormPanel conditionForm;

    /**
     * Maps each filter key to its display name. Because it is static, the first filter renderer
     * builds it and every later dialog reuses it.
     */
    private static HashMap filterNames =null;
    public ConditionDialog(DocBuilder editor) {
        super(editor);
        this.editor = editor;
        this.setTitle("条件属性");
        DocCanvas item = this.editor.getFocusedItem();
        JPanel titlePanel = new JPanel(new BorderLayout());
        JComboBox attrCombo = new JComboBox();
        attrCombo.setRenderer(new ListItemRenderer());
        if (item instanceof ClickableImageView) {
            attrCombo.addItem(new IconItem("src","图片",Resource.getIcon("img")));
        }
        if (item instanceof PathItemEditor) {
            attrCombo.addItem(new IconItem("path","图形",Resource.getIcon("path")));
        }
        if (item instanceof BarcodeField) {
            attrCombo.addItem(new IconItem("value","条码值",Resource.getIcon("value")));
        }
        for (int i = 0; i < attrNames.length; i++) {
            attrCombo.addItem(new IconItem(attrNames[i],attrDisplayNames[i],Resource.getIcon(attrIcons[i])));
        }
        attrCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String attributeName = conditionForm.getValue("att");
                // This local editor shadows the field, so the dialog's DocBuilder is reached as
                // ConditionDialog.this.editor.
                JComponent editor;
                // Image-valued attributes get a path field. Any name containing color in any case,
                // such as fillColor or backColor, gets a color picker. Text, value and any other
                // name fall back to a search field.
                if (attributeName.equals("fillImg") || attributeName.equals("strokeImg")||
                         attributeName.equals("prefix")||attributeName.equals("src")) {
                    editor = new PathField(ConditionDialog.this.editor);
                } else if (attributeName.equals("visible")) {
                    EditableComboBox combo = new EditableComboBox();
                    combo.addItem(new ComboItem("true", "显示"));
                    combo.addItem(new ComboItem("false", "隐藏"));
                    editor = combo;
                } else if (attributeName.equals("path")) {
                    editor = new PathPicker(ConditionDialog.this.editor);
                } else if (attributeName.equals("filter")) {
                    editor = DocPropertyPanel.createFilterCombo();
                } else if (attributeName.toLowerCase().indexOf("color")>=0) {
                    editor = new AlphaPicker(Color.BLACK);
                } else {
                    editor = new SearchField();
                }
                // Column 1 holds attVal. A new renderer and editor are installed on each
                // selection, so the result cells show and edit values in the form the chosen
                // attribute needs.
                TableColumn secondCol = attrTable.getColumnModel().getColumn(1);
                secondCol.setCellRenderer(new AttrCellRenderer(attributeName));
                secondCol.setCellEditor(new CheckBoxEditor(new FormField("","",editor)));
            }
        });
        conditionForm = new FormPanel();
        SearchField varField = new SearchField();
        varField.addKeyListener(AutoCloseKeyListener.forEditor(editor));
        conditionForm.fields.add(new FormField("name","数据项", varField));
        conditionForm.fields.add(new FormField("att","属性项",attrCombo));
        conditionForm.layoutFields();
        getContentPane().add(titlePanel,BorderLayout.NORTH);
        JToolBar toolBar = new JToolBar("工具条");
        toolBar.setRollover(true);
        JButton btn = new JButton(Resource.getIcon("appendRow"));
        btn.setToolTipText("添加条件");
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                appendRow();
            }
        });
        toolBar.add(btn);
        btn = new JButton(Resource.getIcon("addRow"));
        btn.setToolTipText("插入条件");
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertRow();
            }
        });
        toolBar.add(btn);
        btn = new JButton(Resource.getIcon("delRow"));
        btn.setToolTipText("删除条件");
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteRow();
            }
        });
        toolBar.add(btn);

        JPanel attrPanel = new JPanel(new BorderLayout());
        // The table starts with one empty row, so there is somewhere to type at once;
        // loadCondition clears it when an expression is found.
        ArrayList rows = new ArrayList();
        HashMap rowItem = new HashMap();
        rows.add(rowItem);
        attrTableModel = new MapTableModel(new String[]{"val","attVal"},new String[]{"数据值","属性值"},null, rows);
        attrTable = new JTable(attrTableModel);
        attrTable.setRowHeight(24);
        attrPanel.add(toolBar, BorderLayout.NORTH);
        attrPanel.add(new JScrollPane(attrTable), BorderLayout.CENTER);

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(conditionForm,BorderLayout.NORTH);
        contentPane.add(attrPanel,BorderLayout.CENTER);
        contentPane.add(super.createButtonPanel(),BorderLayout.SOUTH);
        contentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        getContentPane().add(contentPane,BorderLayout.CENTER);
        this.setSize(260, 380);
        // JComboBox fires its action listeners on setSelectedIndex even when the index is already
        // selected. This call therefore installs the result column's renderer and editor for the
        // first attribute. It must run after conditionForm and attrTable exist, because the
        // listener reads both.
        attrCombo.setSelectedIndex(0);
        this.centerOnScreen();
        // Item-specific attributes are read first and return early, so the generic scan below
        // cannot override them. For src, path and value the combo's index 0 already names that
        // attribute. "text" is not first, so the ParagraphView branch sets "att" itself.
        if (item instanceof ClickableImageView) {
            String attVal = (String)((ClickableImageView) item).model.getAttributeOr("src", "");
            if (attVal.startsWith("{%decode(")) {
                loadCondition((String) ((ClickableImageView) item).model.getAttributeOr("src", ""));
                return;
            }
        } else if (item instanceof  PathItemEditor) {
            String attVal = (String)((PathItemEditor) item).model.getAttributeOr("path", "");
            if (attVal.startsWith("{%decode(")) {
                loadCondition((String) ((PathItemEditor) item).model.getAttributeOr("path", ""));
                return;
            }
        } else if (item instanceof ParagraphView) {
            String attVal = (String) ((ParagraphView) item).model.getAttributeOr("text", "");
            if (attVal.startsWith("{%decode(")) {
                loadCondition((String) ((ParagraphView) item).model.getAttributeOr("text", ""));
                conditionForm.setValue("att","text");
                return;
            }
        } else if (item instanceof BarcodeField) {
            String attVal = (String) ((BarcodeField) item).model.getAttributeOr("value", "");
            if (attVal.startsWith("{%decode(")) {
                loadCondition((String) ((BarcodeField) item).model.getAttributeOr("value", ""));
                return;
            }
        }
        //取属性
        if (item instanceof ResizableElement) {
            // The value tested for a data binding depends on the element: a paragraph's text, a
            // hidden field's value, or otherwise the element's toString.
            Box element = (Box) ((ResizableElement) item).syncModel();
            String itemVal;
            if (element instanceof ParagraphElement) {
                itemVal = (String) ((ParagraphElement) element).getAttributeOr("text", "");
            } else if (element instanceof Hidden) {
                itemVal = (String) ((Hidden) element).getAttributeOr("value", "");
            } else {
                itemVal = element.toString();
            }
            // A whole-value binding such as {%amount%} prefills the data item name as amount; the
            // substring drops the two-character markers at each end.
            if (itemVal.startsWith("{%") && itemVal.endsWith("%}")) {
                conditionForm.setValue("name",itemVal.substring(2,itemVal.length()-2));
            }
            // Text-level settings from the first Group and its first TextRun2 are added so the
            // scan below also finds decode expressions there. The "img:" tag is stripped from
            // prefix so the "{%decode(" test can match.
            Map attributes = element.getAttributes();
            if (element.children.size() > 0 && element.children.get(0) instanceof Group) {
                Group group = (Group) element.children.get(0);
                String prefix = (String) group.getAttributeOr("prefix", "");
                if (prefix.startsWith("img:"))
                    prefix = prefix.substring("img:".length());
                attributes.put("prefix", prefix);
                if (group.children.size() > 0 && group.children.get(0) instanceof TextRun2) {
                    TextRun2 text = (TextRun2) group.children.get(0);
                    attributes.put("text", text.getAttributeOr("text", ""));
                    attributes.put("fontColor", text.getAttributeOr("fontColor", ""));
                    attributes.put("backColor", text.getAttributeOr("backColor", ""));
                }
            }
            // Only the first attribute in attrNames order that holds a decode expression is
            // loaded. For example, an element with expressions on both fillColor and color opens
            // on fillColor.
            for (int i = 0; i < attrNames.length; i++) {
                if ( MapUtil.getString(attributes, attrNames[i], "").startsWith("{%decode(")) {
                    loadCondition(MapUtil.getString(attributes, attrNames[i], ""));
                    conditionForm.setValue("att",attrNames[i]);
                    break;
                }
            }
        }
    }

    /**
     * Called only with values that start with {%decode(. It strips that opening and the last three
     * characters, taken as the closing )%}, and splits the rest on commas with ArgSplitter.
     * args[0] is the data item.
     */
    private void loadCondition(String att) {
        String exp = att.substring("{%decode(".length(),att.length()-")%}".length());
        String[] args = com.hg.sql.ArgSplitter.split(exp, ',');
        if (args.length > 0) {
            conditionForm.setValue("name",com.hg.sql.ArgSplitter.unquote(args[0]));
        }
        attrTableModel.rows.clear();
        int i;
        // Each pair after the name becomes a row. With six arguments, rows come from args 1 and 2
        // and args 3 and 4, and the loop stops at i = 5 because 6 is not less than 6. Since 5
        // equals 6 - 1, args[5] becomes a default row with an empty val. With five arguments i
        // ends at 5, not 4, so no default row is added.
        for (i = 1; i + 1 < args.length; i += 2) {
            Map row = new HashMap();
            row.put("val", com.hg.sql.ArgSplitter.unquote(args[i]));
            row.put("attVal", com.hg.sql.ArgSplitter.unquote(args[i + 1]));
            attrTableModel.rows.add(row);
        }
        if (i==args.length-1) {
            Map row = new HashMap();
            row.put("val", "");
            row.put("attVal", com.hg.sql.ArgSplitter.unquote(args[i]));
            attrTableModel.rows.add(row);
        }
    }

    public void confirm() {
       // Ends any edit in progress so the typed value reaches the rows before they are read.
       if (attrTable.isEditing())
           attrTable.getCellEditor().stopCellEditing();
       List rows = attrTableModel.rows;
       StringBuffer attVal = new StringBuffer();
       // With no rows, attVal stays empty and that empty string is applied to the attribute below.
       if (rows.size()>0) {
           attVal.append("{%decode(");
           // If checkEmpty reports the name as empty, confirm returns here with nothing applied
           // and the dialog still open.
           if (conditionForm.checkEmpty("name"))
               return;
           String varItemName = this.conditionForm.getValue("name");
           // A name typed with its markers, such as {%amount%}, is cut to amount before it is
           // placed inside the expression.
           if (varItemName.startsWith("{%") && varItemName.endsWith("%}")) {
               varItemName = varItemName.substring(2,varItemName.length()-2);
           }
           attVal.append(varItemName);
           for (int i = 0; i < rows.size(); i++) {
               HashMap row = (HashMap) rows.get(i);
               attVal.append(",");
               String condVal = MapUtil.getString(row,"val","");
               // Only the last row may leave val empty; its attVal is then written alone, and
               // loadCondition reads it back as the default. Rows (1, red) and (empty, gray) with
               // item amount give {%decode(amount,1,red,gray)%}, each argument passed through
               // ArgSplitter.quote. An empty val in any earlier row is written as an empty pair.
               if (i == rows.size() - 1 && condVal.length()==0) {
                   attVal.append(com.hg.sql.ArgSplitter.quote(MapUtil.getString(row, "attVal", "")));
               } else {
                   attVal.append(com.hg.sql.ArgSplitter.quote(condVal));
                   attVal.append(",").append(com.hg.sql.ArgSplitter.quote(MapUtil.getString(row, "attVal", "")));
               }
           }
           attVal.append(")%}");
       }
       DocCanvas item = editor.getFocusedItem();
       String attrName = this.conditionForm.getValue("att");
       // Font and background colors are applied at the caret under a colon-prefixed name; the
       // other attributes, apart from prefix and text, use applyPropertyToSelection with the same
       // prefix.
       if (attrName.equals("fontColor") || attrName.equals("backColor")) {
            item.applyPropertyAtCaret(":"+attrName,attVal.toString());
       } else {
           if (attrName.equals("prefix")) {
               // Puts back the img: tag that the constructor strips before testing for a decode
               // expression.
               item.setPropertyOnSelection(attrName, new StringBuffer("img:").append(attVal.toString()).toString());
           } else if (attrName.equals("text")) {
               if (item instanceof ParagraphView) {
                   ((ParagraphView) item).setProperty("text", attVal.toString());
               } else {
                  item.setPlainText(attVal.toString()); //文本
               }
           } else {
               // Only this branch refreshes the focused item after the change.
               item.applyPropertyToSelection(":" + attrName, attVal.toString());
               editor.setFocusedItemAndRefresh(item, true);
           }
       }
        this.setVisible(false);
    }

    /**
     * Draws a result cell according to the attribute fixed at creation. Image attributes become a
     * picture scaled to 24 pixels, visible its show or hide label, and filter its display name.
     * Text and value show as text, path as the drawn shape, and any other attribute as a color
     * swatch.
     */
    class AttrCellRenderer implements TableCellRenderer {
        private String attrName;
        public AttrCellRenderer(String attName) {
            super();
            attrName = attName;
            if (attName.equals("filter") && filterNames==null)  {
                filterNames = new HashMap();
                EditableComboBox combo = DocPropertyPanel.createFilterCombo();
                for(int i=0;i<combo.getItemCount();i++) {
                    ComboItem item = (ComboItem)combo.getItemAt(i);
                    filterNames.put(item.key, item.value);
                }
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel cell = new JLabel();
            if (attrName.equals("fillImg") || attrName.equals("strokeImg")
                    || attrName.equals("prefix")||attrName.equals("src")) {
                BufferedImage image = GraphicsUtil.createImage(null, null, String.valueOf(value), Color.BLACK, Color.WHITE, false);
                if (image != null) {
                    cell.setIcon(new ImageIcon(GraphicsUtil.scaleToFit(image, 24)));
                }
            } else if (attrName.equals("visible")) {
                // Only the string false shows the hide label; any other value, null included,
                // shows the display label.
                cell.setText("false".equals(value) ? "隐藏" : "显示");
            } else if (attrName.equals("filter")) {
                cell.setText(String.valueOf(filterNames.get(value)));
            } else if (attrName.equals("text") || attrName.equals("value")) {
                cell.setText(ValueConverter.asText(value));
            } else if (attrName.equals("path")) {
                cell.setIcon(new ImageIcon(GraphicsUtil.renderShape(GraphicsUtil.parsePath(String.valueOf(value)),24)));
            } else {
                // The label must be opaque for the background color parsed from the value to
                // paint; Color.WHITE is passed to parseColor as its fallback.
                cell.setOpaque(true);
                cell.setBackground(ColorUtil.parseColor(String.valueOf(value), Color.WHITE));
            }
            return cell;
        }
    }

    /**
     * Inserts an empty row at the selected index, above the selected row, or at the top when
     * nothing is selected. The selection then moves to row + 1, where the earlier row now sits:
     * with row 2 selected, the new row becomes row 2 and row 3 is selected.
     */
    protected void insertRow() {
       int row = attrTable.getSelectedRow();
       if (row <0)
           row = 0;
       attrTableModel.rows.add(row,new HashMap());
        if (attrTableModel.rows.size()>1)
            attrTable.setRowSelectionInterval(row+1,row+1);
       // The rows list is changed directly with no model event, so updateUI redraws the table.
       attrTable.updateUI();
    }

    /**
     * Removes every selected row, then selects the first remaining row if one exists.
     * getSelectedRows returns indices in ascending order.
     */
    protected void deleteRow() {
        int[] selRows = attrTable.getSelectedRows();
        // Removes from the highest selected index down, so earlier removals do not shift the rows
        // still to go.
        for(int i=selRows.length-1;i>=0;i--) {
            if (attrTableModel.rows.size()>0)
                attrTableModel.rows.remove(selRows[i]);
        }
       if (attrTableModel.rows.size()>0)
            attrTable.setRowSelectionInterval(0,0);
       attrTable.updateUI();
    }

    /**
     * Inserts an empty row below the selected one. With rows present but none selected,
     * getSelectedRow gives -1, so the new row goes in at index 0.
     */
    protected void appendRow() {
        if (attrTableModel.rows.size()==0) {
            attrTableModel.rows.add(new HashMap());
        } else {
          attrTableModel.rows.add(attrTable.getSelectedRow()+1,new HashMap());
        }
        attrTable.updateUI();
    }
}
