/*
 * Represents one form field placed on a page, built from a name, a design rectangle, a type string
 * and a String-valued attribute map. The matching Swing widget is built once, cached, and
 * converted to and from a string value. setValue validates a value and, when a format code is set,
 * keeps the raw text in rawValue while the widget shows the formatted text. getValue2 reads the
 * value back, or returns rawValue when a format is set. setLocation adds the widget to a parent
 * and scales its bounds and font. The same instance listens to its own widgets for clicks, focus
 * changes, slider moves and colour-cell rendering. Static helpers paint widget trees and turn
 * numbers and dates into Chinese numerals.
 */
package com.hg.jpdprint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;

/**
 * One instance is the listener for every widget it builds. actionMode selects what a click does: 0
 * navigate to the option attribute (also used by the "button" type, which never changes it), 1
 * file open or save, 2 xselect picker, 3 media target, 4 clear signature, 5 new captcha, 6 html
 * toolbar combos.
 */
public class Item implements ActionListener, FocusListener, ListCellRenderer, ChangeListener{
    private Rectangle bounds;
    private String type;
    private String name;
    /**
     * Raw Map read only through getAttributeOrDefault, which casts each value to String; a null
     * map behaves like an empty one.
     */
    private Map attributes;
    /**
     * Starts as the "value" attribute after placeholder substitution and is what clearValue
     * re-applies; for file types setValue also stores the whole data URL here.
     */
    private String value;
    private Color background;
    /**
     * Set inside getComp by the branch that builds the widget; 0 stays in force for types whose
     * branch does not assign it.
     */
    private int actionMode = 0;
    /**
     * Format code from the "format" attribute, "" when absent; any non-empty code makes rawValue
     * the value reported by getValue2.
     */
    private String format;

    private String fontName;
    private int fontSize;
    private Color foreground;
    private int fontStyle;

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public Rectangle getRect() {
        return bounds;
    }
    
    /**
     * Formats the current moment with the given SimpleDateFormat pattern; the constructor uses it
     * to expand the %date%, %time% and %datetime% placeholders.
     */
    public static String date(String format) {
        return new SimpleDateFormat(format)
                .format(Calendar.getInstance().getTime());
    }

    /**
     * Horizontal alignment from the font attribute's align key; only the text field, date and
     * label widgets apply it.
     */
    private int alignment = JTextField.LEFT;

    /**
     * Built lazily by getComp and then reused; the constructor always ends up building it, because
     * setValue calls getComp (directly or through validateValue) whether or not the value is
     * empty.
     */
    private JComponent component;

    /**
     * One row per line of the option attribute: [0] is the stored key, [1] the displayed text.
     * Splitting "" still yields one row of two empty strings, so options[0] always exists after
     * construction.
     */
    private String[][] options;

    /**
     * Six pixels of top and bottom padding, shared by every check box and radio button in
     * multi-option panels.
     */
    private static final Border emptyBorder = BorderFactory.createEmptyBorder(6, 0, 6, 0);
    /**
     * Unformatted text behind a formatted display; updated by setValue and focusLost, returned by
     * getValue2 when format is set.
     */
    private String rawValue = "";
    /**
     * Last validation message, or null after a passing check; focusGained re-shows it.
     */
    private String errorMessage = null;

    /**
     * The aliases are tested against the type parameter: "image" becomes "fileimg", "xdoc" becomes
     * "file" and "barcode" becomes "textarea", so every later branch sees only the aliased names.
     */
    public Item(String name, Rectangle bounds, String type, Map attributes) {
        this.name = name;
        this.bounds = bounds;
        this.type = type;
        if(type.equals("image")) {
            this.type = "fileimg";
        }
        if(type.equals("xdoc")) {
            this.type = "file";
        }
        if (type.equals("barcode")) {
            this.type = "textarea";
        }
        this.attributes = attributes;

        // getAttribute returns "" for a missing key, so option and value are never null and the
        // equals and split calls below cannot meet null.
        String option = getAttribute("option");
        value = getAttribute("value");

        // Only an exact placeholder is replaced; text such as "Today %date%" is kept literally.
        if (value.equals("%date%")) {
            value = date(DATE_FORMAT);
        } else if (value.equals("%time%")) {
            value = date(TIME_FORMAT);
        } else if (value.equals("%datetime%")) {
            value = date(DATETIME_FORMAT);
        } else if (value.equals("%user%")) {
            value = System.getProperty("user.name", "");
        }

        // Only the first comma splits a line: "1,a,b" gives key "1" and text "a,b", while "Red"
        // with no comma gives key and text both "Red".
        String[] lines = option.split("\n");
        options = new String[lines.length][2];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf(",") >= 0) {
                options[i][0] = lines[i].substring(0, lines[i].indexOf(","));
                options[i][1] = lines[i].substring(lines[i].indexOf(",") + 1);
            } else {
                options[i][0] = lines[i];
                options[i][1] = lines[i];
            }
        }

        // Passes null as the fallback, so background can stay null; each widget branch tests for
        // null before applying it, and check and radio substitute white in getComp.
        background = DrawCommand2.parseColor(getAttribute("color"), null);
        format = getAttribute("format");
        
        // The font attribute is a semicolon list of key=value pairs. For example
        // "name=Serif;size=12;style=bi;align=right" gives Serif, 12 points, BOLD|ITALIC and right
        // alignment. Pairs without "=" are skipped, and an unparsable size leaves the default of
        // 14.
        String sFont = getAttribute("font");
        String[] fontOpts = sFont.split(";");
        this.fontName = "Dialog";
        this.fontSize = 14;
        this.foreground = Color.BLACK;
        this.fontStyle = Font.PLAIN;
        for (int i = 0; i < fontOpts.length; i++) {
            String[] f = fontOpts[i].split("=");
            if (f.length > 1) {
                if (f[0].equals("name")) {
                    this.fontName = f[1];
                } else if (f[0].equals("size")) {
                    try {
                        this.fontSize = Integer.parseInt(f[1]);
                    } catch (Exception e) {

                    }
                } else if (f[0].equals("color")) {
                    // The colour key passes Color.WHITE as its fallback, while foreground defaults
                    // to BLACK when no colour key is given.
                    this.foreground = DrawCommand2.parseColor(f[1], Color.WHITE);
                } else if (f[0].equals("style")) {
                    // Style letters are searched anywhere in the value and OR-ed together, so "bi"
                    // and "ib" both give BOLD|ITALIC.
                    if (f[1].indexOf("i") >= 0) {
                        this.fontStyle |= Font.ITALIC;
                    }
                    if (f[1].indexOf("b") >= 0) {
                        this.fontStyle |= Font.BOLD;
                    }
                } else if (f[0].equals("align")) {
                    if (f[1].equals("right")) {
                        this.alignment = JTextField.RIGHT;
                    } else if (f[1].equals("center")) {
                        this.alignment = JTextField.CENTER;
                    }
                }
            }
        }
        // The chosen font is probed at PLAIN style for the one test character; if it cannot
        // display it, the name reverts to Dialog while size, style and colour are kept.
        if (!(new Font(fontName, Font.PLAIN, fontSize)).canDisplay(0x6c49)) { // 测试当前字体是否支持中文
            this.fontName = "Dialog";
        }
        // Builds the widget and pushes the initial value. Inside getComp the nested setValue finds
        // component already assigned, so it does not recurse. A non-empty value that fails
        // validation leaves the widget empty and marks it red.
        setValue(value);
    }

    private String getAttribute(String s) {
        return getAttributeOrDefault(s, "");
    }

    /**
     * Returns the default only when the key is absent; a key mapped to a non-String value fails
     * the cast.
     */
    private String getAttributeOrDefault(String key, String defaultStr) {
        return (String) (attributes != null && attributes.containsKey(key) ? attributes.get(key) : defaultStr);
    }


    /**
     * Builds the widget for the current type once and caches it, then applies tooltip, colours,
     * border, initial value, enable and visible state, and an unscaled font. Composite types keep
     * their parts at fixed child indices, and getValue2, setValue, setEnable, applyScale and
     * actionPerformed all depend on those indices.
     */
    public JComponent getComp() {
        if (component == null) {
            // An empty tooltip becomes null, so Swing shows no tooltip rather than an empty one.
            String sTip = getAttributeOrDefault("tooltip", "");
            if (sTip.length() == 0) {
                sTip = null;
            }
            // With several option rows, child i of the panel is the box for options[i]; getValue2
            // and setValue rely on that order. A single row gives a bare JCheckBox, and the other
            // methods tell the two shapes apart with instanceof.
            if (type.equals("check")) {
                if (background == null) {
                    background = Color.WHITE;
                }
                if (options.length > 1) {
                    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    for (int i = 0; i < options.length; i++) {
                        JCheckBox c = new JCheckBox(options[i][1]);
                        if (background != null) {
                            c.setBackground(background);
                        }
                        c.setToolTipText(sTip);
                        c.setBorder(emptyBorder);
                        c.setForeground(foreground);
                        p.add(c);
                    }
                    component = p;
                } else {
                    // The single-box form skips the per-box styling above; the shared block after
                    // the type branches gives it tooltip, colours and border.
                    component = new javax.swing.JCheckBox(options[0][1]);
                }
            } else if (type.equals("radio")) {

                if (background == null) {
                    background = Color.WHITE;
                }
                if (options.length > 1) {
                    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    // The ButtonGroup makes the buttons exclusive. setValue clears it through the
                    // first button's model, which only works because each button was added here.
                    ButtonGroup g = new ButtonGroup();
                    for (int i = 0; i < options.length; i++) {
                        JRadioButton c = new JRadioButton(options[i][1]);
                        g.add(c);
                        if (background != null) {
                            c.setBackground(background);
                        }
                        c.setToolTipText(sTip);
                        c.setBorder(emptyBorder);
                        c.setForeground(foreground);
                        p.add(c);
                    }
                    component = p;
                } else {
                    component = new JRadioButton(options[0][1]);
                }
            } else if (type.equals("combo") || type.equals("select")) {

                // Both types list the display texts with tabs widened to four spaces; the selected
                // index maps back to options for the stored key.
                JComboBox c = new JComboBox();
                for (int i = 0; i < options.length; i++) {
                    c.addItem(options[i][1].replaceAll("\t", "    "));
                }
                // Only "combo" can be edited; its editor gets this focus listener so format and
                // validation apply when typing ends.
                if (type.equals("combo")) {
                    c.setEditable(true);
                    c.getEditor().getEditorComponent().addFocusListener(this);
                }
                component = c;
            } else if (type.equals("color")) {
                // Same swatch combo that the html toolbar uses; the value is the selected
                // "#rrggbb" string.
                component = createColorCombo();
            } else if (type.equals("textarea")) {
                // The text area lives inside a scroll pane, so every other method reaches it as
                // viewport child 0.
                JTextArea t = new JTextArea();

                t.setLineWrap(true);
                t.setBorder(BorderFactory.createEmptyBorder());
                t.setToolTipText(sTip);
                if (background != null) {
                    t.setBackground(background);
                }
                t.setForeground(foreground);

                t.addFocusListener(this);
                component = new JScrollPane(t);

            } else if (type.equals("xselect")) {

                // Child 0 is the text field read by getValue2 and child 1 the picker button; a
                // click calls back into the page with the item name.
                JPanel p = new JPanel(new BorderLayout());

                JTextField f = new JTextField();
                f.setBorder(null);

                JButton b = new JButton(Resource.getIcon("sel"));
                b.setBackground(Color.WHITE);
                b.setBorder(BorderFactory.createEmptyBorder());
                b.addActionListener(this);
                actionMode = 2;

                p.add(f, BorderLayout.CENTER);
                p.add(b, BorderLayout.EAST);
                component = p;

            } else if (type.equals("list")) {

                // The list shows display texts; getValue2 maps selected indices back to option
                // keys.
                String[] s = new String[options.length];
                for (int i = 0; i < s.length; i++) {
                    s[i] = options[i][1].replaceAll("\t", "    ");
                }
                JList ls = new JList(s);
                ls.setToolTipText(sTip);
                if (background != null) {
                    ls.setBackground(background);
                }
                ls.setForeground(foreground);
                component = new JScrollPane(ls);

            } else if (type.equals("password")) {
                JPasswordField f = new JPasswordField();
                component = f;
            } else if (type.equals("button")) {
                // The caption comes from setValue; actionMode stays 0, so a click navigates to the
                // option attribute string.
                JButton b = new JButton();
                b.addActionListener(this);
                component = b;
            } else if (type.startsWith("file")) {
                // Children of fp by add order: 0 path field, 1 open button, 2 save button.
                // Children of p: 0 fp (SOUTH), 1 the FormPanel preview (CENTER). actionPerformed
                // tells the two buttons apart by index 1, and setValue toggles index 2.
                JPanel fp = new JPanel(new BorderLayout());

                JTextField f = new JTextField();
                f.setBorder(BorderFactory.createEmptyBorder());
                if (background != null) {
                    f.setBackground(background);
                }
                f.setForeground(foreground);

                fp.add(f, BorderLayout.CENTER);

                JButton b = new JButton(Resource.getIcon("open"));
                b.setBackground(Color.WHITE);
                b.setBorder(null);
                if (background != null) {
                    b.setBackground(background);
                }

                b.addActionListener(this);
                fp.add(b, BorderLayout.EAST);

                JButton bSave = new JButton(Resource.getIcon("save"));
                bSave.setBorder(null);
                if (background != null) {
                    bSave.setBackground(background);
                }

                fp.add(bSave, BorderLayout.WEST);
                // The save button stays hidden until setValue stores a non-empty value it could
                // write out.
                bSave.setVisible(false);
                bSave.addActionListener(this);

                
                JPanel p = new JPanel(new BorderLayout());
                // Alpha 0 makes the outer panel transparent so only the preview and the button
                // strip paint.
                p.setBackground(new Color(0,0,0,0));
                p.add(fp,BorderLayout.SOUTH);

                FormPanel fileImgPanel = new FormPanel();
                if (background != null) {
                    fileImgPanel.setBackground(background);
                }
                
                p.add(fileImgPanel,BorderLayout.CENTER);

                actionMode = 1;

                component = p;
            } else if (type.equals("sign")) {
                // Child 0 is the clear button and child 1 the sketching FormPanel; getValue2
                // exports child 1's image, and actionMode 4 empties it.
                JButton b = new JButton(Resource.getIcon("clear"));
                b.addActionListener(this);

                b.setBorder(null);
                if (background != null) {
                    b.setBackground(background);
                }

                JPanel p = new JPanel(new BorderLayout());
                p.setBackground(new Color(0,0,0,0));
                p.add(b,BorderLayout.SOUTH);

                FormPanel signPanel = new FormPanel();
                signPanel.setSketching(true);

                p.add(signPanel,BorderLayout.CENTER);

                actionMode = 4;

                component = p;

            } else if (type.equals("hidden")) {
                // Hidden fields hold a value in an invisible text area; setLocation returns early
                // for them, so they are never added to a parent.
                JTextArea j = new JTextArea();
                j.setVisible(false);
                component = j;
            } else if (type.equals("date")) {
                // Passes this item to the calendar widget; getValue2 and setValue use its getText
                // and setText.
                component = new CalendarDelegate(this);
                ((CalendarDelegate) component).setHorizontalAlignment(alignment);
            } else if (type.equals("label")) {
                component = new JLabel();
                ((JLabel) component).setHorizontalAlignment(alignment);
                if (background != null) {
                    component.setBackground(background);
                    component.setOpaque(true);
                }
            } else if (type.equals("time")) {
                // Hours, minutes and seconds spinners in that order; getValue2 and setValue walk
                // children 0 to 2.
                JPanel p = new JPanel(new GridLayout(1, 3));
                p.add(new JSpinner());
                p.add(new JSpinner());
                p.add(new JSpinner());
                component = p;
            } else if (type.equals("datetime")) {
                JPanel p = new JPanel(new GridLayout(1, 3));
                p.add(new JSpinner());
                p.add(new JSpinner());
                p.add(new JSpinner());
                // Fixes the spinner strip at 3*36+2 = 110 pixels wide so the calendar in CENTER
                // takes the remaining width.
                p.setPreferredSize(new Dimension(3 * 36 + 2, 0));

                JPanel p1 = new JPanel(new BorderLayout());
                p1.add(new CalendarDelegate(this), BorderLayout.CENTER);
                p1.add(p, BorderLayout.EAST);
                component = p1;
            } else if (type.equals("spinner")) {
                // The "######" pattern shows whole numbers without grouping separators.
                component = new JSpinner();
                ((JSpinner) component).setEditor(new JSpinner.NumberEditor((JSpinner) component, "######"));

            } else if (type.equals("slider")) {
                component = new JSlider();
                ((JSlider) component).addChangeListener(this);
                // A missing or non-integer minValue or maxValue leaves the slider's own bound
                // unchanged; the defaults 0 and 100 match JSlider's.
                try {
                    ((JSlider) component).setMinimum(Integer.parseInt(getAttributeOrDefault("minValue", "0")));
                } catch (Exception e) {
                }
                try {
                    ((JSlider) component).setMaximum(Integer.parseInt(getAttributeOrDefault("maxValue", "100")));
                } catch (Exception e) {
                }

            } else if (type.equals("video")) {
                // The button's name, not its caption, holds the navigation target; setValue writes
                // it and a click follows it when non-empty.
                component = new JButton(Resource.getString("Play"));
                ((JButton) component).addActionListener(this);
                actionMode = 3;
            } else if (type.equals("audio")) {
                component = new JButton(Resource.getString("Play"));
                ((JButton) component).addActionListener(this);
                actionMode = 3;
            } else if (type.equals("html")) {
                // Child 0 of the container is the scroll pane holding the editor and child 1 the
                // toolbar. The names "name", "size" and "color" set on the toolbar combos are how
                // actionPerformed tells them apart.
                JEditorPane j = new JEditorPane();
                j.setContentType("text/html");
                JPanel container = new JPanel(new BorderLayout());

                container.add(new JScrollPane(j), BorderLayout.CENTER);
                JToolBar tb = new JToolBar();

                container.add(tb, BorderLayout.NORTH);
                JComboBox fontFamily = new JComboBox();
                // Fills the font combo with every family installed on the local machine.
                String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                for (int i = 0; i < fontNames.length; i++) {
                    fontFamily.addItem(fontNames[i]);
                }
                fontFamily.setPreferredSize(new Dimension(100, 24));
                fontFamily.setMaximumSize(fontFamily.getPreferredSize());
                fontFamily.setMinimumSize(fontFamily.getPreferredSize());
                fontFamily.setName("name");
                fontFamily.addActionListener(this);
                tb.add(fontFamily);

                JComboBox fontSize = new JComboBox();
                // Fixed size list whose preselected "14" matches the default font size;
                // actionPerformed parses the chosen entry with Integer.parseInt.
                String[] fontSizes = new String[]{"6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};
                for (int i = 0; i < fontSizes.length; i++) {
                    fontSize.addItem(fontSizes[i]);
                }
                fontSize.setSelectedItem("14");
                fontSize.setPreferredSize(new Dimension(56, 24));
                fontSize.setMaximumSize(fontSize.getPreferredSize());
                fontSize.addActionListener(this);
                fontSize.setName("size");
                tb.add(fontSize);

                Font _font = new Font("Dialog", Font.BOLD, 14);

                JButton _b = new JButton();
                _b.setFont(_font);
                Dimension size = new Dimension(24, 24);
                _b.setPreferredSize(size);
                _b.setMaximumSize(size);
                // setAction replaces the button text with the action's name, so the caption is set
                // again afterwards.
                _b.setAction(new StyledEditorKit.BoldAction());
                _b.setText("B");
                tb.add(_b);

                _b = new JButton();
                _b.setFont(_font);
                _b.setPreferredSize(size);
                _b.setMaximumSize(size);
                _b.setAction(new StyledEditorKit.ItalicAction());
                _b.setText("I");
                tb.add(_b);

                _b = new JButton();
                _b.setFont(_font);
                _b.setPreferredSize(size);
                _b.setMaximumSize(size);
                _b.setAction(new StyledEditorKit.UnderlineAction());
                _b.setText("U");
                tb.add(_b);

                // Reuses the swatch combo but makes it non-editable, so only the thirteen preset
                // colours can be chosen.
                JComboBox comboBox = createColorCombo();
                comboBox.setBackground(Color.BLACK);
                comboBox.addActionListener(this);
                comboBox.setName("color");
                comboBox.setEditable(false);
                comboBox.setPreferredSize(new Dimension(80, 24));
                comboBox.setMaximumSize(comboBox.getPreferredSize());
                tb.add(comboBox);

                _b = new JButton();
                _b.setPreferredSize(size);
                _b.setMaximumSize(size);
                // The integers 0, 1 and 2 are StyleConstants' left, center and right alignments;
                // the same codes choose the drawn icon.
                _b.setAction(new StyledEditorKit.AlignmentAction("Left Align", 0));
                // Clears the action name that setAction put on the button so only the icon shows.
                _b.setText(null);
                _b.setIcon(createAlignIcon(0));
                tb.add(_b);

                _b = new JButton();
                _b.setPreferredSize(size);
                _b.setMaximumSize(size);
                _b.setAction(new StyledEditorKit.AlignmentAction("Center Align", 1));
                _b.setText(null);
                _b.setIcon(createAlignIcon(1));
                tb.add(_b);

                _b = new JButton();
                _b.setPreferredSize(size);
                _b.setMaximumSize(size);
                _b.setAction(new StyledEditorKit.AlignmentAction("Right Align", 2));
                _b.setText(null);
                _b.setIcon(createAlignIcon(2));
                tb.add(_b);

                actionMode = 6;
                component = container;
            } else if (type.equals("verify")) {
                // Child 0 is the input field, child 1 the code label and child 2 the refresh
                // button. The label's name holds an image URL, and an empty name means a locally
                // generated code.
                JPanel p = new JPanel(new BorderLayout());
                p.add(new JTextField(), BorderLayout.NORTH);
                JLabel l = new JLabel();
                l.setOpaque(true);
                l.setHorizontalAlignment(JLabel.CENTER);
                l.setBackground(Color.WHITE);
                // Starting with "" lets refreshCaptcha and validateValue call length() on the name
                // before setValue has stored anything.
                l.setName("");

                p.add(l, BorderLayout.CENTER);

                JButton b = new JButton("看不清?");
                b.setBorder(null);
                p.add(b, BorderLayout.SOUTH);
                b.addActionListener(this);
                component = p;
                actionMode = 5;
            } else if(type.equals("table")) {
                // Placeholder button with no listener; getValue2 returns "" for it and setValue
                // leaves it untouched.
                JButton button = new JButton("表格");
                component = button;
            } else {//textField
                // Any type not matched above, including unknown strings, becomes a text field with
                // this focus listener.
                JTextField f = new JTextField();
                f.setHorizontalAlignment(alignment);

                f.addFocusListener(this);
                component = f;
            }
            // For composite types these settings land on the outer panel; the inner widgets got
            // their own styling above.
            component.setToolTipText(sTip);
            if (background != null) {
                component.setBackground(background);
            }
            component.setForeground(foreground);

            // validateValue later replaces this border with a red one on failure or with none on
            // success.
            if (type.startsWith("file") || type.equals("sign")) {
                component.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            } else {
                component.setBorder(null);
            }
            // Pushes the initial value now that the widget exists; the constructor's own setValue
            // may come first, so the value is applied twice on construction.
            if (value.length() > 0) {
                setValue(value);
            }

            // A missing or empty attribute counts as "true"; any other text than "true", such as
            // "false" or "no", disables the field.
            String enable = getAttributeOrDefault("enable", "true");
            if(enable.length() == 0) {
                enable = "true";
            }
            setEnable(enable.equals("true"));

            String visible = getAttributeOrDefault("visible", "true");
            if(visible.length() == 0) {
                visible = "true";
            }
            component.setVisible(visible.equals("true"));
            
            // Font at scale 1 until setLocation applies the page scale.
            applyScale(1);
        }
        return component;
    }

    /**
     * Draws three black lines on a 16x16 transparent image: code 0 shortens the bottom line to x
     * 2..8, code 1 centers short lines at x 4..10, code 2 right-aligns the short line at x 8..13,
     * and any other code gives a blank icon.
     */
    private Icon createAlignIcon(int type) {
        BufferedImage bufferedImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) bufferedImage.getGraphics();
        g2.setColor(Color.BLACK);
        if (type == 0) { //left
            g2.drawLine(2, 2, 13, 2);
            g2.drawLine(2, 6, 13, 6);
            g2.drawLine(2, 10, 8, 10);
        } else if (type == 1) {
            g2.drawLine(4, 2, 10, 2);
            g2.drawLine(2, 6, 13, 6);
            g2.drawLine(4, 10, 10, 10);
        } else if (type == 2) {
            g2.drawLine(2, 2, 13, 2);
            g2.drawLine(2, 6, 13, 6);
            g2.drawLine(8, 10, 13, 10);
        }

        g2.dispose();
        return new ImageIcon(bufferedImage);
    }

    /**
     * Entries are "#rrggbb" strings, and this item renders each one as a colour swatch. For
     * example Color.orange (255,200,0) gives "#ffc800".
     */
    private JComboBox createColorCombo() {
        JComboBox comboBox;
        comboBox = new JComboBox();
        comboBox.setEditable(true);
        comboBox.setRenderer(this);
        Color[] colors = new Color[]{Color.black, Color.darkGray, Color.gray, Color.lightGray, Color.red, Color.magenta, Color.pink, Color.blue, Color.cyan, Color.green, Color.orange, Color.yellow, Color.white};
        for (int i = 0; i < colors.length; i++) {
            Color color = colors[i];
            // Each channel goes through toHex so every entry is exactly seven characters.
            comboBox.addItem(new StringBuffer().append("#").append(toHex(color.getRed())).append(toHex(color.getGreen())).append(toHex(color.getBlue())).toString());
        }
        return comboBox;
    }

    /**
     * Pads a single hex digit to two: 10 gives "0a" and 200 gives "c8". The channels passed in are
     * 0 to 255, so the result never exceeds two digits.
     */
    private String toHex(int red) {
        String r = Integer.toHexString(red);
        if (r.length() == 1) {
            r = new StringBuffer().append("0").append(r).toString();
        }
        return r;
    }

    /**
     * Multi-option check and radio toggle each child box, textarea and list toggle the widget
     * inside the scroll pane, and file types toggle every part of the bottom strip. The outer
     * component is always toggled last, covering every other type.
     */
    public void setEnable(boolean b) {
        if (type.equals("check")) {
            if (!(component instanceof JCheckBox)) {
                for (int i = 0; i < component.getComponentCount(); i++) {
                    ((JCheckBox) component.getComponent(i)).setEnabled(b);
                }
            }
        } else if (type.equals("radio")) {
            if (!(component instanceof JRadioButton)) {
                for (int i = 0; i < component.getComponentCount(); i++) {
                    ((JRadioButton) component.getComponent(i)).setEnabled(b);
                }
            }
        } else if (type.equals("textarea")) {
            ((JTextArea) ((JScrollPane) component).getViewport().getComponent(0)).setEnabled(b);
        } else if (type.equals("list")) {
            ((JList) ((JScrollPane) component).getViewport().getComponent(0)).setEnabled(b);
        } else if (type.equals("password")) {
            ((JPasswordField) component).setEnabled(b);
        } else if (type.equals("date")) {
            ((CalendarDelegate) component).setEnabled(b);
        } else if (type.startsWith("file")) {
            // Index 0 of the file panel is the strip holding path field, open and save buttons;
            // the preview panel is left as is.
            JComponent c = (JComponent) component.getComponent(0);
            for (int i = 0; i < c.getComponentCount(); i++) {
                c.getComponent(i).setEnabled(b);
            }
        }
        component.setEnabled(b);
    }

    /**
     * 取得控件当前的值；设置了格式时返回未格式化的原始值
     * @return
     */
    protected String getValue2() {
        // With a format code the raw value is returned without reading the widget, so rawValue
        // must be kept current by setValue and focusLost.
        if(format.length()>0) {
            return rawValue;
        }

        // Ensures the widget exists before any cast below.
        component = getComp();
        String result = "";
        // Multi-option check boxes join the keys of checked boxes with commas in option order.
        // With keys a, b, c and the first and third checked, the result is "a,c"; none checked
        // gives "".
        if (type.equals("check")) {
            if (!(component instanceof JCheckBox)) {
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JCheckBox c = (JCheckBox) component.getComponent(i);
                    if (c.isSelected()) {
                        if (buff.length() > 0) {
                            buff.append(",");
                        }
                        buff.append(options[i][0]);
                    }
                }
                result = buff.toString();
            } else {
                // A single box reports its key, or "true" when the key is empty; unchecked leaves
                // "".
                if (((JCheckBox) component).isSelected()) {
                    result = options[0][0].length() > 0 ? options[0][0] : "true";
                }
            }

        } else if (type.equals("radio")) {
            // Returns the key of the selected button; with none selected the result stays "".
            if (!(component instanceof JRadioButton)) {
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JRadioButton c = (JRadioButton) component.getComponent(i);
                    if (c.isSelected()) {
                        result = options[i][0];
                    }
                }
            } else {
                // A lone radio button reports "true" or "false", unlike the lone check box, which
                // reports its key.
                result = String.valueOf(((JRadioButton) component).isSelected());
            }
        } else if (type.equals("combo") || type.equals("select")) {
            // "select" always maps the selected index to a key. "combo" does so only when a listed
            // entry is selected and otherwise returns the typed text, which may be null and is
            // turned into "" at the end.
            if (type.equals("select")) {
                if (options != null) {
                    result = options[((JComboBox) component).getSelectedIndex()][0];
                }
            } else {
                if (options != null && ((JComboBox) component).getSelectedIndex() >= 0) {
                    result = options[((JComboBox) component).getSelectedIndex()][0];
                } else {
                    result = (String) ((JComboBox) component).getSelectedItem();
                }
            }
        } else if (type.equals("textarea")) {
            result = ((JTextArea) ((JScrollPane) component).getViewport().getComponent(0)).getText();

        } else if (type.equals("xselect")) {
            result = ((JTextField) component.getComponent(0)).getText();
        } else if (type.equals("list")) {
            // Keys of the selected rows are joined with commas in ascending index order, whatever
            // order they were clicked.
            if (options != null) {
                int[] selIndices = ((JList) ((JScrollPane) component).getViewport().getComponent(0)).getSelectedIndices();
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < selIndices.length; i++) {
                    if (buff.length() > 0) {
                        buff.append(",");
                    }
                    buff.append(options[selIndices[i]][0]);
                }
                result = buff.toString();
            }

        } else if (type.equals("password")) {
            // getPassword returns a char array, so it is turned into a String for the common
            // return type.
            result = String.valueOf(((JPasswordField) component).getPassword());
        } else if (type.equals("button")) {
            result = ((JButton) component).getText();
        } else if (type.equals("hidden")) {
            result = ((JTextArea) component).getText();
        } else if (type.equals("date")) {
            result = ((CalendarDelegate) component).getText();
        } else if (type.startsWith("file")) {
                // A stored data URL wins. Otherwise the path in the field is read and encoded as
                // "data:" + URL-encoded file name + ";base64," + content. For example a path
                // ending in "a b.txt" starts "data:a+b.txt;base64,". Any read or encode error
                // returns "".
                if (value.length() > 0) {
                    result =  value;
                } else {
                    result = ((JTextField) ((JComponent) component.getComponent(0)).getComponent(0)).getText();
                    if(result.length()>0) {
                        // 把文件内容编码为 data:文件名;base64,内容
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        InputStream is = null;
                        try {
                            is = new FileInputStream(result);
                            StreamUtil.copy(is, baos);
                            // Choosing a new file in actionPerformed clears value, which is what
                            // sends getValue2 down this branch.
                            result = new StringBuffer()
                                    .append("data:")
                                    .append(URLEncoder.encode((new File(result)).getName(),"UTF-8"))
                                    .append(";base64,")
                                    .append(StreamUtil.encode(baos.toByteArray()))
                                    .toString();
                        } catch (Exception e) {
                            return "";
                        } finally {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        }

                    }
                }

        } else if (type.equals("label")) {
            result = ((JLabel) component).getText();
        } else if (type.equals("time")) {
            // Each spinner becomes two digits, and out-of-range or non-numeric parts become 0. For
            // example spinners 7, 5 and 75 give "07:05:00".
            StringBuffer ret = new StringBuffer();
            for (int i = 0; i < 3; i++) {
                int value;
                JSpinner f = (JSpinner) component.getComponent(i);
                try {
                    value = Integer.parseInt(f.getValue().toString());
                } catch (Exception e) {
                    value = 0;
                }
                if ((i == 0 && (value < 0 || value > 23))
                        || (i > 0 && (value < 0 || value > 59))) {
                    value = 0;
                }
                if (i > 0) {
                    ret.append(":");
                }
                ret.append(value < 10 ? new StringBuffer().append("0").append(value).toString() : String.valueOf(value));
            }
            result = ret.toString();
        } else if (type.equals("spinner")) {
            result = ((JSpinner) component).getValue().toString();
        } else if (type.equals("slider")) {
            result = String.valueOf(((JSlider) component).getValue());
        } else if (type.equals("video") || type.equals("audio")) {
            // The target string stored on the button's name by setValue.
            result = ((JButton) component).getName();
        } else if (type.equals("color")) {
            result = ((JComboBox) component).getSelectedItem().toString();
        } else if (type.equals("verify")) {
            result = (((JTextField) component.getComponent(0)).getText());
        } else if (type.equals("sign")) {
            try {
                // Scans pixels column by column and stops at the first non-white one; an all-white
                // pad keeps the result "". Any exception, including a null image after the clear
                // button, also leaves "".
                FormPanel filePanel = (FormPanel) component.getComponent(1);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                boolean isBlank = true;
                for (int i = 0; i < filePanel.image.getWidth(); i++) {
                    for (int j = 0; j < filePanel.image.getHeight(); j++) {
                        if (filePanel.image.getRGB(i, j) != Color.WHITE.getRGB()) {
                            isBlank = false;
                            break;
                        }
                    }
                    if (!isBlank) {
                        break;
                    }
                }
                // Drawn pads are exported as PNG in the same data URL shape used by file fields.
                if (!isBlank) {
                    ImageIO.write(filePanel.image, "png", baos);
                    result = new StringBuffer()
                            .append("data:")
                            .append(URLEncoder.encode((new File(result)).getName(),"UTF-8"))
                            .append(";base64,")
                            .append(StreamUtil.encode(baos.toByteArray()))
                            .toString();
                }
            } catch (Exception e) {
            }
        } else if (type.equals("html")) {
            // Returns the editor's full HTML document text, not just the visible characters.
            JScrollPane scrollPane = (JScrollPane) (component).getComponent(0);
            JViewport viewport = scrollPane.getViewport();
            result = ((JEditorPane) viewport.getComponent(0)).getText();
        } else if (type.equals("datetime")) {
            // An empty date gives "" with no time part. Otherwise the three spinners are appended
            // as " HH:mm:ss". With spinners 9, 30 and 0 the suffix is " 09:30:00", and unlike the
            // time type the values are not range-checked.
            result = ((CalendarDelegate) component.getComponent(0)).getText();
            if (result != null && result.length() > 0) {
                StringBuffer ret = new StringBuffer(result);
                JComponent t = (JComponent) component.getComponent(1);
                for (int i = 0; i < 3; i++) {
                    int v;
                    try {
                        v = Integer.parseInt(((JSpinner) t.getComponent(i)).getValue().toString());
                    } catch (Exception e) {
                        v = 0;
                    }
                    ret.append(i == 0 ? " " : ":").append(v < 10 ? "0" + v : String.valueOf(v));
                }
                result = ret.toString();
            }
        } else if (type.equals("table")) {
            //暂时不做处理
            
        } else {
            result = ((JTextField) component).getText();
        }
        // Normalises null, for example from an editable combo with nothing typed, so callers
        // always get a String.
        if (result == null) {
            result = "";
        }
        return result;
    }
    
    /**
     * 验证本表单项是否合法
     * @return true=合法；false=不合法
     */
    public boolean validate() {
        // Reads the current value through getValue2, so formatted fields are checked on their raw
        // value.
        return validateValue(getValue2());
    }
    
    /**
     * Checks in order notNull, maxLength, dataType and, for verify fields, the captcha; the first
     * failure throws, and its message becomes the error. On success the border and error are
     * cleared. On failure a 2-pixel red border is set, the field is scrolled into view inside a
     * PageView2, and false is returned.
     */
    private boolean validateValue(String value) {
        try {
            String attr = getAttribute("notNull");
            if (attr.equals("true")) {
                if (value.length() == 0) {
                    throw new IllegalArgumentException(Resource.getString("notNull"));
                }
            }

            //最大长度

            int maxLength = 0;
            // A missing or non-integer maxLength leaves 0, meaning no limit; with maxLength 5,
            // "abcdef" fails and the message ends in ":5".
            try {
                maxLength = Integer.parseInt(getAttribute("maxLength"));
            } catch (Exception e) {
            }
            if (maxLength > 0 && value.length() > maxLength) {
                throw new IllegalArgumentException(Resource.getString("maxLength") + ":" + maxLength);
            }
            //数据类型
            attr = getAttribute("dataType");
            String sf = "";
            // Type checks run only on non-empty values, so emptiness is governed by notNull alone.
            // SimpleDateFormat.parse is lenient by default and needs only the start of the text to
            // match.
            if (value.length() > 0) {
                try {
                    if (attr.equals("int")) {
                        Integer.parseInt(value);
                    } else if (attr.equals("number")) {
                        Double.parseDouble(value);
                    } else if (attr.equals("date")) {
                        sf = DATE_FORMAT;
                        checkDateFormat(sf, value);
                    } else if(attr.equals("time")) {
                        sf = TIME_FORMAT;
                        checkDateFormat(sf, value);
                    }
                    else if (attr.equals("datetime")) {
                        sf = DATETIME_FORMAT;
                        checkDateFormat(sf, value);
                    }
                } catch (Exception e) {
                    // The message combines localized labels with the expected pattern; for
                    // dataType "date" it ends in " yyyy-MM-dd", and for int and number the pattern
                    // part is empty.
                    throw new IllegalArgumentException(Resource.getString("dataType") + ":" + Resource.getString(attr) + " " + sf);
                }
            }
            //验证码
            if (type.equals("verify")) {
                JLabel l = (JLabel) component.getComponent(1);
                if (l.getName().length() == 0) {
                    String pass = ((JTextField) component.getComponent(0)).getText();
                    if (!pass.equalsIgnoreCase(l.getText())) {
                        throw new IllegalArgumentException("验证码错误");
                    }
                }
            }
            // Success also removes the light grey border that getComp gave file and sign fields.
            getComp().setBorder(null);   
            setErrorMessage(null);
            return true;
        } catch (Exception e) {
            // getComp is called again so a failure during construction still has a widget to mark.
            JComponent comp = getComp();
            comp.setBorder(BorderFactory.createLineBorder(Color.RED,2));
            if(comp.getParent() instanceof PageView2) {
                PageView2 pageView = (PageView2) comp.getParent();
                pageView.scrollRectToVisible(comp.getBounds());
            }

            setErrorMessage(e.getMessage());
        }
        return false;
    }

    private void checkDateFormat(String sf, String value) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat(sf);
        df.parse(value);
    }

    /**
     * Applies a value to the widget. A non-empty value that fails validation is dropped and the
     * widget keeps its old state; "" skips validation so it can always clear the field.
     */
    public void setValue(String value) {
        if (value.length() > 0) {
            if(!validateValue(value)) {
                return;
            }
        }
        // Keeps the raw text and swaps in the formatted text for display; every branch below then
        // sees only the formatted string.
        if(format.length()>0) {
            rawValue = value;
            value = formatValue(rawValue,format);
        }

        component = getComp();
        if (type.equals("check")) {
            if (!(component instanceof JCheckBox)) {
                // A box is checked when its key appears among the comma-separated parts, so "a,c"
                // checks the first and third boxes of keys a, b, c, and every other box is
                // cleared.
                String[] s = value.split(",");
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JCheckBox c = (JCheckBox) component.getComponent(i);
                    c.setSelected(false);
                    for (int j = 0; j < s.length; j++) {
                        if (s[j].equals(options[i][0])) {
                            c.setSelected(true);
                            break;
                        }
                    }
                }
            } else {
                ((JCheckBox) component).setSelected(value.equals("true") || (value.length() > 0 && value.equals(options[0][0])));
            }
        } else if (type.equals("radio")) {
            // Clearing the group first means a value matching no key leaves every button
            // unselected; the return after the first match selects only the first of any duplicate
            // keys.
            if (!(component instanceof JRadioButton)) {
                ((DefaultButtonModel) ((JRadioButton) component.getComponent(0)).getModel()).getGroup().clearSelection();
                for (int i = 0; i < component.getComponentCount(); i++) {
                    JRadioButton c = (JRadioButton) component.getComponent(i);
                    if (value.equals(options[i][0])) {
                        c.setSelected(true);
                        return;
                    }
                }
            } else {
                ((JRadioButton) component).setSelected(value.equals("true") || (value.length() > 0 && value.equals(options[0][0])));
            }
        } else if (type.equals("combo") || type.equals("select")) {
            // A matching key selects its index. Unmatched text is shown as typed in a combo, while
            // a select keeps its previous selection.
            if (options != null) {
                boolean isSet = false;
                for (int i = 0; i < options.length; i++) {
                    if (value.equals(options[i][0])) {
                        ((JComboBox) component).setSelectedIndex(i);
                        isSet = true;
                        break;
                    }
                }
                if (!isSet && type.equals("combo")) {
                    ((JComboBox) component).setSelectedItem(value);
                }
            } else {
                if (type.equals("combo")) {
                    ((JComboBox) component).setSelectedItem(value);
                }
            }
        } else if (type.equals("textarea")) {
            // The caret goes back to the start so the scroll pane shows the top of long text.
            JTextArea j = ((JTextArea) ((JScrollPane) component).getViewport().getComponent(0));
            j.setText(value);
            j.setCaretPosition(0);
        } else if (type.equals("xselect")) {
            ((JTextField) component.getComponent(0)).setText(value);
        } else if (type.equals("list")) {
            // Matching row indices are collected as a comma string and parsed back; with keys a,
            // b, c the value "c,a" gives "0,2" and selects rows 0 and 2.
            JList j = ((JList) ((JScrollPane) component).getViewport().getComponent(0));
            String[] s = value.split(",");
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < options.length; i++) {
                for (int j2 = 0; j2 < s.length; j2++) {
                    if (s[j2].equals(options[i][0])) {
                        if (buff.length() > 0) {
                            buff.append(",");
                        }
                        buff.append(i);
                        break;
                    }
                }
            }
            // Splitting an empty buffer still yields one element, so the length is forced to 0 and
            // no match clears the selection.
            String[] indexes = buff.toString().split(",");
            int[] selIndexes = new int[buff.length() == 0 ? 0 : indexes.length];
            for (int i = 0; i < selIndexes.length; i++) {
                try {
                    selIndexes[i] = Integer.parseInt(indexes[i]);
                } catch (Exception e) {
                }
            }
            j.setSelectedIndices(selIndexes);
        } else if (type.equals("password")) {
            ((JPasswordField) component).setText(value);
        } else if (type.equals("button")) {
            ((JButton) component).setText(value);
        } else if (type.equals("hidden")) {
            ((JTextArea) component).setText(value);
        } else if (type.equals("date")) {
            ((CalendarDelegate) component).setText(value);
        } else if (type.startsWith("file")) {
            // The whole string is stored in value so getValue2 can return it unchanged. For
            // "data:a.png;base64,XXXX", p is 10, the name between index 5 and p is "a.png", and
            // the payload starts at p+8.
            this.value = value;
            int p = value.indexOf(";base64,");
            if (value.startsWith("data:") && p > 0) {
                try {
                    ((JTextField) ((JComponent) component.getComponent(0)).getComponent(0)).setText(URLDecoder.decode(value.substring(5,p),"UTF-8"));
                } catch (Exception e) {
                }
                if(type.equals("fileimg")){
                    try {
                        // Only "fileimg" decodes the payload into the preview; plain files just
                        // show their name, and a failed image read is ignored.
                        this.loadSignatureImage(new ByteArrayInputStream(StreamUtil.decode(this.value.substring(p+8))));
                    } catch (IOException e1) {
                    }
                }
            }
            ((JComponent) component.getComponent(0)).getComponent(2).setVisible(this.value.length()>0);
        } else if (type.equals("label")) {
            ((JLabel) component).setText(value);
        } else if (type.equals("time")) {
            // Parts are split on ":" and missing or non-numeric ones become 0, so "8:30" gives 8,
            // 30 and 0.
            String[] v = value.split(":");
            for (int i = 0; i < 3; i++) {
                int ii;
                if (v.length > i) {
                    try {
                        ii = Integer.parseInt(v[i]);
                    } catch (Exception e) {
                        ii = 0;
                    }
                } else {
                    ii = 0;
                }
                ((JSpinner) component.getComponent(i)).setValue(new Integer(ii));
            }
        } else if (type.equals("datetime")) {
            CalendarDelegate f1 = (CalendarDelegate) component.getComponent(0);
            JComponent t = (JComponent) component.getComponent(1);
            String dt;
            // Up to 10 characters is a date with time 00:00:00. Longer than 11 takes the first 10
            // as the date and everything after index 10 as the time, so "yyyy-MM-dd HH:mm" shaped
            // text gets seconds 0. Exactly 11 characters keeps the date with a zero time.
            if (value.length() <= 10) {
                f1.setText(value);
                dt = "00:00:00";
            } else if (value.length() > 11) {
                f1.setText(value.substring(0, 10));
                dt = value.substring(11);
            } else {
                f1.setText(value.substring(0, 10));
                dt = "00:00:00";
            }
            String[] v = dt.split(":");
            for (int i = 0; i < 3; i++) {
                int ii;
                if (v.length > i) {
                    try {
                        ii = Integer.parseInt(v[i]);
                    } catch (Exception e) {
                        ii = 0;
                    }
                } else {
                    ii = 0;
                }
                ((JSpinner) t.getComponent(i)).setValue(new Integer(ii));
            }
        } else if (type.equals("spinner")) {
            // A non-integer value leaves the spinner's previous number.
            try {
                ((JSpinner) component).setValue(new Integer(Integer.parseInt(value)));
            } catch (Exception e) {
            }
        } else if (type.equals("slider")) {
            // The tooltip mirrors the value as stateChanged does; text that is not an integer
            // leaves both untouched.
            try {
                ((JSlider) component).setValue(Integer.parseInt(value));
                ((JSlider) component).setToolTipText(value);
            } catch (Exception e) {
            }
        } else if (type.equals("video") || type.equals("audio")) {
            ((JButton) component).setName(value);
        } else if (type.equals("color")) {
            ((JComboBox) component).setSelectedItem(value);
        } else if (type.equals("verify")) {
            ((JLabel) component.getComponent(1)).setName(value);
            // The value is stored as the label's name, so refreshCaptcha loads it as an image URL,
            // or makes a local code when it is "".
            refreshCaptcha();
        } else if (type.equals("sign")) {
        } else if (type.equals("html")) {
            // The editor is reached through child 0 of the container and its scroll pane's
            // viewport; setText replaces the whole document.
            JEditorPane j = (JEditorPane) ((JScrollPane) component.getComponent(0)).getViewport().getComponent(0);
            j.setText(value);
        } else if (type.equals("table")) {

        } else { 

            ((JTextField) component).setText(value);
        }
    }

    /**
     * Builds the font at fontSize*scale truncated to int, for example 14*1.5 = 21 and 14*0.7 =
     * 9.8, which becomes 9. For composite types it reaches the inner widgets that show text; other
     * types get it on the outer component.
     */
    private void applyScale(double scale) {
        JComponent c = getComp();
        Font f = new Font(fontName, fontStyle, (int) (fontSize * scale));
        JComponent comp = null;
        if (type.equals("check")) {
            if (!(c instanceof JCheckBox)) {
                for (int i = 0; i < c.getComponentCount(); i++) {
                    ((JCheckBox) c.getComponent(i)).setFont(f);
                }
            } else {
                comp = c;
            }
        } else if (type.equals("radio")) {
            if (!(c instanceof JRadioButton)) {
                for (int i = 0; i < c.getComponentCount(); i++) {
                    ((JRadioButton) c.getComponent(i)).setFont(f);
                }
            } else {
                comp = c;
            }
        } else if (type.equals("textarea")) {
            comp = (JTextArea) ((JScrollPane) c).getViewport().getComponent(0);
        } else if (type.equals("list")) {
            comp = (JList) ((JScrollPane) c).getViewport().getComponent(0);
        } else if (type.startsWith("file")) {
            // Only the bottom strip's children are resized; the preview panel keeps its own font.
            JComponent cp = (JComponent) c.getComponent(0);
            for (int i = 0; i < cp.getComponentCount(); i++) {
                cp.getComponent(i).setFont(f);
            }
        } else if(type.startsWith("time")) {
            // startsWith("time") matches "time" but not "datetime", so only the three time
            // spinners get the font here; datetime falls through to the outer panel.
            for (int i = 0; i < c.getComponentCount(); i++) {
                c.getComponent(i).setFont(f);
            }
        } else {
            comp = c;
        }
        if (comp != null) {
            comp.setFont(f);
        }
    }

    /**
     * 在父容器中布置控件并计算缩放后的位置和大小调整
     * @param parent 父容器
     * @param startX 起始坐标X
     * @param startY 起始坐标Y
     * @param scale 缩放比
     */
    public void setLocation(JComponent parent, int startX, int startY, double scale) {
        // Places the widget on the page: the design rectangle is scaled and offset, so bounds
        // (10,20,100,30) with start (5,5) and scale 2 become (25,45,200,60). It forces visibility
        // on, whatever the visible attribute said.
        if (type.equals("hidden")) {
            return;
        }
        JComponent com = getComp();
        if (parent != null) {
            // Adds the widget only when it has a different parent, so repeated layout passes do
            // not add it twice.
            if (com.getParent() != parent) {
                parent.add(com);
            }
        }
        com.setVisible(true);
        com.setBounds((int) (startX + scale * bounds.x), (int) (startY + scale * bounds.y), (int) (bounds.width * scale), (int) (bounds.height * scale));
        // A wider-than-tall rectangle gives a horizontal slider and any other shape a vertical
        // one.
        if (com instanceof JSlider) { //水平还是垂直滑动条
            ((JSlider) com).setOrientation(bounds.width > bounds.height ? JSlider.HORIZONTAL : JSlider.VERTICAL);
        }
        this.applyScale(scale);
    }

    public void actionPerformed(ActionEvent e) {
        // The parent is taken as a PageView2 or else cast to PageView; the option attribute string
        // is handed to that viewer's go method.
        if (actionMode == 0) {
            JComponent parent = (JComponent) getComp().getParent();
            if (parent instanceof PageView2) {
                ((PageView2) parent).viewer.viewer.go(getAttribute("option"));
            } else {
                ((PageView) parent).document.viewer.go(getAttribute("option"));
            }
        } else if (actionMode == 1) {
            // The image filter only applies to "fileimg"; plain file fields accept any file.
            JFileChooser fc = new JFileChooser();
            if(this.type.equals("fileimg")){ //设置文件类型过滤器
                fc.setFileFilter(new FileExtensionFilter(new String[]{"jpg","png","gif"}));
            }

            // Index 1 of the strip is the open button; any other source here is the save button.
            if (e.getSource() == ((JComponent) component.getComponent(0)).getComponent(1)) {
                JTextField f = (JTextField) ((JComponent) component.getComponent(0)).getComponent(0);
                String fn = f.getText();
                fc.setSelectedFile(new File(fn));

                if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
                    // For images the preview is loaded first, and the path is updated only if
                    // loading did not throw. Clearing value in both branches makes getValue2 read
                    // and encode the newly chosen file.
                    if(this.type.equals("fileimg")){
                        try {
                            this.loadSignatureImage(new FileInputStream(fc.getSelectedFile().getPath()));
                            f.setText(fc.getSelectedFile().getPath());
                            this.value = "";
                        } catch (Exception e1) {
                        }
                    }else{
                        f.setText(fc.getSelectedFile().getPath());
                        this.value = "";
                    }
                }
            } else {
                // Saving only works when value holds a data URL; the decoded file name preselects
                // the save dialog.
                int start = value.indexOf(";base64,");
                if (value.startsWith("data:") && start > 0) {
                    String fn = value.substring(5, start);
                    try {
                        fn = URLDecoder.decode(fn, "UTF-8");
                    } catch (Exception e3) {
                    }
                    fc.setSelectedFile(new File(fn));

                    if (fc.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(fc.getSelectedFile().getPath());
                            // The payload after the 8-character ";base64," marker is decoded and
                            // copied to the chosen file; errors are shown in a message dialog.
                            StreamUtil.copy(new ByteArrayInputStream(StreamUtil.decode(value.substring(start + 8))), os);
                        } catch (Exception e2) {
                            JOptionPane.showMessageDialog(component, e2.getMessage());
                        } finally {
                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } catch (IOException e1) {
                            }
                        }
                    }
                }
            }
        } else if (actionMode == 2) {
            JComponent parent = (JComponent) getComp().getParent();
            // Builds a script call naming this item; an item named dept sends js:onSelect("dept").
            String o = new StringBuffer().append("js:onSelect(\"").append(name).append("\")").toString();
            if (parent instanceof PageView2) {
                ((PageView2) parent).viewer.viewer.go(o);
            } else {
                ((PageView) parent).document.viewer.go(o);
            }
        } else if (actionMode == 3) {
            // The button name set by setValue; an empty name makes the click do nothing.
            String o = ((JButton) getComp()).getName();
            if (o.length() > 0) {
                JComponent parent = (JComponent) getComp().getParent();
                if (parent instanceof PageView2) {
                    ((PageView2) parent).viewer.viewer.go(o);
                } else {
                    ((PageView) parent).document.viewer.go(o);
                }
            }
        } else if (actionMode == 4) {
            // Clearing drops the pad's image, so getValue2 then reports "" for the signature.
            FormPanel fp = (FormPanel) component.getComponent(1);
            fp .image = null;
            fp.repaint();
        } else if (actionMode == 5) {
            refreshCaptcha();
        } else if (actionMode == 6) {
            // Toolbar combos are identified by the names given in getComp; the B, I, U and
            // alignment buttons run their own actions and never reach this listener.
            String name = ((JComponent) e.getSource()).getName();
            if ("color".equals(name)) {
                JComboBox f = (JComboBox) e.getSource();
                String sColor = (String) f.getSelectedItem();
                Color color = DrawCommand2.parseColor(sColor, Color.BLACK);
                // The colour is parsed with BLACK as the fallback argument and applied to the
                // selected text, and the combo itself is painted in that colour.
                new StyledEditorKit.ForegroundAction(new StringBuffer().append("ForegroundAction_").append(sColor).toString(), color).actionPerformed(e);

                f.setBackground(color);
                f.setForeground(color);
            } else if ("name".equals(name)) {
                String fontName = (String) ((JComboBox) e.getSource()).getSelectedItem();
                new StyledEditorKit.FontFamilyAction(new StringBuffer().append("FontFamilyAction_").append(fontName).toString(), fontName).actionPerformed(e);
            } else if ("size".equals(name)) {
                String fontSize = (String) ((JComboBox) e.getSource()).getSelectedItem();
                new StyledEditorKit.FontSizeAction(new StringBuffer().append("FontSizeAction_").append(fontSize).toString(), Integer.parseInt(fontSize)).actionPerformed(e);
            }
        }
    }

    /**
     * A non-empty label name is read as an image URL and shown as the icon, with a failed load
     * clearing it. An empty name generates a four-character hex code drawn in random colours,
     * which validateValue later compares with the typed text.
     */
    private void refreshCaptcha() {
            JLabel l = (JLabel) component.getComponent(1);
            String name = l.getName();

            if (name.length() > 0) {
                try {
                    l.setBackground(Color.WHITE);
                    l.setIcon(new ImageIcon(ImageIO.read(new URL(name))));
                } catch (Exception e1) {
                    l.setIcon(null);
                }
            } else {
                Random rnd = new Random();
                // Codes shorter than four hex digits are left-padded with "0" and longer ones cut
                // to the first four; 0x1f gives "001f" and 0x12345678 gives "1234".
                String hex = Integer.toHexString(Math.abs(rnd.nextInt()));
                if (hex.length() <= 4) {
                    while (hex.length() < 4) {
                        hex =new StringBuffer().append("0").append(hex).toString();
                    }
                } else {
                    hex = hex.substring(0, 4);
                }
                // Before layout the label height is 0, so the size falls back to the design height
                // minus 48; a design height of 80 gives 32. Either way it is at least 12.
                int fontSizeRw = l.getHeight() - 4;
                if (fontSizeRw < 0) {
                    fontSizeRw = this.bounds.height - 48;
                }
                if (fontSizeRw < 12) {
                    fontSizeRw = 12;
                }
                l.setFont(new Font("Dialog", Font.PLAIN, fontSizeRw));
                // Each channel is taken modulo 256, so it stays in Color's 0 to 255 range.
                l.setForeground(new Color(Math.abs(rnd.nextInt()) % 256, Math.abs(rnd.nextInt()) % 256, Math.abs(rnd.nextInt()) % 256));
                l.setBackground(new Color(Math.abs(rnd.nextInt()) % 256, Math.abs(rnd.nextInt()) % 256, Math.abs(rnd.nextInt()) % 256));
                l.setText(hex);
            }
    }

    /**
     * Loads any ImageIO-readable stream into the preview panel at child 1 and repaints it.
     */
    private void loadSignatureImage(InputStream inputStream) throws IOException {
            FormPanel fp = (FormPanel) component.getComponent(1);
            fp.image = ImageIO.read(inputStream);
            fp.repaint();
    }

    /**
     * printComp whitens backgrounds while painting; paintComp paints them as they are.
     */
    public static void printComp(Graphics g, JComponent comp) {
        paintRecursive(g, comp, true);
    }

    public static void paintComp(Graphics g, JComponent comp) {
        paintRecursive(g, comp, false);
    }

    /**
     * Lays out and prints the component, then paints every visible JComponent child again through
     * a graphics translated and clipped to that child's bounds. With blanking on, each background
     * is white only during its own print and is restored right after.
     */
    private static void paintRecursive(Graphics g, JComponent comp, boolean isBlanked2White) {
        comp.doLayout();
        Color bg = comp.getBackground();
        if (isBlanked2White) {
            comp.setBackground(Color.WHITE);
        }
        // print paints the component with its children in their current state; the loop below then
        // repaints each child with the same blanking rule.
        comp.print(g);
        if (isBlanked2White) {
            comp.setBackground(bg);
        }
        for (int i = 0; i < comp.getComponentCount(); i++) {
            Component c = comp.getComponent(i);
            c.doLayout();
            if (c instanceof JComponent && c.isVisible()) {
                // Each child gets its own graphics copy, disposed after use so the caller's
                // graphics keeps its translation and clip.
                Graphics2D g1 = (Graphics2D) g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
                paintRecursive(g1, (JComponent) c, isBlanked2White);
                g1.dispose();
            }
        }
    }

    /**
     * Tries the date-time pattern first, then the date-only pattern; text matching neither yields
     * the current moment rather than an error.
     */
    private static Date parseDate(String text) {
        Date date;
        try {
            date = new SimpleDateFormat(DATETIME_FORMAT).parse(text);
        } catch (Exception e) {
            try {
                date = new SimpleDateFormat(DATE_FORMAT).parse(text);
            } catch (Exception ee) {
                date = new Date();
            }
        }
        return date;
    }

    /**
     * Unparsable text counts as 0, so "abc" with format "n" displays as 0.
     */
    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    // 按格式代码格式化：d:模式、n、c、p、u、l、t、cn、cd、cbn、rmb、n:模式
    private static String formatValue(String value, String format) {
        // Turns a raw value into display text by format code. Empty input, an unknown code or any
        // exception returns the input unchanged. For example "n:#,##0.00" turns "1234.5" into
        // "1,234.50".
        if (value.length() == 0) {
            return value;
        }
        try {
            // "d:" plus a SimpleDateFormat pattern re-renders any date parseDate accepts. The n, c
            // and p codes use the default locale's number, currency and percent formats.
            if (format.startsWith("d:")) {
                value = new SimpleDateFormat(format.substring(2)) .format(parseDate(value));
            } else if(format.equals("n")) {
                value = NumberFormat.getInstance().format(parseDouble(value));
            } else if(format.equals("c")) {
                value = NumberFormat.getCurrencyInstance().format(parseDouble(value));
            } else if(format.equals("p")) {
                value = NumberFormat.getPercentInstance().format(parseDouble(value));
            } else if(format.equals("u")) {
                value = value.toUpperCase();
            } else if(format.equals("l")) {
                value = value.toLowerCase();
            } else if(format.equals("t")) {
                value = value.trim();
            } else if(format.equals("cn")) {
                value = toChineseSimple(value);//数值转换为中文小写数字
            } else if(format.equals("cd")) {
                // The year is spelled digit by digit from the lowercase digit table, while month
                // and day go through toChineseSimple; month 12 becomes "十二" and day 10 becomes
                // "十".
                Date d = parseDate(value);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                // Index i holds the numeral for digit i, so year.charAt(i)-'0' picks the glyph
                // directly.
                String[] number = new String[]{"○","一","二","三","四","五","六","七","八","九"};
                String year = String.valueOf(c.get(Calendar.YEAR));
                StringBuffer sb = new StringBuffer();
                for(int i=0;i<year.length();i++) {
                    sb.append(number[year.charAt(i)-'0']);
                }
                sb.append("年");
                sb.append(toChineseSimple(String.valueOf(c.get(Calendar.MONTH)+1))).append("月");
                sb.append(toChineseSimple(String.valueOf(c.get(Calendar.DAY_OF_MONTH)))).append("日");
                value = sb.toString();
            } else if(format.equals("cbn")) {
                value = toChineseCurrency(value);//数值转换为大写中文
            } else if (format.equals("rmb")) {
                value = toChineseMoney(value);  //按金额单位表示
            }
            else if(format.startsWith("n:")) {
                // "n:" plus a DecimalFormat pattern; parseDouble turns unparsable input into 0
                // first.
                value = new DecimalFormat(format.substring(2)).format(parseDouble(value));
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
    * 转换成中文小写数字    整数部分最多12位
    */
    private static String toChineseSimple(String value) {
        // Lowercase numerals: "105" gives "一百○五" and "-12" gives "负十二".
        return toChineseNumeral(value, false);
    }

    /**
    * 转换成中文大写数字    整数部分最多12位
    */
    private static String toChineseCurrency(String value) {
        // Same conversion as toChineseSimple with the uppercase digit and unit tables.
        return toChineseNumeral(value, true);
    }

    /**
     * 转成人民币大写    整数部分最多12位
     */
    private static String toChineseMoney(String value) {
        // Spells an amount in uppercase money form. "12.34" gives "拾贰元叁角肆分", "100" gives "壹佰元整",
        // "0" gives "零元整", and "0.5" gives "伍角". More than 12 integer characters gives "".
        String[] man = new String[]{"","万","亿"};
        String[] digit = new String[]{"零","壹","贰","叁","肆","伍","陆","柒","捌","玖"};
        String[] chinese = new String[]{"","拾","佰","仟","","拾","佰","仟","","拾","佰","仟"};
        String sNaggative = "负";

        String integer,decimal;
        if(value.indexOf(".")>=0) {
            integer = value.substring(0, value.indexOf("."));
            decimal = value.substring(value.indexOf(".") + 1);
        } else {
            integer = value;
            decimal = "";
            if(integer.equals("0")){
                return new StringBuffer().append(digit[0]).append("元整").toString();
            }
        }
        String result = "";
        if(integer.length()>12) {    //当前能处理的整数最大位数
            return "";
        } else {
            // Walks the integer part from its last character. At positions 0, 4 and 8 from the
            // right it prepends the group marker. A non-zero digit is prepended with its place
            // unit, and a zero only once something already follows it. A leading "-" adds the
            // negative marker, and any other non-digit throws.
            for(int i=integer.length()-1;i>-1;i--) {
                if((integer.length()-i-1)%4==0){
                    result = new StringBuffer().append(man[(integer.length()-i-1)/4]).append(result).toString();
                }
                if(integer.charAt(i) == '-') {
                    result = new StringBuffer().append(sNaggative).append(result).toString();
                }else{
                    int number = Integer.parseInt(String.valueOf(integer.charAt(i)));
                    if(integer.length()-i>=0 && number>0) {
                        result = new StringBuffer().append(digit[number]).append(chinese[integer.length()-i-1]).append(result).toString();
                    } else if(number>0 || result.length()>0) {
                        result = new StringBuffer().append(digit[number]).append(result).toString();
                    }
                }
            }
            // Repeated zeros collapse to one, so "1001" first becomes "壹仟零零壹" and then "壹仟零壹".
            while(result.indexOf(new StringBuffer().append(digit[0]).append(digit[0]).toString())>=0) {
                result = result.replaceAll(new StringBuffer().append(digit[0]).append(digit[0]).toString(),digit[0]);
            }
            // Strips a leading zero, with or without the negative marker, left when the highest
            // digit was zero, for example in "-0".
            if (result.startsWith(digit[0])) {
                result = result.substring(1);
            } else if (result.startsWith(new StringBuffer().append(sNaggative).append(digit[0]).toString())) {
                result = result.substring(2);
            }
            // A leading "壹拾" is shortened to "拾", so 12 reads "拾贰元…".
            if (result.startsWith(new StringBuffer().append(digit[1]).append(chinese[1]).toString())) {
                result = result.substring(1);
            } else if (result.startsWith(new StringBuffer().append(sNaggative).append(digit[1]).append(chinese[1]).toString())) {
                result = new StringBuffer().append(sNaggative).append(result.substring(2)).toString();
            }

            // A value of exactly zero before the point is dropped so "0.05" reads "零角伍分". At most
            // three decimal digits are used, for 角, 分 and 厘.
            if (decimal.length() > 0) {        //处理小数   0.00
                if(result.equals(digit[0])) {
                    result = "";
                } else if(result.equals(new StringBuffer().append(sNaggative).append(digit[0]).toString())){
                    result = sNaggative;
                } else if (result.length()>0) {
                    result = new StringBuffer().append(result).append("元").toString();
                }
                for(int i=0;i<decimal.length() && i<3;i++) {
                    int number = Integer.parseInt(String.valueOf(decimal.charAt(i)));
                    result = new StringBuffer().append(result).append(digit[number]).toString();
                    if(i==0){
                        result = new StringBuffer().append(result).append("角").toString();
                    }else if(i==1){
                        result = new StringBuffer().append(result).append("分").toString();
                    }else if(i==2){
                        result = new StringBuffer().append(result).append("厘").toString();
                    }
                }
            } else if (result.length() == 0 || result.equals(digit[0])
                || result.equals(new StringBuffer().append(sNaggative).append(digit[0]).toString())) {
                // A whole amount that comes out empty or zero returns "" instead of "元整".
                result = "";
            } else {
                result = new StringBuffer().append(result).append("元整").toString();
            }
            // A zero standing right before the 万 or 亿 group markers is removed.
            result = result.replaceAll(new StringBuffer().append(digit[0]).append(man[1]).toString(), man[1]);   //万前面的零取消掉
            result = result.replaceAll(new StringBuffer().append(digit[0]).append(man[2]).toString(), man[2]);   //亿前面的零取消掉
            return result;
        }
    }

    /**
     * Shared numeral converter using the same right-to-left walk as toChineseMoney. A decimal part
     * is read digit by digit after "点": "1.5" in currency mode gives "壹点伍", "-0.5" in lowercase
     * gives "负○点五", and "10000" gives "一万".
     */
    private static String toChineseNumeral(String value, boolean isCurrency) {
        String[] man = new String[]{"","万","亿"};
        String sNaggative = "负";
        String[] digit;
        String[] chinese;
        if(isCurrency){
            digit = new String[]{"零","壹","贰","叁","肆","伍","陆","柒","捌","玖"};
            chinese = new String[]{"","拾","佰","仟","","拾","佰","仟","","拾","佰","仟"};
        } else{
            digit = new String[]{"○","一","二","三","四","五","六","七","八","九"};
            chinese = new String[]{"","十","百","千","","十","百","千","","十","百","千"};
        }

        String integer,decimal;
        if(value.indexOf(".")>=0) {
            integer = value.substring(0, value.indexOf("."));
            decimal = value.substring(value.indexOf(".") + 1);
        } else {
            integer = value;
            decimal = "";
            if(integer.equals("0")){
                return digit[0];
            }
        }
        String result = "";
        if(integer.length()>12) {    //当前能处理的整数最大位数
            return "";
        } else {
            // Position integer.length()-i-1 counts from the right; every fourth position starts a
            // new group, and chinese[position] gives the place unit within it.
            for(int i=integer.length()-1;i>-1;i--) {
                if((integer.length()-i-1)%4==0) {
                    result = new StringBuffer().append(man[(integer.length()-i-1)/4]).append(result).toString();
                }
                if(integer.charAt(i) == '-') {
                    result = new StringBuffer().append(sNaggative).append(result).toString();
                } else {
                    int number = Integer.parseInt(String.valueOf(integer.charAt(i)));
                    // Zeros are only emitted between non-zero digits, so "105" keeps its middle
                    // zero while trailing zeros in "100" are skipped.
                    if(integer.length()-i>=0 && number>0) {
                        result = new StringBuffer().append(digit[number]).append(chinese[integer.length()-i-1]).append(result).toString();
                    } else if(number>0 || result.length()>0) {
                        result = new StringBuffer().append(digit[number]).append(result).toString();
                    }
                }
            }
            while(result.indexOf(new StringBuffer().append(digit[0]).append(digit[0]).toString())>=0) {
                result = result.replaceAll(new StringBuffer().append(digit[0]).append(digit[0]).toString(),digit[0]);
            }
            if (result.startsWith(digit[0])) {
                result = result.substring(1);
            } else if (result.startsWith(new StringBuffer().append(sNaggative).append(digit[0]).toString())) {
                result = result.substring(2);
            }
            if (result.startsWith(new StringBuffer().append(digit[1]).append(chinese[1]).toString())) {
                result = result.substring(1);
            } else if (result.startsWith(new StringBuffer().append(sNaggative).append(digit[1]).append(chinese[1]).toString())) {
                result = new StringBuffer().append(sNaggative).append(result.substring(2)).toString();
            }
            // An empty integer part, as in ".5", becomes the zero numeral, and a lone negative
            // marker becomes negative zero, so the result never starts with "点".
            if (decimal.length() > 0) {
                if (result.length() == 0) {
                    result = digit[0];
                }
                if(result.equals(sNaggative)) {
                    result = new StringBuffer().append(sNaggative).append(digit[0]).toString();
                }
                result = new StringBuffer().append(result).append("点").toString();
                for(int i=0;i<decimal.length();i++) {
                    int number = Integer.parseInt(String.valueOf(decimal.charAt(i)));
                    result = new StringBuffer().append(result).append(digit[number]).toString();
                }
            }
            // As in toChineseMoney, a zero before a group marker is dropped after the walk.
            result = result.replaceAll(new StringBuffer().append(digit[0]).append(man[1]).toString(), man[1]);   //万前面的零取消掉
            result = result.replaceAll(new StringBuffer().append(digit[0]).append(man[2]).toString(), man[2]);   //亿前面的零取消掉
            return result;
        }
    }

    /**
     * Re-shows a pending validation error when the field is focused again. With a format code, the
     * raw value replaces the formatted text so the user edits the unformatted input.
     */
    public void focusGained(FocusEvent e) {
        if(errorMessage!=null) {
            setErrorMessage(errorMessage);
        }
        if(format.length()>0) {
            if(e.getSource() instanceof JTextComponent) {
                ((JTextComponent)e.getSource()).setText(rawValue);
            } else if(e.getSource() instanceof JComboBox) {
                ((JComboBox)e.getSource()).setSelectedItem(rawValue);
            }
        }
    }

    /**
     * Validates the typed text, which updates border and error message, then stores it as rawValue
     * and shows the formatted text whether or not validation passed.
     */
    public void focusLost(FocusEvent e) {
        if(e.getSource() instanceof JTextComponent) {
            JTextComponent f = (JTextComponent) e.getSource();
                validateValue(f.getText());
            // Without a format code the widget text itself is the value, so nothing is stored
            // here.
            if(format.length()>0) {
                rawValue = f.getText();
                f.setText(formatValue(rawValue,format));
            }
        } else if(e.getSource() instanceof JComboBox) {
            JComboBox f = (JComboBox) e.getSource();
                validateValue(f.getSelectedItem().toString());
            if(format.length()>0) {
                rawValue = f.getSelectedItem().toString();
                f.setSelectedItem(formatValue(rawValue,format));
            }
        }
    }

    /**
     * Stores the message and hands it to the parent's tooltip only when the parent is a PageView2;
     * success passes null.
     */
    private void setErrorMessage(String s) {
        errorMessage = s;
        if(component.getParent() instanceof PageView2) {
            ((PageView2)component.getParent()).showTooltip(errorMessage, component);
        }
    }

    /**
     * Re-applies the value field: the initial attribute value, or for file types the last data URL
     * that setValue stored.
     */
    public void clearValue() {
        setValue(value);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }


    /**
     * A new label per call whose background is the colour parsed from the cell text, with WHITE as
     * the fallback argument; the selected cell gets an etched border.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = new JLabel(String.valueOf(value));
        label.setOpaque(true);
        label.setBackground(DrawCommand2.parseColor(label.getText(), Color.WHITE));
        // The text colour equals the background, so the hex string disappears into the swatch.
        label.setForeground(label.getBackground());
        if (isSelected) {
            label.setBorder(BorderFactory.createEtchedBorder());
        }
        return label;
    }

    /**
     * Registered only on the slider, so the cast holds; the tooltip tracks the current value.
     */
    public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) component;
        slider.setToolTipText(String.valueOf(slider.getValue()));
    }

    /**
     * Shows or hides auxiliary parts while the main input stays: child 0 of an editable combo, the
     * whole widget of a JButton type, xselect's picker button, child 1 of the date widget, the
     * file button strip, the signature clear button, and the html toolbar.
     */
    protected void setInnerVisible(boolean visible){
    	component = getComp();
    	if(component instanceof JComboBox){
	    	if(((JComboBox)component).isEditable()){
	    		component.getComponent(0).setVisible(visible);
	    	}
    	}else if(component instanceof JButton){
    		component.setVisible(visible);
    	}else if(type.equals("xselect")){
    		component.getComponent(1).setVisible(visible);
    	}else if(type.equals("date")){
    		component.getComponent(1).setVisible(visible);
    	}else if(type.startsWith("file")){
    		component.getComponent(0).setVisible(visible);
    	}else if(type.equals("sign")){
    		component.getComponent(0).setVisible(visible);
    	}else if(type.equals("html")){
    		component.getComponent(1).setVisible(visible);
    	}
    }
}
