/*
 * Provides one shared right-click menu, with copy, paste, delete and rename, for any component
 * passed to install. A right-click on an enabled component records it as the target and shows the
 * menu there. Choosing an item looks up the action with the matching name in the target's
 * ActionMap and runs it only if it exists and is enabled. It works with the "delete" and "rename"
 * actions that DocFile binds on its table.
 */
package com.hg.doc.tree;

import com.sollatec.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FileContextMenu extends JPopupMenu implements MouseListener, ActionListener
{
    private JComponent target;
    private JMenuItem copyItem = new JMenuItem("复制", Resource.getIcon("copy"));
    private JMenuItem pasteItem;
    private JMenuItem deleteItem;
    private JMenuItem renameItem;
    /**
     * One menu serves every installed component; target is overwritten on each right-click, so an
     * item always acts on the component last clicked.
     */
    private static FileContextMenu sharedInstance = new FileContextMenu();

    public static void install(JComponent component)
    {
        component.addMouseListener(sharedInstance);
    }

    private void setTarget(JComponent component)
    {
        target = component;
    }

    public FileContextMenu()
    {
        copyItem.addActionListener(this);
        pasteItem = new JMenuItem("粘贴", Resource.getIcon("paste"));
        pasteItem.addActionListener(this);
        deleteItem = new JMenuItem("删除", Resource.getIcon("delete"));
        deleteItem.addActionListener(this);
        
        renameItem = new JMenuItem("重命名", Resource.getIcon( "edit"));
        renameItem.addActionListener(this);
        this.add(copyItem);
        this.add(pasteItem);
        this.add(deleteItem);
        this.add(renameItem);
        // Delete and F2 match the keys DocFile binds in its table's input map.
        renameItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        copyItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
        pasteItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
        deleteItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }

    public void mouseClicked(MouseEvent mouseevent)
    {
        // Button 3 is the right button. A disabled component gets no menu.
        if(mouseevent.getButton() == 3)
        {
            JComponent component = (JComponent)mouseevent.getSource();
            if(component.isEnabled())
            {
                sharedInstance.setTarget(component);
                sharedInstance.show(component, mouseevent.getX(), mouseevent.getY());
            }
        }
    }

    public void mousePressed(MouseEvent mouseevent)
    {
    }

    public void mouseReleased(MouseEvent mouseevent)
    {
    }

    public void mouseEntered(MouseEvent mouseevent)
    {
    }

    public void mouseExited(MouseEvent mouseevent)
    {
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        Action action = null;
        Object obj = actionevent.getSource();
        // Assumes a right-click has set target; the item's command name comes from the action's
        // Name value.
        ActionMap actionmap = target.getActionMap();
        if(obj == copyItem)
            action = actionmap.get("copy");
        else
        if(obj == pasteItem)
            action = actionmap.get("paste");
        else
        if(obj == renameItem)
            action = actionmap.get("rename");
        else
        if(obj == deleteItem)
            action = actionmap.get("delete");
        if(action != null && action.isEnabled())
            action.actionPerformed(new ActionEvent(target, 0x3e9, (String)action.getValue("Name")));
    }
}
