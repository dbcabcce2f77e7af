package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.util.HashMap;

/**
 * A chart ("chart"): rows from sqlText (on connection) or from the element called data, drawn as
 * chartType with the values of valueField.
 */
public class Picture2 extends Box
{
    public String chartType;
    public String connection;
    public String sqlText;
    /** name of an element whose rows are charted, instead of sqlText */
    public String data;
    public String valueField;
    public String pictureName;
    public RowSet rowSet;

    public Picture2(DocData context)
    {
        super(context);
    }

    public Picture2(DocData context, HashMap attributes)
    {
        super(context, attributes);
    }

    protected void initDefaults()
    {
        super.initDefaults();
        elementType = "chart";
        chartType = "bar";
        connection = "";
        sqlText = "";
        data = "";
        valueField = "";
        pictureName = "";
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        chartType = MapUtil.getString(map, "chartType", chartType);
        connection = MapUtil.getString(map, "conn", connection);
        sqlText = MapUtil.getString(map, "sql", sqlText);
        data = MapUtil.getString(map, "data", data);
        valueField = MapUtil.getString(map, "valueField", valueField);
        pictureName = MapUtil.getString(map, "pictureName", pictureName);
    }

    public HashMap saveAttributes()
    {
        HashMap map = super.saveAttributes();
        map.put("chartType", chartType);
        map.put("conn", connection);
        map.put("sql", sqlText);
        map.put("data", data);
        map.put("valueField", valueField);
        map.put("pictureName", pictureName);
        return map;
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new Picture2(newContext, getAttributes());
    }

    /**
     * The chart's rows: kept after the first fetch unless refresh is true.
     */
    public RowSet fetchRows(SqlConnection conn, boolean refresh) throws HgException
    {
        if (rowSet != null && !refresh)
            return rowSet;
        if (data.length() > 0)
            rowSet = context.getRowSet(conn, data, refresh);
        else
            rowSet = context.queryRows(conn, connection, sqlText);
        return rowSet;
    }
}
