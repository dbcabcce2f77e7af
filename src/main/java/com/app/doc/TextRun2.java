package com.app.doc;

import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * A run of text with one style, child of a paragraph (Group).
 */
public class TextRun2 extends ContainerNode
{
    public static String DEFAULT_FONT_NAME = "SansSerif";
    public static int defaultFontSize = 12;
    public static String FONT_FAMILY = DEFAULT_FONT_NAME;
    /** ascent of the default font, for text drawn without metrics */
    public static int ascent = 12;
    /** spaces a tab stands for */
    public static String tabString = "    ";

    /**
     * Shared by every run for measuring when no Graphics is given. This class only reads metrics
     * from it and never draws on it.
     */
    private static final Graphics2D measureGraphics
        = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    public String text;
    public Font font;
    public Color color;
    /** 0 none, 1 single, 2 double */
    public int underline;
    public boolean strike;
    public Color background;
    public String link;
    /** "", "super" or "sub" */
    public String verticalAlign;
    /** display format of an input value, and the data of a file input (not saved) */
    public String format = "";
    public String fileData = "";

    public TextRun2(DocData context)
    {
        super(context);
        // Defaults are set here, so the attribute and text constructors start from them before
        // overriding.
        initDefaults();
    }

    public TextRun2(DocData context, HashMap attributes)
    {
        this(context);
        putAttributes(attributes);
    }

    public TextRun2(DocData context, String text)
    {
        this(context);
        this.text = text;
    }

    protected void initDefaults()
    {
        elementType = "span";
        text = "";
        font = new Font(DEFAULT_FONT_NAME, Font.PLAIN, defaultFontSize);
        color = Color.BLACK;
        underline = 0;
        strike = false;
        background = null;
        link = "";
        verticalAlign = "";
    }

    public void loadAttributes(HashMap map)
    {
        text = MapUtil.getString(map, "text", text);
        // An empty or missing fontName keeps the current font's name.
        String name = MapUtil.getString(map, "fontName", "");
        if (name.length() == 0)
            name = font.getName();
        int size = MapUtil.getInt(map, "fontSize", font.getSize());
        int style = font.getStyle();
        // bold and italic change the style only when their key is present, so a partial map leaves
        // the other flag as it was.
        if (map.containsKey("bold"))
            style = MapUtil.getBoolean(map, "bold", false) ? style | Font.BOLD : style & ~Font.BOLD;
        if (map.containsKey("italic"))
            style = MapUtil.getBoolean(map, "italic", false) ? style | Font.ITALIC
                : style & ~Font.ITALIC;
        // The font is rebuilt on every load, even when the map has no font keys.
        font = new Font(name, style, size);
        color = Box.getColor(map, "color", color);
        underline = MapUtil.getInt(map, "underline", underline);
        strike = MapUtil.getBoolean(map, "strike", strike);
        background = Box.getColor(map, "background", background);
        link = MapUtil.getString(map, "link", link);
        verticalAlign = MapUtil.getString(map, "verticalAlign", verticalAlign);
        shadow = MapUtil.getBoolean(map, "shadow", shadow);
        aboveline = MapUtil.getBoolean(map, "aboveline", aboveline);
        outline = MapUtil.getBoolean(map, "outline", outline);
        circle = MapUtil.getBoolean(map, "circle", circle);
        rect = MapUtil.getBoolean(map, "rect", rect);
        stress = MapUtil.getBoolean(map, "stress", stress);
        underlineColor = Box.getColor(map, "underlineColor", underlineColor);
        template = MapUtil.getString(map, "template", template);
    }

    public HashMap saveAttributes()
    {
        HashMap map = new HashMap();
        map.put("text", text);
        map.put("fontName", font.getName());
        map.put("fontSize", String.valueOf(font.getSize()));
        map.put("bold", String.valueOf(font.isBold()));
        map.put("italic", String.valueOf(font.isItalic()));
        map.put("color", ColorUtil.toHex(color));
        map.put("underline", String.valueOf(underline));
        map.put("strike", String.valueOf(strike));
        map.put("background", ColorUtil.toHex(background));
        map.put("link", link);
        map.put("verticalAlign", verticalAlign);
        map.put("shadow", String.valueOf(shadow));
        // the designer's effects are written only when set, so plain runs save as before
        if (aboveline) map.put("aboveline", "true");
        if (outline) map.put("outline", "true");
        if (circle) map.put("circle", "true");
        if (rect) map.put("rect", "true");
        if (stress) map.put("stress", "true");
        if (underlineColor != null) map.put("underlineColor", ColorUtil.toHex(underlineColor));
        if (template != null && template.length() > 0) map.put("template", template);
        return map;
    }

    public HashMap getAttributes()
    {
        HashMap map = saveAttributes();
        // On a shared key the parent's attributes win over the fields. This is why setText removes
        // "text" from them.
        map.putAll(super.getAttributes());
        return map;
    }

    public void putAttributes(HashMap map)
    {
        // The parent stores the map first, and then the fields are read from the same map.
        super.putAttributes(map);
        loadAttributes(map);
    }

    public void applyAttributes(HashMap map)
    {
        putAttributes(map);
    }

    protected ContainerNode createCopy(DocData newContext)
    {
        return new TextRun2(newContext, getAttributes());
    }

    public Object clone()
    {
        // Unlike a copy for another document, the clone keeps this run's context.
        return createCopy(context);
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // A null text is stored as "".
        this.text = text == null ? "" : text;
        // an expression text was also kept as a template attribute, which getAttributes puts
        // over the field: drop that copy, copies and saves take the text from the field
        attributes.remove("text");
    }

    public String toString()
    {
        return text;
    }

    /**
     * True when both runs would be drawn alike (they can be merged).
     */
    public boolean sameStyleAs(TextRun2 other)
    {
        // link and verticalAlign must not be null, since equals is called on them. shadow, the
        // designer effects, underlineColor and template are not compared.
        return font.equals(other.font) && equal(color, other.color)
            && underline == other.underline && strike == other.strike
            && equal(background, other.background) && link.equals(other.link)
            && verticalAlign.equals(other.verticalAlign);
    }

    private static boolean equal(Object a, Object b)
    {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The font with superscript or subscript as a text attribute (underline and strike-through
     * are drawn by paintAt).
     */
    public Font getPaintFont()
    {
        Map attrs = new HashMap();
        if (verticalAlign.equals("super"))
            attrs.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
        else if (verticalAlign.equals("sub"))
            attrs.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
        // Without super or sub, the run's own font object is returned rather than a derived one.
        return attrs.isEmpty() ? font : font.deriveFont(attrs);
    }

    /**
     * Size of the text on one line; g may be null.
     */
    public Rectangle2D measure(Graphics2D g)
    {
        FontMetrics fm = (g != null ? g : measureGraphics).getFontMetrics(getPaintFont());
        // Tabs are widened as in paintAt so the widths agree. The height is the full line height:
        // ascent, descent and leading. tabString is a replaceAll replacement, so a '$' or '\' in
        // it would be read as replacement syntax.
        return new Rectangle2D.Double(0, 0, fm.stringWidth(text.replaceAll("\t", tabString)),
            fm.getHeight());
    }

    public static FontMetrics getMetrics(Font font)
    {
        return measureGraphics.getFontMetrics(font);
    }

    /**
     * Draws s (part of this run's text) with its baseline at y.
     */
    public int paintAt(Graphics2D g, String s, int x, int y)
    {
        g.setFont(getPaintFont());
        FontMetrics fm = g.getFontMetrics();
        s = s.replaceAll("\t", tabString);
        int w = fm.stringWidth(s);
        if (background != null)
        {
            g.setColor(background);
            // y is the baseline, so the fill starts at the top of the ascent and covers the full
            // line height.
            g.fillRect(x, y - fm.getAscent(), w, fm.getHeight());
        }
        // A null colour draws black.
        g.setColor(color != null ? color : Color.BLACK);
        g.drawString(s, x, y);
        // drawn as lines: the vector writers (pdf, svg) leave out the font's underline and strike-through
        LineMetrics lm = g.getFont().getLineMetrics(s, g.getFontRenderContext());
        if (underline > 0)
            g.fill(new Rectangle2D.Float(x, y + lm.getUnderlineOffset(), w, lm.getUnderlineThickness()));
        if (strike)
            g.fill(new Rectangle2D.Float(x, y + lm.getStrikethroughOffset(), w, lm.getStrikethroughThickness()));
        // The width drawn, in pixels, so the caller can advance x.
        return w;
    }

    public static Stroke createStroke(float width)
    {
        return new BasicStroke(width);
    }

    /** placement in a line: "embed" sets the run at the top of the line (Line2) */
    public String align = "";

    /**
     * Draws the run in a line whose top is y and height lineSize, inset above the line's bottom.
     */
    public void paintAt(Graphics2D g, int x, int y, int lineSize, int inset)
    {
        FontMetrics fm = getMetrics(getPaintFont());
        // The baseline is the line top + lineSize - inset - descent. For y 100, lineSize 20, inset
        // 2 and descent 3, the baseline is 115. The metrics come from the shared measuring
        // graphics, not from g.
        paintAt(g, text, x, y + lineSize - inset - fm.getDescent());
    }

    /**
     * Draws the run as a vertical column, one character under the other, in a column of width
     * lineSize whose left edge is x; returns the height used.
     */
    public int paintBlock(Graphics2D g, int x, int y, int lineSize, int inset)
    {
        FontMetrics fm = getMetrics(getPaintFont());
        String s = text.replaceAll("\t", tabString);
        int top = y;
        for (int i = 0; i < s.length(); i++)
        {
            String c = s.substring(i, i + 1);
            // Each character is centred in the column right of the inset, using integer division.
            // For x 10, inset 2, lineSize 20 and a glyph width of 8, left is 10 + 2 + (20 - 2 - 8)
            // / 2 = 17.
            int left = x + inset + (lineSize - inset - fm.stringWidth(c)) / 2;
            // The baseline sits one ascent below the top of this character's cell.
            paintAt(g, c, left, top + fm.getAscent());
            top += fm.getHeight();
        }
        // The height used is the number of characters times the line height.
        return top - y;
    }

    /** text shadow, as imported from Word and PowerPoint (WP4) */
    public boolean shadow;

    /** designer text effects: line above, outlined glyphs, a circle or box per run, stress dots */
    public boolean aboveline, outline, circle, rect, stress;
    /** colour of the underline; null: the text colour */
    public Color underlineColor;
    /** the template the text came from (a {%...%} expression), "" for plain text */
    public String template = "";

    public void appendText(String s)
    {
        // A null text becomes s itself.
        text = text == null ? s : text + s;
    }
}
