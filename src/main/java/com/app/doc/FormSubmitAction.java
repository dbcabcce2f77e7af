/*
 * Edits a submit target held as newline-separated text: href, then target, then method. Activating
 * splits the value into a link dialog and, on OK, rebuilds the text and fires a state change.
 */
package com.app.doc;

import com.sollatec.swing.FormPanel;
import com.sollatec.swing.InputToolBar;
import com.sollatec.swing.Resource;

import javax.swing.JOptionPane;

/**
 * 报表数据提交目标
 */
public class FormSubmitAction extends InputToolBar {
	public FormSubmitAction(DocBuilder oFrame) {
		this.setIcon(Resource.getIcon("href"));
	}

	protected void onActivate() {
		String sValue = this.getValue();

		FormPanel oFormPanel = new LinkPropertyPanel();
		oFormPanel.setValue("href", sValue);

		// Missing trailing parts leave those fields as set before.
		String[] s = sValue.split("\n");
		oFormPanel.setValue("href", s[0]);
		if (s.length > 1)
			oFormPanel.setValue("target", s[1]);
		if (s.length > 2)
			oFormPanel.setValue("method", s[2]);

		if (JOptionPane.showConfirmDialog(null, new Object[] { oFormPanel },
				"数据提交", JOptionPane.OK_CANCEL_OPTION) == 0) {
			StringBuffer buf = new StringBuffer();
			buf.append(oFormPanel.getValue("href"));

			// act: 与 js: 链接不附加 target 和 method
			if (!buf.toString().startsWith("act:") && !buf.toString().startsWith("js:")) {
				buf.append("\n").append(oFormPanel.getValue("target"));
				buf.append("\n").append(oFormPanel.getValue("method"));
			}
			this.setText(buf.toString().trim());

			this.fireStateChanged();
		}
	}

}
