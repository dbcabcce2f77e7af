/*
 * Copies document summary properties from a POI SummaryInformation into DocData.attributes. A null
 * summary adds nothing.
 */
package com.app.doc;

import com.hg.util.DateUtil;

import org.apache.poi.hpsf.SummaryInformation;

/**
 * 摘要属性读取器。
 */
public class SummaryReader {

public static void read(DocData data, SummaryInformation summ) {
	if (summ!=null) {
		// A non-empty subject takes priority over the title for the title attribute. The other
		// properties are copied whenever they are non-null, even if empty.
		if (summ.getSubject()!=null && summ.getSubject().length()>0) {
			data.attributes.put("title", summ.getSubject());
		}
		else if (summ.getTitle()!=null && summ.getTitle().length()>0) {
			data.attributes.put("title", summ.getTitle());
		}
		if (summ.getAuthor()!=null) {
			data.attributes.put("author", summ.getAuthor());
		}
		if (summ.getComments()!=null) {
			data.attributes.put("description", summ.getComments());
		}
		if (summ.getCreateDateTime()!=null) {
			data.attributes.put("createDate", DateUtil.formatDateTime(summ.getCreateDateTime()));
		}
		if (summ.getKeywords()!=null) {
			data.attributes.put("keywords", summ.getKeywords());
		}
	}
}

}
