package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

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
     * Null when the condition is false, else the expanded box.
     */
    public ContainerNode expand(SqlConnection dc) throws HgException
    {
        if (condition.length() > 0 && !ValueConverter.toBoolean(
            QueryConfig.expandTemplate(dc, condition), false))
            return null;
        return super.expand(dc);
    }
}
