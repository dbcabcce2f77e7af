package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * A switch ("switch"): its children are the cases; expanding it gives the first child whose
 * condition holds (ItemData.condition, evaluated as a template), or null.
 */
public class SwitchElement extends Box
{
    public SwitchElement(DocData context)
    {
        super(context);
    }

    public SwitchElement(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "switch";
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new SwitchElement(newContext, getAttributes());
    }

    public ContainerNode expand(SqlConnection dc) throws HgException
    {
        // Cases are tried in child order and the first match wins, so a case with no condition
        // acts as a default and hides every case after it.
        for (int i = 0; i < children.size(); i++)
        {
            ContainerNode child = (ContainerNode) children.get(i);
            // A child that is not ItemData has no condition and therefore always matches.
            String cond = child instanceof ItemData ? ((ItemData) child).condition : "";
            if (cond.length() == 0 || ValueConverter.toBoolean(
                QueryConfig.expandTemplate(dc, cond), false))
                return child;
        }
        // No child matched, or there are no children.
        return null;
    }
}
