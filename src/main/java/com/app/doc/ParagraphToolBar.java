/*
 * Provides a Swing toolbar for the paragraph attributes of the focused document item: heading
 * level, alignment, line spacing, indent, prefix, background colour and a page break after the
 * paragraph. Every control sends its change through setProperty, which applies a name/value pair
 * to the focused item's selection and then refreshes the document. readFrom loads a paragraph
 * block into the controls with the updating flag raised, so the listeners those changes trigger do
 * not write back. writeTo copies the control values into a block, and the sliders and colour
 * button report to stateChanged.
 */
package com.app.doc;

import com.sollatec.swing.ColorButton;
import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.ErrorHandler;
import com.sollatec.swing.Icons;
import com.sollatec.swing.LabeledSlider;
import com.sollatec.swing.PopupButton;
import com.sollatec.swing.Resource;
import com.hg.util.ColorUtil;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParagraphToolBar extends JToolBar implements ChangeListener {
	private JToggleButton[] alignButtons;
	private JToggleButton pageBreakButton; // 段落后分页
	private LabeledSlider indentSlider;
	private EditableComboBox headingCombo;
	private PopupButton prefixField;	// 段落前缀
	private ColorButton colorChooser;	// 段落背景色
    private DocBuilder editor;
    public LabeledSlider lineSpacingSlider;
    /**
     * True only while readFrom fills the controls; setProperty and the heading listener check it
     * so that loading a paragraph does not echo edits back into the document.
     */
    private boolean updating = false;

    public ParagraphToolBar(DocBuilder editor) {
        super("段落");
        this.editor = editor;
        setRollover(true);
        int bh = Icons.getButtonHeight();
        // heading
        headingCombo = new EditableComboBox();
        // Index 0 is body text and indices 1 to 6 are heading levels, so the selected index equals
        // attributes.level, as readFrom and writeTo assume.
        headingCombo.addItem("正文");
        for (int i = 1; i < 7; i++) {
            headingCombo.addItem("标题" + i);
        }
        headingCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setProperty("heading", String.valueOf(headingCombo.getSelectedIndex()));
                // The topBar style calls do not go through setProperty, so this guard is what
                // stops readFrom from changing font and alignment styles.
                if (!updating) {
                    int heading = headingCombo.getSelectedIndex();
                    editor.topBar.setStyleValue("fontBold", String.valueOf(heading != 0));
                    // Font size falls by 2 per level: heading 1 gives 26, heading 3 gives 22,
                    // heading 6 gives 16, and body text gets 14.
                    editor.topBar.setStyleValue("fontSize", String.valueOf((heading != 0 && heading <= 7) ? 28 - heading * 2 : 14));
                    editor.topBar.setStyleValue("valign", heading == 0 ? "bottom" : "center");
                    // Line spacing follows the same slope: heading 1 gives 18 and heading 6 gives
                    // 8; body text is then forced to 0.
                    int lineSpacing = heading > 7 ? 4 : 20 - heading * 2;
                    if (heading == 0) {
                        lineSpacing = 0;
                    }
                    setProperty("lineSpacing", String.valueOf(lineSpacing));
                }
            }
        });
        headingCombo.setToolTipText("标题");
        headingCombo.setPreferredSize(new Dimension(68, bh));
        headingCombo.setMaximumSize(headingCombo.getPreferredSize());
        add(headingCombo);
        // align
        ButtonGroup bg = new ButtonGroup();
        alignButtons = new JToggleButton[3];
        String[] aligns = new String[]{"left", "center", "right"};
        String[] titles = new String[]{"左对齐", "居中对齐", "右对齐"};
        // One listener serves all three buttons, reading the align value from the button name set
        // in the loop below.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JToggleButton source = (JToggleButton) event.getSource();
                setProperty("align", source.getName());
            }
        };
        for (int i = 0; i < aligns.length; i++) {
            // Builds the icon name from the align value, with an extra "h" for center only, so the
            // names are alignleft, aligncenterh and alignright.
            alignButtons[i] = new JToggleButton(Resource.getIcon("align" + aligns[i] + (aligns[i].equals("center") ? "h" : "")));
            alignButtons[i].setToolTipText(titles[i]);
            alignButtons[i].setName(aligns[i]);
            alignButtons[i].addActionListener(al);
            bg.add(alignButtons[i]);
            add(alignButtons[i]);
        }
        Icons.addToolBarSeparator(this);
        // line space
        lineSpacingSlider = new LabeledSlider("行间距", "linespace", 0, 80, 2, 10);
        // The slider name is also the property name that stateChanged passes to setProperty, so it
        // must match the paragraph property.
        lineSpacingSlider.slider.setName("lineSpacing");
        lineSpacingSlider.slider.addChangeListener(this);
        add(lineSpacingSlider);
        // indent
        indentSlider = new LabeledSlider("缩进", "indent", 0, 400, 10, 100);
        indentSlider.slider.setName("indent");
        indentSlider.slider.addChangeListener(this);
        add(indentSlider);
        // prefix
        prefixField = new PopupButton("前缀", "prefix");
        // The button's name stores the current prefix string; it starts empty and is updated after
        // each choice and by readFrom.
        prefixField.setName("");
        JPopupMenu menu = prefixField.getPopupMenu();
        menu.setLayout(new GridLayout(5, 5));
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JButton source = (JButton) event.getSource();
                String prefix = source.getText();
                // Actions are told apart by tooltip; bullet symbol buttons have no tooltip, so
                // their button text is the prefix itself.
                if ("图标".equals(source.getToolTipText())) {
                    String src = editor.getImageLib().getSelectedFile();
                    // No selected image file cancels the action without touching the paragraph.
                    if (src == null) return;
                    prefix = "img:" + src;
                } else if ("编辑".equals(source.getToolTipText())) {
                    XdocEditorFrame exf = new XdocEditorFrame(editor);
                    String current = prefixField.getName();
                    // The editor works on xdoc XML, so an "img:" prefix becomes an image node,
                    // plain text becomes a text run, and a value starting with "<" is passed on as
                    // XML already.
                    if (current.startsWith("img:")) {
                        // 编辑为图片，转成xdoc
                        ImageNode ie2 = new ImageNode(new DocData());
                        ie2.source = current.substring("img:".length());
                        ie2.sizeMode = "autosize";
                        // Sizing under autosize takes the image's natural size, then normal mode
                        // keeps that size fixed.
                        ie2.adjustSize();
                        ie2.sizeMode = "normal";
                        current = DocXml.toElement(ie2).asXML();
                    } else if (!current.startsWith("<")) {
                        // 编辑为文本，转成xdoc
                        TextRun2 element = new TextRun2(new DocData());
                        element.text = current;
                        current = DocXml.toElement(element).asXML();
                    }
                    exf.open(current);
                    // A cancelled dialog leaves the prefix and the popup unchanged.
                    if (!exf.confirmed) return;
                    prefix = exf.getXml();
                } else if ("更多文本".equals(source.getToolTipText())) {
                    // A null from the input dialog means cancel, so nothing is applied.
                    prefix = ErrorHandler.inputTextWithDefault(editor, "文本", prefixField.getName());
                    if (prefix == null) return;
                } else if ("首行缩进".equals(source.getToolTipText())) {
                    prefix = "{t}";
                } else if ("清除".equals(source.getToolTipText())) {
                    prefix = "";
                }
                setProperty("prefix", prefix);
                prefixField.popupMenu.setVisible(false);
                prefixField.setName(prefix);
            }
        };
        // The loop skips the first and last entries of bulletSymbols.
        for (int i = 1; i < DocPropertyPanel.bulletSymbols.length - 1; i++) {
            JButton button = new JButton(DocPropertyPanel.bulletSymbols[i]);
            button.addActionListener(listener);
            menu.add(button);
        }
        JButton button = new JButton(Resource.getIcon("tab"));
        button.setToolTipText("首行缩进");
        button.addActionListener(listener);
        menu.add(button);

        button = new JButton(Resource.getIcon("three"));
        button.setToolTipText("更多文本");
        button.addActionListener(listener);
        menu.add(button);

        button = new JButton(Resource.getIcon("img"));
        button.setToolTipText("图标");
        button.addActionListener(listener);
        menu.add(button);

        button = new JButton(Resource.getIcon("edit"));
        button.setToolTipText("编辑");
        button.addActionListener(listener);
        menu.add(button);

        button = new JButton(Resource.getIcon("clear"));
        button.setToolTipText("清除");
        button.addActionListener(listener);
        menu.add(button);

        add(prefixField);

        // background color
        colorChooser = new ColorButton("backColor", "段落背景色", "cparab", null);
        // The colour button reports changes through stateChanged, which uses the button's name,
        // backColor, as the property.
        colorChooser.changeListener = this;
        add(colorChooser);

        // break page
        pageBreakButton = new JToggleButton(Resource.getIcon("bp"));
        pageBreakButton.setToolTipText("段落后分页");
        pageBreakButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setProperty("breakPage", String.valueOf(pageBreakButton.isSelected()));
            }
        });
        add(pageBreakButton);

        Icons.addToolBarSeparator(this);

        // paragraph
        JButton pp = new JButton(Resource.getIcon("p"));
        pp.setToolTipText("段落属性");
        pp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                showParagraphProperties();
            }
        });
        add(pp);

        // text
        JButton tp = new JButton(Resource.getIcon("t"));
        tp.setToolTipText("文本属性");
        tp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                showTextProperties();
            }
        });
        add(tp);
        Icons.styleToolBar(this);
    }

    protected void showTextProperties() {
        editor.showTextInPropertyPanel();
    }

    protected void showParagraphProperties() {
        editor.showSelectedInPropertyPanel();
    }

    public void stateChanged(ChangeEvent event) {
		if (event.getSource() instanceof ColorButton) {
			ColorButton cb = (ColorButton) event.getSource();
			setProperty(cb.getName(), cb.getColor());
		} else if (event.getSource() instanceof JSlider) {
			JSlider slider = (JSlider) event.getSource();
			if (slider.getValueIsAdjusting() && (slider.getName().equals("indent") || slider.getName().equals("lineSpacing"))) {
				// 拖动时选区过大则不实时调整
				if (editor.getFocusedItem() instanceof PageLayoutView && editor.getFocusedItem().selection.isRangeNonEmpty()
						&& Math.abs(editor.getFocusedItem().selection.end.line - editor.getFocusedItem().selection.start.line) > 100) {
					return;
				}
			}
			setProperty(slider.getName(), String.valueOf(slider.getValue()));
		}
	}

    protected void setProperty(String name, Object val) {
        if (!updating) {
            // Assumes a focused item exists; the value goes to that item's whole selection.
            editor.getFocusedItem().setPropertyOnSelection(name, val);
            editor.refreshCurrentDocument();
        }
	}
	
	public void readFrom(ItemBlock pb) {
        updating = true;
		// pb.attributes.level must lie between 0 and 6 to match the combo indices.
		headingCombo.setSelectedIndex(pb.attributes.level);
		lineSpacingSlider.setSliderValue(pb.getLineSpacing());
		indentSlider.setSliderValue(pb.getIndent());
		// If the block's align matches no button name, the previous selection stays as it was.
		for (int i = 0; i < alignButtons.length; i++) {
			if (alignButtons[i].getName().equals(pb.getAlign())) {
				alignButtons[i].setSelected(true);
				break;
			}
		}
		pageBreakButton.setSelected(pb.isBreakPage());
		prefixField.setName(pb.attributes.bullet);
		// The colour travels as a hex string through the button text.
		colorChooser.setText(ColorUtil.toHex(pb.attributes.background));
        updating = false;
    }
	
	/**
	 * Alignment is written only if some button is selected; otherwise pb keeps its own align.
	 */
	public void writeTo(ItemBlock pb) {
		pb.setLineSpacing(lineSpacingSlider.slider.getValue());
		pb.setIndent(indentSlider.slider.getValue());
		for (int i = 0; i < alignButtons.length; i++) {
			if (alignButtons[i].isSelected()) {
				alignButtons[i].setSelected(true);
				pb.setAlign(alignButtons[i].getName());
				break;
			}
		}
		pb.attributes.level = headingCombo.getSelectedIndex();
        // The prefix comes from the button name, which holds whatever readFrom or the last popup
        // choice stored.
        pb.attributes.bullet = prefixField.getName();
		// The button holds the colour readFrom set (null for none).
		pb.attributes.background = colorChooser.getColor();
	}
	
	/**
	 * Returns the raw slider value, which is the same value sent as the indent property.
	 */
	public int getIndent() {
		return indentSlider.slider.getValue();
	}
}
