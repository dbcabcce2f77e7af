package com.app.doc;

import com.hg.sql.SqlConnection;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A rectangular element of the document (rectangle, ellipse and the base of every element with a
 * position and a size). Its plain attributes live in fields; ContainerNode keeps the expressions.
 * Children are laid out inside it: paragraphs (Group) flow from the top, other boxes keep their
 * own position.
 */
public class Box extends ItemData
{
    /** position and size in document units (pixels at scale 1) */
    public int x;
    /**
     * For an element of the body, y counts from the top of the first page's print area across all
     * pages (BaseLayout).
     */
    public int y;
    public int width;
    public int height;

    /** what the element is used for (layout.xdoc styles: label, data, stat) */
    public String tag;
    /** left, center, right */
    public String align;
    /** top, middle, bottom */
    public String verticalAlign;
    /** space between the border and the content */
    public int padding;
    /** normal, autosize, autoheight, autowidth */
    public String sizeMode;

    /**
     * null means no fill.
     */
    public Color fillColor;
    /** second fill color and the kind of gradient from fillColor to it ("" or "0": none) */
    public Color fillColor2;
    public String gradual;
    /** image filters applied to the painted element, names split by "," and parameters by ";" */
    public String filter;
    public String filterParam;
    /** ruled lines under the text rows */
    public boolean layoutLine;
    /** number of text columns inside the element (0 or 1: one) */
    public int column;
    /** image the outline is drawn with instead of strokeColor ("" for none) */
    public String strokeImage;
    public Color strokeColor;
    public float strokeWidth;
    /** dash pattern of the outline: "" (solid), "dash", "dot" */
    public String strokeStyle;
    public Color borderColor;
    public float borderWidth;
    /** four flags, top right bottom left, e.g. "1111" */
    public String borderSides;
    public String borderStyle;
    /** text color */
    public Color color;
    /** hyperlink: "href" or "href\ntarget" */
    public String link;
    public String tooltip;
    public String hint;
    public String visible;
    /** rotation in degrees */
    public int rotate;
    /** corner radius of a rounded rectangle */
    public int radius;
    /** start and extent of an arc (ellipse element), in degrees; extent 360 is a whole ellipse */
    public int startAngle;
    public int arcAngle;
    /** text of the element, painted inside it */
    public String text;
    /** background image path or data uri */
    public String backImage;

    /** what the box shows besides its children (a text, or a sub-document); null for none */
    public Object content;
    /** position and size may not change (autosize leaves the box alone) */
    public boolean locked;

    /** grid position inside a table2 (Sheet) */
    public int gridRow;
    public int gridCol;
    public int rowSpan;
    public int colSpan;

    /** layout of the paragraph children, built by layout() */
    public ArrayList layoutCache;

    public Box(DocData context)
    {
        // initDefaults runs from this constructor, so a subclass override runs before the
        // subclass's own field initializers.
        super(context);
        initDefaults();
    }

    public Box(DocData context, HashMap attributes)
    {
        this(context);
        putAttributes(attributes);
    }

    protected void initDefaults()
    {
        // An elementType already set is kept; otherwise the element is a rectangle.
        if (elementType == null)
            elementType = "rect";
        condition = "";
        kind = "";
        x = 0;
        y = 0;
        width = 100;
        height = 50;
        tag = "";
        align = "left";
        verticalAlign = "top";
        padding = 0;
        sizeMode = "normal";
        fillColor = null;
        fillColor2 = null;
        gradual = "";
        filter = "";
        filterParam = "";
        layoutLine = false;
        column = 0;
        strokeImage = "";
        strokeColor = null;
        strokeWidth = 1;
        strokeStyle = "";
        borderColor = null;
        borderWidth = 0;
        borderSides = "1111";
        borderStyle = "";
        color = Color.BLACK;
        link = "";
        tooltip = "";
        hint = "";
        visible = "true";
        rotate = 0;
        radius = 0;
        startAngle = 0;
        // 360 with start 0 draws a whole ellipse.
        arcAngle = 360;
        text = "";
        backImage = "";
        locked = false;
        gridRow = 0;
        gridCol = 0;
        rowSpan = 1;
        colSpan = 1;
    }

    /**
     * Reads the plain attributes into the fields; keys absent from the map keep their value.
     */
    public void loadAttributes(HashMap map)
    {
        // the designer's names of some fields (property panel, tool bars) are read as the model's
        for (int i = 0; i < PANEL_KEYS.length; i++)
            if (map.containsKey(PANEL_KEYS[i][0]))
            {
                // The map is copied before adding, so the caller's map is not changed. The
                // designer's value wins: left 10 with x 5 gives x 10.
                map = new HashMap(map);
                map.put(PANEL_KEYS[i][1], map.get(PANEL_KEYS[i][0]));
            }
        // Absent keys keep their current value, so a partial map updates only its own keys.
        condition = MapUtil.getString(map, "condition", condition);
        kind = MapUtil.getString(map, "kind", kind);
        x = MapUtil.getInt(map, "x", x);
        y = MapUtil.getInt(map, "y", y);
        width = MapUtil.getInt(map, "width", width);
        height = MapUtil.getInt(map, "height", height);
        tag = MapUtil.getString(map, "tag", tag);
        align = MapUtil.getString(map, "align", align);
        verticalAlign = MapUtil.getString(map, "verticalAlign", verticalAlign);
        padding = MapUtil.getInt(map, "padding", padding);
        sizeMode = MapUtil.getString(map, "sizeMode", sizeMode);
        fillColor = getColor(map, "fillColor", fillColor);
        fillColor2 = getColor(map, "fillColor2", fillColor2);
        gradual = MapUtil.getString(map, "gradual", gradual);
        filter = MapUtil.getString(map, "filter", filter);
        filterParam = MapUtil.getString(map, "filterParam", filterParam);
        layoutLine = MapUtil.getBoolean(map, "layoutLine", layoutLine);
        column = MapUtil.getInt(map, "column", column);
        // The stroke image is saved and read under strokeImg, direction under layoutFlow, and the
        // grid position under row and col.
        strokeImage = MapUtil.getString(map, "strokeImg", strokeImage);
        strokeColor = getColor(map, "strokeColor", strokeColor);
        strokeWidth = (float) MapUtil.getDouble(map, "strokeWidth", strokeWidth);
        strokeStyle = MapUtil.getString(map, "strokeStyle", strokeStyle);
        borderColor = getColor(map, "borderColor", borderColor);
        borderWidth = (float) MapUtil.getDouble(map, "borderWidth", borderWidth);
        borderSides = MapUtil.getString(map, "borderSides", borderSides);
        borderStyle = MapUtil.getString(map, "borderStyle", borderStyle);
        color = getColor(map, "color", color);
        link = MapUtil.getString(map, "link", link);
        tooltip = MapUtil.getString(map, "tooltip", tooltip);
        hint = MapUtil.getString(map, "hint", hint);
        visible = MapUtil.getString(map, "visible", visible);
        rotate = MapUtil.getInt(map, "rotate", rotate);
        radius = MapUtil.getInt(map, "radius", radius);
        startAngle = MapUtil.getInt(map, "startAngle", startAngle);
        arcAngle = MapUtil.getInt(map, "arcAngle", arcAngle);
        text = MapUtil.getString(map, "text", text);
        backImage = MapUtil.getString(map, "backImage", backImage);
        locked = MapUtil.getBoolean(map, "locked", locked);
        label = MapUtil.getString(map, "label", label);
        bgMode = MapUtil.getString(map, "bgMode", bgMode);
        zPosition = MapUtil.getString(map, "zPosition", zPosition);
        direction = MapUtil.getString(map, "layoutFlow", direction);
        gridRow = MapUtil.getInt(map, "row", gridRow);
        gridCol = MapUtil.getInt(map, "col", gridCol);
        rowSpan = MapUtil.getInt(map, "rowSpan", rowSpan);
        colSpan = MapUtil.getInt(map, "colSpan", colSpan);
    }

    /**
     * The plain attributes as a map; saved values are text.
     */
    public HashMap saveAttributes()
    {
        HashMap map = new HashMap();
        map.put("condition", condition);
        map.put("kind", kind);
        map.put("x", String.valueOf(x));
        map.put("y", String.valueOf(y));
        map.put("width", String.valueOf(width));
        map.put("height", String.valueOf(height));
        map.put("tag", tag);
        map.put("align", align);
        map.put("verticalAlign", verticalAlign);
        map.put("padding", String.valueOf(padding));
        map.put("sizeMode", sizeMode);
        map.put("fillColor", ColorUtil.toHex(fillColor));
        map.put("fillColor2", ColorUtil.toHex(fillColor2));
        map.put("gradual", gradual);
        map.put("filter", filter);
        map.put("filterParam", filterParam);
        map.put("layoutLine", String.valueOf(layoutLine));
        map.put("column", String.valueOf(column));
        map.put("strokeImg", strokeImage);
        map.put("strokeColor", ColorUtil.toHex(strokeColor));
        // Whole numbers lose the fraction: 1.0 gives "1", while 1.5 stays "1.5".
        map.put("strokeWidth", formatNumber(strokeWidth));
        map.put("strokeStyle", strokeStyle);
        map.put("borderColor", ColorUtil.toHex(borderColor));
        map.put("borderWidth", formatNumber(borderWidth));
        map.put("borderSides", borderSides);
        map.put("borderStyle", borderStyle);
        map.put("color", ColorUtil.toHex(color));
        map.put("link", link);
        map.put("tooltip", tooltip);
        map.put("hint", hint);
        map.put("visible", visible);
        map.put("rotate", String.valueOf(rotate));
        map.put("radius", String.valueOf(radius));
        map.put("startAngle", String.valueOf(startAngle));
        map.put("arcAngle", String.valueOf(arcAngle));
        map.put("text", text);
        map.put("backImage", backImage);
        map.put("locked", String.valueOf(locked));
        map.put("label", label);
        map.put("bgMode", bgMode);
        map.put("zPosition", zPosition);
        map.put("layoutFlow", direction);
        map.put("row", String.valueOf(gridRow));
        map.put("col", String.valueOf(gridCol));
        map.put("rowSpan", String.valueOf(rowSpan));
        map.put("colSpan", String.valueOf(colSpan));
        return map;
    }

    /**
     * Plain attributes, overlaid by the expressions and the name of ContainerNode.
     */
    public HashMap getAttributes()
    {
        HashMap map = saveAttributes();
        // ContainerNode's entries replace plain values with the same key.
        map.putAll(super.getAttributes());
        return map;
    }

    /**
     * Keeps the expressions (ContainerNode) and reads the plain values into the fields.
     */
    public void putAttributes(HashMap map)
    {
        // The expressions are kept first, then the same map sets the fields.
        super.putAttributes(map);
        loadAttributes(map);
    }

    public HashMap toMap()
    {
        return getAttributes();
    }

    public void applyAttributes(HashMap map)
    {
        putAttributes(map);
    }

    public void setAttribute(String attr, Object value)
    {
        super.setAttribute(attr, value);
    }

    protected static Color getColor(HashMap map, String key, Color def)
    {
        // An absent key keeps def and an empty value clears the color (null). Other text is parsed
        // with def as the fallback.
        if (!map.containsKey(key))
            return def;
        String s = MapUtil.getString(map, key, "");
        // an empty color is "none"
        if (s.length() == 0)
            return null;
        return ColorUtil.parseColor(s, def);
    }

    protected static String formatNumber(double d)
    {
        if (d == Math.rint(d))
            return String.valueOf((long) d);
        return String.valueOf(d);
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        // A new Box built from this one's attributes in the new context.
        return new Box(newContext, getAttributes());
    }

    public Object clone()
    {
        // A copy in the same context.
        return createCopy(context);
    }

    public Rectangle getBounds()
    {
        return new Rectangle(x, y, width, height);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setBounds(Rectangle r)
    {
        setBounds(r.x, r.y, r.width, r.height);
    }

    /**
     * The groups (paragraphs) among the children.
     */
    public ArrayList getGroups()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < children.size(); i++)
            if (children.get(i) instanceof Group)
                list.add(children.get(i));
        return list;
    }

    /**
     * The children that are not paragraphs.
     */
    public ArrayList getItems()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < children.size(); i++)
            if (children.get(i) instanceof Group == false)
                list.add(children.get(i));
        return list;
    }

    /**
     * Outline of the element at the origin, in its own size.
     */
    protected Shape createShape(Graphics2D g)
    {
        if (elementType != null && elementType.equals("ellipse"))
        {
            // Any multiple of 360, 0 included, draws the whole ellipse, not an empty arc.
            if (arcAngle % 360 == 0)
                return new Ellipse2D.Double(0, 0, width, height);
            return new Arc2D.Double(0, 0, width, height, startAngle, arcAngle, Arc2D.PIE);
        }
        // A line from the top-left to the bottom-right corner of the bounds.
        if (elementType != null && elementType.equals("line"))
            return new Line2D.Double(0, 0, width, height);
        // RoundRectangle2D takes the corner diameter, so radius 5 gives arcs of 10.
        if (radius > 0)
            return new RoundRectangle2D.Double(0, 0, width, height, radius * 2, radius * 2);
        return new Rectangle2D.Double(0, 0, width, height);
    }

    public Shape getShape()
    {
        return createShape(null);
    }

    /**
     * Paints the element at its position: fill, content, children and outline; an element whose
     * visible is "false" (a condition's result) draws nothing.
     */
    public void paint(Graphics2D g)
    {
        // Only the exact text "false" hides the element; "False" or "0" still paint.
        if ("false".equals(visible))
            return;
        // A copy, so translation and rotation do not reach the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.translate(x, y);
            // Rotated about the box's center, in its own coordinates.
            if (rotate != 0)
                g2.rotate(Math.toRadians(rotate), width / 2.0, height / 2.0);
            // The order matters: fill first, then content and children over it, then the outline
            // on top.
            Shape shape = paintWithBackground(g2);
            paintContent(g2, shape);
            paintChildren(g2);
            paintBorder(g2, shape);
        }
        finally
        {
            g2.dispose();
        }
    }

    public void render(Graphics2D g)
    {
        paint(g);
    }

    public void paintTo(Graphics2D g)
    {
        paint(g);
    }

    /**
     * Fills the outline (its colour, then its fill picture) and returns it.
     */
    public Shape paintWithBackground(Graphics2D g)
    {
        Shape shape = createShape(g);
        if (fillColor != null && shape != null)
        {
            g.setColor(fillColor);
            g.fill(shape);
        }
        paintBackImage(g, shape);
        return shape;
    }

    /**
     * The fill picture (backImage) stretched over the outline.
     */
    private void paintBackImage(Graphics2D g, Shape shape)
    {
        // There is no picture without an outline, or when createImage gives none.
        java.awt.image.BufferedImage image = shape == null ? null
            : GraphicsUtil.createImage(context, this, backImage, color, fillColor, false);
        if (image != null)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            // Clipped to the outline, so rounded or elliptic corners stay clear. The picture is
            // stretched over the outline's bounds.
            g2.clip(shape);
            Rectangle r = shape.getBounds();
            g2.drawImage(image, r.x, r.y, r.width, r.height, null);
            g2.dispose();
        }
    }

    /**
     * Paints content and children in the element's own coordinates (origin at its corner); the
     * exporters draw a box with a fill picture through this, so the picture comes first.
     */
    public void paintContent(Graphics2D g)
    {
        // No fill color and no outline are painted here, unlike in paint.
        Shape shape = createShape(g);
        paintBackImage(g, shape);
        paintContent(g, shape);
        paintChildren(g);
    }

    /**
     * Paints what the element shows inside its outline; a plain box shows its text.
     */
    protected void paintContent(Graphics2D g, Shape shape)
    {
        if (text == null || text.length() == 0)
            return;
        g.setColor(color != null ? color : Color.BLACK);
        g.setFont(ElementFactory.getDefaultFont());
        java.awt.FontMetrics fm = g.getFontMetrics();
        // split drops trailing empty lines, so "a" followed by two line breaks paints one line.
        String[] lines = text.split("\n");
        int lineHeight = fm.getHeight();
        int top = padding;
        // middle ignores padding: height 50, line height 16 and two lines give top 9.
        if ("middle".equals(verticalAlign))
            top = (height - lineHeight * lines.length) / 2;
        else if ("bottom".equals(verticalAlign))
            top = height - padding - lineHeight * lines.length;
        for (int i = 0; i < lines.length; i++)
        {
            int w = fm.stringWidth(lines[i]);
            int left = padding;
            if ("center".equals(align))
                left = (width - w) / 2;
            else if ("right".equals(align))
                left = width - padding - w;
            // The baseline of line i is top plus ascent plus i line heights.
            g.drawString(lines[i], left, top + fm.getAscent() + i * lineHeight);
        }
    }

    protected void paintChildren(Graphics2D g)
    {
        int top = padding;
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.get(i);
            if (child instanceof Group)
            {
                Group group = (Group) child;
                // Paragraphs stack down from the padding, each adding what paintAt returns; other
                // boxes paint at their own position.
                top += group.paintAt(g, padding, top, width - padding * 2);
            }
            else if (child instanceof Box)
                ((Box) child).paint(g);
        }
    }

    protected void paintBorder(Graphics2D g, Shape shape)
    {
        // The stroke follows the outline. The border below always draws the straight sides of the
        // bounds, whatever the shape.
        if (strokeColor != null && strokeWidth > 0 && shape != null)
        {
            g.setColor(strokeColor);
            g.setStroke(createStroke(strokeWidth, strokeStyle));
            g.draw(shape);
        }
        if (borderColor != null && borderWidth > 0)
        {
            g.setColor(borderColor);
            g.setStroke(createStroke(borderWidth, borderStyle));
            // Fewer than four flags means all sides, and any flag other than '1' is off: "1010"
            // draws top and bottom.
            String sides = borderSides == null || borderSides.length() < 4 ? "1111" : borderSides;
            if (sides.charAt(0) == '1')
                g.draw(new Line2D.Double(0, 0, width, 0));
            if (sides.charAt(1) == '1')
                g.draw(new Line2D.Double(width, 0, width, height));
            if (sides.charAt(2) == '1')
                g.draw(new Line2D.Double(0, height, width, height));
            if (sides.charAt(3) == '1')
                g.draw(new Line2D.Double(0, 0, 0, height));
        }
    }

    public static BasicStroke createStroke(float width, String style)
    {
        // Dash is 4 widths on and 2 off; dot is 1 on and 2 off. Width 2 gives 8/4 and 2/4.
        if ("dash".equals(style))
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                new float[] { width * 4, width * 2 }, 0);
        if ("dot".equals(style))
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                new float[] { width, width * 2 }, 0);
        return new BasicStroke(width);
    }

    /**
     * Lays the children out: paragraphs are measured; with sizeMode "autosize" or "autoheight"
     * the box grows or shrinks to its content.
     */
    public void layout()
    {
        adjustSize();
    }

    public void adjustSize()
    {
        // Boxes that are normal, have no sizeMode or are locked keep their size.
        if (sizeMode == null || sizeMode.equals("normal") || locked)
            return;
        // Paragraph heights add to the padding on both sides, while a child box only raises h to
        // its bottom edge. Padding 5 with paragraphs of 20 and 30 gives 60.
        int h = padding * 2;
        int w = 0;
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.get(i);
            if (child instanceof Group)
            {
                Group group = (Group) child;
                // Measured at the inner width, which is width minus both paddings.
                h += group.measureHeight(width - padding * 2);
                w = Math.max(w, group.measureWidth() + padding * 2);
            }
            else if (child instanceof Box)
            {
                Box box = (Box) child;
                // Nested boxes resize first, so their new size counts.
                box.adjustSize();
                h = Math.max(h, box.y + box.height);
                w = Math.max(w, box.x + box.width);
            }
        }
        // Never below 1, even with no children and no padding.
        if (sizeMode.equals("autosize") || sizeMode.equals("autoheight"))
            height = Math.max(h, 1);
        if (sizeMode.equals("autosize") || sizeMode.equals("autowidth"))
            width = Math.max(w, 1);
    }

    public void refreshBounds()
    {
        adjustSize();
    }

    /**
     * Expands the box for a data source and lays the result out.
     */
    public ContainerNode layout(SqlConnection conn) throws HgException
    {
        ContainerNode result = expand(conn);
        // Only a Box result is laid out; other nodes are returned as expanded.
        if (result instanceof Box)
            ((Box) result).layout();
        return result;
    }

    /**
     * Rotates a shape about the box's center.
     */
    protected Shape rotated(Shape shape)
    {
        if (rotate == 0)
            return shape;
        return AffineTransform.getRotateInstance(Math.toRadians(rotate), width / 2.0,
            height / 2.0).createTransformedShape(shape);
    }

    public static boolean isLocked(Box box)
    {
        return box.locked;
    }

    /**
     * Replaces the box's children by one paragraph with the text.
     */
    public static void setText(Box box, String text)
    {
        // Every child is removed, elements included.
        box.children.clear();
        Group group = new Group(box.context);
        // null is taken as empty text.
        group.addTextRun(text == null ? "" : text);
        box.children.add(group);
    }

    /**
     * True when the box holds nothing: no elements, and paragraphs with only empty text runs.
     */
    public static boolean isEmpty(Box box)
    {
        // No children counts as empty. Any element, or a paragraph child other than a TextRun2,
        // makes the box non-empty.
        for (int i = 0; i < box.children.size(); i++)
        {
            Object child = box.children.get(i);
            if (child instanceof Group == false)
                return false;
            ArrayList runs = ((Group) child).children;
            for (int j = 0; j < runs.size(); j++)
                if (runs.get(j) instanceof TextRun2 == false || ((TextRun2) runs.get(j)).text.length() > 0)
                    return false;
        }
        return true;
    }

    /**
     * Shrinks the box, keeping its proportions, until it fits into maxWidth x maxHeight.
     */
    public static void fitInto(Box box, int maxWidth, int maxHeight)
    {
        // The scale never exceeds 1, so the box only shrinks: 200 x 100 into 100 x 100 gives 0.5
        // and 100 x 50. A zero size counts as 1.
        double scale = Math.min(1.0, Math.min((double) maxWidth / Math.max(box.width, 1),
            (double) maxHeight / Math.max(box.height, 1)));
        // A limit of 0 or less gives no positive scale and leaves the box unchanged.
        if (scale < 1.0 && scale > 0)
        {
            box.width = (int) (box.width * scale);
            box.height = (int) (box.height * scale);
        }
    }

    /**
     * Moves the box back into a page of the given size (left/top first).
     */
    public static void placeInPage(Box box, int pageWidth, int pageHeight)
    {
        // Right and bottom are checked first, then left and top, so a box wider than the page ends
        // at x 0 and overhangs on the right.
        if (box.x + box.width > pageWidth)
            box.x = pageWidth - box.width;
        if (box.y + box.height > pageHeight)
            box.y = pageHeight - box.height;
        if (box.x < 0)
            box.x = 0;
        if (box.y < 0)
            box.y = 0;
    }

    /**
     * Sets the outline's color and stroke on g.
     */
    public void applyStroke(Graphics2D g)
    {
        // Without a strokeColor, g keeps its current color.
        if (strokeColor != null)
            g.setColor(strokeColor);
        g.setStroke(createStroke(strokeWidth, strokeStyle));
    }

    // ---------------------------------------------------------------- layout in lines (WP2)

    /**
     * Size the element takes in a line of text: its bounds after rotation.
     */
    public java.awt.Point getSize()
    {
        // Bounds after rotation: 100 x 50 turned 90 degrees takes 50 x 100.
        Rectangle r = rotated(new Rectangle(0, 0, width, height)).getBounds();
        return new java.awt.Point(r.width, r.height);
    }

    /**
     * The lines (Line2) of the paragraph children, laid out in the box's width; a page of
     * BaseLayout holds its lines here.
     */
    public ArrayList getLines()
    {
        // Built on first use and kept until layoutCache is set to null; changes to the children do
        // not reset it here.
        if (layoutCache == null)
            layoutCache = layoutLines(null);
        return layoutCache;
    }

    /**
     * Lays the paragraph children out into lines (Line2), one under the other from the padding.
     */
    public ArrayList layoutLines(Graphics2D g)
    {
        ArrayList lines = new ArrayList();
        int top = padding;
        for (int i = 0; i < children.size(); i++)
        {
            if (children.get(i) instanceof Group == false)
                continue;
            Group group = (Group) children.get(i);
            top += group.spaceBefore;
            // Lines start at the left padding and fill the width between the paddings.
            ArrayList part = Line2.layout(group, padding, width - padding * 2);
            for (int j = 0; j < part.size(); j++)
            {
                Line2 line = (Line2) part.get(j);
                // The line's offset from the top of the box.
                line.margin = top;
                top += line.lineSize;
                lines.add(line);
            }
            top += group.spaceAfter;
        }
        return lines;
    }

    /** caption of the element, and how its fill is painted ("" or "0": plain color) (WP4) */
    public String label = "";
    public String bgMode = "";

    /**
     * The hyperlinks of the element: its own and those of the text runs under it (WP4).
     */
    public int linkCount()
    {
        int n = link != null && link.length() > 0 ? 1 : 0;
        ArrayList stack = new ArrayList(children);
        while (stack.size() > 0)
        {
            Object o = stack.remove(stack.size() - 1);
            if (o instanceof TextRun2 && ((TextRun2) o).link != null && ((TextRun2) o).link.length() > 0)
                n++;
            // Nested boxes are not entered, so their links are not counted; other containers are
            // searched all the way down.
            if (o instanceof ContainerNode && !(o instanceof Box))
                stack.addAll(((ContainerNode) o).children);
        }
        return n;
    }

    /** the designer's attribute names and the model's names they stand for */
    public static final String[][] PANEL_KEYS = { { "left", "x" }, { "top", "y" }, { "sizeType", "sizeMode" },
        { "fillImg", "backImage" }, { "toolTip", "tooltip" }, { "href", "link" }, { "line", "borderSides" },
        { "arc", "radius" }, { "angleStart", "startAngle" }, { "angleExtent", "arcAngle" } };

    /** "bottom": behind the flowing text; text direction "v": vertical (HtmlExporter3; WP4) */
    public String zPosition = "";
    public String direction = "";

    /** The box's text (what Cell's "text" value reads), else its name. */
    public String toString() {
        // An element without text falls back to the superclass's toString.
        String text = TextExtractor.extractText(this);
        return text.length() > 0 ? text : super.toString();
    }
}
