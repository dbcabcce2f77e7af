/*
 * Describes one form parameter: its key, an optional caption, a title, an editor type that
 * defaults to text, and newline separated options. getDisplayName and toString prefer the caption
 * when one is present. toQueryString turns a map of values into key=value lines.
 */
package com.app.doc;

import com.hg.util.XmlUtil;

import java.util.Map;
import java.util.Set;

public class ParamItem {
	public String key = "";
	public String caption = "";
	public String title = "";
	public String type = "text";
	public String options = "";

	public ParamItem(String key, String title) {
		this(key, title, "");
	}

	public ParamItem(String key, String title, String caption) {
		this.key = key;
		this.title = title;
		this.caption = caption;
	}

	public ParamItem() {
	}

	public String toString() {
		return key + (caption.length() > 0 ? " " + caption : "");
	}

	public String getDisplayName() {
		return caption.length() > 0 ? caption : key;
	}

	public ParamItem copy() {
		// The caption slot receives options here, but the next lines overwrite it, so the copy
		// matches every field.
		ParamItem item = new ParamItem(key, title, options);
		item.type = type;
		item.caption = caption;
		item.options = options;
		return item;
	}

	public static String toQueryString(Map map) {
		StringBuffer sb = new StringBuffer();
		for (String key : (Set<String>) map.keySet()) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(key).append("=");
			// Only values go through XmlUtil.attEncode, and keys are written raw. Each map value
			// must be a String or the cast throws.
			sb.append(XmlUtil.attEncode((String) map.get(key)));
		}
		return sb.toString();
	}
}
