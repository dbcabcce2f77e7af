/*
 * Makes a JTabbedPane whose tabs can be reordered by dragging. A drag gesture records the selected
 * tab and starts a move. While dragging, the tab under the cursor becomes selected, and on drop
 * the recorded tab is removed and reinserted at the selected position. The Java 6 tab-component
 * methods are reached through reflection, so the move also works, without the custom tab
 * component, where they are absent.
 */
package com.app.doc;

import com.sollatec.swing.TransferableList;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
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
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class ReorderableTabbedPane extends JTabbedPane implements DropTargetListener, DragSourceListener,
        DragGestureListener {

    /**
     * -1 means no tab drag is in progress; dragOver and drop ignore events while it holds. drop
     * resets it.
     */
    private int dragTabIndex = -1;
    static Class class$0;
    /**
     * Caches the Component class for the reflective setTabComponentAt lookup.
     */
    static Class class$java$awt$Component;

    public ReorderableTabbedPane() {
        super();

        // Initialize drop
        DropTarget dropTarget = new DropTarget(this, this);

        // Initialize drag
        DragSource dragSource = DragSource.getDefaultDragSource();
        // Building the DropTarget and the recognizer attaches them to this pane, so their
        // references need not be kept. Only move gestures are recognized.
        DragGestureRecognizer dragRecognizer = dragSource
                .createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
    }

    // DropTargetListener events
    public void dragEnter(DropTargetDragEvent e) {

    }

    public void dragOver(DropTargetDragEvent e) {
        if (dragTabIndex < 0)
            return;
        // Get the tab index where the mouse is hovering
        for (int i = 0; i < this.getTabCount(); i++) {
            // Selecting the first tab whose bounds hold the cursor marks where the dragged tab
            // will land on drop.
            if (this.getBoundsAt(i).contains(e.getLocation())) {
                // Select the tab under the cursor
                this.setSelectedIndex(i);
                return;
            }
        }
    }

    public void dropActionChanged(DropTargetDragEvent e) {

    }

    public void dragExit(DropTargetEvent e) {

    }

    public void drop(DropTargetDropEvent e) {
        if (dragTabIndex < 0)
            return;
        // Get Component from tab, if it's set
        Component comp = null;
        try {
            // The lookup throws where the method does not exist; the exception is swallowed and
            // the move goes on with no tab component.
            Method getTabComponentAt = this.getClass().getMethod("getTabComponentAt", new Class[] { int.class });
            comp = (Component) getTabComponentAt.invoke(this, new Object[] { new Integer(dragTabIndex) });
        } catch (Exception ex) {

        }
        // Get title, icon and Component at the old location
        String title = this.getTitleAt(dragTabIndex);
        // The title, icon and content are saved before removal; other per-tab settings such as
        // tooltips are not carried over.
        Icon icon = this.getIconAt(dragTabIndex);
        Component cmp = this.getComponentAt(dragTabIndex);

        // Remove old tab, insert a new one with the old attributes
        this.removeTabAt(dragTabIndex);
        // The dragged tab goes in at the index selected after removal, in front of the tab that
        // held that index. It is then selected itself, because insertTab may move the selection.
        int selectedIndex = this.getSelectedIndex();
        this.insertTab(title, null, cmp, null, this.getSelectedIndex());
        this.setSelectedIndex(selectedIndex);
        if (comp != null) {
            // Set Component back for the tab if it's set
            try {
                // setTabComponentAt takes (int, Component), so both parameter types are needed to
                // find it.
                Method setTabComponentAt = this.getClass().getMethod(
                        "setTabComponentAt",
                        new Class[] { int.class, class$java$awt$Component == null ? (class$java$awt$Component = class$("java.awt.Component")) : class$java$awt$Component });

                setTabComponentAt.invoke(this, new Object[] { new Integer(selectedIndex), comp });
            } catch (Exception ex) {

            }
        }

        // Restore the icon and reset the index
        this.setIconAt(selectedIndex, icon);
        // Clearing the index ends the drag, so later drops of unrelated data are ignored.
        dragTabIndex = -1;
    }

    /**
     * Resolves a class by name and turns a ClassNotFoundException into a NoClassDefFoundError.
     */
    private static Class class$(String name) {
        java.lang.Class cls = null;

        try {
            cls = java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }

        return cls;
    }

    // DragSourceListener events
    public void dragEnter(DragSourceDragEvent e) {

    }

    public void dragOver(DragSourceDragEvent e) {

    }

    public void dropActionChanged(DragSourceDragEvent e) {

    }

    public void dragExit(DragSourceEvent e) {

    }

    public void dragDropEnd(DragSourceDropEvent e) {

    }

    // DragGestureListener event
    public void dragGestureRecognized(DragGestureEvent e) {
        // Start dragging the selected tab only when there is more than one tab
        if (this.getTabCount() <= 1)
            return;
        // The tab being dragged is taken to be the selected one. The transferable is only a
        // carrier, because drop reads dragTabIndex, not the transferred data.
        dragTabIndex = this.getSelectedIndex();
        e.startDrag(DragSource.DefaultMoveDrop, new TransferableList());
    }
}
