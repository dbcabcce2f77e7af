/*
 * Maps language names to MIME types and turns source text into one Group per line for a document.
 * It uses RSyntaxSupport highlighting when the rsyntax class check passes and plain single-font
 * lines otherwise. The same check chooses the editor component returned by createScrollPane.
 */
package com.app.doc;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JScrollPane;

import com.sollatec.swing.DragTextArea;
import com.hg.util.Reflect;

public class Syntax {
	/**
	 * Each row holds a canonical name and, optionally, a short alias. getMimeType accepts both.
	 */
	public static final String[][] LANGUAGES = {
		{"actionscript", "as"},
		{"asm"},
		{"bbcode", "bbc"},
		{"c"},
		{"clojure", "clj"},
		{"cpp"},
		{"cs"},
		{"css"},
		{"delphi", "pas"},
		{"dtd"},
		{"fortran", "for"},
		{"groovy", "grv"},
		{"java"},
		{"javascript", "js"},
		{"jsp"},
		{"latex"},
		{"lisp"},
		{"lua"},
		{"makefile"},
		{"mxml"},
		{"perl"},
		{"php"},
		{"properties"},
		{"python", "py"},
		{"ruby", "rb"},
		{"sas"},
		{"scala"},
		{"sql"},
		{"tcl"},
		{"unix", "sh"},
		{"bat"},
		{"xml"}
	};
	
	/**
	 * Matches the name or the alias case-insensitively and always builds the type from the
	 * canonical name, so 'PY' gives 'text/python'. No match returns null.
	 */
	public static String getMimeType(String name) {
		String lowerName = name.toLowerCase();
		for (int i = 0; i < LANGUAGES.length; i ++) {
			if (lowerName.equals(LANGUAGES[i][0]) ||
					(LANGUAGES[i].length > 1 && lowerName.equals(LANGUAGES[i][1]))) {
				return new StringBuffer().append("text/").append(LANGUAGES[i][0]).toString();
			}
		}
		return null;
	}

	public static ArrayList highlightLines(DocData docData, String src, String lang, String fontName, int fontSize) {
		if (Reflect.hasClass("rsyntax")) {
			try {
				return RSyntaxSupport.highlightLines(docData, src, lang, fontName, fontSize);
			} catch (Exception e) {
				return plainLines(docData, src, fontName, fontSize);
			}
		} else {
			return plainLines(docData, src, fontName, fontSize);
		}
	}
	
	private static ArrayList plainLines(DocData docData, String src, String fontName, int fontSize) {
		ArrayList list = new ArrayList();
		
		// split drops trailing empty strings, so 'a\n\n' yields one line, while empty lines
		// between text are kept.
		String[] lines = src.split("\n");
		// Style 0 is Font.PLAIN. One Font object is shared by every line's text run.
		Font font = new Font(fontName, 0, fontSize);
		Group t;
		for (int i = 0; i < lines.length; i ++) {
			t = new Group(docData);
			t.kind = 4;
			list.add(t);
			TextRun2 tr = t.getTextRun();
			tr.font = font;
			tr.text = lines[i];
		}
		return list;
	}
	
	public static ArrayList lines(DocData docData, String src, String lang) {
		// 'txt' in any case skips highlighting. Other names go to highlightLines with an empty
		// font name and the default size.
		if (lang.equalsIgnoreCase("txt"))
			return plainLines(docData, src, "", TextRun2.defaultFontSize);
		else
			return highlightLines(docData, src, lang, "", TextRun2.defaultFontSize);
	}

	public static String[] getLanguageNames() {
		String[] names = new String[LANGUAGES.length];
		for (int i = 0; i < LANGUAGES.length; i ++) {
			// Prefers the alias, so the list shows 'py' rather than 'python'.
			names[i] = LANGUAGES[i].length > 1 ? LANGUAGES[i][1] : LANGUAGES[i][0];
		}
		return names;
	}

	public static JScrollPane createScrollPane(String lang) {
		if (Reflect.hasClass("rsyntax")) {
			return RSyntaxSupport.createScrollPane(lang);
		} else {
			// Without the highlighter, lang is ignored and a plain text area is used.
			DragTextArea comp = new DragTextArea();
			return new JScrollPane(comp);
		}
	}
}
