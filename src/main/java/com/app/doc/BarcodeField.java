package com.app.doc;

import com.sollatec.swing.ErrorHandler;
import com.hg.util.ValueConverter;

import java.awt.event.MouseEvent;

/**
 * A <code>BarcodeField</code> displays a barcode for the text specified
 * in property "value".
 * 
 */
public class BarcodeField extends ResizableElement {

    /**
     * Creates a barcode field with the specified builder and data model.
     */
    public BarcodeField(DocBuilder builder, Hidden model) {
        super(builder, model);
    }

    /**
     * Creates a barcode field with the specified builder and a new data model
     * for the specified document.
     */
    public BarcodeField(DocBuilder builder, DocData doc) {
        this(builder, new Hidden(doc));
    }

    /**
     * @see com.app.doc.ResizableElement#createCopy()
     */
    protected ResizableElement createCopy() {
        return new BarcodeField(app, (Hidden) model.clone());
    }

    /**
     * @see com.app.doc.ResizableElement#getIconName()
     */
    protected String getIconName() {
        return "barcode";
    }

    /**
     * @see com.app.doc.ResizableElement#onDoubleClick(java.awt.event.MouseEvent)
     */
    protected void onDoubleClick(MouseEvent e) {
        // When locked, the double click goes to the superclass. Otherwise the user is asked for
        // the text. A cancel returns null and leaves the value unchanged.
        if (!isEditing()) {
            String value = ErrorHandler.inputTextWithListener(null, "文本",
                    ((Hidden) model).barcodeValue, AutoCloseKeyListener
                            .forEditor(app));
            if (value != null)
                setProperty("value", value);
        }
        else
            super.onDoubleClick(e);
    }

    /**
     * @see com.app.doc.DocCanvas#applyPropertyAtCaret(java.lang.String,
     *      java.lang.Object)
     */
    public void applyPropertyAtCaret(String key, Object value) {
        // When unlocked, only the fontName, fontSize and zoom keys are handled and any other key
        // is ignored. When locked, every key goes to the superclass.
        if (!isEditing()) {
            if (key.equals("fontName")) {
                setProperty(key, value);
                repaint();
            }
            else if (key.equals("fontSize")) {
                setProperty(key, value);
                repaint();
            }
            else if (key.equals("zoom")) {
                // Zoom is a step added to the current size, which falls back to the default when
                // missing. The result never drops below 6. For example, 10 + (-6) = 4, which
                // becomes 6.
                int size = ValueConverter.toInt(model.getAttribute("fontSize"),
                        TextRun2.defaultFontSize)
                        + ValueConverter.toInt(value, 0);
                if (size < 6)
                    size = 6;
                setProperty("fontSize", String.valueOf(size));
                repaint();
            }
        }
        else
            super.applyPropertyAtCaret(key, value);
    }

}
