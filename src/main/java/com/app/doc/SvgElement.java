package com.app.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A vector picture ("svg"): xml holds the drawing (an .xdoc fragment or SVG text), refName the
 * name of a library shape it was taken from.
 */
public class SvgElement extends Box
{
    public String xml;
    public String refName;

    public SvgElement(DocData context)
    {
        super(context);
    }

    public SvgElement(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "svg";
        xml = "";
        refName = "";
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        // The current field value is the fallback passed to MapUtil, so a map without "xml" or
        // "refName" keeps it.
        xml = MapUtil.getString(map, "xml", xml);
        refName = MapUtil.getString(map, "refName", refName);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        // Both keys are written even when empty, under the same names loadAttributes reads.
        map.put("xml", xml);
        map.put("refName", refName);
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        // The copy is built from the attribute map in the new context rather than sharing this
        // object.
        return new SvgElement(newContext, getAttributes());
    }
}
