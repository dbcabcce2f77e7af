package com.app.doc;

import static com.app.doc.DesignerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hg.doc.outline.OutlinePanel;
import com.sollatec.swing.PopupButton;

/**
 * Text editing in the designer's empty document: keys through the canvas's key handling, the
 * font and paragraph toolbars' actions, the edit actions (undo, redo, cut, paste, select all),
 * checked in the .xdoc the designer saves.
 */
public class DesignerTextTest {

    @BeforeClass
    public static void start() throws Exception {
        tempHome("designer-text");
        startDesigner();
    }

    @AfterClass
    public static void stop() throws Exception {
        disposeWindows();
    }

    /** Typing, bold on part of the line, centring, undo and redo, cut and paste, select all. */
    @Test
    public void typeFormatUndoCutPaste() throws Exception {
        newDocument();
        type("Hello world");
        // edits a second apart, so each gets its own undo step
        Thread.sleep(1100);
        select(0, 5);
        click(builder.topBar.boldToggle);
        Thread.sleep(1100);
        click(button("居中对齐"));
        Thread.sleep(1100);
        Element para = body(save("centred")).element("para");
        assertEquals("center", para.attributeValue("align"));

        action("undo");
        para = body(save("undone")).element("para");
        assertEquals(null, para.attributeValue("align"));
        assertEquals("Hello world", text(para));
        for (Element span : (List<Element>) para.elements("span"))
            assertEquals(span.getText(), span.getText().equals("Hello") ? "true" : null, span.attributeValue("bold"));
        action("redo");
        assertEquals("center", body(save("redone")).element("para").attributeValue("align"));

        select(5, 11);
        action("cut");
        assertEquals("Hello", text(body(save("cut"))));
        key(KeyEvent.VK_END, 0);
        action("paste");
        assertEquals("Hello world", text(body(save("pasted"))));

        action("selectAll");
        type("X");
        assertEquals("X", text(body(save("replaced"))));
    }

    /** An edit made after several undos drops every step that was undone: undo then goes back to where the edit began. */
    @Test
    public void editAfterUndosDropsEveryUndoneStep() throws Exception {
        newDocument();
        for (String s : new String[] { "a", "b", "c", "d" }) {
            type(s);
            Thread.sleep(1100);
        }
        for (int i = 0; i < 4; i++)
            action("undo");
        String before = text(body(save("undone4")));
        type("X");
        // the edit's snapshot is taken by the next timer tick
        Thread.sleep(2100);
        action("undo");
        assertEquals(before, text(body(save("undoneX"))));
    }

    /**
     * A colour picked before typing stays on the text typed after the caret comes back; a heading
     * level reaches the saved paragraph and the outline, and its line spacing makes the row
     * taller; a bullet is saved and drawn in front of the paragraph.
     */
    @Test
    public void colourHeadingAndBullet() throws Exception {
        newDocument();
        type("Title\n");
        onEdt(() -> {
            builder.topBar.fontColorButton.setColor(Color.RED);
            builder.topBar.fontColorButton.fireChange();
            // the caret comes back to the empty line, as a click in the page does
            view().refreshEditorBounds();
            return null;
        });
        type("red");
        Element body = body(save("colour"));
        Element para = (Element) body.elements("para").get(1);
        assertEquals("red", text(para));
        assertEquals("#ff0000", ((Element) para.selectSingleNode("span[.='red']")).attributeValue("color"));

        onEdt(() -> {
            for (Component c : find(builder, JTabbedPane.class))
                if (((JTabbedPane) c).getTabCount() > 2 && "大纲".equals(((JTabbedPane) c).getTitleAt(2)))
                    ((JTabbedPane) c).setSelectedIndex(2);
            return null;
        });
        key(KeyEvent.VK_UP, 0);
        int bodyRow = onEdt(() -> ((Row2) view().rows.get(1)).height);
        onEdt(() -> {
            ((JComboBox) component("标题")).setSelectedIndex(1);
            return null;
        });
        PopupButton prefix = (PopupButton) component("前缀");
        click((JButton) prefix.getPopupMenu().getComponent(0));
        Element title = body(save("heading")).element("para");
        assertEquals("1", title.attributeValue("level"));
        assertEquals("●", title.attributeValue("bullet"));
        String outline = onEdt(() -> {
            OutlinePanel op = (OutlinePanel) find(builder, OutlinePanel.class).get(0);
            return op.tree.getRowCount() < 2 ? "" : String.valueOf(op.tree.getPathForRow(1).getLastPathComponent());
        });
        assertEquals("Title", outline);
        Row2 titleRow = onEdt(() -> (Row2) view().rows.get(0));
        assertTrue("heading row " + titleRow.height + " vs body row " + bodyRow,
                titleRow.height > 2 * bodyRow);
        assertTrue(titleRow.markWidth() > 0);
    }

    /**
     * A press on a toolbar button (粗体, 斜体, 右对齐; 撤销, 重做, 剪切, 复制, 粘贴 on the file toolbar)
     * leaves the keyboard focus on the page, so the next keys are typed into it. Each is pressed
     * twice, which leaves the style as it was.
     */
    @Test
    public void toolbarButtonsLeaveTheFocusOnThePage() throws Exception {
        newDocument();
        // wide enough for the toolbars to show all their buttons
        edt(() -> frame.setBounds(0, 0, 1900, 900));
        edt(() -> frame.validate());
        for (String tip : new String[] { "粗体", "粗体", "斜体", "斜体", "右对齐", "撤销", "重做", "剪切", "复制", "粘贴" }) {
            AbstractButton b = onEdt(() -> {
                for (Component c : find(frame, AbstractButton.class))
                    if (tip.equals(((AbstractButton) c).getToolTipText()))
                        return (AbstractButton) c;
                throw new AssertionError("no button " + tip);
            });
            focusPage();
            onEdt(() -> {
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 2, 2, 1,
                        false, MouseEvent.BUTTON1));
                return null;
            });
            Thread.sleep(200);
            assertTrue(tip + " took the focus",
                    onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == view()));
        }
    }

    // ---- driving the window

    /** The page takes the keyboard focus, as a click in it does. */
    private static void focusPage() throws Exception {
        for (int i = 0; i < 50; i++) {
            if (onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == view()))
                return;
            edt(() -> { frame.toFront(); view().requestFocus(); });
            Thread.sleep(100);
        }
        throw new AssertionError("the page has no focus");
    }

    private static PageLayoutView view() {
        return builder.getCurrentView();
    }

    private static void newDocument() throws Exception {
        onEdt(() -> {
            ((Action) builder.getActionMap().get("new")).actionPerformed(new ActionEvent(builder, 0, "new"));
            return null;
        });
    }

    /** Home, then shift+right over the characters from..to of the caret's line. */
    private static void select(int from, int to) throws Exception {
        key(KeyEvent.VK_HOME, 0);
        for (int i = 0; i < to; i++)
            key(KeyEvent.VK_RIGHT, i < from ? 0 : KeyEvent.SHIFT_DOWN_MASK);
    }

    private static AbstractButton button(String tip) {
        return (AbstractButton) component(tip);
    }

    private static JComponent component(String tip) {
        List<Component> controls = find(builder.topBar, JComponent.class);
        controls.addAll(find(builder.topBarHandler, JComponent.class));
        for (Component c : controls)
            if (tip.equals(((JComponent) c).getToolTipText()))
                return (JComponent) c;
        throw new AssertionError("no control " + tip);
    }

}
