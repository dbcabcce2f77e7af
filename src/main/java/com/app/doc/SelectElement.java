package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * The page set ("pageset"): a data source split into pages of rowsPerPage rows. Its children are
 * laid out once per page, in the element's direction like a list's rows; while a page is laid out,
 * pageRowSet holds that page's rows (children read them through the "pageRowSet" attribute of the
 * page set), i is the page number (from 1) and n the number of pages.
 */
public class SelectElement extends ReportBase
{
    /** rows per page (0 or less: all rows on one page) */
    public int rowsPerPage;

    /** the rows of the page being laid out; null outside expand */
    public RowSet pageRowSet;

    /** number of pages of the last expansion */
    public int pageCount;

    public SelectElement(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    public SelectElement(DocData context)
    {
        super(context);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "pageset";
        rowsPerPage = 10;
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        rowsPerPage = MapUtil.getInt(map, "rowsPerPage", rowsPerPage);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("rowsPerPage", String.valueOf(rowsPerPage));
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new SelectElement(newContext, getAttributes());
    }

    public Object clone()
    {
        return new SelectElement(context, saveAttributes());
    }

    public ContainerNode expand(SqlConnection conn) throws HgException
    {
        RowSet all = fetchRows(conn);
        int size = all.size();
        // 25 rows at 10 per page give 3 pages, the last with 5 rows; rowsPerPage 0 puts all rows
        // on one page, and no rows give 0 pages.
        int per = rowsPerPage > 0 ? rowsPerPage : Math.max(size, 1);
        pageCount = (size + per - 1) / per;
        Box box = new Box(DocContext.getExtraDataOf(conn), saveAttributes());
        bindAttributes(conn, box);
        int sum = 0;
        int loops = 0;
        try
        {
            // index is the inherited field that resolve reads for i while the page is laid out.
            for (index = 0; index < pageCount; index++)
            {
                RowSet page = all.createRowSet();
                int end = Math.min(size, (index + 1) * per);
                for (int r = index * per; r < end; r++)
                    page.add(all.get(r));
                pageRowSet = page;
                // Pushed so children can reach this page set while they expand; the finally pops
                // it even when a child fails, keeping the stack balanced.
                context.pageStack.add(this);
                try
                {
                    Box item = new Box(DocContext.getExtraDataOf(conn), saveAttributes());
                    // A page set named "list" names its second page "list_2".
                    item.name = new StringBuffer(String.valueOf(name)).append("_").append(index + 1).toString();
                    bindAttributes(conn, item);
                    appendChildren(conn, item);
                    item.refreshBounds();
                    // direction 0 stacks pages downward, 1 side by side; any other value puts
                    // every page at 0,0.
                    if (direction == 0)
                    {
                        item.x = 0;
                        item.y = sum;
                        sum += item.height;
                    }
                    else if (direction == 1)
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
                }
                finally
                {
                    context.pageStack.remove(context.pageStack.size() - 1);
                }
                // Checked once per page, with the count before this page.
                QueryConfig.checkLoopLimit(loops++);
            }
        }
        finally
        {
            // Cleared even when expansion fails, so resolve stops answering i and n afterwards.
            pageRowSet = null;
            rowSet = null;
        }
        box.refreshBounds();
        // autoheight and autosize take the laid-out box height; otherwise a vertical set takes the
        // summed page heights and a horizontal one keeps its own height.
        if (sizeMode.equals("autoheight") || sizeMode.equals("autosize"))
            totalHeight = box.height;
        else if (direction == 0)
            totalHeight = sum;
        else
            totalHeight = height;
        if (sizeMode.equals("autowidth") || sizeMode.equals("autosize"))
            totalWidth = box.width;
        else if (direction == 1)
            totalWidth = sum;
        else
            totalWidth = width;
        return box;
    }

    /** pageRowSet (the current page's rows), i (page number from 1), n (pages); else as a list */
    public Object resolve(SqlConnection conn, String key)
    {
        if (key.equalsIgnoreCase("pageRowSet"))
            return pageRowSet;
        // i and n are answered only while a page is laid out; otherwise the key falls through to
        // the list's meaning.
        if (pageRowSet != null)
        {
            if (key.equalsIgnoreCase("i"))
                return new Long(index + 1);
            if (key.equalsIgnoreCase("n"))
                return new Long(pageCount);
        }
        return super.resolve(conn, key);
    }

    protected Object getResolved(String key)
    {
        if (key.equals("pageRowSet"))
            return pageRowSet;
        if (key.equals("n") && pageRowSet != null)
            return new Long(pageCount);
        return super.getResolved(key);
    }
}
