/*
 * A Swing toolbar that moves trailing components it cannot fit into a popup menu and shows an
 * overflow button to open that menu. On each setBounds it first returns every popup item to the
 * bar, then moves components off the end until the preferred size fits the new length along the
 * toolbar's axis. Editable combo boxes travel inside PopupItem wrappers, separators are swapped
 * between toolbar and popup forms, and buttons get a listener that closes the popup while they
 * live in it. The layout is a BoxLayout that matches the orientation and is rebuilt whenever the
 * orientation changes.
 */
package com.app.doc;

import com.sollatec.swing.EditableComboBox;
import com.sollatec.swing.Icons;
import com.sollatec.swing.Resource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

//==============================================================================
/**
 * 放不下的按钮移入弹出菜单的工具条。
 */
public class OverflowToolBar extends JToolBar {
    private JButton overflowButton;
    private JPopupMenu popupMenu;
    /**
     * Shared listener that is attached to buttons while they sit in the popup, so clicking one
     * hides the menu. It is detached when the button goes back to the bar.
     */
    private ActionListener menuCloser = new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (popupMenu != null) {
                popupMenu.setVisible(false);
            }
        }
    };

    /** 构造水平排列的工具条 */
    public OverflowToolBar() {
        this(HORIZONTAL);
    }

    /** 构造工具条 */
    public OverflowToolBar(int orientation) {
        this(null, orientation);
    }

    /** 构造水平排列的工具条 */
    public OverflowToolBar(String name) {
        this(name, HORIZONTAL);
    }

    /** 把另一个工具条的全部组件移入本工具条 */
    public void absorb(JToolBar src) {
        // Index 0 is read on every pass because add() takes each component out of src, so the next
        // one moves down to the front. The loop runs the original count of times.
        addSeparator();
        int componentCount = src.getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            add(src.getComponent(0));
        }
        setName(getName() + "、" + src.getName());
    }

    /**
     * Ignores the requested size and lets Icons.addToolBarSeparator supply the separator, so
     * absorbed and overflowed separators all look the same.
     */
    public void addSeparator(Dimension size) {
        Icons.addToolBarSeparator(this);
    }

    public void setOrientation(int o) {
        super.setOrientation(o);
        if (overflowButton != null)
            overflowButton.setIcon(Resource.getIcon(o == VERTICAL ? "pop1" : "pop2"));
        // BoxLayout axis 3 is PAGE_AXIS for vertical bars and 2 is LINE_AXIS for horizontal ones.
        // The overflow button icon is switched to match in the same call.
        BoxLayout layout = o == VERTICAL ?
            new BoxLayout(this, 3) :
            new BoxLayout(this, 2);
        setLayout(layout);
    }

    /**
     * All other constructors end here. The popup and overflow button are created once, and the
     * button is added to the bar only when something has overflowed.
     */
    public OverflowToolBar(String name, int orientation) {
        super(name, orientation);
        BoxLayout layout = orientation == VERTICAL ?
            new BoxLayout(this, 3) :
            new BoxLayout(this, 2);
        setLayout(layout);
        this.setRollover(true);

        popupMenu = new JPopupMenu();
        overflowButton = new JButton(Resource.getIcon(orientation == VERTICAL ? "pop1" : "pop2"));
        // The popup opens below the button on a horizontal bar and to its right on a vertical one,
        // using the button's preferred size as the offset.
        overflowButton.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (getOrientation() == HORIZONTAL) {
                    popupMenu.show(overflowButton, 0, (int) overflowButton.getPreferredSize().getHeight());
                } else {
                    popupMenu.show(overflowButton, (int) overflowButton.getPreferredSize().getWidth(), 0);
                }
            }
        });
    }

    public void setBounds(int x, int y, int width, int height) {
        Dimension old = getSize();
        // Overflow is recomputed only when at least one dimension stays the same. A bounds change
        // that alters both width and height, such as a reorientation, returns right after
        // super.setBounds.
        boolean sameAxis = old.width == width || old.height == height;

        try {
            super.setBounds(x, y, width, height);
        } catch (Exception ignore) {
        }

        if (!sameAxis) {
            return;
        }

        // 转换菜单项到工具条
        if (popupMenu.getComponentCount() > 0) {
            // The overflow button is removed first so it is not counted in the preferred size or
            // moved like an ordinary component.
            remove(overflowButton);
            Component comp;
            int count = popupMenu.getComponentCount();
            for (int i = 0; i < count; i++) {
                // Index 0 is used throughout because each item leaves the popup as it is handled,
                // either by remove() or by add() reparenting it. This keeps the popup order, which
                // matches the toolbar order.
                comp = popupMenu.getComponent(0);
                // A wrapped combo box is unwrapped, and only the inner combo goes back on the bar.
                if (comp instanceof PopupItem) {
                    popupMenu.remove(comp);
                    add(((PopupItem) comp).comboBox);
                } else if (comp instanceof JPopupMenu.Separator) {
                    popupMenu.remove(comp);
                    addSeparator();
                } else {
                    if (comp instanceof AbstractButton) ((AbstractButton) comp).removeActionListener(menuCloser);
                    add(comp);
                }
            }
        }

        // 放不下的组件从末尾起移入弹出菜单
        int prefSize;
        int neededSize;
        int compCount = getComponentCount();
        // The loop strips components from the end one at a time, re-reading the count, until the
        // preferred length fits or the bar is empty.
        while (compCount > 0) {
            if (getOrientation() == HORIZONTAL) {
                prefSize = (int) getPreferredSize().getWidth();
                if (popupMenu.getComponentCount() > 0)
                    prefSize += overflowButton.getSize().width;
                neededSize = width;
            } else {
                prefSize = (int) getPreferredSize().getHeight();
                if (popupMenu.getComponentCount() > 0)
                    prefSize += overflowButton.getSize().height;
                neededSize = height;
            }
            if (prefSize <= neededSize) break;
            Component current = getComponent(compCount - 1);
            // An editable combo cannot sit in a menu as-is, so it is wrapped in a PopupItem before
            // being moved.
            if (current instanceof EditableComboBox) {
                remove(current);
                current = new PopupItem((EditableComboBox) current);
            }
            if (current instanceof JSeparator) {
                remove(current);
                popupMenu.add(new JPopupMenu.Separator(), 0);
            } else {
                if (current instanceof AbstractButton) ((AbstractButton) current).addActionListener(menuCloser);
                // Inserting at position 0 keeps the popup in toolbar order, because items are
                // taken from the end of the bar first.
                popupMenu.add(current, 0);
            }
            compCount = getComponentCount();
        }
        // The button is added back only when the popup holds something, so a bar where everything
        // fits shows no overflow button.
        if (popupMenu.getComponentCount() > 0)
            add(overflowButton);
    }
}
