/*
 * Checks the Swing form widgets the way dialogs use them: a value set through FormField comes back
 * through it unchanged, a BaseDialog gathers its fields' values by name, and a checkable
 * two-column FormPanel gives no two components the same grid cell. It also drives AlphaPicker's
 * shared palette state and OpenFileChooser's typed path to check the values and change events they
 * produce. The icon lookups in Resource, ImgLib and Icons return images of the expected sizes.
 */
package com.sollatec.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

/**
 * The form widgets keep and return what is typed or chosen, through FormField as dialogs read
 * them.
 */
public class WidgetValuesTest {

    /**
     * Wraps the component in a FormField, sets the value with setValue2 and reads it back with
     * getValue3.
     */
    private static String roundTrip(javax.swing.JComponent c, String value) {
        FormField f = new FormField("f", "F", c);
        f.setValue2(value);
        return f.getValue3();
    }

    @Test
    public void formFieldsReturnTheValuesSet() throws Exception {
        EditableComboBox combo = EditableComboBox.create(new String[] {"a", "b"}, "a");
        assertEquals("b", roundTrip(combo, "b"));
        // An editable combo keeps a typed value that is not among its items.
        assertEquals("typed", roundTrip(combo, "typed"));
        EditableComboBox types = ChartTypes.createChartTypes();
        assertEquals("radar", roundTrip(types, "radar"));
        assertEquals("hello", roundTrip(new SearchField(), "hello"));
        assertEquals("line1\nline2", roundTrip(new InputField(), "line1\nline2"));
        // The picker's value is a "#rrggbb" string.
        assertEquals("#102030", roundTrip(new AlphaPicker(Color.BLACK), "#102030"));
        assertEquals("/tmp/x.txt", roundTrip(new OpenFileChooser(JFileChooser.FILES_ONLY), "/tmp/x.txt"));
    }

    /** A checkable form of two columns gives each check box a cell of its own, also beside a field without a label. */
    @Test
    public void checkBoxesOfACheckableFormTakeNoOtherCell() throws Exception {
        FormPanel panel = new FormPanel();
        panel.columns = 2;
        panel.checkable = true;
        panel.addField(new FormField("a", "A", new SearchField()));
        panel.addField(new FormField("b", "", new SearchField()));
        panel.addField(new FormField("c", "C", new SearchField()));
        panel.layoutFields();
        // laid out again after a field is added, as layoutFields says
        panel.addField(new FormField("d", "D", new SearchField()));
        panel.layoutFields();
        java.awt.GridBagLayout layout = (java.awt.GridBagLayout) panel.getLayout();
        java.util.Set<String> cells = new java.util.HashSet<String>();
        for (java.awt.Component c : panel.getComponents()) {
            java.awt.GridBagConstraints g = layout.getConstraints(c);
            // Every cell a component covers in its row goes into the set; a cell already there
            // makes add return false and fails with that cell's coordinates.
            for (int x = g.gridx; x < g.gridx + g.gridwidth; x++)
                assertTrue(x + "," + g.gridy, cells.add(x + "," + g.gridy));
        }
    }

    @Test
    public void baseDialogCollectsItsFields() throws Exception {
        BaseDialog d = new BaseDialog();
        d.fields.add(new FormField("name", "名称", new SearchField()));
        d.fields.add(new FormField("color", "颜色", new AlphaPicker(Color.RED, "color")));
        d.setValue("name", "abc");
        Map values = d.getValues();
        assertEquals("abc", values.get("name"));
        // Color.RED comes back as "#ff0000".
        assertEquals("#ff0000", values.get("color"));
        d.dispose();
    }

    @Test
    public void paletteChoiceReachesTheButtonThatOpenedIt() throws Exception {
        final ArrayList seen = new ArrayList();
        AlphaPicker picker = new AlphaPicker(null, "cfont");
        picker.setName("underlineColor");
        picker.changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                seen.add(((AlphaPicker) e.getSource()).getValue());
            }
        };
        // The picker's first child is its button; the palette delivers its choice to whichever
        // button the static currentButton names, using the alpha in the shared alphaInput.
        ColorButton own = (ColorButton) picker.getComponent(0);
        AlphaPicker.currentButton = own;
        AlphaPicker.alphaInput.setValue(128);
        AlphaPicker.choose(Color.BLUE);
        assertEquals(new Color(0, 0, 255, 128), own.getColor());
        // With alpha 128 (0x80) the value has the "#aarrggbb" form: 80, then blue's 0000ff.
        assertEquals("#800000ff", picker.getValue());
        // A single choice fires the listener once.
        assertEquals(1, seen.size());
        assertEquals("#800000ff", seen.get(0));

        ColorButton plain = new ColorButton("fill", "填充", "fill", Color.WHITE);
        // Text "0,128,0" gives the button the color with red 0, green 128 and blue 0.
        plain.setText("0,128,0");
        assertEquals(new Color(0, 128, 0), plain.getColor());
    }

    @Test
    public void typedPathIsTheValueAndIsAnnounced() throws Exception {
        final ArrayList seen = new ArrayList();
        OpenFileChooser chooser = new OpenFileChooser(JFileChooser.FILES_ONLY);
        chooser.changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                seen.add(((OpenFileChooser) e.getSource()).getText());
            }
        };
        chooser.getTextField().setText("/data/in.csv");
        // Firing the text field's action makes the typed path the value and fires one change
        // event.
        chooser.getTextField().postActionEvent();
        assertEquals("/data/in.csv", chooser.getValue());
        assertEquals(1, seen.size());
        chooser.setValue("/data/in.csv");
        // Setting the value in code fires no further event.
        assertEquals(1, seen.size());
    }

    @Test
    public void missingArtIsABlankIconOfTheExpectedSize() throws Exception {
        javax.swing.ImageIcon icon = Resource.getIcon("edit");
        // The "edit" icon is 16 by 16 pixels.
        assertEquals(16, icon.getIconWidth());
        assertEquals(16, icon.getIconHeight());
        assertEquals(16, Resource.getIcon("xdoc&edit").getIconWidth());
        assertNotNull(com.hg.img.ImgLib.getImg("t5"));
        assertEquals(16, com.hg.img.ImgLib.getImg("b3").getWidth());
        // The images differ in width: "b3" is 16 pixels wide, "p2" is 8.
        assertEquals(8, com.hg.img.ImgLib.getImg("p2").getWidth());
        File f = File.createTempFile("icon", ".xdat");
        f.deleteOnExit();
        // A file name ending in .xdat still gets a file type icon.
        assertNotNull(Icons.getFileTypeIcon(f.getName()));
    }
}
