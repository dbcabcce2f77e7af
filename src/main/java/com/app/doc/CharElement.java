package com.app.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;

/** An extension element that paints a single string. */

public class CharElement extends ExtEle {

    private String character;

    public CharElement(String ch) {
        this.character = ch;
    }

    /**
     * The stored string is painted through the debug text helper.
     */
    public void paint(Graphics2D g) {
        ContainerNode.drawDebugText(g, character);
    }

}
