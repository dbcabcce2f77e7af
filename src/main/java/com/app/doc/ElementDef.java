package com.app.doc;

import java.util.ArrayList;

/**
 * An extension element named by extele.xml: its class (an ExtEle) and its attributes
 * (ParamItem: key, caption, default value as title, type, options).
 */
public class ElementDef
{
    public String name = "";
    public String caption = "";
    public String className = "";
    public ArrayList attributes = new ArrayList();

    /**
     * Lists show the caption, or the name when the caption is empty.
     */
    public String toString()
    {
        return caption.length() > 0 ? caption : name;
    }
}
