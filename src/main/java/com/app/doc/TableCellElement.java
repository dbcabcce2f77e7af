package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.HashMap;

/**
 * The conditional loop ("while"): its children repeat while condition (a template expression,
 * evaluated before each pass with i = the number of passes done, from 0) is true, laid out in the
 * loop's direction. Here condition is the loop's test, not a print condition, so the expanded
 * boxes carry none. QueryConfig's loop limit stops a condition that stays true.
 */
public class TableCellElement extends ListElement
{

    public TableCellElement(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    public TableCellElement(DocData context)
    {
        super(context);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "while";
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        // from/to belong to the counting loop
        map.remove("from");
        map.remove("to");
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new TableCellElement(newContext, getAttributes());
    }

    public Object clone()
    {
        return new TableCellElement(context, getAttributes());
    }

    public ContainerNode expand(SqlConnection conn) throws HgException
    {
        // The box is built from saveAttributes, so it never carries "from" or "to".
        Box box = new Box(DocContext.getExtraDataOf(conn), saveAttributes());
        bindAttributes(conn, box);
        box.condition = "";
        int sum = 0;
        count = 0;
        for (index = 0;; index++)
        {
            // The loop is pushed for each test and pass, and the finally pops it even when the
            // template or a pass throws, which keeps the stack balanced.
            context.pageStack.add(this);
            try
            {
                // An empty condition ends the loop before the first pass. A result that cannot be
                // read as a boolean counts as false, because false is the fallback given to
                // toBoolean.
                if (condition.length() == 0
                    || !ValueConverter.toBoolean(QueryConfig.expandTemplate(conn, condition), false))
                    break;
                // The child count is remembered so that only the boxes this pass added lose their
                // condition.
                int before = box.children.size();
                sum = addPass(conn, box, index, sum);
                for (int k = before; k < box.children.size(); k++)
                    ((Box) box.children.get(k)).condition = "";
            }
            finally
            {
                context.pageStack.remove(context.pageStack.size() - 1);
            }
            // Raised only after a full pass, so count equals the passes done.
            count++;
            // The limit is checked against the index of the pass just finished.
            QueryConfig.checkLoopLimit(index);
        }
        finishExpansion(box, sum);
        return box;
    }
}
