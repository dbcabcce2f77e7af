package com.app.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.RowSetXml;
import com.sollatec.swing.ChartBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;

/**
 * A chart ("chart"): rows from sqlText (on connection), else the rows written in data (RowSetXml
 * xml or csv), drawn as chartType with the values of valueField.
 */
public class Picture2 extends Box
{
    public String chartType;
    public String connection;
    public String sqlText;
    /** the rows charted when there is no sqlText, as RowSetXml text (xml or csv) */
    public String data;
    public String valueField;
    public String pictureName;
    /** what the painting reads besides the rows: titles, axis labels, legend position, font, colours */
    public String title;
    public String subTitle;
    public String labelX;
    public String labelY;
    public String legend;
    public String fontName;
    public int fontSize;
    public String palette;
    /**
     * Rows cached by fetchRows; they are not written by saveAttributes.
     */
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
        title = "";
        subTitle = "";
        labelX = "";
        labelY = "";
        legend = "";
        fontName = "";
        fontSize = 12;
        palette = "";
    }

    public void loadAttributes(HashMap map)
    {
        super.loadAttributes(map);
        chartType = MapUtil.getString(map, "chartType", chartType);
        // Stored keys differ from field names: connection is saved as conn and sqlText as sql.
        connection = MapUtil.getString(map, "conn", connection);
        sqlText = MapUtil.getString(map, "sql", sqlText);
        data = MapUtil.getString(map, "data", data);
        valueField = MapUtil.getString(map, "valueField", valueField);
        pictureName = MapUtil.getString(map, "pictureName", pictureName);
        title = MapUtil.getString(map, "title", title);
        subTitle = MapUtil.getString(map, "subTitle", subTitle);
        labelX = MapUtil.getString(map, "labelX", labelX);
        labelY = MapUtil.getString(map, "labelY", labelY);
        legend = MapUtil.getString(map, "legend", legend);
        fontName = MapUtil.getString(map, "fontName", fontName);
        fontSize = MapUtil.getInt(map, "fontSize", fontSize);
        palette = MapUtil.getString(map, "palette", palette);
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
        map.put("title", title);
        map.put("subTitle", subTitle);
        map.put("labelX", labelX);
        map.put("labelY", labelY);
        map.put("legend", legend);
        map.put("fontName", fontName);
        // fontSize is stored as text and read back with getInt.
        map.put("fontSize", String.valueOf(fontSize));
        map.put("palette", palette);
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
        // A cached rowSet is returned even if sqlText or data changed since; pass refresh to read
        // again.
        if (rowSet != null && !refresh)
            return rowSet;
        // sqlText wins over data; data is read only when sqlText is empty.
        if (sqlText.length() > 0)
            rowSet = context.queryRows(conn, connection, sqlText);
        else
            rowSet = RowSetXml.fromString(data);
        return rowSet;
    }

    /**
     * The expanded chart carries its query's rows in data, so it draws without a connection.
     */
    public ContainerNode expand(SqlConnection conn) throws HgException
    {
        Picture2 result = (Picture2) super.expand(conn);
        if (sqlText.length() > 0)
        {
            // refresh is true so the expanded copy never takes rows cached before the expansion.
            result.data = RowSetXml.toXml(fetchRows(conn, true));
            // With sqlText cleared, the copy's fetchRows and paintContent both use data from now
            // on.
            result.sqlText = "";
        }
        return result;
    }

    /**
     * Draws the chart of the rows in data (the designer shows them as a sample until it runs).
     */
    protected void paintContent(Graphics2D g, Shape shape)
    {
        // data is parsed on every paint; rowSet and sqlText are not read here, so a query chart
        // draws only what data holds.
        RowSet rs = RowSetXml.fromString(data);
        // With no fields nothing is drawn at all, not even titles.
        if (rs.fieldSize() == 0)
            return;
        // The text color falls back to black when color is null.
        new ChartBuilder().render(g, rs, "", "", title, subTitle, chartType, labelX, labelY,
            legend, fontName, fontSize, color != null ? color : Color.BLACK, palette, width, height);
    }
}
