/*
 * Tree node wrapping a Column: it takes the column's name, counts as a leaf when the column has no
 * values list, and builds fresh child nodes from those values on each call.
 */
package com.hg.jpdprint;

import java.util.ArrayList;

public class GroupNode extends BaseNode {

    public Column source;
    
    public GroupNode(Column source) {
        this.source = source;
        this.name = source.name;
        leaf = source.values == null;
    }

    public ArrayList getChildren() {
        ArrayList children = new ArrayList();
        for (int i=0; i<source.values.size(); i++) {
            children.add(new BookmarkNode(new GroupNode((Column)source.values.get(i))));
        }
        return children;
    }

}
