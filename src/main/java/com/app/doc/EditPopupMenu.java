/*
 * Right-click menu offering cut, copy, paste and delete on XmlTree components. A single shared
 * instance is registered as mouse listener on each installed tree. A right-click records that tree
 * as target, enables the editing items according to the surrounding panel and shows the menu
 * there. Choosing an item runs the matching Swing TransferHandler action, or the tree's own delete
 * action, with the target tree as event source.
 */
package com.app.doc;

import com.sollatec.swing.Resource;
import com.hg.swing.xml.XmlTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

public class EditPopupMenu extends JPopupMenu
    implements MouseListener, ActionListener
{
    /**
     * Tree of the latest right-click; actionPerformed acts on it, so updateEnabled must have set
     * it before any item fires.
     */
    private XmlTree target;
    private JMenuItem cutItem = new JMenuItem("剪切", Resource.getIcon("cut"));
    private JMenuItem copyItem;
    private JMenuItem pasteItem;
    private JMenuItem deleteItem;
    /**
     * One menu serves every installed tree, which is why the target is reset on each click.
     */
    private static EditPopupMenu shared = new EditPopupMenu();

    public static void install(XmlTree tree)
    {
        tree.addMouseListener(shared);
    }

    private void updateEnabled(XmlTree tree)
    {
        target = tree;

        // Editability comes from the XmlDataPanel exactly five parents above the tree. Nesting
        // the tree at any other depth makes this cast fail.
        boolean enabled = ((XmlDataPanel)target.getParent().getParent().
            getParent().getParent().getParent()).isEditable();

        // Copy is left enabled, so a read-only tree can still be copied from.
        cutItem.setEnabled(enabled);
        pasteItem.setEnabled(enabled);
        deleteItem.setEnabled(enabled);
    }

    public EditPopupMenu()
    {
        cutItem.addActionListener(this);
        copyItem = new JMenuItem("复制", Resource.getIcon("copy"));
        copyItem.addActionListener(this);
        pasteItem = new JMenuItem("粘贴", Resource.getIcon("paste"));
        pasteItem.addActionListener(this);
        deleteItem = new JMenuItem("删除", Resource.getIcon("delete"));
        deleteItem.addActionListener(this);

        this.add(cutItem);
        this.add(copyItem);
        this.add(pasteItem);
        this.add(deleteItem);

        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
            KeyEvent.CTRL_MASK));
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
            KeyEvent.CTRL_MASK));
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
            KeyEvent.CTRL_MASK));
        deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }

    public void mouseClicked(MouseEvent e)
    {
        // Only the third mouse button opens the menu, and only on an enabled tree; the other
        // listener methods do nothing.
        if (e.getButton() == MouseEvent.BUTTON3) {
            XmlTree tree = (XmlTree)e.getSource();
            if (tree.isEnabled()) {
                shared.updateEnabled(tree);
                shared.show(tree, e.getX(), e.getY());
            }
        }
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();

        Action action = null;

        if (src == cutItem) {
            action = TransferHandler.getCutAction();
        }
        else if (src == copyItem) {
            action = TransferHandler.getCopyAction();
        }
        else if (src == pasteItem) {
            action = TransferHandler.getPasteAction();
        }
        else if (src == deleteItem) {
            // Delete has no TransferHandler counterpart, so it is looked up by key in the tree's
            // action map; a missing entry leaves action null and nothing runs.
            action = target.getActionMap().get("delete");
        }

        if (action != null && action.isEnabled()) {
            // The transfer actions act on the component given as event source, so passing target
            // directs them at the right-clicked tree.
            action.actionPerformed(new ActionEvent(target,
                ActionEvent.ACTION_PERFORMED, (String)action.getValue("Name")));
        }
    }
}
