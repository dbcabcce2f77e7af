package com.app.doc;

import com.hg.util.Reflect;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Source code highlighting through the optional RSyntaxTextArea library (Reflect's "rsyntax"),
 * called by reflection so that the library is needed only at run time: one paragraph per line,
 * one text run per token in the colors of the library's default scheme.
 */
public class RSyntaxSupport {
	private static final String PKG = "org.fife.ui.rsyntaxtextarea.";

	/**
	 * @param lang a language name or alias of Syntax.LANGUAGES, or a style such as "text/java"
	 */
	public static ArrayList highlightLines(DocData docData, String src, String lang, String fontName, int fontSize) throws Exception {
		// A style starting with text/ skips the lookup; names Syntax does not know fall back to
		// plain text.
		String style = lang.startsWith("text/") ? lang : Syntax.getMimeType(lang);
		if (style == null)
			style = "text/plain";
		Document doc = (Document) Reflect.loadClass(PKG + "RSyntaxDocument").getConstructor(new Class[] { String.class })
				.newInstance(new Object[] { style });
		// Line ends become \n so every line is one root element: "a\r\nb\rc" gives three lines.
		doc.insertString(0, src.replaceAll("\r\n?", "\n"), null);
		Object scheme = Reflect.loadClass(PKG + "SyntaxScheme").getConstructor(new Class[] { boolean.class })
				.newInstance(new Object[] { Boolean.TRUE });
		Font font = new Font(fontName, Font.PLAIN, fontSize);
		ArrayList list = new ArrayList();
		Element root = doc.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Group line = new Group(docData);
			line.kind = 4;
			list.add(line);
			Object t = Reflect.invoke(doc, "getTokenListForLine", new Object[] { new Integer(i) }, new Class[] { int.class });
			// The loop ends at the first token that cannot be painted, so an empty line gives a
			// paragraph with no runs.
			while (t != null && ((Boolean) Reflect.invoke(t, "isPaintable", new Object[0], new Class[0])).booleanValue()) {
				TextRun2 run = new TextRun2(docData);
				run.text = (String) Reflect.invoke(t, "getLexeme", new Object[0], new Class[0]);
				Object type = Reflect.invoke(t, "getType", new Object[0], new Class[0]);
				Object s = Reflect.invoke(scheme, "getStyle", new Object[] { type }, new Class[] { int.class });
				Font f = s == null ? null : (Font) s.getClass().getField("font").get(s);
				Color c = s == null ? null : (Color) s.getClass().getField("foreground").get(s);
				// Only boldness comes from the scheme; family and size stay those passed in.
				run.font = f != null && f.isBold() ? font.deriveFont(Font.BOLD) : font;
				// Styles without a foreground are drawn in black.
				run.color = c != null ? c : Color.BLACK;
				line.children.add(run);
				t = Reflect.invoke(t, "getNextToken", new Object[0], new Class[0]);
			}
		}
		return list;
	}

	/**
	 * The sections of a document that shows the source text; type is a style such as "text/java".
	 * Without the library the lines are plain text.
	 */
	public static ArrayList toSections(DocData docData, String src, String type) throws Exception {
		// Without the library, type is not used and the source is split as plain txt lines.
		if (!Reflect.hasClass("rsyntax"))
			return Syntax.lines(docData, src, "txt");
		return highlightLines(docData, src, type, TextRun2.DEFAULT_FONT_NAME, TextRun2.defaultFontSize);
	}

	public static JScrollPane createScrollPane(String lang) {
		try {
			Object area = Reflect.loadClass(PKG + "RSyntaxTextArea").newInstance();
			// A language Syntax does not know is passed on as the style itself.
			String style = Syntax.getMimeType(lang);
			Reflect.invoke(area, "setSyntaxEditingStyle", new Object[] { style != null ? style : lang },
					new Class[] { String.class });
			return (JScrollPane) Reflect.loadClass("org.fife.ui.rtextarea.RTextScrollPane")
					.getConstructor(new Class[] { Component.class }).newInstance(new Object[] { area });
		} catch (Exception e) {
			// Any reflection failure, a missing library included, becomes an unchecked exception
			// that keeps the cause.
			throw new IllegalStateException("RSyntaxTextArea调用错误: " + e.getMessage(), e);
		}
	}
}
