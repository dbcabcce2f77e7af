package com.app.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * An html element ("html"): html text shown in a box. targetType says what the expanded element
 * becomes in its parent: "" (the box), "content"/"text" (its children go into the parent) or
 * "gshape" (a picture of it).
 */
public class TextBoxElement extends Box
{
    public String html;
    public String targetType;
    /** how the content is shown: "" or "gshape" */
    public String shapeType;
    /** what the html text is: "html", or "xdoc" for xdoc markup */
    public String docType;

    public TextBoxElement(DocData context)
    {
        super(context);
    }

    public TextBoxElement(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "html";
        html = "";
        targetType = "";
        shapeType = "";
        // Unlike the other fields, docType defaults to "html" rather than "".
        docType = "html";
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        html = MapUtil.getString(map, "html", html);
        // The stored key is "tarType", not "targetType". loadAttributes and saveAttributes must
        // keep this spelling, or saved documents lose the value.
        targetType = MapUtil.getString(map, "tarType", targetType);
        shapeType = MapUtil.getString(map, "shapeType", shapeType);
        docType = MapUtil.getString(map, "docType", docType);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("html", html);
        map.put("tarType", targetType);
        map.put("shapeType", shapeType);
        map.put("docType", docType);
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        // The copy is built from the attribute map in the new context.
        return new TextBoxElement(newContext, getAttributes());
    }
}
