package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * The counting loop ("for"): its children repeat once for each i from "from" to "to" (template
 * expressions, 1 and 10 by default), laid out in the loop's direction like a list's rows.
 * Inside the loop, i is the current value and n the number of passes.
 */
public class ListElement extends SpanElement
{
    /** first value of i (an expression) */
    public String from;

    /** last value of i (an expression) */
    public String to;

    /** number of passes of the last expansion */
    public int count;

    public ListElement(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    public ListElement(DocData context)
    {
        super(context);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "for";
        from = "1";
        to = "10";
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        from = MapUtil.getString(map, "from", from);
        to = MapUtil.getString(map, "to", to);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("from", from);
        map.put("to", to);
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new ListElement(newContext, getAttributes());
    }

    public Object clone()
    {
        return new ListElement(context, getAttributes());
    }

    public ContainerNode expand(SqlConnection conn) throws HgException
    {
        // An unreadable "from" value counts as 1.
        int first = ValueConverter.toInt(QueryConfig.expandTemplate(conn, from).trim(), 1);
        // An unreadable "to" value falls back to first - 1, giving zero passes.
        int last = ValueConverter.toInt(QueryConfig.expandTemplate(conn, to).trim(), first - 1);
        // For example, 1 to 10 gives 10 passes, and 5 to 3 gives 0.
        count = Math.max(0, last - first + 1);
        Box box = new Box(DocContext.getExtraDataOf(conn), saveAttributes());
        bindAttributes(conn, box);
        int sum = 0;
        int loops = 0;
        // index is a field, so resolve reports the current i while children expand.
        for (index = first; index <= last; index++)
        {
            // The loop stays on the page stack only for the duration of one pass. The finally
            // block pops it even when a pass throws.
            context.pageStack.add(this);
            try
            {
                sum = addPass(conn, box, index - first, sum);
            }
            finally
            {
                context.pageStack.remove(context.pageStack.size() - 1);
            }
            // Receives the number of passes finished before this one.
            QueryConfig.checkLoopLimit(loops++);
        }
        finishExpansion(box, sum);
        return box;
    }

    /**
     * Lays out one pass of the children into a row box placed after the previous ones (down,
     * across, or in place by direction); returns the new running length.
     */
    int addPass(SqlConnection conn, Box box, int pass, int sum) throws HgException
    {
        Box item = new Box(DocContext.getExtraDataOf(conn), saveAttributes());
        // Pass names are numbered from 1, e.g. "list_1". A null name becomes "null_1".
        item.name = new StringBuffer(String.valueOf(name)).append("_").append(pass + 1).toString();
        bindAttributes(conn, item);
        appendChildren(conn, item);
        item.refreshBounds();
        // Vertical stacks passes by height and horizontal by width; any other direction puts every
        // pass at 0,0.
        if (direction == DIR_VERTICAL)
        {
            item.x = 0;
            item.y = sum;
            sum += item.height;
        }
        else if (direction == DIR_HORIZONTAL)
        {
            item.x = sum;
            item.y = 0;
            sum += item.width;
        }
        else
        {
            item.x = item.y = 0;
        }
        box.children.add(item);
        return sum;
    }

    /** the loop's laid-out size (totalWidth/totalHeight), as the list element records it */
    void finishExpansion(Box box, int sum)
    {
        box.refreshBounds();
        // Auto sizes take the laid-out box. Otherwise the running length is used along the loop's
        // direction, and the element's fixed size across it.
        if (sizeMode.equals("autoheight") || sizeMode.equals("autosize"))
            totalHeight = box.height;
        else if (direction == DIR_VERTICAL)
            totalHeight = sum;
        else
            totalHeight = height;
        if (sizeMode.equals("autowidth") || sizeMode.equals("autosize"))
            totalWidth = box.width;
        else if (direction == DIR_HORIZONTAL)
            totalWidth = sum;
        else
            totalWidth = width;
    }

    /** a loop variable named in a template ({%i%}, {%n%}, totalWidth, totalHeight; "" otherwise) */
    public Object resolve(SqlConnection conn, String key)
    {
        // i and n match in any case. Unknown keys give "" instead of null.
        if (key.equalsIgnoreCase("i"))
            return new Long(index);
        if (key.equalsIgnoreCase("n"))
            return new Long(count);
        Object v = getResolved(key);
        return v != null ? v : "";
    }

    protected Object getResolved(String key)
    {
        // Here only lowercase "n" matches.
        if (key.equals("n"))
            return new Long(count);
        return super.getResolved(key);
    }
}
