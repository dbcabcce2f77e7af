package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A condition ("if"): its children appear only when condition (a template expression) is true.
 * targetType "content" or "text" puts the children straight into the parent.
 */
public class IfBox extends Box
{
    public String targetType;

    public IfBox(DocData context)
    {
        super(context);
    }

    public IfBox(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "if";
        targetType = "";
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        // The key "tarType" must match the one written in saveAttributes.
        targetType = MapUtil.getString(map, "tarType", targetType);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("tarType", targetType);
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new IfBox(newContext, getAttributes());
    }

    /**
     * Null when the condition is false, else the expanded box. A condition written as one tag,
     * such as "{%P('flag')='yes'%}", is evaluated unwrapped; other text after its tags expand.
     */
    public ContainerNode expand(SqlConnection dc) throws HgException
    {
        // A single tag is detected by its outer braces and the absence of a second "{%". For
        // example, "{%a%} and {%b%}" has a second tag, so it goes through expandTemplate.
        String c = condition.trim();
        if (c.startsWith("{%") && c.endsWith("%}") && c.indexOf("{%", 2) < 0)
            c = c.substring(2, c.length() - 2);
        else
            c = QueryConfig.expandTemplate(dc, c);
        // A false condition returns null, so none of the children are expanded.
        if (!QueryConfig.evalCondition(dc, c))
            return null;
        return super.expand(dc);
    }
}
