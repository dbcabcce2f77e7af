/*
 * Lets the selected node of an XmlTree be dragged, offering copy only. It takes the node's unique
 * path, removes the last index from it, and wraps it with the tree's root element in an
 * XmlNodeSource. That source is stored in a DragDataMap under its qualified name. Other
 * components, or a tree with no selection, give no transferable.
 */
package com.sollatec.swing;

import com.hg.swing.xml.AttributeNode;
import com.hg.swing.xml.XmlElementHolder;
import com.hg.swing.xml.XmlNode;
import com.hg.swing.xml.XmlNodeSource;
import com.hg.swing.xml.XmlTree;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

class TreeTransferHandler
    extends TransferHandler {
  protected Transferable createTransferable(JComponent c) {
    if (c instanceof XmlTree) {
      // 目录树拖动
      XmlTree tree = (XmlTree) c;
      TreePath path = tree.getSelectionPath();
      if (path != null) {
        DragDataMap data = new DragDataMap();
        XmlNodeSource source = null;
        XmlNode node = (XmlNode) path.getLastPathComponent();
        Object userObject = node.getUserObject();
        String uniqueNamePath = null;
        // A user object that is not an element holder is cast to an attribute node.
        if (userObject instanceof XmlElementHolder) {
          uniqueNamePath = ( (XmlElementHolder) userObject).element.getUniquePath();
        }
        else {
          uniqueNamePath = ( (AttributeNode) userObject).attribute.getUniquePath();
        }

        // 去掉最后一个下标
        if (uniqueNamePath.indexOf("[") > 0) {
          uniqueNamePath = uniqueNamePath.substring(0,
              uniqueNamePath.lastIndexOf("["))
              + uniqueNamePath.substring(uniqueNamePath.lastIndexOf("]") + 1);
        }

        // The root's user object is cast to an element holder, so the tree's root must hold an
        // element.
        source = new XmlNodeSource( ( (XmlElementHolder) ( (XmlNode)
            tree.getModel().getRoot()).getUserObject()).element,
                                   uniqueNamePath);
        data.put(source.getQualifiedName(), source);
        return data;
      }
    }
    return null;
  }

  public int getSourceActions(JComponent c) {
    return COPY;
  }
}
