/*
 * Captures the attribute sets of a shape, its first paragraph and that paragraph's first text run
 * as detached objects. build turns them back into a node tree in another document context, and
 * getAttributes flattens them into one map. Each constructor fills only the levels it is given, so
 * any of shape, paragraph and text may stay null, and build, getText and getAttributes skip the
 * null ones.
 */
package com.app.doc;

import java.util.HashMap;
import java.util.Map;

/** Collects formatting styles for a shape. */
public class FormatStyle {

    /**
     * Each of these is built from attributes alone rather than kept as the source node.
     */
    public Box shape = null;
    public Group paragraph = null;
    public TextRun2 text = null;

    private static final String[] shapeAttrNames = {"color", "strokeWidth", "strokeStyle", "strokeImg", "align",
        "zPosition", "valign", "visible", "sizeType", "fillColor", "fillColor2", "fillImg", "line", "gradual",
        "bias", "arc", "href", "hatt", "filter", "filterParam", "column", "rotate", "srotate", "padding",
        "layoutFlow"};
    private static final String[] paragraphAttrNames = {"lineSpacing", "indent", "heading", "prefix", "breakPage"};
    private static final String[] textAttrNames = {"fontColor", "backColor", "fontName", "fontSize", "fontStyle", "href"};

    public FormatStyle(Group paragraph) {
        setParagraph(paragraph);
    }

    /**
     * The paragraph is copied with createCopy and its first TextRun2 child supplies the text
     * attributes; the copy is then replaced by a new Group built from the copy's context and
     * attributes.
     */
    private void setParagraph(Group paragraph) {
        this.paragraph = (Group) paragraph.createCopy(paragraph.context);
        for (int i = 0; i < paragraph.children.size(); i++) {
            if (paragraph.children.get(i) instanceof TextRun2) {
                this.text = new TextRun2(paragraph.context,
                        ((TextRun2) paragraph.children.get(i)).getAttributes());
                break;
            }
        }
        this.paragraph = new Group(this.paragraph.context, this.paragraph.getAttributes());
    }

    public FormatStyle(ItemData shape) {
        this.shape = new Box(shape.context, shape.getAttributes());
        // Only the first Group child is used as the paragraph; without one, paragraph and text
        // stay null.
        for (int i = 0; i < shape.children.size(); i++) {
            if (shape.children.get(i) instanceof Group) {
                setParagraph((Group) shape.children.get(i));
                break;
            }
        }
    }

    public FormatStyle() {
    }

    public FormatStyle(TextRun2 text) {
        this.text = new TextRun2(text.context, text.getAttributes());
    }

    /**
     * Always produces a paragraph holding one text run in destContext, wrapped in a Box when a
     * shape style exists; levels that are null are left as created.
     */
    public ContainerNode build(DocData destContext) {
        Group parent = new Group(destContext);
        TextRun2 text = new TextRun2(destContext);
        parent.children.add(text);
        if (this.paragraph != null) {
            parent.putAttributes(this.paragraph.getAttributes());
        }
        if (this.text != null) {
            text.putAttributes(this.text.getAttributes());
        }
        if (shape != null) {
            Box root = new Box(destContext);
            root.putAttributes(shape.getAttributes());
            root.children.add(parent);
            return root;
        }
        return parent;
    }

    public String getText() {
        // An empty run text falls back to the shape name, and then to the empty string.
        if (text != null && text.text.length() > 0) {
            return text.text;
        } else if (shape != null) {
            return shape.name;
        }
        return "";
    }

    public void setText(DocData destContext, String text) {
        if (this.text != null) {
            this.text.text = text;
            // For an existing run the TEXT attribute is dropped once the new text is set.
            this.text.attributes.remove("TEXT");
        } else {
            this.text = new TextRun2(destContext);
            this.text.text = text;
        }
    }

    /**
     * Every listed name becomes a key even when the source lacks it, mapping to null. The
     * paragraph's align and the text's valign are renamed because the shape list already uses
     * align and valign; href is in both the shape and text lists, so the text value wins when both
     * are present.
     */
    public Map getAttributes() {
        Map result = new HashMap();
        if (shape != null) {
            Map attr = shape.getAttributes();
            for (int i = 0; i < shapeAttrNames.length; i++) {
                result.put(shapeAttrNames[i], attr.get(shapeAttrNames[i]));
            }
        }
        if (paragraph != null) {
            Map attr = paragraph.getAttributes();
            for (int i = 0; i < paragraphAttrNames.length; i++) {
                result.put(paragraphAttrNames[i], attr.get(paragraphAttrNames[i]));
            }
            result.put("paraAlign", attr.get("align"));
        }
        if (text != null) {
            Map attr = text.getAttributes();
            for (int i = 0; i < textAttrNames.length; i++) {
                result.put(textAttrNames[i], attr.get(textAttrNames[i]));
            }
            result.put("textValign", attr.get("valign"));
        }

        return result;
    }

    @Override
    public String toString() {
        return getText();
    }
}
