/*
 * Component library panel that adds two toolbar actions to the base library panel. One sets the
 * XML of the selected library entry as the fill image of the editor's focused item, and the other
 * clears that fill image. Both actions end the same way: they refresh the focused item and then
 * the current document so the change shows.
 */
package com.app.doc;

import com.sollatec.swing.Resource;
import com.sollatec.swing.ToolbarAction;

import java.awt.event.ActionEvent;

public class ComponentLib extends LibraryPanel {
    /**
     * Public and static, so a change applies to every instance, and defaultLibraryPath returns
     * whatever value it holds at the time of the call.
     */
    public static String defaultPath ="comp.xdoc";

    protected String defaultLibraryPath() {
        return defaultPath;
    }

    public ComponentLib(DocBuilder editor,String initWord) {
        super(editor, initWord);
    }

    protected void initUI() {
        super.initUI();
        this.toolBar.add(new ToolbarAction("设为填充图", Resource.getIcon("img"), this) {
            public void actionPerformed(ActionEvent e) {
                applyFillImage();
            }
        });
        this.toolBar.add(new ToolbarAction("清除填充图", Resource.getIcon("clear"), this) {
            public void actionPerformed(ActionEvent e) {
                editor.getFocusedItem().applyPropertyToSelection("fillImg", "");
                editor.setFocusedItemAndRefresh(editor.getFocusedItem(),true);
                editor.refreshCurrentDocument();
            }
        });
    }

    protected String libraryFolder() {
        return "comp";
    }

    protected String libraryName() {
        return "组件库";
    }
    //选中的图片作为填充图
    public void applyFillImage() {
        // A negative index skips the update and both refreshes.
        int index  = this.selectedIndex(true);
        if (index>=0) {
          editor.getFocusedItem().applyPropertyToSelection("fillImg",elementXml(index));
          editor.setFocusedItemAndRefresh(editor.getFocusedItem(),true);
          editor.refreshCurrentDocument();
        }
    }
}
