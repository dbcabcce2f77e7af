package com.app.doc;

import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A text element ("text"): a box whose paragraphs are its content; prefix is put before the
 * text (a list mark or a label).
 */
public class ParagraphElement extends Box
{
    public String prefix;
    /** color behind the text; null for none */
    public java.awt.Color background;

    public ParagraphElement(DocData context)
    {
        super(context);
    }

    public ParagraphElement(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "text";
        prefix = "";
        background = null;
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        prefix = MapUtil.getString(map, "prefix", prefix);
        // Without a background entry, the current value is kept, which is null after initDefaults.
        background = getColor(map, "background", background);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("prefix", prefix);
        map.put("background", com.hg.util.ColorUtil.toHex(background));
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        // The copy gets its values only through the attribute map, so a new field must also be
        // saved and loaded or copies lose it.
        return new ParagraphElement(newContext, getAttributes());
    }
}
