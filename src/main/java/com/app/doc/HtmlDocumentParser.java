/*
 * Converts an HTML page into a DocData made of sections and body elements. The input is repaired
 * by HtmlCleaner, turned into a W3C DOM and read into dom4j, and then the body is walked
 * recursively. convertElement pushes each element's attribute and style map onto a shared stack,
 * createNode builds a node chosen by tag, and convertChildren gathers text runs and child nodes
 * into paragraph groups. After the walk, tables are scaled to the page width unless the body is
 * one lone table, heading text is centred, and the body's Group children become sections. Iframes
 * are parsed through parseUrl, and a per-thread set stops a page from being framed inside itself.
 */
package com.app.doc;

import java.awt.Color;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.hg.util.ColorUtil;
import com.hg.util.FileUtils;
import com.hg.util.HtmlUtil;
import com.hg.util.MapUtil;
import com.hg.util.StreamUtils;
import com.hg.util.StringUtil;
import com.hg.util.ValueConverter;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.DOMReader;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;

public class HtmlDocumentParser {
	/**
	 * Elements with these names are skipped by shouldRender, so neither they nor their text are
	 * converted.
	 */
	private static final String[] IGNORED_TAGS = {
		"script", "style"
	};

	/**
	 * Tags that become a Group paragraph in createNode when no earlier branch (image, input,
	 * iframe, cell, table, sized box) claims them.
	 */
	private static final String[] BLOCK_TAGS = {
		"div", "p", "hr", "br", "li", "ul", "h1", "h2", "h3", "h4", "h5", "h6"
	};

	/** The iframe pages being parsed on this thread. */
	private static final ThreadLocal FRAMING = new ThreadLocal() {
		// Each thread gets its own empty set on its first get, so nested iframe parsing on one
		// thread shares a set while other threads are unaffected.
		protected Object initialValue() {
			return new HashSet();
		}
	};

	/**
	 * The url is passed on as the base, so relative links and image sources in the page resolve
	 * against it; the reader's encoding is taken from StreamUtils.readResource for the same url.
	 */
	public static DocData parseUrl(String url) throws Exception {
		return parse(new InputStreamReader(new FileUtils(url).openStream(), StreamUtils.readResource(url)), url);
	}

	/**
	 * With an empty base, resolveUrl returns every href unchanged, because a relative href is only
	 * prefixed with "" and a leading-slash href needs a base longer than nine characters.
	 */
	public static DocData parse(Reader in) throws Exception {
		return parse(in, "");
	}

	public static DocData parse(Reader in, String url) throws Exception {
		// A "json:" prefix is removed before the base directory is computed.
		if (url.startsWith("json:")) {
			url = url.substring(5);
		}
		if ((url.length() > 0) && !url.endsWith("/")) {
			if (url.lastIndexOf('/') > 7) {
				url = url.substring(0, url.lastIndexOf('/') + 1);
			} else if (url.lastIndexOf('\\') > 7) {
				url = url.substring(0, url.lastIndexOf('\\') + 1);
			} else {
				url = url + "/";
			}
		}

		DocData doc = new DocData();
		HtmlCleaner cleaner = new HtmlCleaner();
		// XHTML (epub parts) carries xmlns and xml:lang, which a namespace-aware DOM rejects
		cleaner.getProperties().setNamespacesAware(false);
		TagNode node = cleaner.clean(in);

		// The cleaned tree is serialised to a W3C DOM and then read into dom4j, so the XPath
		// lookups below and in createNode can be used.
		DomSerializer ds = new DomSerializer(cleaner.getProperties());
		Document document = ds.createDOM(node);
		DOMReader reader = new DOMReader();
		org.dom4j.Document doc4 = reader.read(document);

		Element htmlElement = doc4.getRootElement();
		// Without a body, no content is produced, but the title is still read.
		Element el = (Element) htmlElement.selectSingleNode("body");
		if (el != null) {
			// drop a leading escaped XML declaration left as body text
			Iterator it = el.nodeIterator();
			if (it.hasNext()) {
				Node n = (Node) it.next();
				if ((n instanceof Text) && ((Text) n).getText().startsWith("&lt;?xml ")) {
					el.remove(n);
				}
			}

			// The body is always a block element in isBlockElement, so it comes back as a Box
			// holding the converted paragraphs. The style stack starts empty.
			ContainerNode gr1 = (ContainerNode) convertElement(doc, el, new ArrayList(), url);
			// When the body holds only a group wrapping one Sheet, the view is set to "table" and
			// the columns keep their widths. Otherwise every nested table is fitted to the page
			// width.
			if (!isSingleTable(gr1)) {
				fitTableColumns(gr1, doc.getPageLayout().getPageWidth());
			} else {
				doc.setView("table");
			}

			// Group children go to sections and the remaining children go to bodyElements. Both
			// kinds have their heading text centred first.
			for (int i = 0; i < gr1.children.size(); i++) {
				if (gr1.children.get(i) instanceof Group) {
					Group gr2 = (Group) gr1.children.get(i);
					centerHeadings(gr2);
					doc.sections.add(gr2);
				} else {
					centerHeadings((ContainerNode) gr1.children.get(i));
					doc.bodyElements.add(gr1.children.get(i));
				}
			}
		}

		el = (Element) htmlElement.selectSingleNode("head/title");
		if (el != null) {
			doc.attributes.put("title", el.getTextTrim());
		}

		return doc;
	}

	/**
	 * True only when the root has exactly one child, and that child has exactly one child, which
	 * is a Sheet. This is the shape of the wrapper Group that createNode returns for a table.
	 */
	private static boolean isSingleTable(ContainerNode gr1) {
		if (gr1.children.size() == 1) {
			ContainerNode gr2 = (ContainerNode) gr1.children.get(0);
			if ((gr2.children.size() == 1) && (gr2.children.get(0) instanceof Sheet)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Text runs that are direct children of a heading group (level > 0) are centred. The method
	 * then recurses into every child as a ContainerNode.
	 */
	private static void centerHeadings(ContainerNode gr2) {
		if ((gr2 instanceof Group) && (((Group) gr2).level > 0)) {
			for (int j = 0; j < gr2.children.size(); j++) {
				if (gr2.children.get(j) instanceof TextRun2) {
					((TextRun2) gr2.children.get(j)).align = "center";
				}
			}
		}

		for (int j = 0; j < gr2.children.size(); j++) {
			centerHeadings((ContainerNode) gr2.children.get(j));
		}
	}

	/**
	 * Scales a table's columns proportionally when its width exceeds maxWidth. For example, width
	 * 1000, maxWidth 500 and columns "400,600" give "200,300", with the int cast dropping
	 * fractions. Each cell then fits its own nested tables to its column width minus twice its
	 * padding, and any other container is searched with the same limit.
	 */
	private static void fitTableColumns(ContainerNode gr, int maxWidth) {
		if (gr instanceof Sheet) {
			Sheet table = (Sheet) gr;
			String[] widths = table.columnWidths.split(",");
			int[] w2 = new int[widths.length];

			StringBuffer widthStr = new StringBuffer();
			for (int j = 0; j < w2.length; j++) {
				w2[j] = ValueConverter.toInt(widths[j]);
				if (table.width > maxWidth) {
					w2[j] = (int) (w2[j] * ((double) maxWidth / (double) table.width));
				}

				if (j > 0) {
					widthStr.append(",");
				}

				widthStr.append(w2[j]);
			}

			for (int j = 0; j < gr.children.size(); j++) {
				if (table.children.get(j) instanceof Box) {
					Box cell = (Box) table.children.get(j);
					for (int j2 = 0; j2 < cell.children.size(); j2++) {
						// Groups inside a cell lose their minimum height, so the cell can shrink
						// to its content.
						if (cell.children.get(j2) instanceof Group) {
							((Group) cell.children.get(j2)).minHeight = 0;
						}
					}

					// A cell whose gridCol lies beyond the width list has no column width and is
					// not recursed into.
					if (cell.gridCol < w2.length) {
						fitTableColumns((ContainerNode) gr.children.get(j), w2[cell.gridCol] - (2 * cell.padding));
					}
				}
			}

			// The scaled list and width are written back only when the table was too wide.
			// Otherwise w2 equals the original widths.
			if (table.width > maxWidth) {
				table.columnWidths = widthStr.toString();
				table.width = maxWidth;
			}

			// The size is recomputed before the table and its cells are switched from autoheight
			// to "normal" sizing.
			table.adjustSize();

			for (int j = 0; j < gr.children.size(); j++) {
				if (table.children.get(j) instanceof Box) {
					((Box) table.children.get(j)).sizeMode = "normal";
				}
			}

			table.sizeMode = "normal";
		} else {
			for (int j = 0; j < gr.children.size(); j++) {
				fitTableColumns((ContainerNode) gr.children.get(j), maxWidth);
			}
		}
	}

	private static String resolveUrl(String href, String base) {
		if ((href.length() > 0) && !href.startsWith("http:") && !href.startsWith("https:") && !href.startsWith("mailto:")) {
			if (!href.startsWith("/")) {
				href = base + href;
			} else if (base.length() > 9) {
				href = base.substring(0, base.indexOf("/", 9)) + href;
			}
		}

		return href;
	}

	/**
	 * The body, or any element whose attributes or inline style give both a positive width and a
	 * positive height, becomes a Box instead of a paragraph.
	 */
	private static boolean isBlockElement(Element el) {
		HashMap eattr = extractStyles(el);
		if ((MapUtil.getInt(eattr, "width", 0) > 0) && (MapUtil.getInt(eattr, "height", 0) > 0)
				|| el.getName().equals("body")) {
			return true;
		}

		return false;
	}

	/**
	 * Flattens presentational attributes and inline CSS into one map. Style keys and values are
	 * lower-cased and trimmed, and any other attribute (src, href, colspan, size, face and so on)
	 * is kept under its lower-cased name so that it can be inherited through mergeStyles.
	 */
	private static HashMap extractStyles(Element el) {
		HashMap styles = new HashMap();

		List attrs = el.attributes();
		for (int i = 0; i < attrs.size(); i++) {
			Attribute a = (Attribute) attrs.get(i);
			if (a.getName().equals("bgcolor") || a.getName().equals("background")) {
				styles.put("background-color", a.getValue());
			} else if (a.getName().equals("text")) {
				styles.put("color", a.getValue());
			} else if (a.getName().equals("align")) {
				styles.put("text-align", a.getValue());
			} else if (a.getName().equals("style")) {
				String[] vals = a.getValue().split(";");
				for (int j = 0; j < vals.length; j++) {
					if (vals[j].indexOf(":") > 0) {
						String[] v = vals[j].split(":");
						if (v.length > 1) {
							v[0] = v[0].toLowerCase().trim();
							v[1] = v[1].toLowerCase().trim();

							if (v[0].equals("background")) {
								styles.put("background-color", v[1]);
							} else if (v[0].equals("display")) {
								// display:none empties the element in the dom4j tree, so none of
								// its children are converted, although the element itself still
								// yields a node.
								if (v[1].equals("none")) {
									el.clearContent();
								}
							} else if (v[0].equals("border")) {
								// Splits the border shorthand token by token. For "1px solid
								// #ccc", "#ccc" parses as a colour, "solid" is a style and "1px"
								// falls through to border-width.
								String[] v2 = v[1].split(" ");
								for (int i2 = 0; i2 < v2.length; i2++) {
									if (ColorUtil.parseColor(v2[i2], null) != null) {
										styles.put("border-color", v2[i2]);
									} else if (v2[i2].equals("solid") || v2[i2].equals("dotted") || v2[i2].equals("dashed")) {
										styles.put("border-style", v2[i2]);
									} else {
										styles.put("border-width", v2[i2]);
									}
								}
							} else {
								styles.put(v[0].toLowerCase(), v[1]);
							}
						}
					}
				}
			} else {
				styles.put(a.getName().toLowerCase(), a.getValue());
			}
		}

		return styles;
	}

	/**
	 * The stack runs from outermost to innermost. Ancestor maps are merged in that order, so inner
	 * values win. Width and height are removed so that only the element's own size counts, and
	 * then the element's own map, which is last, overrides everything. An empty stack gives an
	 * empty map.
	 */
	private static HashMap mergeStyles(ArrayList styles) {
		HashMap merged = new HashMap();
		for (int n = 0; n < (styles.size() - 1); n++) {
			merged.putAll((HashMap) styles.get(n));
		}

		merged.remove("width");
		merged.remove("height");
		if (styles.size() > 0) {
			merged.putAll((HashMap) styles.get(styles.size() - 1));
		}

		return merged;
	}

	private static void applyBoxStyles(Box box, ArrayList styles, String url) {
		HashMap merged = mergeStyles(styles);

		HashMap eattr = new HashMap();
		if (box instanceof ImageNode) {
			ImageNode img = (ImageNode) box;
			// A data URI is measured directly, and the measured size is written into merged so the
			// width and height below use it instead of the 80×20 defaults. Other sources are
			// measured only when GraphicsUtil reports graphics as available; otherwise they stay
			// autosized at the attribute or default size.
			img.sizeMode = "autosize";
			String src = MapUtil.getString(merged, "src", "");
			if (src.startsWith("data:image")) {
				img.source = src;
				img.adjustSize();
				merged.put("width", String.valueOf(img.width));
				merged.put("height", String.valueOf(img.height));
				img.sizeMode = "normal";
			} else {
				img.source = resolveUrl(src, url);

				if (GraphicsUtil.available) {
					img.adjustSize();
					merged.put("width", String.valueOf(img.width));
					merged.put("height", String.valueOf(img.height));
					img.sizeMode = "normal";
				}
			}
		} else if (box instanceof Cell) {
			((Cell) box).colSpan = MapUtil.getInt(merged, "colspan", 1);
			((Cell) box).rowSpan = MapUtil.getInt(merged, "rowspan", 1);
		} else if (box instanceof TextAreaElement) {
			// Input types are lower-cased; checkbox becomes "check", and submit and reset become
			// "button".
			TextAreaElement input = (TextAreaElement) box;
			input.type = MapUtil.getString(merged, "type", "").toLowerCase();
			if (input.type.equals("checkbox")) {
				input.type = "check";
			} else if (input.type.equals("submit") || input.type.equals("reset")) {
				input.type = "button";
			}
			input.value = MapUtil.getString(merged, "value", "");
		}

		// Cells get no strokeWidth; other boxes default to a 0.5 border width.
		if (!(box instanceof Cell)) {
			eattr.put("strokeWidth", getLength(box.context, merged, "border-width", "0.5"));
		}

		// Images default to no border colour (an empty string skips this step) and other boxes
		// default to black. A colour that cannot be parsed also becomes black.
		String borderColor = (String) MapUtil.getValue((Map) merged, "border-color", box instanceof ImageNode ? "" : "#000000");
		if ((borderColor != null) && (borderColor.length() > 0)) {
			eattr.put("color", ColorUtil.toHex(ColorUtil.parseColor(borderColor, Color.BLACK)));
		}
		// dotted maps to "1", dashed to "1,5", and any other style, such as solid, to "0".
		if (merged.containsKey("border-style")) {
			String s = MapUtil.getString(merged, "border-style", "0");
			if (s.equals("dotted")) {
				s = "1";
			} else if (s.equals("dashed")) {
				s = "1,5";
			} else {
				s = "0";
			}
			eattr.put("strokeStyle", s);
		}

		String layoutFlow = MapUtil.getValue(merged, "layout-flow", "").toString();
		if (layoutFlow.equals("vertical-ideographic")) {
			eattr.put("layoutFlow", "v");
		}

		if (merged.containsKey("float")) {
			eattr.put("valign", "embed");
		}

		// The background is passed as written, and width and height default to 80 and 20 pixels.
		eattr.put("fillColor", MapUtil.getValue(merged, "background-color", ""));
		eattr.put("width", getLength(box.context, merged, "width", "80"));
		eattr.put("height", getLength(box.context, merged, "height", "20"));
		eattr.put("name", MapUtil.getValue(merged, "name", box.name));
		box.applyAttributes(eattr);

		// Images get a white fill whatever background the markup gave.
		if (box instanceof ImageNode) {
			box.fillColor = Color.WHITE;
		}
	}

	/**
	 * A value starting with "#" is returned as it is, and a colour name is converted to hex. A
	 * missing or unparseable value yields def.
	 */
	private static String lookupColor(HashMap eattr, String key, String def) {
		String color = (String) eattr.get(key);
		if ((color != null) && !color.startsWith("#")) {
			Color c = ColorUtil.parseColor(color, null);
			color = c != null ? ColorUtil.toHex(c) : null;
		}

		return color != null ? color : def;
	}

	/**
	 * The indent comes from margin-left, or from padding-left when there is no margin, converted
	 * to pixels, and negative values are clamped to 0. The level comes from the "heading" key that
	 * createNode sets for h1 to h6, and otherwise the group keeps its own level.
	 */
	private static void applyBlockStyles(Group gr, ArrayList styles) {
		HashMap merged = mergeStyles(styles);

		HashMap eattr = new HashMap();
		eattr.put("align", MapUtil.getValue(merged, "text-align", gr.align));
		int indent = ValueConverter.toInt(getLength(gr.context, merged, "margin-left",
				getLength(gr.context, merged, "padding-left", "0")));
		if (indent < 0) {
			indent = 0;
		}

		eattr.put("indent", String.valueOf(indent));
		eattr.put("level", MapUtil.getValue(merged, "heading", String.valueOf(gr.level)));
		gr.applyAttributes(eattr);
	}

	/**
	 * Gives the run the font, size, colours, link and styles of its tags, under the span's own
	 * attribute names; a run without font-family keeps the default font.
	 */
	private static void applyTextStyles(TextRun2 txtRun, ArrayList styles, String url) {
		HashMap merged = mergeStyles(styles);

		HashMap eattr = new HashMap();
		if (getFontFamily(merged).length() > 0) {
			eattr.put("fontName", getFontFamily(merged));
		}
		// The font size never drops below the default size.
		int fontSize = ValueConverter.toInt(getLength(txtRun.context, merged, "font-size", String
				.valueOf(TextRun2.defaultFontSize)));
		if (fontSize < TextRun2.defaultFontSize) {
			fontSize = TextRun2.defaultFontSize;
		}
		String valign = MapUtil.getString(merged, "vertical-align", "");
		// Subscript and superscript halve the size after that floor, so font-size 20 becomes 10.
		if (valign.equals("sub") || valign.equals("super")) {
			fontSize /= 2;
			eattr.put("verticalAlign", valign);
		}
		eattr.put("fontSize", String.valueOf(fontSize));
		eattr.put("background", lookupColor(merged, "background-color", ""));
		// href is inherited through mergeStyles, so every run inside an anchor gets the link, in
		// blue and underlined unless the markup sets a colour.
		eattr.put("link", resolveUrl(MapUtil.getString(merged, "href", ""), url));
		eattr.put("color", lookupColor(merged, "color",
				eattr.get("link").toString().length() > 0 ? "#0000ff" : "#000000"));
		// Only the exact value "bold" counts, so numeric weights stay normal.
		eattr.put("bold", String.valueOf(MapUtil.getValue(merged, "font-weight", "").equals("bold")));
		eattr.put("italic", String.valueOf(MapUtil.getValue(merged, "font-style", "").equals("italic")
				|| merged.containsKey("text-italic")));
		eattr.put("underline", MapUtil.getValue(merged, "text-decoration", "").equals("underline")
				|| eattr.get("link").toString().length() > 0 || merged.containsKey("text-underline") ? "1" : "0");
		// "text-strick" is the marker key that createNode puts on the map of an <s> element.
		eattr.put("strike", String.valueOf(MapUtil.getValue(merged, "text-decoration", "").equals("line-through")
				|| merged.containsKey("text-strick")));
		txtRun.applyAttributes(eattr);
	}

	/**
	 * Only the first family in a list is kept: "Arial, sans-serif" gives "Arial".
	 */
	private static String getFontFamily(HashMap merged) {
		String family = MapUtil.getValue(merged, "font-family", "").toString().trim();
		if (family.indexOf(',') > 0) {
			family = family.substring(0, family.indexOf(','));
		}

		return family;
	}

	private static String getLength(DocData doc, HashMap merged, String key, String defvalue) {
		return toPixels(doc, MapUtil.getString(merged, key, defvalue));
	}

	/**
	 * Returns a pixel count as a double string. "12pt" gives "16.0" through the 4/3 factor, "10px"
	 * gives "10.0", a bare "7" is taken as pixels, and "50%" on a 600-pixel page gives 600*50/100
	 * in int arithmetic, so "300.0".
	 */
	private static String toPixels(DocData doc, String value) {
		double factor = 1.0;
		if (value.endsWith("pt")) {
			factor = 4.0 / 3.0;
		}

		if (value.endsWith("%")) {
			value = String.valueOf(doc.getPageLayout().getPageWidth()
					* ValueConverter.toInt(value.substring(0, value.length() - 1)) / 100);
		}

		return String.valueOf(ValueConverter.toDouble(StringUtil.replaceAll(value, new String[] {
				"px", "pt", "%"
		}, new String[] {
				"", "", ""
		})) * factor);
	}

	/**
	 * Pushes the element's own map, builds the node, whose children are converted while the map is
	 * on the stack, and pops the map afterwards, so the stack always matches the ancestor chain. A
	 * group holding only a blank run keeps the run with its text emptied.
	 */
	private static Object convertElement(DocData doc, Element el, ArrayList styles, String url) {
		styles.add(extractStyles(el));

		Object comp = createNode(doc, el, styles, url);
		if ((comp != null) && (comp instanceof Group)) {
			Group gr = (Group) comp;
			if ((gr.children.size() == 1) && (gr.children.get(0) instanceof TextRun2)
					&& (((TextRun2) gr.children.get(0)).text.trim().length() == 0)) {
				((TextRun2) gr.children.get(0)).text = "";
			}
		}

		styles.remove(styles.size() - 1);
		return comp;
	}

	/**
	 * Returns a ContainerNode, a table wrapper Group, a list of groups, one group's child list, or
	 * null.
	 */
	private static Object createNode(DocData doc, Element el, ArrayList styles, String url) {
		// This is the element's own map, not a merged copy. Keys written into it below are
		// inherited by every descendant through mergeStyles.
		HashMap merged = (HashMap) styles.get(styles.size() - 1);

		ContainerNode node = null;
		String name = el.getName();
		if (name.equals("img")) {
			ImageNode img = new ImageNode(doc);
			img.content = null;
			applyBoxStyles(img, styles, url);
			node = img;
		} else if (name.equals("input")) {
			TextAreaElement input = new TextAreaElement(doc);
			applyBoxStyles(input, styles, url);
			node = input;
		} else if (name.equals("iframe")) {
			// The framed page's sections and body elements become this group's children. If
			// parsing fails, the exception is swallowed and the group stays empty.
			Group siteFrame = new Group(doc);
			String src = el.attributeValue("src", "");
			if (src.length() > 0) {
				src = resolveUrl(src, url);
				// a page already being framed on this thread is not framed again inside itself
				Set framing = (Set) FRAMING.get();
				// add returns false when src is already being framed, so a loop such as A framing
				// B framing A stops. The finally clause releases the url so that sibling iframes
				// to the same page still load.
				if (framing.add(src)) {
					try {
						DocData iframeDoc = parseUrl(src);
						siteFrame.children.addAll(iframeDoc.sections);
						siteFrame.children.addAll(iframeDoc.bodyElements);
						siteFrame.setContext(siteFrame.context);
					} catch (Exception ex) {
					} finally {
						framing.remove(src);
					}
				}
			}
			node = siteFrame;
		} else if (name.equals("td") || name.equals("th")) {
			Cell cell = new Cell(doc);
			applyBoxStyles(cell, styles, url);
			node = cell;
		} else if (name.equals("table")) {
			// Rows are taken from direct tr children, or otherwise from thead rows followed by
			// tbody rows. selectNodes returns an empty list when nothing matches, so a tbody-only
			// table gets headerRowCount 0 and its tbody rows.
			Sheet table = new Sheet(doc);
			List tr = el.selectNodes("tr");
			if (tr.size() == 0) {
				tr = el.selectNodes("thead/tr");
				if (tr != null) {
					table.headerRowCount = tr.size();
					List moreRows = el.selectNodes("tbody/tr");
					if (moreRows != null) {
						ArrayList allRows = new ArrayList();
						allRows.addAll(tr);
						allRows.addAll(moreRows);
						tr = allRows;
					}
				} else {
					tr = new ArrayList();
				}
			}
			int[] rowHeights = new int[tr.size()];
			int[] columnWidths = new int[0];

			int rowHeight = 0;
			for (int m = 0; m < tr.size(); m++) {
				// gridCol advances by each cell's colSpan, so cells with colspans 2 and 1 sit in
				// columns 0 and 2, and the row is 3 columns wide.
				List cells = ((Element) tr.get(m)).selectNodes("td|th");
				int col = 0;
				for (int n = 0; n < cells.size(); n++) {
					Cell cell = (Cell) convertElement(doc, (Element) cells.get(n), styles, url);
					cell.sizeMode = "autoheight";
					cell.gridRow = m;
					cell.gridCol = col;
					col += cell.colSpan;
					table.children.add(cell);
				}

				// The width array grows to the widest row, and existing entries are kept.
				if (col > columnWidths.length) {
					int[] oldWidths = columnWidths;
					columnWidths = new int[col];
					System.arraycopy(oldWidths, 0, columnWidths, 0, oldWidths.length);
				}
			}

			// shift cells that sit below a row-spanning cell
			for (int m = 0; m < table.children.size(); m++) {
				Cell cell = (Cell) table.children.get(m);
				// Example: a cell at row 0, column 0 with rowspan 2 pushes every row-1 cell in
				// column 0 or later one column right, by its colSpan.
				if (cell.rowSpan > 1) {
					if (cell.colSpan < 1) {
						cell.colSpan = 1;
					}

					for (int n = 0; n < table.children.size(); n++) {
						Cell cell2 = (Cell) table.children.get(n);
						if ((cell2.gridRow > cell.gridRow) && (cell2.gridRow < (cell.gridRow + cell.rowSpan)) && (cell2.gridCol >= cell.gridCol)) {
							cell2.gridCol += cell.colSpan;
						}
					}
				}
			}

			// A column takes the widest cell that does not span columns, and a row takes the
			// tallest cell that does not span rows. Cells shifted past the last column are
			// ignored.
			for (int m = 0; m < table.children.size(); m++) {
				Cell cell = (Cell) table.children.get(m);
				if ((cell.gridCol < columnWidths.length) && (cell.width > columnWidths[cell.gridCol])
						&& (cell.colSpan <= 1)) {
					columnWidths[cell.gridCol] = cell.width;
				}
				if ((cell.gridRow < rowHeights.length) && (cell.height > rowHeights[cell.gridRow])
						&& (cell.rowSpan <= 1)) {
					rowHeights[cell.gridRow] = cell.height;
				}
			}

			table.width = 0;
			applyBoxStyles(table, styles, url);
			table.fillColor = null;
			table.height = 0;
			StringBuffer heightStr = new StringBuffer();
			for (int m = 0; m < rowHeights.length; m++) {
				if (m > 0) {
					heightStr.append(",");
				}
				// A row with no sized cell gets a height of 20.
				if (rowHeights[m] == 0) {
					rowHeights[m] = 20;
				}

				heightStr.append(rowHeights[m]);
				table.height += rowHeights[m];
			}
			table.rowHeights = heightStr.toString();

			heightStr.setLength(0);
			// empty stays true only when every column is 0 or exactly 80, which is the default box
			// width of a cell without its own width, so such tables count as unsized.
			boolean empty = true;
			for (int m = 0; m < columnWidths.length; m++) {
				if (m > 0) {
					heightStr.append(",");
				}
				if (columnWidths[m] == 0) {
					columnWidths[m] = 80;
				} else if (columnWidths[m] != 80) {
					empty = false;
				}

				heightStr.append(columnWidths[m]);
				table.width += columnWidths[m];
			}

			// A table without cells gets one 80-pixel column, and since empty is still true, the
			// block below widens it to the whole page width.
			if (columnWidths.length == 0) {
				columnWidths = new int[] {
					80
				};
				table.width = 80;
			}

			// no explicit column widths: spread the columns over the page width
			if (empty) {
				table.width = table.context.getPageLayout().getPageWidth();
				// Example: a 600-pixel page with 4 columns gives "150,150,150,150"; any remainder
				// of the division is dropped.
				int widthSum = table.width / columnWidths.length;
				heightStr.setLength(0);
				for (int m = 0; m < columnWidths.length; m++) {
					if (m > 0) {
						heightStr.append(",");
					}

					heightStr.append(widthSum);
				}
			}

			table.columnWidths = heightStr.toString();

			// The table is wrapped in a group so that it stands as its own paragraph. Returning
			// here means the table's tr children are never converted through convertChildren.
			Group tableGroup = new Group(doc);
			tableGroup.minHeight = 4;
			tableGroup.children.add(table);
			table.sizeMode = "autoheight";
			table.adjustSize();
			return tableGroup;
		} else if (isBlockElement(el)) {
			Box box = new Box(doc);
			applyBoxStyles(box, styles, url);
			node = box;
		} else if (isBlockTag(el.getName())) {
			Group gr = new Group(doc);
			gr.minHeight = 4;
			if (name.equals("li") || name.equals("ul")) {
				// List items and lists both get a filled bullet.
				gr.bullet = "\u25CF";
			} else if (name.equals("hr")) {
				// hr becomes a light grey box, 4 pixels high and as wide as the page.
				Box hr = new Box(doc);
				hr.width = hr.context.getPageLayout().getPageWidth();
				hr.height = 4;
				hr.content = null;
				hr.fillColor = Color.LIGHT_GRAY;
				gr.children.add(hr);
			} else if (name.startsWith("h")) {
				int headingLevel = ValueConverter.toInt(name.substring(1), 0);
				if (headingLevel > 0) {
					merged.put("heading", String.valueOf(headingLevel));
					merged.put("font-size", String.valueOf(28 - (headingLevel * 2)));
					merged.put("font-weight", "bold");
					gr.minHeight = headingLevel > 7 ? 4 : 20 - (headingLevel * 2);
				}
			}

			node = gr;
			// This runs after the heading keys are written, so the group picks up its level and
			// alignment.
			applyBlockStyles(gr, styles);
		}

		// Inline tags only mark their own map, and their descendants inherit the change through
		// mergeStyles.
		if (name.equals("strong") || name.equals("b")) {
			merged.put("font-weight", "bold");
		} else if (name.equals("sub")) {
			merged.put("vertical-align", "sub");
		} else if (name.equals("sup")) {
			merged.put("vertical-align", "super");
		} else if (name.equals("center")) {
			merged.put("text-align", "center");
		} else if (name.equals("i") || name.equals("em") || name.equals("var")) {
			merged.put("text-italic", "");
		} else if (name.equals("u")) {
			merged.put("text-underline", "");
		} else if (name.equals("s")) {
			merged.put("text-strick", "");
		} else if (name.equals("font")) {
			// Relative sizes such as "+1" are skipped. Sizes 1 to 7 map to 12+4(n-3): size 3 gives
			// 12, size 7 gives 28, and size 1 gives 4. Larger numbers set no font-size.
			if (merged.containsKey("size")) {
				String size = (String) merged.get("size");
				if (!size.startsWith("-") && !size.startsWith("+")) {
					try {
						double fontSize = (int) Double.parseDouble(toPixels(doc, MapUtil.getString(
								merged, "size", "6")));
						if (fontSize <= 7.0) {
							merged.put("font-size", String.valueOf(12.0 + (4.0 * (fontSize - 3.0))));
						}
					} catch (Exception e) {
					}
				}
			}

			if (merged.containsKey("face")) {
				merged.put("font-family", MapUtil.getValue(merged, "face", ""));
			}
		}

		// Paragraph ends are trimmed only when the element built a node or is the body, so the
		// spaces inside inline tags still separate words from their neighbours.
		ArrayList comps = convertChildren(doc, el, styles, url, node != null || name.equals("body"));

		if (node != null) {
			// A lone child group is flattened into the node, so an element wrapping one paragraph
			// does not nest a second group.
			if ((node instanceof Group) && (comps.size() == 1) && (comps.get(0) instanceof Group)) {
				node.children.addAll(((Group) comps.get(0)).children);
			} else {
				node.children.addAll(comps);
			}
			return node;
		}

		// An element without a node returns several groups as a list, the children of a single
		// group, or null when nothing was produced.
		if (comps.size() > 1) {
			return comps;
		}

		if (comps.size() == 1) {
			return ((Group) comps.get(0)).children;
		}

		return null;
	}

	/** paragraphs: whether the groups are paragraphs, whose ends are trimmed (not an inline tag's) */
	private static ArrayList convertChildren(DocData doc, Element el, ArrayList styles, String url, boolean paragraphs) {
		// Text and boxes collect in the current group. Each child that yields groups closes the
		// current group and opens a new one that copies the last group's attributes.
		ArrayList comps = new ArrayList();
		Group currentGroup = new Group(doc);
		currentGroup.minHeight = 4;
		comps.add(currentGroup);

		Iterator it = el.nodeIterator();
		while (it.hasNext()) {
			Node n = (Node) it.next();
			if (n instanceof Text) {
				// white space at the ends of a text is one space, which parts the words around
				// inline tags; the ends of a paragraph are trimmed below
				String text = n.getText().replaceAll("^\\s+", " ").replaceAll("\\s+$", " ");
				// A text that is only whitespace is kept, as one space, only when the current
				// group already has content.
				if (text.trim().length() > 0 || text.length() > 0 && currentGroup.children.size() > 0) {
					TextRun2 txtRun = new TextRun2(doc);
					txtRun.setText(HtmlUtil.htmlToText(text));

					// drop conditional comment markers
					if (txtRun.text.startsWith("<![if ") && txtRun.text.endsWith("]>")
							|| txtRun.text.equals("<![endif]>")) {
						txtRun.text = "";
					}

					applyTextStyles(txtRun, styles, url);
					// Text inside a heading group is centred.
					if (currentGroup.level > 0) {
						txtRun.align = "center";
					}
					currentGroup.children.add(txtRun);
				}
			} else if ((n instanceof Element) && shouldRender((Element) n)) {
				Object comp2 = convertElement(doc, (Element) n, styles, url);
				if (comp2 != null) {
					// Groups nested in the child's group are lifted out and placed after it, with
					// j-- making up for each removal, so paragraphs are never nested.
					if (comp2 instanceof Group) {
						Group comp2Group = (Group) comp2;
						comps.add(comp2);
						for (int j = 0; j < comp2Group.children.size(); j++) {
							if (comp2Group.children.get(j) instanceof Group) {
								comps.add(comp2Group.children.remove(j));
								j--;
							}
						}

						currentGroup = new Group(doc, comp2Group.getAttributes());
						comps.add(currentGroup);
					} else if (comp2 instanceof ArrayList) {
						ArrayList comp2List = (ArrayList) comp2;
						if (comp2List.size() > 0) {
							if (comp2List.get(0) instanceof Group) {
								comps.addAll(comp2List);
								currentGroup = new Group(doc, ((Group) comp2List.get(0)).getAttributes());
								comps.add(currentGroup);
							} else {
								currentGroup.children.addAll(comp2List);
							}
						}
					} else if (comp2 instanceof Box) {
						currentGroup.children.add(comp2);
					}
				}
			}
		}

		// Empty groups are dropped after trimming, and i-- keeps the next group from being
		// skipped.
		for (int i = 0; i < comps.size(); i++) {
			if (paragraphs) {
				trimEnds((Group) comps.get(i));
			}
			if (((Group) comps.get(i)).children.size() == 0) {
				comps.remove(i);
				i--;
			}
		}

		return comps;
	}

	/**
	 * Takes the space off the paragraph's first and last text; a text left empty goes.
	 */
	private static void trimEnds(Group group) {
		// Trims the first run on pass 0 and the last run on pass 1. When a run becomes empty it is
		// removed, and end-- repeats that pass on the new first or last child. For example, [" ",
		// "Hi "] becomes ["Hi"]. A non-text child at either end stops the trimming at that end.
		for (int end = 0; end < 2 && group.children.size() > 0; end++) {
			int i = end == 0 ? 0 : group.children.size() - 1;
			if (group.children.get(i) instanceof TextRun2) {
				TextRun2 run = (TextRun2) group.children.get(i);
				run.text = end == 0 ? run.text.replaceAll("^ +", "") : run.text.replaceAll(" +$", "");
				if (run.text.length() == 0) {
					group.children.remove(i);
					end--;
				}
			}
		}
	}

	private static boolean shouldRender(Element el) {
		for (int i = 0; i < IGNORED_TAGS.length; i++) {
			if (el.getName().equals(IGNORED_TAGS[i])) {
				return false;
			}
		}

		return true;
	}

	private static boolean isBlockTag(String name) {
		for (int i = 0; i < BLOCK_TAGS.length; i++) {
			if (name.equals(BLOCK_TAGS[i])) {
				return true;
			}
		}

		return false;
	}
}
