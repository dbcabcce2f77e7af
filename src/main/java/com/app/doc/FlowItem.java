/*
 * Holds one styled text run inside a block, and edits, measures, selects and paints it. The style
 * setters write straight into the TextRun2, and setProperty maps named editor commands onto them.
 * paintFlow splits the text into before, selected and after segments and draws each one through
 * paintText and paintLine. Zoom comes from the owning block's editor and affects the scaled font,
 * the shadow offset and the underline width. The measuring methods use the scaled font, so their
 * widths match what is painted.
 */
package com.app.doc;

import com.sollatec.swing.FontFactory;
import com.hg.util.ColorUtil;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;

/**
 * A run of text with one run. The text is stored as the "TEXT" property of run.
 * selStart..selEnd are character offsets into that text, and equal values mean no selection.
 */
public class FlowItem implements Cloneable {
	public int selStart;
	public int selEnd;
	public TextRun2 run;
	/**
	 * Supplies the editor whose zoom is read for the scaled font, the shadow offset and the
	 * underline stroke; copies share the same owner.
	 */
	private ItemBlock owner;
	/**
	 * Tabs are widened to the run's tab string first, so measured widths match the painted text. A
	 * height below the font size is raised to the size plus one, so a 12-point font whose bounds
	 * are 10 high reports 13.
	 */
	public static Rectangle2D measureBounds(Font font, String text) {
		if(text.indexOf("\t") >= 0)
			text = StringUtil.replace(text, "\t", TextRun2.tabString);
		Rectangle2D bounds = font.getStringBounds(text, TextRun2.getMetrics(font).getFontRenderContext());
		if(bounds.getHeight() < font.getSize())
			bounds.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth(), font.getSize() + 1);
		return bounds;
	}
	public Font getBaseFont() {
		return run.font;
	}
	/**
	 * Zoom scales the displayable font and the new size is truncated to an int: size 12 at zoom
	 * 1.5 gives 18, and at zoom 1.3 gives 15 rather than 15.6.
	 */
	public Font getScaledFont() {
		Font font = FontFactory.getDisplayableFont(run.font, run.template);
		if(owner.editor.getZoom() != 1)
			font = font.deriveFont(font.getStyle(), (int)(font.getSize() * owner.editor.getZoom()));
		return font;
	}
	public void setFont(Font font) {
		run.font = font;
	}
	public Color getFontColor() {
		return run.color;
	}
	public void setFontColor(Color c) {
		run.color = c;
	}
	public Color getBackColor() {
		return run.background;
	}
	public void setBackColor(Color c) {
		run.background = c;
	}
	public int getUnderline() {
		return run.underline;
	}
	public boolean isThroughline() {
		return run.strike;
	}
	public boolean isAboveline() {
		return run.aboveline;
	}
	public void setUnderline(int u) {
		run.underline = u;
	}
	public void setThroughline(boolean u) {
		run.strike = u;
	}
	public void setAboveline(boolean o) {
		run.aboveline = o;
	}
	public void setValign(String valign) {
		run.verticalAlign = valign;
	}
	public String getText() {
		String str = run.getText();
		return str == null ? "" : str;
	}
	public void setText(String str) {
		run.setText(str);
	}
	/**
	 * The copy works on a clone of the run and starts with a cleared selection, but keeps the same
	 * owner block.
	 */
	public FlowItem(FlowItem item) {
		this(item.owner, (TextRun2)item.run.clone());
	}
	public FlowItem(ItemBlock owner, TextRun2 run) {
		this.selStart = 0;
		this.selEnd = 0;
		this.run = run;
		this.owner = owner;
	}
	public FlowItem(ItemBlock owner, DocData attributeMap) {
		this(owner, new TextRun2(attributeMap));
	}
	/**
	 * Dispatches a named editor command onto the run; unknown names do nothing. Boolean options
	 * arrive as strings and go through Boolean.valueOf, so anything other than a case-insensitive
	 * true turns the option off.
	 */
	public void setProperty(String name, Object value) {
		if(name.equals("fontColor")) {
			this.setFontColor((Color)value);
		}
		else if(name.equals("backColor")) {
			this.setBackColor((Color)value);
		}
		else if(name.equals("fontName")) {
			setFont(FontFactory.getFont((String)value, this.getBaseFont().getStyle(), this.getBaseFont().getSize()));
		}
		else if(name.equals("fontSize")) {
			// A size string that is not a whole number falls back to the default font size.
			setFont(FontFactory.getFont(this.getBaseFont().getName(), this.getBaseFont().getStyle(), ValueConverter.toIntOrDefault((Object)(String)value, TextRun2.defaultFontSize)));
		}
		else if(name.equals("fontUnderline")) {
			this.setUnderline(ValueConverter.toInt(value));
		}
		else if(name.equals("fontThroughline")) {
			this.setThroughline(Boolean.valueOf((String)value).booleanValue());
		}
		else if(name.equals("fontAboveline")) {
			this.setAboveline(Boolean.valueOf((String)value));
		}
		else if(name.equals("fontShadow")) {
			run.shadow = Boolean.valueOf((String)value);
		}
		else if(name.equals("fontOutline")) {
			// The outline is stroked in the background color. Turning it on therefore replaces a
			// missing or white background with yellow so the outline stays visible, and turning it
			// off removes only a yellow background.
			run.outline = Boolean.valueOf((String)value);
			if(run.outline) {
				if(run.background == null || run.background.equals(Color.WHITE))
					run.background = Color.YELLOW;
			}
			else {
				if(Color.YELLOW.equals(run.background))
					run.background = null;
			}
		}
		else if(name.equals("fontCircle")) {
			run.circle = Boolean.valueOf((String)value);
		}
		else if(name.equals("fontRect")) {
			run.rect = Boolean.valueOf((String)value);
		}
		else if(name.equals("fontStress")) {
			run.stress = Boolean.valueOf((String)value);
		}
		else if(name.equals("valign")) {
			this.setValign((String)value);
		}
		else if(name.equals("fontBold")) {
			// Style bits follow java.awt.Font, where 1 is bold and 2 is italic, so the italic bit
			// is kept while bold is set or cleared; fontItalic below does the reverse.
			int newStyle = 0;
			if(this.getBaseFont().isItalic()) {
				newStyle = 2;
			}
			if(Boolean.valueOf((String)value).booleanValue()) {
				newStyle |= 1;
			}
			setFont(FontFactory.getFont(this.getBaseFont().getName(), newStyle, this.getBaseFont().getSize()));
		}
		else if(name.equals("fontItalic")) {
			int newStyle = 0;
			if(this.getBaseFont().isBold()) {
				newStyle = 1;
			}
			if(Boolean.valueOf((String)value).booleanValue()) {
				newStyle |= 2;
			}
			setFont(FontFactory.getFont(this.getBaseFont().getName(), newStyle, this.getBaseFont().getSize()));
		}
		else if(name.equals("zoom")) {
			// The value is a size delta, applied only if the result stays positive: size 12 with 2
			// gives 14, while size 3 with -5 stays 3.
			int newSize, i = Integer.parseInt((String)value);
			Font font = this.getBaseFont();
			newSize = font.getSize();
			if(newSize + i > 0)
				newSize += i;
			setFont(FontFactory.getFont(font.getName(), font.getStyle(), newSize));
		}
		else if(name.equals("href")) {
			// A non-empty link turns on a single underline in blue; an empty one turns the
			// underline off and resets the color to black.
			run.link = value.toString();
			this.setUnderline(value.toString().length() > 0 ? 1 : 0);
			this.setFontColor(value.toString().length() > 0 ? Color.BLUE : Color.BLACK);
		}
		else if(name.startsWith("$translate$")) {
			// Wraps a plain template in a translation call, so Hello becomes {%t('Hello')%}. An
			// empty template, or one already holding either marker, is left alone.
			String template = run.template;
			if(template.length() > 0 && template.indexOf("{%") < 0 && template.indexOf("%}") < 0) {
				run.template = new StringBuffer("{%t('").append(template).append("')%}").toString();
			}
		}
		else if(name.equals("underlineColor")) {
			run.underlineColor = (Color)value;
			// Setting an underline color while no underline is set switches on a single underline
			// so the color shows.
			if(value != null && run.underline == 0) {
				run.underline = 1;
			}
		}
		else if(name.startsWith(":")) {
			// A leading colon marks a raw attribute name, which is stored on the run without the
			// colon.
			run.setAttribute(name.substring(1), value);
		}
	}
	/**
	 * i must lie within 0..length of the text, or StringBuffer.insert throws.
	 */
	public void insertChar(int i, char n) {
		StringBuffer str = new StringBuffer(this.getText());
		str.insert(i, n);
		this.setText(str.toString());
	}
	public void insertText(int i, String txt) {
		StringBuffer str = new StringBuffer(this.getText());
		str.insert(i, txt);
		this.setText(str.toString());
	}
	/**
	 * Paints the run at x,y in a row rowHeight high; drawHeight is used only for the top and
	 * center offsets. A selection, when present, is drawn inverted over its own highlight.
	 */
	public void paintFlow(Graphics2D g, int x, int y, int rowHeight, int drawHeight) {
		String text = getText();
		if(text.length() == 0)
			return;
		// Only selEnd is clamped, so a selection left longer than the text paints up to the end of
		// the text.
		if(selEnd > text.length()) {
			selEnd = text.length();
		}
		Font font = this.getScaledFont();
		Rectangle2D bounds = measureBounds(font, text);
		// Outlined runs get no background fill, because their outline stroke is itself drawn in
		// the background color.
		if(!run.outline && this.getBackColor() != null) {
			Rectangle2D.Double r = new Rectangle2D.Double(x, y, bounds.getWidth(), rowHeight);
			g.setColor(this.getBackColor());
			g.fill(r);
		}
		
		// Bounds y is negative (the ascent), so height plus y is the descent, and the baseline
		// sits that far above the row bottom. Bounds y -10 and height 13 give 3, so a 20-high row
		// at y 0 gets its baseline at 17.
		int textHeight = (int)(bounds.getHeight() + bounds.getY());
		g.setFont(font);
		//vertical alignment offset
		int extra = 0;
		// extra lifts the text and lines off the bottom of the row; no alignment, or any other
		// value, keeps them at the bottom. With rowHeight 30, drawHeight 5 and text height 15, top
		// gives 10 and center gives 5.
		if(run.verticalAlign != null) {
			if(run.verticalAlign.equals("top")) {
				extra = rowHeight - drawHeight - (int)bounds.getHeight();
			}
			else if(run.verticalAlign.equals("center")) {
				extra = (rowHeight - drawHeight - (int)bounds.getHeight()) / 2;
			}
		}
		
		// The before, selected and after segments are measured and painted one after another, with
		// x advancing by each truncated width, so their decorations join end to end.
		if(this.selEnd > this.selStart) {
			int hx = x;
			Rectangle2D hb;
			if(this.selStart > 0) {
				hb = measureBounds(font, text.substring(0, this.selStart));
				int hwidth = (int)hb.getWidth();
				
				paintText(g, text.substring(0, this.selStart), x, y + rowHeight - textHeight - extra, false);
				if(this.isThroughline()) {
					paintLine(g, x, y + rowHeight - ((int)hb.getHeight()) / 2 - extra, x + hwidth, false, false);
				}
				if(this.isAboveline()) {
					paintLine(g, x, y, x + hwidth, true, false);
				}
				if(this.getUnderline() > 0) {
					paintLine(g, x, y + rowHeight - 1 - extra, x + hwidth, true, false);
				}
				x += hwidth;
			}

			hb = measureBounds(font, text.substring(this.selStart, this.selEnd));
			int hwidth = (int)hb.getWidth();
			// The highlight is the inverted background, or black when there is none. It is 2
			// pixels taller when an underline or stress dots hang below the text, and outlined
			// runs get no highlight fill.
			if(!this.run.outline) {
				Rectangle2D hlRect = new Rectangle2D.Double(x, y, hwidth, rowHeight);
				Color hlc = this.getBackColor();
				if(hlc == null)
					hlc = Color.BLACK;
				else 
					hlc = ColorUtil.invert(hlc);
				g.setColor(hlc);//char selection color
				if(this.run.underline > 0 || this.run.stress) {
					hlRect.setFrame(hlRect.getX(), hlRect.getY(), hlRect.getWidth(), hlRect.getHeight() * 1 + 2);//make extra room for line
				}
				g.fill(hlRect);
			}
			paintText(g, text.substring(this.selStart, this.selEnd), x, y + rowHeight - textHeight - extra, true);
			if(this.isThroughline()) {
				paintLine(g, x, y + rowHeight - ((int)hb.getHeight()) / 2 - extra, x + hwidth, false, true);
			}
			if(this.isAboveline()) {
				paintLine(g, x, y, x + hwidth, false, true);
			}
			if(this.getUnderline() > 0) {
				paintLine(g, x, y + rowHeight - 1 - extra, x + hwidth, true, true);
			}
			
			x += hwidth;
			if(selEnd < text.length()) {
				hb = measureBounds(font, text.substring(this.selEnd));
				paintText(g, text.substring(this.selEnd), x, y + rowHeight - textHeight - extra, false);
				if(this.isThroughline()) {
					paintLine(g, x, y + rowHeight - ((int)hb.getHeight()) / 2 - extra, x + (int)hb.getWidth(), false, false);
				}
				if(this.isAboveline()) {
					paintLine(g, x, y, x + (int)hb.getWidth(), false, false);
				}
				if(this.getUnderline() > 0) {
					paintLine(g, x, y + rowHeight - 1 - extra, x + (int)hb.getWidth(), true, false);
				}
			}
		}
		else {
			paintText(g, text, x, y + rowHeight - textHeight - extra, false);
			if(this.isThroughline()) {
				paintLine(g, x, y + rowHeight - ((int)bounds.getHeight()) / 2 - extra, x + (int) bounds.getWidth(), false, false);
			}
			if(this.isAboveline()) {
				paintLine(g, x, y, x + (int) bounds.getWidth(), false, false);
			}
			if(this.getUnderline() > 0) {
				paintLine(g, x, y + rowHeight - 1 - extra, x + (int) bounds.getWidth(), true, false);
			}
		}
	}
	/**
	 * Draws the decorations before drawString so the glyphs land on top; selected segments invert
	 * every color they use.
	 */
	private void paintText(Graphics2D g, String text, int x, int y, boolean selected) {
		if(text.length() == 0)
			return;
		if(text.indexOf("\t") >= 0)
			text = StringUtil.replace(text, "\t", TextRun2.tabString);
		if(run.outline || run.shadow) {
			TextLayout tl = new TextLayout(text, g.getFont(), g.getFontRenderContext());
			// The outline is a glyph-shaped stroke a fifth of the font size wide, drawn in the
			// background color or white; the stroke is reset to the default afterwards.
			if(run.outline) {
				Color backColor = run.background != null ? run.background : Color.white;
				if(selected)
					backColor = ColorUtil.invert(backColor);
				g.setColor(backColor);
				g.setStroke(new BasicStroke(g.getFont().getSize2D() / 5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				AffineTransform af = new AffineTransform();
				af.translate(x, y);
				g.draw(tl.getOutline(af));
				g.setStroke(new BasicStroke());
			}
			if(run.shadow) {
				Color shadowColor = Color.LIGHT_GRAY;
				if(selected)
					shadowColor = ColorUtil.invert(shadowColor);
				g.setColor(shadowColor);
				AffineTransform af = new AffineTransform();
				// The shadow offset grows with zoom: ceil(zoom*2) is 2 at zoom 1 and 3 at zoom
				// 1.2.
				af.translate(x + (int)Math.ceil(owner.editor.getZoom() * 2), y + (int)Math.ceil(owner.editor.getZoom() * 2));
				
				g.fill(tl.getOutline(af));
			}
		}
		Color fontColor = run.color != null ? run.color : Color.black;
		if(selected) {
			fontColor = ColorUtil.invert(fontColor);
		}
		g.setColor(fontColor);
		int cx = 0;
		// Each character is measured alone and cx adds up the widths; spaces advance cx but get no
		// dot or circle. Stress dots, a fifth of the font size across, sit centered below each
		// character at the descent. The rect flag boxes the whole segment.
		if(run.stress || run.circle || run.rect) {
			int hSize = g.getFont().getSize() / 5;
			g.setStroke(new BasicStroke(1));
			for(int i = 0; i < text.length(); i++) {
				Rectangle2D cb = measureBounds(g.getFont(), String.valueOf(text.charAt(i)));
				if(text.charAt(i) != ' ') {
					if(run.stress)
						g.fillOval(x + cx + (int)cb.getWidth() / 2 - hSize / 2, y + (int)(cb.getHeight() + cb.getY()), hSize, hSize);
					if(run.circle)
						g.drawOval(x + cx, y + (int)cb.getY(), (int)cb.getWidth(), (int)cb.getHeight());
				}
				cx += cb.getWidth();
			}
			if(run.rect) {
				Rectangle2D cb = measureBounds(g.getFont(), text);
				g.draw(new Rectangle(x, y + (int)cb.getY(), (int)cb.getWidth(), (int)cb.getHeight()));
			}
		}
		g.drawString(text, x, y);
	}
	/**
	 * key selects the underline stroke and the underline color, and focus inverts colors for the
	 * selected segment. Outlined or shadowed runs first get a thick background-colored line and an
	 * offset gray copy. The color is then reset to the text color for the main line.
	 */
	private void paintLine(Graphics2D g, int x, int y, int right, boolean key, boolean focus) {
		if(run.outline || run.shadow) {
			g.setColor(run.background != null ? run.background : Color.white);
			if(focus)
				g.setColor(ColorUtil.invert((Color)g.getColor()));
			if(run.outline) {
				g.setStroke(new BasicStroke(g.getFont().getSize2D() / 5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 20));
				g.draw(new Line2D.Float(x, y, right, y));
			}
			if(run.shadow) {
				g.setColor(Color.LIGHT_GRAY);
				if(key)
					g.setStroke(underlineStroke());
				else
					g.setStroke(new BasicStroke(1));
				int translate = (int)Math.ceil(owner.editor.getZoom() * 2);
				
				g.draw(new Line2D.Float(x + translate, y + translate, right + translate, y + translate));
			}
			g.setColor(run.color != null ? run.color : Color.BLACK);
			if(focus)
				g.setColor(ColorUtil.invert((Color)g.getColor()));
		}
		if(key) {
			if(run.underlineColor != null) {
				g.setColor(run.underlineColor);
				if(focus)
					g.setColor(ColorUtil.invert((Color)g.getColor()));
			}
			g.setStroke(underlineStroke());
		}
		else {
			g.setStroke(new BasicStroke(1));
		}
		g.draw(new Line2D.Float(x, y, right, y));
	}
	/** The stroke of an underline: 1 px for a single line, 2 px for a double (wider) one, scaled by zoom. */
	private BasicStroke underlineStroke() {
		float w = (float)(run.underline > 1 ? 2 : 1) * (float)Math.max(1, owner.editor.getZoom());
		return new BasicStroke(w);
	}
	/**
	 * Width of the whole text in the scaled font, matching what paintFlow draws.
	 */
	public double getWidth2() {
		return measureBounds(this.getScaledFont(), this.getText()).getWidth();
	}
	public double getHeight2() {
		return measureBounds(this.getScaledFont(), this.getText()).getHeight();
	}
	public void selectAll() {
		selStart = 0;
		selEnd = getText().length();
	}
	public void selectFrom(int offset) {
		this.selStart = offset;
		this.selEnd = getText().length();
	}
	public void select(int start, int end) {
		this.selStart = start;
		this.selEnd = end;
	}
	public void resetSelection() {
		selStart = selEnd = 0;
	}
	/**
	 * This item keeps the text before offset, and the returned copy, with the same style and an
	 * empty selection, takes the rest: splitting Hello at 2 leaves He and returns llo. This item's
	 * selection is not adjusted.
	 */
	public FlowItem splitAt(int offset) {
		FlowItem t = new FlowItem(this);
		t.setText(getText().substring(offset));
		this.setText(getText().substring(0, offset));
		return t;
	}
	/** Clamps the selection into the text, after the text was shortened. */
	public void normalize() {
		int n = getText().length();
		selStart = Math.max(0, Math.min(selStart, n));
		selEnd = Math.max(selStart, Math.min(selEnd, n));
	}
	public void resetCaret() {
		this.selStart = 0;
		this.selEnd = 0;
	}
	/**
	 * Clamps both ends into the text, but a start past the end becomes length minus one: for abc,
	 * start 5 and end 10 measure just c. After clamping, start must not exceed end, or substring
	 * throws.
	 */
	public int measureRange(int start, int end) {
		if(start > getText().length())
			start = getText().length() - 1;
		if(start < 0)
			start = 0;
		if(end > getText().length())
			end = getText().length();
		if(end < 0)
			end = 0;
		return (int) measureBounds(this.getScaledFont(), this.getText().substring(start, end)).getWidth();
	}
	/**
	 * Maps a pixel offset to the index of the character that covers it, summing truncated
	 * per-character widths; past the end it returns the length. With 7-pixel characters, offset 10
	 * gives 1 and offset 6 gives 0.
	 */
	public int findOffset(int offset) {
		int measure = 0;
		String text = getText();
		int index = -1;
		int cWidth;
		for(int i = 0; i < text.length(); i++) {
			cWidth = (int) measureBounds(this.getScaledFont(), text.substring(i, i + 1)).getWidth();
			if(measure + cWidth > offset) {
				index = i;
				break;
			}
			measure += cWidth;
		}
		if(index < 0)
			index = text.length();
		return index;
	}
	public Object clone() {
		return new FlowItem(this);
	}
	/**
	 * Two runs match when all of these agree: font name, size and style, colors, underline kind
	 * and color, vertical alignment, line and effect flags, link and attributes. Colors compare
	 * null-safely, but this run's verticalAlign and link must not be null.
	 */
	public boolean isSameStyle(FlowItem item) {
		Font f1 = this.run.font;
		Font f2 = item.run.font;
		if(f1.getName().equals(f2.getName()) && f1.getSize() == f2.getSize() && f1.getStyle() == f2.getStyle()
				&& (this.getFontColor() == null && item.getFontColor() == null || this.getFontColor() != null && this.getFontColor().equals(item.getFontColor()))
				&& (this.getBackColor() == null && item.getBackColor() == null || this.getBackColor() != null && this.getBackColor().equals(item.getBackColor()))
				&& this.getUnderline() == item.getUnderline()
				&& (this.run.underlineColor != null && this.run.underlineColor.equals(item.run.underlineColor) || this.run.underlineColor == item.run.underlineColor)
				&& this.run.verticalAlign.equals(item.run.verticalAlign)
				&&this.isThroughline() == item.isThroughline()
				&& this.isAboveline() == item.isAboveline()
				&& this.run.shadow == item.run.shadow && this.run.circle == item.run.circle && this.run.rect == item.run.rect && this.run.stress == item.run.stress
				&& this.run.outline == item.run.outline
				&& this.run.link.equals(item.run.link) && this.run.attributes.equals(item.run.attributes)
			) {
			return true;
		}
		return false;
	}
	/**
	 * Applies the same replacement to the visible text, the template and every attribute value;
	 * attribute values are cast to String.
	 */
	public void replaceText(String key, String value, int flags) {
		run.setText(TextReplacer.replace(run.getText(), key, value, flags));
		run.template = TextReplacer.replace(run.template, key, value, flags);
		for(String prop : (Set<String>)run.attributes.keySet()) {
			run.attributes.put(prop, TextReplacer.replace((String)run.attributes.get(prop), key, value, flags));
		}
	}
}
