/*
 * A resizable document element that shows a chart and keeps its state on a Picture2 model. When
 * the element is not being edited, a double-click opens ChartDataDialog with the stored data and
 * chart type, and font changes are written to the model as properties. While editing, both kinds
 * of event go to the base class.
 */
package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.hg.util.ColorUtil;
import com.hg.util.HgException;
import com.hg.util.RowSetXml;
import com.hg.util.ValueConverter;

import java.awt.Color;
import java.awt.event.MouseEvent;

public class ChartItem extends ResizableElement {
	public ChartItem(DocBuilder frame, Picture2 model) {
		super(frame, model);
	}

	public ChartItem(DocBuilder frame, DocData node) {
		this(frame, new Picture2(node));
	}

	protected ResizableElement createCopy() {
		return new ChartItem(app, (Picture2) model.clone());
	}

	protected String getIconName() {
		return "chart";
	}

	protected void onDoubleClick(MouseEvent e) {
		if (!isEditing()) {
			ChartDataDialog dlg = new ChartDataDialog(app);
			// The stored data string is parsed into a row set for the dialog. On confirm it is
			// written back as CSV text along with the chosen type.
			dlg.show(RowSetXml.fromString(((Picture2) model).data), ((Picture2) model).chartType);
			if (dlg.confirmed)
				try {
					setProperty("data", RowSetXml.toCsv(dlg.getData()));
					setProperty("chartType", dlg.getSelectedType());
					// Refresh only after both properties are set, so the redraw sees the new data
					// and the new type together.
					app.setFocusedItemAndRefresh(this, true);
				} catch (HgException ex) {
					ErrorHandler.showError(ex);
				}
		} else
			super.onDoubleClick(e);
	}

	public void applyPropertyAtCaret(String name, Object value) {
		if (!isEditing()) {
			if (name.equals("fontColor")) {
				setProperty(name, ColorUtil.toHex((Color) value));
				repaint();
			} else if (name.equals("fontName")) {
				setProperty(name, value);
				repaint();
			} else if (name.equals("fontSize")) {
				setProperty(name, value);
				repaint();
			} else if (name.equals("zoom")) {
				String name2 = "fontSize";
				// Zoom is a relative step added to the current font size. That size falls back to
				// TextRun2.defaultFontSize when unset, and the result is clamped at 6, so 8 zoomed
				// by -4 gives 4 and is stored as 6.
				int size = ValueConverter.toInt(model.getAttribute("fontSize"), TextRun2.defaultFontSize)
						+ ValueConverter.toInt(value, 0);
				if (size < 6)
					size = 6;
				setProperty(name2, String.valueOf(size));
				repaint();
			}
		} else
			super.applyPropertyAtCaret(name, value);
	}
}
