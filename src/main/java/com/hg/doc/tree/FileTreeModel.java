/*
 * Builds a tree whose root, labelled with an empty string, holds one node for the server's root
 * folder (path "") using the given extensions. Its children are loaded right away, and a loading
 * failure is ignored.
 */
package com.hg.doc.tree;

import com.app.doc.DocManager;
import com.hg.util.HgException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class FileTreeModel extends DefaultTreeModel
{

    public FileTreeModel(DocManager context,String[] extensions)
    {
        super(new DefaultMutableTreeNode(""));
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getRoot();
        DocItemNode rootDir = new DocItemNode(new DocFile(context,"",extensions, false));
        rootNode.add(rootDir);
        try
        {
            rootDir.loadChildren();
        }
        catch(HgException e) {}
    }
}
