/*
 * Modal page setup dialog offering paper presets (ISO sizes converted to pixels at 96 per inch,
 * three fixed pixel sizes and a custom entry), an orientation choice, width and height, four
 * margins and a slider that sets all margins at once. setPageSetup loads a PageLayout into the
 * fields, and getPageSetup writes the field values back into that same settings object and returns
 * it. The paper combo, the orientation buttons and updateDimensions keep width and height ordered
 * to match the orientation. The fields only exist after createContentPanel has run, which the
 * constructor does through beforeShow.
 */
package com.app.doc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.Icons;
import com.sollatec.swing.SearchField;
import com.hg.util.ValueConverter;

public class WindowHelper
    extends BaseMailDialog {

    private SearchField widthField;
    private SearchField heightField;
    private SearchField leftMarginField;

    private SearchField rightMarginField;
    private SearchField topMarginField;
    private SearchField bottomMarginField;

    /**
     * Object returned by getPageSetup; setPageSetup replaces it with the caller's layout, so later
     * reads update that layout in place.
     */
    public PageLayout settings = new PageLayout(null);

    /**
     * Holds Marker presets followed by one String custom entry, which must stay last.
     */
    private EditableComboBox paperSizeCombo;
    public JRadioButton portraitButton;
    public JRadioButton landscapeButton;
    private SearchField[] marginFields;
    /**
     * Writes its value into all four margin fields on every change; the preset buttons move it.
     */
    private JSlider marginSlider;

    public WindowHelper(DocBuilder editor) {
        super(editor);
        // Runs before any setter, so setPageSetup and getPageSetup find their fields already
        // built.
        beforeShow();
        setModal(true);
    }

    public void beforeShow() {
        setTitle("页面设置");
        getContentPane().add(createContentPanel(), BorderLayout.CENTER);
        getContentPane()
            .add(
                createButtonPanel(), BorderLayout.SOUTH);
        setSize(400, 220);
        centerOnScreen();
    }

    /**
     * Grid layout: row 1 paper and orientation, row 2 width and height, rows 3 and 4 margins, row
     * 5 margin presets and slider; columns 1 and 3 hold labels, columns 2 and 4 the inputs.
     */
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(contentBorder);
        paperSizeCombo = new EditableComboBox();
        MediaSizeName[] paperNames =  {
            MediaSizeName.ISO_A3, MediaSizeName.ISO_A4, MediaSizeName.ISO_A5,
            MediaSizeName.
            ISO_B4, MediaSizeName.ISO_B5};
        String paperLabs[] =  {
            "A3", "A4", "A5", "B4", "B5"};
        for (int i = 0; i < paperNames.length; i++) {
            // Inches are multiplied by 96 and truncated, e.g. A4 at about 8.27 x 11.69 inches
            // gives 793x1122; a name with no known MediaSize is skipped, which shifts the later
            // combo indices.
            MediaSize paperSize = MediaSize.getMediaSizeForName(paperNames[i]);
            if (paperSize != null) {
                paperSizeCombo.addItem(new Marker(paperLabs[i]+" " + (int) (paperSize.getX(MediaSize.INCH) * 96) + "x" + (int) (paperSize.getY(MediaSize.INCH) *
                    96), (int) (paperSize.getX(MediaSize.INCH) * 96), (int) (paperSize.getY(MediaSize.INCH) * 96)));
            }
        }
        paperSizeCombo.addItem(new Marker("400x300", 400, 300));
        paperSizeCombo.addItem(new Marker("640x480", 640, 480));
        paperSizeCombo.addItem(new Marker("800x600", 800, 600));
        // The custom entry is a String, not a Marker: updateSizeSelection casts every earlier item
        // to Marker and falls back to this last index.
        paperSizeCombo.addItem("自定义");
        paperSizeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Choosing the custom entry leaves the typed size as is; in both cases
                // updateDimensions then orders width and height by orientation.
                if (paperSizeCombo.getSelectedItem() instanceof Marker) {
                    Marker selectedSize = (Marker) paperSizeCombo.getSelectedItem();
                    widthField.setText(String.valueOf(selectedSize.start));
                    heightField.setText(String.valueOf(selectedSize.length));
                }
                updateDimensions();
            }
        });
        // The combo listener above reads these fields only when fired, and the first selection
        // change comes from setSelectedIndex near the end of this method, after they exist.
        widthField = new SearchField();
        heightField = new SearchField();
        leftMarginField = new SearchField();
        // Kept as the text "96.0"; getPageSetup parses margins as doubles and rounds, so decimal
        // input is accepted.
        leftMarginField.setText(String.valueOf(96.0F));//1英寸
        rightMarginField = new SearchField();
        rightMarginField.setText(String.valueOf(96.0F));//1英寸
        topMarginField = new SearchField();
        topMarginField.setText(String.valueOf(96.0F));//1英寸
        bottomMarginField = new SearchField();
        bottomMarginField.setText(String.valueOf(96.0F));//1英寸
        panel.setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.anchor = GridBagConstraints.EAST;
        cons.gridheight = 1;
        cons.gridwidth = 1;
        cons.gridx = 1;
        cons.gridy = 1;
        cons.weightx = 0;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 纸张:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 50;
        cons.gridx = 2;
        panel.add(paperSizeCombo, cons);
        portraitButton = new JRadioButton("纵向", true);
        landscapeButton = new JRadioButton("横向");
        // Shared by both radio buttons; a ChangeListener fires on any model change such as
        // rollover, but updateDimensions gives the same result when repeated for one orientation.
        ChangeListener listener=new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                updateDimensions();
            }
        };
        portraitButton.addChangeListener(listener);
        landscapeButton.addChangeListener(listener);
        ButtonGroup orientationGroup = new ButtonGroup();
        JPanel oriPanel=new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        oriPanel.setBorder(Icons.getTextFieldBorder());
        orientationGroup.add(landscapeButton);
        orientationGroup.add(portraitButton);
        oriPanel.add(portraitButton);
        oriPanel.add(landscapeButton);
        cons.gridy = 1;
        cons.gridx = 3;
        cons.weightx = 0;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 方向:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 50;
        cons.gridx = 4;
        panel.add(oriPanel, cons);
        //===========================================
        cons.gridwidth = 1;
        cons.gridy = 2;
        cons.gridx = 1;
        cons.weightx = 0;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 宽度:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 50;
        cons.gridx = 2;
        panel.add(widthField, cons);
        cons.weightx = 0;
        cons.gridx = 3;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 高度:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 50;
        cons.gridx = 4;
        panel.add(heightField, cons);
        //===========================================
        cons.gridy = 3;
        cons.gridx = 1;
        cons.weightx = 0;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 左边距:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 50;
        cons.gridx = 2;
        panel.add(leftMarginField, cons);
        cons.weightx = 0;
        cons.gridx = 3;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 右边距:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 50;
        cons.gridx = 4;
        panel.add(rightMarginField, cons);
        //===========================================
        cons.gridy = 4;
        cons.gridx = 1;
        cons.weightx = 0;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 上边距:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 50;
        cons.gridx = 2;
        panel.add(topMarginField, cons);
        cons.weightx = 0;
        cons.gridx = 3;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 下边距:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 50;
        cons.gridx = 4;
        panel.add(bottomMarginField, cons);
        //===========================================
        cons.gridy = 5;
        cons.gridx = 1;
        cons.weightx = 0;
        cons.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(" 边距:"), cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.gridx = 2;
        cons.weightx = 100;
        cons.gridwidth = 3;
        // Each preset button carries its pixel value as its component name, which is parsed back
        // into the slider value here.
        ActionListener listener2=new ActionListener(){
          public void actionPerformed(ActionEvent e) {
              marginSlider.setValue(ValueConverter.parseIntOr((Object) ( (JButton) e.getSource()).getName(), 0));
          }
        };
        // Pixel values at 96 per inch paired with their button labels; all three fit inside the
        // slider's 0 to 100 range.
        String[][] preData={{"24", "0.25英寸"},{"48","0.5英寸"},{"96","1英寸"}};
        JToolBar minToolbar=new JToolBar();
        minToolbar.setRollover(true);
        minToolbar.setFloatable(false);
        minToolbar.setBorder(Icons.getTextFieldBorder());
        JButton button;
        for(int i=0;i<preData.length;i++){
           button=new JButton(preData[i][1]);
           button.setName(preData[i][0]);
           button.addActionListener(listener2);
           minToolbar.add(button);
        }
        // Starts at 0 before its listener is attached, so the 96 defaults survive until the slider
        // or a preset is used; any later change overwrites individually typed margins.
        marginSlider=new JSlider(0, 100, 0);
        marginSlider.addChangeListener(new ChangeListener(){
          public void stateChanged(ChangeEvent e) {
            String text=String.valueOf(((JSlider) e.getSource()).getValue());
            topMarginField.setText(text);
            leftMarginField.setText(text);
            rightMarginField.setText(text);
            bottomMarginField.setText(text);
          }
        });
        minToolbar.add(marginSlider);
        panel.add(minToolbar, cons);
        // Index 4 is B5 when all five ISO sizes resolve; this selection fires the combo listener,
        // so width and height start filled and in portrait order.
        paperSizeCombo.setSelectedIndex(4);
        // getPageSetup reads this array by position: width, height, left, top, right, bottom.
        marginFields = new SearchField[]{
                       widthField, heightField,
                       leftMarginField, topMarginField,
                       rightMarginField, bottomMarginField};
        return panel;
    }

    /**
     * Reorders rather than swaps: portrait puts the smaller value in width, landscape the larger,
     * e.g. width 793 and height 1122 become 1122 and 793 under landscape.
     */
    protected void updateDimensions() {
        int width = ValueConverter.toInt(widthField.getText());
        int height = ValueConverter.toInt(heightField.getText());
        if (portraitButton.isSelected()) {//纵向
            widthField.setText(String.valueOf(Math.min(width, height)));//小的
            heightField.setText(String.valueOf(Math.max(width, height)));//大的就是高度
        } else {//横向
            widthField.setText(String.valueOf(Math.max(width, height)));
            heightField.setText(String.valueOf(Math.min(width, height)));
        }
    }

    /**
     * Sets the orientation from the raw size, then compares the portrait-ordered pair with each
     * marker's start and length; e.g. 1122x793 selects landscape and matches the 793x1122 A4
     * marker. The loop stops before the last item, the String custom entry, so every cast is to a
     * Marker. A matching selection fires the combo listener, which rewrites width and height from
     * the marker and orders them by the orientation just set; with no match, the custom entry is
     * selected and the fields get the portrait-ordered values.
     */
    private void updateSizeSelection(int width, int height) {
        landscapeButton.setSelected(width > height);
        if (width > height) {
            int temp = width;
            width = height;
            height = temp;
        }
        boolean found = false;
        for (int index = 0; index < paperSizeCombo.getItemCount() - 1; ++index) {
            Marker marker = (Marker) paperSizeCombo.getItemAt(index);
            if (marker.start == width && marker.length == height) {
                paperSizeCombo.setSelectedIndex(index);
                found = true;
                break;
            }
        }
        if (!found) {
            paperSizeCombo.setSelectedIndex(paperSizeCombo.getItemCount() - 1);
            widthField.setText(String.valueOf(width));
            heightField.setText(String.valueOf(height));
        }
    }

    /**
     * For the custom entry it returns a fresh Marker built from the current width and height text,
     * not an item from the combo.
     */
    public Marker getSelectedPaper() {
        if(paperSizeCombo.getSelectedItem() instanceof Marker) {
            return (Marker)paperSizeCombo.getSelectedItem();
        } else {
            return new Marker("自定义", ValueConverter.toInt(widthField.getText()), ValueConverter.toInt(heightField.getText()));
        }
    }

    /**
     * Size selection runs first because its combo listener can rewrite width and height; margins
     * and orientation follow, and the final updateDimensions puts width and height in the order
     * the orientation calls for.
     */
    public void setPageSetup(PageLayout layout) {
        this.settings = layout;
        this.updateSizeSelection(layout.width, layout.height);
        leftMarginField.setText(String.valueOf(layout.getLeftMargin()));
        topMarginField.setText(String.valueOf(layout.getTopMargin()));
        rightMarginField.setText(String.valueOf(layout.getRightMargin()));
        bottomMarginField.setText(String.valueOf(layout.getBottomMargin()));
        portraitButton.setSelected(layout.width < layout.height);
        landscapeButton.setSelected(layout.width > layout.height);
        this.updateDimensions();
    }

    /**
     * Every field, width and height included, is parsed as a double and rounded, e.g. "96.0" gives
     * 96 and "24.5" gives 25; the paper name is the selected combo item's toString.
     */
    public PageLayout getPageSetup() {
        this.settings.paperName=paperSizeCombo.getSelectedItem().toString();
        int val[]=new int[this.marginFields.length];
        for(int i=0;i<val.length;i++){
           val[i]=(int)Math.round(ValueConverter.parseDouble(marginFields[i].getText()));
        }
        this.settings.setLeftMargin(val[2]);
        this.settings.setTopMargin(val[3]);
        this.settings.setRightMargin(val[4]);
        this.settings.setBottomMargin(val[5]);
        this.settings.width = val[0];
        this.settings.height = val[1];
        return this.settings;
    }
}
