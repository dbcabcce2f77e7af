/*
 * Builds and drives the designer's property editor. For each kind of selected element, it lazily
 * assembles a list of FormFields and turns it into a scrolling panel. It fills that panel from the
 * element's attributes and writes each edit back to the element, or to the document itself when
 * nothing is selected. typeIndexOf maps a node to an index shared by typeNames, itemsByType and
 * panelsByType, and ensureTypePanel builds that slot on first use. bindElement loads values while
 * the updating flag blocks write-back. Listeners attached by bindListeners send focus-lost, action
 * and change events to applyProperty, all through the inherited fields list, which the code
 * repoints before each load or listener pass.
 */
package com.app.doc;

import com.hg.jdbc.HgConnection;
import com.sollatec.swing.AlphaPicker;
import com.sollatec.swing.ChartTypes;
import com.sollatec.swing.CollapseCheckBox;
import com.sollatec.swing.ComboItem;
import com.sollatec.swing.DbSession;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.FontFactory;
import com.sollatec.swing.FormField;
import com.sollatec.swing.FormPanel;
import com.sollatec.swing.Icons;
import com.sollatec.swing.InputToolBar;
import com.sollatec.swing.InputToolBar2;
import com.sollatec.swing.QueryDialog;
import com.sollatec.swing.Resource;
import com.sollatec.swing.SearchField;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.RowSetXml;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;
import com.hg.xdoc.XImgFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

import org.dom4j.Element;

/**
 * Serves as the focus, change and action listener of every field it builds, so each event comes
 * back here and is turned into an applyProperty call, keyed by the source component's name.
 */
public class DocPropertyPanel extends FormPanel implements FocusListener, ChangeListener, ActionListener {

    /**
     * Designer window: source of database connections, the current view and its document, the
     * image library, and the owner of every dialog the panel opens.
     */
    DocBuilder frame;
    private JButton guideButton;
    public JToolBar toolBar;
    /**
     * Object whose properties are shown; null stands for the document itself. It may be a view
     * item wrapping a node, which resolveElement unwraps before attributes are read or written.
     */
    public Object currentObject;
    /**
     * Query dialog kept between runs; runQuery rebuilds it only when the connection it would need
     * differs from the one its session holds.
     */
    private QueryDialog dataSource = null;
    /**
     * Captions of the property kinds. An entry's position is the type index shared with
     * itemsByType, panelsByType, typeIndexOf and the k++ chain in ensureTypePanel, and
     * ensureTypePanel writes the caption into that kind's first group header.
     */
    public String[] typeNames = { "段落", "文字", "线", "椭圆", "方框", "图片", "判断",
            "计数循环", "列表循环", "字段循环", "条件循环", "图表", "子文档", "扩展元件", "交叉表",
            "分组表", "分页列表循环", "组合图形", "表格", "单元格", "图形文本", "多边形", "图形",
            "标记语言", "输入项", "条形码", "字典", "分支" };

    /**
     * Field lists per type index, built on demand by ensureTypePanel; a null slot means that kind
     * has not been shown yet.
     */
    public ArrayList[] itemsByType = new ArrayList[typeNames.length];
    /**
     * Panel built from the field list at the same index; bindElement puts it into scrollPane.
     */
    JPanel[] panelsByType = new JPanel[typeNames.length];
    public JPanel mainPanel;

    /**
     * Paragraph prefix choices; entry 0 is the empty string for no prefix, and the brace entries
     * are offered as they stand.
     */
    public static String bulletSymbols[] = { "", "●", "○", "◆", "◇",
            "■", "□", "★", "☆",
            "※", "√", "{1.}", "{1}", "{一}", "{壹}",
            "{a}", "{A}", "{Ⅰ}", "{ⅰ}", "{①}", "{❶}",
            "{㈠}", };

    /**
     * Format choices used by createFormatCombo: a two-element row is a key with a caption, while a
     * one-element row is offered as literal text; addOptions handles both shapes.
     */
    public static String[][] numberFormats = {
            { "n", "数字" }, { "c", "货币" }, { "p", "百分比" },
            { "cn", "中文数字" }, { "cbn", "中文大写数字" }, { "rmb", "大写人民币" },
            { "n:###########0" }, { "n:###########0.00" }, { "n:###########0.00%" }
    };

    public static String[][] dateFormats = {
            { "d:yyyy年MM月dd日" }, { "d:yyyy-MM-dd" },
            { "d:yyyy/MM/dd" }, { "cd", StringUtil.orDefault("", "cd") },
            { "d:yyyy年MM月dd日 HH时mm分ss秒" }, { "d:yyyy年MM月dd日 HH时mm分" },
            { "d:yyyy年MM月dd日 HH时" }, { "d:hh时mm分ss秒" },
            { "d:yyyy-MM-dd HH:mm:ss" }, { "d:yyyy/MM/dd HH:mm:ss" }
    };
    /**
     * Text formats in the same one- or two-element row shape as numberFormats, added after them by
     * createFormatCombo.
     */
    public static String[][] textCaseFormats = {
            { "u", "大写字母" }, { "l", "小写字母" }, { "t", "修剪空格" },
            { "繁", "繁体" }, { "简", "简体" }, { "map:1=是;2=否;其它" },
            { "map:1=男;2=女;" }
    };

    /**
     * Key and caption pairs of effect kinds, in the same row shape as the format tables.
     */
    public static final String[][] effectTypes = {
            { "none", "无" }, { "random", "随机" }, { "left", "从左展开" },
            { "right", "从右展开" }, { "top", "从上展开" }, { "bottom", "从下展开" },
            { "box", "盒子展开" }, { "shutterx", "横向百叶窗" }, { "shuttery", "纵向百叶窗" },
            { "convolute1", "轮辐1" }, { "convolute2", "轮辐2" }, { "convolute3", "轮辐3" },
            { "convolute4", "轮辐4" }, { "convolute8", "轮辐8" }, { "moveLeft", "从左进入" },
            { "moveRight", "从右进入" }, { "moveTop", "从上进入" }, { "moveBottom", "从下进入" },
            { "moveLeftTop", "从左上进入" }, { "moveRightTop", "从右上进入" }, { "moveLeftBottom", "从左下进入" },
            { "moveRightBottom", "从右下进入" }, { "rotate", "旋转" },
    };

    private EditableComboBox xnameCombo = new EditableComboBox();
    /**
     * Extension element chooser. Item i corresponds to entry i of HeaderElement.getConfigs(), an
     * index match that createElementEditor and getPropertyRows rely on.
     */
    private EditableComboBox elementCombo;
    /**
     * Parameter form of the sub-document panel; assigned in buildDocProps, so it exists only once
     * type 12 has been built.
     */
    private ParamFormPanel paramPanel;
    /**
     * Holder whose content bindElement swaps for the selected extension element's parameter panel.
     */
    private AttributesEditor attsPanel;
    /**
     * Document property panel built once by getDocPropertiesPanel; null until nothing has been
     * selected for the first time.
     */
    private JPanel barcodePanel = null;
    /**
     * Field list of the document panel, kept so getDocPropertiesPanel can point fields back at it
     * on every call.
     */
    private ArrayList propertyList;
    /**
     * Font combos of the several panels, kept so refreshCombos can refill them; each stays null
     * until its panel is built.
     */
    private EditableComboBox textFontCombo;
    private EditableComboBox fontNameCombo;
    private EditableComboBox chartFontCombo;
    private EditableComboBox tableFontCombo;
    private EditableComboBox paragraphFontCombo;
    private EditableComboBox barcodeFontCombo;
    /**
     * True while bindElement loads values into fields. applyProperty returns at once meanwhile, so
     * listeners fired by those setValue calls do not write the loaded values back.
     */
    private boolean updating = false;
    /**
     * Parameter panels of extension elements keyed by ElementDef name, so each is built, and has
     * its listeners bound, only once.
     */
    private Map panelCache = new HashMap<>();
    /**
     * Preferred height of the most recently built type 12 or 13 panel before its variable part is
     * added; bindElement adds the parameter panel height to it.
     */
    private int contentHeight = 0;
    /**
     * Field value when it gained focus, updated after each action event.
     */
    protected String lastValue = "";
    /**
     * Name of the text field that has focus and may hold an unapplied edit; bindElement commits it
     * before switching to another object.
     */
    private String focusedName = null;
    private JScrollPane scrollPane = new JScrollPane();
    /**
     * Type index of the object shown; applyProperty, findField and the data-source handling branch
     * on it.
     */
    int typeIndex = 0;

    public DocPropertyPanel(DocBuilder frame1) {
        frame = frame1;
        initLayout();
    }

    /**
     * The guide button only re-runs bindElement on the current object; bindElement's finally block
     * shows the whole tool bar exactly when this button is visible.
     */
    protected void initToolBar() {
        toolBar = new JToolBar("属性");
        toolBar.setRollover(true);
        guideButton = new JButton("布局向导", Resource.getIcon("guide"));
        guideButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bindElement(currentObject);
            }
        });
        guideButton.setToolTipText("布局向导");
        toolBar.add(guideButton);
    }

    /**
     * Opens the query builder on the "sql" field. If confirmed, it writes the new SQL into the
     * field and applies it. Throws HgException when the fallback connection cannot be opened.
     */
    protected void runQuery() throws HgException {
        String id = getValue("conn");
        // A non-empty "conn" names a connection the frame supplies; an empty one falls back to an
        // HgConnection session.
        if (id.length() > 0) {
            Connection conn = frame.getConnection(id);
            // The dialog is reused only while its session already holds this same connection, so a
            // changed "conn" value gets a fresh session and dialog.
            if (dataSource == null || !conn.equals(dataSource.session.getConnection())) {
                DbSession session = new QueryRunner(conn);
                dataSource = new QueryDialog(session);
            }
        } else {
            try {
                // Any earlier dialog on a named connection is replaced, since only a session on an
                // HgConnection fits the empty "conn" case.
                if (dataSource == null
                        || !(dataSource.session.getConnection() instanceof HgConnection)) {
                    HgConnection conn = new HgConnection(QueryConfig.newSessionFor(null));
                    DbSession session = new QueryRunner(conn);
                    dataSource = new QueryDialog(session);
                }
            } catch (SQLException ex) {
                throw new HgException(ex);
            }
        }

        // Passes the designer's data document, if loaded, so the dialog can work against it;
        // otherwise the root is cleared so a previous document is not kept.
        if (frame.dataPanel.document.document != null) {
            dataSource.setRootElement(frame.dataPanel.document.document.getRootElement());
        } else {
            dataSource.setRootElement((Element) null);
        }
        dataSource.setSql(getValue("sql"));
        dataSource.setVisible(true);
        // Both the field and the element get the SQL: setValue alone would only change what is
        // displayed.
        if (dataSource.confirmed) {
            setValue("sql", dataSource.getSql());
            applyProperty("sql", dataSource.getSql());
        }
    }

    /**
     * Replaces the last type slot's list with the extension element fields and builds a new panel
     * from it; fields must point at the list before createPanel runs.
     */
    public void showLastPanel() {
        itemsByType[itemsByType.length - 1] = buildXElementProps();
        fields = itemsByType[itemsByType.length - 1];
        panelsByType[itemsByType.length - 1] = createPanel();
    }

    /**
     * Builds the outer panel: tool bar on top, scroll pane in the centre, whose view bindElement
     * swaps per object.
     */
    public void initLayout() {
        mainPanel = new JPanel() {
            // Keeps the frame's property window the same size as this panel and re-lays its
            // content. The size comparison skips the work when the bounds change only in position.
            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);
                WXWindow prop = frame.propertyPane;
                if (prop != null
                        && (prop.getWidth() != width || prop.getHeight() != height)) {
                    prop.setSize(width, height);
                    prop.formatContentLayout();
                }
            }
        };
        mainPanel.setLayout(new BorderLayout());
        initToolBar();
        mainPanel.add(toolBar, BorderLayout.NORTH);
        scrollPane.setBorder(null);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * 添加通用的名称属性
     */
    private ArrayList addNameProperty(ArrayList items) {
        // Puts a collapsible group header and a "name" field in front of items. The header lists
        // "name" plus the leading fields up to the first existing group header. Example: [xname,
        // header, $xatts$] gives names [name, xname, null, null], since the loop stops at the
        // header.
        ArrayList items2 = new ArrayList();
        String names[];
        if (items != null) {
            // Sized for every item even though the loop may stop early; slots past the break are
            // left null.
            names = new String[1 + items.size()];
            for (int i = 0; i < items.size(); i++) {
                if (((FormField) items.get(i)).component instanceof CollapseCheckBox) {
                    break;
                }
                names[i + 1] = ((FormField) items.get(i)).name;
            }
        } else {
            names = new String[1];
        }
        // Slot 0 is "name", so the header's list always starts with the name field that follows
        // it.
        names[0] = "name";
        // Header caption is empty here; ensureTypePanel later sets it to the kind's typeNames
        // entry, so every type list must start with this header.
        items2.add(createGroupHeader("", names));
        items2.add(new FormField("name", "名称", new SearchField()));
        if (items != null) {
            items2.addAll(items);
        }
        return items2;
    }

    /**
     * Editable, so a prefix not in bulletSymbols can be typed in.
     */
    public static EditableComboBox createBulletCombo() {
        EditableComboBox combo = new EditableComboBox();
        combo.setEditable(true);
        for (int i = 0; i < bulletSymbols.length; i++) {
            combo.addItem(bulletSymbols[i]);
        }
        return combo;
    }

    /**
     * Paragraph fields (type 0). Unlike most kinds, they are wrapped by addNameProperty alone, so
     * a paragraph gets no position, stroke, fill, filter or misc groups.
     */
    private ArrayList buildParagraphProps() {
        ArrayList props = new ArrayList();

        EditableComboBox heading = new EditableComboBox();
        heading.addItem(new ComboItem("0", "正文"));
        // Keys "1" to "6" for heading levels, after "0" for body text.
        for (int i = 1; i < 7; i++) {
            heading.addItem(new ComboItem(String.valueOf(i), "标题" + i));
        }
        heading.setPreferredSize(new Dimension(50, 26));

        EditableComboBox align = new EditableComboBox();
        align.addItem(new ComboItem("left", "左对齐"));
        align.addItem(new ComboItem("center", "居中"));
        align.addItem(new ComboItem("right", "右对齐"));

        EditableComboBox prefix = createBulletCombo();
        // If the prefix value becomes "图标", it is replaced by "img:" plus the image chosen in the
        // frame's library. With no image chosen the value becomes "", so the literal "图标" never
        // stays in the field.
        prefix.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditableComboBox combo = (EditableComboBox) e.getSource();
                if (combo.getSelectedItem().equals("图标")) {
                    String img = frame.getImageLib().getSelectedFile();
                    if (img != null)
                        img = "img:" + img;
                    else
                        img = "";
                    combo.setSelectedItem(img);
                }
            }
        });

        AlphaPicker bgColor = new AlphaPicker(null, "cparab");

        props.add(new FormField("heading", "标题", heading));
        props.add(new FormField("align", "排列", align));
        props.add(new FormField("lineSpacing", "行间距",
                EditableComboBox.create(new String[] { "0", "1", "2", "3",
                        "4", "5", "6", "8", "9", "10", "11", "12", "14",
                        "16", "18", "20", "22", "24", "26", "28", "36",
                        "48", "72", "96" }, "0")));
        props.add(new FormField("indent", "缩进", EditableComboBox.create(
                new String[] { "0", "10", "20", "30", "40", "50",
                        "100" }, "0")));
        props.add(new FormField("prefix", "前缀", prefix));

        // Same "backColor" name as in the font panel, but a separate list, so the two never meet
        // in one fields list.
        props.add(new FormField("backColor", "背景色", bgColor));
        props.add(new FormField("breakPage", "换页", createCheckBox()));
        return addNameProperty(props);
    }

    /**
     * Blank entry first, then number, date and text formats in that order; editable so any pattern
     * can be typed.
     */
    public static EditableComboBox createFormatCombo() {
        EditableComboBox format = new EditableComboBox();
        format.setEditable(true);
        format.addItem("");
        addOptions(format, numberFormats);
        addOptions(format, dateFormats);
        addOptions(format, textCaseFormats);
        return format;
    }

    /**
     * Example: {"c", "货币"} becomes a ComboItem keyed c and captioned 货币, while {"n:###########0"}
     * is added as that very string.
     */
    private static void addOptions(EditableComboBox format, String[][] numberFormats) {
        for (int i = 0; i < numberFormats.length; i++) {
            if (numberFormats[i].length > 1) {
                format.addItem(new ComboItem(numberFormats[i][0], numberFormats[i][1]));
            } else {
                format.addItem(numberFormats[i][0]);
            }
        }
    }

    /**
     * Text-run fields (type 1). Like paragraphs, they are wrapped only by addNameProperty, so no
     * geometry groups follow.
     */
    private ArrayList buildFontProps() {
        ArrayList props = new ArrayList();

        // Kept in a field so refreshCombos can reload the family names later; starts on the blank
        // entry.
        fontNameCombo = new EditableComboBox();
        fontNameCombo.setEditable(true);
        fillFontItems(fontNameCombo);
        fontNameCombo.setSelectedItem("");
        props.add(new FormField("fontName", "字体名", fontNameCombo));
        props.add(new FormField("fontSize", "字体大小", FileDialogs.createFontSizeBox()));
        props.add(new FormField("fontColor", "字体色", new AlphaPicker(Color.BLACK,
                "cfont")));
        props.add(new FormField("backColor", "背景色", new AlphaPicker(Color.WHITE,
                "cfontb")));
        props.add(new FormField("fontStyle", "字体样式", new FontStyleButton(this)));
        props.add(new FormField("toolTip", "工具提示", new SearchField()));
        props.add(new FormField("href", "超链接", new HyperlinkEditor(frame)));
        props.add(new FormField("format", "格式", createFormatCombo()));
        return addNameProperty(props);
    }

    /**
     * Empty-labelled filler appended at the end of each list; its weight of 100 takes up spare
     * height. getPropertyRows skips it because the label is empty.
     */
    private FormField createSpacerProperty() {
        FormField spacer = new FormField("", "", new JLabel());
        spacer.weight = 100;
        return spacer;
    }

    /**
     * Wraps a kind's own fields with the name header and the common box groups, using the non-line
     * geometry (left/top/width/height).
     */
    private ArrayList buildWithoutGroup(ArrayList list) {
        return buildPositionProps(list, "");
    }

    public static EditableComboBox createSizeTypeCombo() {
        EditableComboBox sizeType = new EditableComboBox();
        sizeType.addItem(new ComboItem("normal", "固定大小"));
        sizeType.addItem(new ComboItem("autosize", "自动大小"));
        sizeType.addItem(new ComboItem("autowidth", "自动宽度"));
        sizeType.addItem(new ComboItem("autoheight", "自动高度"));
        sizeType.addItem(new ComboItem("autofont", "自动字体"));
        sizeType.addItem(new ComboItem("autotip", "自动提示"));
        return sizeType;
    }

    /**
     * Appends the common groups to paras: position, stroke, fill, filter and misc. For type "line"
     * the position fields are start and end points; for all others they are left, top, width and
     * height.
     */
    private ArrayList buildPositionProps(ArrayList paras, String type) {
        ArrayList props = addNameProperty(paras);

        // Inputs bring their own toolTip and visible fields; this flag keeps those names from
        // being added a second time further down.
        boolean hasToolTip = false;
        for (int i = 0; i < props.size(); i++) {
            if (((FormField) props.get(i)).name.equals("toolTip")) {
                hasToolTip = true;
                break;
            }
        }
        // Lists every geometry name of both variants, so the header covers whichever set the type
        // branch below adds.
        props.add(createGroupHeader("位置", new String[] { "startX", "startY",
                "endX", "endY", "top", "left",
                "width", "height", "padding", "margin",
                "layoutFlow", "rotate", "srotate",
                "distort", "sizeType", "align", "zPosition",
                "dock" }));
        EditableComboBox align = new EditableComboBox();
        align.addItem(new ComboItem("top", "顶部"));
        align.addItem(new ComboItem("center", "中间"));
        align.addItem(new ComboItem("bottom", "底部"));

        // The default 60 by 20 gives a new element a visible size; for a line that is the vector
        // from (0,0) to (60,20).
        if (type.equals("line")) {
            props.add(new FormField("startX", "开始点X", new SearchField("0")));
            props.add(new FormField("startY", "开始点Y", new SearchField("0")));
            props.add(new FormField("endX", "结束点X", new SearchField("60")));
            props.add(new FormField("endY", "结束点Y", new SearchField("20")));
        } else {
            props.add(new FormField("left", "左边", new SearchField("0")));
            props.add(new FormField("top", "上边", new SearchField("0")));
            props.add(new FormField("width", "宽度", new SearchField("60")));
            props.add(new FormField("height", "高度", new SearchField("20")));
        }

        props.add(new FormField("padding", "内边距",
                EditableComboBox.create(new String[] { "0", "4", "8", "10", "20",
                        "40" }, "4")));
        props.add(new FormField("margin", "外边距",
                EditableComboBox.create(new String[] { "0", "4", "8", "10", "20",
                        "40" }, "0")));
        EditableComboBox zPosition = new EditableComboBox();
        zPosition.addItem(new ComboItem("top", "文字上方"));
        zPosition.addItem(new ComboItem("embed", "文字中"));
        zPosition.addItem(new ComboItem("bottom", "文字下方"));
        zPosition.setSelectedIndex(0); // 默认在文字上方

        props.add(new FormField("zPosition", "相对文字", zPosition));

        EditableComboBox flow = new EditableComboBox();
        flow.addItem(new ComboItem("h", "横排"));
        flow.addItem(new ComboItem("v", "竖排"));
        flow.setSelectedIndex(0);
        props.add(new FormField("layoutFlow", "排版方向", flow));

        EditableComboBox rotate = new EditableComboBox();
        rotate.setEditable(true);
        props.add(new FormField("rotate", "旋转", EditableComboBox.create(new String[] {
                "0", "90", "180", "270", "45", "-45" }, "0")));
        props.add(new FormField("srotate", "图形旋转", EditableComboBox.create(new String[] {
                "0", "90", "180", "270", "45", "-45" }, "0")));
        props.add(new FormField("distort", "变形", new DistortEditor(frame)));
        props.add(new FormField("sizeType", "尺寸类型", createSizeTypeCombo()));

        props.add(new FormField("align", "垂直对齐", align));

        // The dock choice starts blank, meaning no docking, before the edge and corner keys.
        EditableComboBox combo = new EditableComboBox();
        combo.addItem("");
        combo.addItem(new ComboItem("left", "左"));
        combo.addItem(new ComboItem("right", "右"));
        combo.addItem(new ComboItem("top", "上"));
        combo.addItem(new ComboItem("bottom", "下"));
        combo.addItem(new ComboItem("center", "居中"));
        combo.addItem(new ComboItem("lefttop", "左上"));
        combo.addItem(new ComboItem("leftbottom", "左下"));
        combo.addItem(new ComboItem("righttop", "右上"));
        combo.addItem(new ComboItem("rightbottom", "右下"));
        combo.addItem(new ComboItem("leftcenter", "左中"));
        combo.addItem(new ComboItem("topcenter", "上中"));
        combo.addItem(new ComboItem("rightcenter", "右中"));
        combo.addItem(new ComboItem("bottomcenter", "下中"));

        combo.setSelectedIndex(0);
        props.add(new FormField("dock", "停靠", combo));

        // Stroke group. strokeStyle is editable, so dash patterns such as "5,2" can be typed as
        // well as picked.
        props.add(createGroupHeader("边线", new String[] { "strokeStyle", "strokeWidth",
                "strokeImg", "strokeColor", "arc", "line", "layoutLine" }));
        EditableComboBox strokeStyle = new EditableComboBox();
        strokeStyle.setEditable(true);
        strokeStyle.addItem("0");
        strokeStyle.addItem("1");
        strokeStyle.addItem("2");
        strokeStyle.addItem("5");
        strokeStyle.addItem("5,2");
        strokeStyle.addItem("10");
        strokeStyle.addItem("10,2");
        strokeStyle.addItem("@XDOC");
        strokeStyle.addItem("#XDOC");
        strokeStyle.addItem("$XDOC");
        props.add(new FormField("strokeStyle", "线型", strokeStyle));

        EditableComboBox strokeWidth = new EditableComboBox();
        strokeWidth.setEditable(true);
        strokeWidth.addItem("0");
        strokeWidth.addItem("0.5");
        strokeWidth.addItem("0.8");
        strokeWidth.addItem("1");
        strokeWidth.addItem("2");
        strokeWidth.addItem("5");
        strokeWidth.addItem("10");
        strokeWidth.addItem("20");
        strokeWidth.addItem("40");
        props.add(new FormField("strokeWidth", "线宽度", strokeWidth));
        props.add(new FormField("strokeImg", "线图片", new PathField(frame)));

        props.add(new FormField("strokeColor", "线颜色", new AlphaPicker(Color.BLACK,
                "cline")));

        EditableComboBox arc = new EditableComboBox();
        arc.setEditable(true);
        arc.addItem("0");
        arc.addItem("5");
        arc.addItem("10");
        arc.addItem("15");
        arc.addItem("20");
        arc.addItem("30");
        arc.addItem("40");
        props.add(new FormField("arc", "角弧长", arc));

        props.add(new FormField("line", "边框线", new IfPopup()));
        props.add(new FormField("layoutLine", "排版线", createCheckBox()));

        // Fill group: a colour or image, plus a second colour and a gradient type for gradual
        // fills.
        props.add(createGroupHeader("填充", new String[] { "fillColor", "fillImg",
                "fillColor2", "gradual" }));

        props.add(new FormField("fillColor", "填充色", new AlphaPicker(Color.WHITE,
                "cfill")));
        props.add(new FormField("fillImg", "填充图片", new PathField(frame)));
        props.add(new FormField("gradual", "渐变类型", new IconChooserButton()));
        props.add(new FormField("fillColor2", "渐变填充", new AlphaPicker(Color.WHITE,
                "cfill2")));

        addFilterProps(props);

        // Without inherited toolTip and visible fields, the misc group lists both and adds them;
        // otherwise it covers only href and column.
        if (!hasToolTip) {
            props.add(createGroupHeader("其它", new String[] { "href", "toolTip",
                    "visible", "column" }));
            props.add(new FormField("toolTip", "工具提示", new SearchField()));
        } else {
            props.add(createGroupHeader("其它", new String[] { "href", "column" }));
        }
        props.add(new FormField("href", "超链接", new HyperlinkEditor(frame)));

        props.add(new FormField("column", "分栏", EditableComboBox.create(new String[] {
                "1", "2", "3", "4", "5" }, "1")));

        // Page conditions such as "pageno=1" are offered as values; editable, so other expressions
        // can be typed.
        if (!hasToolTip) {
            EditableComboBox visible = new EditableComboBox();
            visible.setEditable(true);
            visible.addItem(new ComboItem("true", "是"));
            visible.addItem(new ComboItem("false", "否"));
            visible.addItem(new ComboItem("mod(pageno,2)=1", "奇数页"));
            visible.addItem(new ComboItem("mod(pageno,2)=0", "偶数页"));
            visible.addItem(new ComboItem("pageno=1", "首页"));
            visible.addItem(new ComboItem("pageno=pagecount", "尾页"));
            visible.addItem(new ComboItem("pageno>1", "从第2页开始"));
            visible.setSelectedIndex(0);
            props.add(new FormField("visible", "可见", visible));
        }
        return props;
    }

    /**
     * Image fields (type 5); draw modes combine ImageNode constants with a side suffix for the
     * one-sided fits.
     */
    private ArrayList buildImageProps() {
        ArrayList props = new ArrayList();
        EditableComboBox drawType = new EditableComboBox();
        drawType.addItem(new ComboItem(ImageNode.ZOOM_MODE, "拉伸"));
        drawType.addItem(new ComboItem(ImageNode.ADJUST_MODE, "居中适应"));
        drawType.addItem(new ComboItem(ImageNode.ADJUST_MODE + "left", "左适应"));
        drawType.addItem(new ComboItem(ImageNode.ADJUST_MODE + "right", "右适应"));
        drawType.addItem(new ComboItem(ImageNode.ADJUST_MODE + "top", "上适应"));
        drawType.addItem(new ComboItem(ImageNode.ADJUST_MODE + "bottom", "下适应"));
        drawType.addItem(new ComboItem(ImageNode.REPEAT_MODE, "重复(平铺)"));
        drawType.addItem(new ComboItem(ImageNode.CENTER_MODE, "居中"));
        drawType.addItem(new ComboItem(ImageNode.FACT_MODE, "实际"));
        drawType.addItem(new ComboItem(ImageNode.NINE_GRID_MODE, "9格(边框)"));

        props.add(new FormField("drawType", "绘图类型", drawType));

        props.add(new FormField("src", "路径/url", new PathField(frame)));

        props.add(new FormField("shape", "图形", new PathToolBar(frame)));

        return buildWithoutGroup(props);
    }

    /**
     * Built-in filters keyed by name, followed by any extra XImgFilter entries from ImageFilters2,
     * which is skipped while that list is null.
     */
    public static EditableComboBox createFilterCombo() {
        EditableComboBox filter = new EditableComboBox();
        filter.addItem(new ComboItem("", ""));
        filter.addItem(new ComboItem("transparent", "半透明"));
        filter.addItem(new ComboItem("gradual", "渐变"));
        filter.addItem(new ComboItem("gray", "灰度"));
        filter.addItem(new ComboItem("bin", "二值化"));
        filter.addItem(new ComboItem("quantize", "多值化"));
        filter.addItem(new ComboItem("contrast", "对比度"));
        filter.addItem(new ComboItem("invert", "底片"));
        filter.addItem(new ComboItem("replace", "替换"));
        filter.addItem(new ComboItem("fliph", "水平反转"));
        filter.addItem(new ComboItem("flipv", "垂直反转"));
        filter.addItem(new ComboItem("rotate", "旋转"));
        filter.addItem(new ComboItem("shear", "平移"));
        filter.addItem(new ComboItem("perspective", "透视图"));
        filter.addItem(new ComboItem("mirror", "镜子"));
        filter.addItem(new ComboItem("twirl", "扭曲"));

        filter.addItem(new ComboItem("circle", "半圆环"));
        filter.addItem(new ComboItem("kaleidoscope", "万花筒"));
        filter.addItem(new ComboItem("glow", "发光"));
        filter.addItem(new ComboItem("3d", "3D"));
        filter.addItem(new ComboItem("light", "光照"));
        filter.addItem(new ComboItem("glint", "闪烁"));
        filter.addItem(new ComboItem("shadow", "阴影"));
        filter.addItem(new ComboItem("blur", "模糊"));
        filter.addItem(new ComboItem("sharpen", "锐化"));
        filter.addItem(new ComboItem("edge", "边缘"));
        filter.addItem(new ComboItem("emboss", "浮雕"));
        filter.addItem(new ComboItem("feedback", "反馈环"));
        filter.addItem(new ComboItem("chrome", "铬金属"));
        filter.addItem(new ComboItem("weave", "编织网"));

        filter.addItem(new ComboItem("crystallize", "彩色玻璃"));
        filter.addItem(new ComboItem("oil", "油画"));
        filter.addItem(new ComboItem("dissolve", "溶解"));
        if (ImageFilters2.filters != null) {
            for (int i = 0; i < ImageFilters2.filters.size(); i++) {
                XImgFilter f = (XImgFilter) ImageFilters2.filters
                        .get(i);
                filter.addItem(new ComboItem(f.getName(), f
                        .getDescription()));
            }
        }
        return filter;
    }

    /**
     * The parameter button opens FilterDialog, preset with the current filter and filterParam
     * values read from the fields at click time.
     */
    private void addFilterProps(ArrayList props) {
        props.add(createGroupHeader("滤镜", new String[] { "filter", "filterParam" }));
        EditableComboBox filter = createFilterCombo();
        props.add(new FormField("filter", "滤镜", filter));
        InputToolBar2 filterParam = new InputToolBar2("") {
            protected void onReset() {
                FilterDialog dialog = new FilterDialog(frame);
                dialog.selectFilter(DocPropertyPanel.this.getValue("filter"),
                        DocPropertyPanel.this.getValue("filterParam"));
                dialog.setVisible(true);
            }
        };
        filterParam.setIcon2(Resource.getIcon("param"));
        props.add(new FormField("filterParam", "滤镜参数", filterParam));
    }

    /**
     * Extension element fields (type 13). Besides building the list, it rebinds elementCombo and
     * attsPanel, which bindElement and createElementEditor use afterwards.
     */
    private ArrayList buildXElementProps() {
        xnameCombo.setEditable(true);
        ArrayList props = new ArrayList();
        elementCombo = new EditableComboBox();
        // If HeaderElement.getConfigs() fails, the combo keeps whatever was added before the
        // failure, possibly nothing.
        try {
            ArrayList defs = HeaderElement.getConfigs();
            for (int i = 0; i < defs.size(); i++) {
                ElementDef def = (ElementDef) defs.get(i);
                elementCombo.addItem(new ComboItem(def.name, def.caption));
            }
        } catch (HgException ex) {
        }
        props.add(new FormField("xname", "元件名", elementCombo));
        props.add(createGroupHeader("扩展属性", new String[] { "$xatts$" }));
        attsPanel = new AttributesEditor();
        props.add(new FormField("$xatts$", "", attsPanel));
        elementCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        // Selects the first definition so createElementEditor has a selection even before any
        // element is bound.
        if (elementCombo.getItemCount() > 0) {
            elementCombo.setSelectedIndex(0);
        }
        return buildWithoutGroup(props);
    }

    /**
     * Sub-document fields (type 12). Besides its own fields it assigns paramPanel, whose form
     * bindElement rebuilds from the linked document's defaults.
     */
    private ArrayList buildDocProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("src", "路径/url", new AttachmentEditor(this)));

        EditableComboBox format = new EditableComboBox();
        format.setEditable(true);
        format.addItem("");
        // Blank first so no explicit format can be chosen; editable for formats not in the list.
        String[] formats = ElementFactory.getReadFormats();
        for (int i = 0; i < formats.length; i++) {
            format.addItem(formats[i]);
        }
        props.add(new FormField("format", "格式", format));

        EditableComboBox tarType = new EditableComboBox();
        tarType.addItem(new ComboItem("rect", "方框"));
        tarType.addItem(new ComboItem("content", "内容"));
        tarType.addItem(new ComboItem("gshape", "组合图形"));
        tarType.addItem(new ComboItem("text", "文本"));
        props.add(new FormField("tarType", "目标类型", tarType));

        EditableComboBox run = new EditableComboBox();
        run.addItem(new ComboItem("true", "是"));
        run.addItem(new ComboItem("false", "否"));
        run.addItem(new ComboItem("__template", "模板"));
        run.addItem(new ComboItem("__back", "背景"));
        run.addItem(new ComboItem("__front", "前景"));
        run.addItem(new ComboItem("__param", "参数"));
        props.add(new FormField("run", "运行", run));
        // 参数
        props.add(createGroupHeader("参数", new String[] { "param" }));
        // Label is empty, so the form spans the row and getPropertyRows leaves it out.
        paramPanel = new ParamFormPanel(frame);
        props.add(new FormField("param", "", paramPanel));

        // 段落字体
        props.add(createGroupHeader("段落字体", new String[] { "fontName", "fontSize",
                "lineSpacing", "indent" }));
        paragraphFontCombo = new EditableComboBox();
        paragraphFontCombo.setEditable(true);
        fillFontItems(paragraphFontCombo);
        paragraphFontCombo.setSelectedItem("");
        // A preferred width of 0 keeps long font names from widening the panel; only the height is
        // kept.
        paragraphFontCombo.setPreferredSize(new Dimension(0, paragraphFontCombo
                .getPreferredSize().height));
        props.add(new FormField("fontName", "字体名", paragraphFontCombo));
        props.add(new FormField("fontSize", "字体大小", FileDialogs.createFontSizeBox()));
        props.add(new FormField("lineSpacing", "行间距",
                EditableComboBox.create(new String[] { "0", "1", "2", "3",
                        "4", "5", "6", "8", "9", "10", "11", "12", "14",
                        "16", "18", "20", "22", "24", "26", "28", "36",
                        "48", "72", "96" }, "0")));
        props.add(new FormField("indent", "缩进", EditableComboBox.create(
                new String[] { "0", "10", "20", "30", "40", "50",
                        "100" }, "0")));
        return buildWithoutGroup(props);
    }

    /**
     * Markup-text fields (type 23): target type, language (fixed names followed by those in
     * Syntax.LANGUAGES), markup text and paragraph font settings.
     */
    private ArrayList buildTextFieldProps() {
        ArrayList props = new ArrayList();

        EditableComboBox tarType = new EditableComboBox();
        tarType.addItem(new ComboItem("rect", "方框"));
        tarType.addItem(new ComboItem("content", "内容"));
        tarType.addItem(new ComboItem("gshape", "组合图形"));
        tarType.addItem(new ComboItem("text", "文本"));
        props.add(new FormField("tarType", "目标类型", tarType));

        EditableComboBox language = new EditableComboBox();
        language.setEditable(true);
        language.addItem("xdoc");
        language.addItem("html");
        language.addItem("txt");
        language.addItem("csv");
        for (int i = 0; i < Syntax.LANGUAGES.length; i++) {
            language.addItem(Syntax.LANGUAGES[i][0]);
        }
        props.add(new FormField("language", "语言", language));

        TextEditor valueMark = new TextEditor(frame);
        props.add(new FormField("text", "标记文本", valueMark));

        tableFontCombo = new EditableComboBox();
        tableFontCombo.setEditable(true);
        fillFontItems(tableFontCombo);
        tableFontCombo.setSelectedItem("");
        tableFontCombo.setPreferredSize(new Dimension(0, tableFontCombo
                .getPreferredSize().height));

        props.add(new FormField("fontName", "字体名", tableFontCombo));
        props.add(new FormField("fontSize", "字体大小", FileDialogs.createFontSizeBox()));
        props.add(new FormField("lineSpacing", "行间距",
                EditableComboBox.create(new String[] { "0", "1", "2", "3",
                        "4", "5", "6", "8", "9", "10", "11", "12", "14",
                        "16", "18", "20", "22", "24", "26", "28", "36",
                        "48", "72", "96" }, "0")));
        props.add(new FormField("indent", "缩进", EditableComboBox.create(
                new String[] { "0", "10", "20", "30", "40", "50",
                        "100" }, "0")));
        return buildWithoutGroup(props);
    }

    /**
     * Builds the document panel once from ElementFactory.attributeNames and labels, choosing an
     * editor by attribute name, and caches it in barcodePanel. The names and labels arrays are
     * read at the same index.
     */
    private JPanel getDocPropertiesPanel() {
        if (barcodePanel == null) {
            propertyList = new ArrayList();
            // The "文档" header lists all attribute names but the last two. Example: with 10 names,
            // the first 8 are collapsed with it.
            String[] names = new String[ElementFactory.attributeNames.length - 2];
            System.arraycopy(ElementFactory.attributeNames, 0, names, 0,
                    names.length);
            propertyList.add(createGroupHeader("文档", names));
            for (int i = 0; i < ElementFactory.attributeNames.length; i++) {
                if (ElementFactory.attributeNames[i].equals("description")) {
                    propertyList.add(new FormField(ElementFactory.attributeNames[i],
                            ElementFactory.labels[i], new TextEditor(frame)));
                } else if (ElementFactory.attributeNames[i].equals("runTip")) {
                    EditableComboBox runTip = new EditableComboBox();
                    runTip.addItem(new ComboItem("param", "参数"));
                    runTip.addItem(new ComboItem("dynamic", "动态"));
                    runTip.addItem(new ComboItem("static", "静态"));
                    runTip.addItem(new ComboItem("form", "表单"));
                    runTip.addItem(new ComboItem("mail", "邮件"));
                    propertyList.add(new FormField(ElementFactory.attributeNames[i],
                            ElementFactory.labels[i], runTip));
                } else if (ElementFactory.attributeNames[i].equals("view")) {
                    EditableComboBox viewMode = new EditableComboBox();
                    viewMode.addItem(new ComboItem("text", "文字"));
                    viewMode.addItem(new ComboItem("table", "表格"));
                    viewMode.addItem(new ComboItem("slide", "幻灯片"));
                    viewMode.addItem(new ComboItem("web", "网页"));
                    propertyList.add(new FormField(ElementFactory.attributeNames[i],
                            ElementFactory.labels[i], viewMode));
                } else if (ElementFactory.attributeNames[i].equals("action")) {
                    // The "数据" header is put before the "action" field so that it and "data" start
                    // a new group.
                    propertyList.add(createGroupHeader("数据", new String[] { "action", "data" }));
                    propertyList.add(new FormField(ElementFactory.attributeNames[i],
                            ElementFactory.labels[i], new FormSubmitAction(frame)));
                } else if (ElementFactory.attributeNames[i].equals("data")) {
                    EditableComboBox data = new EditableComboBox();
                    data.setEditable(true);
                    data.addItem("");
                    data.addItem(new ComboItem("xdoc?_func=downxdata&_id={%$m.id%}",
                            "XDocServer"));
                    propertyList.add(new FormField(ElementFactory.attributeNames[i],
                            ElementFactory.labels[i], data));
                } else if (ElementFactory.attributeNames[i].equals("printBack")) {
                    propertyList.add(new FormField(ElementFactory.attributeNames[i],
                            ElementFactory.labels[i], createCheckBox()));
                } else if (ElementFactory.attributeNames[i].equals("version")) {
                    propertyList.add(new FormField(ElementFactory.attributeNames[i],
                            ElementFactory.labels[i],
                            EditableComboBox.create(new String[] { "1", "2", "3", "4", "5", "6", "7",
                                    "8", "9", "10" }, "")));
                } else {
                    propertyList.add(new FormField(ElementFactory.attributeNames[i],
                            ElementFactory.labels[i], new SearchField()));
                }
            }
            propertyList.add(createGroupHeader("排版", new String[] { "sizeType", "layoutFlow",
                    "column", "excursion", "styleLib" }));
            propertyList.add(new FormField("sizeType", "尺寸类型", createSizeTypeCombo()));
            EditableComboBox flow = new EditableComboBox();
            flow.addItem(new ComboItem("h", "横排"));
            flow.addItem(new ComboItem("v", "竖排"));
            flow.setSelectedIndex(0);
            propertyList.add(new FormField("layoutFlow", "排版方向", flow));
            propertyList.add(new FormField("column", "分栏",
                    EditableComboBox.create(new String[] { "1", "2", "3", "4",
                            "5" }, "1")));

            propertyList.add(new FormField("excursion", "奇偶偏移",
                    EditableComboBox.create(new String[] { "0", "10", "20", "30",
                            "40", "50", "100" }, "0")));
            propertyList.add(createGroupHeader("缩略图", new String[] { "thumb" }));
            propertyList.add(new FormField("thumb", "", new ThumbnailPanel(frame)));
            // Spacer last, as in ensureTypePanel, so spare height collects at the bottom.
            propertyList.add(createSpacerProperty());
            // Drops the entry at position 1, the first one after the "文档" header; the removal runs
            // before the list is bound, so no listeners are attached to it.
            propertyList.remove(1);
            fields = propertyList;
            // Listeners are bound once here, inside the null check, so they are not added again on
            // later calls.
            bindListeners();
            barcodePanel = createPanel();
        }
        // Runs on cached calls too, pointing fields back at the document list so the setValue loop
        // in bindElement reaches these fields.
        fields = propertyList;

        return barcodePanel;
    }

    /**
     * Line fields (type 2): arrow ends and line style, then the common groups in their start and
     * end point variant.
     */
    private ArrayList buildLineProps() {
        ArrayList props = new ArrayList();

        EditableComboBox start = createArrowCombo();
        props.add(new FormField("startArrow", "开始箭头", start));
        EditableComboBox end = createArrowCombo();
        props.add(new FormField("endArrow", "结束箭头", end));

        EditableComboBox lineStyle = new EditableComboBox();
        lineStyle.addItem(new ComboItem("line", "直线"));
        lineStyle.addItem(new ComboItem("broken", "折线"));
        lineStyle.addItem(new ComboItem("arc", "弧线"));
        lineStyle.addItem(new ComboItem("arc2", "双弧线"));
        props.add(new FormField("lineStyle", "线样式", lineStyle));
        return buildPositionProps(props, "line");
    }

    /**
     * First entry has an empty key, meaning no arrow.
     */
    private EditableComboBox createArrowCombo() {
        EditableComboBox combo = new EditableComboBox();
        combo.addItem(new ComboItem("", "无"));
        combo.addItem(new ComboItem("bias", "斜线"));
        combo.addItem(new ComboItem("triangle", "三角"));
        combo.addItem(new ComboItem("circle", "圆"));
        combo.addItem(new ComboItem("rhombus", "菱形"));
        combo.addItem(new ComboItem("rect", "方框"));
        return combo;
    }

    /**
     * Ellipse fields (type 3): start angle and extent default to 0 and 360, a full ellipse.
     */
    private ArrayList buildArcProps() {
        ArrayList props = new ArrayList();

        props.add(new FormField("angleStart", "开始角度", EditableComboBox.create(
                new String[] { "0", "90", "180", "270", "360" }, "0")));
        props.add(new FormField("angleExtent", "角度数", EditableComboBox.create(
                new String[] { "0", "90", "180", "270", "360" }, "360")));

        EditableComboBox arcType = new EditableComboBox();
        arcType.addItem(new ComboItem(BoxElement.ARC, "圆弧"));
        arcType.addItem(new ComboItem(BoxElement.RING, "圆环"));
        arcType.addItem(new ComboItem(BoxElement.BOW, "弓形"));
        arcType.addItem(new ComboItem(BoxElement.SECTOR, "扇形"));
        props.add(new FormField("arcType", "弧类型", arcType));
        return buildWithoutGroup(props);
    }

    /**
     * Reloads a font combo with a blank entry followed by every family name from FontFactory; a
     * combo whose panel was never built is still null and is skipped.
     */
    private void fillFontItems(JComboBox combo) {
        if (combo != null) {
            String[] fonts = FontFactory.getFamilyNames();
            combo.removeAllItems();
            combo.addItem("");
            for (int i = 0; i < fonts.length; i++) {
                combo.addItem(fonts[i]);
            }
        }
    }

    /**
     * Refills every font combo so fonts installed since the panels were built show up.
     */
    public void refreshCombos() {
        fillFontItems(textFontCombo);
        fillFontItems(fontNameCombo);
        fillFontItems(chartFontCombo);
        fillFontItems(tableFontCombo);
        fillFontItems(paragraphFontCombo);
        fillFontItems(barcodeFontCombo);
    }

    /**
     * Edits the text of the "text" field in a dialog. A cancelled dialog leaves the field as it
     * was; the button's change event then applies the field.
     */
    private void showTextEditor(String text) {
        String s = ErrorHandler.inputTextWithDefault(frame, "文本", text);
        if (s != null) {
            setValue("text", s);
        }
    }

    /**
     * Shape-text fields (type 20). The text button opens a dialog preset with the field's current
     * text.
     */
    private ArrayList buildTextProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("text", "文本", new InputToolBar2("") {
            protected void onReset() {
                showTextEditor(DocPropertyPanel.this.getValue("text"));
            }
        }));

        textFontCombo = new EditableComboBox();
        textFontCombo.setEditable(true);
        fillFontItems(textFontCombo);
        textFontCombo.setSelectedItem("");
        textFontCombo.setPreferredSize(new Dimension(0, textFontCombo
                .getPreferredSize().height));

        // When the font changes, it checks whether the chosen font at 12 pt can draw the text. If
        // not, the text field falls back to FontFactory's font for "", so the text never shows as
        // missing glyphs.
        textFontCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Font currentFont = FontFactory.getFont(getValue("fontName"),
                        Font.PLAIN, 12);
                FormField textField = findField("text");
                if (textField != null && textField.component instanceof InputToolBar2) {
                    SearchField tip = ((InputToolBar2) textField.component)
                            .getTextField();
                    String text = getValue("text");
                    // Spaces are not tested. Example: "ab 中" in a font lacking 中 fails on that
                    // character, sets the fallback font and returns; if every character passes,
                    // the chosen font is used.
                    for (int i = 0; i < text.length(); i++) {
                        if (!Character.isSpaceChar(text.charAt(i))
                                && !currentFont.canDisplay(text.charAt(i))) {
                            tip.setFont(FontFactory.getFont("", Font.PLAIN, 12));
                            return;
                        }
                    }
                    tip.setFont(currentFont);
                }
            }
        });
        props.add(new FormField("fontName", "字体名", textFontCombo));
        props.add(new FormField("bold", "粗体", createCheckBox()));
        props.add(new FormField("italic", "斜体", createCheckBox()));
        EditableComboBox spacing = EditableComboBox.create(new String[] { "0", "25", "50",
                "75", "100", "150" }, "0");
        spacing.addItem(new ComboItem("auto", "自动"));
        props.add(new FormField("spacing", "字间距", spacing));
        props.add(new FormField("format", "格式", createFormatCombo()));
        return buildWithoutGroup(props);
    }

    /**
     * Path fields (type 22): one path field wrapped with the common groups.
     */
    private ArrayList buildPathProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("path", "图形", new PathToolBar(frame)));
        return buildWithoutGroup(props);
    }

    /**
     * Polygon fields (type 21): vertex count 3 to 10, default 3.
     */
    private ArrayList buildPolygonProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("points", "边数", EditableComboBox.create(
                "3,4,5,6,7,8,9,10".split(","), "3")));
        return buildWithoutGroup(props);
    }

    /** 文本+图形 **/
    private ArrayList buildShapeTextProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("text", "图形", new ShapeTextEditor(frame)));
        return buildWithoutGroup(props);
    }

    /**
     * Table fields (type 18): header and footer row counts 0 to 5, plus the input flag.
     */
    private ArrayList buildTableProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("header", "表头行数", EditableComboBox.create(
                "0,1,2,3,4,5".split(","), "0")));
        props.add(new FormField("footer", "表尾行数", EditableComboBox.create(
                "0,1,2,3,4,5".split(","), "0")));
        props.add(new FormField("input", "输入", createCheckBox()));
        return buildWithoutGroup(props);
    }

    /**
     * Cell fields (type 19): a query source without a "rowset" field, which is why bindElement
     * checks for "rowset" before filling it.
     */
    private ArrayList buildQueryProps() {
        ArrayList props = new ArrayList();
        EditableComboBox direction = new EditableComboBox();
        direction.addItem(new ComboItem("v", "纵向"));
        direction.addItem(new ComboItem("h", "横向"));
        props.add(new FormField("direction", "扩展方向", direction));
        EditableComboBox conn = new EditableComboBox();
        conn.setEditable(true);
        props.add(new FormField("conn", "数据库", conn));
        QueryEditor sql = new QueryEditor(this, frame);
        props.add(new FormField("sql", "查询", sql));
        props.add(new FormField("rowCount", "记录数", EditableComboBox.create(new String[] { "0",
                "5", "10", "15", "20", "30" }, "0")));
        return buildWithoutGroup(props);
    }

    private ArrayList buildConditionProps() {
        ArrayList props = new ArrayList();
        EditableComboBox tarType = new EditableComboBox();
        tarType.addItem(new ComboItem("rect", "方框"));
        tarType.addItem(new ComboItem("content", "内容"));
        props.add(new FormField("tarType", "目标类型", tarType));
        TextEditor condition = new TextEditor(frame);
        props.add(new FormField("condition", "条件", condition));
        return buildWithoutGroup(props);
    }

    /**
     * Expansion direction with four choices; the empty key keeps items in place. Not wrapped,
     * since callers merge it into larger lists.
     */
    private ArrayList buildDirectionList() {
        ArrayList props = new ArrayList();
        EditableComboBox direction = new EditableComboBox();
        direction.addItem(new ComboItem("v", "纵向"));
        direction.addItem(new ComboItem("h", "横向"));
        direction.addItem(new ComboItem("c", "内容"));
        direction.addItem(new ComboItem("", "原地"));
        props.add(new FormField("direction", "扩展方向", direction));
        return props;
    }

    /**
     * Conditional loop fields (type 10): direction plus a condition text.
     */
    private ArrayList buildConditionOnlyProps() {
        ArrayList props = new ArrayList();
        props.addAll(buildDirectionList());
        TextEditor condition = new TextEditor(frame);
        props.add(new FormField("condition", "条件", condition));
        return buildWithoutGroup(props);
    }

    /**
     * Counting loop fields (type 7): direction, then "from" and "to", defaulting to 1 and 10.
     */
    private ArrayList buildRangeProps() {
        ArrayList props = new ArrayList();
        props.addAll(buildDirectionList());
        props.add(new FormField("from", "开始值", new SearchField("1")));
        props.add(new FormField("to", "结束值", EditableComboBox.create("1,2,3,4,5,6,7,8,9,10"
                .split(","), "10")));
        return buildWithoutGroup(props);
    }

    /**
     * The group label doubles as the field's name, and the field label stays empty, so
     * getPropertyRows skips headers. items names the fields it collapses.
     */
    private FormField createGroupHeader(String label, String[] items) {
        return new FormField(label, "", new CollapseCheckBox(label, items));
    }

    /**
     * Direction, rowset, connection and SQL used by every data-bound kind. Not wrapped, so callers
     * can drop "direction" or add fields before wrapping.
     */
    private ArrayList buildDataSourceProps() {
        ArrayList props = new ArrayList();
        props.addAll(buildDirectionList());
        props.add(new FormField("rowset", "数据集", new EditableComboBox()));
        EditableComboBox conn = new EditableComboBox();
        conn.setEditable(true);
        props.add(new FormField("conn", "数据库", conn));
        props.add(new FormField("sql", "查询", new QueryEditor(this, frame)));
        return props;
    }

    /**
     * Type 14 list: data source without "direction" (first match only), then left and top group
     * items and stat items.
     */
    private ArrayList buildGroupProps() {
        ArrayList props = buildDataSourceProps();
        for (int i = 0; i < props.size(); i++) {
            if (((FormField) props.get(i)).name.equals("direction")) {
                props.remove(i);
                break;
            }
        }
        props.add(new FormField("leftGroupItems", "左分组项", new SearchField()));
        props.add(new FormField("topGroupItems", "上分组项", new SearchField()));
        props.add(new FormField("statItems", "统计项", new SearchField()));
        return buildWithoutGroup(props);
    }

    /**
     * Type 15 list: data source without "direction", then group items and stat items.
     */
    private ArrayList buildCrossProps() {
        ArrayList props = buildDataSourceProps();
        for (int i = 0; i < props.size(); i++) {
            if (((FormField) props.get(i)).name.equals("direction")) {
                props.remove(i);
                break;
            }
        }
        props.add(new FormField("groupItems", "分组项", new SearchField()));
        props.add(new FormField("statItems", "统计项", new SearchField()));
        return buildWithoutGroup(props);
    }

    /**
     * Paged loop fields (type 16): rows per page 5 to 50 in steps of 5, editable for other counts.
     */
    private ArrayList buildPageProps() {
        ArrayList props = buildDataSourceProps();
        EditableComboBox rowsPerPage = new EditableComboBox();
        rowsPerPage.setEditable(true);
        for (int i = 1; i < 11; i++) {
            rowsPerPage.addItem(String.valueOf(i * 5));
        }
        props.add(new FormField("rowsPerPage", "每页记录数", rowsPerPage));
        return buildWithoutGroup(props);
    }

    /**
     * Field loop fields (type 9): only the data source fields with the common groups.
     */
    private ArrayList buildDataSetProps() {
        return buildWithoutGroup(buildDataSourceProps());
    }

    /**
     * Chart fields (type 11). Its data group has its own "data" editor, followed by the shared
     * data-source fields without "direction".
     */
    private ArrayList buildChartProps() {
        ArrayList props = new ArrayList();
        EditableComboBox type = ChartTypes.createChartTypes();
        props.add(new FormField("chartType", "类型", type));
        props.add(new FormField("title", "标题", new SearchField()));
        props.add(new FormField("subTitle", "副标题", new SearchField()));

        EditableComboBox labelX = new EditableComboBox();
        labelX.setEditable(true);
        labelX.addItem("");
        labelX.addItem(new ComboItem(" ", "隐藏"));

        props.add(new FormField("labelX", "X轴标签", labelX));
        EditableComboBox labelY = new EditableComboBox();
        labelY.setEditable(true);
        labelY.addItem("");
        labelY.addItem(new ComboItem(" ", "隐藏"));

        props.add(new FormField("labelY", "Y轴标签", labelY));

        EditableComboBox legend = new EditableComboBox();
        legend.addItem(new ComboItem("", "自动"));
        legend.addItem(new ComboItem("top", "上面"));
        legend.addItem(new ComboItem("bottom", "下面"));
        legend.addItem(new ComboItem("left", "左面"));
        legend.addItem(new ComboItem("right", "右面"));
        legend.addItem(new ComboItem("hidden", "隐藏"));
        props.add(new FormField("legend", "图例", legend));

        props.add(new FormField("palette", "配色", new ColorPaletteEditor(this)));

        chartFontCombo = new EditableComboBox();
        chartFontCombo.setEditable(true);
        fillFontItems(chartFontCombo);
        chartFontCombo.setSelectedItem("");
        chartFontCombo.setPreferredSize(new Dimension(0, chartFontCombo
                .getPreferredSize().height));
        props.add(new FormField("fontName", "字体名", chartFontCombo));
        props.add(new FormField("fontSize", "字体大小", FileDialogs.createFontSizeBox()));
        props.add(new FormField("fontColor", "字体色", new AlphaPicker(Color.BLACK,
                "cfont")));
        props.add(createGroupHeader("数据", new String[] { "data", "rowset", "conn", "sql" }));
        props.add(new FormField("data", "数据", new DataEditor(this, frame)));
        props.addAll(buildDataSourceProps());
        removeProperty(props, "direction");
        return buildWithoutGroup(props);
    }

    /**
     * Removes only the first field with that name and leaves the list as it is when none matches.
     */
    private void removeProperty(ArrayList props, String name) {
        for (int i = 0; i < props.size(); i++) {
            if (((FormField) props.get(i)).name.equals(name)) {
                props.remove(i);
                break;
            }
        }
    }

    /**
     * Edits chart data for the current object, which is either the chart node itself or a
     * ChartItem whose model is one. On confirm, the rows become CSV in "data", and the chart type
     * chosen in the dialog is written too, each shown and applied.
     */
    public void editData() {
        Picture2 item;
        if (currentObject instanceof Picture2) {
            item = (Picture2) currentObject;
        } else {
            item = (Picture2) ((ChartItem) currentObject).model;
        }
        ChartDataDialog dialog = new ChartDataDialog(frame);
        dialog.show(item.rowSet, item.sqlText);
        if (dialog.confirmed) {
            try {
                String data = RowSetXml.toCsv(dialog.getData());
                setValue("data", data);
                applyProperty("data", data);
                // 同步类型
                setValue("chartType", dialog.getSelectedType());
                applyProperty("chartType", dialog.getSelectedType());
            } catch (HgException ex) {
                ErrorHandler.showErrorIn(null, ex);
            }
        }
    }

    /**
     * Unwraps a view item to the node it edits: the model of a resizable element, the node of a
     * block, or the run of a flow item. A node passes through as itself, and anything else gives
     * null.
     */
    private ContainerNode resolveElement(Object target) {
        ContainerNode element = null;
        if (target instanceof ResizableElement) {
            element = ((ResizableElement) target).model;
        } else if (target instanceof ItemBlock) {
            element = ((ItemBlock) target).node;
        } else if (target instanceof FlowItem) {
            element = ((FlowItem) target).run;
        } else if (target instanceof ContainerNode) {
            element = (ContainerNode) target;
        }
        return element;
    }

    /**
     * Shows the properties of a table sheet.
     */
    public void showSheetProperties(Sheet sheet) {
        bindElement(sheet);
    }

    /**
     * Shows the properties of the given element (a selected cell), or the document's when o is
     * null.
     */
    public void showDocumentProperties(Object o) {
        bindElement(o);
    }

    /**
     * Shows obj's properties. It commits any pending text edit, then loads values with write-back
     * blocked. With null it fills the document panel from the default document. Otherwise it picks
     * the kind's panel, builds it if needed, loads every String attribute into fields, and shows
     * the panel.
     */
    public void bindElement(Object o) {
        if (focusedName != null) { // 处理文本框未提交的值
            String value = getValue(focusedName);
            String name = focusedName;
            focusedName = null; // 清除焦点标志
            // Applied before updating is set and before currentObject changes, so the edit reaches
            // the object it was typed for.
            applyProperty(name, value);
        }
        updating = true;
        try {
            currentObject = o;
            if (currentObject == null) {
                // Default attribute values: "text" for "view", "" for the rest; printBack defaults
                // to "true".
                DocData doc = frame.getCurrentView().getDefaultDocument();
                // Called for its side effect: builds the document panel if needed and points
                // fields at its list before the setValue calls.
                getDocPropertiesPanel();

                for (int i = 0; i < ElementFactory.attributeNames.length; i++) {
                    setValue(ElementFactory.attributeNames[i], doc.getAttr(
                            ElementFactory.attributeNames[i],
                            ElementFactory.attributeNames[i].equals("view") ? "text" : ""));
                }
                setValue("printBack", doc.getAttr("printBack", "true"));
                setValue("sizeType", doc.renderMode);
                setValue("layoutFlow", doc.orientation);
                setValue("column", String.valueOf(doc.columnCount));
                setValue("excursion", String.valueOf(doc.lineHeight));

                if (findField("thumb") != null) {
                    ((ThumbnailPanel) findField("thumb").component)
                            .showImage(doc.getAttr("thumb"));
                }
                // Width 0 as the preferred size lets the scroll pane fit the panel to its
                // viewport, keeping only the height.
                getDocPropertiesPanel().setPreferredSize(new Dimension(0, getDocPropertiesPanel()
                        .getPreferredSize().height));
                scrollPane.setViewportView(getDocPropertiesPanel());
                guideButton.setVisible(false);
                // Re-adds the tool bar and scroll pane if they were taken out of mainPanel
                // elsewhere; a no-op in the normal case.
                if (toolBar.getParent() == null) {
                    mainPanel.add(toolBar, BorderLayout.NORTH);
                    mainPanel.add(scrollPane, BorderLayout.CENTER);
                }
                return;
            }
            ContainerNode current = resolveElement(currentObject);
            // Floating elements are converted to page units first, so the attributes read below
            // are in the units the panel shows.
            arrangeOnPage();
            // Also builds the kind's panel on first use via ensureTypePanel.
            typeIndex = typeIndexOf(current);
            HashMap attrs = current.getAttributes();
            // For a sub-document, the parameter form is rebuilt from the linked document's
            // defaults; an ExportRequest node is first wrapped in a view item to reach that
            // document.
            if (typeIndex == 12) { // 显示参数
                if (currentObject instanceof LinkItem) {
                    paramPanel.buildForm(
                            ((LinkItem) currentObject).resolveDocument().defaults);
                } else if (currentObject instanceof ExportRequest) {
                    paramPanel.buildForm(((LinkItem) ResizableElement.createFor(frame,
                            (ExportRequest) currentObject)).resolveDocument().defaults);
                }
                // Points fields at the new parameter form only to bind listeners and rename its
                // editors; fields is set back to the type list further down.
                fields = paramPanel.getForm().fields;
                bindListeners();
                for (int i = 0; i < fields.size(); i++) {
                    FormField field = (FormField) fields.get(i);
                    JComponent jc = field.component;
                    // Buttons, labels and headers keep their names; every other editor is renamed
                    // "param", so its focus and action events apply the "param" field as a whole.
                    if (field.component instanceof JButton || field.component instanceof JLabel
                            || field.component instanceof CollapseCheckBox) {
                        jc = null;
                    } else if (field.component instanceof TextEditor) {
                        jc = ((TextEditor) field.component).textArea;
                    }
                    if (jc != null) {
                        jc.setName("param");
                    }
                }
                // The panel height is the fixed part, measured when the panel was built, plus the
                // current form; without this the scroll pane would not grow with the number of
                // parameters.
                panelsByType[typeIndex].setPreferredSize(new Dimension(0,
                        contentHeight + paramPanel.getPreferredSize().height));
            } else if (typeIndex == 13) {
                String xname = MapUtil.getString(attrs, "xname", "");
                for (int i = 0; i < elementCombo.getItemCount(); i++) {
                    if (((ComboItem) elementCombo.getItemAt(i)).key.equals(xname)) {
                        elementCombo.setSelectedIndex(i);
                        break;
                    }
                }
                // May repoint fields at a new parameter panel while binding it; the assignment
                // just below restores the type list.
                attsPanel.setPanel(createElementEditor());
                panelsByType[typeIndex].setPreferredSize(new Dimension(0,
                        contentHeight + attsPanel.getPreferredSize().height));
            }
            fields = itemsByType[typeIndex];
            // These are the data-bound kinds, whose lists hold a "conn" field; the frame fills it
            // with connection choices on every bind.
            if (typeIndex == 8 || typeIndex == 9 || typeIndex == 11
                    || typeIndex == 14 || typeIndex == 15
                    || typeIndex == 16 || typeIndex == 19) {
                frame
                        .fillSourceCombo((EditableComboBox) findField("conn").component);
                // Type 19 has no "rowset" field. The others get a blank entry followed by the keys
                // of the queries cached in the node's context.
                if (findField("rowset") != null) {
                    EditableComboBox rowsets = (EditableComboBox) findField("rowset").component;
                    rowsets.removeAllItems();
                    rowsets.setEditable(true);
                    rowsets.addItem("");
                    for (Object key : current.context.cachedQueries
                            .keySet()) {
                        rowsets.addItem(key);
                    }
                }
            }
            // The guide is offered for loops, cross and group tables, paged lists, and a cell only
            // when its view sits in a table canvas.
            guideButton.setVisible(typeIndex == 8 || typeIndex == 14
                    || typeIndex == 15 || typeIndex == 16
                    || (typeIndex == 19
                            && (currentObject instanceof ShapeFrameView)
                            && ((ShapeFrameView) currentObject)
                                    .getParent() instanceof TableCanvas));
            // A box keeps some fields under other names than the panel's (Box.PANEL_KEYS).
            for (int i = 0; current instanceof Box && i < Box.PANEL_KEYS.length; i++) {
                attrs.put(Box.PANEL_KEYS[i][0], attrs.get(Box.PANEL_KEYS[i][1]));
            }
            // Only String values reach the fields; other values in the attribute map are skipped.
            for (Object key : attrs.keySet()) {
                if (attrs.get(key) instanceof String) {
                    setValue((String) key, (String) attrs.get(key));
                }
            }
            scrollPane.setViewportView(panelsByType[typeIndex]);
            if (toolBar.getParent() == null) {
                mainPanel.add(toolBar, BorderLayout.NORTH);
                mainPanel.add(scrollPane, BorderLayout.CENTER);
            }

        } finally {
            // Runs on both branches and on exceptions, so the tool bar tracks the guide button and
            // updating is always reset.
            this.toolBar.setVisible(guideButton.isVisible());
            updating = false;
        }
    }

    /**
     * Returns the cached or newly built parameter panel for the selected extension definition. It
     * returns a small empty panel when nothing is selected, the index is beyond the definitions,
     * or loading fails.
     */
    private JComponent createElementEditor() {
        if (elementCombo.getSelectedItem() != null) {
            try {
                // The combo index is used as the position in getConfigs(), valid only while both
                // keep the same order.
                if (elementCombo.getSelectedIndex() < HeaderElement.getConfigs().size()) {
                    ElementDef config = (ElementDef) HeaderElement.getConfigs()
                            .get(elementCombo.getSelectedIndex());
                    if (panelCache.containsKey(config.name)) {
                        return (JComponent) panelCache.get(config.name);
                    }
                    ParamFormPanel attsPanel1 = new ParamFormPanel(frame);
                    attsPanel1.buildForm(config.attributes);
                    // Listeners are bound only when the panel is first built; cached panels
                    // already carry them. This leaves fields pointing at the new panel's list.
                    fields = attsPanel1.getForm().fields;
                    bindListeners();
                    panelCache.put(config.name, attsPanel1);
                    return attsPanel1;
                }
            } catch (Exception ex) {
            }
        }
        // Fixed size, with the preferred size equal to the minimum, so an empty placeholder does
        // not stretch the holder.
        JPanel emptyPanel = new JPanel();
        Icons.setFixedSize(emptyPanel);
        emptyPanel.setPreferredSize(emptyPanel.getMinimumSize());
        return emptyPanel;
    }

    /**
     * Maps a node to its type index and makes sure that slot's panel exists. Tests run in order
     * and the first match wins, so Box, tested last, gets 4 only if no earlier class matched.
     * Unmatched nodes, null included, get 0.
     */
    private int typeIndexOf(ContainerNode selected) {
        int typeIndex = 0;
        if (selected instanceof Group) {
            typeIndex = 0;
        } else if (selected instanceof TextRun2) {
            typeIndex = 1;
        } else if (selected instanceof ShapeRenderer) {
            typeIndex = 2;
        } else if (selected instanceof BoxElement) {
            typeIndex = 3;
        } else if (selected instanceof ImageNode) {
            typeIndex = 5;
        } else if (selected instanceof IfBox) {
            typeIndex = 6;
        } else if (selected instanceof TableCellElement) {
            typeIndex = 10;
        } else if (selected instanceof ListElement) {
            typeIndex = 7;
        } else if (selected instanceof FrameElement) {
            typeIndex = 9;
        } else if (selected instanceof CheckboxElement) {
            typeIndex = 14;
        } else if (selected instanceof GroupReport) {
            typeIndex = 15;
        } else if (selected instanceof SelectElement) {
            typeIndex = 16;
        } else if (selected instanceof SvgElement) {
            typeIndex = 17;
        } else if (selected instanceof Sheet) {
            typeIndex = 18;
        } else if (selected instanceof Cell) {
            typeIndex = 19;
        } else if (selected instanceof ParagraphElement) {
            typeIndex = 20;
        } else if (selected instanceof LineElement) {
            typeIndex = 21;
        } else if (selected instanceof Note) {
            typeIndex = 22;
        } else if (selected instanceof TextBoxElement) {
            typeIndex = 23;
        } else if (selected instanceof TextAreaElement) {
            typeIndex = 24;
        } else if (selected instanceof ReportBase) {
            typeIndex = 8;
        } else if (selected instanceof Picture2) {
            typeIndex = 11;
        } else if (selected instanceof ExportRequest) {
            typeIndex = 12;
        } else if (selected instanceof HeaderElement) {
            typeIndex = 13;
        } else if (selected instanceof Hidden) {
            typeIndex = 25;
        } else if (selected instanceof LookupTable) {
            typeIndex = 26;
        } else if (selected instanceof SwitchElement) {
            typeIndex = 27;
        } else if (selected instanceof Box) {
            typeIndex = 4;
        }
        ensureTypePanel(typeIndex);
        return typeIndex;
    }

    /**
     * 根据选择元素的类型,生成对应的属性面板
     */
    public void ensureTypePanel(int typeIndex) {
        // Builds a slot's list once. The k++ chain gives the branch at position p index p, so it
        // must follow the typeNames order. Afterwards it captions the list's first group header
        // with the kind's name, adds the spacer, builds and binds the panel, and fixes its width
        // to 0.
        if (itemsByType[typeIndex] == null) {
            int k = 0;
            if (typeIndex == k++) {
                itemsByType[typeIndex] = buildParagraphProps(); // 段落
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildFontProps(); // 文字
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildLineProps(); // 线
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildArcProps(); // 椭圆
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildWithoutGroup(null); // 方框
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildImageProps(); // 图片
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildConditionProps(); // 判断
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildRangeProps(); // 计数循环
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildRowProps(); // 列表循环
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildDataSetProps(); // 字段循环
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildConditionOnlyProps(); // 条件循环
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildChartProps(); // 图表
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildDocProps(); // 子文档
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildXElementProps(); // 扩展元件
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildGroupProps(); // 交叉表
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildCrossProps(); // 分组表
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildPageProps(); // 分页列表循环
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildShapeTextProps(); // 组合图形
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildTableProps(); // 表格
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildQueryProps(); // 单元格
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildTextProps(); // 图形文本
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildPolygonProps(); // 多边形
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildPathProps(); // 图形
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildTextFieldProps(); // 标记语言
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildInputProps(); // 输入项
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildBarcodeProps(); // 条形码
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildDictProps(); // 字典
            } else if (typeIndex == k++) {
                itemsByType[typeIndex] = buildConditionItemProps(); // 分支
            }
            ((CollapseCheckBox) ((FormField) itemsByType[typeIndex].get(0)).component)
                    .setText(typeNames[typeIndex]);
            fields = itemsByType[typeIndex];
            // Added after the list is built, so it is last whichever builder ran.
            fields.add(createSpacerProperty());
            panelsByType[typeIndex] = createPanel();
            // Runs once per list, since later calls find the slot filled and skip this block; a
            // second call would add every listener again.
            bindListeners();
            panelsByType[typeIndex].setPreferredSize(new Dimension(0,
                    panelsByType[typeIndex].getPreferredSize().height));
            // For the parameter-based kinds, this records the height before the variable form is
            // filled, the base bindElement adds to.
            if (typeIndex == 12 || typeIndex == 13) {
                contentHeight = panelsByType[typeIndex].getPreferredSize().height;
                // 参数、扩展元件，外观有变化
            }
        }

    }

    /**
     * List loop fields (type 8): data source fields plus a record count, default 0.
     */
    private ArrayList buildRowProps() {
        ArrayList props = buildDataSourceProps();
        props.add(new FormField("rowCount", "记录数", EditableComboBox.create(new String[] {
                "0", "5", "10", "15", "20", "30" }, "0")));
        return buildWithoutGroup(props);
    }

    /**
     * Records which field is being edited and its value on entry, so bindElement can commit it if
     * selection moves first.
     */
    public void focusGained(FocusEvent e) {
        focusedName = ((JComponent) e.getSource()).getName();
        lastValue = getValue(focusedName);
    }

    /**
     * Applies the field's value when it loses focus; for check boxes and colour pickers, this is
     * the focus-bound route their values take.
     */
    public void focusLost(FocusEvent e) {
        Component jc = (Component) e.getSource();
        String name = jc.getName();
        String value = getValue(name);
        applyProperty(name, value);
        focusedName = null;
    }

    /**
     * Puts a value into a field and applies it to the bound object, as an edit of that field does.
     */
    public void setProperty(String name, String value) {
        setValue(name, value);
        applyProperty(name, value);
    }

    /**
     * 接收到指定的属性控制,传递到底层对象
     */
    public void applyProperty(String name, String value) {
        // Writes one property to the document, or to the node behind currentObject, then refreshes
        // and repaints. Does nothing while bindElement is loading values.
        if (updating)
            return;
        // Document attribute names go into its attribute map. Four layout values map to DocData
        // fields instead: layoutFlow, sizeType, column and excursion.
        if (currentObject == null) { // 文档
            DocData doc = frame.getCurrentView().getDefaultDocument();
            for (int i = 0; i < ElementFactory.attributeNames.length; i++) {
                if (name.equals(ElementFactory.attributeNames[i])) {
                    doc.attributes.put(ElementFactory.attributeNames[i], value);
                    // Changing "view" switches layout, so the current view is synced and the frame
                    // replaces its document.
                    if (name.equals("view")) {
                        // 改变布局
                        frame.replaceDocument(frame.getCurrentView().syncDocument());
                    }
                    return;
                }
            }
            if (name.equals("layoutFlow")) {
                doc.orientation = value;
            } else if (name.equals("sizeType")) {
                doc.renderMode = value;
            } else if (name.equals("column")) {
                // Column count and excursion are parsed with ValueConverter.toInt; a column change
                // also rebuilds the view's rows.
                doc.columnCount = ValueConverter.toInt(value);
                frame.getCurrentView().rebuildFromRows();
            } else if (name.equals("excursion")) {
                doc.lineHeight = ValueConverter.toInt(value);
            }

            return;
        }
        ContainerNode element = resolveElement(currentObject);
        // A new name first goes through FileDialogs.passThroughText, and the result is shown in the
        // field. If that throws, the edit is dropped entirely and nothing is written to the
        // element.
        if (name.equals("name")) {
            try {
                setValue("name", FileDialogs.passThroughText(frame, value));
            } catch (Exception ex) {
                return;
            }
        }
        // Kept so a rename can be carried into other items that refer to the old name.
        String oldID = element.name;
        // A text run edit applies to every fragment under the caret, not only the node resolved
        // from currentObject.
        if (element instanceof TextRun2) { // 更新所有文本段
            ArrayList items = frame.getFocusedItem().getCaretFragments();
            for (int i = 0; i < items.size(); i++) {
                ((FlowItem) items.get(i)).run.setAttribute(name, value);
            }
        } else {
            // Converts positions to page units before setting the attribute, so the new value and
            // the stored ones share units.
            arrangeOnPage();
            element.setAttribute(name, value);
            if (currentObject instanceof ResizableElement) {
                ResizableElement re = (ResizableElement) currentObject;
                // Only geometry names push new bounds onto the view item and re-place it on its
                // page; other names skip this.
                String positionNames[] = new String[] { "top", "left", "width", "height", "startX",
                        "startY", "endX", "endY" };
                for (int i = 0; i < positionNames.length; i++) {
                    if (name.equals(positionNames[i])) {
                        re.applyBounds();
                        if (re.getParent() instanceof PageLayoutView) {
                            ((PageLayoutView) re.getParent()).placeItem(re);
                        }
                        break;
                    }
                }
            }
        }
        String newID = element.name;
        // Data-bound kinds pass 4 as the third argument of replaceInItems, and all others pass 3.
        if (name.equals("name")) {
            if (typeIndex == 8 || typeIndex == 9 || typeIndex == 11
                    || typeIndex == 14 || typeIndex == 15
                    || typeIndex == 16 || typeIndex == 19) {
                frame.getCurrentView().replaceInItems(oldID, newID, 4);
            } else {
                frame.getCurrentView().replaceInItems(oldID, newID, 3);
            }
        }
        frame.refreshCurrentDocument();
        if (currentObject instanceof DocCanvas) {
            ((DocCanvas) currentObject).repaint();
        } else if (element instanceof Group || element instanceof TextRun2) {
            frame.getFocusedItem().ensureCaretRowListed();
            frame.getFocusedItem().repaint();
            // After a text run edit, it rebinds to the caret's current item, clearing focusedName
            // first so the commit step in bindElement does not apply again.
            if (element instanceof TextRun2) { // 刷新属性
                focusedName = null;
                this.bindElement(frame.getFocusedItem().getCurrentItem());
            }
        } else if (element instanceof ContainerNode) {
            PageLayoutView layout = frame.getCurrentView();
            if (layout instanceof EditorView) {
                ((EditorView) layout).getCurrentPage().repaint();
            } else if (layout instanceof SlideDocumentView) {
                ((SlideDocumentView) layout).canvas.repaint();
            } else {
                layout.repaint();
            }
        }
        // A new sub-document source or extension element changes which parameters exist, so the
        // panel is rebound to rebuild them.
        if (typeIndex == 12 && name.equals("src")) {
            this.bindElement(currentObject);
        } else if (typeIndex == 13 && name.equals("xname")) {
            this.bindElement(currentObject);
        }
    }

    /**
     * A page keeps its floating elements' positions in view pixels until it arranges them into page
     * units; the panel shows and edits page units.
     */
    private void arrangeOnPage() {
        // Only resizable elements placed directly on a page layout view are arranged.
        if (currentObject instanceof ResizableElement
                && ((ResizableElement) currentObject).getParent() instanceof PageLayoutView) {
            ((PageLayoutView) ((ResizableElement) currentObject).getParent()).arrangeItems(false);
        }
    }

    /**
     * Attaches this panel to each field in fields, by component kind. Components get the field's
     * name, since every listener reads the source's name to decide what to apply.
     */
    private void bindListeners() {
        Component jc = null;
        for (int i = 0; i < fields.size(); i++) {
            FormField field = (FormField) fields.get(i);
            jc = field.component;
            // Buttons, labels and group headers get no listener and keep their names.
            if (field.component instanceof JButton || field.component instanceof JLabel
                    || field.component instanceof CollapseCheckBox) {
                jc = null;
            } else if (field.component instanceof SearchField) {
                ((SearchField) field.component).addActionListener(this);
                ((SearchField) field.component)
                        .addKeyListener(AutoCloseKeyListener.forEditor(frame));
            } else if (field.component instanceof EditableComboBox) {
                // Combos apply on every action event and get no focus listener; editable ones also
                // get the auto-close key handling on their text editor.
                final EditableComboBox combo = (EditableComboBox) field.component;
                combo.setName(field.name);
                combo.addActionListener(this);
                if (combo.isEditable()
                        && combo.getEditor().getEditorComponent() instanceof JTextComponent) {
                    ((JTextComponent) combo.getEditor().getEditorComponent())
                            .addKeyListener(AutoCloseKeyListener.forEditor(frame));
                }
                jc = null;
            } else if (field.component instanceof InputToolBar2) {
                ((InputToolBar2) field.component).changeListener = this;
                ((InputToolBar2) field.component).getTextField()
                        .addKeyListener(AutoCloseKeyListener.forEditor(frame));
                // Composite editors report through changeListener, and their inner text component
                // gets the focus listener and the field name.
                jc = ((InputToolBar2) field.component).getTextField();
            } else if (field.component instanceof InputToolBar) {
                ((InputToolBar) field.component).changeListener = this;
                ((InputToolBar) field.component).getInput().textArea
                        .addKeyListener(AutoCloseKeyListener.forEditor(frame));
                jc = ((InputToolBar) field.component).getInput().textArea;
            } else if (field.component instanceof TextEditor) {
                jc = ((TextEditor) field.component).textArea;
            } else if (field.component instanceof AlphaPicker) {
                ((AlphaPicker) field.component).changeListener = this;
            }
            // Also covers search fields, text areas, colour pickers and check boxes: each gets the
            // focus listener and the field's name.
            if (jc != null) {
                jc.addFocusListener(this);
                jc.setName(field.name);
            }
        }
    }

    /**
     * Input fields (type 24). They carry their own toolTip and visible, which buildPositionProps
     * sees and does not duplicate.
     */
    private ArrayList buildInputProps() {
        ArrayList props = new ArrayList();
        EditableComboBox inputType = new EditableComboBox();
        inputType.addItem(new ComboItem("text", "文本框"));
        inputType.addItem(new ComboItem("textarea", "大文本"));
        inputType.addItem(new ComboItem("label", "标签"));
        inputType.addItem(new ComboItem("html", "HTML"));
        inputType.addItem(new ComboItem("date", "日期"));
        inputType.addItem(new ComboItem("time", "时间"));
        inputType.addItem(new ComboItem("datetime", "日期时间"));
        inputType.addItem(new ComboItem("password", "密码框"));
        inputType.addItem(new ComboItem("spinner", "微调"));
        inputType.addItem(new ComboItem("slider", "滑块"));
        inputType.addItem(new ComboItem("combo", "组合框"));
        inputType.addItem(new ComboItem("select", "下拉框"));
        inputType.addItem(new ComboItem("list", "列表"));
        inputType.addItem(new ComboItem("radio", "单选框"));
        inputType.addItem(new ComboItem("check", "复选框"));
        inputType.addItem(new ComboItem("pcheck", "弹出复选"));
        inputType.addItem(new ComboItem("xselect", "外部选择"));
        inputType.addItem(new ComboItem("image", "图片"));
        inputType.addItem(new ComboItem("color", "颜色"));
        inputType.addItem(new ComboItem("audio", "声音"));
        inputType.addItem(new ComboItem("video", "视频"));
        inputType.addItem(new ComboItem("file", "文件附件"));
        inputType.addItem(new ComboItem("xdoc", "文件内容"));
        inputType.addItem(new ComboItem("sign", "签名"));
        inputType.addItem(new ComboItem("verify", "验证码"));
        inputType.addItem(new ComboItem("barcode", "条形码"));
        inputType.addItem(new ComboItem("button", "按钮"));
        inputType.addItem(new ComboItem("stat", "统计"));

        props.add(new FormField("type", "输入类型", inputType));
        props.add(new FormField("value", "值", new ValueTypeButton(this)));
        props.add(new FormField("option", "可选值", new OptionSampleButton(this)));
        props.add(new FormField("toolTip", "工具提示", new SearchField()));
        props.add(new FormField("font", "字体", new SearchField()));
        props.add(new FormField("format", "格式", createFormatCombo()));

        props.add(new FormField("enable", "启用", createCheckBox()));
        props.add(new FormField("visible", "可见", createCheckBox()));

        // Target types include keys with a sub-kind after a colon, such as "chart:pie"; editable,
        // so others can be typed.
        EditableComboBox tarType = new EditableComboBox();
        tarType.setEditable(true);
        tarType.addItem(new ComboItem("", "自动"));
        tarType.addItem(new ComboItem("rect", "方框"));
        tarType.addItem(new ComboItem("input", "输入项"));
        tarType.addItem(new ComboItem("stext", "图形文字"));
        tarType.addItem(new ComboItem("barcode:QRCode", "条形码:QRCode"));
        tarType.addItem(new ComboItem("barcode:Code128", "条形码:Code128"));
        tarType.addItem(new ComboItem("barcode:PDF417", "条形码:PDF417"));

        tarType.addItem(new ComboItem("table", "表格"));

        tarType.addItem(new ComboItem("chart:pie", "图表:饼图"));
        tarType.addItem(new ComboItem("chart:bar", "图表:柱图"));
        tarType.addItem(new ComboItem("chart:line", "图表:线图"));
        props.add(new FormField("tarType", "目标类型", tarType));

        // The validation header lists "length", which no field in this list uses.
        props.add(createGroupHeader("数据校验", new String[] { "dataType", "length", "notNull", "minValue",
                "maxValue", "maxLength", "minLength", "regExp", "regTip" }));
        EditableComboBox dataType = new EditableComboBox();
        dataType.addItem("");
        dataType.setEditable(true);
        dataType.addItem(new ComboItem("str", "字符串"));
        dataType.addItem(new ComboItem("int", "整数"));
        dataType.addItem(new ComboItem("number", "数字"));
        dataType.addItem(new ComboItem("date", "日期"));
        dataType.addItem(new ComboItem("time", "时间"));
        dataType.addItem(new ComboItem("datetime", "日期时间"));
        dataType.addItem(new ComboItem("email", "邮件"));
        props.add(new FormField("dataType", "数据类型", dataType));
        props.add(new FormField("notNull", "必填", createCheckBox()));
        props.add(new FormField("minLength", "最小长度", new SearchField()));
        props.add(new FormField("maxLength", "最大长度", new SearchField()));
        props.add(new FormField("minValue", "最小值", new SearchField()));
        props.add(new FormField("maxValue", "最大值", new SearchField()));
        props.add(new FormField("regExp", "正则校验", new SearchField()));
        props.add(new FormField("regTip", "正则提示", new SearchField()));
        return buildWithoutGroup(props);
    }

    /**
     * A check box with one-space text, drawn with the text-field border so it lines up with the
     * other editors.
     */
    private JComponent createCheckBox() {
        JCheckBox r = new JCheckBox(" ");
        r.setBorder(Icons.getTextFieldBorder());
        r.setBorderPainted(true);
        return r;
    }

    /**
     * Barcode fields (type 25); the type combo defaults to Code128.
     */
    private ArrayList buildBarcodeProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("type", "类型", EditableComboBox.create(
                "2of7,3of9,Bookland,Codabar,Code128,Code128A,Code128B,Code128C,Code39,EAN128,EAN13,GlobalTradeItemNumber,Int2of5,Monarch,NW7,PDF417,PostNet,QRCode,RandomWeightUPCA,SCC14ShippingCode,ShipmentIdentificationNumber,SSCC18,Std2of5,UCC128,UPCA,USD3,USD4,USPS"
                        .split(","), "Code128")));
        // Weight 50 gives the value editor a share of spare height, below the spacer's 100.
        FormField valueF = new FormField("value", "值", new TextEditor(frame));
        valueF.weight = 50;
        props.add(valueF);

        props.add(new FormField("withText", "显示文字", createCheckBox()));

        barcodeFontCombo = new EditableComboBox();
        barcodeFontCombo.setEditable(true);
        fillFontItems(barcodeFontCombo);
        barcodeFontCombo.setSelectedItem("");
        barcodeFontCombo.setPreferredSize(new Dimension(0, barcodeFontCombo
                .getPreferredSize().height));

        props.add(new FormField("fontName", "字体名", barcodeFontCombo));
        props.add(new FormField("fontSize", "字体大小", FileDialogs.createFontSizeBox()));
        return buildWithoutGroup(props);
    }

    /**
     * Dictionary fields (type 26): dictionary items and a target type.
     */
    private ArrayList buildDictProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("item", "字典项", new DictSampleButton(this)));

        EditableComboBox tarType = new EditableComboBox();
        tarType.addItem(new ComboItem("rect", "方框"));
        tarType.addItem(new ComboItem("content", "内容"));
        props.add(new FormField("tarType", "目标类型", tarType));
        return buildWithoutGroup(props);
    }

    /**
     * Branch fields (type 27): a single condition item.
     */
    private ArrayList buildConditionItemProps() {
        ArrayList props = new ArrayList();
        props.add(new FormField("item", "条件项", new SearchField()));
        return buildWithoutGroup(props);
    }

    /**
     * Lists [name, label] pairs an item's expressions can refer to, in panel order, skipping
     * empty-labelled entries such as headers and spacers. Right after the name field, loop items
     * add counters and extension items add their parameters. The "text" pair always comes last.
     * Example: a WhileItemEditor gives name, i, its own fields, totalWidth, totalHeight, text.
     */
    public ArrayList getPropertyRows(Object item) {
        // Uses typeIndexOf, which builds the kind's panel if it does not exist yet.
        ArrayList props = itemsByType[typeIndexOf(resolveElement(item))];
        ArrayList fields = new ArrayList();
        for (int i = 0; i < props.size(); i++) {
            FormField field = (FormField) props.get(i);
            if (field.label.length() > 0) {
                fields.add(new String[] { field.name,
                        field.label });
            }
            // Position 1 is the "name" field, since every list starts with its header.
            if (i == 1) {
                if (item instanceof TableItemEditor
                        || item instanceof ColumnItem
                        || item instanceof WhileItemEditor
                        || item instanceof ForShape
                        || item instanceof PageSetNode
                        || item instanceof GroupNode
                        || item instanceof CrossTableItem) {
                    // Paged lists add their page rowset before the counters; while loops get only
                    // the current count "i", not the total "n".
                    if (item instanceof PageSetNode) {
                        fields.add(new String[] { "pagerowset", "页数据集" });
                    }
                    fields.add(new String[] { "i", "循环计数" });
                    if (!(item instanceof WhileItemEditor)) {
                        fields.add(new String[] { "n", "循环总数" });
                    }
                } else if (item instanceof ExtraTextElement) {
                    // Parameters come from the definition at the position where the item's xname
                    // matches a combo key; with no match, none are added.
                    String xname = (String) ((HeaderElement) ((ExtraTextElement) item).model)
                            .getAttributeOr("xname", "");
                    for (int j = 0; j < elementCombo.getItemCount(); j++) {
                        if (((ComboItem) elementCombo.getItemAt(j)).key.equals(xname)) {

                            try {
                                ArrayList params = ((ElementDef) HeaderElement.getConfigs()
                                        .get(j)).attributes;
                                for (int k = 0; k < params.size(); k++) {
                                    fields.add(new String[] { ((ParamItem) params.get(k)).key,
                                            ((ParamItem) params.get(k)).getDisplayName() });
                                }
                            } catch (HgException ex) {
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Only the repeating editors and column items report total width and height.
        if (item instanceof TableItemEditor || item instanceof ColumnItem
                || item instanceof WhileItemEditor || item instanceof ForShape) {
            fields.add(new String[] { "totalWidth", "总宽度" });
            fields.add(new String[] { "totalHeight", "总高度" });
        }
        fields.add(new String[] { "text", "文本" });
        return fields;
    }

    /**
     * Change events from composite editors and colour pickers: applies the value of the field
     * named by the source.
     */
    public void stateChanged(ChangeEvent e) {
        String name = ((JComponent) e.getSource()).getName();
        applyProperty(name, getValue(name));
    }

    /**
     * Action events from combos and search fields: applies the value and makes it the new baseline
     * in lastValue.
     */
    public void actionPerformed(ActionEvent e) {
        String name = ((JComponent) e.getSource()).getName();
        String value = getValue(name);
        applyProperty(name, value);
        lastValue = value;
    }

    /**
     * Lookups fall back to the parameters of the selected extension element when the type panel
     * has no field by that name.
     */
    @Override
    public FormField findField(String name) {
        FormField field = super.findField(name);
        // 扩展元件的属性在其参数面板中查找
        if (typeIndex == 13 && field == null && elementCombo.getSelectedItem() != null
                && createElementEditor() instanceof ParamFormPanel) {
            // createElementEditor returns the cached panel after the first build, so repeated
            // lookups do not rebuild it.
            field = ((ParamFormPanel) createElementEditor()).getForm().findField(name);
        }
        return field;
    }

    /**
     * Holds the parameter panel of the selected extension element.
     */
    static class AttributesEditor extends JPanel {
        AttributesEditor() {
            super(new BorderLayout());
        }

        public void setPanel(JComponent panel) {
            removeAll();
            add(panel, BorderLayout.CENTER);
            revalidate();
            repaint();
        }
    }

    /**
     * The "distort" field: the button picks a shape transform in ShapeTransformDialog.
     */
    static class DistortEditor extends InputToolBar2 {
        private final DocBuilder frame;

        DistortEditor(DocBuilder frame) {
            this.frame = frame;
        }

        protected void onReset() {
            String transform = new ShapeTransformDialog(frame).chooseTransform();
            if (transform != null) {
                setText2(transform);
            }
        }
    }

    /**
     * The "text" of a combined shape: an xdoc fragment, edited in an embedded designer.
     */
    static class ShapeTextEditor extends InputToolBar {
        private final DocBuilder frame;

        ShapeTextEditor(DocBuilder frame) {
            this.frame = frame;
            setIcon(Resource.getIcon("edit"));
        }

        protected void onActivate() {
            XdocEditorFrame editor = new XdocEditorFrame(frame);
            editor.open(getText());
            if (editor.confirmed) {
                setText(editor.getXml());
            }
        }
    }

    /**
     * Source editor of the sub-document. It replaces the standard button with a vertical bar of
     * browse, edit and convert-to-embedded buttons. Convert is shown only while the field holds
     * text.
     */
    static class AttachmentEditor extends InputToolBar {
        private JButton convertButton;
        final DocPropertyPanel owner;

        public AttachmentEditor(DocPropertyPanel provider1) {
            super("");
            owner = provider1;
            JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
            toolBar.setRollover(true);
            toolBar.setFloatable(false);
            toolBar.setBorder(null);
            JButton open = new JButton(Resource.getIcon("open"));
            open.setToolTipText("选择");
            open.addActionListener(new AttachmentBrowseListener(this));
            toolBar.add(open);
            JButton edit = new JButton(Resource.getIcon("edit"));
            edit.setToolTipText("编辑");
            edit.addActionListener(new SubDocumentListener(this));
            toolBar.add(edit);

            convertButton = new JButton(Resource.getIcon("insert"));
            convertButton.setToolTipText("转为内置");
            convertButton.addActionListener(new ReloadSourceListener(this));
            convertButton.setVisible(false);
            toolBar.add(convertButton);
            // Removes the inherited button so the vertical tool bar takes its place on the east
            // side.
            remove(button);
            add(toolBar, BorderLayout.EAST);
        }

        public void setText(String text) {
            super.setText(text);
            // Guards calls made before the constructor has assigned convertButton.
            if (convertButton != null) {
                convertButton.setVisible(text.length() > 0 ? true : false);
            }
        }
    }

    /**
     * SQL field whose button runs the owner's runQuery; failures are shown instead of thrown.
     */
    static class QueryEditor extends InputToolBar {
        private final DocPropertyPanel provider;

        public QueryEditor(DocPropertyPanel provider, DocBuilder frame1) {
            this.provider = provider;
            setIcon(Resource.getIcon("qrybld"));
            getInput().addKeyListener(AutoCloseKeyListener.forEditor(frame1));
        }

        protected void onActivate() {
            try {
                provider.runQuery();
            } catch (HgException e1) {
                ErrorHandler.showErrorIn(null, e1);
            }
        }
    }

    /**
     * Palette field whose button fills in a random list of colours and reports the change as a
     * user edit would.
     */
    static class ColorPaletteEditor extends InputToolBar2 {
        public ColorPaletteEditor(DocPropertyPanel provider) {

            setIcon2(Resource.getIcon("run"));
            button.setToolTipText("自动生成");
        }

        /**
         * Picks 24 distinct named colours, skipping white, black and any light colour, and joins
         * their ColorUtil values with commas.
         */
        private String randomColors() {
            StringBuffer colors = new StringBuffer();
            Object[] colorNames = ColorUtil.colorNames.keySet().toArray();
            Set names = new HashSet();
            names.add("white");
            names.add("black");
            Random r = new Random();
            for (int i = 0; i < 24; i++) {
                if (i > 0) {
                    colors.append(",");
                }
                String name = (String) colorNames[Math.abs(r.nextInt()) % ColorUtil.colorNames.size()];
                // A name already taken, one of the two preset exclusions, or one that counts as
                // light is drawn again.
                while (names.contains(name) || isLightColor(name)) {
                    name = (String) colorNames[Math.abs(new Random().nextInt())
                            % ColorUtil.colorNames.size()];
                }
                names.add(name);
                colors.append(ColorUtil.colorNames.get(name));
            }

            return colors.toString();
        }

        /**
         * Light means every channel above 128: (200,200,200) is light, (200,200,100) is not. A
         * name that fails to parse counts as black, so not light.
         */
        private boolean isLightColor(String name) {
            Color color = ColorUtil.parseColor((String) ColorUtil.colorNames.get(name), Color.BLACK);
            if (color.getRed() > 128 && color.getGreen() > 128 && color.getBlue() > 128) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * fireChanged sends the new palette to the listener so it is applied as well as shown.
         */
        protected void onReset() {
            super.setText2(randomColors());
            fireChanged();
        }
    }

    /**
     * Data field whose button opens the owner's chart data dialog through editData.
     */
    static class DataEditor extends InputToolBar {
        private final DocPropertyPanel provider;

        public DataEditor(DocPropertyPanel provider, DocBuilder frame1) {
            this.provider = provider;
            setIcon(Resource.getIcon("edit"));
        }

        protected void onActivate() {
            provider.editData();
        }
    }

    /**
     * Renders each table cell as a new button captioned with the cell value's text.
     */
    static class ButtonCellRenderer extends DefaultTableCellRenderer {
        ButtonCellRenderer(DocPropertyPanel provider) {
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            return new JButton(value.toString());
        }

    }

}
