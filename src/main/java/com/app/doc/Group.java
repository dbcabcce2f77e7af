/*
 * Models a paragraph whose children are text runs and boxes. Its formatting lives in public fields
 * that round-trip through string attribute maps, and it lays itself out and paints itself with AWT
 * font metrics. layoutLines does the wrapping into lines of text pieces and boxes; measureHeight,
 * measureWidth and paintAt each call it afresh and then size or draw those lines through
 * lineHeight and lineWidth. Constructors run initDefaults before any attribute map is applied, so
 * keys missing from a map keep the defaults. No layout is cached, so changes to fields or children
 * show on the next measure or paint.
 */
package com.app.doc;

import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A paragraph: text runs (TextRun2) and embedded elements flowing in lines.
 */
public class Group extends ContainerNode
{
    /** left, center, right, justify */
    public String align;
    /** heading level 1-6, 0 for body text */
    public int level;
    /** first-line indent and left inset */
    public int indent;
    /**
     * Left inset in the same units as width; it is taken off the available line width and added to
     * every line's left edge.
     */
    public int inset;
    public int spaceBefore;
    public int spaceAfter;
    /** extra space between the lines, in units (0: none) */
    public int lineSpacing;
    public int minHeight;
    public Color background;
    /** bullet text put before the first line ("" for none) */
    public String bullet;
    /** starts a new page */
    public boolean pageBreak;

    public Group(DocData context)
    {
        super(context);
        initDefaults();
    }

    public Group(DocData context, HashMap attributes)
    {
        this(context);
        // Runs after this(context), so initDefaults has already filled every field that the map
        // does not name.
        putAttributes(attributes);
    }

    protected void initDefaults()
    {
        elementType = "para";
        align = "left";
        level = 0;
        indent = 0;
        inset = 0;
        spaceBefore = 0;
        spaceAfter = 0;
        lineSpacing = 0;
        minHeight = 0;
        background = null;
        bullet = "";
        pageBreak = false;
    }

    public void loadAttributes(HashMap map)
    {
        // Each getter falls back to the field's current value, so a partial map changes only the
        // keys it holds.
        align = MapUtil.getString(map, "align", align);
        level = MapUtil.getInt(map, "level", level);
        indent = MapUtil.getInt(map, "indent", indent);
        inset = MapUtil.getInt(map, "inset", inset);
        spaceBefore = MapUtil.getInt(map, "spaceBefore", spaceBefore);
        spaceAfter = MapUtil.getInt(map, "spaceAfter", spaceAfter);
        lineSpacing = MapUtil.getInt(map, "lineSpacing", lineSpacing);
        minHeight = MapUtil.getInt(map, "minHeight", minHeight);
        background = Box.getColor(map, "background", background);
        bullet = MapUtil.getString(map, "bullet", bullet);
        pageBreak = MapUtil.getBoolean(map, "pageBreak", pageBreak);
        kind = MapUtil.getInt(map, "kind", kind);
        order = MapUtil.getString(map, "order", order);
    }

    public HashMap saveAttributes()
    {
        // Every value is stored as a string, so ints and booleans must be parsed back by
        // loadAttributes.
        HashMap map = new HashMap();
        map.put("align", align);
        map.put("level", String.valueOf(level));
        map.put("indent", String.valueOf(indent));
        map.put("inset", String.valueOf(inset));
        map.put("spaceBefore", String.valueOf(spaceBefore));
        map.put("spaceAfter", String.valueOf(spaceAfter));
        map.put("lineSpacing", String.valueOf(lineSpacing));
        map.put("minHeight", String.valueOf(minHeight));
        map.put("background", ColorUtil.toHex(background));
        map.put("bullet", bullet);
        map.put("pageBreak", String.valueOf(pageBreak));
        map.put("kind", String.valueOf(kind));
        map.put("order", order);
        return map;
    }

    public HashMap getAttributes()
    {
        // The superclass entries are put last, so on a key both maps hold, the superclass value
        // wins.
        HashMap map = saveAttributes();
        map.putAll(super.getAttributes());
        return map;
    }

    public void putAttributes(HashMap map)
    {
        // Superclass attributes are applied first, then this class reads its own keys from the
        // same map.
        super.putAttributes(map);
        loadAttributes(map);
    }

    public void applyAttributes(HashMap map)
    {
        putAttributes(map);
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        // Only the attribute map is passed to the new paragraph; this code adds no children to it.
        return new Group(newContext, getAttributes());
    }

    public Object clone()
    {
        return createCopy(context);
    }

    /**
     * The first text run, added when the paragraph has none.
     */
    public TextRun2 getTextRun()
    {
        for (int i = 0; i < children.size(); i++)
            if (children.get(i) instanceof TextRun2)
                return (TextRun2) children.get(i);
        // With no text run present this appends an empty one, so a getter call can change
        // children.
        return createRun();
    }

    public TextRun2 getTextElement()
    {
        return getTextRun();
    }

    /**
     * Appends a run in the style of the last run.
     */
    public TextRun2 createRun()
    {
        TextRun2 run = null;
        // Scans from the end, so the new run copies the style of the last existing run.
        for (int i = children.size() - 1; i >= 0 && run == null; i--)
            if (children.get(i) instanceof TextRun2)
                run = new TextRun2(context, ((TextRun2) children.get(i)).getAttributes());
        if (run == null)
            run = new TextRun2(context);
        else
            run.name = null;
        if (run.name == null)
            run.assignId();
        // The new run starts empty, whatever text the copied attributes held.
        run.text = "";
        children.add(run);
        return run;
    }

    public TextRun2 addTextRun(String text)
    {
        TextRun2 run = createRun();
        run.setText(text);
        return run;
    }

    /**
     * The text runs of the paragraph.
     */
    public ArrayList buildRuns()
    {
        ArrayList runs = new ArrayList();
        for (int i = 0; i < children.size(); i++)
            if (children.get(i) instanceof TextRun2)
                runs.add(children.get(i));
        return runs;
    }

    public ArrayList orderedChildren()
    {
        // A new list over the same children, so callers may reorder or trim it without touching
        // the paragraph.
        return new ArrayList(children);
    }

    /**
     * The paragraph's plain text.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < children.size(); i++)
            if (children.get(i) instanceof TextRun2)
                sb.append(((TextRun2) children.get(i)).text);
        return sb.toString();
    }

    public String firstText()
    {
        return toString();
    }

    /**
     * Breaks the paragraph into lines no wider than width. Each line is a list of pieces:
     * Object[] { TextRun2, String } for text, or a Box for an embedded element.
     */
    public ArrayList layoutLines(int width)
    {
        ArrayList lines = new ArrayList();
        ArrayList line = new ArrayList();
        // The first-line indent counts as already used width; every later line starts at 0.
        int used = indent;
        // Kept at 1 or more so that a width at or below the inset still yields a positive room to
        // fit into.
        int avail = Math.max(1, width - inset);
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.get(i);
            if (child instanceof Box)
            {
                Box box = (Box) child;
                // A box that does not fit closes the current line; on an empty line it stays even
                // when wider than the line.
                if (used + box.width > avail && line.size() > 0)
                {
                    lines.add(line);
                    line = new ArrayList();
                    used = 0;
                }
                line.add(box);
                used += box.width;
                continue;
            }
            if (child instanceof TextRun2 == false)
                continue;
            TextRun2 run = (TextRun2) child;
            FontMetrics fm = TextRun2.getMetrics(run.getPaintFont());
            // Tabs are expanded before measuring so widths match the painted text; the -1 limit
            // keeps trailing empty strings, so text ending in a newline gets an empty last line.
            String[] paras = run.text.replaceAll("\t", TextRun2.tabString).split("\n", -1);
            for (int p = 0; p < paras.length; p++)
            {
                // Each newline after the first segment closes the current line, even when that
                // line is empty.
                if (p > 0)
                {
                    lines.add(line);
                    line = new ArrayList();
                    used = 0;
                }
                String rest = paras[p];
                while (rest.length() > 0)
                {
                    int n = fit(fm, rest, avail - used);
                    // Nothing fits in the room left: a line holding pieces is closed and the same
                    // text is retried with the full width.
                    if (n == 0)
                    {
                        if (line.size() > 0)
                        {
                            lines.add(line);
                            line = new ArrayList();
                            used = 0;
                            continue;
                        }
                        // An empty line that cannot fit even one character still takes one, so the
                        // loop always makes progress.
                        n = 1;
                    }
                    String part = rest.substring(0, n);
                    line.add(new Object[] { run, part });
                    used += fm.stringWidth(part);
                    rest = rest.substring(n);
                    // Text left over means the line is full, so a new line starts for the
                    // remainder.
                    if (rest.length() > 0)
                    {
                        lines.add(line);
                        line = new ArrayList();
                        used = 0;
                    }
                }
            }
        }
        // The open line is always added, so an empty paragraph still yields one empty line.
        lines.add(line);
        return lines;
    }

    /**
     * How many characters of s fit into w, broken after a space where possible.
     */
    private static int fit(FontMetrics fm, String s, int w)
    {
        if (fm.stringWidth(s) <= w)
            return s.length();
        int n = 0;
        // Counts the longest prefix that fits; s.charAt(n) is then the first character that does
        // not.
        while (n < s.length() && fm.stringWidth(s.substring(0, n + 1)) <= w)
            n++;
        // Example: "hello world" where only "hello wor" fits gives n = 9 and a space at 5, so 6 is
        // returned and "world" starts the next line. A space at index 0 is not used as a break.
        int space = s.lastIndexOf(' ', n);
        if (space > 0 && n < s.length())
            return space + 1;
        return n;
    }

    /**
     * Height of one laid-out line.
     */
    private int lineHeight(ArrayList line)
    {
        int h = 0;
        for (int j = 0; j < line.size(); j++)
        {
            Object piece = line.get(j);
            if (piece instanceof Box)
                h = Math.max(h, ((Box) piece).height);
            else
                h = Math.max(h, TextRun2.getMetrics(
                    ((TextRun2) ((Object[]) piece)[0]).getPaintFont()).getHeight());
        }
        // An empty line takes the height of the default font so it still occupies vertical space.
        if (h == 0)
            h = TextRun2.getMetrics(new java.awt.Font(TextRun2.DEFAULT_FONT_NAME,
                java.awt.Font.PLAIN, TextRun2.defaultFontSize)).getHeight();
        // The line spacing is added to every line, the last one included.
        return h + lineSpacing;
    }

    public int measureHeight(int width)
    {
        ArrayList lines = layoutLines(width);
        // Example: two 14-unit lines with lineSpacing 2, spaceBefore 4 and spaceAfter 6 give 4 + 6
        // + 16 + 16 = 42; with minHeight 50 the result is 50.
        int h = spaceBefore + spaceAfter;
        for (int i = 0; i < lines.size(); i++)
            h += lineHeight((ArrayList) lines.get(i));
        return Math.max(h, minHeight);
    }

    /**
     * Width of the paragraph on one line.
     */
    public int measureWidth()
    {
        // Half of the int maximum wraps only at newlines and leaves headroom so sums such as used
        // plus a box width stay in int range.
        ArrayList lines = layoutLines(Integer.MAX_VALUE / 2);
        int w = 0;
        for (int i = 0; i < lines.size(); i++)
            w = Math.max(w, lineWidth((ArrayList) lines.get(i)));
        return w + indent + inset;
    }

    private static int lineWidth(ArrayList line)
    {
        int w = 0;
        for (int j = 0; j < line.size(); j++)
        {
            Object piece = line.get(j);
            if (piece instanceof Box)
                w += ((Box) piece).width;
            else
            {
                Object[] p = (Object[]) piece;
                w += TextRun2.getMetrics(((TextRun2) p[0]).getPaintFont())
                    .stringWidth((String) p[1]);
            }
        }
        return w;
    }

    /**
     * Paints the paragraph with its top-left corner at x, y in a column of the given width;
     * returns the height used.
     */
    public int paintAt(Graphics2D g, int x, int y, int width)
    {
        ArrayList lines = layoutLines(width);
        // This lays the paragraph out a second time; the background fills the whole measured
        // height, including the space before and after.
        int height = measureHeight(width);
        if (background != null)
        {
            g.setColor(background);
            g.fillRect(x, y, width, height);
        }
        int top = y + spaceBefore;
        for (int i = 0; i < lines.size(); i++)
        {
            ArrayList line = (ArrayList) lines.get(i);
            int lh = lineHeight(line);
            int lw = lineWidth(line);
            // With left alignment the first line is shifted right by indent.
            int left = x + inset + (i == 0 ? indent : 0);
            if (align.equals("center"))
                left = x + inset + (width - inset - lw) / 2;
            else if (align.equals("right"))
                left = x + width - lw;
            // The bullet is drawn only when the first line starts with text, using that run's
            // font, and ends one space-width left of the line's start.
            if (i == 0 && bullet.length() > 0 && line.size() > 0 && line.get(0) instanceof Object[])
            {
                TextRun2 first = (TextRun2) ((Object[]) line.get(0))[0];
                FontMetrics fm = TextRun2.getMetrics(first.getPaintFont());
                first.paintAt(g, bullet, left - fm.stringWidth(bullet + " "),
                    top + fm.getAscent());
            }
            for (int j = 0; j < line.size(); j++)
            {
                Object piece = line.get(j);
                if (piece instanceof Box)
                {
                    Box box = (Box) piece;
                    // The box is moved to its spot on the line only while painting; its own x and
                    // y are restored afterwards.
                    int bx = box.x, by = box.y;
                    box.x = left;
                    // Boxes sit on the bottom of the line.
                    box.y = top + lh - box.height;
                    box.paint(g);
                    box.x = bx;
                    box.y = by;
                    left += box.width;
                }
                else
                {
                    Object[] p = (Object[]) piece;
                    TextRun2 run = (TextRun2) p[0];
                    FontMetrics fm = TextRun2.getMetrics(run.getPaintFont());
                    // The baseline is one descent above the line's bottom; paintAt returns the
                    // painted width, which advances left to the next piece.
                    left += run.paintAt(g, (String) p[1], left,
                        top + lh - fm.getDescent());
                }
            }
            top += lh;
        }
        // The returned height comes from measureHeight, not from the sum of painted lines, so
        // minHeight and the outer spacing are included.
        return height;
    }

    /** x and width of the column the paragraph was last laid out in (Line2.layout) */
    public int offset;
    public int extent;

    /** paragraph kind of imported text: 4 for a plain line (WP4) */
    public int kind;

    /** number of an ordered list item; "" for none (HtmlExporter3; WP4) */
    public String order = "";
}
