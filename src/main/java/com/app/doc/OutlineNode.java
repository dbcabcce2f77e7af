/*
 * Builds a heading tree from a document's sections and looks nodes up by index path. buildOutline
 * walks doc.sections in order, and insertNode nests each node under the latest earlier node with a
 * smaller level. For example, levels 1, 2, 2, 1 give two roots, the first holding both level-2
 * nodes as children.
 */
package com.app.doc;

import java.util.ArrayList;
import java.util.List;

public class OutlineNode {
    public Group heading;
    public ArrayList children = new ArrayList();

    public OutlineNode(Group block) {
        heading = block;
    }

    public static OutlineNode findNode(List nodes, int[] path) {
        return findNodeAt(nodes, path, 0);
    }

    private static OutlineNode findNodeAt(List nodes, int[] path, int pos) {
        // path[pos] indexes the current list, and each further entry descends into children. For
        // example, {1, 0} gives the first child of the second root. An empty path or an
        // out-of-range index throws.
        int index = path[pos];
        OutlineNode node = (OutlineNode) nodes.get(index);
        if (pos + 1 < path.length) {
            return findNodeAt(node.children, path, pos + 1);
        }
        return node;
    }

    public static ArrayList buildOutline(DocData doc) {
        ArrayList roots = new ArrayList();
        ArrayList stack = new ArrayList();
        for (int i = 0; i < doc.sections.size(); i++) {
            Group b = (Group) doc.sections.get(i);
            // Only blocks with a nonzero level become outline nodes. Other sections are skipped.
            if (b.level != 0) {
                OutlineNode node = new OutlineNode(b);
                insertNode(roots, stack, node);
            }
        }
        return roots;
    }

    // Attaches the node to the nearest earlier node with a lower level, or makes it a root.
    private static void insertNode(ArrayList roots, ArrayList stack, OutlineNode node) {
        boolean added = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            OutlineNode parent = (OutlineNode) stack.get(i);
            if (parent.heading.level < node.heading.level) {
                parent.children.add(node);
                added = true;
                break;
            }
        }
        if (!added) {
            roots.add(node);
        }
        // The stack is never popped, so every earlier node stays a candidate parent and the
        // backward scan finds the most recent one first.
        stack.add(node);
    }
}
