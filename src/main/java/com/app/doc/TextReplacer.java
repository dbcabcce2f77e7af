package com.app.doc;

/**
 * Renames a reference (a parameter, data set, connection or field name) inside the texts and
 * expressions of a document, as the designer does when one of those is renamed.
 * Modes: 0 parameter, 1 data set, 2 connection (as DocNode passes them), 3 element, 4 data-bound
 * element (as DocPropertyPanel passes them).
 * Only whole names are replaced: renaming "a" leaves "ab" and "x.ab" alone.
 */
public class TextReplacer {

	private TextReplacer() {
	}

	/**
	 * Replaces the name inside the expression parts of a text: the {%...%} blocks, or the whole
	 * text when it is an expression ("=..."). Plain text outside of expressions is kept, so a
	 * caption that merely contains the word is not changed. A null text is returned as is.
	 */
	public static String replace(String text, String oldName, String newName, int mode) {
		if (text == null || oldName == null || oldName.length() == 0 || newName == null)
			return text;
		// The whole text, '=' included, goes through replaceExpression. '=' is not a name
		// character, so a name right after it still counts as whole.
		if (text.startsWith("="))
			return replaceExpression(text, oldName, newName, mode);
		StringBuffer out = new StringBuffer();
		int from = 0;
		while (true) {
			int start = text.indexOf("{%", from);
			// The search for "%}" starts at start + 2, so "{%}" is not taken as a closed block.
			int end = start < 0 ? -1 : text.indexOf("%}", start + 2);
			// Once an unclosed "{%" is found, the rest of the text is copied unchanged.
			if (start < 0 || end < 0) {
				out.append(text.substring(from));
				break;
			}
			out.append(text.substring(from, start + 2));
			out.append(replaceExpression(text.substring(start + 2, end), oldName, newName, mode));
			out.append("%}");
			from = end + 2;
		}
		return out.toString();
	}

	/**
	 * Replaces every whole occurrence of the name of the given kind in an expression, outside of
	 * string literals ('...' or "..."). A name is whole when the characters around it are not
	 * letters, digits, '_' or '$'. A name after '.' is a field, except in the short forms $p.x
	 * (parameter), $s.x (data set) and $a.e.x (element); a name before '.' is an element, not a
	 * parameter or connection.
	 */
	public static String replaceExpression(String expr, String oldName, String newName, int mode) {
		if (expr == null || oldName == null || oldName.length() == 0 || newName == null)
			return expr;
		StringBuffer out = new StringBuffer();
		int n = expr.length();
		char quote = 0;
		int i = 0;
		while (i < n) {
			char c = expr.charAt(i);
			// Inside a literal, characters are copied until the same quote character comes back.
			// No escape character is recognised.
			if (quote != 0) {
				out.append(c);
				if (c == quote)
					quote = 0;
				i++;
			} else if (c == '\'' || c == '"') {
				quote = c;
				out.append(c);
				i++;
			} else if (expr.startsWith(oldName, i)
					&& (i == 0 || !isNamePart(expr.charAt(i - 1)))
					&& (i + oldName.length() >= n || !isNamePart(expr.charAt(i + oldName.length())))
					&& isKind(expr, i, i + oldName.length(), mode)) {
				out.append(newName);
				i += oldName.length();
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static boolean isKind(String expr, int start, int end, int mode) {
		// The name is at a field position when a '.' comes right before it, and it names an
		// element when a '.' follows it.
		boolean afterDot = start > 0 && expr.charAt(start - 1) == '.';
		boolean beforeDot = end < expr.length() && expr.charAt(end) == '.';
		if (afterDot) {
			String head = mode == 0 ? "$p." : mode == 1 ? "$s." : mode == 4 ? "$a." : null;
			// In modes 0, 1 and 4 a name after '.' matches only behind its prefix, compared
			// ignoring case, so "$P.a" matches in mode 0. Mode 2 never matches after '.', and mode
			// 3 always does.
			return head == null ? mode != 2 : start >= 3 && expr.regionMatches(true, start - 3, head, 0, 3);
		}
		// A parameter or connection name followed by '.' is an element, so it is left alone.
		if (mode == 0 || mode == 2)
			return !afterDot && !beforeDot;
		return true;
	}

	private static boolean isNamePart(char c) {
		// '$' counts as part of a name, so renaming "a" leaves "$a" unchanged.
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}
}
